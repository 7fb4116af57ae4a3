/*
 * Checks board rules by calling the board and rabbit updates by hand on the game's static objects,
 * while the MIDlet waits at its main menu. Each test starts on a fresh level 1, and helpers place
 * creatures and finish hops in as many updates as they take. The statics changed here, such as the
 * level flag and the random source, are put back before the test ends.
 */
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that play rests on, run on the game's own board while the MIDlet waits at its main menu. */
public class RulesTest {
    static GameBoard board;

    @BeforeClass
    public static void startHost() throws Exception {
        Host.start();
        // With no hold time, any level title drawn by drawLevel costs nothing in these tests.
        Game.TITLE_TIME = 0;
        board = Game.board;
    }

    @Before
    public void levelOne() {
        load(1);
    }

    /**
     * The rabbit is set idle after loading so that a hop acts at once, without the rest at the
     * level's start.
     */
    static void load(int level) {
        board.levelNumber = level;
        Game.rabbit.reset();
        board.loadLevel();
        Game.rabbit.state = Rabbit.STATE_IDLE;
    }

    static int[] quotas() {
        // The order here matches the kinds array of the level test, with kind 6 before kind 5.
        return new int[] {board.quotaType2, board.quotaType3, board.quotaType4, board.quotaType6, board.quotaType5,
            board.quotaType7, board.quotaType8, board.quotaType9, board.quotaType11, board.quotaType12};
    }

    /** A creature of the kind that has appeared and stands on its cell. */
    static Creature landed(int kind, int col, int row) {
        // addObject appends, so the new creature is the last one; after APPEAR_TIME updates it
        // marks its cell with its kind.
        board.addObject(kind, col, row);
        Creature creature = board.objects[board.objectCount - 1];
        for (int i = 0; i < Creature.APPEAR_TIME; i++)
            creature.update();
        assertEquals(kind, board.cellKind[row][col]);
        return creature;
    }

    /** Hops the rabbit as the game loop does, until it has landed. */
    static void hop(int move) {
        Game.rabbit.hop(move);
        // Eight updates are enough for a hop to land, as every caller relies on.
        for (int i = 0; i < 8; i++)
            Game.rabbit.update();
    }

    @Test
    public void everyLevelIsValidAndTogetherTheyShowEveryPart() {
        // The same order as quotas(), so index i names the kind whose quota is quotas()[i].
        int[] kinds = {2, 3, 4, 6, 5, 7, 8, 9, 11, 12};
        Set<Integer> modes = new HashSet<>(), stages = new HashSet<>(), spawned = new HashSet<>();
        int walls = 0;
        for (int level = 1; level <= 20; level++) {
            load(level);
            modes.add((int) board.rotationMode);
            stages.add((int) board.stageIndex);
            int sum = 0;
            int[] quotas = quotas();
            for (int i = 0; i < kinds.length; i++) {
                sum += quotas[i];
                if (quotas[i] > 0)
                    spawned.add(kinds[i]);
            }
            assertTrue(sum <= GameBoard.MAX_OBJECTS);
            assertTrue("a creature to tap beside", board.objectCount > 0);
            // every free cell is reached from the centre, where the rabbit starts
            boolean[][] seen = new boolean[7][7];
            // A flood fill from the centre over the four neighbours; if it counts every non-wall
            // cell, no free cell is cut off.
            int reached = reach(seen, 3, 3), free = 0;
            for (int r = 0; r < 7; r++)
                for (int c = 0; c < 7; c++)
                    if (board.cellState[r][c] != 3)
                        free++;
            assertEquals("level " + level, free, reached);
            walls += 49 - free;
        }
        // Across the 20 levels there must be five rotation modes, three stages and spawns of all
        // ten kinds.
        assertEquals(5, modes.size());
        assertEquals(3, stages.size());
        assertEquals(10, spawned.size());
        assertTrue(walls > 0);
    }

    static int reach(boolean[][] seen, int col, int row) {
        // Off-board, seen and wall cells add nothing; the recursion visits each of the 49 cells
        // once at most.
        if (col < 0 || row < 0 || col > 6 || row > 6 || seen[row][col] || board.cellState[row][col] == 3)
            return 0;
        seen[row][col] = true;
        return 1 + reach(seen, col + 1, row) + reach(seen, col - 1, row) + reach(seen, col, row + 1) + reach(seen, col, row - 1);
    }

    @Test
    public void creatureRecordsLoadAtTheirOffsetsAndMoveOneCell() {
        // Indexed by kind; kinds 0 and 1 create no creature here, and kind 13 has no sprite, so
        // its frame rows go unchecked.
        Sprite[] sprites = {null, null, board.kind2Sprite, board.kind3Sprite, board.kind4Sprite, board.kind5Sprite,
            board.kind6Sprite, board.kind7Sprite, board.chaserSprite, board.captureTileSprite, board.kind10OverlaySprite, board.freezeTileSprite, board.lifeTileSprite};
        // The pixel shift of one cell step in states 1 to 4, from the board projection: a column
        // changes x by 15 and y by 9, a row changes x by -8 and y by 15.
        int[][] cell = {{-15, -9}, {15, 9}, {-8, 15}, {8, -15}};
        for (int kind = 2; kind <= 13; kind++) {
            Creature creature = new Creature(kind, 1, 1);
            assertTrue(creature.moveInterval > 0);
            // State 0 must have frames but no set shift; states 1 to 4 must move exactly one cell
            // over their frames.
            for (int state = 0; state < 5; state++) {
                int dx = 0, dy = 0;
                assertTrue(creature.frameCounts[state] > 0);
                for (int i = 0; i < creature.frameCounts[state]; i++) {
                    dx += creature.dxTable[state][i];
                    dy += creature.dyTable[state][i];
                    for (int move = 1; kind < 13 && move < 5; move++)
                        assertTrue(creature.frameRows[state][i] + creature.offsetTable[move][2] < sprites[kind].frameCount);
                }
                if (state > 0)
                    assertArrayEquals("kind " + kind, cell[state - 1], new int[] {dx, dy});
            }
        }
    }

    @Test
    public void eachRotationModeStepsACellAndAFreezeTileStepsItBack() {
        // Row by mode, column by starting state. In mode 1 a landing takes 0 to 1 to 2 and stays
        // at 2, and a freeze tile steps 2 back to 1.
        int[][] step = {{2, 2, 2}, {1, 2, 2}, {2, 0, 0}, {1, 2, 1}, {1, 2, 1}};
        int[][] back = {{0, 0, 0}, {0, 0, 1}, {2, 0, 0}, {0, 2, 1}, {0, 0, 1}};
        for (byte mode = 0; mode < 5; mode++) {
            board.rotationMode = mode;
            for (byte state = 0; state < 3; state++) {
                board.cellState[1][1] = state;
                board.landOnCell(1, 1, true);
                assertEquals("mode " + mode + " state " + state, step[mode][state], board.cellState[1][1]);
                board.cellState[1][1] = state;
                board.creatureEntered(1, 1, Creature.KIND_FREEZE_TILE);
                assertEquals("mode " + mode + " state " + state, back[mode][state], board.cellState[1][1]);
            }
        }
    }

    @Test
    public void aLevelIsSolvedWhenEveryFreeCellIsAtTheLastState() {
        load(2);
        for (int r = 0; r < 7; r++)
            for (int c = 0; c < 7; c++)
                if (board.cellState[r][c] != 3)
                    board.cellState[r][c] = 2;
        // Every free cell at 2 solves the level; one cell at 1 does not.
        assertTrue(board.isSolved());
        board.cellState[2][2] = 1;
        assertFalse(board.isSolved());
        // Landing on that last cell both sets the flag and counts the level up from 2 to 3.
        board.landOnCell(2, 2, true);
        assertTrue(Game.levelFinished);
        assertEquals(3, board.levelNumber);
        // No game loop runs here to clear the flag, so the test clears it.
        Game.levelFinished = false;
    }

    /** Spawn rounds, as the game loop's ticks run them, until there are that many creatures. */
    static int roundsUntil(int creatures) {
        int rounds = 0;
        // The cap of 2000 ends the count when nothing more can spawn; 2000 returned means no
        // creature came.
        while (board.objectCount < creatures && rounds < 2000) {
            board.spawnTiles();
            rounds++;
        }
        return rounds;
    }

    @Test
    public void creaturesSpawnByTheLevelsQuotasAndDelays() {
        load(7);
        // Level 7 starts with two creatures, reserving corners 0,0 and 6,6; the third comes to the
        // centre after 63 rounds.
        assertEquals(2, board.objectCount);
        assertEquals(2, board.cellReserved[0][0]);
        assertEquals(2, board.cellReserved[6][6]);
        assertEquals(63, roundsUntil(3));
        assertEquals(8, board.cellReserved[3][3]);
        load(3);
        assertEquals(80, roundsUntil(3));
        assertEquals(12, board.cellReserved[3][3]);
        load(20);
        // Only kind 8 spawns on level 20, three times: the second after one round, the third after
        // 1023, a fourth never.
        assertArrayEquals(new int[] {0, 0, 0, 0, 0, 0, 3, 0, 0, 0}, quotas());
        assertEquals(1, roundsUntil(2));
        assertEquals(8, board.cellReserved[6][6]);
        assertEquals(1023, roundsUntil(3));
        assertEquals(8, board.cellReserved[3][3]);
        assertEquals(2000, roundsUntil(4));

        // Three corners are taken and the fourth, row 0 column 6, is reserved, so no corner tile
        // can be placed until that reservation goes.
        board.cellKind[0][0] = board.cellKind[6][6] = board.cellKind[6][0] = 1;
        board.cellReserved[0][6] = 5;
        assertFalse(board.placeCornerTile(2));
        board.cellReserved[0][6] = 0;
        assertTrue(board.placeCornerTile(2));
        assertEquals(2, board.cellKind[0][6]);
    }

    @Test
    public void landingOnATileActsByItsKind() {
        load(3);
        // Landing on kind 12 gives a life, 3 to 4, removes the tile and zeroes its quota.
        landed(12, 3, 4);
        int creatures = board.objectCount;
        hop(Rabbit.MOVE_UP);
        assertEquals(4, Game.rabbit.lives);
        assertEquals(creatures - 1, board.objectCount);
        assertEquals(0, board.quotaType12);

        // Landing on kind 9 captures the other creature; landing later on that creature's cell
        // frees it and freezes it for 400.
        Creature other = landed(2, 1, 5);
        landed(9, 3, 5);
        hop(Rabbit.MOVE_UP);
        assertTrue(other.captured);
        hop(Rabbit.MOVE_DOWN);
        board.landOnCell(1, 5, true);
        assertEquals(400, other.freezeTimer);
        assertFalse(other.captured);

        // frozen in a step before it hands its cell over: the step's target cell is free again
        Creature freezer = landed(11, 3, 5);
        // The creature is set mid-step to column 4, with that cell reserved as a stepping creature
        // would have it.
        freezer.nextColumn = 4;
        freezer.nextRow = 5;
        freezer.state = Creature.STATE_RIGHT;
        board.cellReserved[5][4] = 11;
        hop(Rabbit.MOVE_UP);
        // Landing on the freeze tile freezes it for 600, frees the target it was stepping to and
        // clears its own cell, with no harm to the rabbit.
        assertEquals(0, board.cellReserved[5][4]);
        assertEquals(600, freezer.freezeTimer);
        assertEquals(0, board.cellKind[5][3]);
        assertEquals(Rabbit.STATE_IDLE, Game.rabbit.state);
        assertEquals(4, Game.rabbit.lives);
    }

    @Test
    public void aTapHopsWithNoCreatureOnTheBoardAndAHopInPlaceLandsOnItsOwnCell() {
        Game game = GameBoard.game;
        // No creatures, yet drawObjects must still handle the tap: the cursor one column right of
        // the rabbit starts a hop right.
        board.objectCount = 0;
        game.cursorCol = 4;
        game.cursorRow = 3;
        game.pointerPressed = true;
        board.drawObjects(Game.boardX, Game.boardY);
        assertEquals(Rabbit.STATE_HOP, Game.rabbit.state);
        hop(Rabbit.MOVE_RIGHT); // the tap's hop is already under way: this only lands it
        assertEquals(4, Game.rabbit.column);
        board.cellState[3][4] = 1;
        // A hop in place keeps the cell and the facing, and still steps the cell's state, 1 to 2.
        hop(Rabbit.MOVE_STAY);
        assertEquals(4, Game.rabbit.column);
        assertEquals(3, Game.rabbit.row);
        assertEquals(Rabbit.MOVE_RIGHT, Game.rabbit.direction);
        assertEquals(Rabbit.STATE_IDLE, Game.rabbit.state);
        assertEquals(2, board.cellState[3][4]);
    }

    @Test
    public void aCollisionOrAFallCostsALifeAndTheRoundRestartsWithItsCells() {
        landed(2, 3, 4);
        // Hopping onto a creature costs a life, 3 to 2, and removes it.
        hop(Rabbit.MOVE_UP);
        assertEquals(Rabbit.STATE_HIT, Game.rabbit.state);
        assertEquals(2, Game.rabbit.lives);
        assertNull(board.findObjectAt(3, 4));

        board.cellState[0][0] = 2;
        // After 20 updates the round restarts: cell states stay as they were and the corner is
        // reserved again.
        for (int i = 0; i < 20; i++)
            Game.rabbit.update();
        assertEquals(Rabbit.STATE_RESTING, Game.rabbit.state);
        assertEquals(2, board.cellState[0][0]);
        assertEquals(2, board.cellReserved[0][0]);

        Creature creature = landed(2, 3, 2);
        creature.nextColumn = 3;
        creature.nextRow = 3;
        creature.state = Creature.STATE_DOWN;
        // Nine updates finish the step from row 2 onto the rabbit's cell, which also costs a life.
        for (int i = 0; i < 9; i++)
            creature.update();
        assertEquals(3, creature.row);
        assertEquals(1, Game.rabbit.lives);

        load(2);
        Game.rabbit.lives = 1;
        Game.rabbit.row = 0;
        // From row 0 the row-lowering hop leaves the board, so with one life the rabbit falls and
        // the game ends.
        hop(Rabbit.MOVE_DOWN);
        assertEquals(Rabbit.STATE_FALLING, Game.rabbit.state);
        Object menu = Rabbitator.instance.menuList;
        for (int i = 0; i < 20; i++)
            Game.rabbit.update();
        // The game over builds a new main menu list and sets state 1.
        assertNotSame(menu, Rabbitator.instance.menuList);
        assertEquals(1, Rabbitator.instance.state);
    }

    @Test
    public void theChaserHeadsForTheRabbitAndLandingOnItCostsALife() {
        Random random = Game.random;
        // every draw 0: the chaser steps along the rows toward the rabbit
        Game.random = new Random() {
            public int nextInt() {
                return 0;
            }
        };
        Creature chaser = landed(8, 3, 1);
        // The tick cap ends the loop if the chaser never reaches the rabbit.
        for (int tick = 0; tick < 400 && Game.rabbit.state == Rabbit.STATE_IDLE; tick++)
            chaser.update();
        // The random source is put back before the assertions, so a failure does not leave the
        // stub in place.
        Game.random = random;
        assertEquals(3, chaser.row);
        assertEquals(Rabbit.STATE_HIT, Game.rabbit.state);
        assertEquals(2, Game.rabbit.lives);
    }

    @Test
    public void soundsPlayOnlyWithTheOptionOnAndAHigherPriorityCutsIn() throws Exception {
        SoundPlayer sound = Game.sound;
        sound.stopPlayback();
        Rabbitator.optionFlags[0] = false;
        // With the option off a play leaves the player ready.
        sound.playSoundFull(4);
        assertTrue(sound.isReady());
        Rabbitator.optionFlags[0] = true;
        sound.playSoundFull(0);
        assertFalse(sound.isReady());
        long start = System.currentTimeMillis();
        // Sound 3 replaces the playing sound 0 and must end within 600 ms.
        sound.playSoundFull(3);
        Host.waitFor(sound::isReady);
        assertTrue(System.currentTimeMillis() - start < 600);
        sound.playSoundFull(4);
        // Asked after sound 4, sound 3 does not cut it off, so the player is still busy 600 ms
        // later.
        sound.playSoundFull(3);
        Thread.sleep(600);
        assertFalse(sound.isReady());
    }
}
