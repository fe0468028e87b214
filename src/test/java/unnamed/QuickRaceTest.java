/*
 * Walks from the main menu into Quick race and checks the car screen (112), the set-up rows and
 * their type rules, the locked-track dialog, the compact-screen flow, and a race with the return
 * to set-up. GameState.newGame decides whether the car screen comes first. row reads the levelNode
 * field again on every call, so it sees the node the set-up currently holds. View sizes are
 * statics and are restored in a finally block.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Quick races: the car screen, the race set-up and its rules, the race and back. */
public class QuickRaceTest {
    /** Opens Play, Quick race from the main menu, on its first time in the run or not. */
    static void openQuickRace(boolean firstTime) throws Exception {
        Game.mainMenu(true, true);
        // When newGame is true the car screen 112 opens; otherwise the set-up screen 115 opens
        // directly.
        GameState.newGame = firstTime;
        Game.choose("Play");
        Game.choose("Quick race");
        Game.waitScreen(firstTime ? 112 : 115);
    }

    /** The set-up rows: 0 type, 1 track, 2 laps, 3 opponents, 4 difficulty. */
    static MenuNode row(int i) {
        return ((MenuNode) Game.field("levelNode")).child(i);
    }

    @Test
    public void carScreenPicksRowsChangesColourAndTurnsThePreview() throws Exception {
        openQuickRace(true);
        GameState state = Game.state;
        assertEquals("Colour", Game.highlighted());
        // The preview angle is saved so the test can check the model turns when the colour
        // changes.
        float angle = Game.canvas.menu.transform.angle;
        // Right on Colour moves node 51 to index 1 and paints both the base model and part model 3
        // with palette[1].
        Game.right();
        assertEquals(1, Game.current().findChild(51).index);
        assertEquals(state.palette[1], state.baseModel.transform.target.color);
        assertEquals(state.palette[1], state.partModels[3].transform.target.color);
        assertTrue(Game.canvas.menu.transform.angle != angle);
        // Two Lefts from 1 wrap past 0 to 7, and the models take palette[7].
        Game.left();
        Game.left();
        assertEquals(7, Game.current().findChild(51).index);
        assertEquals(state.palette[7], state.baseModel.transform.target.color);
        // Changing node 49 on the next row leaves the colour at palette[7].
        Game.down();
        Game.right();
        assertEquals(1, Game.current().findChild(49).index);
        assertEquals(state.palette[7], state.baseModel.transform.target.color);
        Game.down();
        Game.left();
        assertEquals(2, Game.current().findChild(50).index);
        // Fire leaves for the set-up with the cursor at column 1, row 2.
        Game.fire();
        Game.waitScreen(115);
        assertEquals(1, Game.canvas.cursorPos.col);
        assertEquals(2, Game.canvas.cursorPos.row);
        // Back goes first to the car screen and then to the main menu, where Quick race is still
        // highlighted.
        Game.back();
        Game.waitScreen(112);
        Game.back();
        Game.waitScreen(22);
        assertEquals("Quick race", Game.highlighted());
    }

    @Test
    public void setUpRowsMoveAndChangeTheirValues() throws Exception {
        openQuickRace(false);
        // Defaults are laps id 3 and opponents id 6.
        assertEquals(3, row(2).selectedChild().id);
        assertEquals(6, row(3).selectedChild().id);
        Game.down();
        Game.right();
        Game.right();
        assertEquals(2, row(1).index);
        Game.down();
        Game.left();
        assertEquals(2, row(2).selectedChild().id);
        // Three Ups from row 2 go 1, 0, then wrap to row 4, where Right raises the index to 1.
        Game.up();
        Game.up();
        Game.up();
        assertEquals(4, Game.current().index);
        Game.right();
        assertEquals(1, row(4).index);
    }

    @Test
    public void typeRulesLockAndStepLapsAndOpponents() throws Exception {
        openQuickRace(false);
        // Two Rights select type 39. Under it, the laps row index follows the opponents row index.
        Game.right();
        Game.right();
        assertEquals(39, row(0).selectedChild().id);
        assertEquals(row(3).index, row(2).index);
        Game.down();
        Game.down();
        assertEquals(3, Game.current().index);
        // Six Lefts on opponents never reach id 0, and laps stays in step each time.
        for (int i = 0; i < 6; i++) {
            Game.left();
            assertTrue(row(3).selectedChild().id > 0);
            assertEquals(row(3).index, row(2).index);
        }
        Game.up();
        Game.up();
        // Type 40 forces laps id 1 and opponents id 0. Two Downs from type then reach row 4, so
        // rows 2 and 3 are skipped.
        Game.right();
        assertEquals(40, row(0).selectedChild().id);
        assertEquals(1, row(2).selectedChild().id);
        assertEquals(0, row(3).selectedChild().id);
        Game.down();
        Game.down();
        assertEquals(4, Game.current().index);
        Game.up();
        Game.up();
        // Right wraps the type to 37, and two Downs stop on row 2 again.
        Game.right();
        assertEquals(37, row(0).selectedChild().id);
        Game.down();
        Game.down();
        assertEquals(2, Game.current().index);
        // Under 37, a Left then Right on opponents ends on id 0.
        Game.down();
        Game.left();
        Game.right();
        assertEquals(0, row(3).selectedChild().id);
    }

    @Test
    public void timeTrialOnATrackNotClearedShowsTheLockedDialog() throws Exception {
        openQuickRace(false);
        // Track 0 is marked uncleared so that the time-trial type (40, one Left from the default)
        // can't start.
        Game.state.progress.records[0].cleared = false;
        Game.left();
        assertEquals(40, row(0).selectedChild().id);
        // Fire opens a dialog with button label 136 and stays on screen 115.
        Game.fire();
        assertTrue(Game.canvas.dialog.isOpen());
        assertEquals(136, Game.canvas.dialog.buttons[0].label);
        assertEquals(115, Game.canvas.screenId);
        // Down closes the dialog without moving the row. With the track cleared, fire starts the
        // race (105) with no opponents.
        Game.down();
        assertFalse(Game.canvas.dialog.isOpen());
        assertEquals(0, Game.current().index);
        Game.state.progress.records[0].cleared = true;
        Game.fire();
        Game.waitScreen(105);
        assertEquals(0, Game.canvas.raceState.opponents);
    }

    @Test
    public void compactScreensPreviewRowsTwoToFourBeforeStarting() throws Exception {
        openQuickRace(false);
        // At 176 by 220, fire first moves the cursor down to row 2 instead of starting, and Up
        // can't leave that row.
        GameState.viewWidth = 176;
        GameState.viewHeight = 220;
        try {
            Game.fire();
            assertEquals(115, Game.canvas.screenId);
            assertEquals(2, Game.current().index);
            Game.up();
            assertEquals(2, Game.current().index);
            // Back returns to row 0 on the same screen. After two Rights, fire moves on to row 3
            // and a second fire starts the race.
            Game.back();
            assertEquals(115, Game.canvas.screenId);
            assertEquals(0, Game.current().index);
            Game.right();
            Game.right();
            Game.fire();
            assertEquals(3, Game.current().index);
            Game.fire();
            Game.waitScreen(105);
        } finally {
            GameState.viewWidth = 240;
            GameState.viewHeight = 320;
        }
    }

    @Test
    public void raceStartsWithTheChosenValuesAndReturnsToTheSetUp() throws Exception {
        openQuickRace(false);
        // The keys set track 2, laps 4 and opponents 5, which the race state must carry.
        Game.down();
        Game.right();
        Game.right();
        Game.down();
        Game.right();
        Game.down();
        Game.left();
        Game.fire();
        Game.waitScreen(105);
        RaceState b = Game.canvas.raceState;
        assertEquals(2, b.choice);
        assertEquals(2, b.track);
        assertEquals(2, Game.canvas.trackIndex);
        assertEquals(4, b.laps);
        assertEquals(5, b.opponents);
        // After the race, the left soft key on the result screen 302 returns to set-up with the
        // chosen values kept.
        CareerTest.finishRace(3);
        Game.waitScreen(302);
        Game.leftSoft();
        Game.waitScreen(115);
        assertEquals(2, row(1).index);
        assertEquals(4, row(2).selectedChild().id);
        assertEquals(5, row(3).selectedChild().id);
        // Back ends on the main menu with the Play node (id 2) open.
        Game.back();
        Game.waitScreen(22);
        assertEquals(2, Game.current().id);
    }
}
