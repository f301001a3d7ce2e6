package base;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game as the phone starts it, headless, and drives it with the phone's key codes. */
public class Phone {
    public static final int RIGHT = -4, LEFT = -3, UP = -1, DOWN = -2, SELECT = -5, BACK = -7;
    /** Stage 0's board, door top left and exit bottom left, walked row by row: every cell, the exit last. */
    public static final int[] STAGE_0_SWEEP = {RIGHT, RIGHT, RIGHT, DOWN, LEFT, LEFT, LEFT, DOWN,
        RIGHT, RIGHT, RIGHT, DOWN, LEFT, LEFT, LEFT};

    public static GameScreen start(String rms) throws Exception {
        MIDlet before = midlet();
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "base.gameMIDlet"});
        for (int i = 0; i < 300 && (midlet() == before || Display.getDisplay(midlet()).getCurrent() == null); i++) {
            Thread.sleep(20);
        }
        GameScreen screen = (GameScreen) Display.getDisplay(midlet()).getCurrent();
        waitFor(screen, "the start");
        return screen;
    }

    public static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    public static void press(GameScreen screen, int[] codes) throws Exception {
        for (int i = 0; i < codes.length; i++) {
            screen.keyPressed(codes[i]);
            screen.keyReleased(codes[i]);
            waitFor(screen, "key " + codes[i]);
        }
    }

    /** Waits until a frame has taken the key: the new view screen drawn, the stage's action used. */
    static void waitFor(GameScreen screen, String what) throws Exception {
        for (int i = 0; i < 300; i++) {
            Thread.sleep(20);
            if (screen.tileMap != null && GameScreen.running
                    && (screen.tileMap.mapType != GameScreen.MODE_STAGE || screen.pendingAction == -1)
                    && (screen.tileMap.mapType != GameScreen.MODE_VIEW
                        || (screen.tileMap.currentScreen == GameScreen.screenId && !screen.tileMap.firstFrame))) {
                Thread.sleep(150);
                return;
            }
        }
        throw new AssertionError("the game did not settle after " + what);
    }

    /** From the title: New game, the story, press to start, the map. */
    public static void newGame(GameScreen screen) throws Exception {
        toTitle(screen);
        press(screen, new int[] {SELECT, SELECT, SELECT});
    }

    public static void toTitle(GameScreen screen) throws Exception {
        if (screen.tileMap.mapType != GameScreen.MODE_VIEW) { press(screen, new int[] {BACK}); }
        GameScreen.screenId = 1;
        waitFor(screen, "the title");
    }

    /** The save record: settings at 0 to 2, gameStarted at 4, the node flags from 132. */
    public static byte[] save() throws Exception {
        RecordStore rs = RecordStore.openRecordStore(GameScreen.RECORD_STORE_NAME, false);
        byte[] record = rs.getRecord(1);
        rs.closeRecordStore();
        return record;
    }

    static Object field(Object owner, String name) throws Exception {
        for (Class type = owner.getClass(); ; type = type.getSuperclass()) {
            try {
                Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException ex) {
                if (type.getSuperclass() == null) { throw ex; }
            }
        }
    }
}
