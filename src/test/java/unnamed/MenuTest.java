/*
 * Drives the main menu with simulated keys through the shared Game helper, then checks the
 * highlighted entry, the open node and the canvas screen id after each step. Every test begins
 * with Game.mainMenu, so no test relies on the menu state another one left behind. Screens reached
 * by a transition are awaited with Game.waitScreen before their fields are read. Static flags a
 * test changes are put back in a finally block, so a failed assertion can't leak them into later
 * tests.
 */
package unnamed;

import static org.junit.Assert.*;

import game.MainMIDlet;

import java.util.Vector;

import org.junit.Test;

/** The main menu and the screens it opens, driven by keys. */
public class MenuTest {
    @Test
    public void mainMenuMovesWrapsEntersAndGoesBack() throws Exception {
        Game.mainMenu(true, true);
        assertEquals("Play", Game.highlighted());
        // Up from the first entry wraps to the last one, Quit; the first Down then wraps back to
        // Play and the second lands on Extras.
        Game.up();
        assertEquals("Quit", Game.highlighted());
        Game.down();
        Game.down();
        assertEquals("Extras", Game.highlighted());
        // Back on the root leaves it open, because the root has no parent to return to.
        Game.back();
        assertNull(Game.current().parent);
        // Up returns to Play and fire opens it: its node id is 2 and its first entry is Quick
        // race.
        Game.up();
        Game.fire();
        assertEquals(2, Game.current().id);
        assertEquals("Quick race", Game.highlighted());
        // Backing out restores the root with Play still highlighted, so the parent keeps its index
        // while a child is open.
        Game.back();
        assertNull(Game.current().parent);
        assertEquals("Play", Game.highlighted());
    }

    @Test
    public void entriesFollowTheModesAndTheMoreGamesAddress() throws Exception {
        // With both flags false the root has seven entries and no node 4.
        Game.mainMenu(false, false);
        assertEquals(7, Game.current().childCount());
        assertNull(Game.current().findChild(4));
        // isSupportGMG is static and shared by every test, so the finally block restores it even
        // when an assertion fails.
        MainMIDlet.isSupportGMG = false;
        try {
            // With the flag off, node 6 is gone from the root and node 4 holds a single child.
            Game.mainMenu(true, false);
            assertNull(Game.current().findChild(6));
            assertEquals(1, Game.current().findChild(4).childCount());
        } finally {
            MainMIDlet.isSupportGMG = true;
        }
    }

    @Test
    public void helpStaysAndAboutScrollsDownAndBackToTheTop() throws Exception {
        Game.mainMenu(true, true);
        Game.choose("Help");
        // Help doesn't scroll: ten frames of held Down leave scrollY at 0.
        Game.waitScreen(412);
        holdDown(10);
        assertEquals(0, ((Integer) Game.field("scrollY")).intValue());
        Game.back();
        Game.waitScreen(22);
        Game.choose("About");
        Game.waitScreen(422);
        // A single frame of Down already makes About's scrollY negative. After 400 more frames it
        // is lower still but above -1000, so scrolling stops at a bottom limit.
        holdDown(1);
        int scrolled = ((Integer) Game.field("scrollY")).intValue();
        assertTrue(scrolled < 0);
        holdDown(400);
        int bottom = ((Integer) Game.field("scrollY")).intValue();
        assertTrue(bottom < scrolled && bottom > -1000);
        // One Up press moves the text back by exactly 15.
        Game.up();
        assertEquals(bottom + 15, ((Integer) Game.field("scrollY")).intValue());
        Game.back();
        Game.waitScreen(22);
    }

    /**
     * Maps Down through the canvas's own key codes and runs the given number of frames while the
     * key is held. It then releases the key and runs one more frame, so the release is processed
     * before the caller reads scrollY.
     */
    private static void holdDown(int frames) {
        int code = Game.canvas.getKeyCode(javax.microedition.lcdui.Canvas.DOWN);
        Game.canvas.keyPressed(code);
        Game.step(frames);
        Game.canvas.keyReleased(code);
        Game.step(1);
    }

    @Test
    public void settingsFlipSoundAndVibrationAndSoundPlaysOnlyWhileOn() throws Exception {
        Game.mainMenu(true, true);
        Game.choose("Settings");
        assertEquals("Vibration", Game.highlighted());
        // The starting vibration value depends on earlier tests, so only the flip is checked.
        boolean vibrate = GameCanvas.isVibrateOn();
        Game.fire();
        assertEquals(!vibrate, GameCanvas.isVibrateOn());
        Game.down();
        assertEquals("Sound", Game.highlighted());
        assertTrue(GameCanvas.isSoundOn());
        // Turning sound off stops playback, seen as track -1, and toggling vibration while sound
        // is off plays nothing.
        Game.fire();
        assertFalse(GameCanvas.isSoundOn());
        assertEquals(-1, GameState.sound.track);
        Game.up();
        turnVibrationOn();
        assertEquals(-1, GameState.sound.track);
        Game.down();
        Game.fire();
        assertTrue(GameCanvas.isSoundOn());
        Game.up();
        // With sound back on, the same vibration toggle plays the sfxToggle sound.
        turnVibrationOn();
        assertEquals(GameState.sfxToggle, GameState.sound.track);
        Game.back();
        assertNull(Game.current().parent);
    }

    /**
     * Fires once first when vibration is already on, so the final fire always switches it from off
     * to on and a sound is triggered.
     */
    private static void turnVibrationOn() {
        if (GameCanvas.isVibrateOn()) {
            Game.fire();
        }
        Game.fire();
        assertTrue(GameCanvas.isVibrateOn());
    }

    @Test
    public void moreGamesRequestsTheAddressOfTheJad() throws Exception {
        // Collects each text the emulator's Message shows. The loop below polls up to 100 times at
        // 10 ms for the first message, because it may appear after choose returns.
        final Vector shown = new Vector();
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                shown.addElement(text);
            }
        });
        Game.mainMenu(true, true);
        assertEquals("http://localhost:8080/games", MainMIDlet.UrlGmg);
        Game.choose("More games");
        for (int i = 0; i < 100 && shown.isEmpty(); i++) {
            Thread.sleep(10);
        }
        // The shown text must contain the address asserted above, and the menu stays on screen 22.
        assertTrue(shown.toString().indexOf("http://localhost:8080/games") >= 0);
        assertEquals(22, Game.canvas.screenId);
    }

    @Test
    public void quitAsksFirstBackReturnsAndYesEndsTheProgram() throws Exception {
        Game.mainMenu(true, true);
        Game.choose("Quit");
        Game.waitScreen(404);
        // Back from the Quit prompt returns to the menu on screen 22.
        Game.back();
        assertEquals(22, Game.canvas.screenId);
        Game.choose("Quit");
        Game.waitScreen(404);
        // The instance is kept before fire, to check that once quitting ends the program the
        // emulator no longer reports it as the current MIDlet.
        MainMIDlet quitting = MainMIDlet.instance;
        Game.fire();
        assertFalse(Game.canvas.running);
        assertEquals(-1, GameState.sound.track);
        assertNotSame(quitting, org.microemu.MIDletBridge.getCurrentMIDlet());
        // This test stops the canvas, so the game is restarted for the tests that follow.
        Game.restart();
    }

    @Test
    public void extrasListScrollsOpensTheHighlightedOneAndCountsTheSave() throws Exception {
        Game.mainMenu(true, true);
        // The list is read before Extras opens and checked afterwards, so the Extras screen must
        // use this same SelectionList object.
        SelectionList list = (SelectionList) Game.field("list");
        Game.choose("Extras");
        Game.waitScreen(451);
        int first = list.selected;
        Game.down();
        assertEquals(first + 1, list.selected);
        // The selected row has to stay inside the visible window.
        assertTrue(list.selected >= list.offset
                && list.selected < list.offset + list.visibleRows);
        // Twenty Up presses are more than the list needs to reach its top, where both selected and
        // offset end at 0.
        for (int i = 0; i < 20; i++) {
            Game.up();
        }
        assertEquals(0, list.selected);
        assertEquals(0, list.offset);
        // Opening entry 1 and backing out leaves the selection on entry 1.
        Game.down();
        Game.fire();
        Game.waitScreen(452);
        Game.back();
        Game.waitScreen(451);
        assertEquals(1, list.selected);
        Game.back();
        Game.waitScreen(22);
    }

    @Test
    public void recordsStepThroughTheFifteenTracksBothWays() throws Exception {
        Game.mainMenu(true, true);
        Game.choose("Records");
        Game.waitScreen(122);
        assertEquals(15, Game.current().childCount());
        assertEquals(0, Game.current().index);
        // Right steps the index from 0 to 1; two Lefts then wrap past 0 to 14, the last of the 15
        // children.
        Game.right();
        assertEquals(1, Game.current().index);
        Game.left();
        Game.left();
        assertEquals(14, Game.current().index);
        Game.back();
        assertEquals(22, Game.canvas.screenId);
        assertNull(Game.current().parent);
    }
}
