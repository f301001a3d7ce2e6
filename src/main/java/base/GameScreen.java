/*
 * Runs the game's canvas: a one-time setup pass, menu and view screens, a scrolling stage map of
 * 40 linked nodes, and the level screen driven by a LevelMenu. A background thread repaints at a
 * fixed frame rate, and renderScene branches on tileMap.mapType to draw and advance whichever mode
 * is active. Key presses are turned into action numbers through keyBindings and routed to the
 * handler for the current mode; the level screen defers its action to the next frame through
 * pendingAction. Progress, settings and a ten-entry score table live in static and instance fields
 * that saveState packs into a single 172-byte RMS record and loadState unpacks on start-up.
 */
package base;

import base.ui.ConfigReader;
import base.ui.AnimationSet;
import base.ui.MainCanvas;
import base.ui.TileMap;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Main game canvas: title and menu screens, the stage map, the level screen,
 * key handling, high scores and save data.
 */
public class GameScreen extends MainCanvas implements Runnable {
    private gameMIDlet midlet;

    /**
     * The loop in run keeps going only while this field still refers to the running thread, so
     * clearing or replacing it stops the old loop after its current frame.
     */
    private volatile Thread gameThread = null;

    public static final boolean DEBUG = true;

    public static AnimationSet[] fontSets = new AnimationSet[3];

    public int currentNode = 0;

    public TileMap tileMap;
    private LevelMenu menu;
    private int menuX = 0;
    private int menuY = 0;

    private int currentStage = 0;
    public static long score = 0;
    private int panelOffset = 0;
    /**
     * Maps the zero-based scale read from config (0 to 6) to LevelMenu.sizeIndex, which in turn
     * indexes the panel widths in drawMenuPanel.
     */
    private int[] stageSizeIndex = {0, 0, 1, 1, 2, 3, 4};
    public static int frameDelay = 100;

    /**
     * Row 0 leaves level actions as they are; row 1, chosen when settings[2] is 1, turns the four
     * directions to suit the rotated board (right becomes up, left becomes down, up becomes left,
     * down becomes right).
     */
    private int[][] keyMap = {{0, 1, 2, 3, 4, 5, 6}, {2, 3, 1, 0, 4, 5, 6}};
    public static int[] defaultPair = {-1, 0};
    public int keyCode = 0;
    public int heldKey = 0;

    /**
     * These mode values are compared with tileMap.mapType, which the loaded map file decides, so
     * they must match the values in those files.
     */
    public static byte MODE_VIEW = 0;
    public static byte MODE_STAGE = 1;
    public static byte MODE_INIT = 2;
    public static byte MODE_MAP = 3;
    public static boolean running = false;

    public static final int ZERO = 0;
    public static final int COLOR_PRIMARY = 3518488;
    public static final int COLOR_WHITE = 16777215;
    public static final int COLOR_SECONDARY = 5776387;
    public static final int COLOR_HIGHLIGHT = 14480636;
    /**
     * Index 0 turns sound on or off, index 1 vibration, and index 2 the rotated board layout; all
     * three are saved and restored with the game.
     */
    public static int[] settings = new int[]{1, 1, 0};
    public static int rotate = 0;
    public static int gameStarted = 0;
    public static int screenId = 1;
    public int cameraX = 0;
    public int cameraY = 0;
    public int spareX = 0;
    public int spareY = 0;
    /**
     * Holds the level action from the latest key press until the next level frame passes it to the
     * menu; -1 means there is none.
     */
    public int pendingAction = -1;
    public byte[] scratchBuffer = null;
    private boolean blinkPhase = true;
    public static String nameInput = null;
    public static int selectedIndex = -1;
    public static long selectedScore = 0L;
    public static int endingType = ZERO;
    public static int lockText = -1;
    public static final byte KIND_NONE = 0;
    public static final byte KIND_SOLID = 1;
    public static final byte KIND_DOOR = 2;
    public static final byte KIND_ITEM = 3;
    public static final byte KIND_EXIT = 4;
    public static final byte KIND_TRAP = 5;
    public static final byte KIND_SPECIAL = 6;

    /**
     * Each row is one map node: after the first byte come (direction action, target node) pairs.
     * For example, row 3 {1, 1,4, 0,10, 3,2} has (7 - 1) / 2 = 3 links: left goes to node 4, right
     * to node 10, down to node 2.
     */
    public static final byte[][] nodeLinks = {
        {0, 2, 1}, {0, 2, 2, 3, 0}, {0, 2, 3, 3, 1},
        {1, 1, 4, 0, 10, 3, 2}, {0, 1, 5, 2, 5, 0, 3}, {0, 2, 6, 3, 4, 0, 4},
        {0, 0, 7, 3, 5, 1, 5}, {0, 1, 6, 0, 8}, {0, 1, 7, 0, 9},
        {0, 1, 8, 0, 33}, {0, 1, 3, 0, 11}, {0, 1, 10, 0, 12},
        {0, 1, 11, 0, 13}, {0, 1, 12, 0, 14}, {0, 1, 13, 0, 15},
        {1, 1, 14, 0, 22, 3, 16}, {0, 2, 15, 3, 17}, {0, 2, 16, 3, 18},
        {0, 2, 17, 3, 19}, {0, 2, 18, 3, 20, 1, 20}, {0, 1, 21, 0, 19, 2, 19},
        {1, 1, 27, 0, 20}, {0, 1, 15, 0, 23}, {0, 1, 22, 0, 24},
        {0, 1, 23, 0, 25, 3, 25}, {0, 1, 24, 0, 26, 3, 26}, {1, 1, 25, 2, 25},
        {0, 1, 28, 0, 21}, {0, 1, 29, 0, 27}, {0, 1, 30, 0, 28, 2, 30},
        {0, 2, 31, 0, 29, 3, 29}, {0, 2, 32, 3, 30}, {1, 3, 31},
        {1, 1, 9, 0, 34}, {0, 1, 33, 0, 35}, {0, 1, 34, 0, 36},
        {0, 1, 35, 0, 37}, {0, 1, 36, 0, 38, 3, 38}, {0, 1, 37, 0, 39, 3, 39},
        {1, 1, 38, 2, 38}
    };

    /** Per-node completion flags (1 = cleared). */
    public static byte[] nodeState = null;

    /**
     * One row per map node, indexed by the stage number that selectMenu passes to LevelMenu, so it
     * needs a row for each of the 40 nodes.
     */
    private int[][] stageConfig = {
        {4, 3, 300, 6}, {4, 5, 300, 6}, {4, 5, 300, 8}, {4, 5, 300, 8},
        {5, 5, 300, 8}, {5, 5, 300, 8}, {5, 5, 300, 8}, {5, 10, 300, 10},
        {5, 10, 300, 10}, {5, 10, 300, 10}, {5, 10, 300, 10}, {5, 10, 300, 12},
        {5, 10, 200, 12}, {5, 15, 250, 12}, {5, 15, 200, 12}, {5, 15, 250, 12},
        {5, 15, 190, 12}, {5, 15, 190, 12}, {5, 15, 300, 12}, {5, 15, 300, 12},
        {5, 20, 150, 15}, {5, 20, 180, 15}, {5, 20, 300, 5}, {5, 20, 150, 15},
        {5, 20, 180, 15}, {5, 20, 170, 14}, {5, 20, 170, 14}, {5, 20, 170, 14},
        {5, 20, 160, 13}, {5, 20, 160, 13}, {5, 20, 180, 15}, {5, 30, 180, 15},
        {5, 30, 170, 15}, {5, 30, 170, 15}, {5, 30, 170, 15}, {5, 30, 170, 15},
        {5, 30, 160, 12}, {5, 30, 160, 15}, {5, 10, 150, 11}, {5, 10, 150, 12}
    };

    public int[] defaultKeys = {0x37, 0x32, 0x36, 0x31, 0x33, 0x38};
    public int spare = 0;
    public boolean saveLocked = false;
    public boolean paused = false;
    public static String[] slotNames;
    public static long[] slotScores;
    public static final int SLOT_COUNT = 10;
    public static final String RECORD_STORE_NAME = "sun20";

    // Input dispatch: [entry][0=keycode, 1=action]
    private static int[][] keyBindings = {
        {54, 0}, {52, 1}, {50, 2}, {56, 3},  // 0-3: keypad
        {0, 0}, {0, 1}, {0, 2}, {0, 3},       // 4-7: arrows (from config)
        {53, 4},                                // 8: Select
        {0, 5}, {0, 4}, {0, 6}, {0, 5}, {0, 6}  // 9-13: soft keys
    };

    public static String[] texts;

    // Per-stage layout offsets: [row][stage]
    public static int[][] layoutTable = {
        {0, 26, 33, 33, 42, 0, 50},               // 0: top margin
        {6, 6, 9, 9, 12, 12, 15},                  // 1: bottom margin
        {75, 75, 83, 83, 113, 113, 187},
        {7, 7, 10, 10, 10, 10, 10},                // 3: map margin x
        {12, 12, 18, 18, 25, 25, 35},              // 4: map margin y
        {14, 14, 14, 14, 30, 0, 30},
        {19, 19, 27, 27, 37, 37, 52},
        {2, 2, 4, 4, 12, 12, 15},
        {65, 65, 80, 80, 80, 80, 120},
        {3, 3, 14, 14, 20, 0, 23},                 // 9: score y
        {0, 0, 4, 4, 10, 10, 15},
        {2, 2, 4, 4, 10, 10, 15},
        {5, 5, -2, -2, -8, -8, -15},
        {13, 13, 13, 13, 15, 32, 26},              // 13: score offset (rotated)
        {64, 64, 64, 64, 128, 128, 128},
        {24, 24, 24, 24, 48, 48, 48},
        {9, 9, 13, 13, 23, 23, 23},                // 16: icon x offset
        {7, 7, 13, 13, 14, 14, 21},               // 17: icon y offset
        {5, 5, 5, 5, 10, 10, 10},
        {55, 55, 55, 55, 80, 80, 110},             // 19: side sprite offset
        {4, 4, 4, 4, 4, 10, 0},                    // 20: score offset (rotated)
        {8, 8, 8, 8, 8, 8, 15},
    };
    public static int nameCursor = 0;
    private int velocityX = 0;
    private int velocityY = 0;
    private int scrollX = 0;
    private int scrollY = 0;
    private int tempCount = 0;
    /**
     * pathStart is the cleared node the player last left and pathEnd the uncleared node they moved
     * onto; -1 means unset, and handleMapKey uses the pair to confine movement.
     */
    int pathStart = -1;
    int pathEnd = -1;

    /** Screen id → background image index (/img/a.png, /img/b.png, ...). */
    public static int[] screenToImage = {0,0,0,0,0,0,0,1,1,1,1,1,1,1,0,0,0,0,0,0,0,2,0,3,2,0};
    public static int loadedImage = -1;

    public GameScreen(gameMIDlet midlet) { this.midlet = midlet; }

    /**
     * Runs once, from the first frame in init mode. Config keys override the soft-key and arrow
     * codes, the scale and the height, UI strings come from /t.txt, and only then are the map,
     * save data and game thread set up. Config errors are printed and setup continues, so the map
     * and saved state still load.
     */
    private void loadConfig() {
        ConfigReader cfg = null;
        try {
            cfg = new ConfigReader("/cfg.d", false);
            rotate = cfg.getInt("ISROTATE", 0);
            loadSounds("SOUND_PRIORITY");
            keyBindings[9][0] = cfg.getInt("SOFT1", -6);
            keyBindings[11][0] = cfg.getInt("SOFT2", -7);
            keyBindings[10][0] = cfg.getInt("SOFT3", -5);
            keyBindings[6][0] = cfg.getInt("KEYARROWUP", -1);
            keyBindings[7][0] = cfg.getInt("KEYARROWDOWN", -2);
            keyBindings[5][0] = cfg.getInt("KEYARROWLEFT", -3);
            keyBindings[4][0] = cfg.getInt("KEYARROWRIGHT", -4);
            // STAGE in the config file counts from 1, so it is decremented to give a 0-6 index
            // into stageSizeIndex and layoutTable columns.
            MainCanvas.scale = cfg.getInt("STAGE", 1);
            MainCanvas.scale--;
            LevelMenu.sizeIndex = stageSizeIndex[MainCanvas.scale];
            // Optional height override from config
            int displayH = cfg.getInt("HEIGHT", -1);
            if (displayH != -1) { MainCanvas.screenHeight = displayH; }
            // Load UI text strings from /t.txt
            cfg = new ConfigReader("/t.txt", true);
            int textCount = cfg.getInt("LEN_TEXT", 0);
            texts = new String[textCount];
            // Strings are read under keys T0, T1, and so on up to LEN_TEXT - 1; callers such as
            // the map score line index this array directly.
            for (int ti = 0; ti < textCount; ti++) {
                texts[ti] = cfg.getString("T" + ti);
            }
            cfg = null;
            // The largest scale (6) loads a fourth font set.
            if (MainCanvas.scale == 6) { fontSets = new AnimationSet[4]; }
            loadFonts(false);
        } catch (Exception ee) { ee.printStackTrace(); }
        // Applied once at setup to the two smallest scales' columns, reducing the map x margin and
        // row 6 by 2 pixels each.
        if (screenWidth == 128) {
            // Narrow screen: reduce margins
            layoutTable[3][0] -= 2;
            layoutTable[3][1] -= 2;
            layoutTable[6][0] -= 2;
            layoutTable[6][1] -= 2;
        }
        tileMap = new TileMap("m.n");
        loadState();
        startThread();
        playSound(0, settings[0] == 1);
    }

    /**
     * Rebuilds every font set from /f0/, /f1/, and so on; turned asks AnimationSet for the variant
     * used by the rotated level board, and each set starts disabled.
     */
    private void loadFonts(boolean turned) {
        for (int j = 0; j < fontSets.length; j++) {
            fontSets[j] = new AnimationSet();
            fontSets[j].load(midlet, "/f" + j + "/", turned);
            fontSets[j].enabled = false;
        }
    }

    /**
     * Called once per repaint by the game thread. Any exception ends the frame silently because of
     * the outer catch.
     */
    public void renderScene(Graphics g) {
        try {
            blinkPhase = !blinkPhase;
            if (tileMap.mapType == MODE_INIT) { loadConfig(); return; }
            if (!running) { return; }
            if (tileMap.mapType == MODE_MAP) {
                g.setColor(ZERO);
                g.fillRect(0, 0, screenWidth, screenHeight);
                scrollX += velocityX;
                scrollY += velocityY;
                // Once the scroll point is within 5 pixels of the selected node on an axis,
                // movement on that axis stops so it doesn't overshoot.
                if (tileMap.positions != null) {
                    if (Math.abs(scrollX - tileMap.positions[currentNode][0]) < 5) { velocityX = 0; }
                    if (Math.abs(scrollY - tileMap.positions[currentNode][1]) < 5) { velocityY = 0; }
                }
                updateCamera(scrollX, scrollY);
                tileMap.drawMap(g, 0, -cameraX, -cameraY, currentNode);
                // Velocity is recomputed after drawing, from where the scroll point now is, so
                // each frame covers an eighth of the remaining distance.
                setScrollVelocity(tileMap.positions[currentNode][0], tileMap.positions[currentNode][1]);
                g.setClip(0, 0, 352, 416);
                // Anchor 17 is HCENTER|TOP in MIDP Graphics, so the score line is centred on the
                // screen width.
                tileMap.drawWrappedText(g, texts[48] + score, 2, MainCanvas.screenWidth >> 1, 3, 17, 176, 20);
            } else if (tileMap.mapType == MODE_STAGE) {
                g.setColor(ZERO);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // Decorative side sprites appear in portrait layout at every scale except 0 and 5;
                // in rotated layout they appear only at scale 5, in other positions.
                if (settings[2] == 0 && MainCanvas.scale != 0 && MainCanvas.scale != 5) {
                    tileMap.drawSprite(g, LevelMenu.sprites[14], 0, 0, 0);
                    tileMap.drawSprite(g, LevelMenu.sprites[15], 0, MainCanvas.screenWidth - layoutTable[19][MainCanvas.scale], 0);
                    g.setClip(0, 0, 352, 416);
                }
                if (settings[2] == 1 && MainCanvas.scale == 5) {
                    tileMap.drawSprite(g, LevelMenu.sprites[14], 0, MainCanvas.screenWidth - 57, 0);
                    tileMap.drawSprite(g, LevelMenu.sprites[15], 0, MainCanvas.screenWidth - 40, MainCanvas.screenHeight - 84);
                    g.setClip(0, 0, 352, 416);
                }
                menu.draw(g, menuX, menuY);
                drawMenuPanel(g);
                // The action is handed over exactly once and then cleared, so holding a key
                // doesn't repeat the action on later frames.
                menu.handleAction(pendingAction);
                pendingAction = -1;
                byte[] flags = menu.pollEvents();
                // pollEvents reports a vibration event in slot 1 and a sound id in slot 0; each
                // only takes effect when its setting is on.
                if (settings[1] == 1 && flags[1] != LevelMenu.NO_EVENT) { vibrate(midlet); }
                if (settings[0] == 1 && flags[0] != LevelMenu.NO_EVENT) { playSound(flags[0], settings[0] == 1); }
                int textStyle = 2;
                if (MainCanvas.scale == 6) { textStyle = 3; }
                g.setClip(0, 0, 352, 416);
                if (settings[2] == 0) {
                    // Anchor 24 is RIGHT|TOP, so the level score is right-aligned 4 pixels from
                    // the screen edge; in rotated layout the score and icon use rows 13, 17 and 20
                    // of layoutTable instead.
                    tileMap.drawWrappedText(g, String.valueOf(LevelMenu.levelScore), textStyle, MainCanvas.screenWidth - 4, layoutTable[9][MainCanvas.scale], 24, 176, 20);
                    tileMap.drawSprite(g, LevelMenu.sprites[11], 0, MainCanvas.screenWidth - layoutTable[16][scale], MainCanvas.screenHeight - layoutTable[17][scale]);
                } else {
                    tileMap.drawWrappedText(g, String.valueOf(LevelMenu.levelScore), textStyle, MainCanvas.screenHeight - layoutTable[20][scale], MainCanvas.screenWidth - layoutTable[13][scale], 24, 176, 20);
                    tileMap.drawSprite(g, LevelMenu.sprites[11], 0, 1, MainCanvas.screenHeight - layoutTable[17][scale]);
                }
            } else if (tileMap.mapType == MODE_VIEW) {
                // Screen 22 with gameStarted set switches from the view screens to the stage map.
                if (screenId == 22 && gameStarted == 1) {
                    stopThread();
                    loadMap();
                } else {
                    g.setColor(ZERO);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    ensureImage(screenId);
                    tileMap.drawScreen(g, screenId);
                }
            }
        } catch (Exception ex) {}
    }

    /**
     * Shift has lower precedence than minus, so this is (target - scroll) >> 3. Example: target
     * 100, scroll 20 gives 10; a distance of -5 gives -1 because the arithmetic shift rounds down.
     */
    private void setScrollVelocity(int targetX, int targetY) {
        // Move 1/8 of the remaining distance per frame — creates a smooth ease effect
        velocityX = targetX - scrollX >> 3;
        velocityY = targetY - scrollY >> 3;
    }

    public void keyPressed(int keyCode) {
        this.keyCode = keyCode;
        this.heldKey = keyCode;
        handleKey(keyCode);
    }

    public void keyReleased(int keyCode) { this.keyCode = 0; }

    /**
     * Translates a raw key code into an action (0 right, 1 left, 2 up, 3 down, 4 select, 5 and 6
     * soft keys) and passes it to the handler for the current mode.
     */
    public void handleKey(int keyCode) {
        int input = -1;
        for (int i = 0; i < keyBindings.length; i++) {
            if (keyBindings[i][0] == keyCode) { input = keyBindings[i][1]; }
        }
        // Mode-specific processing
        if (tileMap.mapType == MODE_MAP) {
            handleMapKey(input);
        } else if (tileMap.mapType == MODE_STAGE) {
            if (input != -1) { input = keyMap[settings[2]][input]; }
            // A finished level takes the key: it only leaves the level for the map.
            if (menu.result != 0) {
                running = false;
                onLevelComplete(menu.result);
                playSound(0, settings[0] == 1);
                menu = null;
            } else if (input == 6) {
                menu.close();
                running = false;
                playSound(0, settings[0] == 1);
                screenId = 1;
                restartGame();
            }
            // Stored even when the level has just been closed; the next level frame reads it only
            // if the stage mode is still active.
            pendingAction = input;
        } else if (tileMap.mapType == MODE_VIEW) {
            handleMenuKey(input);
        }
    }

    /**
     * Centres the viewport on the target, allowing for a 16-pixel node sprite, then clamps it to
     * the map edges. Example: width 176 at scale 1 gives viewport 176 - 14 = 162, so cameraX =
     * target - 73, limited to 0 through mapWidth - 162.
     */
    private void updateCamera(int targetX, int targetY) {
        int viewportW = MainCanvas.screenWidth - (layoutTable[3][MainCanvas.scale] << 1);
        int viewportH = MainCanvas.screenHeight - (layoutTable[4][MainCanvas.scale] << 1);
        cameraX = targetX - (viewportW - 16 >> 1);
        if (cameraX < ZERO) { cameraX = ZERO; }
        if (cameraX > tileMap.mapWidth - viewportW) { cameraX = tileMap.mapWidth - viewportW; }
        cameraY = targetY - (viewportH - 16 >> 1);
        if (cameraY < ZERO) { cameraY = ZERO; }
        if (cameraY > tileMap.mapHeight - viewportH) { cameraY = tileMap.mapHeight - viewportH; }
        // When the map is smaller than the viewport the offset becomes negative; drawing at
        // -cameraX then centres the map, e.g. (100 - 162) >> 1 = -31.
        if (tileMap.mapWidth < viewportW) { cameraX = tileMap.mapWidth - viewportW >> 1; }
        if (tileMap.mapHeight < viewportH) { cameraY = tileMap.mapHeight - viewportH >> 1; }
    }

    /**
     * Goes back to the title assets: stops the loop, forces the next view screen to reload its
     * background, and reloads fonts and the m.n map before starting a new loop thread.
     */
    private void restartGame() {
        stopThread();
        running = false;
        loadedImage = -1;
        loadFonts(false);
        tileMap.load("m.n");
        startThread();
    }

    private void exitGame() { midlet.notifyDestroyed(); }

    private void onIdle() { }

    public void startThread() { running = true; gameThread = new Thread(this); gameThread.start(); }

    private void stopThread() { running = false; gameThread = null; }

    /**
     * Paces frames to frameDelay milliseconds: a frame that took 30 ms at the default 100 waits
     * another 70; a slower frame doesn't wait at all.
     */
    public void run() {
        Thread ct = Thread.currentThread();
        try {
            while (ct == gameThread) {
                long startTime = System.currentTimeMillis();
                repaint(0, 0, screenWidth, screenHeight);
                serviceRepaints();
                long elapsed = System.currentTimeMillis() - startTime;
                if (elapsed < frameDelay) {
                    synchronized (this) { wait(frameDelay - elapsed); }
                }
            }
        } catch (InterruptedException ex) {}
    }

    /**
     * Switches to the stage map file; the cached images are dropped first so the new map can load
     * its own.
     */
    private void loadMap() {
        running = false;
        tileMap.images = null;
        tileMap.load("map.l");
        loadFonts(false);
        startThread();
        running = true;
    }

    /**
     * Loads the given stage, lays out the board for the current orientation
     * and restarts the game loop.
     */
    private void enterStage(int stage) {
        loadFonts(settings[2] == 1);
        selectMenu(stage);
        if (settings[2] == 1) {
            menuX = GameScreen.screenHeight - (LevelMenu.gridSize << 3) >> 1;
            menuY = GameScreen.screenWidth - (LevelMenu.gridSize << 3) >> 1;
            panelOffset = menuX - 9 >> 1;
            if (MainCanvas.scale <= 1) { panelOffset = 6; }
            if (MainCanvas.scale == 5) { menuY += 20; panelOffset = 10; }
        } else {
            menuX = GameScreen.screenWidth - (LevelMenu.gridSize << 3) >> 1;
            menuY = (GameScreen.screenHeight - layoutTable[0][scale] - layoutTable[1][scale] - (LevelMenu.gridSize << 3) >> 1) + layoutTable[0][scale];
            panelOffset = 0;
        }
        // On screens 116 pixels high or less, this offset puts the portrait progress panel at a
        // negative y.
        if (GameScreen.screenHeight <= 116) { panelOffset = 200; }
        playSound(0, false);
        startThread();
    }

    /**
     * Reuses the existing LevelMenu when replaying the same stage and resets it; otherwise it
     * builds a new one from the map's stage data and that stage's stageConfig row. The a.l map
     * must be loaded first so that readStage reads from it.
     */
    private void selectMenu(int type) {
        currentStage = type;
        tileMap.load("a.l");
        if (menu != null && menu.stageType == type) {
            menu.reset();
        } else {
            menu = new LevelMenu(this, tileMap.readStage(type), stageConfig[type]);
        }
    }

    /**
     * Draws the progress panel as two frames of sprite 9: the full frame first, then frame 1
     * clipped to the share of progress still left. Example: progress 25 with size index 1 gives
     * (100 - 25) * 106 / 100 = 79 pixels.
     */
    private void drawMenuPanel(Graphics g) {
        int panelX;
        int panelY;
        int[] baseDims = {74, 106, 153, 153, 212};
        int[] panelDims = {74, 106, 153, 153, 212};
        if (settings[2] == 0) {
            panelX = screenWidth - baseDims[LevelMenu.sizeIndex] >> 1;
            panelY = screenHeight - panelOffset - 10;
            if (scale == 6) { panelY = screenHeight - 15; }
            if (scale == 0) { panelY = screenHeight - 6; }
        } else {
            if (scale > 1) { panelX = panelOffset - 6; } else { panelX = 0; }
            panelY = screenHeight - baseDims[LevelMenu.sizeIndex] >> 1;
            if (scale == 6) { panelX = -250; }
        }
        tileMap.drawSprite(g, LevelMenu.sprites[9], 0, panelX, panelY);
        tileMap.clipOverride = 100 - menu.progress();
        tileMap.clipOverride = tileMap.clipOverride * panelDims[LevelMenu.sizeIndex] / 100;
        if (tileMap.clipOverride > 1) { tileMap.drawSprite(g, LevelMenu.sprites[9], 1, panelX, panelY); }
        // Resetting the clip to -1 lets later sprite draws appear unclipped.
        tileMap.clipOverride = -1;
    }

    /**
     * Select opens the current node's level only if it isn't cleared and lockText is -1. Movement
     * starts only from a cleared node or while a step onto an uncleared node is pending, so on a
     * new game the player at node 0 can only play it.
     */
    private void handleMapKey(int input) {
        if (input == 6) {
            screenId = 1;
            restartGame();
        } else if (input == 4 && nodeState[currentNode] == 0 && lockText == -1) {
            enterStage(currentNode);
            running = true;
        } else if (nodeState[currentNode] != 0 || pathStart != -1) {
            if (pathStart == -1) { pathStart = currentNode; }
            byte[] edges = nodeLinks[currentNode];
            int edgeCount = edges.length - 1 >> 1;
            // Follows the first link whose direction matches the input; with no match the player
            // stays on the node.
            for (int i = 0; i < edgeCount; i++) {
                if (edges[(i << 1) + 1] == input) { currentNode = edges[(i << 1) + 2]; break; }
            }
            // Once the player is on an uncleared node, the only move allowed is back to pathStart,
            // which clears the pending path; any other move snaps back to pathEnd. Returning skips
            // the velocity update, but renderScene recomputes it every frame.
            if (pathStart != -1 && pathEnd != -1) {
                if (currentNode == pathStart) {
                    pathStart = -1;
                    pathEnd = -1;
                } else {
                    currentNode = pathEnd;
                }
                return;
            }
            setScrollVelocity(tileMap.positions[currentNode][0], tileMap.positions[currentNode][1]);
            // Stepping onto a cleared node ends the pending path; stepping onto an uncleared one
            // records it as pathEnd, so the next move is restricted.
            if (nodeState[currentNode] == 1) {
                pathStart = -1;
            } else {
                pathEnd = currentNode;
            }
        }
    }

    /**
     * Wipes progress, score and the map position for a new game and saves the result straight
     * away; the settings and score table are kept.
     */
    private void resetState() {
        gameStarted = 0;
        score = 0;
        saveLocked = false;
        endingType = ZERO;
        for (int i = 0; i < 40; i++) { nodeState[i] = 0; }
        currentNode = 0;
        pathStart = -1;
        pathEnd = -1;
        cameraX = 0;
        cameraY = 0;
        scrollX = 0;
        scrollY = 0;
        saveState();
    }

    /**
     * Does nothing while saveLocked is set. The layout is 3 settings, then node, started flag,
     * ending, pathStart and pathEnd (1 byte each), a 4-byte score, 10 slots of an 8-byte name and
     * a 4-byte score, and 40 node flags: 8 + 4 + 120 + 40 = 172.
     */
    private void saveState() {
        if (saveLocked) { return; }
        // Serialize game state into 172-byte buffer: settings(3) + node(1) + flags(4) + score(4) + names/scores(120) + node states(40) = 172
        int pos = 0;
        byte[] buf = new byte[172];
        for (int i = 0; i < 3; i++) { buf[pos++] = (byte) settings[i]; }
        buf[pos++] = (byte) currentNode;
        buf[pos++] = (byte) gameStarted;
        buf[pos++] = (byte) endingType;
        // An unset path is written as 100 instead of -1, and loadState turns 100 back into -1.
        int pathByte = 100; if (pathStart != -1) { pathByte = pathStart; }
        buf[pos++] = (byte) pathByte;
        int endByte = 100; if (pathEnd != -1) { endByte = pathEnd; }
        buf[pos++] = (byte) endByte;
        byte[] scoreBytes = longToBytes(score);
        for (int i = 0; i < scoreBytes.length; i++) { buf[pos++] = scoreBytes[i]; }
        for (int s = 0; s < SLOT_COUNT; s++) {
            String name = padString(slotNames[s], 8);
            char[] chars = name.toCharArray();
            // Each name character is stored as its low 8 bits only.
            for (int i = 0; i < chars.length; i++) { buf[pos++] = (byte) chars[i]; }
            byte[] sb = longToBytes(slotScores[s]);
            for (int i = 0; i < sb.length; i++) { buf[pos++] = sb[i]; }
        }
        for (int i = 0; i < 40; i++) { buf[pos++] = nodeState[i]; }
        try {
            RecordStore rs = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
            try {
                // A new store has no record, so an empty one is added first to give setRecord(1) a
                // record to overwrite; RMS numbers records from 1.
                if (rs.getNumRecords() == 0) { rs.addRecord(null, 0, 0); }
                rs.setRecord(1, buf, 0, buf.length);
            } finally { rs.closeRecordStore(); }
        } catch (RecordStoreException ex) { ex.printStackTrace(); }
    }

    /**
     * Reads record 1 back in the same order saveState writes it. A store with no record, a read
     * error or a record shorter than 172 bytes all lead to defaults, with sound and vibration on,
     * portrait layout, five-letter "Empty" slots and no cleared nodes.
     */
    private void loadState() {
        byte[] buf = null;
        try {
            RecordStore rs = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
            try {
                buf = rs.getRecord(1);
            } finally { rs.closeRecordStore(); }
        } catch (RecordStoreException ex) { }
        slotNames = new String[SLOT_COUNT];
        slotScores = new long[SLOT_COUNT];
        // First launch or corrupted save — use clean defaults
        if (buf == null || buf.length < 172) {
            currentNode = 0;
            gameStarted = 0;
            settings[0] = 1;
            settings[1] = 1;
            settings[2] = 0;
            endingType = ZERO;
            for (int s = 0; s < SLOT_COUNT; s++) {
                slotNames[s] = "Empty";
                slotScores[s] = 0L;
            }
            nodeState = new byte[40];
            for (int i = 0; i < 40; i++) { nodeState[i] = 0; }
            return;
        }
        int pos = 0;
        // Bytes are read as signed Java bytes, which is enough for node numbers 0-39 and the 0/1
        // flags.
        for (int i = 0; i < 3; i++) { settings[i] = buf[pos++]; }
        currentNode = buf[pos++];
        gameStarted = buf[pos++];
        endingType = buf[pos++];
        pathStart = buf[pos++];
        if (pathStart == 100) { pathStart = -1; }
        pathEnd = buf[pos++];
        if (pathEnd == 100) { pathEnd = -1; }
        byte[] scoreBytesTmp = new byte[4];
        for (int i = 0; i < scoreBytesTmp.length; i++) { scoreBytesTmp[i] = buf[pos++]; }
        score = bytesToLong(scoreBytesTmp);
        for (int s = 0; s < SLOT_COUNT; s++) {
            byte[] nameBytes = new byte[8];
            for (int i = 0; i < nameBytes.length; i++) { nameBytes[i] = buf[pos++]; }
            // Names come back with the spaces padString added, so an "Empty" slot that has been
            // saved once reads back as "Empty" followed by three spaces.
            slotNames[s] = new String(nameBytes);
            byte[] sb = new byte[4];
            for (int i = 0; i < sb.length; i++) { sb[i] = buf[pos++]; }
            slotScores[s] = bytesToLong(sb);
        }
        nodeState = new byte[40];
        for (int i = 0; i < 40; i++) { nodeState[i] = buf[pos++]; }
    }

    /**
     * Makes a fixed-width field: null gives maxLen spaces, a longer text is cut, and a shorter one
     * is padded on the right, e.g. "AB" with 8 gives "AB" plus six spaces.
     */
    private String padString(String text, int maxLen) {
        String pad = " ";
        if (text == null) {
            String s = "";
            for (int i = 0; i < maxLen; i++) { s = s + pad; }
            return s;
        } else if (text.length() == maxLen) { return text; }
        else if (text.length() > maxLen) { return text.substring(0, maxLen); }
        else {
            int deficit = maxLen - text.length();
            for (int i = 0; i < deficit; i++) { text = text + pad; }
            return text;
        }
    }

    /**
     * Writes the low 32 bits little-endian, e.g. 300 becomes {44, 1, 0, 0}; higher bits are
     * dropped.
     */
    private byte[] longToBytes(long value) {
        byte[] bytes = new byte[4];
        int shift = 0;
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) ((value >> shift) & 0xFF);
            shift += 8;
        }
        return bytes;
    }

    /**
     * Reverses longToBytes by adding each unsigned byte at its shift, e.g. {44, 1, 0, 0} gives 44
     * + (1 << 8) = 300.
     */
    private long bytesToLong(byte[] bytes) {
        long result = 0L;
        int shift = 0;
        for (int i = 0; i < bytes.length; i++) {
            result += (bytes[i] & 0xFF) << shift;
            shift += 8;
        }
        return result;
    }

    /**
     * Only state 1 counts as a win: it sets the ending for nodes 26, 32, 20 and 33, adds the level
     * score and bonus, marks the node cleared and saves. Any other state just goes back to the
     * map. Node 39 instead leaves for screen 23 without marking or saving the node.
     */
    public void onLevelComplete(int state) {
        if (state == 1) {
            if (currentNode == 26) { endingType = 1; }
            if (currentNode == 32) { endingType = 2; }
            if (currentNode == 20 || currentNode == 33) { endingType = ZERO; }
            score += LevelMenu.levelScore + LevelMenu.bonus;
            if (currentNode == 39) {
                running = false;
                playSound(0, settings[0] == 1);
                menu = null;
                screenId = 23;
                restartGame();
                return;
            }
            nodeState[currentNode] = 1;
            pathStart = -1;
            pathEnd = -1;
            saveState();
        }
        loadMap();
    }

    /**
     * The cursor covers 28 cells in rows of 13: 0-25 type the letters A-Z, 26 deletes and 27
     * finishes. Up and down move by 13, and the result is clamped, so 20 moved down gives 33,
     * which becomes 27. Names stop at 8 letters, the width of a saved slot name.
     */
    private void handleNameInput(int input) {
        if (nameInput == null) {
            nameInput = "";
            nameCursor = 0;
        }
        if (input == 0) { nameCursor++; }
        if (input == 1) { nameCursor--; }
        if (input == 2) { nameCursor = nameCursor - 13; }
        if (input == 3) { nameCursor = nameCursor + 13; }
        if (input == 4) {
            if (nameCursor == 27) {
                // The score is inserted into the table before resetState runs, because resetState
                // saves straight away and the second saveState writes the updated table again.
                tileMap.insertScore(nameInput, selectedScore);
                nameInput = null;
                resetState();
                screenId = 21;
                saveState();
            } else if (nameCursor == 26) {
                if (nameInput.length() > 0) {
                    nameInput = nameInput.substring(0, nameInput.length() - 1);
                }
            } else if (nameInput.length() < 8) {
                nameInput = nameInput + (char) (65 + nameCursor);
            }
        }
        if (nameCursor > 27) { nameCursor = 27; }
        if (nameCursor < 0) { nameCursor = 0; }
    }

    /**
     * Screens 23 and 24 are handled first. Screen 23 either moves a qualifying score to name
     * entry, using up the key, or resets the game. After that, tileMap.counters decides the
     * transition: the entry at index 7, when set, wins over the key's own entry.
     */
    private void handleMenuKey(int input) {
        if (screenId == 21 && input == 6) { selectedIndex = -1; }
        if (screenId == 24) {
            handleNameInput(input);
        } else if (screenId == 23) {
            int slot = tileMap.findScoreSlot(score);
            if (slot != -1) {
                selectedScore = score;
                score = 0L;
                screenId = 24;
                return;
            }
            resetState();
        }
        // 255 marks no transition; 100-105 are actions, lower values are screen ids
        if (input != -1 && tileMap.counters[input] != 255 || tileMap.counters[7] != 255) {
            if (tileMap.counters[7] != 255) {
                screenId = tileMap.counters[7];
            } else {
                if (tileMap.counters[input] == 100) {
                    stopThread();
                    if (gameStarted == 0) { gameStarted = 1; saveState(); }
                    loadMap();
                } else if (tileMap.counters[input] == 101) {
                    screenId = 3;
                    menu = null;
                    resetState();
                } else if (tileMap.counters[input] == 102 || tileMap.counters[input] == 103 || tileMap.counters[input] == 104) {
                    // Actions 102, 103 and 104 toggle settings 0, 1 and 2, e.g. 103 flips
                    // vibration through 1 - settings[1].
                    settings[tileMap.counters[input] - 102] = 1 - settings[tileMap.counters[input] - 102];
                    // The rotated layout can't stay on unless config ISROTATE is non-zero;
                    // otherwise the toggle is undone at once.
                    if (tileMap.counters[input] == 104 && rotate == 0) { settings[2] = 0; }
                    saveState();
                    playSound(0, settings[0] == 1);
                } else if (tileMap.counters[input] == 105) {
                    exitGame();
                } else if (tileMap.counters[input] < 100) {
                    screenId = tileMap.counters[input];
                }
            }
        }
    }

    /**
     * Builds the file name from a letter, so index 0 loads /img/a.png and index 1 /img/b.png. A
     * failed load is ignored and leaves that slot empty.
     */
    private void loadImage(int si) {
        try {
            String path = "/img/" + (char) (si + 97) + ".png";
            tileMap.images[si] = Image.createImage(path);
        } catch (Exception ex) {}
    }

    /**
     * Keeps only one background in memory: switching to a screen that uses a different image
     * clears every cached image before loading the new one.
     */
    private void ensureImage(int screen) {
        if (screenToImage[screen] == loadedImage) { return; }
        for (int i = 0; i < tileMap.images.length; i++) { tileMap.images[i] = null; }
        loadedImage = screenToImage[screen];
        loadImage(screenToImage[screen]);
    }

    /**
     * Pausing during a level abandons it and returns to screen 1; in other modes it only stops the
     * running flag.
     */
    public void onPause() {
        running = false;
        if (tileMap.mapType == MODE_STAGE) {
            menu.close();
            screenId = 1;
            restartGame();
        }
    }
}
