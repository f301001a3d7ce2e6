/*
 * Drives the whole game headless through Phone: a test brings the screen to a known place with
 * toTitle or newGame, presses phone key codes, lets a frame take each key, then checks
 * GameScreen's static state, the screen's fields and the save record. One screen, started once for
 * the class, is shared by every test, so settings, node flags and score left by one test carry
 * into the next. wrapRulesLeftOf draws the rules text and checks pixel columns for ink past an
 * edge.
 */
package base;

import static base.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import base.ui.MainCanvas;

public class GameTest {
    static GameScreen screen;

    @BeforeClass
    public static void startPhone() throws Exception {
        // "memory" is passed as the headless phone's --rms option.
        screen = Phone.start("memory");
    }

    @Test
    public void startsOnTheTitleMenuWithItsSettingsAndTexts() throws Exception {
        toTitle(screen);
        assertEquals(GameScreen.MODE_VIEW, screen.tileMap.mapType);
        assertEquals("New game", GameScreen.texts[1]);
        assertEquals("Score: ", GameScreen.texts[48]);
        assertEquals(2, MainCanvas.scale);
        assertEquals(1, GameScreen.rotate);
        // HEIGHT is not in /cfg.d: its default leaves the phone's height.
        assertEquals(220, MainCanvas.screenHeight);
    }

    @Test
    public void menuKeysReachEveryScreen() throws Exception {
        toTitle(screen);
        // Each pair is a key and the screenId expected once the key is taken, each step starting
        // from the screen the last one reached; e.g. step 0, DOWN on title 1, gives 2, and step 13
        // goes on from 2 to 4.
        int[][] walk = {{DOWN, 2}, {DOWN, 4}, {DOWN, 5}, {DOWN, 6}, {DOWN, 14}, {DOWN, 1}, {UP, 14}, {UP, 6},
            {SELECT, 7}, {RIGHT, 8}, {LEFT, 7}, {BACK, 1}, {DOWN, 2}, {DOWN, 4}, {SELECT, 16}, {UP, 19},
            {DOWN, 16}, {DOWN, 17}, {DOWN, 18}, {DOWN, 19}, {SELECT, 4}, {DOWN, 5}, {SELECT, 21}, {BACK, 1}};
        for (int i = 0; i < walk.length; i++) {
            press(screen, new int[] {walk[i][0]});
            // The step index in the message shows which press went astray, since every later step
            // fails with it.
            assertEquals("step " + i, walk[i][1], GameScreen.screenId);
        }
    }

    @Test
    public void soundAndVibrationFlipAndAreSaved() throws Exception {
        toTitle(screen);
        // DOWN, DOWN, SELECT from the title opens screen 16, the same path the walk takes at steps
        // 12 to 14.
        press(screen, new int[] {DOWN, DOWN, SELECT});
        // Option 0 is sound and option 1 vibration; each is flipped twice so it ends as it began,
        // then DOWN moves to the next.
        for (int option = 0; option < 2; option++) {
            for (int i = 0; i < 2; i++) {
                int before = GameScreen.settings[option];
                press(screen, new int[] {SELECT});
                assertEquals(1 - before, GameScreen.settings[option]);
                // The save record keeps settings at bytes 0 to 2, so the flip must reach the store
                // at once.
                assertEquals(1 - before, save()[option]);
                // The music plays exactly while sound is on.
                assertEquals(GameScreen.settings[0] == 1, field(field(screen, "soundPlayer"), "current") != null);
            }
            press(screen, new int[] {DOWN});
        }
    }

    @Test
    public void newGameResetsTheSaveAndTheStoryMovesOnToTheMap() throws Exception {
        toTitle(screen);
        // Node 5's flag and the score are set first so the check shows New game clears both, in
        // memory and at record byte 132 + 5.
        GameScreen.nodeState[5] = 1;
        GameScreen.score = 99;
        press(screen, new int[] {SELECT});
        assertEquals(3, GameScreen.screenId);
        assertEquals(0, GameScreen.score);
        assertEquals(0, save()[132 + 5]);
        // Screen 3 moves on by itself; this polls up to 100 times at 100 ms before waiting for the
        // story.
        for (int i = 0; i < 100 && GameScreen.screenId == 3; i++) { Thread.sleep(100); }
        waitFor(screen, "the story");
        assertEquals(22, GameScreen.screenId);
        press(screen, new int[] {SELECT});
        assertEquals(GameScreen.MODE_MAP, screen.tileMap.mapType);
        // Byte 4 of the record is gameStarted, set once the map is reached.
        assertEquals(1, save()[4]);
    }

    @Test
    public void continueGoesStraightToTheMapOnlyWithAGameUnderWay() throws Exception {
        toTitle(screen);
        // With gameStarted 0, Continue shows screen 22 in view mode; with 1 it goes straight to
        // the map.
        GameScreen.gameStarted = 0;
        press(screen, new int[] {DOWN, SELECT});
        assertEquals(GameScreen.MODE_VIEW, screen.tileMap.mapType);
        assertEquals(22, GameScreen.screenId);
        press(screen, new int[] {BACK});
        GameScreen.gameStarted = 1;
        press(screen, new int[] {DOWN, SELECT});
        assertEquals(GameScreen.MODE_MAP, screen.tileMap.mapType);
    }

    @Test
    public void theMarkerMovesAlongLinksFromClearedNodesOnly() throws Exception {
        newGame(screen);
        // Node 0 is not yet cleared, so UP leaves the marker there; once its flag is 1 the same
        // key reaches node 1.
        press(screen, new int[] {UP});
        assertEquals(0, screen.currentNode);
        GameScreen.nodeState[0] = 1;
        press(screen, new int[] {UP});
        assertEquals(1, screen.currentNode);
        // From the uncleared node 1 only the way back leads anywhere.
        press(screen, new int[] {UP});
        assertEquals(1, screen.currentNode);
        press(screen, new int[] {DOWN});
        assertEquals(0, screen.currentNode);
    }

    @Test
    public void node33IsLockedWithoutEnding2() throws Exception {
        newGame(screen);
        // Clearing nodes 0 to 9 lets the marker leave node 9; SELECT on node 33 is then refused,
        // lockText is 53 and the mode stays on the map.
        for (int i = 0; i <= 9; i++) { GameScreen.nodeState[i] = 1; }
        screen.currentNode = 9;
        press(screen, new int[] {RIGHT, SELECT});
        assertEquals(33, screen.currentNode);
        assertEquals(53, GameScreen.lockText);
        assertEquals(GameScreen.MODE_MAP, screen.tileMap.mapType);
        GameScreen.endingType = 2;
        // No key is pressed: the 300 ms let the running game see endingType 2 and drop the lock
        // text.
        Thread.sleep(300);
        assertEquals(-1, GameScreen.lockText);
        press(screen, new int[] {SELECT});
        assertEquals(GameScreen.MODE_STAGE, screen.tileMap.mapType);
    }

    @Test
    public void clearingStage0MarksItsNodeAddsTheScoreAndSaves() throws Exception {
        newGame(screen);
        press(screen, new int[] {SELECT});
        assertEquals(GameScreen.MODE_STAGE, screen.tileMap.mapType);
        press(screen, STAGE_0_SWEEP);
        // Any key, back too, takes the cleared stage to the map.
        press(screen, new int[] {BACK});
        assertEquals(GameScreen.MODE_MAP, screen.tileMap.mapType);
        assertEquals(1, GameScreen.nodeState[0]);
        assertTrue(GameScreen.score > 3 * 6);
        assertEquals(1, save()[132]);
    }

    @Test
    public void aStageIsPlayedInTheRotatedLayout() throws Exception {
        toTitle(screen);
        // The second DOWN, DOWN, SELECT flips settings[2], the rotated layout; the same presses
        // near the end flip it back for later tests.
        press(screen, new int[] {DOWN, DOWN, SELECT, DOWN, DOWN, SELECT});
        assertEquals(1, GameScreen.settings[2]);
        newGame(screen);
        press(screen, new int[] {SELECT});
        // Wrapped lines go leftward from the first line's top edge at x 150, none past it.
        assertTrue(wrapRulesLeftOf(150, 20, 150) > 2);
        // The board is turned clockwise: its right is the screen's down, its down the screen's left.
        int[] turned = new int[STAGE_0_SWEEP.length];
        for (int i = 0; i < turned.length; i++) {
            // Board right maps to screen down and board down to screen left; the sweep's remaining
            // key, LEFT, maps to UP.
            turned[i] = STAGE_0_SWEEP[i] == RIGHT ? DOWN : STAGE_0_SWEEP[i] == DOWN ? LEFT : UP;
        }
        press(screen, turned);
        press(screen, new int[] {SELECT});
        assertEquals(1, GameScreen.nodeState[0]);
        toTitle(screen);
        press(screen, new int[] {DOWN, DOWN, SELECT, DOWN, DOWN, SELECT});
        assertEquals(0, GameScreen.settings[2]);
    }

    @Test
    public void finishingTheGameEntersANameInTheHighScores() throws Exception {
        newGame(screen);
        for (int i = 0; i < 39; i++) { GameScreen.nodeState[i] = 1; }
        // All nodes before 39 cleared and the marker set on 39 directly, with a known score for
        // the high-score slot.
        screen.currentNode = 39;
        GameScreen.score = 500;
        press(screen, new int[] {SELECT});
        ((LevelMenu) field(screen, "menu")).result = 1;
        press(screen, new int[] {SELECT});
        // Screens 23 and then 24, the name entry, follow the last stage.
        assertEquals(23, GameScreen.screenId);
        press(screen, new int[] {SELECT});
        assertEquals(24, GameScreen.screenId);
        // A, B, then down two rows to SAVE.
        press(screen, new int[] {SELECT, RIGHT, SELECT, DOWN, DOWN, SELECT});
        assertEquals(21, GameScreen.screenId);
        assertEquals("AB", GameScreen.slotNames[0]);
        assertEquals(500, GameScreen.slotScores[0]);
        // The new entry sits in slot 0 and is the selected one on screen 21.
        assertEquals(0, GameScreen.selectedIndex);
    }

    @Test
    public void pausingInAStageLeavesItForTheTitle() throws Exception {
        newGame(screen);
        press(screen, new int[] {SELECT});
        assertEquals(GameScreen.MODE_STAGE, screen.tileMap.mapType);
        // Pause and resume go through the emulator's MIDlet access, as the phone calls them.
        org.microemu.MIDletBridge.getMIDletAccess(midlet()).pauseApp();
        org.microemu.MIDletBridge.getMIDletAccess(midlet()).startApp();
        waitFor(screen, "the resume");
        assertEquals(GameScreen.MODE_VIEW, screen.tileMap.mapType);
        assertEquals(1, GameScreen.screenId);
    }

    @Test
    public void wrappedTextKeepsWithinItsWidth() throws Exception {
        // Width 100 from x 0 with the edge at 100: no ink may reach column 100 or beyond.
        assertTrue(wrapRulesLeftOf(0, 0, 100) > 2);
        // A word wider than the width stands whole on a line of its own.
        Graphics g = Image.createImage(176, 220).getGraphics();
        // Each word is wider than 10, so the three words take three lines.
        assertEquals(3, screen.tileMap.drawWrappedText(g, "Collect the gold", 1, 0, 0, Graphics.TOP | Graphics.LEFT, 10, 0));
    }

    /** Wraps the rules text at width 100 from (0, y) on a black screen; nothing may lie at or right of edgeX. */
    static int wrapRulesLeftOf(int y, int spacing, int edgeX) {
        // A black ground makes any drawn text pixel show as a non-zero colour.
        Image image = Image.createImage(176, 220);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        int lines = screen.tileMap.drawWrappedText(g, GameScreen.texts[13], 1, 0, y, Graphics.TOP | Graphics.LEFT, 100, spacing);
        // One row buffer spans columns edgeX to 175, e.g. 26 pixels for edge 150; all 220 rows are
        // read into it in turn.
        int[] row = new int[176 - edgeX];
        for (int line = 0; line < 220; line++) {
            image.getRGB(row, 0, row.length, edgeX, line, row.length, 1);
            for (int x = 0; x < row.length; x++) { assertEquals(0, row[x] & 0xFFFFFF); }
        }
        return lines;
    }
}
