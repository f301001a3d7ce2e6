/*
 * Plays stage 0 with a file-backed record store, then starts the game again in the same VM and
 * checks that Continue brings back the cleared node and the score from the store; it ends by
 * choosing the title's exit entry and checking the screen is no longer shown.
 */
package base;

import static base.Phone.*;
import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.Display;

import org.junit.Test;

import base.ui.TileMap;

public class SaveTest {
    @Test
    public void aSaveIsReadBackWhenTheGameStartsAgainAndExitCloses() throws Exception {
        File home = new File("target/phone-home");
        // The file store is kept under target/phone-home.
        System.setProperty("user.home", home.getAbsolutePath());
        GameScreen screen = Phone.start("file");
        newGame(screen);
        press(screen, new int[] {SELECT});
        press(screen, STAGE_0_SWEEP);
        press(screen, new int[] {SELECT});
        long score = GameScreen.score;
        // A new start loads the game again from the record store, as in a fresh VM.
        TileMap.mapType = GameScreen.MODE_INIT;
        GameScreen.nodeState[0] = 0;
        GameScreen.score = 0;
        screen = Phone.start("file");
        press(screen, new int[] {DOWN, SELECT});
        assertEquals(GameScreen.MODE_MAP, screen.tileMap.mapType);
        assertEquals(1, GameScreen.nodeState[0]);
        assertEquals(score, GameScreen.score);
        toTitle(screen);
        // UP from the title reaches screen 14, as in GameTest's walk; the final SELECT is not
        // waited for, since the screen goes away.
        press(screen, new int[] {UP});
        screen.keyPressed(SELECT);
        Thread.sleep(500);
        assertNotSame(screen, Display.getDisplay(midlet()).getCurrent());
    }
}
