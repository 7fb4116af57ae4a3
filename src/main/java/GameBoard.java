/*
 * Holds the 7x7 puzzle board for one level: a paint state and an occupant kind for each cell, plus
 * a packed array of creatures. loadLevel reads a 41-byte record from the "/lv" resource to set
 * walls, colours and spawn quotas and delays, then spawnTiles fills corner and center cells with
 * creatures. Each tick spawns pending creatures and updates all of them. landOnCell reacts to
 * whatever occupies the target cell, advances the cell's state according to rotationMode and, once
 * isSolved holds, bumps levelNumber and flags the level finished. The static game field and
 * Game.rabbit must be set before ticking, drawing or loading.
 */
import java.io.InputStream;

public class GameBoard {
	/**
	 * Capacity of objects; addObject must not be called once objectCount equals this.
	 */
	public static final int MAX_OBJECTS = 20;
    public static Game game;
    /**
     * Paint progress per cell, indexed [row][col]: 0, 1 or 2 for floor and 3 for a wall; a level
     * is solved once every cell is 2 or 3.
     */
    byte[][] cellState = new byte[7][7];
    /**
     * Kind of the creature occupying each cell, 0 when empty and 1 under a wall, so spawning never
     * places a creature on a wall.
     */
    byte[][] cellKind = new byte[7][7];
    /**
     * A nonzero value marks a cell that placeCornerTile and placeCenterTile must skip; loading and
     * resetting clear it.
     */
    byte[][] cellReserved = new byte[7][7];
    Sprite cellEdgeSprite;
    Sprite wallSprite;
    Sprite otherStageWallSprite;
    /**
     * wallSprite points at one of these two, chosen in loadLevel by stageIndex, where 0 picks the
     * first-stage one.
     */
    Sprite firstStageWallSprite;

    Sprite appearSprite;
    Sprite kind7Sprite;
    Sprite kind5Sprite;
    Sprite kind6Sprite;
    Sprite captureTileSprite;
    Sprite kind10Sprite;
    Sprite kind3Sprite;
    Sprite chaserSprite;
    Sprite freezeTileSprite;
    Sprite lifeTileSprite;
    Sprite kind4Sprite;
    Sprite kind2Sprite;
    Sprite kind10OverlaySprite;
    int hintCount;
    int levelTimer;
    int cursorRow;

    int hintUsed;
    int objectCount;
    int levelNumber;
    /**
     * Live creatures fill slots 0 to objectCount-1 with no gaps; removeObject shifts later entries
     * down to keep it so.
     */
    Creature[] objects = new Creature[MAX_OBJECTS];
    Creature selector;
    Rabbit rabbit;

    /**
     * Selects the font, the fall and wall sprites and the "b1", "b2", ... board image; it is read
     * from each level record.
     */
    byte stageIndex = 0;
    /**
     * Chooses how landOnCell and creatureEntered step a cell through states 0, 1 and 2 (modes 0 to
     * 4).
     */
    byte rotationMode = 0;
    /**
     * Each colour is unpacked from four file bytes by reverseInt(bytesToInt(...)).
     */
    int  firstColor;
    int  middleColor;
    int  lastColor;
    /**
     * Spawn limit per kind for the current level; the matching spawned counter records how many
     * have been placed so far.
     */
    byte quotaType2;
    int  delayType2;
    byte quotaType3;
    int  delayType3;
    byte quotaType4;
    int  delayType4;
    byte quotaType6;
    int  delayType6;
    byte quotaType5;
    int  delayType5;
    byte quotaType7;
    int  delayType7;
    byte quotaType8;
    int  delayType8;
    byte quotaType9;
    int  delayType9;
    byte quotaType11;
    int  delayType11;
    byte quotaType12;
    int  delayType12;
    /**
     * Ticks since the last center placement of kinds 8, 9, 11 and 12, compared with the matching
     * delay in spawnTiles.
     */
    int  ticksSinceType8;   
    int  ticksSinceType9;   
    int  ticksSinceType11;   
    int  ticksSinceType12;   
    /**
     * File values of the kind 9 and kind 12 quotas, kept because consuming those tiles lowers the
     * live quota and resetBoard must restore it.
     */
    int  initialQuota9;   
    int  initialQuota12;   
    byte spawnedType2;
    byte spawnedType3;
    byte spawnedType4;
    byte spawnedType6;
    byte spawnedType5;
    byte spawnedType7;
    byte spawnedType8;
    byte spawnedType9;
    byte spawnedType11;
    byte spawnedType12;
    /**
     * Stage whose board image is loaded; -1 makes the first loadLevel load one.
     */
    int  lastLoadedIndex = -1;
    
   
    public GameBoard() {
        System.gc();
        this.objectCount = 0;
        this.levelNumber = 1;
     
        
        this.selector = new Creature(10, 0, 0);
        
        this.cellEdgeSprite =new Sprite("e", 1);
        this.otherStageWallSprite =new Sprite("h", 1);
        this.firstStageWallSprite =new Sprite("s", 1);
       
        // Walls use the non-first-stage sprite until loadLevel picks one by stage.
        this.wallSprite = this.otherStageWallSprite;
        this.appearSprite =new Sprite("f", 6);
        this.lifeTileSprite =new Sprite("l", 4);
        this.kind10Sprite =new Sprite("ch", 1);
        this.kind10OverlaySprite =new Sprite("sm", 3);
        System.gc();
       
        this.kind7Sprite =new Sprite("b", 4); 
        this.kind5Sprite =new Sprite("bm", 4); 
        this.kind6Sprite =new Sprite("c", 4);
        this.captureTileSprite =new Sprite("cr", 4); 
        this.kind3Sprite =new Sprite("cl", 3);
        this.chaserSprite =new Sprite("d", 8);
        this.freezeTileSprite =new Sprite("j", 4);
        this.kind4Sprite =new Sprite("sn", 4);
        this.kind2Sprite =new Sprite("w", 4);
        this.rabbit = new Rabbit();
    }

    /**
     * Drops every creature and resets levelNumber to 1, so the next loadLevel reads the first
     * record; the cell arrays are left as they are.
     */
    void clearLevel() {
        for (int i = 0; i < this.objectCount; i++) {
            this.objects[i] = null;
        }
        System.gc();
        this.objectCount = 0;
        this.levelNumber = 1;
    }

    /**
     * Appends at slot objectCount without touching cellKind; callers that need the cell marked,
     * such as the tile placers, set cellKind themselves. The caller must keep objectCount below
     * MAX_OBJECTS.
     */
    public void addObject(int kind, int col, int row) {
        this.objects[this.objectCount] = new Creature(kind, col, row);
        this.objectCount++;
    }

    /**
     * Removes only the first creature found at the cell. Later creatures shift down one slot to
     * keep the array packed, the freed last slot is nulled and the cell's kind is cleared. With no
     * match, nothing changes.
     */
    public void removeObject(int col, int row) {
        for (int idx = 0; idx < this.objectCount; idx++) {
            if ((this.objects[idx].column == col) && (this.objects[idx].row == row)) {
                for (int shift = idx; shift < this.objectCount - 1; shift++) {
                    this.objects[shift] = this.objects[shift + 1];
                }
                System.gc();
                this.objectCount--;
                this.objects[this.objectCount] = null;
                System.gc();
                this.cellKind[row][col] = 0;
                return;
            }
        }
    }

    /**
     * Freezes the first creature at the cell for duration and clears the cell's kind, so
     * landOnCell no longer treats that cell as holding a tile.
     */
    public void freezeObjectAt(int col, int row, int duration) {
        for (int idx = 0; idx < this.objectCount; idx++) {
            if ((this.objects[idx].column == col) && (this.objects[idx].row == row)) {
                this.objects[idx].freeze(duration);
                this.cellKind[row][col] = 0;
                return;
            }
        }
    }

    public void tick() {
        // Nothing moves while the rabbit is missing, hit or falling, or outside levels 1 to 20.
        if ((Game.rabbit == null) || (Game.rabbit.state == Rabbit.STATE_HIT)
                || (Game.rabbit.state == Rabbit.STATE_FALLING)) {
            return;
        }
        if ((this.levelNumber < 1) || (this.levelNumber > 20)) {
            return;
        }
        // Spawning runs before the updates, so a creature placed this tick is also updated this
        // tick.
        spawnTiles();
       
        for (int i = 0; i < this.objectCount; i++) {
            this.objects[i].update();
        }
    }

    /**
     * Walks the cells in row-major order, so on each cell its creatures are drawn before the
     * rabbit, and later rows draw over earlier ones. A rabbit whose position matches no cell is
     * still drawn once, after the loop. Any exception is caught and printed, so a failed frame
     * does not stop the game.
     */
    public void drawObjects(int x, int y) {
        try {
            int rabbitDrawn = 0;
            for (int row = 0; row < 7; row++) {
                for (int col = 0; col < 7; col++) {
                    // The pointer is handled from inside the draw loop, once, at the cursor cell.
                    if ((game.pointerPressed) && (game.cursorCol == col) && (game.cursorRow == row)) {
                        game.handlePointer();
                    }
                    for (int idx = 0; idx < this.objectCount; idx++) {
                        if ((this.objects[idx].column != col) || (this.objects[idx].row != row)) continue;
                        this.objects[idx].draw();
                    }
                    if ((Game.rabbit.column == col) && (Game.rabbit.row == row)) {
                        Game.rabbit.drawRabbit();
                        rabbitDrawn = 1;
                    }
                }
            }
            if (rabbitDrawn == 0) {
                Game.rabbit.drawRabbit();
            }
        } catch (Exception ex) {
            System.out.println("error obj draw ".concat(String.valueOf(ex)));
        }
    }

    /**
     * Takes a creature's cell and kind. Only kind 11 changes the cell state. For any kind,
     * landOnCell runs again when the rabbit stands on that cell, so the rabbit meets the arriving
     * creature.
     */
    public void creatureEntered(int col, int row, int kind) {
        // A freeze tile (kind 11) steps the cell's state back, undoing what landOnCell would set for
        // the same rotationMode.
        if (kind == Creature.KIND_FREEZE_TILE) {
            if (this.rotationMode == 0) {
                this.cellState[row][col] = 0;
                game.boardSprite.drawCellAt(col, row);
            }
            else if (this.rotationMode == 1) {
                // These are two separate tests. A 1 becomes 0 and stops there, because the second
                // test then sees 0; a 2 becomes 1.
                if (this.cellState[row][col] == 1) {
                    this.cellState[row][col] = 0;
                }
                if (this.cellState[row][col] == 2) {
                    this.cellState[row][col] = 1;
                }
                game.boardSprite.drawCellAt(col, row);
            }
            else if (this.rotationMode == 2) {
                if (this.cellState[row][col] == 0) {
                    this.cellState[row][col] = 2;
                }
                else {
                    this.cellState[row][col] = 0;
                }
                game.boardSprite.drawCellAt(col, row);
            }
            else if (this.rotationMode == 3) {
                // In mode 3, states 1 and 2 swap and 0 is left alone.
                if (this.cellState[row][col] == 2) {
                    this.cellState[row][col] = 1;
                }
                else if (this.cellState[row][col] == 1) {
                    this.cellState[row][col] = 2;
                }
                game.boardSprite.drawCellAt(col, row);
            }
            else if (this.rotationMode == 4) {
                if (this.cellState[row][col] == 1) {
                    this.cellState[row][col] = 0;
                }
                if (this.cellState[row][col] == 2) {
                    this.cellState[row][col] = 1;
                }
                game.boardSprite.drawCellAt(col, row);
            }
        }
        // If the rabbit stands on the cell, the cell is landed on as by a hop, without applying a
        // state change.
        if ((col == Game.rabbit.column) && (row == Game.rabbit.row)) {
            landOnCell(col, row, false);
        }
    }

    /**
     * Linear search that returns the first creature at the cell, or null when the cell is empty.
     */
    Creature findObjectAt(int col, int row) {
        for (int idx = 0; idx < this.objectCount; idx++) {
            if ((this.objects[idx].column == col) && (this.objects[idx].row == row)) {
                return this.objects[idx];
            }
        }
        return null;
    }

    /**
     * Moving off the 7x7 board or onto a wall ends the round with a fall.
     */
    public void landOnCell(int col, int row, boolean apply) {
        // Bounds are tested before cellState is indexed, so an off-board cell never reaches the
        // array. apply is false when creatureEntered calls this, so the occupant is handled but
        // the cell keeps its state.
        if ((col < 0) || (col > 6) || (row < 0) || (row > 6) || (this.cellState[row][col] == 3)) {
            Game.rabbit.startEnding(true);
            return;
        }
        // A captured creature is frozen for 400 ticks and the move goes on. A creature that is
        // already frozen (freezeTimer not 0) is ignored.
        Creature obj = findObjectAt(col, row);
        if ((obj != null) && (obj.captured)) {
            obj.freeze(400);
        } else if ((obj != null) && (obj.freezeTimer == 0)) {
            // Only an unfrozen object on a kind 0, 9, 11 or 12 cell lets the move go on; any other
            // kind ends the round with a hit.
            if ((this.cellKind[row][col] != 0) && (this.cellKind[row][col] != Creature.KIND_FREEZE_TILE)
                    && (this.cellKind[row][col] != Creature.KIND_LIFE_TILE)
                    && (this.cellKind[row][col] != Creature.KIND_CAPTURE_TILE)) {
                Game.rabbit.startEnding(false);
                return;
            }
            // removeObject clears cellKind, so once a life tile is taken the capture and freeze
            // tests below see 0 and cannot also fire. Lowering both the quota and the spawned
            // count keeps their gap, yet the consumed tile still counts: quota 2 with one placed
            // becomes quota 1 and spawned 0, allowing only one more.
            if (this.cellKind[row][col] == Creature.KIND_LIFE_TILE) {
                this.quotaType12--;
                this.spawnedType12--;
                removeObject(col, row);
                Game.rabbit.lives++;
                Game.sound.playSoundFull(3);
            }
            if (this.cellKind[row][col] == Creature.KIND_CAPTURE_TILE) {
                this.quotaType9--;
                this.spawnedType9--;
                removeObject(col, row);
                Game.sound.playSoundFull(3);
                // Marks every remaining creature captured; a later landing on any of them freezes
                // it instead of ending the round.
                for (int i = 0; i < this.objectCount; i++) {
                    this.objects[i].capture();
                }
            }
            // freezeObjectAt freezes the tile creature itself for 600 ticks and clears its kind,
            // so the tile acts only once.
            if (this.cellKind[row][col] == Creature.KIND_FREEZE_TILE) {
                freezeObjectAt(col, row, 600);
                Game.sound.playSoundFull(3);
            }
        }
        // Mode 0 turns any floor cell to 2 in one landing. Mode 1 goes 0, 1, 2 and stays at 2.
        // Mode 2 toggles between 0 and 2. Modes 3 and 4 go 0, 1, 2 and then back to 1, so landing
        // again on a finished cell undoes it.
        if (apply) {
            if (this.rotationMode == 0) {
                this.cellState[row][col] = 2;
                game.boardSprite.drawCellAt(col, row);
            }
            else if (this.rotationMode == 1) {
                if (this.cellState[row][col] == 0) {
                    this.cellState[row][col] = 1;
                    game.boardSprite.drawCellAt(col, row);
                }
                else {
                    this.cellState[row][col] = 2;
                    game.boardSprite.drawCellAt(col, row);
                }
            }
            else if (this.rotationMode == 2) {
                if (this.cellState[row][col] == 0) {
                    this.cellState[row][col] = 2;
                    game.boardSprite.drawCellAt(col, row);
                }
                else {
                    this.cellState[row][col] = 0;
                    game.boardSprite.drawCellAt(col, row);
                }
            }
            else if ((this.rotationMode == 3) || (this.rotationMode == 4)) {
                if (this.cellState[row][col] == 1) {
                    this.cellState[row][col] = 2;
                    game.boardSprite.drawCellAt(col, row);
                }
                else {
                    this.cellState[row][col] = 1;
                    game.boardSprite.drawCellAt(col, row);
                }
            }
        }
        // Reached only when the landing did not end the round, because the wall and hit branches
        // return first.
        if (isSolved()) {
            this.levelNumber++;
            Game.nextState = 5;
            Game.levelFinished = true;
        }
    }

    /**
     * Tries the four corners in a fixed order, placing in the first one that is empty and
     * unreserved: row 0 col 0, row 6 col 6, row 6 col 0, then row 0 col 6. cellKind is indexed
     * [row][col], while addObject takes the column first. Returns false when all four are taken.
     */
    public boolean placeCornerTile(int type) {
        if ((this.cellKind[0][0] == 0) && (this.cellReserved[0][0] == 0)) {
            addObject(type, 0, 0);
            this.cellKind[0][0] = (byte) type;
            return true;
        }
        if ((this.cellKind[6][6] == 0) && (this.cellReserved[6][6] == 0)) {
            addObject(type, 6, 6);
            this.cellKind[6][6] = (byte) type;
            return true;
        }
        if ((this.cellKind[6][0] == 0) && (this.cellReserved[6][0] == 0)) {
            addObject(type, 0, 6);
            this.cellKind[6][0] = (byte) type;
            return true;
        }
        if ((this.cellKind[0][6] == 0) && (this.cellReserved[0][6] == 0)) {
            addObject(type, 6, 0);
            this.cellKind[0][6] = (byte) type;
            return true;
        }
        return false;
    }

    /**
     * Uses only cell (3,3) and returns false while it is occupied, so at most one center tile
     * exists at a time.
     */
    boolean placeCenterTile(int type) {
        if ((this.cellKind[3][3] == 0) && (this.cellReserved[3][3] == 0)) {
            addObject(type, 3, 3);
            this.cellKind[3][3] = (byte) type;
            return true;
        }
        return false;
    }

    public void refreshObjects() {
        for (int i = 0; i < this.objectCount; i++) {
            this.objects[i].reset();
        }
    }

    /**
     * Called on every tick and after loading or resetting. Corner kinds 2, 3, 4, 6, 5 and 7 are
     * placed in that order, with no delay, until each quota is met or the corners are full, so
     * earlier kinds win corners. Center kinds 8, 9, 11 and 12 share (3,3) and are tried in that
     * order, each gated by its own tick counter.
     */
    public void spawnTiles() {
        // Level 20 ignores the quotas. Two kind 8 creatures take corners, then a third goes to the
        // center once ticksSinceType8 reaches delayType8 (1024 from loadLevel); spawnedType8 is
        // then 3 and nothing more spawns.
        if (this.levelNumber == 20) {
            if ((this.spawnedType8 < 2) && (placeCornerTile(8))) {
                this.spawnedType8++;
            }
            if ((this.spawnedType8 == 2) && (this.ticksSinceType8 >= this.delayType8) && (placeCenterTile(8))) {
                this.ticksSinceType8 = 0;
                this.spawnedType8++;
            }
            this.ticksSinceType8++;
            return;
        }
        while ((this.spawnedType2 < this.quotaType2) && (placeCornerTile(2))) {
            this.spawnedType2++;
        }
        while ((this.spawnedType3 < this.quotaType3) && (placeCornerTile(3))) {
            this.spawnedType3++;
        }
        while ((this.spawnedType4 < this.quotaType4) && (placeCornerTile(4))) {
            this.spawnedType4++;
        }
        while ((this.spawnedType6 < this.quotaType6) && (placeCornerTile(6))) {
            this.spawnedType6++;
        }
        while ((this.spawnedType5 < this.quotaType5) && (placeCornerTile(5))) {
            this.spawnedType5++;
        }
        while ((this.spawnedType7 < this.quotaType7) && (placeCornerTile(7))) {
            this.spawnedType7++;
        }
        // Each counter advances before its test and resets only on placement. With a delay of 16,
        // kind 8 spawns on the 16th call after its last placement, while kinds 11 and 12 use a
        // strict compare and need the 17th. A kind that finds the center busy keeps counting and
        // spawns as soon as the center frees.
        this.ticksSinceType8++;
        if ((this.spawnedType8 < this.quotaType8) && (this.ticksSinceType8 >= this.delayType8) && (placeCenterTile(8))) {
            this.spawnedType8++;
            this.ticksSinceType8 = 0;
        }
        this.ticksSinceType9++;
        if ((this.spawnedType9 < this.quotaType9) && (this.ticksSinceType9 >= this.delayType9) && (placeCenterTile(9))) {
            this.spawnedType9++;
            this.ticksSinceType9 = 0;
        }
        this.ticksSinceType11++;
        if ((this.spawnedType11 < this.quotaType11) && (this.ticksSinceType11 > this.delayType11) && (placeCenterTile(11))) {
            this.spawnedType11++;
            this.ticksSinceType11 = 0;
        }
        this.ticksSinceType12++;
        if ((this.spawnedType12 < this.quotaType12) && (this.ticksSinceType12 > this.delayType12) && (placeCenterTile(12))) {
            this.spawnedType12++;
            this.ticksSinceType12 = 0;
        }
    }

    /**
     * Restarts the current level without re-reading the file. Creatures and reservations are
     * removed, walls get kind 1 again, spawn counters and timers return to 0, and the kind 9 and
     * 12 quotas go back to their file values. cellState is kept, so painted progress survives.
     */
    public void resetBoard() {
        for (int i = 0; i < this.objectCount; i++) {
            this.objects[i] = null;
            System.gc();
        }
        this.objectCount = 0;
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 7; col++) {
                this.cellKind[row][col] = 0;
                this.cellReserved[row][col] = 0;
                if (this.cellState[row][col] == 3) {
                    this.cellKind[row][col] = 1;
                }
            }
        }
        this.spawnedType2 = 0;
        this.spawnedType3 = 0;
        this.spawnedType4 = 0;
        this.spawnedType6 = 0;
        this.spawnedType5 = 0;
        this.spawnedType7 = 0;
        this.spawnedType8 = 0;
        this.spawnedType9 = 0;
        this.spawnedType11 = 0;
        this.spawnedType12 = 0;
        this.quotaType12 = (byte) this.initialQuota12;
        this.quotaType9 = (byte) this.initialQuota9;
        this.ticksSinceType8 = 0;
        this.ticksSinceType9 = 0;
        this.ticksSinceType11 = 0;
        this.ticksSinceType12 = 0;
        // Spawning comes before the refresh so that the new creatures are reset too.
        spawnTiles();
        refreshObjects();
    }

    /**
     * Reads four bytes little-endian as unsigned values; for a negative byte, (b & 0x7F) + 128
     * equals b & 0xFF. Example: bytes 0x01, 0x02, 0, 0 give 0x0201 = 513. The array must hold at
     * least four bytes.
     */
    static int bytesToInt(byte[] bytes) {
        int[] parts = {0, 0, 0, 0};
        for (int i = 0; i < 4; i++) {
            if (bytes[i] < 0) {
                parts[i] = (bytes[i] & 0x7F) + 128;
            } else {
                parts[i] = bytes[i];
            }
        }
        return (parts[3] << 24) | (parts[2] << 16) | (parts[1] << 8) | parts[0];
    }

    /**
     * Drops the top byte and reverses the order of the other three. Example: 0x00332211 shifts to
     * 0x33221100, whose reversed bytes give 0x00112233. Combined with bytesToInt, file bytes 11 22
     * 33 xx become 0x112233.
     */
    int reverseInt(int value) {
        int shifted = value << 8;
        int[] parts = {(shifted >> 24) & 0xFF, (shifted >> 16) & 0xFF, (shifted >> 8) & 0xFF, shifted & 0xFF};
        return (parts[3] << 24) | (parts[2] << 16) | (parts[1] << 8) | parts[0];
    }

    /**
     * Clears the creatures, reads the record, then resets the spawn counters and spawns. The stage
     * visuals are set afterwards even when reading throws, because the catch is empty.
     */
    public void loadLevel() {
        game.updateTimers();
        // The bonus is armed when Game.randomInt(100) returns more than 70.
        if (Game.randomInt(100) > 70) {
            game.bonusReady = true;
        }
        // Past level 20, control passes to game.nextLevel and no record is read.
        if (this.levelNumber > 20) {
            game.nextLevel();
            return;
        }
        for (int i = 0; i < this.objectCount; i++) {
            this.objects[i] = null;
            System.gc();
        }
        this.objectCount = 0;
        try {
            byte[] buf = new byte[4];
            InputStream levelStream = getClass().getResourceAsStream("/lv");
            // skip the 41-byte records of the preceding levels
            for (int i = 1; i < this.levelNumber; i++) {
                for (int j = 0; j < 41; j++) {
                    levelStream.read();
                }
            }
            // Each of the 7 grid bytes holds one row, most significant bit first for column 0, and
            // the lowest bit is unused. A set bit makes a wall (state 3); for example, 0x82 walls
            // columns 0 and 6.
            for (int row = 0; row < 7; row++) {
                byte bits = (byte) levelStream.read();
                for (int col = 0; col < 7; col++) {
                    if ((bits & 0x80) != 0) {
                        this.cellState[row][col] = 3;
                    } else {
                        this.cellState[row][col] = 0;
                    }
                    bits = (byte) (bits << 1);
                }
            }
            // Walls get kind 1 so that no spawn lands on them.
            for (int row = 0; row < 7; row++) {
                for (int col = 0; col < 7; col++) {
                    this.cellKind[row][col] = 0;
                    this.cellReserved[row][col] = 0;
                    if (this.cellState[row][col] == 3) {
                        this.cellKind[row][col] = 1;
                    }
                }
            }
            // After the grid, the record holds a stage byte, a rotation byte, three 4-byte colours
            // and ten quota/delay byte pairs: 7 + 2 + 12 + 20 = 41 bytes.
            this.stageIndex = (byte) levelStream.read();
            this.rotationMode = (byte) levelStream.read();
            levelStream.read(buf);
            this.firstColor = reverseInt(bytesToInt(buf));
            levelStream.read(buf);
            this.middleColor = reverseInt(bytesToInt(buf));
            levelStream.read(buf);
            this.lastColor = reverseInt(bytesToInt(buf));
            // Delays are stored in units of 8 ticks and read as signed bytes, so a stored 3 gives
            // 24 ticks.
            this.quotaType2 = (byte) levelStream.read();
            this.delayType2 = (((byte) levelStream.read()) * 8);
            this.quotaType3 = (byte) levelStream.read();
            this.delayType3 = (((byte) levelStream.read()) * 8);
            this.quotaType4 = (byte) levelStream.read();
            this.delayType4 = (((byte) levelStream.read()) * 8);
            this.quotaType6 = (byte) levelStream.read();
            this.delayType6 = (((byte) levelStream.read()) * 8);
            this.quotaType5 = (byte) levelStream.read();
            this.delayType5 = (((byte) levelStream.read()) * 8);
            this.quotaType7 = (byte) levelStream.read();
            this.delayType7 = (((byte) levelStream.read()) * 8);
            this.quotaType8 = (byte) levelStream.read();
            this.delayType8 = (((byte) levelStream.read()) * 8);
            this.quotaType9 = (byte) levelStream.read();
            this.delayType9 = (((byte) levelStream.read()) * 8);
            this.quotaType11 = (byte) levelStream.read();
            this.delayType11 = (((byte) levelStream.read()) * 8);
            this.quotaType12 = (byte) levelStream.read();
            this.delayType12 = (((byte) levelStream.read()) * 8);
            // These are saved before the level 20 override zeroes the live quotas.
            this.initialQuota9 = this.quotaType9;
            this.initialQuota12 = this.quotaType12;
            // Level 20 keeps only kind 8, with a quota of three and a delay of 1024 ticks, to
            // match the special branch in spawnTiles.
            if (this.levelNumber == 20) {
                this.quotaType2 = 0;
                this.delayType2 = 0;
                this.quotaType3 = 0;
                this.delayType3 = 0;
                this.quotaType4 = 0;
                this.delayType4 = 0;
                this.quotaType6 = 0;
                this.delayType6 = 0;
                this.quotaType5 = 0;
                this.delayType5 = 0;
                this.quotaType7 = 0;
                this.delayType7 = 0;
                this.quotaType9 = 0;
                this.delayType9 = 0;
                this.quotaType11 = 0;
                this.delayType11 = 0;
                this.quotaType12 = 0;
                this.delayType12 = 0;
                this.quotaType8 = 3;
                this.delayType8 = 1024;
            }
            levelStream.close();
            System.gc();
            Game.rabbit.startRest();
            this.spawnedType2 = 0;
            this.spawnedType3 = 0;
            this.spawnedType4 = 0;
            this.spawnedType6 = 0;
            this.spawnedType5 = 0;
            this.spawnedType7 = 0;
            this.spawnedType8 = 0;
            this.spawnedType9 = 0;
            this.spawnedType11 = 0;
            this.spawnedType12 = 0;
            this.ticksSinceType8 = 0;
            this.ticksSinceType9 = 0;
            this.ticksSinceType11 = 0;
            this.ticksSinceType12 = 0;
            spawnTiles();
            refreshObjects();
        } catch (Exception e) {}
        game.scoreDisplay.selectFont(this.stageIndex);
        if (this.stageIndex == 0) {
            Game.rabbit.fallSprite = Game.rabbit.firstStageFallSprite;
            this.wallSprite = this.firstStageWallSprite;
        }
        else {
            Game.rabbit.fallSprite = Game.rabbit.otherStageFallSprite;
            this.wallSprite = this.otherStageWallSprite;
        }
        // The board image is reloaded only when the stage changes. The old image is nulled first,
        // so both are not held at once.
        if (this.stageIndex != this.lastLoadedIndex) {
            game.boardSprite = null;
            System.gc();
            game.boardSprite = new Sprite("b".concat(String.valueOf(this.stageIndex + 1)));
            System.gc();
            this.lastLoadedIndex = this.stageIndex;
        }
        game.drawLevel();
        game.boardSprite.drawBoard();
        game.refresh();
    }

    void onEnter() {}

    void onExit() {}

    /**
     * Walls count as done; a single cell in state 0 or 1 keeps the level unsolved.
     */
    public boolean isSolved() {
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 7; col++) {
                if ((this.cellState[row][col] != 3) && (this.cellState[row][col] != 2)) {
                    return false;
                }
            }
        }
        return true;
    }
}
