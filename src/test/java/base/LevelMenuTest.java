/*
 * Tests LevelMenu alone, with null for the game, which the tested moves, clock, events and reset
 * never touch. Each config is {items at once, items to collect, frames, points per item}, and each
 * board byte array is type, width, height, then cells where, by the drawn maps, 0 is floor, 1
 * wall, 2 door, 4 exit, 5 trap and 6 special. The stage's score and bonus are static, so each test
 * reads them right after its own actions.
 */
package base;

import static org.junit.Assert.*;

import org.junit.Test;

public class LevelMenuTest {
    /**
     * Same order as LevelMenu's step tables.
     */
    static final int RIGHT = 0, LEFT = 1, UP = 2, DOWN = 3;
    // D . # X
    // # . . .
    // T S . .
    // . . . .
    static final byte[] BOARD = {7, 4, 4, 2, 0, 1, 4, 1, 0, 0, 0, 5, 6, 0, 0, 0, 0, 0, 0};
    // . D X with walls below: the one free cell takes the item.
    static final byte[] NARROW = {8, 3, 3, 0, 2, 4, 1, 1, 1, 1, 1, 1};

    static void act(LevelMenu stage, int[] actions) {
        for (int i = 0; i < actions.length; i++) { stage.handleAction(actions[i]); }
    }

    static void assertAt(LevelMenu stage, int x, int y) throws Exception {
        assertEquals(x, Phone.field(stage, "playerX"));
        assertEquals(y, Phone.field(stage, "playerY"));
    }

    @Test
    public void wallsAndTheEdgeStopThePlayer() throws Exception {
        // Config {0, 0, 100, 5} places no items and needs none, so nothing blocks but walls and
        // edges.
        LevelMenu stage = new LevelMenu(null, BOARD, new int[] {0, 0, 100, 5});
        // UP and LEFT leave the board from the door at (0, 0) and DOWN meets the wall at (0, 1);
        // of the two RIGHTs, the second hits the wall at (2, 0).
        act(stage, new int[] {UP, LEFT, DOWN});
        assertAt(stage, 0, 0);
        act(stage, new int[] {RIGHT, RIGHT});
        assertAt(stage, 1, 0);
    }

    @Test
    public void theExitOpensOnlyAfterEnoughItems() throws Exception {
        // NARROW's one free cell is (0, 0), which takes the single item; the first RIGHT is
        // refused at the shut exit.
        LevelMenu stage = new LevelMenu(null, NARROW, new int[] {1, 1, 100, 5});
        act(stage, new int[] {RIGHT});
        assertAt(stage, 1, 0);
        act(stage, new int[] {LEFT});
        assertEquals(5, LevelMenu.levelScore);
        // Collecting the last needed item sets sound 1 and then 5, and only the later value is
        // polled.
        assertEquals(5, stage.pollEvents()[0]);
        act(stage, new int[] {RIGHT, RIGHT});
        assertEquals(1, stage.result);
        // Four frames passed, RIGHT, LEFT, RIGHT, RIGHT, so the bonus is 100 - 4.
        assertEquals(100 - 4, LevelMenu.bonus);
        assertEquals(3, stage.pollEvents()[0]);
    }

    @Test
    public void aTrapOrTheClockFailsTheStage() {
        LevelMenu stage = new LevelMenu(null, BOARD, new int[] {0, 0, 100, 5});
        // This path ends on the special at (1, 2), which is harmless; the LEFT then steps onto the
        // trap at (0, 2).
        act(stage, new int[] {RIGHT, DOWN, DOWN});
        assertEquals(0, stage.result);
        act(stage, new int[] {LEFT});
        assertEquals(2, stage.result);
        assertArrayEquals(new byte[] {2, 1}, stage.pollEvents());
        // With 3 frames, the third idle frame brings the clock to 3 and fails the stage with sound
        // 4.
        stage = new LevelMenu(null, BOARD, new int[] {0, 0, 3, 5});
        act(stage, new int[] {-1, -1});
        assertEquals(0, stage.result);
        act(stage, new int[] {-1});
        assertEquals(2, stage.result);
        assertArrayEquals(new byte[] {4, 1}, stage.pollEvents());
    }

    @Test
    public void aSpecialGivesBackAQuarterOfTheTimeOnce() {
        LevelMenu stage = new LevelMenu(null, BOARD, new int[] {0, 0, 100, 5});
        // 39 idle frames plus three moves make 42; the special then takes back 100 / 4, leaving
        // 17, so progress is 17.
        for (int i = 0; i < 39; i++) { stage.handleAction(-1); }
        act(stage, new int[] {RIGHT, DOWN, DOWN});
        assertEquals(42 - 25, stage.progress());
        // The special is now floor, so two more frames just add 2, giving 19.
        act(stage, new int[] {UP, DOWN});
        assertEquals(19, stage.progress());
    }

    @Test
    public void closeStopsTheStageAndResetRestoresIt() throws Exception {
        LevelMenu stage = new LevelMenu(null, NARROW, new int[] {1, 1, 100, 5});
        // LEFT collects the item at (0, 0) in one frame; after close neither idle frames nor moves
        // count, and the collect sound is dropped.
        act(stage, new int[] {LEFT});
        stage.close();
        act(stage, new int[] {-1, RIGHT});
        assertArrayEquals(new byte[] {-56, -56}, stage.pollEvents());
        assertEquals(1, stage.progress());
        assertAt(stage, 0, 0);
        stage.reset();
        // reset puts the player back on the door and, as the Random is seeded with the stage type,
        // the item returns to (0, 0), worth 5 again.
        assertAt(stage, 1, 0);
        assertEquals(0, LevelMenu.levelScore);
        assertEquals(0, stage.progress());
        act(stage, new int[] {LEFT});
        assertEquals(5, LevelMenu.levelScore);
    }
}
