/*
 * Holds everything the screens share, built once by create. The constructor reads the texts and
 * both save records, then builds the coloured boxes used as models, one pair per palette slot.
 * Static fields carry the view size, which GameCanvas overwrites with the screen size, and the
 * layout tests on it. They also carry the race flags that GameCanvas sets while a race loads.
 * Images are requested through Bitmap, whose threads load them in the background; the load helper
 * asks again only for an image not yet requested.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The one state of the game (create makes it on the first call): the view size and its layout
 * tests, the texts, fonts, images, models and the save.
 */
public final class GameState {
    public static int viewX = 0;
    public static int viewY = 0;
    /**
     * 240 x 320 are the defaults until the canvas stores its real size.
     */
    public static int viewWidth = 240;
    public static int viewHeight = 320;
    public static String imagePath = "/img/";
    public static Bitmap selectBar;
    public static Bitmap panelBg;
    public static Sound sound = new Sound();
    public static int sfxMove = 0;
    public static int sfxConfirm = 1;
    public static int sfxToggle = 2;
    /**
     * newGame starts true and is cleared by frame when a race is launched; frame also sets loading
     * during a race load and clears it, setting worldReady, once the race has loaded.
     */
    static boolean newGame = true;
    static boolean loading;
    static boolean worldReady;
    private static GameState instance;
    public Progress progress = new Progress();
    public String texts[];
    public TextFont textFont = new TextFont(Font.getFont(Font.FACE_PROPORTIONAL,
            Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0x00ffffff, 2);
    public TextFont smallFont = new TextFont(Font.getFont(Font.FACE_PROPORTIONAL,
            Font.STYLE_PLAIN, Font.SIZE_SMALL), 0x00ffe080, 1);
    public TextFont panelFont = new TextFont(Font.getFont(Font.FACE_PROPORTIONAL,
            Font.STYLE_PLAIN, Font.SIZE_SMALL), 0x00e0e0e0, 1);
    public TextFont valueFont = new TextFont(Font.getFont(Font.FACE_PROPORTIONAL,
            Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0x00fffc00, 2);
    /**
     * Each slot takes the palette colour of the same index, so slotCount must not exceed the 8
     * palette entries.
     */
    public int slotCount = 8;
    public int loadProgress;
    public int nextScreen;
    public Bitmap emblem, menuBg, splashBg, startButton, separator, iconStrip, arrowIcon,
            pointerIcon, coinIcon, panelSheet, cursorIcon;
    public int palette[] = {
        0x00e02020, 0x002050e0, 0x0020c040, 0x00f0d020,
        0x00f08020, 0x009030c0, 0x00f0f0f0, 0x0020d0d0
    };
    public Model3D baseModel, partModels[], headPart, bodyPart, partStrip[], mdlLeft[],
            baseMesh, partMesh, altMesh, altPartMesh;

    private GameState() {
        // The texts and both save records are read first; a missing record leaves the Progress
        // defaults.
        texts = loadTexts("/texts.txt");
        progress.loadCareer();
        progress.loadRecords();
        partStrip = new Model3D[slotCount];
        mdlLeft = new Model3D[slotCount];
        for (int i = 0; i < slotCount; i++) {
            partStrip[i] = new Model3D(1.6F, 0.5F, 3.0F, palette[i]);
            mdlLeft[i] = new Model3D(1.8F, 0.2F, 0.5F, palette[i]);
        }
        headPart = new Model3D(1.6F, 0.5F, 3.0F, palette[0]);
        bodyPart = new Model3D(1.8F, 0.2F, 0.5F, palette[0]);
        baseMesh = new Model3D(1.8F, 0.4F, 3.6F, 0x00808080);
        altMesh = new Model3D(1.4F, 0.3F, 2.8F, 0x00a0a0a0);
        partMesh = new Model3D(0.4F, 0.4F, 0.4F, 0x00404040);
        altPartMesh = new Model3D(0.3F, 0.3F, 0.3F, 0x00606060);
        baseModel = new Model3D(1.8F, 0.4F, 3.6F, 0x00808080);
        // The base model's target takes the box and colour of headPart, and each part model's
        // target takes those of bodyPart. setMesh copies the values, so later changes to headPart
        // or bodyPart do not reach the targets.
        baseModel.transform.target = new Model3D(0.0F, 0.0F, 0.0F, 0);
        baseModel.transform.target.setMesh(headPart);
        partModels = new Model3D[6];
        for (int i = 0; i < partModels.length; i++) {
            partModels[i] = new Model3D(0.4F, 0.4F, 0.4F, 0x00404040);
            partModels[i].transform.target = new Model3D(0.0F, 0.0F, 0.0F, 0);
            partModels[i].transform.target.setMesh(bodyPart);
        }
    }

    public static GameState create() {
        // The first call does all the loading in the constructor, so it costs more than later
        // calls.
        if (instance == null) {
            instance = new GameState();
        }
        return instance;
    }

    /**
     * One text a line, UTF-8; the line number is the id, and text 0 is empty. A backslash and n in
     * a line stand for a line break.
     */
    private static String[] loadTexts(String path) {
        Vector lines = new Vector();
        // Entry 0 is the empty text, so the first line of the file gets id 1.
        lines.addElement("");
        StringBuffer line = new StringBuffer();
        try {
            InputStream in = GameState.class.getResourceAsStream(path);
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            int c;
            while ((c = reader.read()) != -1) {
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (c == 'n' && line.length() > 0
                        && line.charAt(line.length() - 1) == '\\') {
                    line.setCharAt(line.length() - 1, '\n');
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            reader.close();
        } catch (IOException e) {
            System.out.println("err:loadTexts(" + path + ")");
        }
        // The text after the last line break is kept too; when the file ends with a line break, it
        // is an empty entry.
        lines.addElement(line.toString());
        String result[] = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static boolean isWide() {
        return viewWidth > viewHeight;
    }

    public static boolean isCompact() {
        return viewWidth < 240;
    }

    public static boolean isShort() {
        // Short applies only to views under 240 wide, and narrow only to views at least 240 wide,
        // such as 240 x 480.
        return isCompact() && viewHeight < 220;
    }

    public static boolean isNarrow() {
        return !isCompact() && viewHeight >= viewWidth * 2;
    }

    public static boolean isTiny() {
        // Tiny means portrait, at least 240 wide and under 300 high, such as 240 x 280.
        return !isCompact() && !isWide() && viewHeight < 300;
    }

    public static boolean isLarge() {
        return viewWidth >= 320 && viewWidth < 360 && !isWide();
    }

    public static boolean isHuge() {
        return viewWidth >= 360 && !isWide();
    }

    public static boolean isTall() {
        return viewHeight >= 400 && viewWidth < 320;
    }

    /** Scales a value laid out for a 320 px high view to the view height. */
    public static int applyDpi(int v) {
        // Multiplies before dividing to keep precision, then truncates; on a view 240 px high, 40
        // gives 30.
        return v * viewHeight / 320;
    }

    public static void drawOverlay(Graphics g) {
        g.setClip(viewX, viewY, viewWidth, viewHeight);
    }

    /**
     * A w x h panel of the colour with corners rounded by radius, transparent outside them.
     */
    public static Bitmap createPanel(int w, int h, int radius, int colour) {
        int rgb[] = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // dx and dy tell how far the pixel lies inside a corner square in each direction.
                // A value of 0 or less on either axis means the pixel is on a straight edge or in
                // the middle, and it is filled.
                int dx = Math.max(radius - x, x - (w - 1 - radius));
                int dy = Math.max(radius - y, y - (h - 1 - radius));
                // Inside a corner, a pixel is kept only within the radius. With radius 3, pixel
                // (1,1) has dx = dy = 2, and 8 <= 9 fills it; pixel (0,0) gives 18 > 9 and stays
                // transparent. With radius 0, every pixel is filled.
                if (dx <= 0 || dy <= 0 || dx * dx + dy * dy <= radius * radius) {
                    rgb[y * w + x] = 0xff000000 | colour;
                }
            }
        }
        // Wraps an image that already exists, so the Bitmap is ready at once and is not counted by
        // Bitmap.isFinished.
        return new Bitmap(Image.createRGBImage(rgb, w, h, true));
    }

    /** True until the first race of this run is launched. */
    public static boolean isNewGame() {
        return newGame;
    }

    /** True while a race loads. */
    public static boolean isLoading() {
        return loading;
    }

    /** True while a race world is loaded. */
    public static boolean isReadyToDraw() {
        return worldReady;
    }

    /**
     * Starts the intro: asks for the emblem first, then for the images of the menus.
     */
    public void loadImages() {
        // Each Bitmap starts its own loading thread, and Bitmap.isFinished turns true only once
        // all of them have loaded.
        emblem = new Bitmap(imagePath + "emblem.png");
        menuBg = new Bitmap(imagePath + "menu_bg.png");
        splashBg = new Bitmap(imagePath + "splash.png");
        startButton = new Bitmap(imagePath + "start.png");
        separator = new Bitmap(imagePath + "separator.png");
        iconStrip = new Bitmap(imagePath + "tracks.png");
        arrowIcon = new Bitmap(imagePath + "frame.png");
        pointerIcon = new Bitmap(imagePath + "lock.png");
        panelSheet = new Bitmap(imagePath + "arrows.png");
        // An opaque black 8 x 8 square.
        panelBg = createPanel(8, 8, 0, 0);
    }

    public void stopMusic() {
        sound.stop();
    }

    /** Ends the race session: its loading and its music. */
    public void resetSession() {
        loading = false;
        stopMusic();
    }

    public void resetWorld() {
        worldReady = false;
    }

    /** The image given, or when it is null, the image of the name, asked for now. */
    private static Bitmap load(Bitmap b, String name) {
        // Keeps an image already asked for, so a prepare call does not load it twice.
        return b != null ? b : new Bitmap(imagePath + name);
    }

    public void prepareSelection() {
        refreshHud();
    }

    public void prepareLevelView() {
        iconStrip = load(iconStrip, "tracks.png");
    }

    public void prepareScrollView() {
        arrowIcon = load(arrowIcon, "frame.png");
    }

    public void updateTitle() {
        startButton = load(startButton, "start.png");
    }

    public void refreshHud() {
        menuBg = load(menuBg, "menu_bg.png");
    }
}
