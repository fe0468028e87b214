package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.GameState;
import unnamed.MenuController;

/**
 * The start. Reads the application properties: UrlGmg (the more-games address; the entry is shown
 * only when it is set), HardMode and ExpertMode (each "true" turns on its menu entries).
 */
public class MainMIDlet extends MIDlet {
    public static MainMIDlet instance;
    public static boolean isSupportGMG;
    public static String UrlGmg;
    private GameCanvas canvas;

    protected void startApp() {
        instance = this;
        if (canvas == null) {
            UrlGmg = getAppProperty("UrlGmg");
            isSupportGMG = UrlGmg != null && UrlGmg.length() > 0;
            MenuController.hardMode = "true".equals(getAppProperty("HardMode"));
            MenuController.expertMode = "true".equals(getAppProperty("ExpertMode"));
            canvas = new GameCanvas();
            canvas.start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.running = false;
        }
        GameState.sound.stop();
    }

    public static void quitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    public void WebRequest(String url) {
        try {
            platformRequest(url);
        } catch (Exception e) {
        }
    }
}
