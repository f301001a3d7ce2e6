package base;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * One timed stage: a square board of 8 px cells, the player entering at the door, items to
 * collect, an exit that opens once enough are collected, traps, specials and the clock.
 */
public class LevelMenu {
    /** Roles to sprites: [cell kind], [7] player, [9] time panel, [11] score icon, [14] and [15] side art. */
    public static int[] sprites = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
    public static int levelScore = 0;
    public static int bonus = 0;
    /** Layout size index, 0 to 4, set by GameScreen. */
    public static int sizeIndex = 0;
    /** The board's width and height in cells. */
    public static int gridSize = 0;
    private static final int[] STEP_X = {1, -1, 0, 0};
    private static final int[] STEP_Y = {0, 0, -1, 1};
    public static final int NO_EVENT = -56;

    public int stageType;
    /** 0 playing, 1 cleared, 2 failed. */
    public int result = 0;

    private GameScreen game;
    private byte[] stage;
    // {items on the board at once, items to collect, time in frames, points per item}
    private int[] config;
    private byte[] cells;
    private int playerX;
    private int playerY;
    private int clock;
    private int collected;
    private int placed;
    private int sound;
    private int vibrate;
    private boolean closed;
    private Random random;

    /** stage: type, width, height, then the cell kinds row by row. */
    public LevelMenu(GameScreen game, byte[] stage, int[] config) {
        this.game = game;
        this.stage = stage;
        this.config = config;
        stageType = stage[0];
        reset();
    }

    public void reset() {
        gridSize = stage[1];
        cells = new byte[stage.length - 3];
        System.arraycopy(stage, 3, cells, 0, cells.length);
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] == GameScreen.KIND_DOOR) { playerX = i % gridSize; playerY = i / gridSize; }
        }
        clock = 0;
        levelScore = 0;
        bonus = 0;
        result = 0;
        collected = 0;
        placed = 0;
        sound = NO_EVENT;
        vibrate = NO_EVENT;
        closed = false;
        random = new Random(stageType);
        placeItems();
    }

    // Tops the board up to config[0] items, no more than config[1] in all, on free floor cells.
    private void placeItems() {
        while (placed - collected < config[0] && placed < config[1]) {
            int free = 0;
            for (int i = 0; i < cells.length; i++) { if (isFree(i)) { free++; } }
            if (free == 0) { return; }
            int pick = random.nextInt(free);
            for (int i = 0; i < cells.length; i++) {
                if (isFree(i) && pick-- == 0) { cells[i] = GameScreen.KIND_ITEM; }
            }
            placed++;
        }
    }

    private boolean isFree(int cell) {
        return cells[cell] == GameScreen.KIND_NONE && cell != playerY * gridSize + playerX;
    }

    /** One frame of the stage: action 0 to 3 moves right, left, up, down; -1 is no key. */
    public void handleAction(int action) {
        if (result != 0 || closed) { return; }
        clock++;
        if (clock >= config[2]) { fail(4); return; }
        if (action < 0 || action > 3) { return; }
        int x = playerX + STEP_X[action];
        int y = playerY + STEP_Y[action];
        if (x < 0 || y < 0 || x >= gridSize || y >= stage[2]) { return; }
        int cell = y * gridSize + x;
        byte kind = cells[cell];
        if (kind == GameScreen.KIND_SOLID || (kind == GameScreen.KIND_EXIT && collected < config[1])) { return; }
        playerX = x;
        playerY = y;
        if (kind == GameScreen.KIND_ITEM) {
            cells[cell] = GameScreen.KIND_NONE;
            levelScore += config[3];
            collected++;
            sound = 1;
            placeItems();
            if (collected == config[1]) { sound = 5; }
        } else if (kind == GameScreen.KIND_TRAP) {
            fail(2);
        } else if (kind == GameScreen.KIND_SPECIAL) {
            cells[cell] = GameScreen.KIND_NONE;
            clock = Math.max(0, clock - config[2] / 4);
            sound = 5;
        } else if (kind == GameScreen.KIND_EXIT) {
            result = 1;
            bonus = config[2] - clock;
            sound = 3;
        }
    }

    private void fail(int failSound) {
        result = 2;
        sound = failSound;
        vibrate = 1;
    }

    /** The part of the time used up, 0 to 100. */
    public int progress() {
        return clock * 100 / config[2];
    }

    /** {sound index, vibrate}, each -56 when nothing happened since the last poll. */
    public byte[] pollEvents() {
        byte[] events = {(byte) sound, (byte) vibrate};
        sound = NO_EVENT;
        vibrate = NO_EVENT;
        return events;
    }

    public void draw(Graphics g, int x, int y) {
        for (int i = 0; i < cells.length; i++) {
            int frame = 0;
            if (cells[i] == GameScreen.KIND_EXIT && collected >= config[1]) { frame = 1; }
            drawCell(g, sprites[cells[i]], frame, x, y, i % gridSize, i / gridSize);
        }
        drawCell(g, sprites[7], 0, x, y, playerX, playerY);
        if (result != 0) {
            // The line is centred on the board; in the rotated layout y runs across the screen.
            int half = gridSize << 2;
            int lift = GameScreen.fontSets[1].getHeight() >> 1;
            if (GameScreen.settings[2] == 1) { lift = -lift; }
            g.setClip(0, 0, 352, 416);
            game.tileMap.drawWrappedText(g, GameScreen.texts[54 + result], 1, x + half, y + half - lift, 17, 176, 0);
        }
    }

    // In the rotated layout x runs down the screen and y across it, and the board is turned clockwise.
    private void drawCell(Graphics g, int sprite, int frame, int x, int y, int col, int row) {
        if (GameScreen.settings[2] == 1) {
            game.tileMap.drawSprite(g, sprite, frame, y + ((gridSize - 1 - row) << 3), x + (col << 3));
        } else {
            game.tileMap.drawSprite(g, sprite, frame, x + (col << 3), y + (row << 3));
        }
    }

    /** The stage is left: pending events are dropped and the clock stands until reset(). */
    public void close() {
        closed = true;
        sound = NO_EVENT;
        vibrate = NO_EVENT;
    }
}
