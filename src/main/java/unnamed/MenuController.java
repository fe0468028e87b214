/*
 * Drives the front-end screens from the one screen id the canvas holds: update does setup work or
 * reads keys for that id on each tick, and draw paints the view for it. Navigation walks MenuNode
 * trees through currentNode, whose index is the highlighted row, so buildMenus has to run before
 * any menu screen. The career part of the tree is rebuilt from saved progress whenever the save
 * may have changed. Fields such as scrollY, scrollMax, previewing, colorChanged and loadingDrawn
 * carry values between the update half and the draw half. Confirmations run through screens 401 to
 * 403, and pendingAction and returnScreen hold the deferred choice until the answer arrives.
 */
package unnamed;

import game.MainMIDlet;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Runs the front-end menus. update moves between screens according to canvas.screenId and reads
 * keys; draw paints the screen for that id. buildMenus creates three MenuNode trees: the main menu
 * (rootNode), level setup (levelNode) and the popup (raceMenuNode). currentNode points into one of
 * them.
 */
public final class MenuController {
    /**
     * Holds the screen id that update and draw both switch on, plus the race state, dialog and
     * cursor that several screens read. Every screen change in this class goes through
     * canvas.setScreen.
     */
    private GameCanvas canvas;
    /**
     * Supplies the texts, fonts, bitmaps, 3D parts and saved progress. Menu node ids are used as
     * indexes into state.texts wherever a row prints its label, so each id placed in a tree must
     * be a valid text index there.
     */
    private GameState state = GameState.create();
    private Scene3D scene;
    /**
     * The node whose children are on screen; its index is the highlighted row. Back keys walk
     * parent links, so it must point inside one of the three trees before any menu screen runs.
     */
    private MenuNode currentNode;
    /**
     * Set from node 11 when leaving car setup for level setup. updateRaceSetup's back key restores
     * it when GameState.isNewGame() holds.
     */
    private MenuNode quickRaceNode;
    private MenuNode rootNode;
    private MenuNode levelNode;
    private MenuNode raceMenuNode;
    /**
     * Flat list for extras screens 451 and 452, kept apart from the trees. Its selected index
     * picks the row in MenuTables.nameIds, MenuTables.detailIds, GameCanvas.extraPrices and
     * progress.owned.
     */
    private SelectionList list;
    /**
     * Id of the deferred action for the confirmation on screens 401 to 403. drawMessage prints
     * state.texts[pendingAction] as the question and updateAfterConfirm switches on the same
     * value, so it serves both as a text id and as an action; only 22, 27, 28 and 222 do anything
     * on a yes.
     */
    private int pendingAction;
    /**
     * Screen reached on a no answer; the shown code sets 22 or 202. With 202, a yes answer also
     * resets the session before the pending action runs.
     */
    public int returnScreen;
    /**
     * Answer read on screen 402: true for key 65536, false for key 131072. updateAfterConfirm
     * consumes it on screen 403.
     */
    private boolean confirmed;
    /**
     * Popup size in pixels, computed on screen 201 from the entry labels and the view size, and
     * read by drawPopup on every frame.
     */
    private int popupWidth;
    private int popupHeight;
    /**
     * Static switches read only while buildMenus runs, so changing them needs another buildMenus
     * call. Either one adds entry 4 to the main list and to the popup; together they decide which
     * of rows 16 and 15 appear under entry 4.
     */
    public static boolean hardMode = false;
    public static boolean expertMode = false;
    /**
     * introPhase goes 0, 1, 2 in updateIntro and never back. introTimer sums the delta values
     * passed to update during phase 1.
     */
    private int introPhase = 0;
    private int introTimer = 0;
    /**
     * Holds 1 only on a car-screen tick where row 0's value changed, otherwise 0.
     */
    private int colorChanged;
    /**
     * Index of the chosen colour slot, taken from node 51's index. It indexes state.partStrip and
     * state.mdlLeft.
     */
    private int selectedColor;
    /**
     * Column highlighted on racing-line screen 162: 0 is the left column and 1 the right.
     */
    private int selectedRow;
    /**
     * Working copies for screen 142, the points and the four levels. Screen 141 loads them, and
     * only the save key in updateUpgrades writes them back.
     */
    public int upgradePoints;
    private int upgradeLevels[];
    public boolean loadingDrawn;
    /**
     * Press-start blink counter, kept in 0 to 13 by drawPressStart.
     */
    private int blinkFrame;
    /**
     * Optional animations restarted on every cursor move in the main menu and in the challenge
     * list. A null value skips the restart.
     */
    private MenuAnimation cursorAnim = null;
    private MenuAnimation focusAnim = null;
    /**
     * scrollY is the text offset: 0 at the top and negative when scrolled. scrollMax is the
     * wrapped text height from the last drawScrollPanel call, so scrolling on a tick uses the
     * height measured on the previous frame.
     */
    private int scrollY;
    private int scrollMax;
    /**
     * Model transform for the 3D previews on screens 112 and 142. Screens 111 and 141 reset and
     * rotate it before each visit.
     */
    public Transform transform = TransformFactory.newTransform();
    /**
     * Page flag for race setup on compact and wide layouts: false shows drawRaceSetup with rows 0
     * and 1, true shows drawLevelIntro with rows 2 to 4. Other layouts leave it false and show
     * every row on one page.
     */
    private boolean previewing = false;

    /**
     * Stores only the canvas and the 3D scene; the menu trees stay null until buildMenus runs.
     */
    public MenuController(GameCanvas c, Scene3D sc) {
        canvas = c;
        scene = sc;
    }

    /**
     * Creates all three trees again, so earlier selections are lost. currentNode serves as a
     * scratch pointer: it keeps each tree's root while rootNode or levelNode is walked down to add
     * grandchildren, and the walked field is restored from it afterwards. On return currentNode is
     * the main root.
     */
    public final void buildMenus() {
        rootNode = new MenuNode(null, -1);
        currentNode = rootNode;
        int mainBasic[], mainBasicNoGmg[];
        // The four main lists differ only by entry 4, present when either mode is on, and by entry
        // 6, present only when MainMIDlet.isSupportGMG holds. updateMenuInput sends entry 6 to a
        // web request.
        if (hardMode || expertMode) {
            mainBasic = (new int[]{
                        2, 216, 147, 6, 4, 5, 7, 8
                    });
            mainBasicNoGmg = (new int[]{
                        2, 216, 147, 4, 5, 7, 8
                    });
        } else {
            mainBasic = (new int[]{
                        2, 216, 147, 6, 5, 7, 8
                    });
            mainBasicNoGmg = (new int[]{
                        2, 216, 147, 5, 7, 8
                    });
        }
        int extras[] = MenuTables.nameIds;
        int playSub[] = {
            11, 10, 41
        };
        int challenges[] = {
            60, 61, 62, 63, 64
        };
        // Stays null when both modes are off. It is attached only inside the matching test further
        // down, which runs only when entry 4 exists.
        int settingsToggles[] = null;
        if (hardMode && expertMode) {
            settingsToggles = ((new int[]{
                        16, 15
                    }));
        } else if (hardMode && !expertMode) {
            settingsToggles = ((new int[]{
                        16
                    }));
        } else if (!hardMode && expertMode) {
            settingsToggles = ((new int[]{
                        15
                    }));
        }
        int carSetupRows[] = {
            51, 49, 50
        };
        int colorSlots[];
        // The children of 51 have ids 0 to slotCount-1 rather than text ids. Their selected index
        // picks the palette colour and the partStrip and mdlLeft entries on the car screen, so
        // those arrays need slotCount entries.
        colorSlots = new int[state.slotCount];
        for (int i = 0; i < colorSlots.length; i++) {
            colorSlots[i] = i;
        }
        int cornerChoices[] = {
            44, 45
        };
        int brakingChoices[] = {
            47, 46, 48
        };
        int recordTracks[] = MenuTables.trackNameIds;
        if (MainMIDlet.isSupportGMG) {
            rootNode.setChildren((mainBasic));
        } else {
            rootNode.setChildren((mainBasicNoGmg));
        }
        // The extras list starts at a row that depends on the layout. The tests run in order, so a
        // layout that matches several takes the first: wide gives 3 before narrow is tried, and
        // compact gives 4 when it is also short, otherwise 2.
        list = new SelectionList(null, -1);
        list.setItems(extras);
        int defaultSel;
        if (GameState.isWide()) {
            defaultSel = 3;
        } else if (GameState.isNarrow()) {
            defaultSel = 5;
        } else if (GameState.isCompact()) {
            defaultSel = GameState.isShort() ? 4 : 2;
        } else if (GameState.isLarge() || GameState.isTiny()) {
            defaultSel = 4;
        } else {
            defaultSel = 7;
        }
        list.setSelected(defaultSel);
        // Each findChild here targets an id added a few lines above, so this order of setChildren
        // calls has to be kept.
        rootNode.findChild(2).setChildren((playSub));
        if (hardMode || expertMode) {
            rootNode.findChild(4).setChildren((settingsToggles));
        }
        rootNode.findChild(147).setChildren((recordTracks));
        rootNode.findChild(2).findChild(41).setChildren((challenges));
        // rootNode is moved down to node 2, and then to node 11, so the lookups below stay short.
        // It is set back to the main root from currentNode before levelNode is built.
        rootNode = rootNode.findChild(2);
        // Node 10's subtree depends on saved progress, so buildCareerMenu builds it. Later code
        // calls that method again whenever the save changes.
        buildCareerMenu(rootNode.findChild(10));
        rootNode.findChild(11).setChildren((carSetupRows));
        rootNode = rootNode.findChild(11);
        rootNode.findChild(51).setChildren((colorSlots));
        rootNode.findChild(49).setChildren((cornerChoices));
        rootNode.findChild(50).setChildren((brakingChoices));
        rootNode = currentNode;
        // The order of these five rows fixes their positions. launchGame, drawRaceSetup and
        // drawLevelIntro read them by position, child(0) to child(4), as type, track, laps,
        // opponents and difficulty; other code finds them by id 30 to 34.
        int raceSetupRows[] = {
            30, 31, 32, 33, 34
        };
        int raceTypes[] = {
            37, 38, 39, 40
        };
        int tracks[] = MenuTables.trackNameIds;
        // The ids 1 to 10 here and 0 to 6 in opponentCounts are plain numbers. launchGame passes
        // the selected id itself, and drawLevelIntro and drawRaceSetup print it as a number.
        int lapCounts[] = {
            1, 2, 3, 4, 5, 6, 7, 8, 9, 10
        };
        int opponentCounts[] = {
            0, 1, 2, 3, 4, 5, 6
        };
        int difficulties[] = {
            35, 36
        };
        // Built with the same pointer swap as the main tree. levelNode itself is never moved here,
        // so the restore below leaves it unchanged.
        levelNode = new MenuNode(null, -1);
        currentNode = levelNode;
        levelNode.setChildren((raceSetupRows));
        levelNode.findChild(30).setChildren((raceTypes));
        levelNode.findChild(31).setChildren((tracks));
        levelNode.findChild(32).setChildren((lapCounts));
        levelNode.findChild(33).setChildren((opponentCounts));
        levelNode.findChild(34).setChildren((difficulties));
        // Sets the default selections once, at build time: row 32 starts two steps down and row 33
        // one step up from where setChildren left them. updateRaceSetup keeps the two rows in
        // step from there.
        levelNode.findChild(32).moveDown(true);
        levelNode.findChild(32).moveDown(true);
        levelNode.findChild(33).moveUp(true);
        levelNode = currentNode;
        // The popup list gets entry 4 only when a mode is on, as the main list does. Entry 221 is
        // always in the tree; it is hidden at draw time and skipped during navigation when the
        // canvas has no race.
        int raceMenuItems[];
        if (hardMode || expertMode) {
            raceMenuItems = (new int[]{
                        18, 221, 4, 5,
                        23, 24
                    });
        } else {
            raceMenuItems = (new int[]{
                        18, 221, 5, 23,
                        24
                    });
        }
        int raceMenuToggles[] = null;
        if (hardMode && expertMode) {
            raceMenuToggles = ((new int[]{
                        16, 15
                    }));
        } else if (hardMode && !expertMode) {
            raceMenuToggles = ((new int[]{
                        16
                    }));
        } else if (!hardMode && expertMode) {
            raceMenuToggles = ((new int[]{
                        15
                    }));
        }
        // raceMenuNode is the popup menu opened on screen 201. With either mode on, its entry 4
        // opens the rows in raceMenuToggles.
        raceMenuNode = new MenuNode(null, -1);
        currentNode = raceMenuNode;
        raceMenuNode.setChildren((raceMenuItems));
        if (hardMode || expertMode) {
            raceMenuNode.findChild(4).setChildren((raceMenuToggles));
        }
        raceMenuNode = currentNode;
        // Ends on the main root, so the first menu screen starts at the top level.
        currentNode = rootNode;
    }

    /**
     * Rebuilds the slot subtree under node, which is node 10 in every shown call, from saved
     * progress. With a saved career there are two slots, 21 then 19; without one there is only 19.
     * Callers run it again after the save changes (new game, reset, entering the career menu) so
     * the slots shown match what is stored.
     */
    private void buildCareerMenu(MenuNode node) {
        int slotActions[] = {
            52, 41, 57
        };
        int upgradeRows[] = {
            103, 104, 105, 106
        };
        int carSetupRows[] = {
            49, 50
        };
        int cornerChoices[] = {
            44, 45
        };
        int brakingChoices[] = {
            46, 47, 48
        };
        MenuNode continueNode;
        MenuNode carSetupNode;
        MenuNode newCareerNode;
        // Both slots get the same subtree. 57 lists the four upgrade rows, 52 holds rows 49 and 50
        // with their choices, and 41 (set below) lists the unlocked levels.
        if (state.progress.hasCareer()) {
            node.setChildren(new int[]{
                21, 19
            });
            node.findChild(21).setChildren((slotActions));
            node.findChild(19).setChildren((slotActions));
            continueNode = node.findChild(21);
            continueNode.findChild(57).setChildren((upgradeRows));
            continueNode.findChild(52).setChildren((carSetupRows));
            carSetupNode = continueNode.findChild(52);
            carSetupNode.findChild(49).setChildren((cornerChoices));
            carSetupNode.findChild(50).setChildren((brakingChoices));
            newCareerNode = node.findChild(19);
            newCareerNode.findChild(57).setChildren((upgradeRows));
            newCareerNode.findChild(52).setChildren((carSetupRows));
            carSetupNode = newCareerNode.findChild(52);
            carSetupNode.findChild(49).setChildren((cornerChoices));
            carSetupNode.findChild(50).setChildren((brakingChoices));
        } else {
            // Without a saved career only slot 19 exists, so updateMenuInput's case 19 starts a
            // new game at once instead of asking for confirmation.
            node.setChildren(new int[]{
                19
            });
            node.findChild(19).setChildren((slotActions));
            newCareerNode = node.findChild(19);
            newCareerNode.findChild(57).setChildren((upgradeRows));
            newCareerNode.findChild(52).setChildren((carSetupRows));
            carSetupNode = newCareerNode.findChild(52);
            carSetupNode.findChild(49).setChildren((cornerChoices));
            carSetupNode.findChild(50).setChildren((brakingChoices));
        }
        // The unlocked level list becomes the children of 41. These values are what
        // updateChallengeList stores in canvas.lastSelection.
        int unlocks[] = state.progress.unlockedLevels;
        // Slot 21 exists only with a saved career, so its list is filled only then; slot 19 always
        // gets one.
        if (state.progress.hasCareer()) {
            node.findChild(21).findChild(41).setChildren((unlocks));
        }
        node.findChild(19).findChild(41).setChildren((unlocks));
    }

    /**
     * Draws three entries of pool without reusing a position. Each round takes a random index,
     * then rebuilds the pool without that slot, so later rounds cannot land on it again. For pool
     * {5, 6, 7, 8} and a first index of 1, pick[0] is 6 and the pool becomes {5, 7, 8}. Equal
     * values at different positions can both be picked. The caller's array is only read, because
     * pool is rebound to each new copy. pool needs at least three entries: with fewer, a later
     * round takes a remainder by zero length and throws ArithmeticException.
     */
    public static int[] pickThreeDistinct(int pool[]) {
        int pick[] = new int[3];
        Random rng = new Random();
        int i = 0;
        while (i < 3) {
            int idx = Math.abs(rng.nextInt()) % pool.length;
            pick[i] = pool[idx];
            int kept[] = new int[pool.length - 1];
            int pos = 0;
            int ri = 0;
            while (ri < pool.length) {
                if (ri != idx) {
                    kept[pos++] = pool[ri];
                }
                ri++;
            }
            pool = kept;
            i++;
        }
        return pick;
    }

    /**
     * One tick of front-end logic, chosen by canvas.screenId. Many ids are one-tick steps that do
     * setup and move on, such as 111 to 112 or 141 to 142, so their setup runs once per visit; the
     * ids they lead to poll keys on every tick through the update helpers. delta reaches only
     * updateIntro, and ids with no case do nothing here.
     */
    public final void update(int delta) {
        switch (canvas.screenId) {
            // Screen 1 loads the images once and hands over to the intro on the next tick.
            case 1:
                state.loadImages();
                canvas.setScreen(2);
                break;
            case 2:
                updateIntro(delta);
                break;
            // Stops the intro music. In hardMode it then goes through screens 4 and 5 before 101;
            // otherwise it goes to 101 directly.
            case 3:
                state.stopMusic();
                if (hardMode) {
                    canvas.setScreen(4);
                } else {
                    canvas.setScreen(101);
                }
                break;
            case 4:
                canvas.setScreen(5);
                break;
            // Screen 5 waits for one of three keys. The first two turn vibration on and the third
            // turns it off; all three lead to 101.
            case 5:
                if (KeyInput.isPressed(1048576)
                        || KeyInput.isPressed(65536)) {
                    GameSettings.vibration = true;
                    canvas.setScreen(101);
                } else if (KeyInput.isPressed(131072)) {
                    GameSettings.vibration = false;
                    canvas.setScreen(101);
                }
                break;
            case 11:
                GameState.sound.play(GameState.sfxMove, -1);
                canvas.setScreen(12);
                break;
            // Waits until the bitmap loader reports ready and key 1048576 is pressed, then drops
            // the splash and start-button bitmaps. drawPressStart draws both, so screen 12 cannot
            // be drawn again after this without reloading them.
            case 12:
                if (Bitmap.isReady()
                        && KeyInput.isPressed(1048576)) {
                    state.startButton = null;
                    state.splashBg = null;
                    canvas.setScreen(21);
                }
                break;
            // The select-bar bitmap is loaded only the first time and kept in a static field for
            // later visits.
            case 21:
                if (GameState.selectBar == null) {
                    GameState.selectBar = new Bitmap(GameState.imagePath
                            + "menuSelectBar.png");
                }
                GameState.sound.play(GameState.sfxMove, -1);
                canvas.setScreen(22);
                break;
            case 22:
                updateMenuInput();
                break;
            case 111:
                // Prepares the model transform that drawCarSelect uses on screen 112. It is reset
                // first, so every visit starts from the same orientation before the two rotations.
                canvas.input.setSpin((byte) -1);
                transform.reset();
                transform.rotate(90.0F);
                transform.rotate(10.0F);
                GameState.sound.play(GameState.sfxConfirm, -1);
                canvas.setScreen(112);
                break;
            case 112:
                updateCarSelect();
                break;
            case 113:
                canvas.setScreen(114);
                break;
            case 114:
                // Screen 115 reads and moves levelNode through currentNode, so currentNode must
                // point there before updateRaceSetup runs.
                currentNode = levelNode;
                canvas.setScreen(115);
                break;
            case 115:
                updateRaceSetup();
                break;
            // Screen 117 is drawn by drawMenu through drawMenuOverlay and handled by updateShop.
            case 117:
                updateShop();
                break;
            // Loads the career and the records before the records list on screen 122 reads
            // progress.records and bestTime.
            case 121:
                state.progress.loadCareer();
                state.progress.loadRecords();
                canvas.setScreen(122);
                break;
            case 122:
                updateRecordsScreen();
                break;
            case 131:
                canvas.reset();
                // canvas.reset() has dropped any earlier race, so the career's own race is set
                // up on every visit. The career menu is rebuilt first, so the slot tree matches the
                // current save.
                if (canvas.raceState == null) {
                    int levelIndex = state.progress.currentLevel;
                    int difficulty = state.progress.difficulty;
                    buildCareerMenu(rootNode.findChild(2).findChild(10));
                    canvas.setupRace(1, 0, levelIndex,
                            LevelTable.laps[levelIndex], 6,
                            difficulty);
                }
                // currentNode becomes the highlighted slot node (19 or 21), which updateCareerMenu
                // then navigates.
                currentNode = selectedSlotNode();
                GameState.sound.play(GameState.sfxConfirm, -1);
                canvas.setScreen(132);
                break;
            case 132:
                updateCareerMenu();
                break;
            case 133:
                break;
            // Same preparation as screen 111, but with spin -2 and a single 90 degree rotation,
            // for the model drawn on screen 142.
            case 141:
                canvas.input.setSpin((byte) -2);
                transform.reset();
                transform.rotate(90.0F);
                // Works on copies of the saved values: upgrade 4 holds the points and 0 to 3 the
                // levels. updateUpgrades writes them back only on its save key, so leaving
                // with back discards any purchases.
                upgradePoints = state.progress.getUpgrade(4);
                upgradeLevels = new int[4];
                for (int i = 0; i < 4; i++) {
                    upgradeLevels[i] = state.progress.getUpgrade(i);
                }
                canvas.setScreen(142);
                break;
            case 142:
                updateUpgrades();
                break;
            case 143:
                break;
            case 151:
                canvas.setScreen(152);
                break;
            case 152:
                updateChallengeList();
                break;
            case 153:
                break;
            case 161:
                canvas.setCursor((byte) 0, (byte) 1);
                canvas.setScreen(162);
                break;
            case 162:
                updateRacingLine();
                break;
            case 163:
                // Dropping cursorIcon makes drawRacingLine build it again the next time screen 162
                // is shown.
                state.cursorIcon = null;
                canvas.setScreen(104);
                break;
            // Screen 201 opens the popup: it resets raceMenuNode and sizes the panel once. Height
            // is 20 per entry plus a tenth of the view height, capped at the view; for 6 entries
            // on a 320 px view that is 120 + 32 = 152. Width is the widest label plus a tenth of
            // the view width plus 16, capped; a widest label of 100 on a 240 px view gives 100 +
            // 24 + 16 = 140.
            case 201:
                state.prepareSelection();
                currentNode = raceMenuNode;
                currentNode.reset();
                popupHeight = currentNode.itemCount() * 20;
                popupHeight += GameState.viewHeight / 10;
                if (popupHeight > GameState.viewHeight) {
                    popupHeight = GameState.viewHeight;
                }
                popupWidth = 0;
                for (int i = 0; i < currentNode.itemCount(); i++) {
                    // Every entry is measured, including 221, so the width does not change with
                    // canvas.hasRace().
                    int textWidth = state.textFont
                            .textWidth(state.texts[currentNode
                                    .child(i).id]
                                    .toCharArray());
                    if (textWidth > popupWidth) {
                        popupWidth = textWidth;
                    }
                }
                popupWidth += GameState.viewWidth / 10;
                popupWidth += 16;
                if (popupWidth > GameState.viewWidth) {
                    popupWidth = GameState.viewWidth;
                }
                canvas.setScreen(202);
                break;
            case 202:
            case 203:
                updateRaceMenu();
                break;
            // Screen 204 resets the session and points currentNode at the main root but sets no
            // next screen. It therefore repeats on each tick until something else changes
            // canvas.screenId.
            case 204:
                state.resetSession();
                currentNode = rootNode;
                break;
            // state.nextScreen records 302 for the code that runs on screen 107.
            case 301:
                state.nextScreen = 302;
                canvas.setScreen(107);
                break;
            case 302:
                // Keys do nothing while loadingDrawn is set, that is, while the last frame drawn
                // was the loading view.
                if (!loadingDrawn) {
                    if (KeyInput.isPressed(65536)) {
                        canvas.setScreen(303);
                    } else if (KeyInput.isPressed(131072)) {
                        currentNode = rootNode;
                        canvas.setScreen(21);
                    }
                }
                break;
            // raceState.choice was set to 2 for a quick race or 1 for the career in
            // updateMenuInput, so the player goes back to level setup (114) or on to the standings
            // (311). choice is read before canvas.reset(), which drops the earlier race.
            case 303:
                if (canvas.raceState.choice == 2) {
                    canvas.setScreen(114);
                } else if (canvas.raceState.choice == 1) {
                    canvas.setScreen(311);
                }
                canvas.reset();
                break;
            case 311:
                canvas.setScreen(312);
                break;
            // Screen 312 waits for key 65536, which is ignored while the loading view was the last
            // frame drawn.
            case 312:
                if (!loadingDrawn && KeyInput.isPressed(65536)) {
                    canvas.setScreen(313);
                }
                break;
            // After the standings, level 14 leads through credits screen 321 before the career
            // menu; every other level returns straight to 131.
            case 313:
                if (canvas.levelId == 14) {
                    canvas.setScreen(321);
                } else {
                    canvas.setScreen(131);
                }
                break;
            case 321:
                if (KeyInput.isPressed(65536)
                        || KeyInput.isPressed(512)
                        || KeyInput.isPressed(1048576)) {
                    canvas.setScreen(131);
                }
                break;
            // Screens 401 to 403 form the confirmation: 401 steps to 402, 402 records the answer,
            // and 403 acts on it.
            case 401:
                canvas.setScreen(402);
                break;
            case 402:
                if (KeyInput.isPressed(65536)) {
                    confirmed = true;
                    canvas.setScreen(403);
                } else if (KeyInput.isPressed(131072)) {
                    confirmed = false;
                    canvas.setScreen(403);
                }
                break;
            case 403:
                updateAfterConfirm();
                break;
            // Quit question: keys 1048576 or 65536 close the app through MainMIDlet.quitApp(), and
            // key 131072 returns to main menu screen 22.
            case 404:
                if (KeyInput.isPressed(1048576)
                        || KeyInput.isPressed(65536)) {
                    MainMIDlet.quitApp();
                }
                if (KeyInput.isPressed(131072)) {
                    canvas.setScreen(22);
                }
                break;
            // Screens 411 and 421 reset the scroll offset, so 412 and 422 open at the top on every
            // visit.
            case 411:
                scrollY = 0;
                canvas.setScreen(412);
                break;
            case 412:
            case 422:
                updateScrollScreen();
                break;
            case 421:
                scrollY = 0;
                canvas.setScreen(422);
                break;
            case 451:
                updateExtras();
                break;
            case 452:
                updateExtraDetail();
                break;
            default:
                break;
        }
    }

    /**
     * Runs the intro in three phases. Phase 0 waits for Bitmap.isReady(); phase 1 sums delta until
     * the total before the current tick reaches 2500; phase 2 waits for Bitmap.isFinished() and
     * then shows screen 3. The tests are separate ifs, so one call can pass through several
     * phases. With delta 1000, phase 1 takes four calls: the test sees 0, 1000, 2000 and then
     * 3000, which passes.
     */
    private void updateIntro(int delta) {
        if (introPhase == 0 && Bitmap.isReady()) {
            introPhase += 1;
        }
        if (introPhase == 1) {
            if (introTimer >= 2500) {
                introPhase += 1;
            }
            introTimer += delta;
        }
        if (introPhase == 2 && Bitmap.isFinished()) {
            canvas.setScreen(3);
        }
    }

    /**
     * Screen 451 moves the extras list with codes 1 and 2 and opens the detail view for the
     * selected row on any of three confirm codes. Back and confirm are tested one after the other,
     * so if both arrive on one tick the later setScreen to 452 wins.
     */
    private void updateExtras() {
        if (KeyInput.isPressed(131072)) {
            canvas.setScreen(21);
        }
        if (KeyInput.isPressed(1)) {
            list.moveUp(false);
        }
        if (KeyInput.isPressed(2)) {
            list.moveDown(false);
        }
        if (KeyInput.isPressed(65536)
                || KeyInput.isPressed(512)
                || KeyInput.isPressed(1048576)) {
            canvas.setScreen(452);
        }
    }

    private void updateExtraDetail() {
        if (KeyInput.isPressed(131072)) {
            canvas.setScreen(451);
        }
    }

    private void updateScrollScreen() {
        handleScrollKeys();
        if (KeyInput.isPressed(131072)) {
            canvas.setScreen(21);
        }
    }

    /**
     * Scrolls by 15 for each tick a key is held. Going up, scrollY is clamped at 0. Going down, it
     * stops once it reaches or passes -(scrollMax - viewHeight / 2), and the last step may
     * overshoot by up to 14: for a bound of 100 it goes 0, -15, ..., -90, then -105 and no
     * further. Screen 412 scrolls only on compact layouts, and on wide layouts only 422 scrolls
     * down.
     */
    private void handleScrollKeys() {
        if (!GameState.isCompact() && canvas.screenId == 412) {
            return;
        }
        if (KeyInput.isHeld(1)) {
            scrollY += 15;
            if (scrollY > 0) {
                scrollY = 0;
            }
        }
        if (KeyInput.isHeld(2)) {
            if (GameState.isWide() && canvas.screenId != 422) {
                return;
            }
            if (scrollY > -(scrollMax
                    - GameState.viewHeight / 2)) {
                scrollY -= 15;
            }
        }
    }

    /**
     * Shop screen 117 works on currentNode. On confirm, only a selected child with id 155 does
     * anything: it launches the race set up on levelNode, subject to the cleared-level test below.
     */
    private void updateShop() {
        if (KeyInput.isPressed(1)
                || KeyInput.isPressed(4)) {
            currentNode.moveUp(true);
        } else if (KeyInput.isPressed(2)
                || KeyInput.isPressed(8)) {
            currentNode.moveDown(true);
        }
        // Back returns to race setup with levelNode as the current node.
        if (KeyInput.isPressed(131072)) {
            currentNode = levelNode;
            canvas.setScreen(115);
        }
        if (KeyInput.isPressed(1048576)
                || KeyInput.isPressed(65536)) {
            switch (currentNode.selectedChild().id) {
                case 155:
                    // Strip choice 40 requires the level at levelNode child 1 to be cleared first.
                    // Otherwise a dialog is shown and nothing launches. confirmLaunch and
                    // drawRaceSetup apply the same test.
                    if (levelNode.findChild(30).selectedChild().id == 40) {
                        if (!state.progress.isCleared(
                                levelNode.child(1).index)) {
                            canvas.dialog.show(state.textFont, state.texts[157], true, -1);
                            canvas.dialog.buttons[0].setLabel(136);
                            return;
                        }
                    }
                    currentNode = levelNode;
                    launchGame();
                    canvas.showPreview = false;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Starts a quick race from levelNode's rows: mode 2 here, against mode 1 on career screen 131.
     * Type, track and difficulty pass row positions, while laps and opponents pass the selected
     * id, which is the number itself. With the track row at index 3 and lap id 5, the track
     * argument is 3 and the lap argument is 5. Screen 104 follows.
     */
    private void launchGame() {
        canvas.setupRace(2,
                levelNode.child(0).index,
                levelNode.child(1).index,
                levelNode.child(2).selectedChild().id,
                levelNode.child(3).selectedChild().id,
                levelNode.child(4).index);
        canvas.setScreen(104);
    }

    /**
     * True only while currentNode has id 4, in either the main tree or the popup. It returns false
     * before buildMenus has set currentNode.
     */
    public final boolean isInSettings() {
        if (currentNode == null) {
            return false;
        }
        if (currentNode.id == 4) {
            return true;
        }
        return false;
    }

    /**
     * Main menu input on screen 22. Moves are handled first, then back, then confirm, all from the
     * same tick's keys, so if back and confirm arrive together, confirm acts on the parent's
     * highlighted entry.
     */
    private void updateMenuInput() {
        // While row 16 is highlighted, codes 8 and 4 end the call at once, so a back or confirm
        // pressed on the same tick is ignored too.
        if (currentNode.selectedChild().id == 16) {
            if (KeyInput.isPressed(8)
                    || KeyInput.isPressed(4)) {
                return;
            }
        }
        if (KeyInput.isPressed(1)
                || KeyInput.isPressed(4)) {
            currentNode.moveUp(true);
            if (cursorAnim != null) {
                cursorAnim.restart();
            }
            if (focusAnim != null) {
                focusAnim.restart();
            }
        } else if (KeyInput.isPressed(2)
                || KeyInput.isPressed(8)) {
            currentNode.moveDown(true);
            if (cursorAnim != null) {
                cursorAnim.restart();
            }
            if (focusAnim != null) {
                focusAnim.restart();
            }
        }
        // Back does nothing at a tree root, where parent is null. Leaving node 4 plays the move
        // sound.
        if (KeyInput.isPressed(131072) && currentNode.parent != null) {
            if (currentNode.id == 4) {
                GameState.sound.play(GameState.sfxMove, -1);
            }
            currentNode = currentNode.parent;
        }
        if (!KeyInput.isPressed(1048576)
                && !KeyInput.isPressed(65536)) {
            return;
        }
        // Confirm acts on the highlighted entry's id. Entries with children (2, 4 and 41) just
        // descend; the rest change screen, toggle a setting or start a flow.
        switch (currentNode.selectedChild().id) {
            case 2:
            case 3:
            case 41:
                currentNode = currentNode.selectedChild();
                break;
            case 4:
                // In hardMode, entering node 4 first stops any sound that is playing.
                if (hardMode && GameState.sound != null) {
                    GameState.sound.stop();
                }
                currentNode = currentNode.selectedChild();
                break;
            case 5:
                canvas.setScreen(411);
                break;
            case 6:
                MainMIDlet.instance.WebRequest(MainMIDlet.UrlGmg);
                break;
            case 7:
                canvas.setScreen(421);
                break;
            case 8:
                canvas.setScreen(404);
                break;
            // Career: marks any existing race as a career race (choice 1), rebuilds node 10's
            // children from the save, and then enters node 10, so the slots listed match what is
            // stored.
            case 10:
                canvas.retry = false;
                if (canvas.raceState != null) {
                    canvas.raceState.choice = 1;
                }
                buildCareerMenu(rootNode.findChild(2).findChild(10));
                currentNode = currentNode.selectedChild();
                break;
            case 11:
                canvas.retry = false;
                if (canvas.raceState != null) {
                    canvas.raceState.choice = 2;
                }
                currentNode = currentNode.selectedChild();
                // A new game goes through car screen 111 first. Otherwise this does what
                // updateCarSelect does on confirm and jumps straight to level setup. Node 11 is
                // kept in quickRaceNode so that updateRaceSetup's back key can return to it.
                if (GameState.isNewGame()) {
                    canvas.setScreen(111);
                    break;
                }
                canvas.setCursor((byte) currentNode.findChild(49).index,
                        (byte) currentNode.findChild(50).index);
                quickRaceNode = currentNode;
                currentNode = levelNode;
                currentNode.setSelected(0);
                previewing = false;
                canvas.setScreen(113);
                break;
            case 15:
                GameCanvas.toggleSound();
                break;
            // After the toggle, turning vibration on plays the toggle sound once; turning it off
            // in hardMode stops the sound.
            case 16:
                canvas.toggleVibration();
                if (GameCanvas.isVibrateOn()) {
                    GameState.sound.play(GameState.sfxToggle, 1);
                } else if (hardMode && GameState.sound != null) {
                    GameState.sound.stop();
                }
                break;
            case 19:
                // With a saved career, starting over needs a yes on the confirmation.
                // pendingAction 22 makes updateAfterConfirm start the new game, and a no returns
                // to screen 22.
                if (state.progress.hasCareer()) {
                    pendingAction = 22;
                    returnScreen = 22;
                    canvas.setScreen(401);
                } else {
                    // Without a saved career the new game starts at once. After the rebuild,
                    // currentNode moves from node 10 to its highlighted slot before screen 131.
                    state.progress.startNewGame();
                    canvas.reset();
                    buildCareerMenu(rootNode.findChild(2).findChild(10));
                    currentNode = currentNode.selectedChild();
                    canvas.setScreen(131);
                }
                break;
            // Continuing the saved career enters slot 21 and opens screen 131, which sets up the
            // career race.
            case 21:
                currentNode = currentNode.selectedChild();
                canvas.setScreen(131);
                break;
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
                // Challenges started from the main menu set retry to true, unlike the slot list,
                // which sets it to false. The challenge id goes into canvas.lastSelection, and
                // screen 561 takes over.
                canvas.retry = true;
                canvas.lastSelection = currentNode.selectedChild().id;
                currentNode = rootNode;
                canvas.setScreen(561);
                break;
            // Entry 107 works as a back entry and moves to the parent.
            case 107:
                currentNode = currentNode.parent;
                break;
            // Records: enters the track list under node 147, whose index selects the track
            // drawRecords shows; screen 121 loads progress first.
            case 147:
                currentNode = currentNode.selectedChild();
                canvas.setScreen(121);
                break;
            case 216:
                canvas.setScreen(451);
                break;
            default:
                break;
        }
    }

    /**
     * Popup input. Screen 203 shows the help text over the popup and can only scroll or return to
     * 202. On 202, confirm is handled before moves, so a confirm and a move on one tick act on the
     * entry that was highlighted before the move.
     */
    private void updateRaceMenu() {
        if (canvas.screenId == 203) {
            handleScrollKeys();
            if (KeyInput.isPressed(131072)) {
                canvas.setScreen(202);
            }
        } else {
            if (KeyInput.isPressed(65536)
                    || KeyInput.isPressed(1048576)
                    || KeyInput.isPressed(512)) {
                switch (currentNode.selectedChild().id) {
                    case 4:
                        currentNode = currentNode.selectedChild();
                        break;
                    case 5:
                        canvas.setScreen(203);
                        scrollY = 0;
                        break;
                    case 15:
                        GameCanvas.toggleSound();
                        break;
                    case 16:
                        canvas.toggleVibration();
                        break;
                    // Entry 18 closes the popup: it resets the session, saves, goes to screen 501
                    // and clears the key state before leaving.
                    case 18:
                        state.resetSession();
                        canvas.saver.save();
                        canvas.setScreen(501);
                        KeyInput.clear();
                        break;
                    // Entries 23, 24 and 221 go through confirmation with returnScreen 202, so a
                    // no reopens the popup and a yes resets the session first. pendingAction 28
                    // returns to the play menu, 27 quits and 222 restarts the race.
                    case 23:
                        pendingAction = 28;
                        returnScreen = 202;
                        canvas.setScreen(401);
                        break;
                    case 24:
                        pendingAction = 27;
                        returnScreen = 202;
                        canvas.setScreen(401);
                        break;
                    case 107:
                        if (currentNode.parent != null) {
                            currentNode = currentNode.parent;
                        }
                        break;
                    case 221:
                        pendingAction = 222;
                        returnScreen = 202;
                        canvas.setScreen(401);
                        break;
                    default:
                        break;
                }
            }
            if (KeyInput.isPressed(1)
                    || KeyInput.isPressed(4)) {
                currentNode.moveUp(true);
                // Entry 221 is hidden when the canvas has no race, so the cursor takes one
                // more step past it. drawPopup leaves out the same row.
                if (currentNode.selectedChild().id == 221
                        && !canvas.hasRace()) {
                    currentNode.moveUp(true);
                }
            } else if (KeyInput.isPressed(2)
                    || KeyInput.isPressed(8)) {
                currentNode.moveDown(true);
                if (currentNode.selectedChild().id == 221
                        && !canvas.hasRace()) {
                    currentNode.moveDown(true);
                }
            }
            // Back at the popup root closes it as entry 18 does, though without clearing the key
            // state; inside node 4 it goes up one level.
            if (KeyInput.isPressed(131072)) {
                if (currentNode.parent == null) {
                    state.resetSession();
                    canvas.saver.save();
                    canvas.setScreen(501);
                } else {
                    currentNode = currentNode.parent;
                }
            }
        }
    }

    /**
     * Car screen 112 works on node 11. Codes 4 and 8 change the value of the highlighted row among
     * 51, 49 and 50, and codes 1 and 2 move between those rows.
     */
    private void updateCarSelect() {
        if (KeyInput.isPressed(131072)) {
            currentNode = currentNode.parent;
            canvas.setScreen(21);
        }
        if (KeyInput.isPressed(1048576)
                || KeyInput.isPressed(65536)) {
            // The positions of rows 49 and 50 go to canvas.setCursor, and level setup then opens
            // with levelNode at row 0.
            canvas.setCursor((byte) currentNode.findChild(49).index,
                    (byte) currentNode.findChild(50).index);
            quickRaceNode = currentNode;
            currentNode = levelNode;
            currentNode.setSelected(0);
            previewing = false;
            canvas.setScreen(113);
        }
        // colorChanged is cleared on every call and set only when the value in row 0 changes, so
        // the meshes below are swapped only on that frame. drawCarSelect also reads it to decide
        // whether to reset the camera distance.
        colorChanged = 0;
        // Values change before the row moves, so a value change applies to the row that was
        // highlighted at the start of the tick.
        if (KeyInput.isPressed(4)) {
            currentNode.selectedChild().moveUp(true);
            if (currentNode.index == 0) {
                colorChanged = 1;
            }
        } else if (KeyInput.isPressed(8)) {
            currentNode.selectedChild().moveDown(true);
            if (currentNode.index == 0) {
                colorChanged = 1;
            }
        }
        if (KeyInput.isPressed(1)) {
            currentNode.moveUp(true);
        } else if (KeyInput.isPressed(2)) {
            currentNode.moveDown(true);
        }
        // When the colour changed, the new slot's strip and model meshes go into headPart and
        // bodyPart. headPart is then set on the base model's target and bodyPart on every part
        // model's target. For slot 2, partStrip[2] and mdlLeft[2] are used.
        if (colorChanged > 0) {
            selectedColor = currentNode.findChild(51).index;
            state.headPart.setMesh(state.partStrip[selectedColor]);
            state.bodyPart.setMesh(state.mdlLeft[selectedColor]);
            state.baseModel.transform.target.setMesh(state.headPart);
            for (int i = 0; i < state.partModels.length; i++) {
                state.partModels[i].transform.target.setMesh(state.bodyPart);
            }
        }
    }

    /**
     * Codes 4 and 8 step through the tracks under node 147, and drawRecords uses currentNode.index
     * as the track index. Back returns to screen 22 with currentNode on node 147's parent.
     */
    private void updateRecordsScreen() {
        if (KeyInput.isPressed(4)) {
            currentNode.moveUp(true);
        } else if (KeyInput.isPressed(8)) {
            currentNode.moveDown(true);
        }
        if (KeyInput.isPressed(131072)) {
            canvas.setScreen(22);
            currentNode = currentNode.parent;
        }
    }

    /**
     * Race setup on screen 115. On compact and wide layouts the rows are split into two pages,
     * switched by previewing; on other layouts every row is on one page and confirm launches at
     * once. Codes 4 and 8 change the highlighted row's value, and codes 1 and 2 move between rows,
     * staying within the current page on two-page layouts.
     */
    private void updateRaceSetup() {
        // Back leaves the second page for the first. Otherwise, a new game returns to car screen
        // 111 through quickRaceNode, and anything else returns to the play menu on screen 21.
        if (KeyInput.isPressed(131072)) {
            if ((GameState.isCompact() || GameState.isWide())
                    && previewing) {
                previewing = false;
                levelNode.setSelected(0);
            } else if (GameState.isNewGame()) {
                canvas.setScreen(111);
                currentNode = quickRaceNode;
            } else {
                currentNode = rootNode.findChild(2);
                canvas.setScreen(21);
            }
        }
        if (KeyInput.isPressed(1048576)
                || KeyInput.isPressed(65536)) {
            // Opening the second page highlights its first editable row: lap row 2 normally,
            // opponent row 3 for type 39 (laps follow opponents there), and difficulty row 4 for
            // type 40.
            if ((GameState.isCompact() || GameState.isWide())
                    && !previewing) {
                previewing = true;
                levelNode.setSelected(2);
                if (levelNode.findChild(30).selectedChild().id == 39) {
                    levelNode.setSelected(3);
                } else if (levelNode.findChild(30).selectedChild().id == 40) {
                    levelNode.setSelected(4);
                }
            } else {
                // Confirm on the second page, or on a single-page layout, goes back to row 0 and
                // launches through confirmLaunch, which may stop at the cleared-level dialog.
                previewing = false;
                levelNode.setSelected(0);
                confirmLaunch();
            }
        }
        if (KeyInput.isPressed(4)) {
            levelNode.selectedChild().moveUp(true);
        } else if (KeyInput.isPressed(8)) {
            levelNode.selectedChild().moveDown(true);
        }
        // When the type row itself changed, rows 32 and 33 are adjusted for the new type. Type 39
        // first moves the opponent row off index 0; type 40 sets both rows back to index 0 after
        // its calls. These adjustments run on every change of type, in either direction.
        if (KeyInput.isPressed(4)
                || KeyInput.isPressed(8)) {
            if (levelNode.selectedChild().id == 30) {
                if (levelNode.findChild(30).selectedChild().id == 39) {
                    if (levelNode.findChild(33).index == 0) {
                        levelNode.findChild(33).moveDown(true);
                    }
                    levelNode.findChild(33).child(0).increase();
                } else {
                    levelNode.findChild(33).child(0).decrease();
                }
                if (levelNode.findChild(30).selectedChild().id == 39
                        || levelNode.findChild(30).selectedChild().id == 40) {
                    levelNode.findChild(32).increase();
                } else {
                    levelNode.findChild(32).decrease();
                }
                if (levelNode.findChild(30).selectedChild().id == 40) {
                    levelNode.findChild(32).setSelected(0);
                    levelNode.findChild(33).increase();
                    levelNode.findChild(33).setSelected(0);
                } else {
                    levelNode.findChild(33).decrease();
                }
            }
        }
        // Keep node 32 in step with node 33
        if (levelNode.findChild(30).selectedChild().id == 39) {
            MenuNode n32;
            MenuNode n33;
            int diff;
            n32 = levelNode.findChild(32);
            n33 = levelNode.findChild(33);
            // Example: opponents at index 4 and laps at index 1 give diff 3, so the lap row gets
            // three moveDown calls, one for each step of difference.
            diff = n33.index - n32.index;
            if (diff > 0) {
                while (diff > 0) {
                    n32.moveDown(true);
                    diff--;
                }
            } else if (diff < 0) {
                while (diff < 0) {
                    n32.moveUp(true);
                    diff++;
                }
            }
        }
        // selfIndex is the highlighted row. On two-page layouts, up on the first page always
        // moves, while on the second page it stops at the page's first editable row: type 40 never
        // moves, type 39 stops at row 3, and other types move only from rows below row 2. For
        // example, type 37 at row 3 moves to row 2, and at row 2 nothing happens.
        int selfIndex = levelNode.index;
        if (KeyInput.isPressed(1)) {
            if (GameState.isCompact() || GameState.isWide()) {
                if (!previewing) {
                    currentNode.moveUp(false);
                    return;
                } else {
                    if (levelNode.findChild(30).selectedChild().id == 40) {
                        return;
                    }
                    if (levelNode.findChild(30).selectedChild().id == 39
                            && selfIndex == 3) {
                        return;
                    }
                    if (selfIndex > 2) {
                        currentNode.moveUp(false);
                        return;
                    }
                }
            } else {
                currentNode.moveUp(true);
            }
        } else if (KeyInput.isPressed(2)) {
            // Down on the second page always moves. On the first page it moves only from row 0, so
            // row 1 is the last row there. Single-page layouts call moveDown(true) instead.
            if (GameState.isCompact() || GameState.isWide()) {
                if (previewing) {
                    currentNode.moveDown(false);
                    return;
                }
                if (selfIndex < 1) {
                    currentNode.moveDown(false);
                    return;
                }
            } else {
                currentNode.moveDown(true);
            }
        }
    }

    /**
     * Runs as pending action 222 after a yes. Challenges go to 561, returning to the root first
     * when retry is set. Otherwise a career race leads to 163, and a quick race relaunches
     * through confirmLaunch.
     */
    private void restartRace() {
        if (canvas.isChallenge()) {
            if (canvas.retry) {
                canvas.retry = true;
                currentNode = rootNode;
                canvas.setScreen(561);
                return;
            }
            if (canvas.retry) {
                return;
            }
            canvas.retry = false;
            canvas.setScreen(561);
            return;
        }
        // A career restart goes through screen 163, which drops cursorIcon and moves on to 104; a
        // quick race relaunches with levelNode's current values.
        if (canvas.isCareerRace()) {
            canvas.setScreen(163);
        } else if (canvas.isQuickRace()) {
            confirmLaunch();
        }
    }

    /**
     * Launches the quick race from levelNode's rows. For type 40 the track at row 1 must already
     * be cleared; otherwise the dialog opens and nothing launches. For other types launchGame runs
     * directly. updateRaceSetup and restartRace both call it.
     */
    private void confirmLaunch() {
        if (levelNode.findChild(30).selectedChild().id == 40) {
            if (levelNode.findChild(30).selectedChild().id == 40) {
                if (!state.progress.isCleared(
                        levelNode.child(1).index)) {
                    canvas.dialog.show(state.textFont, state.texts[157], true, -1);
                    canvas.dialog.buttons[0].setLabel(136);
                    return;
                }
            }
            currentNode = levelNode;
            launchGame();
            canvas.showPreview = false;
        } else {
            launchGame();
        }
    }

    /**
     * Slot menu on screen 132, with currentNode on slot 19 or 21. Entry 41 opens the
     * unlocked-level list on 151 and entry 57 the upgrade rows on 141. Entry 52 sets
     * canvas.levelId to the saved current level and opens racing-line screen 161 without moving
     * currentNode. Back returns to screen 21 with currentNode on node 10.
     */
    private void updateCareerMenu() {
        if (KeyInput.isPressed(131072)) {
            canvas.setScreen(21);
            currentNode = currentNode.parent;
        }
        if (KeyInput.isPressed(1)) {
            currentNode.moveUp(true);
        } else if (KeyInput.isPressed(2)) {
            currentNode.moveDown(true);
        }
        if (KeyInput.isPressed(1048576)
                || KeyInput.isPressed(65536)) {
            switch (currentNode.selectedChild().id) {
                case 41:
                    currentNode = currentNode.selectedChild();
                    canvas.setScreen(151);
                    break;
                case 52:
                    canvas.levelId = state.progress.currentLevel;
                    canvas.setScreen(161);
                    break;
                case 57:
                    currentNode = currentNode.selectedChild();
                    canvas.setScreen(141);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * selectedRow is 0 or 1 and wraps. Row 0 steps cursorPos.col through 0 to 1, and row 1 steps
     * cursorPos.row through 0 to 2, both wrapping. drawRacingLine places its two highlights from
     * these values.
     */
    private void updateRacingLine() {
        if (KeyInput.isPressed(4)) {
            selectedRow--;
            if (selectedRow < 0) {
                selectedRow = 1;
            }
        }
        if (KeyInput.isPressed(8)) {
            selectedRow++;
            if (selectedRow > 1) {
                selectedRow = 0;
            }
        }
        if (KeyInput.isPressed(1)) {
            if (selectedRow == 0) {
                canvas.cursorPos.col--;
                if (canvas.cursorPos.col < 0) {
                    canvas.cursorPos.col = 1;
                }
            } else if (selectedRow == 1) {
                canvas.cursorPos.row--;
                if (canvas.cursorPos.row < 0) {
                    canvas.cursorPos.row = 2;
                }
            }
        }
        if (KeyInput.isPressed(2)) {
            if (selectedRow == 0) {
                canvas.cursorPos.col++;
                if (canvas.cursorPos.col > 1) {
                    canvas.cursorPos.col = 0;
                }
            } else if (selectedRow == 1) {
                canvas.cursorPos.row++;
                if (canvas.cursorPos.row > 2) {
                    canvas.cursorPos.row = 0;
                }
            }
        }
        // Confirm goes to 163, which drops cursorIcon and continues to 104. Back returns to 131,
        // where the career race is set up again if canvas.raceState is null.
        if (KeyInput.isPressed(1048576)
                || KeyInput.isPressed(65536)) {
            canvas.setScreen(163);
        }
        if (KeyInput.isPressed(131072)) {
            canvas.setScreen(131);
        }
    }

    /**
     * Edits the copies loaded on screen 141. Each purchase costs UpgradeFormula.upgradeCost for the
     * row and its current level. For example, with 10 points and a cost of 4, the level rises by
     * one and 6 points remain.
     */
    private void updateUpgrades() {
        if (KeyInput.isPressed(131072)) {
            currentNode = currentNode.parent;
            canvas.setScreen(131);
        }
        if (KeyInput.isPressed(1)) {
            currentNode.moveUp(true);
        }
        if (KeyInput.isPressed(2)) {
            currentNode.moveDown(true);
        }
        if (KeyInput.isPressed(1048576)) {
            // idx and currentNode.index are the same row, 0 to 3, which selects both the upgrade
            // and its cost.
            int idx = currentNode.index;
            int cost = UpgradeFormula.upgradeCost(idx,
                    upgradeLevels[currentNode.index]);
            // A purchase needs a level below 20 and enough points; otherwise nothing changes. At
            // level 20 a row cannot rise, however many points remain.
            if (upgradeLevels[currentNode.index] < 20) {
                if (cost <= upgradePoints) {
                    upgradePoints -= cost;
                    upgradeLevels[currentNode.index]++;
                }
            }
        }
        // Saves the points in upgrade 4 and the levels in upgrades 0 to 3, writes progress, and
        // returns to the slot menu. The back key above returns without saving.
        if (KeyInput.isPressed(65536)) {
            state.progress.setUpgrade(4, upgradePoints);
            state.progress.setUpgrade(0, upgradeLevels[0]);
            state.progress.setUpgrade(1, upgradeLevels[1]);
            state.progress.setUpgrade(2, upgradeLevels[2]);
            state.progress.setUpgrade(3, upgradeLevels[3]);
            state.progress.saveProgress();
            currentNode = currentNode.parent;
            canvas.setScreen(131);
        }
    }

    /**
     * Unlocked-level list on screen 152, with currentNode on a slot's node 41. Confirm clears
     * canvas.retry, stores the selected id in canvas.lastSelection, moves back to the slot node
     * and hands over to screen 561. Back returns to 131 without a choice.
     */
    private void updateChallengeList() {
        if (KeyInput.isPressed(131072)) {
            currentNode = currentNode.parent;
            canvas.setScreen(131);
        }
        if (KeyInput.isPressed(1)
                || KeyInput.isPressed(4)) {
            currentNode.moveUp(true);
            if (cursorAnim != null) {
                cursorAnim.restart();
            }
            if (focusAnim != null) {
                focusAnim.restart();
            }
        } else if (KeyInput.isPressed(2)
                || KeyInput.isPressed(8)) {
            currentNode.moveDown(true);
            if (cursorAnim != null) {
                cursorAnim.restart();
            }
            if (focusAnim != null) {
                focusAnim.restart();
            }
        }
        if (KeyInput.isPressed(1048576)
                || KeyInput.isPressed(65536)) {
            canvas.retry = false;
            canvas.lastSelection = currentNode.selectedChild().id;
            currentNode = currentNode.parent;
            canvas.setScreen(561);
        }
    }

    /**
     * Returns the highlighted slot under node 10 of the main tree. Node 10 has children only after
     * buildCareerMenu has run, which buildMenus does.
     */
    private MenuNode selectedSlotNode() {
        return rootNode.findChild(2).findChild(10).selectedChild();
    }

    /**
     * Points currentNode at the main challenge list under node 2 and leaves the screen unchanged;
     * the caller chooses the screen.
     */
    public final void showChallenges() {
        currentNode = rootNode.findChild(2).findChild(41);
    }

    /**
     * Acts on screen 403. A yes runs the session reset when returnScreen is 202 and then the case
     * for pendingAction; a no returns to screen 22 or 202. A no with any other returnScreen leaves
     * the screen at 403, so the method runs again on the next tick.
     */
    private void updateAfterConfirm() {
        if (confirmed) {
            switch (returnScreen) {
                case 202:
                    state.resetSession();
                    break;
                default:
                    break;
            }
            switch (pendingAction) {
                // New career over an old save. currentNode is still node 10 from the main menu, so
                // findChild(21) looks in the rebuilt slot list; screen 131 then sets currentNode
                // from the highlighted slot anyway.
                case 22:
                    state.progress.startNewGame();
                    buildCareerMenu(rootNode.findChild(2).findChild(10));
                    canvas.reset();
                    currentNode = currentNode.findChild(21);
                    canvas.setScreen(131);
                    break;
                case 27:
                    MainMIDlet.quitApp();
                    break;
                // Back to the play menu: resets the session and the world, resets the canvas,
                // highlights row 0 of node 2, and goes through loading screen 107 with nextScreen
                // set to 21.
                case 28:
                    currentNode = rootNode.findChild(2);
                    state.nextScreen = 21;
                    pendingAction = 28;
                    returnScreen = 202;
                    state.resetSession();
                    state.resetWorld();
                    canvas.reset();
                    currentNode = rootNode.findChild(2);
                    currentNode.setSelected(0);
                    canvas.setScreen(107);
                    break;
                case 222:
                    restartRace();
                    break;
                default:
                    break;
            }
        } else {
            switch (returnScreen) {
                case 22:
                case 202:
                    canvas.setScreen(returnScreen);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Clears the session data and rebuilds node 10's slots so the career menu matches the cleared
     * progress.
     */
    public final void resetProgress() {
        state.progress.clearSession();
        buildCareerMenu(rootNode.findChild(2).findChild(10));
    }

    public final void draw(Graphics g) {
        // loadingDrawn is cleared at the start of every draw and set again only by drawLoading.
        // update therefore sees true only when the loading view was the last thing drawn, and
        // screens 302 and 312 ignore keys then.
        loadingDrawn = false;
        // Ids without a case draw nothing here. Screen 115 chooses its page from previewing.
        switch (canvas.screenId) {
            case 2:
                drawIntro(g);
                break;
            case 5:
                drawVibrationQuestion(g);
                break;
            case 12:
                drawPressStart(g);
                break;
            case 22:
                drawMenu(g);
                break;
            case 102:
            case 105:
            case 108:
                drawLoading(g);
                break;
            case 112:
                drawCarSelect(g);
                break;
            case 115:
                if (previewing) {
                    drawLevelIntro(g);
                } else {
                    drawRaceSetup(g);
                }
                break;
            case 117:
                drawMenuOverlay(g);
                break;
            case 122:
                drawRecords(g);
                break;
            case 132:
                drawCareerMenu(g);
                break;
            case 142:
                drawUpgradeBars(g);
                break;
            case 152:
                drawChallengeList(g);
                break;
            case 162:
                drawRacingLine(g);
                break;
            case 202:
            case 203:
                drawPopup(g);
                break;
            case 302:
                drawResultScreen(g);
                break;
            case 312:
                drawStandings(g);
                break;
            case 321:
                drawCredits(g);
                break;
            case 402:
                drawMessage(g);
                break;
            case 404:
                drawQuitQuestion(g);
                break;
            case 412:
            case 422:
                drawScrollScreen(g);
                break;
            case 451:
                drawExtras(g);
                break;
            case 452:
                drawExtraDetail(g);
                break;
            default:
                break;
        }
    }

    /**
     * Fills the view with a solid colour and centres the emblem bitmap.
     */
    private void drawIntro(Graphics g) {
        g.setColor(0x00700a31);
        g.fillRect(GameState.viewX, GameState.viewY,
                GameState.viewWidth, GameState.viewHeight);
        state.emblem.draw(g, GameState.viewWidth / 2,
                GameState.viewHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Fills the view and wraps text 136 from a third of the way down, 10 px in from each side,
     * with labels 111 and 112 on the soft keys.
     */
    private void drawVibrationQuestion(Graphics g) {
        g.setColor(0x00101e4a);
        g.fillRect(GameState.viewX, GameState.viewY,
                GameState.viewWidth, GameState.viewHeight);
        state.textFont.drawTextBox(g, state.texts[136],
                10, GameState.viewHeight / 3,
                GameState.viewWidth - 10 * 2,
                GameState.viewHeight,
                Graphics.HCENTER | Graphics.TOP);
        drawSoftKeyLabels(g, 111, 112);
    }

    /**
     * Loading view for screens 102, 105 and 108. Each call adds up to 4 to state.loadProgress and
     * clamps it at 100, so the bar advances with the frames drawn: starting from 0, it is full
     * after 25 draws.
     */
    private void drawLoading(Graphics g) {
        loadingDrawn = true;
        int i = 0;
        while (i < 4) {
            if (state.loadProgress < 100) {
                state.loadProgress++;
            }
            if (state.loadProgress > 100) {
                state.loadProgress = 100;
            }
            i++;
        }
        // The menu background is drawn only while the game is neither loading nor ready to draw.
        // Otherwise the screen is cleared to black and the bitmap is released; drawMenu,
        // drawRaceSetup and drawCareerMenu load it again when it is null.
        if (!GameState.isLoading()
                && !GameState.isReadyToDraw()) {
            state.menuBg.draw(g, 0, 0, 0x14);
        } else {
            state.menuBg = null;
            g.setColor(0);
            g.fillRect(0, 0, 600, 600);
        }
        // The bar geometry comes from the view size. On a 240 by 320 view, x is 48, y is 265 and
        // the full width is 144; at progress 50 the filled part is 50 * 144 / 100 = 72 px.
        int barX = GameState.viewWidth / 5;
        int barY = (GameState.viewHeight / 6) * 5;
        int barW = (GameState.viewWidth / 5) * 3;
        drawRoundPanel(g, GameState.selectBar,
                barX - 9, barY - 8,
                barW + 17, 23);
        GameState.drawOverlay(g);
        g.setColor(0x00ffffff);
        g.fillRect(barX, barY, (state.loadProgress * barW) / 100, 6);
        g.drawRect(barX - 2, barY - 2, barW + 3, 9);
        state.smallFont.drawLabel(g, state.texts[109],
                GameState.viewWidth / 2, barY - 6,
                Graphics.HCENTER | Graphics.BOTTOM);
        // Only screen 105 adds the track details below the bar; screens 102 and 108 stop here.
        if (canvas.screenId != 105) {
            return;
        }
        int trackId = canvas.trackIndex;
        int charIconY = 72;
        if (GameState.isHuge()) {
            charIconY = 140;
        }
        // During race stages 4 to 8 only text 41 is drawn, 40 px above the base position on
        // compact layouts and 40 px below it elsewhere; the default 72 becomes 32 or 112.
        if (canvas.raceState.stage == 7
                || canvas.raceState.stage == 8
                || canvas.raceState.stage == 5
                || canvas.raceState.stage == 6
                || canvas.raceState.stage == 4) {
            if (GameState.isCompact()) {
                charIconY -= 40;
            } else {
                charIconY += 40;
            }
            state.smallFont.drawLabel(g, state.texts[41],
                    GameState.viewWidth / 2, charIconY,
                    Graphics.HCENTER | Graphics.TOP);
            return;
        }
        state.prepareLevelView();
        if (GameState.isCompact()) {
            charIconY = 8;
        } else if (GameState.isWide()) {
            charIconY = 48;
        }
        // The icon strip holds 15 equal frames side by side, and the track index picks the frame.
        int frameWidth = state.iconStrip.width() / 15;
        state.prepareScrollView();
        state.arrowIcon.draw(g, GameState.viewWidth / 2,
                charIconY + state.iconStrip.height() / 2,
                Graphics.HCENTER | Graphics.VCENTER);
        // The frame's source x is trackIndex * frameWidth. For a 600 px strip each frame is 40 px
        // wide, so track 3 starts at 120.
        state.iconStrip.drawFrame(g, GameState.viewWidth / 2, charIconY,
                canvas.trackIndex * frameWidth, 0, frameWidth,
                state.iconStrip.height(),
                Graphics.HCENTER | Graphics.TOP);
        // The region name goes one arrow-icon height plus one line below the icon top (16 px less
        // on compact layouts), and the track name goes 15 px below that.
        charIconY += state.arrowIcon.height();
        charIconY += state.smallFont.lineHeight + state.smallFont.spacing;
        if (GameState.isCompact()) {
            charIconY -= 16;
        }
        state.smallFont.drawLabel(g, state.texts[MenuTables.trackRegionIds[trackId]],
                GameState.viewWidth / 2, charIconY,
                Graphics.HCENTER | Graphics.TOP);
        charIconY += 15;
        state.smallFont.drawLabel(g, state.texts[MenuTables.trackNameIds[trackId]],
                GameState.viewWidth / 2, charIconY,
                Graphics.HCENTER | Graphics.TOP);
    }

    private void drawPressStart(Graphics g) {
        state.splashBg.draw(g, 0, 0, 0x14);
        // blinkFrame cycles through 0 to 13, and text 1 shows while it is under 10, so the text is
        // visible on 10 frames of every 14. Positions on this screen are fixed pixels.
        blinkFrame = ++blinkFrame % 14;
        if (blinkFrame < 10) {
            state.textFont.drawText(g, state.texts[1],
                    GameState.viewWidth / 2, 301,
                    Graphics.HCENTER | Graphics.BOTTOM);
        }
        state.updateTitle();
        state.startButton.draw(g, 120, 314,
                Graphics.HCENTER | Graphics.BOTTOM);
    }

    /**
     * Shows text 27 in a box at fixed coordinates over the menu background, with labels 111 and
     * 112.
     */
    private void drawQuitQuestion(Graphics g) {
        state.menuBg.draw(g, 0, 0, 0x14);
        state.textFont.drawTextBox(g, state.texts[27],
                0, 160, 240, 320, Graphics.HCENTER | Graphics.TOP);
        drawSoftKeyLabels(g, 111, 112);
    }

    /**
     * Draws the node list for screens 22 and 117. Rows are rowH apart and centred vertically: with
     * rowH 26 and 7 rows on a 320 px view, menuTop is (320 - 182) / 2 = 69. Challenge list 41 and
     * the play submenu then replace that top with fixed values for each layout.
     */
    private void drawMenu(Graphics g) {
        if (state.menuBg == null) {
            state.menuBg = new Bitmap(GameState.imagePath + "menu_bg.png");
        }
        state.menuBg.draw(g, 0, 0, 0x14);
        int rowH;
        if (GameState.isCompact()) {
            rowH = state.panelFont.lineHeight + 2;
        } else {
            rowH = state.textFont.lineHeight + 10;
        }
        int panelWidth = GameState.viewWidth - 20;
        int menuTop = (GameState.viewHeight - rowH * currentNode.childCount()) / 2;
        if (currentNode.id == 41) {
            if (GameState.isLarge()) {
                menuTop = 68;
            } else if (GameState.isHuge()) {
                menuTop = 110;
            } else {
                menuTop = 80;
                if (GameState.isTiny()) {
                    menuTop = 32;
                } else if (GameState.isWide()) {
                    menuTop = 16;
                } else if (GameState.isCompact()) {
                    menuTop = 4;
                }
            }
        }
        int decoLine;
        decoLine = 0;
        // A first child of 11 marks the play submenu: the list moves up and a description of the
        // highlighted entry is drawn below it, text 20 for entry 10, text 12 for entry 11 and text
        // 125 for the rest.
        if (currentNode.child(0).id == 11) {
            decoLine = 1;
            if (GameState.isLarge()) {
                menuTop = 68;
            } else if (GameState.isHuge()) {
                menuTop = 120;
            } else {
                menuTop -= GameState.applyDpi(60);
                if (GameState.isTiny()) {
                    menuTop = 32;
                } else if (GameState.isShort()) {
                    menuTop = 24;
                }
            }
        }
        int cursorHeight = 20;
        // The highlight sits 6 px above its row, or 1 px above on compact layouts, where it is
        // also 6 px shorter.
        int cursorY = menuTop - 6 + currentNode.index * rowH;
        if (GameState.isCompact()) {
            cursorHeight -= 6;
            cursorY = menuTop - 1 + currentNode.index * rowH;
        }
        drawRoundPanel(g, GameState.selectBar,
                (GameState.viewWidth - panelWidth) / 2,
                cursorY,
                panelWidth, cursorHeight);
        int i = 0;
        while (i < currentNode.childCount()) {
            String labelText = state.texts[currentNode.child(i).id];
            // Rows 15 and 16 append ": " and then text 113 or 114, according to
            // GameCanvas.isSoundOn() or GameCanvas.isVibrateOn().
            if (currentNode.child(i).id == 15) {
                labelText = new StringBuffer().append(labelText).append(": ").append(GameCanvas.isSoundOn() ? state.texts[113] : state.texts[114]).toString();
            }
            if (currentNode.child(i).id == 16) {
                labelText = new StringBuffer().append(labelText).append(": ").append(GameCanvas.isVibrateOn() ? state.texts[113] : state.texts[114]).toString();
                // On screen 22 the row-16 label is drawn with drawText at a fixed x of 120 rather
                // than in the row box the other rows use.
                if (canvas.screenId == 22) {
                    state.textFont.drawText(g, labelText,
                            120, menuTop + rowH * i,
                            Graphics.HCENTER | Graphics.TOP);
                } else {
                    state.textFont.drawTextBox(g, labelText,
                            0, menuTop + rowH * i,
                            GameState.viewWidth, rowH,
                            Graphics.HCENTER | Graphics.TOP);
                }
            } else {
                state.textFont.drawTextBox(g, labelText,
                        0, menuTop + rowH * i,
                        GameState.viewWidth, rowH,
                        Graphics.HCENTER | Graphics.TOP);
            }
            i++;
        }
        if (decoLine != 0) {
            int decoIdx;
            switch (currentNode.child(currentNode.index).id) {
                case 10:
                    decoIdx = 20;
                    break;
                case 11:
                    decoIdx = 12;
                    break;
                default:
                    decoIdx = 125;
                    break;
            }
            // The lower separator sits 20 px above the bottom on large layouts and 40 px
            // elsewhere, and is skipped on huge ones. The upper separator and the description box
            // sit 109, 135 or 183 px above it; 183 applies only to huge layouts that are not
            // large.
            int decoY = GameState.isLarge()
                    ? GameState.viewHeight - 20
                    : GameState.viewHeight - 40;
            if (!GameState.isHuge()) {
                state.separator.draw(g, GameState.viewWidth / 2,
                        decoY, Graphics.HCENTER | Graphics.TOP);
            }
            if (GameState.isTiny()) {
                decoY -= 109;
            } else if (GameState.isLarge() || !GameState.isHuge()) {
                decoY -= 135;
            } else {
                decoY -= 183;
            }
            state.separator.draw(g, GameState.viewWidth / 2,
                    decoY, Graphics.HCENTER | Graphics.TOP);
            state.panelFont.drawLabelBox(g, state.texts[decoIdx],
                    10, decoY, 220, 135,
                    Graphics.HCENTER | Graphics.VCENTER);
        }
        // Challenge list 41 adds the description bar ten rows below menuTop, 32 px lower on
        // compact layouts.
        if (currentNode.id == 41) {
            if (GameState.isCompact()) {
                menuTop += 32;
            }
            drawActionBar(g, menuTop + rowH * 10);
        }
        // Right label 107 appears only below the main root.
        drawSoftKeyLabels(g, 108, -1);
        if (currentNode != rootNode) {
            drawSoftKeyLabels(g, -1, 107);
        }
    }

    /**
     * Draws the challenge description panel: a separator at y (left out on narrow layouts),
     * another separator 90 px above it, and the highlighted entry's description 15 px below the
     * upper one.
     */
    private void drawActionBar(Graphics g, int y) {
        if (!GameState.isNarrow()) {
            state.separator.draw(g, GameState.viewWidth / 2,
                    y, Graphics.HCENTER | Graphics.TOP);
        }
        y -= 90;
        state.separator.draw(g, GameState.viewWidth / 2,
                y, Graphics.HCENTER | Graphics.TOP);
        y += 15;
        int descIdx = 0;
        // Ids 62 and 63 map crosswise to texts 133 and 132. Any other id leaves descIdx at 0, so
        // text 0 is shown. drawChallengeList uses the same table.
        switch (currentNode.selectedChild().id) {
            case 60:
                descIdx = 130;
                break;
            case 61:
                descIdx = 131;
                break;
            case 62:
                descIdx = 133;
                break;
            case 63:
                descIdx = 132;
                break;
            case 64:
                descIdx = 134;
                break;
            default:
                break;
        }
        state.panelFont.drawLabelBox(g, state.texts[descIdx],
                GameState.viewX + 16, y, 208, 320,
                Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Extras screen 451: title text 216, the visible window of the list starting at list.offset,
     * then the totals and list.draw. Each row takes loadGap px, which is two small lines plus a
     * panel line plus 2, or 18 on compact layouts, and the highlight is drawn behind the selected
     * row.
     */
    private void drawExtras(Graphics g) {
        state.menuBg.draw(g, 0, 0, 0x14);
        int statsLabelX = 4;
        state.textFont.drawText(g, state.texts[216],
                120, 8,
                Graphics.HCENTER | Graphics.TOP);
        int listTop = 8 + (state.textFont.lineHeight + 4);
        statsLabelX += 4;
        int loadGap = state.smallFont.lineHeight * 2 + state.panelFont.lineHeight + 2;
        if (GameState.isCompact()) {
            loadGap = 18;
        }
        int i = 0;
        while (i < list.visibleRows) {
            // The window stops at the end of the list: with 18 items, offset 15 and 5 visible
            // rows, 3 rows are drawn.
            if (list.offset + i >= list.itemCount()) {
                break;
            }
            if (list.selected == list.offset + i) {
                drawRoundPanel(g, GameState.selectBar, 5, listTop, 220, loadGap - 2);
            }
            drawListRow(g, list.offset + i, 8, listTop,
                    i == list.visibleRows - 1);
            listTop += loadGap;
            i++;
        }
        listTop += 8;
        state.separator.draw(g, GameState.viewWidth / 2,
                listTop, Graphics.HCENTER | Graphics.TOP);
        listTop += 16;
        // statsLabelX ends at 18 (4 + 4 + 10), except on compact layouts, which use 2 and move the
        // values out to x 238.
        statsLabelX += 10;
        int rightX = 218;
        if (GameState.isCompact()) {
            statsLabelX = 2;
            rightX = 238;
            if (GameState.isShort()) {
                listTop -= 12;
            }
        }
        state.panelFont.drawLabel(g, state.texts[219], statsLabelX,
                listTop, Graphics.LEFT | Graphics.TOP);
        // The denominators 18 and 5000 are fixed here and in drawExtraDetail.
        String countStr = new StringBuffer().append(state.progress.ownedCount()).append("/").append(18).toString();
        state.panelFont.drawLabel(g, countStr, rightX, listTop,
                Graphics.RIGHT | Graphics.TOP);
        listTop += state.panelFont.lineHeight + 8;
        state.panelFont.drawLabel(g, state.texts[220],
                statsLabelX, listTop,
                Graphics.LEFT | Graphics.TOP);
        String pointsStr = new StringBuffer().append(state.progress.totalPoints()).append("/").append(5000).toString();
        state.panelFont.drawLabel(g, pointsStr,
                rightX, listTop,
                Graphics.RIGHT | Graphics.TOP);
        listTop += 32;
        if (!GameState.isCompact() && !GameState.isTiny()
                && !GameState.isLarge() && !GameState.isWide()) {
            state.separator.draw(g, GameState.viewWidth / 2,
                    listTop, Graphics.HCENTER | Graphics.TOP);
        }
        list.draw(g);
        drawSoftKeyLabels(g, 108, 107);
    }

    /**
     * Draws one extras row at x, y. Compact layouts show only the name, always cut at its first
     * space with "..." appended: "Ab Cd" shows as "Ab...", and a one-word name keeps all its
     * letters plus "...". Other layouts show the name, price, description and a dash line, except
     * after the last visible row. On layouts that are not tall, the name and description are cut
     * the same way only when wider than 120 px in panelFont.
     */
    private void drawListRow(Graphics g, int row, int x, int y, boolean isLast) {
        String dashLine, name, desc;
        int spaceIdx;
        if (GameState.isTall()) {
            dashLine = "---------------------------";
        } else if (GameState.isCompact()) {
            dashLine = "-----------------";
        } else {
            dashLine = "------------------------";
        }
        y += 1;
        if (GameState.isCompact()) {
            spaceIdx = state.texts[MenuTables.nameIds[row]].indexOf(" ");
            if (spaceIdx == -1) {
                spaceIdx = state.texts[MenuTables.nameIds[row]].length();
            }
            state.smallFont.drawLabel(g,
                    new StringBuffer().append(state.texts[MenuTables.nameIds[row]].substring(0, spaceIdx)).append("...").toString(),
                    x, y,
                    Graphics.LEFT | Graphics.TOP);
        } else {
            name = state.texts[MenuTables.nameIds[row]];
            if (!GameState.isTall()) {
                if (state.panelFont.textWidth(name.toCharArray()) > 120) {
                    spaceIdx = name.indexOf(" ");
                    if (spaceIdx == -1) {
                        spaceIdx = name.length();
                    }
                    name = new StringBuffer().append(name.substring(0, spaceIdx)).append("...").toString();
                }
            }
            state.smallFont.drawLabel(g, name, x, y,
                    Graphics.LEFT | Graphics.TOP);
        }
        if (!GameState.isCompact()) {
            String priceStr = new StringBuffer().append(GameCanvas.extraPrices[row]).toString();
            state.smallFont.drawLabel(g, priceStr, 224, y + 4,
                    Graphics.RIGHT | Graphics.TOP);
        }
        // Owned rows get the coin icon, which is loaded on first use and right-aligned 48 px (24
        // px on compact layouts) in from x 240.
        if (state.progress.owned[row] != 0) {
            int checkX = 48;
            if (GameState.isCompact()) {
                checkX = 24;
            }
            if (state.coinIcon == null) {
                state.coinIcon = new Bitmap(GameState.imagePath + "coin.png");
            }
            state.coinIcon.draw(g, 240 - checkX, y + 2,
                    Graphics.RIGHT | Graphics.TOP);
        }
        if (!GameState.isCompact()) {
            y += state.smallFont.lineHeight + 3;
            desc = state.texts[MenuTables.detailIds[row]];
            if (!GameState.isTall()) {
                if (state.panelFont.textWidth(desc.toCharArray()) > 120) {
                    spaceIdx = desc.indexOf(" ");
                    if (spaceIdx == -1) {
                        spaceIdx = desc.length();
                    }
                    desc = new StringBuffer().append(desc.substring(0, spaceIdx)).append("...").toString();
                }
            }
            state.panelFont.drawLabel(g, desc, x, y,
                    Graphics.LEFT | Graphics.TOP);
            y += state.panelFont.lineHeight + 1;
        }
        if (!isLast && !GameState.isCompact()) {
            state.smallFont.drawLabel(g, dashLine, x, y,
                    Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Detail view on screen 452 for list.selected: name, description, a coin if owned, the price
     * with text 59, then text 215, or text 219 once owned. Non-compact layouts continue below, and
     * layouts that are also not wide add the same totals as the list screen.
     */
    private void drawExtraDetail(Graphics g) {
        String dashLine = "-------------------------";
        state.menuBg.draw(g, 0, 0, 0x14);
        drawSoftKeyLabels(g, -1, 107);
        int y = 4;
        if (!GameState.isCompact()) {
            state.textFont.drawText(g, state.texts[218],
                    120, 8, Graphics.HCENTER | Graphics.TOP);
            y = 8 + (state.textFont.lineHeight + 12);
        }
        state.textFont.drawText(g, state.texts[MenuTables.nameIds[list.selected]],
                120, y, Graphics.HCENTER | Graphics.TOP);
        y += state.textFont.lineHeight + 1;
        state.smallFont.drawLabel(g, dashLine, 120, y,
                Graphics.HCENTER | Graphics.TOP);
        y += state.smallFont.lineHeight + 1;
        if (GameState.isCompact()) {
            state.panelFont.drawLabelBox(g, state.texts[MenuTables.detailIds[list.selected]],
                    0, y, 232, 200,
                    Graphics.HCENTER | Graphics.TOP);
            y += 48;
        } else {
            state.panelFont.drawLabel(g, state.texts[MenuTables.detailIds[list.selected]],
                    120, y, Graphics.HCENTER | Graphics.TOP);
            y += (state.panelFont.lineHeight + 1) * 2 + 4;
            state.smallFont.drawLabel(g, dashLine, 120, y,
                    Graphics.HCENTER | Graphics.TOP);
        }
        if (GameState.isWide()) {
            y += 24;
        }
        y += GameState.applyDpi((state.panelFont.lineHeight + 1)
                * 2 + 4);
        if (state.progress.owned[list.selected] != 0) {
            if (state.coinIcon == null) {
                state.coinIcon = new Bitmap(GameState.imagePath + "coin.png");
            }
            state.coinIcon.draw(g, 120, y,
                    Graphics.HCENTER | Graphics.TOP);
            y += state.coinIcon.height() + 8;
        }
        state.textFont.drawText(g, new StringBuffer().append(GameCanvas.extraPrices[list.selected]).append(" ").append(state.texts[59]).toString(),
                120, y, Graphics.HCENTER | Graphics.TOP);
        y += GameState.applyDpi(state.textFont.lineHeight + 1 + 4);
        if (GameState.isCompact()) {
            y += 4;
        }
        int desc = 215;
        if (state.progress.owned[list.selected] != 0) {
            desc = 219;
        }
        state.textFont.drawText(g, state.texts[desc],
                120, y, Graphics.HCENTER | Graphics.TOP);
        if (GameState.isCompact()) {
            return;
        }
        y += state.textFont.lineHeight;
        // The gap is passed through GameState.applyDpi twice.
        y += GameState.applyDpi(GameState.applyDpi(20));
        state.separator.draw(g, GameState.viewWidth / 2,
                y, Graphics.HCENTER | Graphics.TOP);
        if (!GameState.isWide()) {
            y += GameState.applyDpi(GameState.applyDpi(40));
            state.textFont.drawText(g, state.texts[138],
                    120, y, Graphics.HCENTER | Graphics.TOP);
            y += state.textFont.lineHeight + 6;
            state.separator.draw(g, GameState.viewWidth / 2,
                    y, Graphics.HCENTER | Graphics.TOP);
            y += 6;
            state.panelFont.drawLabel(g, state.texts[219], 14, y,
                    Graphics.LEFT | Graphics.TOP);
            String totStr = new StringBuffer().append(state.progress.ownedCount()).append("/").append(18).toString();
            state.panelFont.drawLabel(g, totStr, 218, y,
                    Graphics.RIGHT | Graphics.TOP);
            y += state.panelFont.lineHeight + 8;
            state.panelFont.drawLabel(g, state.texts[220], 14, y,
                    Graphics.LEFT | Graphics.TOP);
            String avgStr = new StringBuffer().append(state.progress.totalPoints()).append("/").append(5000).toString();
            state.panelFont.drawLabel(g, avgStr, 218, y,
                    Graphics.RIGHT | Graphics.TOP);
            y += state.panelFont.lineHeight + 4;
            if (!GameState.isWide()) {
                state.separator.draw(g, GameState.viewWidth / 2,
                        y, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    /**
     * Screens 412 and 422 draw the menu background, the scroll panel and a back label.
     */
    private void drawScrollScreen(Graphics g) {
        state.menuBg.draw(g, 0, 0, 0x14);
        drawScrollPanel(g);
        drawSoftKeyLabels(g, -1, 107);
    }

    /**
     * Text panel shared by screens 412, 422 and the popup's 203: screen 422 shows texts 7 and 26,
     * the others show texts 5 and 25. It also sets scrollMax at 15 px per wrapped line, which
     * handleScrollKeys reads on the next tick.
     */
    private void drawScrollPanel(Graphics g) {
        String title;
        String body;
        if (canvas.screenId == 422) {
            title = state.texts[7];
            body = state.texts[26];
        } else {
            title = state.texts[5];
            body = state.texts[25];
        }
        int titleH = 36;
        if (GameState.isCompact()) {
            titleH = 20;
        }
        state.textFont.drawTextBox(g, title, GameState.viewX, GameState.viewY,
                GameState.viewWidth, titleH,
                Graphics.HCENTER | Graphics.VCENTER);
        int contentX = 10;
        int contentY = 42;
        int contentW = GameState.viewWidth - 20 - 10;
        int contentH = GameState.viewHeight - 84;
        scrollMax = state.panelFont.wrapText(body, contentW).length * 15;
        int barMaxH = GameState.viewHeight / 2;
        int barX = GameState.viewX + GameState.viewWidth - 10 - 2;
        int barY = (GameState.viewHeight - barMaxH) / 2;
        // The track is half the view high and centred. The thumb is a tenth of the track, or the
        // full track on non-compact layouts except on 422. The thumb moves in proportion to
        // scrollY: on a 320 px view with scrollMax 400 the range is 240, and scrollY -120 puts
        // thumbY at 80 + 144 * 120 / 240 = 152. It is clamped at the track bottom.
        int barH = barMaxH / 10;
        if (!GameState.isCompact()
                && canvas.screenId != 422) {
            barH = barMaxH;
        }
        int thumbY = barY + (barMaxH - barH)
                * scrollY / -(scrollMax - GameState.viewHeight / 2);
        if (thumbY > barY + (barMaxH - barH)) {
            thumbY = barY + (barMaxH - barH);
        }
        // The bar is drawn only when the thumb is shorter than the gap above the track. A 16 px
        // thumb below an 80 px gap is drawn; a full 160 px thumb is not, and the text is
        // re-centred instead.
        if (barH < barY) {
            GameState.drawOverlay(g);
            g.setColor(0x0071f3ff);
            g.fillRoundRect(barX, barY - 1, 10, barMaxH + 2, 0, 0);
            for (int j = 0; j < 2; j++) {
                GameState.drawOverlay(g);
                g.setColor(0x00fffc00);
                g.fillRoundRect(barX + 1, thumbY, 8, barH, 0, 0);
            }
        } else {
            contentY = 42 + (320 - scrollY - contentH) / 2;
        }
        // Content rectangles for each screen and layout; these override the values set above.
        if (canvas.screenId != 412 && canvas.screenId != 203) {
            if (GameState.isCompact()) {
                contentY -= 20;
                contentH += 48;
            } else if (GameState.isWide()) {
                contentY = 32;
                contentH = 272;
            }
        } else if (GameState.isCompact()) {
            contentH = 288;
            contentY = 20;
            contentX = 4;
        } else if (GameState.isHuge()) {
            contentH = 320;
            contentW = 160;
            contentY = 120;
            contentX = 32;
        } else if (GameState.isNarrow()) {
            contentH = 320;
            contentW = 160;
            contentY = 56;
            contentX = 32;
        } else {
            contentH = 320;
            contentY = 32;
        }
        // panelFont clips to the content rectangle while drawing, and the clip is switched off
        // afterwards. The text starts scrollY px higher and its box grows by the same amount, so
        // scrolled lines stay inside the box. Screen 422 centres the text; the others align it
        // left.
        g.setClip(0, 0, GameState.viewWidth, GameState.viewHeight);
        state.panelFont.setClipRect(true, contentX, contentY,
                contentW, contentH);
        if (canvas.screenId != 422) {
            state.panelFont.drawLabelBox(g, body, contentX,
                    contentY + scrollY, contentW,
                    contentH - scrollY,
                    Graphics.LEFT | Graphics.TOP);
        } else {
            state.panelFont.drawLabelBox(g, body, contentX,
                    contentY + scrollY, contentW,
                    contentH - scrollY,
                    Graphics.HCENTER | Graphics.TOP);
        }
        state.panelFont.setClipRect(false, 0, 0, 0, 0);
    }

    /**
     * Car screen 112 on node 11: the title, the 3D preview, then the colour strip (row 0) and the
     * values of rows 1 and 2 with arrows beside them. currentNode.index picks which of the three
     * rows gets the highlight.
     */
    private void drawCarSelect(Graphics g) {
        state.menuBg.draw(g, 0, 0, 0x14);
        if (GameState.isCompact()) {
            state.panelFont.drawText(g, state.texts[29],
                    GameState.viewWidth / 2, 8, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            state.textFont.drawLabel(g, state.texts[11],
                    GameState.viewWidth / 2, 20,
                    Graphics.HCENTER | Graphics.BOTTOM);
            state.panelFont.drawTextBox(g, state.texts[29], 0, 18,
                    GameState.viewWidth, 18, Graphics.HCENTER | Graphics.VCENTER);
        }
        drawSoftKeyLabels(g, 108, 107);
        if (!GameState.isCompact()) {
            // The preview is drawn only on non-compact layouts, and only when the game is not
            // ready to draw or the layout is tall. The base and part models are drawn twice: first
            // with their own meshes on a copy turned 180 degrees, then with the alternate meshes
            // on transform, or on scaled copies moved 4 units down and up on large, tiny and
            // narrow layouts. endFrame sits in finally, so the frame is closed even if a draw
            // throws.
            if (!GameState.isReadyToDraw() || GameState.isTall()) {
                try {
                    scene.begin(g);
                    scene.setupCamera();
                    if (colorChanged == 0) {
                        transform.setDistance(5.0F);
                    }
                    state.baseModel.setMesh(state.baseMesh);
                    state.partModels[5].setMesh(state.partMesh);
                    Transform xform1 = TransformFactory.copyTransform(transform);
                    Transform xform2 = TransformFactory.copyTransform(transform);
                    xform1.rotate(180.0F);
                    Transform tr = transform;
                    if (GameState.isLarge() || GameState.isTiny()
                            || GameState.isNarrow()) {
                        xform1.scale(0.7F, 0.7F, 0.7F);
                        xform1.translate(0.0F, -4.0F, 0.0F);
                        xform2.scale(0.8F, 0.8F, 0.8F);
                        xform2.translate(0.0F, 4.0F, 0.0F);
                        tr = xform2;
                    }
                    scene.drawModel(state.baseModel, xform1);
                    scene.drawModel(state.partModels[5], xform1);
                    state.baseModel.setMesh(state.altMesh);
                    state.partModels[5].setMesh(state.altPartMesh);
                    scene.drawModel(state.baseModel, tr);
                    scene.drawModel(state.partModels[5], tr);
                } finally {
                    scene.endFrame();
                }
            }
        }
        int top = 42;
        int panelWidth = GameState.viewWidth - 20;
        if (GameState.isCompact()) {
            top = 26;
        } else if (GameState.isLarge()) {
            top = 42 + 116;
        } else if (GameState.isHuge()) {
            top = 42 + 230;
        } else {
            if (GameState.isWide()) {
                top = 42 + 52;
            } else {
                top = 42 + 150;
            }
            if (GameState.isTiny()) {
                top -= 56;
            }
            if (GameState.isNarrow()) {
                top = 119;
            }
        }
        // Swatch cells are a tenth of the view width, inset by an eighth of a cell: on 240 px the
        // cells are 24 px and hold 18 px swatches, starting one cell in.
        int cellSize = GameState.viewWidth / 10;
        int border = cellSize / 8;
        if (currentNode.index == 0) {
            drawRoundPanel(g, GameState.selectBar,
                    (GameState.viewWidth - panelWidth) / 2, top - 1,
                    panelWidth, 15 + cellSize + 15);
        }
        state.smallFont.drawLabel(g, state.texts[51],
                GameState.viewWidth / 2, top,
                Graphics.HCENTER | Graphics.TOP);
        top += 15;
        drawBorder(g, 2, cellSize, top + cellSize / 2,
                Graphics.RIGHT | Graphics.VCENTER);
        drawBorder(g, 3, GameState.viewWidth - cellSize, top + cellSize / 2,
                Graphics.LEFT | Graphics.VCENTER);
        GameState.drawOverlay(g);
        int nameX = 0;
        if (GameState.isCompact()) {
            nameX = 6;
        }
        // Eight swatches are drawn from the palette. The index wraps only when there are fewer
        // than eight slots; with 6 slots, swatches 6 and 7 repeat colours 0 and 1.
        for (int i = 0; i < 8; i++) {
            int colorIdx = i;
            int itemCount = currentNode.findChild(51).itemCount();
            if (colorIdx < 0) {
                colorIdx += itemCount;
            }
            if (colorIdx >= itemCount) {
                colorIdx -= itemCount;
            }
            g.setColor(state.palette[colorIdx]);
            g.fillRect(nameX + cellSize + i * cellSize + border,
                    top + border, cellSize - border * 2,
                    cellSize - border * 2);
        }
        g.setColor(0x00eeffee);
        // The outline marks node 51's selected index in the same grid.
        g.drawRect(nameX + cellSize + currentNode.findChild(51).index * cellSize,
                top, cellSize - 1, cellSize - 1);
        top += cellSize;
        top += 15;
        state.smallFont.drawLabel(g, state.texts[43],
                GameState.viewWidth / 2, top,
                Graphics.HCENTER | Graphics.TOP);
        top += 15;
        if (currentNode.index == 1) {
            drawRoundPanel(g, GameState.selectBar,
                    (GameState.viewWidth - panelWidth) / 2, top - 1,
                    panelWidth, 15);
        }
        // Rows 1 and 2 show the text of the selected choice under child(1) and child(2), rows 49
        // and 50. The arrows sit 5 px beyond the measured text width on each side.
        String detailText = state.texts[currentNode.child(1).selectedChild().id];
        state.panelFont.drawLabelBox(g, detailText, 0, top,
                GameState.viewWidth, 15,
                Graphics.HCENTER | Graphics.TOP);
        int hintW = state.panelFont.textWidth(detailText.toCharArray()) + 10;
        drawBorder(g, 2, (GameState.viewWidth - hintW) / 2, top + 7,
                Graphics.RIGHT | Graphics.VCENTER);
        drawBorder(g, 3, (GameState.viewWidth + hintW) / 2, top + 7,
                Graphics.LEFT | Graphics.VCENTER);
        top += 15;
        if (currentNode.index == 2) {
            drawRoundPanel(g, GameState.selectBar,
                    (GameState.viewWidth - panelWidth) / 2, top,
                    panelWidth, 15);
        }
        String detailText2 = state.texts[currentNode.child(2).selectedChild().id];
        state.panelFont.drawLabelBox(g, detailText2,
                0, top, GameState.viewWidth, 15,
                Graphics.HCENTER | Graphics.TOP);
        hintW = state.panelFont.textWidth(detailText2.toCharArray()) + 10;
        drawBorder(g, 2, (GameState.viewWidth - hintW) / 2, top + 7,
                Graphics.RIGHT | Graphics.VCENTER);
        drawBorder(g, 3, (GameState.viewWidth + hintW) / 2, top + 7,
                Graphics.LEFT | Graphics.VCENTER);
    }

    /**
     * Screen 117 reuses the main menu drawing on whatever currentNode holds.
     */
    private void drawMenuOverlay(Graphics g) {
        drawMenu(g);
    }

    /**
     * Second race-setup page on compact and wide layouts, showing laps, opponents and difficulty
     * (rows 2 to 4), with laps and opponents printed as numbers. With type 39 the row-3 highlight
     * is 60 px tall and starts at the lap row, so it covers both the lap and opponent rows,
     * because laps follow opponents for that type.
     */
    private void drawLevelIntro(Graphics g) {
        int top = 48;
        int panelWidth = GameState.viewWidth - 20;
        String label1 = state.texts[currentNode.child(0).selectedChild().id];
        state.panelFont.textWidth(label1.toCharArray());
        state.menuBg.draw(g, 0, 0, 0x14);
        if (GameState.isCompact()) {
            if (GameState.isShort()) {
                top = 24;
            } else {
                top = 4;
            }
        } else {
            state.textFont.drawText(g, state.texts[42],
                    GameState.viewWidth / 2, 20,
                    Graphics.HCENTER | Graphics.BOTTOM);
        }
        if (currentNode.index == 2) {
            drawRoundPanel(g, GameState.selectBar,
                    (GameState.viewWidth - panelWidth) / 2, top - 3,
                    panelWidth, 30);
        }
        if (currentNode.index == 3
                && levelNode.findChild(30).selectedChild().id == 39) {
            drawRoundPanel(g, GameState.selectBar,
                    (GameState.viewWidth - panelWidth) / 2, top + 30 - 3 - 30,
                    panelWidth, 60);
        }
        state.smallFont.drawLabelBox(g, state.texts[currentNode.child(2).id],
                0, top, GameState.viewWidth, 15,
                Graphics.HCENTER | Graphics.TOP);
        top += 15;
        String lvl = new StringBuffer().append(currentNode.child(2).selectedChild().id).toString();
        state.panelFont.drawLabelBox(g, lvl, 0, top, GameState.viewWidth, 15,
                Graphics.HCENTER | Graphics.TOP);
        int labelW = state.panelFont.textWidth(lvl.toCharArray()) + 10;
        drawBorder(g, 2, (GameState.viewWidth - labelW) / 2, top + 7,
                Graphics.RIGHT | Graphics.VCENTER);
        drawBorder(g, 3, (GameState.viewWidth + labelW) / 2, top + 7,
                Graphics.LEFT | Graphics.VCENTER);
        top += 15;
        if (currentNode.index == 3
                && levelNode.findChild(30).selectedChild().id != 39) {
            drawRoundPanel(g, GameState.selectBar,
                    (GameState.viewWidth - panelWidth) / 2, top - 3,
                    panelWidth, 30);
        }
        state.smallFont.drawLabelBox(g, state.texts[currentNode.child(3).id],
                0, top, GameState.viewWidth, 15,
                Graphics.HCENTER | Graphics.TOP);
        top += 15;
        lvl = new StringBuffer().append(currentNode.child(3).selectedChild().id).toString();
        state.panelFont.drawLabelBox(g, lvl, 0, top, GameState.viewWidth, 15,
                Graphics.HCENTER | Graphics.TOP);
        labelW = state.panelFont.textWidth(lvl.toCharArray()) + 10;
        drawBorder(g, 2, (GameState.viewWidth - labelW) / 2, top + 7,
                Graphics.RIGHT | Graphics.VCENTER);
        drawBorder(g, 3, (GameState.viewWidth + labelW) / 2, top + 7,
                Graphics.LEFT | Graphics.VCENTER);
        top += 15;
        state.separator.draw(g, GameState.viewWidth / 2, top + 7,
                Graphics.HCENTER | Graphics.TOP);
        top += 15;
        if (currentNode.index == 4) {
            drawRoundPanel(g, GameState.selectBar,
                    (GameState.viewWidth - panelWidth) / 2, top - 3,
                    panelWidth, 30);
        }
        state.smallFont.drawLabelBox(g, state.texts[currentNode.child(4).id],
                0, top, GameState.viewWidth, 15,
                Graphics.HCENTER | Graphics.TOP);
        top += 15;
        label1 = state.texts[currentNode.child(4).selectedChild().id];
        state.panelFont.drawLabelBox(g, label1, 0, top, GameState.viewWidth, 15,
                Graphics.HCENTER | Graphics.TOP);
        labelW = state.panelFont.textWidth(label1.toCharArray()) + 10;
        drawBorder(g, 2, (GameState.viewWidth - labelW) / 2, top + 7,
                Graphics.RIGHT | Graphics.VCENTER);
        drawBorder(g, 3, (GameState.viewWidth + labelW) / 2, top + 7,
                Graphics.LEFT | Graphics.VCENTER);
        // The soft-key labels are left out while the dialog is open.
        if (!canvas.dialog.isOpen()) {
            drawSoftKeyLabels(g, 108, 107);
        }
    }

    /**
     * Race setup page: the type and track rows on every layout, then on single-page layouts the
     * laps, opponents and difficulty as in drawLevelIntro. Compact and wide layouts return after
     * the track block and leave rows 2 to 4 to drawLevelIntro. The highlights on rows 0 and 1 are
     * hidden while the dialog is open.
     */
    private void drawRaceSetup(Graphics g) {
        int top = 42;
        if (GameState.isLarge()) {
            top = 24;
        } else if (GameState.isHuge()) {
            top = 80;
        } else if (GameState.isTiny()) {
            top = 32;
        }
        int panelWidth = GameState.viewWidth - 20;
        // drawLoading may have released menuBg, so it is reloaded here when missing.
        if (state.menuBg == null) {
            System.out.println("err:drawLevelResult(menuBgGfx==null)");
            state.menuBg = new Bitmap(GameState.imagePath + "menu_bg.png");
        }
        state.menuBg.draw(g, 0, 0, 0x14);
        if (GameState.isCompact()) {
            if (GameState.isShort()) {
                top = 12;
            } else {
                top = 4;
            }
        } else {
            state.textFont.drawText(g, state.texts[42],
                    GameState.viewWidth / 2, 20,
                    Graphics.HCENTER | Graphics.BOTTOM);
        }
        if (currentNode.index == 0 && !canvas.dialog.isOpen()) {
            drawRoundPanel(g, GameState.selectBar,
                    (GameState.viewWidth - panelWidth) / 2, top - 3,
                    panelWidth, 30);
        }
        state.smallFont.drawLabelBox(g, state.texts[currentNode.child(0).id],
                0, top, GameState.viewWidth, 15,
                Graphics.HCENTER | Graphics.TOP);
        top += 15;
        String label1 = state.texts[currentNode.child(0).selectedChild().id];
        state.panelFont.drawLabelBox(g, label1, 0, top, GameState.viewWidth, 15,
                Graphics.HCENTER | Graphics.TOP);
        int labelW = state.panelFont.textWidth(label1.toCharArray()) + 10;
        drawBorder(g, 2, (GameState.viewWidth - labelW) / 2, top + 7,
                Graphics.RIGHT | Graphics.VCENTER);
        drawBorder(g, 3, (GameState.viewWidth + labelW) / 2, top + 7,
                Graphics.LEFT | Graphics.VCENTER);
        top += 15;
        if (currentNode.index == 1 && !canvas.dialog.isOpen()) {
            // The track highlight covers the label, the picture and two text lines: 75 px plus the
            // icon height, or 30 px less on large and tiny layouts.
            int panelH = 75 + state.iconStrip.height();
            if (GameState.isLarge() || GameState.isTiny()) {
                panelH -= 30;
            }
            drawRoundPanel(g, GameState.selectBar,
                    (GameState.viewWidth - panelWidth) / 2, top - 3,
                    panelWidth, panelH);
        }
        state.smallFont.drawLabelBox(g, state.texts[currentNode.child(1).id],
                0, top, GameState.viewWidth, 15,
                Graphics.HCENTER | Graphics.TOP);
        top += 15;
        // The track picture is frame index * cellW of the 15-frame strip. One pair of arrows sits
        // 1.5 cells apart and another pair at the full strip width plus 10.
        int cellW = state.iconStrip.width() / 15;
        state.iconStrip.drawFrame(g, GameState.viewWidth / 2, top,
                currentNode.findChild(31).index * cellW,
                0, cellW, state.iconStrip.height(),
                Graphics.HCENTER | Graphics.TOP);
        drawBorder(g, 2, (GameState.viewWidth - cellW * 3 / 2) / 2,
                top + state.iconStrip.height() / 2,
                Graphics.RIGHT | Graphics.VCENTER);
        drawBorder(g, 3, (GameState.viewWidth + cellW * 3 / 2) / 2,
                top + state.iconStrip.height() / 2,
                Graphics.LEFT | Graphics.VCENTER);
        labelW = state.iconStrip.width() + 10;
        drawBorder(g, 2, (GameState.viewWidth - labelW) / 2,
                top + state.iconStrip.height() / 2,
                Graphics.RIGHT | Graphics.VCENTER);
        drawBorder(g, 3, (GameState.viewWidth + labelW) / 2,
                top + state.iconStrip.height() / 2,
                Graphics.LEFT | Graphics.VCENTER);
        GameState.drawOverlay(g);
        g.setColor(0x00779977);
        g.drawRect((GameState.viewWidth - cellW) / 2 - 1,
                top - 1, cellW + 2,
                state.iconStrip.height() + 2);
        // A type-40 race on an uncleared track covers the picture with a panel and the pointer
        // icon, matching the test applied at launch.
        if (levelNode.findChild(30).selectedChild().id == 40
                && !state.progress.isCleared(levelNode.child(1).index)) {
            drawRoundPanel(g, GameState.panelBg,
                    (GameState.viewWidth - cellW) / 2, top,
                    cellW + 2 - 1, state.iconStrip.height() + 2 - 1);
            state.pointerIcon.draw(g, GameState.viewWidth / 2,
                    top + state.iconStrip.height() / 2,
                    Graphics.HCENTER | Graphics.VCENTER);
        }
        top += state.iconStrip.height();
        if (!GameState.isLarge() && !GameState.isTiny()) {
            top += 15;
        }
        state.panelFont.drawLabelBox(g, state.texts[currentNode.child(1).selectedChild().id],
                0, top, GameState.viewWidth, 15, Graphics.HCENTER | Graphics.TOP);
        top += 15;
        // The region name comes from MenuTables.trackRegionIds at the track row's index.
        state.panelFont.drawLabelBox(g, state.texts[MenuTables.trackRegionIds[currentNode.child(1).index]],
                0, top, GameState.viewWidth, 15, Graphics.HCENTER | Graphics.TOP);
        if (!canvas.dialog.isOpen()) {
            drawSoftKeyLabels(g, 108, 107);
        }
        if (GameState.isCompact() || GameState.isWide()) {
            return;
        }
        top += 15;
        if (!GameState.isTiny() && !GameState.isLarge()) {
            top += 15;
            state.separator.draw(g, GameState.viewWidth / 2, top + 7,
                    Graphics.HCENTER | Graphics.TOP);
        }
        if (!GameState.isNarrow()) {
            top += 15;
        }
        if (currentNode.index == 2) {
            drawRoundPanel(g, GameState.selectBar,
                    (GameState.viewWidth - panelWidth) / 2, top - 3,
                    panelWidth, 30);
        }
        if (levelNode.findChild(30).selectedChild().id == 39
                && currentNode.index == 3) {
            drawRoundPanel(g, GameState.selectBar,
                    (GameState.viewWidth - panelWidth) / 2,
                    top + 15 + 15 - 3 - 30,
                    panelWidth, 60);
        }
        state.smallFont.drawLabelBox(g, state.texts[currentNode.child(2).id],
                0, top, GameState.viewWidth, 15,
                Graphics.HCENTER | Graphics.TOP);
        top += 15;
        String lvl = new StringBuffer().append(currentNode.child(2).selectedChild().id).toString();
        state.panelFont.drawLabelBox(g, lvl, 0, top, GameState.viewWidth, 15,
                Graphics.HCENTER | Graphics.TOP);
        labelW = state.panelFont.textWidth(lvl.toCharArray()) + 10;
        drawBorder(g, 2, (GameState.viewWidth - labelW) / 2, top + 7,
                Graphics.RIGHT | Graphics.VCENTER);
        drawBorder(g, 3, (GameState.viewWidth + labelW) / 2, top + 7,
                Graphics.LEFT | Graphics.VCENTER);
        top += 15;
        if (currentNode.index == 3 && levelNode.findChild(30).selectedChild().id != 39) {
            drawRoundPanel(g, GameState.selectBar,
                    (GameState.viewWidth - panelWidth) / 2, top - 3,
                    panelWidth, 30);
        }
        state.smallFont.drawLabelBox(g, state.texts[currentNode.child(3).id],
                0, top, GameState.viewWidth, 15,
                Graphics.HCENTER | Graphics.TOP);
        top += 15;
        lvl = new StringBuffer().append(currentNode.child(3).selectedChild().id).toString();
        state.panelFont.drawLabelBox(g, lvl, 0, top, GameState.viewWidth, 15,
                Graphics.HCENTER | Graphics.TOP);
        labelW = state.panelFont.textWidth(lvl.toCharArray()) + 10;
        drawBorder(g, 2, (GameState.viewWidth - labelW) / 2, top + 7,
                Graphics.RIGHT | Graphics.VCENTER);
        drawBorder(g, 3, (GameState.viewWidth + labelW) / 2, top + 7,
                Graphics.LEFT | Graphics.VCENTER);
        if (!GameState.isTiny()) {
            top += 15;
            state.separator.draw(g, GameState.viewWidth / 2, top + 7,
                    Graphics.HCENTER | Graphics.TOP);
        }
        top += 15;
        if (currentNode.index == 4) {
            drawRoundPanel(g, GameState.selectBar,
                    (GameState.viewWidth - panelWidth) / 2, top - 3,
                    panelWidth, 30);
        }
        state.smallFont.drawLabelBox(g, state.texts[currentNode.child(4).id],
                0, top, GameState.viewWidth, 15,
                Graphics.HCENTER | Graphics.TOP);
        top += 15;
        lvl = state.texts[currentNode.child(4).selectedChild().id];
        state.panelFont.drawLabelBox(g, lvl, 0, top, GameState.viewWidth, 15,
                Graphics.HCENTER | Graphics.TOP);
        labelW = state.panelFont.textWidth(lvl.toCharArray()) + 10;
        drawBorder(g, 2, (GameState.viewWidth - labelW) / 2, top + 7,
                Graphics.RIGHT | Graphics.VCENTER);
        drawBorder(g, 3, (GameState.viewWidth + labelW) / 2, top + 7,
                Graphics.LEFT | Graphics.VCENTER);
    }

    /**
     * Records screen 122 for the track at currentNode.index under node 147: the title, the track
     * name, its picture framed by arrows, and then either the best score or the pointer icon.
     */
    private void drawRecords(Graphics g) {
        state.menuBg.draw(g, 0, 0, 0x14);
        int top = GameState.applyDpi(GameState.applyDpi(80));
        state.textFont.drawText(g, state.texts[148],
                GameState.viewWidth / 2, top,
                Graphics.HCENTER | Graphics.TOP);
        top += GameState.applyDpi(48);
        state.smallFont.drawLabel(g, state.texts[MenuTables.trackNameIds[currentNode.index]],
                GameState.viewWidth / 2, top,
                Graphics.HCENTER | Graphics.TOP);
        top += 24;
        int cellW = state.iconStrip.width() / 15;
        state.iconStrip.drawFrame(g, GameState.viewWidth / 2, top,
                currentNode.index * cellW, 0,
                cellW, state.iconStrip.height(),
                Graphics.HCENTER | Graphics.TOP);
        int cellY = top + state.iconStrip.height() / 2;
        drawBorder(g, 2, (GameState.viewWidth - 80) / 2,
                cellY, Graphics.RIGHT | Graphics.VCENTER);
        drawBorder(g, 3, (GameState.viewWidth + 80) / 2,
                cellY, Graphics.LEFT | Graphics.VCENTER);
        GameState.drawOverlay(g);
        g.setColor(0x00779977);
        g.drawRect((GameState.viewWidth - cellW) / 2 - 1,
                top - 1, cellW + 2,
                state.iconStrip.height() + 2);
        top += state.iconStrip.height() + 32;
        int best = state.progress.bestTime(currentNode.index);
        // Integer.MAX_VALUE marks a missing best score. A cleared level with a real score shows
        // it, capped at LevelTable.maxTime; otherwise only the pointer icon is drawn.
        if (state.progress.records[currentNode.index].cleared
                && best != Integer.MAX_VALUE) {
            if (best > LevelTable.maxTime) {
                best = LevelTable.maxTime;
            }
            String scoreLabel = new StringBuffer().append(state.texts[118]).append(":").append(GameCanvas.formatNumber(best)).toString();
            state.smallFont.drawLabel(g, scoreLabel,
                    GameState.viewWidth / 2, top, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            state.pointerIcon.draw(g, GameState.viewWidth / 2, cellY,
                    Graphics.HCENTER | Graphics.VCENTER);
        }
        drawSoftKeyLabels(g, -1, 107);
    }

    /**
     * Career slot screen 132: the slot's rows at 20 px each, then the round, track and difficulty
     * of the saved current level, and on layouts other than compact and wide a description block
     * at the bottom.
     */
    private void drawCareerMenu(Graphics g) {
        if (state.menuBg == null) {
            state.menuBg = new Bitmap(GameState.imagePath + "menu_bg.png");
        }
        state.menuBg.draw(g, 0, 0, 0x14);
        if (!GameState.isCompact()) {
            state.textFont.drawText(g, state.texts[10],
                    GameState.viewWidth / 2, 18,
                    Graphics.HCENTER | Graphics.VCENTER);
        }
        drawSoftKeyLabels(g, 108, 107);
        int top = 42;
        int dx = 10;
        int panelWidth = GameState.viewWidth - 20;
        // kv is the first row's y, centred by default: 3 rows on a 320 px view give (320 - 60) / 2
        // = 130. Compact and wide layouts put the rows near the bottom, at 320 - 60 - 16 = 244, or
        // 24 less when short. Narrow layouts use 40, and tiny or large layouts add 8.
        int kv = (GameState.viewHeight - 20 * currentNode.childCount()) / 2;
        if (GameState.isCompact() || GameState.isWide()) {
            kv = GameState.viewHeight - 20 * currentNode.childCount() - 16;
            if (GameState.isShort()) {
                kv -= 24;
            }
        }
        if (!GameState.isTiny() && !GameState.isLarge()) {
            if (GameState.isNarrow()) {
                kv = 40;
            }
        } else {
            kv += 8;
        }
        int kRow = 0;
        while (kRow < currentNode.childCount()) {
            int rowY = kv + 20 * kRow;
            if (kRow == currentNode.index) {
                drawRoundPanel(g, GameState.selectBar,
                        (GameState.viewWidth - panelWidth) / 2, rowY - 3, panelWidth, 20);
            }
            state.textFont.drawTextBox(g, state.texts[currentNode.child(kRow).id],
                    0, rowY, GameState.viewWidth, 20, Graphics.HCENTER | Graphics.TOP);
            kRow++;
        }
        int level = state.progress.currentLevel;
        top += 15;
        int cellSize = state.iconStrip.width() / 15;
        int iconX = GameState.viewWidth / 2 + cellSize / 2;
        if (!GameState.isCompact()) {
            if (GameState.isWide()) {
                int centerX = GameState.viewWidth / 2;
                top = 36;
                state.arrowIcon.draw(g, centerX,
                        36 + state.iconStrip.height() / 2,
                        Graphics.HCENTER | Graphics.VCENTER);
                state.iconStrip.drawFrame(g, centerX, 36,
                        cellSize * level, 0,
                        cellSize, state.iconStrip.height(),
                        Graphics.HCENTER | Graphics.TOP);
            } else {
                state.arrowIcon.draw(g, iconX,
                        57 + state.iconStrip.height() / 2,
                        Graphics.LEFT | Graphics.VCENTER);
                iconX += 4;
                state.iconStrip.drawFrame(g, iconX, 57,
                        cellSize * level, 0,
                        cellSize, state.iconStrip.height(),
                        Graphics.LEFT | Graphics.TOP);
            }
        }
        int infoAnchor = Graphics.LEFT;
        int lineW = GameState.viewWidth / 2;
        if (GameState.isCompact()) {
            top = 12;
            infoAnchor = Graphics.HCENTER;
            dx = 0;
            lineW = GameState.viewWidth;
        } else if (GameState.isWide()) {
            top = 36 + state.iconStrip.height() + 16;
            infoAnchor = Graphics.HCENTER;
            dx = 0;
            lineW = GameState.viewWidth;
        } else if (GameState.isHuge()) {
            dx += 40;
        } else if (GameState.isNarrow()) {
            dx += 32;
            top = 42;
        }
        // progress.round is shown counting from 1.
        String pageInfo = new StringBuffer().append(state.texts[54]).append(" ").append(state.progress.round + 1).toString();
        state.smallFont.drawLabelBox(g, pageInfo, dx, top,
                lineW, 15, infoAnchor | Graphics.TOP);
        top += 15;
        String nameLabel = state.texts[MenuTables.trackRegionIds[level]];
        String infoStr = new StringBuffer().append(nameLabel).append(" - ").append(state.texts[MenuTables.trackNameIds[level]]).toString();
        state.panelFont.drawLabelBox(g, infoStr, dx, top,
                GameState.viewWidth - 12, 75,
                infoAnchor | Graphics.TOP);
        top += 15;
        if (!GameState.isCompact()) {
            // statusText is text 34 followed by ": ". Difficulty 0 appends text 35, and any other
            // value appends text 36.
            String statusText = new StringBuffer().append(state.texts[34]).append(": ").toString();
            // Needs canvas.raceState, which screen 131 provides before switching to 132.
            if (canvas.raceState.difficulty == 0) {
                infoStr = new StringBuffer().append(statusText).append(state.texts[35]).toString();
            } else {
                infoStr = new StringBuffer().append(statusText).append(state.texts[36]).toString();
            }
            state.panelFont.drawLabelBox(g, infoStr, dx, top,
                    lineW, 15, infoAnchor | Graphics.TOP);
        }
        if (GameState.isCompact() || GameState.isWide()) {
            return;
        }
        int infoY = GameState.viewHeight - 40;
        state.separator.draw(g, GameState.viewWidth / 2, infoY,
                Graphics.HCENTER | Graphics.TOP);
        infoY -= 75;
        int decoBase = infoY;
        if (GameState.isTiny() || GameState.isLarge()) {
            infoY += 15;
            decoBase += 30;
        }
        state.separator.draw(g, GameState.viewWidth / 2, decoBase,
                Graphics.HCENTER | Graphics.TOP);
        infoY += 15;
        state.panelFont.drawLabelBox(g, state.texts[126],
                dx, infoY, GameState.viewWidth - dx * 2, 45,
                Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Upgrade screen 142: a 3D preview on tall layouts, four labelled bars drawn from the working
     * copies, the points and cost line, and a description box on non-compact layouts.
     */
    private void drawUpgradeBars(Graphics g) {
        state.menuBg.draw(g, 0, 0, 0x14);
        state.textFont.drawText(g, state.texts[57],
                GameState.viewWidth / 2, 20,
                Graphics.HCENTER | Graphics.BOTTOM);
        drawSoftKeyLabels(g, 108, 107);
        if (GameState.isTall()) {
            try {
                scene.begin(g);
                scene.setupCamera();
                if (colorChanged == 0) {
                    transform.setDistance(5.0F);
                }
                state.baseModel.setMesh(state.baseMesh);
                Transform xform1 =
                        TransformFactory.copyTransform(transform);
                xform1.rotate(180.0F);
                scene.drawModel(state.baseModel, xform1);
                state.baseModel.setMesh(state.altMesh);
                scene.drawModel(state.baseModel, transform);
            } finally {
                scene.endFrame();
            }
        }
        int top = GameState.viewHeight / 2;
        if (!GameState.isCompact() && !GameState.isWide()) {
            if (GameState.isHuge()) {
                top += 8;
            }
        } else {
            top = state.smallFont.lineHeight + 24 + 32;
        }
        int lineW = GameState.viewWidth - 20;
        String[] strings = new String[]{
            state.texts[103],
            state.texts[104],
            state.texts[105],
            state.texts[106]
        };
        int[] widths = new int[strings.length];
        for (int kIndex = 0; kIndex < strings.length; kIndex++) {
            widths[kIndex] = state.smallFont.textWidth(strings[kIndex].toCharArray());
        }
        int listMaxW = 0;
        int kMw = 0;
        while (kMw < strings.length) {
            if (widths[kMw] > listMaxW) {
                listMaxW = widths[kMw];
            }
            kMw++;
        }
        int kRightEdge = 18 + listMaxW;
        if (GameState.isCompact()) {
            kRightEdge = 152;
        }
        // The bars share the width left after the longest label. On 240 px with a 60 px label,
        // kBodyW is (240 - 20 - 60 - 16) / 2 = 72. A row at level 5 of a 20-entry table fills 72 *
        // 5 / 20 = 18 px, and the highlighted row adds a 3 px segment for the next step.
        int kBodyW = (GameState.viewWidth - 20 - listMaxW - 16) / 2;
        int kIndex = 0;
        while (kIndex < strings.length) {
            if (kIndex == currentNode.index) {
                drawRoundPanel(g, GameState.selectBar,
                        (GameState.viewWidth - lineW) / 2, top - 2,
                        lineW, 15);
            }
            state.smallFont.drawLabelBox(g, strings[kIndex],
                    kRightEdge - lineW, top, lineW, 10, Graphics.RIGHT | Graphics.VCENTER);
            GameState.drawOverlay(g);
            int barY = top;
            int fillW = kBodyW * upgradeLevels[kIndex]
                    / LevelTable.upgradeTables[kIndex].length;
            g.setColor(0x00ff0000);
            g.fillRect(kRightEdge + 6, barY + 2, fillW, 7);
            if (kIndex == currentNode.index) {
                g.setColor(0x00ffff00);
                g.fillRect(kRightEdge + 6 + fillW, barY + 2,
                        kBodyW / LevelTable.upgradeTables[kIndex].length, 7);
            }
            // The highlighted row's outline colour shows whether the next level is affordable; the
            // other rows use a neutral outline.
            if (kIndex == currentNode.index) {
                if (UpgradeFormula.upgradeCost(kIndex,
                        upgradeLevels[kIndex]) <= upgradePoints) {
                    g.setColor(0x0000ff00);
                } else {
                    g.setColor(0x00880000);
                }
            } else {
                g.setColor(0x00333333);
            }
            g.drawRect(kRightEdge + 4, barY, kBodyW + 3, 10);
            if (GameState.isCompact()) {
                top += 13;
            } else {
                top += 15;
            }
            kIndex++;
        }
        int detailY;
        if (GameState.isCompact()) {
            detailY = 18;
        } else if (GameState.isLarge()) {
            detailY = 24;
        } else {
            detailY = GameState.viewY + 36;
            if (GameState.isTiny()) {
                detailY = 18;
            }
        }
        if (GameState.isCompact() || GameState.isWide()) {
            detailY = 24;
        }
        if (!GameState.isCompact()) {
            drawRoundPanel(g, GameState.selectBar,
                    10, detailY, lineW, 30);
        }
        int pointsLabelW = state.smallFont.textWidth(new StringBuffer().append(state.texts[122]).append(":").toString().toCharArray());
        int labelX = 14;
        if (GameState.isCompact()) {
            labelX = 2;
        }
        String str;
        str = new StringBuffer().append(state.texts[122]).append(":").toString();
        state.smallFont.drawLabelBox(g, str, labelX, detailY, lineW, 30, Graphics.LEFT | Graphics.VCENTER);
        int pointsX = labelX + pointsLabelW + 10;
        str = new StringBuffer().append(upgradePoints).toString();
        state.valueFont.drawLabelBox(g, str, pointsX, detailY,
                GameState.viewWidth, 30, Graphics.LEFT | Graphics.VCENTER);
        str = new StringBuffer().append(" - ").append(UpgradeFormula.upgradeCost(currentNode.index,
                upgradeLevels[currentNode.index])).toString();
        // The cost starts after a gap as wide as "00000" in valueFont, so its position does not
        // depend on how many digits the points have.
        state.smallFont.drawLabelBox(g, str,
                pointsX + state.valueFont.textWidth("00000".toCharArray()),
                detailY, GameState.viewWidth, 30, Graphics.LEFT | Graphics.VCENTER);
        if (GameState.isCompact()) {
            return;
        }
        int desc = GameState.viewHeight - 20;
        if (GameState.isHuge()) {
            desc -= 16;
        } else if (GameState.isNarrow()) {
            desc += 16;
        }
        // The lower separator is drawn only on tall layouts that are not tiny, large, huge or
        // narrow; the upper one is also allowed on huge layouts.
        if (GameState.isTall()) {
            if (!GameState.isTiny()) {
                if (!GameState.isLarge()) {
                    if (!GameState.isHuge()) {
                        if (!GameState.isNarrow()) {
                            state.separator.draw(g, GameState.viewWidth / 2, desc,
                                    Graphics.HCENTER | Graphics.TOP);
                        }
                    }
                }
            }
        }
        desc -= 75;
        if (GameState.isTall()) {
            if (!GameState.isTiny()) {
                if (!GameState.isLarge()) {
                    if (!GameState.isNarrow()) {
                        state.separator.draw(g, GameState.viewWidth / 2, desc,
                                Graphics.HCENTER | Graphics.TOP);
                    }
                }
            }
        }
        desc += 15;
        state.panelFont.drawLabelBox(g, state.texts[127],
                10, desc, GameState.viewWidth - 20, 45,
                Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Challenge list screen 152: the node's entries at 20 px each with a highlight, separators on
     * tall layouts, and a description picked from the same id table as drawActionBar.
     */
    private void drawChallengeList(Graphics g) {
        state.menuBg.draw(g, 0, 0, 0x14);
        state.textFont.drawText(g, state.texts[41],
                GameState.viewWidth / 2, 20,
                Graphics.HCENTER | Graphics.BOTTOM);
        int top = 42;
        int panelWidth = GameState.viewWidth - 20;
        int detailY;

        if (GameState.isTiny()) {
            detailY = 34;
        } else if (GameState.isLarge()) {
            detailY = 52;
        } else {
            detailY = 74;
        }
        if (!GameState.isCompact() && !GameState.isWide()) {
            if (GameState.isHuge()) {
                detailY += 32;
            } else if (GameState.isNarrow()) {
                detailY = 38;
            }
        } else {
            detailY = 32;
        }
        drawRoundPanel(g, GameState.selectBar,
                (GameState.viewWidth - panelWidth) / 2,
                detailY - 3 + currentNode.index * 20,
                panelWidth, 20);
        int i = 0;
        while (i < currentNode.childCount()) {
            state.textFont.drawTextBox(g, state.texts[currentNode.child(i).id],
                    0, detailY + 20 * i,
                    GameState.viewWidth, 20, Graphics.HCENTER | Graphics.TOP);
            i++;
        }
        if (GameState.isHuge()) {
            top -= 32;
        }
        if (GameState.isTall()) {
            top = GameState.viewHeight - 40;
            if (!GameState.isNarrow()) {
                state.separator.draw(g, GameState.viewWidth / 2, top,
                        Graphics.HCENTER | Graphics.TOP);
            }
            top -= 120;
            if (GameState.isNarrow()) {
                top += 48;
            }
            state.separator.draw(g, GameState.viewWidth / 2, top,
                    Graphics.HCENTER | Graphics.TOP);
            top += 15;
        }
        int descIdx = 0;
        switch (currentNode.selectedChild().id) {
            case 60:
                descIdx = 130;
                break;
            case 61:
                descIdx = 131;
                break;
            case 62:
                descIdx = 133;
                break;
            case 63:
                descIdx = 132;
                break;
            case 64:
                descIdx = 134;
                break;
            default:
                break;
        }
        // Wide layouts place the description through drawActionBar at y 304; compact layouts show
        // none.
        if (!GameState.isCompact()) {
            if (GameState.isWide()) {
                drawActionBar(g, 304);
            } else {
                state.panelFont.drawLabelBox(g, state.texts[descIdx],
                        10, top, 220, 120, Graphics.HCENTER | Graphics.TOP);
            }
        }
        drawSoftKeyLabels(g, 108, 107);
    }

    /**
     * Racing-line screen 162: two columns, with texts 49 and 50 as headings over their choice
     * lists. The active column shows the select panel at its choice and the other column shows
     * cursorIcon, which is built once at half the view width and dropped on screen 163.
     */
    private void drawRacingLine(Graphics g) {
        state.menuBg.draw(g, 0, 0, 0x14);
        drawSoftKeyLabels(g, 108, 107);
        state.textFont.drawText(g, state.texts[43],
                GameState.viewWidth / 2, 18,
                Graphics.HCENTER | Graphics.VCENTER);
        int from = 42;
        if (!GameState.isCompact() && !GameState.isWide()) {
            if (GameState.isHuge()) {
                from += 40;
            } else if (GameState.isNarrow()) {
                from = 40;
            }
        } else {
            from = 10;
        }
        int halfW = GameState.viewWidth / 2 - 20;
        if (state.cursorIcon == null) {
            state.cursorIcon = GameState.createPanel(halfW, 15, 10, 0x2606);
        }
        from += 20;
        state.smallFont.drawLabelBox(g, state.texts[49], 0, from,
                GameState.viewWidth / 2, GameState.viewHeight,
                Graphics.HCENTER | Graphics.TOP);
        state.smallFont.drawLabelBox(g, state.texts[50], GameState.viewWidth / 2, from,
                GameState.viewWidth / 2, GameState.viewHeight,
                Graphics.HCENTER | Graphics.TOP);
        from += 15;
        String par1 = new StringBuffer().append(state.texts[44]).append('\n').append(state.texts[45]).toString();
        String par2 = new StringBuffer().append(state.texts[46]).append('\n').append(state.texts[47]).append('\n').append(state.texts[48]).toString();
        // Each highlight is halfW wide and centred in its half: on 240 px, halfW is 100 and the x
        // values are 10 and 130.
        int[] pars1 = new int[]{
            (GameState.viewWidth / 2 - halfW) / 2,
            GameState.viewWidth / 2
            + (GameState.viewWidth / 2 - halfW) / 2
        };
        // The left highlight follows cursorPos.col over the two lines of texts 44 and 45. The
        // right highlight follows cursorPos.row over the three lines of texts 46 to 48, at 15 px
        // per line. These are the ranges updateRacingLine keeps.
        int[] pars2 = new int[]{
            from + canvas.cursorPos.col * 15,
            from + canvas.cursorPos.row * 15
        };
        for (int k = 0; k < 2; k++) {
            if (selectedRow == k) {
                drawRoundPanel(g, GameState.selectBar,
                        pars1[k], pars2[k], halfW, 15);
            } else {
                state.cursorIcon.draw(g, pars1[k], pars2[k],
                        Graphics.LEFT | Graphics.TOP);
            }
        }
        state.panelFont.drawLabelBox(g, par1, 0, from,
                GameState.viewWidth / 2, GameState.viewHeight,
                Graphics.HCENTER | Graphics.TOP);
        state.panelFont.drawLabelBox(g, par2, GameState.viewWidth / 2, from,
                GameState.viewWidth / 2, GameState.viewHeight,
                Graphics.HCENTER | Graphics.TOP);
        // Compact layouts stop after the lists; other layouts add the two 90 px description boxes,
        // texts 128 and 129, with separators.
        if (GameState.isCompact()) {
            return;
        }
        if (!GameState.isNarrow()) {
            from += 30;
        }
        from += 20;
        if (GameState.isTall()) {
            from += 15;
        }
        if (!GameState.isNarrow()) {
            state.separator.draw(g, GameState.viewWidth / 2, from,
                    Graphics.HCENTER | Graphics.TOP);
        }
        if (GameState.isTall()) {
            from += 15;
        }
        state.panelFont.drawLabelBox(g, state.texts[128], 10, from,
                GameState.viewWidth / 2 - 20, 90,
                Graphics.HCENTER | Graphics.VCENTER);
        state.panelFont.drawLabelBox(g, state.texts[129],
                GameState.viewWidth / 2 + 10, from,
                GameState.viewWidth / 2 - 20, 90,
                Graphics.HCENTER | Graphics.VCENTER);
        from += 90;
        from += 15;
        if (GameState.isTall() && !GameState.isTiny()) {
            state.separator.draw(g, GameState.viewWidth / 2, from,
                    Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Result screen 302: the title is text 11 only when raceState.choice is 2 and empty otherwise,
     * then text 115 and the result list from canvas.drawResults at a quarter of the view width.
     * Compact layouts skip the header and move the list to 4, 4.
     */
    private void drawResultScreen(Graphics g) {
        if (state.menuBg == null) {
            System.out.println("err:drawLevelResult(menuBgGfx==null)");
            state.menuBg = new Bitmap(GameState.imagePath + "menu_bg.png");
        }
        state.menuBg.draw(g, 0, 0, 0x14);
        String title = "";
        switch (canvas.raceState.choice) {
            case 2:
                title = state.texts[11];
                break;
            default:
                break;
        }
        if (!GameState.isCompact()) {
            state.textFont.drawLabel(g, title, GameState.viewWidth / 2,
                    20, Graphics.HCENTER | Graphics.BOTTOM);
            state.textFont.drawTextBox(g, state.texts[115],
                    0, 36, GameState.viewWidth, state.textFont.lineHeight * 2,
                    Graphics.HCENTER | Graphics.VCENTER);
        }
        int leftX = GameState.viewWidth / 4;
        int listY = 36 + state.textFont.lineHeight * 6;
        if (GameState.isCompact()) {
            leftX = 4;
            listY = 4;
        } else if (GameState.isWide()) {
            listY = state.textFont.lineHeight * 2 + state.textFont.lineHeight + 32;
        }
        canvas.drawResults(g, leftX, listY);
        drawSoftKeyLabels(g, 110, 173);
    }

    /**
     * Shows text 135 in the middle three quarters of the view, starting 32 px above the centre,
     * with only label 110.
     */
    private void drawCredits(Graphics g) {
        if (state.menuBg == null) {
            state.menuBg = new Bitmap(GameState.imagePath + "menu_bg.png");
        }
        state.menuBg.draw(g, 0, 0, 0x14);
        state.textFont.drawTextBox(g, state.texts[135],
                (GameState.viewWidth
                - GameState.viewWidth * 3 / 4) / 2,
                GameState.viewHeight / 2 - 32,
                GameState.viewWidth * 3 / 4,
                GameState.viewHeight,
                Graphics.HCENTER | Graphics.TOP);
        drawSoftKeyLabels(g, 110, -1);
    }

    /**
     * Standings screen 312: the title, text 53, a round count of progress.roundsReached() over the
     * number of entries in LevelTable.laps, then the racer table. Compact layouts skip the header
     * and start the table at 0, 0.
     */
    private void drawStandings(Graphics g) {
        state.refreshHud();
        state.menuBg.draw(g, 0, 0, 0x14);
        int infoX = 0;
        int infoY = 0;
        if (!GameState.isCompact()) {
            state.textFont.drawLabel(g, state.texts[10],
                    GameState.viewWidth / 2, 20,
                    Graphics.HCENTER | Graphics.BOTTOM);
            int titleY = 36;
            if (GameState.isCompact() || GameState.isWide()) {
                titleY = 28;
            }
            state.textFont.drawTextBox(g, state.texts[53], 0, titleY, GameState.viewWidth, state.textFont.lineHeight * 2,
                    Graphics.HCENTER | Graphics.VCENTER);
            infoX = GameState.viewWidth / 4;
            int pageY = titleY + state.textFont.lineHeight * 3;
            if (GameState.isCompact() || GameState.isWide()) {
                pageY = titleY + state.textFont.lineHeight + 8;
            }
            String statsLabel = new StringBuffer().append(state.texts[54]).append(" ").append(state.progress.roundsReached()).append("/").append(LevelTable.laps.length).toString();
            state.smallFont.drawLabel(g, statsLabel, GameState.viewWidth / 2,
                    pageY, Graphics.HCENTER | Graphics.TOP);
            infoY = pageY + (state.textFont.lineHeight + 8);
        }
        drawPlayerList(g, infoX, infoY);
        drawSoftKeyLabels(g, 110, -1);
    }

    /**
     * Builds three newline-joined columns (rank, name, score) and draws each one as a single text
     * box, so all rows share the panelFont line pitch. The return value is a fixed height for
     * eight rows plus one small line, not the height actually drawn.
     */
    private int drawPlayerList(Graphics g, int col, int y) {
        if (GameState.isTall() && !GameState.isTiny() && !GameState.isNarrow()) {
            y += 15;
            state.separator.draw(g, GameState.viewWidth / 2, y,
                    Graphics.HCENTER | Graphics.TOP);
            y += 15;
        }
        if (GameState.isCompact()) {
            y = 1;
        }
        state.smallFont.drawText(g, state.texts[59].toLowerCase(),
                120, y,
                Graphics.HCENTER | Graphics.TOP);
        y += 15;
        if (GameState.isTall() && !GameState.isNarrow()) {
            y += 15;
            state.separator.draw(g, GameState.viewWidth / 2, y,
                    Graphics.HCENTER | Graphics.TOP);
            y += 15;
        }
        // Sorts a copy, so the stored scores keep their order. The index array tracks which racer
        // each sorted score belongs to.
        int[] scores = state.progress.scores;
        int[] sortedScores = new int[scores.length];
        for (int i = 0; i < sortedScores.length; i++) {
            sortedScores[i] = scores[i];
        }
        int[] sortedOrderIndices = new int[sortedScores.length];
        for (int i = 0; i < sortedOrderIndices.length; i++) {
            sortedOrderIndices[i] = i;
        }
        // Sort scores in descending order, carrying the player indices along
        for (int i = 0; i < sortedScores.length; i++) {
            // Exchange sort. For scores {30, 50, 40}, i = 0 swaps in 50, giving {50, 30, 40} with
            // indices {1, 0, 2}; i = 1 then swaps 40 and 30, giving {50, 40, 30} and {1, 2, 0}.
            for (int j = i + 1; j < sortedScores.length; j++) {
                if (sortedScores[j] > sortedScores[i]) {
                    int temp = sortedScores[j];
                    sortedScores[j] = sortedScores[i];
                    sortedScores[i] = temp;
                    int k = sortedOrderIndices[j];
                    sortedOrderIndices[j] = sortedOrderIndices[i];
                    sortedOrderIndices[i] = k;
                }
            }
        }
        String rankStr = "";
        String nameStr = "";
        String scoreStr = "";
        for (int i = 0; i < sortedOrderIndices.length; i++) {
            rankStr = new StringBuffer().append(rankStr).append(i + 1).append('\n').toString();
            // Names come from RacerTable.racers at each score's original position, so
            // progress.scores must follow the order of RacerTable.racers and be no longer than it.
            String name = RacerTable.racers[sortedOrderIndices[i]].name;
            // On compact layouts, names of 12 or more characters are cut at their first space with
            // "..." appended.
            if (GameState.isCompact()) {
                if (name.length() < 12) {
                    nameStr = new StringBuffer().append(nameStr).append(name).append('\n').toString();
                } else {
                    int space = name.indexOf(" ");
                    if (space == -1) {
                        space = name.length();
                    }
                    nameStr = new StringBuffer().append(nameStr).append(name.substring(0, space)).append("...").append('\n').toString();
                }
            } else {
                nameStr = new StringBuffer().append(nameStr).append(name).append('\n').toString();
            }
            scoreStr = new StringBuffer().append(scoreStr).append(sortedScores[i]).append('\n').toString();
        }
        int rankColumnX = 32;
        int nameColumnX = 52;
        // The score column sits at three times col, the quarter-width value passed by
        // drawStandings: 180 on a 240 px view, 192 on wide layouts, and 98 on compact ones.
        int scoreColumnX = 3 * col;
        if (GameState.isCompact()) {
            rankColumnX = 4;
            nameColumnX = 18;
            scoreColumnX = 98;
            if (GameState.isShort()) {
                y = 24;
            } else {
                y = 12;
            }
        } else if (GameState.isWide()) {
            rankColumnX = 8;
            nameColumnX = 20;
            scoreColumnX += 12;
        }
        state.panelFont.drawLabelBox(g, rankStr, rankColumnX, y,
                GameState.viewWidth, GameState.viewHeight, Graphics.LEFT | Graphics.TOP);
        state.panelFont.drawLabelBox(g, nameStr, nameColumnX, y,
                GameState.viewWidth, GameState.viewHeight, Graphics.LEFT | Graphics.TOP);
        state.panelFont.drawLabelBox(g, scoreStr, scoreColumnX, y,
                GameState.viewWidth, GameState.viewHeight, Graphics.LEFT | Graphics.TOP);
        return (state.panelFont.lineHeight + state.panelFont.spacing) * 8 + state.smallFont.lineHeight + state.smallFont.spacing;
    }

    /**
     * Popup for screens 202 and 203, sized on screen 201. Entry 221 is skipped when the canvas has
     * no race, and rowIdx does not advance for it, so the rows close up; in that case menuTop
     * moves down one text line. The highlight is left out on 203.
     */
    private void drawPopup(Graphics g) {
        drawRoundPanel(g, GameState.panelBg,
                (GameState.viewWidth - popupWidth) / 2,
                GameState.viewY + (GameState.viewHeight - popupHeight) / 2,
                popupWidth, popupHeight);
        int rowH = state.textFont.lineHeight + 10;
        int top = (GameState.viewHeight - rowH * currentNode.childCount()) / 2;
        String label;
        int originLabelW = canvas.hasRace() ? 0 : state.textFont.lineHeight;
        int menuTop = top + originLabelW;
        int rowIdx = 0;
        for (int i = 0; i < currentNode.childCount(); i++) {
            if (currentNode.child(i).id == 221 && !canvas.hasRace()) {
                continue;
            }
            if (canvas.screenId != 203 && currentNode.child(i) == currentNode.selectedChild()) {
                drawRoundPanel(g, GameState.selectBar,
                        (GameState.viewWidth - popupWidth) / 2,
                        menuTop + rowH * rowIdx - 3,
                        popupWidth, 20);
            }
            label = state.texts[currentNode.child(i).id];
            if (currentNode.child(i).id == 15) {
                label = new StringBuffer().append(label).append(": ").append(GameCanvas.isSoundOn() ? state.texts[113] : state.texts[114]).toString();
            }
            if (currentNode.child(i).id == 16) {
                label = new StringBuffer().append(label).append(": ").append(GameCanvas.isVibrateOn() ? state.texts[113] : state.texts[114]).toString();
            }
            state.textFont.drawTextBox(g, label, 0, menuTop + rowH * rowIdx, GameState.viewWidth, rowH, Graphics.HCENTER | Graphics.TOP);
            rowIdx++;
        }
        // On 203 the fixed 240 by 320 area is blacked out and the help text is drawn over it.
        if (canvas.screenId == 203) {
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            if (!GameState.isCompact()) {
                drawRoundPanel(g, GameState.selectBar,
                        GameState.viewX, GameState.viewY + 8,
                        GameState.viewWidth, 20);
            }
            drawScrollPanel(g);
            drawSoftKeyLabels(g, -1, 107);
        } else {
            drawSoftKeyLabels(g, 108, 107);
        }
    }

    /**
     * Confirmation screen 402: the question is text pendingAction, wrapped to the box width. The
     * box is the line count plus five lines high, capped at the view: 3 lines at a 16 px pitch
     * give 8 * 16 = 128, and on a 320 px view boxY is (320 - 128) / 2 = 96, since the subtraction
     * binds before the shift.
     */
    private void drawMessage(Graphics g) {
        int boxW = GameState.viewWidth - 20;
        int boxX = (GameState.viewWidth - boxW) / 2;
        int boxH;
        short[][] lines = state.textFont.wrapText(state.texts[pendingAction], boxW);
        boxH = (lines.length + 5) * (state.textFont.lineHeight + state.textFont.spacing);
        if (boxH > GameState.viewHeight) {
            boxH = GameState.viewHeight;
        }
        int boxY = GameState.viewHeight - boxH >> 1;
        drawRoundPanel(g, GameState.panelBg, GameState.viewX, GameState.viewY,
                GameState.viewWidth, GameState.viewHeight);
        state.textFont.drawTextBox(g, state.texts[pendingAction], boxX, boxY, boxW, boxH,
                Graphics.HCENTER | Graphics.VCENTER);
        drawSoftKeyLabels(g, 111, 112);
    }

    /**
     * panelSheet holds four equal frames side by side, and dotIdx picks one: for a 64 px sheet,
     * dotIdx 3 takes the 16 px frame at x 48. Callers in this class use 2 on the left side and 3
     * on the right.
     */
    public final void drawBorder(Graphics g, int dotIdx, int x, int y, int anchor) {
        state.panelSheet.drawFrame(g, x, y,
                dotIdx * state.panelSheet.width() / 4,
                0, state.panelSheet.width() / 4,
                state.panelSheet.height(), anchor);
    }

    /**
     * Draws text ids at the bottom corners, 2 px up (0 on compact layouts). An id below zero or
     * past the end of texts skips that side, so -1 means no label.
     */
    public final void drawSoftKeyLabels(Graphics g, int left, int right) {
        int bottom = 2;
        if (GameState.isCompact()) {
            bottom = 0;
        }
        if (left >= 0 && left < state.texts.length) {
            state.textFont.drawText(g, state.texts[left], 2, GameState.viewHeight - bottom,
                    Graphics.LEFT | Graphics.BOTTOM);
        }
        if (right >= 0 && right < state.texts.length) {
            state.textFont.drawText(g, state.texts[right], GameState.viewWidth - 2,
                    GameState.viewHeight - bottom,
                    Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    /**
     * Fills a rounded rectangle with 10 px corners. The bitmap only selects the colour: 0 for
     * GameState.panelBg and one other colour for anything else; it is not drawn. The clip is reset
     * to 600 by 600 first, which replaces any clip set earlier on g. The method returns false in
     * every case.
     */
    public static boolean drawRoundPanel(Graphics g, Bitmap img, int x, int y, int w, int h) {
        int color = 0x0071f3ff;
        if (img == GameState.panelBg) {
            color = 0;
        }
        g.setClip(0, 0, 600, 600);
        g.setColor(color);
        g.fillRoundRect(x, y, w, h, 10, 10);
        return false;
    }
}
