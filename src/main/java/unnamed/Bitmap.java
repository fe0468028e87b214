package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An image that loads on a background thread. Until it has loaded it draws nothing and measures 0.
 */
public final class Bitmap implements Runnable {
    private static int pending;
    private static Bitmap last;
    private String path;
    private Image image;
    private boolean done;

    public Bitmap(String p) {
        path = p;
        synchronized (Bitmap.class) {
            pending++;
            last = this;
        }
        new Thread(this).start();
    }

    public Bitmap(Image img) {
        image = img;
        done = true;
    }

    public void run() {
        try {
            image = Image.createImage(path);
        } catch (IOException e) {
            System.out.println("err:Bitmap(" + path + ")");
        }
        synchronized (Bitmap.class) {
            done = true;
            pending--;
        }
    }

    /** True once the image asked for last can be drawn. */
    public static synchronized boolean isReady() {
        return last == null || last.done;
    }

    /** True once every image asked for has loaded. */
    public static synchronized boolean isFinished() {
        return pending == 0;
    }

    public int width() {
        return image == null ? 0 : image.getWidth();
    }

    public int height() {
        return image == null ? 0 : image.getHeight();
    }

    public void draw(Graphics g, int x, int y, int anchor) {
        if (image != null) {
            g.drawImage(image, x, y, anchor);
        }
    }

    public void drawFrame(Graphics g, int x, int y, int sx, int sy, int w, int h, int anchor) {
        if (image != null && w > 0 && h > 0) {
            g.drawRegion(image, sx, sy, w, h, Sprite.TRANS_NONE, x, y, anchor);
        }
    }
}
