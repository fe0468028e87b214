/*
 * Checks the parts the menus are built from, each on its own: MenuNode moves, SelectionList
 * offsets, TextFont wrapping, KeyInput press and hold, pickThreeDistinct, and two MenuController
 * state checks. Tests that need the loaded font or the canvas call Game.get or a menu helper
 * first, while the node and key tests build their objects directly.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The rules the menus rest on: node moves, list offsets, text wrapping and key edges. */
public class RulesTest {
    @Test
    public void nodeMovesWrapOrStopAndSkipLockedChildren() {
        MenuNode n = new MenuNode(null, -1);
        n.setChildren(new int[]{
            10, 11, 12, 13
        });
        // At index 0, moveUp(false) stays put and moveUp(true) wraps to 3; moveDown behaves the
        // same way at the end.
        n.moveUp(false);
        assertEquals(0, n.index);
        n.moveUp(true);
        assertEquals(3, n.index);
        n.moveDown(false);
        assertEquals(3, n.index);
        n.moveDown(true);
        assertEquals(0, n.index);
        // increase on 11 and 12 makes them skipped, so a wrapping Down from 0 goes straight to 3
        // and a plain Up from 3 goes back to 0.
        n.findChild(11).increase();
        n.findChild(12).increase();
        n.moveDown(true);
        assertEquals(3, n.index);
        n.moveUp(false);
        assertEquals(0, n.index);
        // With 13 skipped as well, a plain Down finds nothing below and stays at 0.
        n.findChild(13).increase();
        n.moveDown(false);
        assertEquals(0, n.index);
        // decrease on 12 makes it reachable again.
        n.findChild(12).decrease();
        n.moveDown(false);
        assertEquals(12, n.selectedChild().id);
        assertNull(n.findChild(14));
        assertSame(n, n.child(2).parent);
    }

    @Test
    public void listOffsetKeepsTheSelectedRowVisible() throws Exception {
        Game.get();
        // Four visible rows: selecting 7 puts the offset at 7 - 4 + 1 = 4, and moving up to 3
        // pulls the offset to 3.
        SelectionList list = new SelectionList(null, 4);
        list.setItems(new int[18]);
        list.setSelected(7);
        assertEquals(4, list.offset);
        list.moveUp(false);
        list.moveUp(false);
        list.moveUp(false);
        list.moveUp(false);
        assertEquals(3, list.selected);
        assertEquals(3, list.offset);
        // Wrapping Ups go 2, 1, 0, then 17, and the offset becomes 17 - 4 + 1 = 14.
        list.moveUp(true);
        list.moveUp(true);
        list.moveUp(true);
        list.moveUp(true);
        assertEquals(17, list.selected);
        assertEquals(14, list.offset);
        list.moveDown(false);
        assertEquals(17, list.selected);
        list.moveDown(true);
        assertEquals(0, list.offset);
    }

    @Test
    public void textWrapsAtSpacesKeepsBreaksAndLeavesLongWordsWhole() throws Exception {
        Game.get();
        TextFont font = Game.state.panelFont;
        String s = "one two three four\nfive supercalifragilistic six";
        // The width fits "three four" exactly. wrapText returns start and end index pairs into s.
        int w = font.textWidth("three four".toCharArray());
        short lines[][] = font.wrapText(s, w);
        String got = "";
        for (int i = 0; i < lines.length; i++) {
            String line = s.substring(lines[i][0], lines[i][1]);
            // Every line fits the width unless it is a single word with no space.
            assertTrue(line, font.textWidth(line.toCharArray()) <= w
                    || line.indexOf(' ') < 0);
            got += "|" + line;
        }
        assertEquals("|one two|three four|five|supercalifragilistic|six", got);
        // An empty string still gives one line, and "a\n\nb" gives three, so the empty line
        // between the breaks is kept.
        assertEquals(1, font.wrapText("", 100).length);
        assertEquals(3, font.wrapText("a\n\nb", 100).length);
    }

    @Test
    public void keyPressCountsForOneFrameAndHoldLastsUntilRelease() {
        KeyInput.clear();
        // keyDown alone isn't a press until update runs. A press then lasts for one update, and
        // hold lasts until keyUp.
        KeyInput.keyDown(2);
        assertFalse(KeyInput.isPressed(2));
        KeyInput.update();
        assertTrue(KeyInput.isPressed(2));
        assertTrue(KeyInput.isHeld(2));
        assertFalse(KeyInput.isPressed(1));
        KeyInput.update();
        assertFalse(KeyInput.isPressed(2));
        assertTrue(KeyInput.isHeld(2));
        KeyInput.keyUp(2);
        assertFalse(KeyInput.isHeld(2));
        // A key pressed and released before an update still counts as pressed on that update;
        // clear drops it again.
        KeyInput.keyDown(8);
        KeyInput.keyUp(8);
        KeyInput.update();
        assertTrue(KeyInput.isPressed(8));
        KeyInput.clear();
        assertFalse(KeyInput.isPressed(8));
    }

    @Test
    public void pickThreeDistinctTakesThreePositionsAndLeavesThePoolAlone() {
        int pool[] = {
            5, 6, 7, 8
        };
        // The picks are random, so twenty rounds are run; each must give three different values
        // from the pool.
        for (int round = 0; round < 20; round++) {
            int pick[] = MenuController.pickThreeDistinct(pool);
            assertEquals(3, pick.length);
            assertTrue(pick[0] != pick[1] && pick[1] != pick[2] && pick[0] != pick[2]);
            for (int i = 0; i < 3; i++) {
                assertTrue(pick[i] >= 5 && pick[i] <= 8);
            }
        }
        // pool[2] is still 7 afterwards, and a pool of two throws ArithmeticException.
        assertEquals(7, pool[2]);
        try {
            MenuController.pickThreeDistinct(new int[]{
                1, 2
            });
            fail();
        } catch (ArithmeticException e) {
        }
    }

    @Test
    public void isInSettingsOnlyWhileTheSettingsAreOpen() throws Exception {
        Game.mainMenu(true, true);
        assertFalse(Game.canvas.menu.isInSettings());
        Game.choose("Settings");
        assertTrue(Game.canvas.menu.isInSettings());
        Game.back();
        assertFalse(Game.canvas.menu.isInSettings());
    }

    @Test
    public void resetProgressEndsTheCareerAndItsSlot() throws Exception {
        // After resetProgress there is no career, and node 10 under Play holds just one child, id
        // 19.
        CareerTest.newCareer();
        Game.canvas.menu.resetProgress();
        assertFalse(Game.state.progress.hasCareer());
        MenuNode slots = ((MenuNode) Game.field("rootNode")).findChild(2).findChild(10);
        assertEquals(1, slots.childCount());
        assertEquals(19, slots.child(0).id);
    }
}
