/*
 * Runs the game on its own thread at about 25 frames a second. Each frame takes the keys gathered
 * since the last frame and lets an open dialog swallow them. It then updates the menus and steps
 * the screen state machine held in screenId. Screens 101, 107 and 104 reset loading and hand over
 * to waiting screens 102, 108 and 105, which move on once loadProgress and every pending Bitmap
 * are done. Screen 106 runs the race and 561 builds a challenge race. frame and paint are
 * synchronized on the canvas, so a repaint never sees a half-updated frame.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas. Its loop reads the keys, runs the menus and the screens the menus hand
 * over to it (the loading screens, the race and the challenge start), and repaints.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /** The cursor of the racing line screen: col 0 to 1, row 0 to 2. */
    public static final class Cursor {
        public byte col;
        public byte row;
    }

    /** The prices of the 18 extras, in points won. */
    public static int extraPrices[] = {
        10, 25, 50, 75, 100, 150, 200, 300, 400,
        500, 750, 1000, 1500, 2000, 2500, 3000, 4000, 5000
    };
    private static boolean soundOn = true;
    /**
     * The current screen; any id that frame does not list is left unchanged by the loop.
     */
    public int screenId;
    public boolean retry;
    public int lastSelection;
    public int levelId;
    public int trackIndex;
    public boolean showPreview;
    public RaceState raceState;
    public Cursor cursorPos = new Cursor();
    public Dialog dialog = new Dialog();
    public KeyInput input = new KeyInput();
    public Progress saver;
    public MenuController menu;
    /**
     * volatile because destroyApp clears it from another thread to end the loop.
     */
    public volatile boolean running;
    private GameState state;

    public GameCanvas() {
        setFullScreenMode(true);
        GameState.viewWidth = getWidth();
        GameState.viewHeight = getHeight();
        menu = new MenuController(this, new Scene3D());
        // Creating the state loads the texts and the save, so saver is the same Progress object
        // that the state holds.
        state = GameState.create();
        saver = state.progress;
        menu.buildMenus();
        screenId = 1;
    }

    public void start() {
        running = true;
        new Thread(this).start();
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            // delta is the real time since the previous frame, so dialog and race timers follow
            // wall time even when a frame runs long.
            frame((int) (now - last));
            last = now;
            repaint();
            serviceRepaints();
            // Sleeps for what is left of a 40 ms frame, and at least 1 ms. A frame that took 30 ms
            // waits 10 ms.
            long wait = 40 - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * One frame of the loop: delta thousandths of a second have passed since the last one.
     */
    public synchronized void frame(int delta) {
        KeyInput.update();
        if (dialog.isOpen()) {
            dialog.update(delta);
            if (KeyInput.anyPressed()) {
                dialog.close();
            }
            // Drops every press while a dialog is open, so the key that closes it is not also
            // taken by the menu or the screen.
            KeyInput.clear();
        }
        menu.update(delta);
        switch (screenId) {
            case 101:
            case 107:
                state.loadProgress = 0;
                // 101 goes on to 102, and 107 goes on to 108; both are waiting screens.
                setScreen(screenId + 1);
                break;
            case 102:
                if (isLoaded()) {
                    setScreen(11);
                }
                break;
            case 104:
                state.loadProgress = 0;
                GameState.loading = true;
                GameState.newGame = false;
                // The player starts last of opponents + 1 racers, with the clock at 0.
                raceState.place = raceState.opponents + 1;
                raceState.time = 0;
                raceState.run = false;
                setScreen(105);
                break;
            case 105:
                if (isLoaded()) {
                    GameState.loading = false;
                    GameState.worldReady = true;
                    setScreen(106);
                }
                break;
            case 106:
                updateRace(delta);
                break;
            case 108:
                if (isLoaded()) {
                    setScreen(state.nextScreen);
                }
                break;
            case 204:
                setScreen(21);
                break;
            case 501:
                state.resetWorld();
                setScreen(204);
                break;
            case 561:
                // The selection minus 60 is the challenge index. With 62, k = 2 gives track 2 with
                // LevelTable.laps[2] = 4 laps and stage 6. A stage of 4 or more makes isChallenge
                // true, so Progress.record keeps nothing of this race.
                int k = lastSelection - 60;
                setupRace(1, 4 + k, k, LevelTable.laps[k], 6, state.progress.difficulty);
                setScreen(104);
                break;
            default:
                break;
        }
        menu.transform.rotate(input.spin);
    }

    private boolean isLoaded() {
        // Needs both the load counter at 100 or more and no Bitmap still loading.
        return state.loadProgress >= 100 && Bitmap.isFinished();
    }

    /**
     * A plain stand-in for the race itself, whose engine lies outside this code: up and down change
     * the player's place, fire finishes the race and the right soft key opens the popup.
     */
    private void updateRace(int delta) {
        raceState.time += delta;
        // Up moves the player one place toward first and down one place toward last, staying
        // within 1 to opponents + 1.
        if (KeyInput.isPressed(1) && raceState.place > 1) {
            raceState.place--;
        } else if (KeyInput.isPressed(2) && raceState.place < raceState.opponents + 1) {
            raceState.place++;
        }
        // The right soft key goes to screen 201, and fire ends the race. A retried race goes back
        // to the challenges without being recorded; any other race is recorded and leads to screen
        // 301.
        if (KeyInput.isPressed(131072)) {
            setScreen(201);
        } else if (KeyInput.isPressed(1048576)) {
            raceState.run = true;
            if (retry) {
                menu.showChallenges();
                setScreen(21);
            } else {
                state.progress.record(raceState);
                setScreen(301);
            }
        }
    }

    public synchronized void paint(Graphics g) {
        GameState.drawOverlay(g);
        // Screens 106 and 202 draw the race view: the track name, the place out of the racers, and
        // the time. The menu and the dialog are drawn over every screen.
        if (screenId == 106 || screenId == 202) {
            g.setColor(0x00203020);
            g.fillRect(0, 0, GameState.viewWidth, GameState.viewHeight);
            state.textFont.drawText(g, state.texts[MenuTables.trackNameIds[raceState.track]],
                    GameState.viewWidth / 2, 20, Graphics.HCENTER | Graphics.TOP);
            state.textFont.drawText(g, raceState.place + "/" + (raceState.opponents + 1),
                    GameState.viewWidth / 2, GameState.viewHeight / 2,
                    Graphics.HCENTER | Graphics.VCENTER);
            state.smallFont.drawLabel(g, formatNumber(raceState.time),
                    GameState.viewWidth / 2, GameState.viewHeight / 2 + 30,
                    Graphics.HCENTER | Graphics.TOP);
        }
        menu.draw(g);
        dialog.draw(g);
    }

    /**
     * Lists the places of the last race with the racers' names, then its time.
     */
    public void drawResults(Graphics g, int x, int y) {
        // opponent walks through racers 1 and up, filling each place the player does not hold.
        // With 2 opponents and the player second, the list is 1. racer 1, 2. racer 0, 3. racer 2.
        int opponent = 1;
        for (int place = 1; place <= raceState.opponents + 1; place++) {
            String name;
            if (place == raceState.place) {
                name = RacerTable.racers[0].name;
            } else {
                name = RacerTable.racers[opponent++].name;
            }
            state.panelFont.drawLabel(g, place + ". " + name, x, y, Graphics.LEFT | Graphics.TOP);
            y += state.panelFont.lineHeight + state.panelFont.spacing;
        }
        state.smallFont.drawLabel(g, formatNumber(raceState.time), x, y + 4,
                Graphics.LEFT | Graphics.TOP);
    }

    protected void keyPressed(int code) {
        // Key events only set bits in KeyInput; the loop reads them at the start of the next
        // frame.
        KeyInput.keyDown(toMask(code));
    }

    protected void keyReleased(int code) {
        KeyInput.keyUp(toMask(code));
    }

    private int toMask(int code) {
        // The soft keys -6 and -7 and key 5 are matched before the game action, so they keep their
        // own masks. A key with no mapped action gives 0, which sets no bit.
        if (code == -6) {
            return 65536;
        } else if (code == -7) {
            return 131072;
        } else if (code == KEY_NUM5) {
            return 512;
        }
        switch (getGameAction(code)) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case FIRE:
                return 1048576;
            default:
                return 0;
        }
    }

    public void setScreen(int id) {
        screenId = id;
    }

    public void setCursor(byte col, byte row) {
        cursorPos.col = col;
        cursorPos.row = row;
    }

    public void setupRace(int choice, int stage, int track, int laps, int opponents,
            int difficulty) {
        // A fresh RaceState each time, so nothing of the previous race carries over; trackIndex
        // and levelId both take the track.
        raceState = new RaceState();
        raceState.choice = choice;
        raceState.stage = stage;
        raceState.track = track;
        raceState.laps = laps;
        raceState.opponents = opponents;
        raceState.difficulty = difficulty;
        trackIndex = track;
        levelId = track;
    }

    /** Drops the race, run or not: each caller ends the old one. */
    public void reset() {
        raceState = null;
    }

    /** A challenge. */
    public boolean isChallenge() {
        // Stages of 4 and up, such as those that screen 561 sets, are challenges.
        return raceState.stage >= 4;
    }

    /** A career race. */
    public boolean isCareerRace() {
        return raceState.choice == 1 && raceState.stage < 4;
    }

    /** A quick race. */
    public boolean isQuickRace() {
        return raceState.choice == 2;
    }

    /** True while there is a race to restart. */
    public boolean hasRace() {
        return raceState != null;
    }

    /** Turns vibration on or off. */
    public void toggleVibration() {
        GameSettings.vibration = !GameSettings.vibration;
    }

    public static boolean isVibrateOn() {
        return GameSettings.vibration;
    }

    public static void toggleSound() {
        // Turning sound off also stops what is playing; turning it on starts nothing.
        soundOn = !soundOn;
        if (!soundOn) {
            GameState.sound.stop();
        }
    }

    public static boolean isSoundOn() {
        return soundOn;
    }

    /** A time in thousandths of a second, as seconds with three decimals. */
    public static String formatNumber(int n) {
        // Pads the thousandths to three digits by adding 1000 and dropping the leading 1. For
        // 65432 this gives 1432, then "432", and the result is 65.432; an input of 5 gives 0.005.
        String frac = String.valueOf(1000 + n % 1000).substring(1);
        return new StringBuffer().append(n / 1000).append('.').append(frac).toString();
    }
}
