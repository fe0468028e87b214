package unnamed;

import game.MainMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Assert;

/**
 * Runs the game in MicroEmulator, headless and in this JVM, with its loop stopped so that a test
 * steps the frames itself and presses the keys.
 */
final class Game {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static GameCanvas canvas;
    static GameState state;
    /** The screen the frames are drawn on. */
    static Image screen;
    private static Graphics g;

    /** The running game, started on the first call. */
    static GameCanvas get() throws Exception {
        if (canvas == null) {
            restart();
        }
        return canvas;
    }

    /** Starts the MIDlet anew, as the emulator does, and returns its canvas on screen 1. */
    static GameCanvas restart() throws Exception {
        MainMIDlet old = MainMIDlet.instance;
        if (old != null) {
            MainMIDlet.quitApp();
        }
        org.microemu.app.Headless.main(new String[]{
            "--appclassloader", "system", "--resizableDevice", "240", "320",
            "--propertiesjad", "game.jad", "game.MainMIDlet"
        });
        for (int i = 0; i < 500 && (MainMIDlet.instance == old
                || !(Display.getDisplay(MainMIDlet.instance).getCurrent() instanceof GameCanvas)); i++) {
            Thread.sleep(10);
        }
        canvas = (GameCanvas) Display.getDisplay(MainMIDlet.instance).getCurrent();
        canvas.running = false;
        Thread.sleep(100);
        state = GameState.create();
        screen = Image.createImage(GameState.viewWidth, GameState.viewHeight);
        g = screen.getGraphics();
        canvas.setScreen(1);
        return canvas;
    }

    /**
     * Runs n frames of 50 ms, each drawn. Images that load in the background are given up to 2 s
     * before each frame, so that the frames do not race them.
     */
    static void step(int n) {
        for (int i = 0; i < n; i++) {
            for (int wait = 0; wait < 200 && !Bitmap.isFinished(); wait++) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
            }
            canvas.frame(50);
            canvas.paint(g);
        }
    }

    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        step(1);
    }

    static void pressAction(int gameAction) {
        press(canvas.getKeyCode(gameAction));
    }

    static void fire() {
        pressAction(Canvas.FIRE);
    }

    static void up() {
        pressAction(Canvas.UP);
    }

    static void down() {
        pressAction(Canvas.DOWN);
    }

    static void left() {
        pressAction(Canvas.LEFT);
    }

    static void right() {
        pressAction(Canvas.RIGHT);
    }

    static void back() {
        press(RIGHT_SOFT);
    }

    static void leftSoft() {
        press(LEFT_SOFT);
    }

    /** Steps until the screen is id; fails after 400 frames. */
    static void waitScreen(int id) {
        for (int i = 0; i < 400 && canvas.screenId != id; i++) {
            step(1);
        }
        Assert.assertEquals(id, canvas.screenId);
    }

    /**
     * Goes to the main menu with the menus built for the modes given, the keys and any dialog
     * cleared and no race kept.
     */
    static void mainMenu(boolean hard, boolean expert) throws Exception {
        get();
        MenuController.hardMode = hard;
        MenuController.expertMode = expert;
        canvas.menu.buildMenus();
        canvas.dialog.close();
        canvas.raceState = null;
        KeyInput.clear();
        canvas.setScreen(21);
        waitScreen(22);
    }

    /** Moves down the open menu until the entry with the text is highlighted, then fires. */
    static void choose(String text) {
        for (int i = 0; i < 12 && !text.equals(highlighted()); i++) {
            down();
        }
        Assert.assertEquals(text, highlighted());
        fire();
    }

    /** The text of the highlighted entry of the open menu. */
    static String highlighted() {
        return state.texts[current().selectedChild().id];
    }

    /** The menu's open node. */
    static MenuNode current() {
        return (MenuNode) field("currentNode");
    }

    /** A private field of the menu. */
    static Object field(String name) {
        try {
            java.lang.reflect.Field f = MenuController.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(canvas.menu);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
