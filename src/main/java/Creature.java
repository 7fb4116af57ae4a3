/*
 * Models one creature on a 7 by 7 grid of cells, held in the shared Game.board.cellKind and
 * cellReserved arrays, and animates it between cells. The constructor reads the kind's animation
 * tables from the /an resource. Kinds other than 10 and 13 also reserve their start cell and begin
 * appearing. Each update() call advances timers and animation. While idle, a pick method chooses
 * and reserves a free neighbouring cell, and the step animation then moves the creature there,
 * handing the cell over halfway. draw() renders the state that update() left, while freeze() and
 * capture() suspend normal behaviour for a number of update ticks.
 */
import java.io.InputStream;

class Creature 
{
	/**
	 * Direction chosen by the last pick. Each component is -1, 0 or 1, with at most one nonzero,
	 * and update clears both before every pick.
	 */
	private int deltaX = 0;
	private int deltaY = 0; 
	
	/**
	 * Kind values also select the record in the /an resource: kind n uses the record at position n
	 * - 2, so kind 2 is the first.
	 */
	public static final int KIND_2 = 2;
	public static final int KIND_3 = 3;
	public static final int KIND_4 = 4;
	public static final int KIND_5 = 5;
	public static final int KIND_6 = 6;
	public static final int KIND_7 = 7;
	public static final int KIND_CHASER = 8;
	public static final int KIND_CAPTURE_TILE = 9;
	public static final int KIND_10 = 10;
	public static final int KIND_FREEZE_TILE = 11;
	public static final int KIND_LIFE_TILE = 12;
	public static final int KIND_13 = 13;
	
	/**
	 * Static, so every creature reads and writes the same value. The constructor sets it to 30,
	 * and the idle branch of update sets it to the calling creature's moveInterval just before a
	 * pick method reloads moveDelay from it.
	 */
	public static int MOVE_DELAY = 50;
	public static int APPEAR_TIME = 12;
	public static int CAPTURE_TIME = 100;
	
	/**
	 * States 1 to 4 match the step direction set in update: LEFT for deltaX -1, RIGHT for deltaX
	 * 1, DOWN for deltaY 1 and UP for deltaY -1.
	 */
	public static final int STATE_IDLE = 0;
	public static final int STATE_LEFT = 1;
	public static final int STATE_RIGHT = 2;
	public static final int STATE_DOWN = 3;
	public static final int STATE_UP = 4;
	public static final int STATE_APPEARING = 5;

	public int kind = 0;
	public int state = STATE_IDLE;
	int column;
	int row;
	int frameOffset;
	/**
	 * Target cell of the pending or current step, reserved in cellReserved by a pick method until
	 * the halfway handover.
	 */
	int nextColumn;
	int nextRow;
	int pixelX;
	int pixelY;
	int frame;
	int spareA;
	int spareB;
	
	/**
	 * tickCounter makes the animation advance one frame every third update call; stateTimer counts
	 * down the appearing state.
	 */
	int tickCounter;
	int stateTimer;
	
	/**
	 * Countdown of idle ticks between pick attempts. A pick method only chooses a cell when this
	 * reaches zero, then reloads it from MOVE_DELAY.
	 */
	int moveDelay;
	int frameIndex;

	byte frameCounts[]; 
	byte frameRows[][];
	/**
	 * Per state and frame, these hold the sprite frame to show and the pixel deltas added to
	 * pixelX and pixelY. For each state, offsetTable holds the x and y drawing offsets and, in
	 * index 2, the frameOffset used while stepping.
	 */
	byte dxTable[][];
	byte dyTable[][];
	byte offsetTable[][]; 
	/**
	 * Idle ticks between moves, read from the kind's record; it stays 30 if loading fails before
	 * it is read.
	 */
	int moveInterval = 30;
	boolean captured;
	int captureTimer;

	int spareC;
	int spareD;
	/**
	 * Update ticks left while frozen. Above zero, draw shows nothing and update only counts it
	 * down.
	 */
	int freezeTimer = 0;
	
	
	public Creature(int creatureKind, int startColumn, int startRow) 
	{
		frameOffset = 0;
		captured = false;
		spareB = 0;
		spareA = 0;
		// Resets the shared MOVE_DELAY for every creature, not only this one.
		MOVE_DELAY = 30;
		moveDelay = MOVE_DELAY;
		tickCounter = 0;
		
		kind = creatureKind;
		// kind must be set first, since loadData uses it to skip the earlier records.
		loadData();

		column = startColumn;
		row = startRow;
		// Kinds 10 and 13 start idle without reserving a cell, and update never picks moves for
		// them.
		if (kind == KIND_13 || kind == KIND_10) 
		{
			state = STATE_IDLE;
			stateTimer = 0;
		} 
		else 
		{
			// Every kind except 10 and 13 starts in the appearing state and reserves its starting
			// cell. It enters the grid when stateTimer expires in update().
			Game.board.cellReserved[startRow][startColumn] = (byte) creatureKind;
			state = STATE_APPEARING;
			stateTimer = APPEAR_TIME;
		}
		frame = 0;
		frameIndex = 0;
		computePixelPos();
		freezeTimer = 0;
	}
	
	void capture() 
	{
		// Captured for CAPTURE_TIME update ticks (100). Meanwhile draw shows the rabbit on this
		// cell instead, and update counts captureTimer down.
		captureTimer = CAPTURE_TIME;
		captured = true;
	}
	void reset() 
	{
		// Restarts the animation timing without touching state, position or reservations.
		tickCounter = 0;
		frameIndex = 0;
		frame = 0;
	}

	void freeze(int freezeDuration) 
	{
		// While frozen, the creature is invisible and does not update, but its cell stays
		// reserved. When the freeze ends it appears again. A step that has not yet handed its
		// cell over gives up the target cell that it reserved.
		if (state >= STATE_LEFT && state <= STATE_UP && frameIndex <= frameCounts[state] / 2)
			Game.board.cellReserved[nextRow][nextColumn] = 0;
		Game.board.cellReserved[row][column] = (byte) kind;
		freezeTimer = freezeDuration;
		captured = false;
		captureTimer = 0;
	}

	void loadData() 
	{
		// Any exception is swallowed, so a missing resource leaves the tables null and
		// moveInterval at 30.
		try 
		{
			byte[] buffer = { 0, 0, 0, 0 };

			InputStream stream = getClass().getResourceAsStream("/an");

			// Records lie back to back, one per kind from 2. Each holds a four-byte moveInterval,
			// then five blocks of a count byte, three offset bytes and count three-byte frames.
			// This loop skips the records of kinds 2 through kind - 1.
			for (int i = 2; i < kind; i++) 
			{
				stream.read(buffer);
				for (int j = 0; j < 5; j++) 
				{
					byte count = (byte) stream.read();
					stream.read();
					stream.read();
					stream.read();
					for (int k = 0; k < count; k++) 
					{
						stream.read();
						stream.read();
						stream.read();
					}
				}
			}

			stream.read(buffer);
			// GameBoard.bytesToInt turns the four bytes into this kind's idle interval.
			moveInterval = GameBoard.bytesToInt(buffer);

			frameCounts = new byte[5];
			frameRows = new byte[5][];
			offsetTable = new byte[5][3];
			dxTable = new byte[5][];
			dyTable = new byte[5][];

			// One block per state, indexed by STATE_IDLE through STATE_UP (0..4); STATE_APPEARING
			// draws with the idle block. A count byte above 127 becomes negative after the cast and
			// makes the array allocation throw.
			for (int i = 0; i < 5; i++) 
			{
				frameCounts[i] = (byte) stream.read();
				offsetTable[i][0] = (byte) stream.read();
				offsetTable[i][1] = (byte) stream.read();
				offsetTable[i][2] = (byte) stream.read();

				frameRows[i] = new byte[frameCounts[i]];
				dxTable[i] = new byte[frameCounts[i]];
				dyTable[i] = new byte[frameCounts[i]];

				for (int j = 0; j < frameCounts[i]; j++) 
				{
					frameRows[i][j] = (byte) stream.read();
					dxTable[i][j] = (byte) stream.read();
					dyTable[i][j] = (byte) stream.read();
				}
			}
			stream.close();
			stream = null;
			System.gc();
		} catch (Exception exception) 
		{
		}
	}

	public void draw() 
	{
		if (freezeTimer > 0) 
			return;

		// A captured creature draws nothing of its own: it moves Game.board.rabbit onto its cell
		// and has the rabbit update and draw there.
		if (captured) 
		{
			Game.board.rabbit.column = column;
			Game.board.rabbit.row = row;
			Game.board.rabbit.update();
			Game.board.rabbit.drawRabbit();
			return;
		}

		// The board origin is added here, and offsetTable then shifts each sprite relative to this
		// point.
		int drawX = pixelX + Game.boardX;
		int drawY = pixelY + Game.boardY;

		Sprite sprite;
		
		// Kind 13 and unknown kinds fall to default and are not drawn.
		switch (kind) 
		{
		case KIND_2:
			sprite = Game.board.kind2Sprite;
			break;
		case KIND_3:
			sprite = Game.board.kind3Sprite;
			break;
		case KIND_4:
			sprite = Game.board.kind4Sprite;
			break;
		case KIND_5:
			sprite = Game.board.kind5Sprite;
			break;
		case KIND_6:
			sprite = Game.board.kind6Sprite;
			break;
		case KIND_7:
			sprite = Game.board.kind7Sprite;
			break;
		case KIND_CHASER:
			sprite = Game.board.chaserSprite;
			break;
		case KIND_CAPTURE_TILE:
			sprite = Game.board.captureTileSprite;
			break;
		case KIND_10:
			sprite = Game.board.kind10Sprite;
			break;
		case KIND_FREEZE_TILE:
			sprite = Game.board.freezeTileSprite;
			break;
		case KIND_LIFE_TILE:
			sprite = Game.board.lifeTileSprite;
			break;
		default:
			return;
		}

		if (kind == KIND_10)
		{
			Game.board.kind10Sprite.setPosition(drawX - offsetTable[state][0], drawY - offsetTable[state][1]);
			Game.board.kind10Sprite.drawFrame();
			// The overlay is drawn at a fixed offset from the kind 10 sprite's final position, so
			// it follows that sprite.
			Game.board.kind10OverlaySprite.setPosition(Game.board.kind10Sprite.posX + 6,Game.board.kind10Sprite.posY - 13);
			Game.board.kind10OverlaySprite
					.setFrame(frame + frameOffset);
			Game.board.kind10OverlaySprite.drawFrame();
		} 
		else 
		{
			if (state == STATE_APPEARING) 
			{
				computePixelPos();
				Game.board.appearSprite.setPosition(drawX - 12, drawY - 18);
				// The appear frame is 5 less half of stateTimer, so as stateTimer counts down from
				// APPEAR_TIME (12) it runs from -1 up to 5. The creature sprite is drawn only while
				// the appear frame is above 3, i.e. while stateTimer is at most 3.
				int appearFrame = 5 - stateTimer / 2;
				Game.board.appearSprite.setFrame(appearFrame);
				if (appearFrame > 3) 
				{
					sprite.setPosition(drawX - offsetTable[STATE_IDLE][0],
							drawY - offsetTable[STATE_IDLE][1]);
					sprite.setFrame(frame + frameOffset);
					sprite.drawFrame();
				}
				Game.board.appearSprite.drawFrame();
			} 
			else 
			{
				sprite.setPosition(drawX - offsetTable[state][0],
						drawY - offsetTable[state][1]);
				sprite.setFrame(frame + frameOffset);
				sprite.drawFrame();
			}
		}

	}

	public void update() 
	{
		// One branch runs per tick, checked in this order: frozen, captured, appearing, stepping,
		// idle.
		if (freezeTimer > 0) 
		{
			freezeTimer--;
			if (freezeTimer == 0) 
			{
				state = STATE_APPEARING;
				stateTimer = APPEAR_TIME;
				freezeTimer = 0;
				// Thawing re-reserves the current cell and replays the appearing sequence before
				// the creature takes its cell again.
				Game.board.cellReserved[row][column] = (byte) kind;
			}
		} 
		else 
		{
			if (captured) 
			{
				captureTimer--;
				if (captureTimer == 0)
					captured = false;
				Game.board.rabbit.drawLevelTitle();
			} 
			else if (state == STATE_APPEARING) 
			{
				stateTimer--;
				if (stateTimer <= 0) 
				{
					state = STATE_IDLE;
					stateTimer = 0;
					// Appearing ends by turning the reservation into occupation and telling the
					// board through creatureEntered.
					Game.board.cellKind[row][column] = (byte) kind;
					Game.board.cellReserved[row][column] = 0;
					Game.board.creatureEntered(column, row, kind);
				}
			} 
			else if (state == STATE_LEFT || state == STATE_RIGHT
					|| state == STATE_DOWN || state == STATE_UP) 
			{
				frameOffset = offsetTable[state][2];
				// With 6 frames and one frame every third tick, a step lasts 18 update calls.
				if (++tickCounter >= 3) 
				{
					tickCounter = 0;

					pixelX += dxTable[state][frameIndex];
					pixelY += dyTable[state][frameIndex];
					frame = frameRows[state][frameIndex];
					// Halfway through the step animation the creature hands its cell over to the
					// target cell. The old cell becomes empty, the reservation made when the step
					// was picked is cleared, and the board is notified. For example, with 6 frames
					// this happens at frameIndex 3.
					if (frameIndex == frameCounts[state] / 2) 
					{
						Game.board.cellKind[row][column] = 0;
						column = nextColumn;
						row = nextRow;
						Game.board.cellReserved[row][column] = 0;
						// nextRow and nextColumn now equal row and column, so this marks the new
						// cell occupied.
						Game.board.cellKind[nextRow][nextColumn] = (byte) kind;
						Game.board.creatureEntered(column, row, kind);
					}
					frameIndex++;
					if (frameIndex >= frameCounts[state]) 
					{
						// After the last frame the position snaps to the new cell, so the summed
						// deltas cannot drift.
						computePixelPos();
						frameIndex = 0;
						state = STATE_IDLE;
					}
				}

			} 
			else 
			{
				MOVE_DELAY = moveInterval;
				tickCounter++;
				if (tickCounter >= 3) 
				{
					tickCounter = 0;
					// The idle animation loops. On wrap the position snaps back to the cell before
					// frame 0's delta is added, so idle deltas never build up past one cycle.
					frameIndex++;
					if (frameIndex >= frameCounts[state]) 
					{
						frameIndex = 0;
						computePixelPos();
					}
					pixelX += dxTable[state][frameIndex];
					pixelY += dyTable[state][frameIndex];
					frame = frameRows[state][frameIndex];
				}

				// Clearing the direction first means a pick that chooses no cell leaves the
				// creature idle, whether moveDelay has not reached zero or ten attempts failed.
				deltaX = 0;
				deltaY = 0;

				if (kind != KIND_13 && kind != KIND_10) 
				{
					if (kind == KIND_CHASER) 
					{
						pickNextCellTowardRabbit();
					} 
					else 
					{
						pickNextCellRandom();
					}

					// At most one of deltaX and deltaY is nonzero, so at most one of these sets
					// the state.
					if (deltaY == -1)
						state = STATE_UP;
					if (deltaY == 1)
						state = STATE_DOWN;
					if (deltaX == -1)
						state = STATE_LEFT;
					if (deltaX == 1)
						state = STATE_RIGHT;
					if (state != STATE_IDLE && state != STATE_APPEARING) 
					{
						// A new step starts from the exact cell position and its first frame.
						computePixelPos();
						frameIndex = 0;
					}
				}
			}
		}
	}

	private void pickNextCellTowardRabbit() 
	{
		moveDelay--;
		if (moveDelay != 0)
			return;

		moveDelay = MOVE_DELAY;
		int attempts = 0;

		// Pick a new direction if the current one is blocked, or at random
		if (column + deltaX < 0 || row + deltaY < 0 || column + deltaX > 6
				|| row + deltaY > 6 || (deltaX == 0 && deltaY == 0)
				|| Game.board.cellKind[row + deltaY][column + deltaX] != 0
				|| Game.board.cellReserved[row + deltaY][column + deltaX] != 0
				|| Game.randomInt(100) > 30) 
		{
			while (true) 
			{
				deltaX = 0;
				deltaY = 0;
				// Gives up after ten tries with no direction, leaving deltaX and deltaY zero.
				attempts++;
				if (attempts > 10)
					return;

				// When randomInt(100) exceeds 50 the direction is random, as in
				// pickNextCellRandom. Otherwise it is one step toward Game.rabbit along either the
				// column or the row.
				if (Game.randomInt(100) > 50) 
				{
					deltaX = Game.randomInt(3) - 1;
					if (deltaX == 0) 
					{
						deltaY = Game.randomInt(3) - 1;
						if (deltaY == 0)
							continue;
					}
					if (Game.randomInt(100) > 50) 
					{
						// Swaps deltaX and deltaY without a temporary. With deltaX 1 and deltaY 0,
						// the three lines give deltaX 1, deltaY 1 and deltaX 0, ending at (0, 1),
						// so a horizontal step becomes vertical.
						deltaX = deltaX + deltaY;
						deltaY = deltaX - deltaY;
						deltaX = deltaX - deltaY;
					}
				} 
				else 
				{
					deltaX = 0;
					deltaY = 0;
					if (Game.randomInt(100) > 50) 
					{
						// Ties go to the positive direction: a rabbit in the same column gives
						// deltaX 1.
						if (Game.rabbit.column < column) 
							deltaX = -1;
						else 
							deltaX = 1;
					} 
					else 
					{
						if (Game.rabbit.row < row) 
							deltaY = -1;
						else 
							deltaY = 1;
					}
				}
				// A candidate is accepted only inside the 0..6 grid and on a cell neither occupied
				// nor reserved. Accepting it reserves that cell for this kind.
				if (column + deltaX >= 0 && row + deltaY >= 0
						&& column + deltaX <= 6 && row + deltaY <= 6
						&& Game.board.cellKind[row + deltaY][column + deltaX] == 0
						&& Game.board.cellReserved[row + deltaY][column + deltaX] == 0) 
				{
					nextColumn = column + deltaX;
					nextRow = row + deltaY;
					Game.board.cellReserved[nextRow][nextColumn] = (byte) kind;
					return;
				}
			}
		} 
		else 
		{
			nextColumn = column;
			nextRow = row;
			Game.board.cellReserved[nextRow][nextColumn] = (byte) kind;
		}
	}

	public void pickNextCellRandom() 
	{
		moveDelay--;
		if (moveDelay != 0)
			return;

		moveDelay = MOVE_DELAY;
		int attempts = 0;

		// Pick a new direction if the current one is blocked, or at random
		if (column + deltaX < 0 || row + deltaY < 0 || column + deltaX > 6
				|| row + deltaY > 6 || (deltaX == 0 && deltaY == 0)
				|| Game.board.cellKind[row + deltaY][column + deltaX] != 0
				|| Game.board.cellReserved[row + deltaY][column + deltaX] != 0
				|| Game.randomInt(100) > 50) 
		{
			while (true) 
			{
				deltaX = 0;
				deltaY = 0;
				attempts++;
				if (attempts > 10)
					return;

				// deltaX is -1, 0 or 1, and deltaY is drawn only when deltaX is 0. A (0, 0) draw
				// still uses up an attempt.
				deltaX = Game.randomInt(3) - 1;
				if (deltaX == 0) 
				{
					deltaY = Game.randomInt(3) - 1;
					if (deltaY == 0)
						continue;
				}
				// The same add-and-subtract swap as in pickNextCellTowardRabbit exchanges the
				// axes.
				if (Game.randomInt(100) > 50) 
				{
					deltaX = deltaX + deltaY;
					deltaY = deltaX - deltaY;
					deltaX = deltaX - deltaY;
				}
				if (column + deltaX >= 0 && row + deltaY >= 0
						&& column + deltaX <= 6 && row + deltaY <= 6
						&& Game.board.cellKind[row + deltaY][column + deltaX] == 0
						&& Game.board.cellReserved[row + deltaY][column + deltaX] == 0) 
				{
					nextColumn = column + deltaX;
					nextRow = row + deltaY;
					Game.board.cellReserved[nextRow][nextColumn] = (byte) kind;
					return;
				}
			}
		} 
		else 
		{
			nextColumn = column + deltaX;
			nextRow = row + deltaY;
			Game.board.cellReserved[nextRow][nextColumn] = (byte) kind;
		}
	}

	public void computePixelPos() 
	{
		// Projects the cell onto the screen. Each column adds 15 to x and 9 to y, each row
		// subtracts 8 from x and adds 15 to y, and an 11 pixel margin is added. Column 2, row 1
		// gives x = -8 + 30 + 11 = 33 and y = 15 + 18 + 11 = 44.
		pixelX = -row * 8 + column * 15;
		pixelY = row * 15 + column * 9;
		pixelX += 11;
		pixelY += 11;
	}
}
