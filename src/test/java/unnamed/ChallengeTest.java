/*
 * Tests challenges and the in-race popup through Game's key presses, using CareerTest's helpers
 * for careers. openPopup opens the popup (202) with back during a race. popup chooses an entry
 * and, when screen 401 follows, answers the question on screen 402. Tests share one running game,
 * so the test that quits starts a new one.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Challenges, from the main menu and from a career, and the race popup. */
public class ChallengeTest {
    /** Starts the first challenge from Play, Challenges and waits in its race. */
    static void startChallengeFromMainMenu() throws Exception {
        Game.mainMenu(true, true);
        Game.choose("Play");
        Game.choose("Challenges");
        Game.fire();
        Game.waitScreen(106);
    }

    /** Opens the popup of the race under way. */
    static void openPopup() {
        Game.back();
        Game.waitScreen(202);
    }

    /** Chooses the popup entry; a question that follows is answered yes or no. */
    static void popup(String entry, boolean yes) {
        Game.choose(entry);
        // Screen 401 leads to a question on 402; for entries that act at once, nothing is
        // answered.
        if (Game.canvas.screenId == 401) {
            Game.waitScreen(402);
            if (yes) {
                Game.leftSoft();
            } else {
                Game.back();
            }
            // One more frame lets the answer take effect before the caller checks the screen.
            Game.step(1);
        }
    }

    @Test
    public void challengeListStartsTheChosenOneAndReturnsToItAfterTheRace() throws Exception {
        Game.mainMenu(true, true);
        int pointsWon = Game.state.progress.totalPoints();
        Game.choose("Play");
        Game.choose("Challenges");
        // With both modes on, five challenges are listed, and up from the first wraps to the last,
        // Marathon.
        assertEquals(5, Game.current().childCount());
        Game.up();
        assertEquals("Marathon", Game.highlighted());
        Game.fire();
        Game.waitScreen(105);
        // Stage fits 4 plus the challenge's index, so Marathon, the fifth, is stage 8; it runs
        // track 4 with that track's laps.
        assertEquals(8, Game.canvas.raceState.stage);
        assertEquals(4, Game.canvas.raceState.track);
        assertEquals(LevelTable.laps[4], Game.canvas.raceState.laps);
        CareerTest.finishRace(1);
        Game.waitScreen(22);
        // The menu reopens on the challenge list, node 41, and a main-menu challenge adds no
        // points.
        assertEquals(41, Game.current().id);
        assertEquals(pointsWon, Game.state.progress.totalPoints());
        assertFalse(GameState.isLoading());
    }

    @Test
    public void careerChallengeEndsThroughResultsAndStandingsOnTheSlotScreen() throws Exception {
        Progress p = CareerTest.newCareer();
        Game.choose("Challenges");
        Game.waitScreen(152);
        Game.fire();
        Game.waitScreen(105);
        assertEquals(4, Game.canvas.raceState.stage);
        CareerTest.finishRace(2);
        Game.waitScreen(302);
        Game.leftSoft();
        Game.waitScreen(312);
        Game.leftSoft();
        Game.waitScreen(132);
        // A career challenge passes through results and standings yet leaves the round and the
        // player's score at 0.
        assertEquals(0, p.round);
        assertEquals(0, p.scores[0]);
        assertEquals("Car set-up", Game.highlighted());
    }

    @Test
    public void popupIsSizedToItsEntriesAndItsSettingsAndHelpReturn() throws Exception {
        startChallengeFromMainMenu();
        openPopup();
        // Six entries of 20 plus 32.
        assertEquals(6 * 20 + 32, ((Integer) Game.field("popupHeight")).intValue());
        assertEquals("Save and exit", Game.highlighted());
        Game.choose("Settings");
        assertEquals("Vibration", Game.highlighted());
        boolean vibrate = GameCanvas.isVibrateOn();
        Game.fire();
        // Fire on Vibration flips it; fire on the next entry turns sound off.
        assertEquals(!vibrate, GameCanvas.isVibrateOn());
        Game.down();
        Game.fire();
        assertFalse(GameCanvas.isSoundOn());
        Game.fire();
        Game.back();
        assertEquals("Settings", Game.highlighted());
        Game.choose("Help");
        assertEquals(203, Game.canvas.screenId);
        Game.down();
        // One down in the help scrolls the text up by 15.
        assertEquals(-15, ((Integer) Game.field("scrollY")).intValue());
        Game.back();
        assertEquals(202, Game.canvas.screenId);
        assertEquals("Help", Game.highlighted());
    }

    @Test
    public void saveAndExitAndBackAtTheTopReturnToTheMainMenu() throws Exception {
        startChallengeFromMainMenu();
        openPopup();
        popup("Save and exit", true);
        Game.waitScreen(22);
        // Both ways end on the top menu node, which has no parent.
        assertNull(Game.current().parent);
        assertFalse(GameState.isReadyToDraw());
        startChallengeFromMainMenu();
        openPopup();
        Game.back();
        Game.waitScreen(22);
        assertNull(Game.current().parent);
    }

    @Test
    public void noOnAnyQuestionReturnsToThePopup() throws Exception {
        startChallengeFromMainMenu();
        openPopup();
        String entries[] = {
            "Restart", "Leave race", "Quit game"
        };
        // Each no leaves the popup on the entry just declined, and choose moves down from there to
        // the next one.
        for (int i = 0; i < entries.length; i++) {
            popup(entries[i], false);
            assertEquals(202, Game.canvas.screenId);
            assertEquals(entries[i], Game.highlighted());
        }
    }

    @Test
    public void restartRunsTheSameRaceAgainForEachKind() throws Exception {
        startChallengeFromMainMenu();
        openPopup();
        popup("Restart", true);
        Game.waitScreen(105);
        assertEquals(4, Game.canvas.raceState.stage);
        assertTrue(Game.canvas.retry);

        CareerTest.newCareer();
        Game.choose("Car set-up");
        Game.waitScreen(162);
        Game.fire();
        Game.waitScreen(106);
        RaceState career = Game.canvas.raceState;
        // Up moves the player one place ahead; the restart reuses the same RaceState and puts the
        // place back to 7.
        Game.up();
        openPopup();
        popup("Restart", true);
        Game.waitScreen(106);
        assertSame(career, Game.canvas.raceState);
        assertEquals(7, career.place);

        QuickRaceTest.openQuickRace(false);
        Game.down();
        Game.right();
        Game.fire();
        Game.waitScreen(106);
        openPopup();
        popup("Restart", true);
        Game.waitScreen(106);
        // The quick race runs track 1, which the restart keeps along with choice 2.
        assertEquals(2, Game.canvas.raceState.choice);
        assertEquals(1, Game.canvas.raceState.track);
    }

    @Test
    public void leaveReturnsToThePlayMenuAndQuitEndsTheProgram() throws Exception {
        startChallengeFromMainMenu();
        openPopup();
        popup("Leave race", true);
        // Leaving passes screen 108 and ends on the Play menu, node 2, with Quick race
        // highlighted.
        Game.waitScreen(108);
        Game.waitScreen(22);
        assertEquals(2, Game.current().id);
        assertEquals("Quick race", Game.highlighted());
        startChallengeFromMainMenu();
        openPopup();
        popup("Quit game", true);
        assertFalse(Game.canvas.running);
        // Quit stops the game loop, so a new game is started for the tests that follow.
        Game.restart();
    }
}
