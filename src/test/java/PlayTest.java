/*
 * Plays the MIDlet through the host with keys, taps and lifecycle calls, then reads the static
 * board and rabbit, which the game thread changes meanwhile. Host's waits poll until that thread
 * has caught up, so assertions follow a wait. Every test ends back at the main menu, by losing the
 * last life or by solving the last level.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Plays through the host: keys, taps and the game loop. Each test starts and ends at the main menu. */
public class PlayTest {
    static Rabbitator midlet;

    @BeforeClass
    public static void startHost() throws Exception {
        midlet = Host.start();
    }

    /** Every free cell at the last state but one, a step short of it, so landing there solves the level. */
    static void solveAllBut(int col, int row) {
        // Cell state 3 is a wall and stays. Each other cell goes to 2; the chosen cell sits one
        // landing short of 2: in rotation mode 2 a landing takes 0 to 2, otherwise 1 takes it to
        // 2.
        for (int r = 0; r < 7; r++)
            for (int c = 0; c < 7; c++)
                if (Game.board.cellState[r][c] != 3)
                    Game.board.cellState[r][c] = 2;
        Game.board.cellState[row][col] = (byte) (Game.board.rotationMode == 2 ? 0 : 1);
    }

    @Test
    public void levelOnePlaysAndASolvedLevelLoadsTheNext() throws Exception {
        Game game = Host.play();
        assertSame(game, Host.current());
        assertEquals(1, Game.board.levelNumber);
        // The DOWN key hops with MOVE_UP, which raises the row: from the centre, row 3, the rabbit
        // lands on row 4.
        Host.hop(Host.DOWN);
        // paused, as by a call, and resumed: the game goes on
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        access.pauseApp();
        access.startApp();
        assertSame(game, midlet.gameScreen);
        assertEquals(4, Game.rabbit.row);
        assertEquals(2, Game.board.cellState[4][3]);
        // From column 3, row 4, RIGHT lands on the one unsolved cell, which solves level 1 and
        // loads level 2 with the rabbit back at column 3.
        solveAllBut(4, 4);
        Host.hop(Host.RIGHT);
        Host.rested();
        assertEquals(2, Game.board.levelNumber);
        assertEquals(3, Game.rabbit.column);
        assertEquals(3, Game.board.cellState[1][1]);
        assertEquals(0, Game.board.cellState[4][4]);
        // With one life, four row-raising hops from row 3 leave the 7-row board, so the rabbit
        // falls and the game ends.
        Game.rabbit.lives = 1;
        for (int i = 0; i < 4; i++)
            Host.hop(Host.DOWN);
        assertEquals(Rabbit.STATE_FALLING, Game.rabbit.state);
        Host.waitForMenu(1);
    }

    @Test
    public void aTapHopsTowardItsCellAndTheGameMenuContinuesOrRestarts() throws Exception {
        Host.play();
        // The tap is 3 columns right and 1 row up of the centre; the column distance is the
        // longer, so one hop right lands on column 4 of the same row.
        Host.tap(6, 2);
        Host.waitFor(() -> Game.rabbit.column == 4 && Game.rabbit.state == Rabbit.STATE_IDLE);
        assertEquals(3, Game.rabbit.row);
        assertEquals(2, Game.board.cellState[3][4]);
        Host.key(Host.SOFT);
        Host.waitForMenu(5);
        Host.choose(0);
        assertSame(midlet.gameScreen, Host.current());
        Host.hop(Host.UP);
        assertEquals(2, Game.rabbit.row);
        Host.key(Host.SOFT);
        Host.waitForMenu(5);
        // Item 1 starts the level again: the rabbit is back on row 3, the hopped cell is cleared
        // and no life is lost.
        Host.choose(1);
        Host.rested();
        assertEquals(3, Game.rabbit.row);
        assertEquals(0, Game.board.cellState[2][4]);
        assertEquals(3, Game.rabbit.lives);
        // levelFinished only reloads the current level number, so this reloads level 20 without
        // going to level 21.
        Game.board.levelNumber = 20;
        Game.levelFinished = true;
        Host.rested();
        assertEquals(20, Game.board.levelNumber);
        // Solving the last level counts past it to 21 and ends the run, so the main menu returns.
        solveAllBut(3, 4);
        Host.hop(Host.DOWN);
        Host.waitForMenu(1);
        assertEquals(21, Game.board.levelNumber);
    }
}
