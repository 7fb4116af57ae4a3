/*
 * Drives the player piece on an isometric grid. hop starts a move from rest, update advances a
 * timed state machine once per game tick, and drawRabbit renders whichever state is current. A hop
 * runs frameIndex from -1 up to 7, nudging the pixel position with per-direction offsets, then
 * commits the target cell and reports it to Game.board.landOnCell. startEnding and startRest enter
 * the falling, hit or resting state. update then runs that state's counter down before the round
 * restarts, the game ends or play resumes.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Player piece: grid cell, hop animation and end-of-round states.
 */
public class Rabbit 
{
    public static final int STATE_RESTING = 4;
    private static final int DIR_NONE = 0; 
    public static final int STATE_IDLE = 0;
    public static final int STATE_HOP = 1;
    public static final int STATE_FALLING = 2;
    public static final int STATE_HIT = 3;
    /**
     * MOVE_UP to MOVE_RIGHT double as direction indices into frames, offsetX and offsetY, so their
     * values must stay 0 to 3.
     */
    public static final int MOVE_UP = 0;
    public static final int MOVE_DOWN = 1;
    public static final int MOVE_LEFT = 2;
    public static final int MOVE_RIGHT = 3;
    public static final int MOVE_STAY = 4;
    private static final int HOP_TIME = 20;
    /**
     * Number of update steps the resting state lasts. startRest loads it into restCounter, and
     * drawRabbit derives the appear frames from it.
     */
    private static final int REST_TIME = 12;

    public static Game game;
    Sprite[] frames;
    int column;
    int row;
    /**
     * Cell the current hop lands on. Landing copies it back into column and row, so outside a hop
     * it equals them and hop only needs to change one axis.
     */
    int targetCol;
    int targetRow;
    /**
     * Index into frames and the offset tables, always one of MOVE_UP to MOVE_RIGHT.
     */
    int direction;
    int state;
    int frameIndex;
    int screenX;
    int screenY;
    int targetScreenX;
    int targetScreenY;
    int tick;
    /**
     * Idle-animation counter. Positive values hold the still frame, values at or below zero make
     * the idle frames alternate, and hop sets it to 4.
     */
    int wait;
    int lives;    
    /**
     * Update steps left in the falling or hit state; startEnding sets it to 20.
     */
    int stateTimer;
    int restCounter = 0;    
    
    int width;
    int height;
    Sprite fallSprite;
    Sprite hitSprite;
    Sprite otherStageFallSprite;
    Sprite firstStageFallSprite;
    /**
     * Pixel nudges during a hop, one row per direction. Entry k is added when frameIndex reaches k
     * + 1, for frameIndex 1 to 6. Example: a MOVE_DOWN hop (row 1) moves y by 0, 0, -16, -3, 2, -1
     * in turn.
     */
    int[][] offsetX = { { 0, 0, -2, -2, -1, 0, 0 }, { -1, -2, 2, 4, 4, 0, -2 }, { 0, 1, 3, -4, -5, -2, -4 }, { 0, 0, 2, 2, 1, 1, -1 } };
    int[][] offsetY = { { 0, 0, -1, 0, 1, 1, 2 }, { 0, 0, -16, -3, 2, -1, 2 }, { 0, 0, 0, -6, -8, 2, 3 }, { 0, 0, -2, -1, 0, 1, 2 } };

    public Rabbit() {
        frames = new Sprite[4];
        column = 3;
        row = 3;
        targetCol = 3;
        targetRow = 3;
        direction = 0;
        state = STATE_IDLE;
        frameIndex = 0;
        lives = 3;

        // Strip "r1" serves direction 0 through "r4" for direction 3, with 7 frames each, matching
        // the hop's frames 0 to 6.
        for (int i = 0; i < 4; i++)
        {
            frames[i] = new Sprite("r".concat(String.valueOf(i + 1)), 7);
            System.gc();
        }

        otherStageFallSprite = new Sprite("sp", 2);
        firstStageFallSprite = new Sprite("ss", 2);
        fallSprite = otherStageFallSprite;
        System.gc();
        hitSprite = new Sprite("r", 1);
        System.gc();
        // Size of one frame of strip 0 only; the other strips are drawn with the same offsets.
        width = frames[0].frameWidth;
        height = frames[0].frameHeight;
    }



    /**
     * Restores the start cell, facing, idle state and 3 lives without reloading sprites. Unlike
     * startRest it leaves wait, restCounter and stateTimer as they are.
     */
    public void reset()
    {
        column = 3;
        row = 3;
        targetCol = 3;
        targetRow = 3;
        direction = 0;
        state = STATE_IDLE;
        frameIndex = 0;
        lives = 3;
    }

    public void onEnter() {}

    public void onExit() {}

    /**
     * Each state positions its own sprite from screenX and screenY. Idle, falling, hit and resting
     * recompute them from the cell. Hop draws where update has moved them, so the position must
     * not be recomputed mid-hop.
     */
    public void drawRabbit()
    {

        if(state == STATE_FALLING)
        {
            computeScreenPos();

            if(Game.board.stageIndex == 0) fallSprite.setPosition(screenX - 12, screenY - 26);
            else fallSprite.setPosition(screenX - 15, screenY - 15);

            // stateTimer counts 20 down to 1 while falling. Frame 0 shows for 20 to 16 and frame 1
            // for 15 to 11. From 10 on nothing is drawn until the round ends.
            if(stateTimer > 15)
            {
                fallSprite.setFrame(0);
                fallSprite.drawFrame();
                return;
            }
            
            if(stateTimer > 10)
            {
                fallSprite.setFrame(1);
                fallSprite.drawFrame();
                return;
            }
        }
        else
        {
            if(state == STATE_HIT)
            {
                // The hit state shows one still frame for its whole duration.
                computeScreenPos();

                hitSprite.setPosition(screenX - 8, screenY - 19);
                hitSprite.setFrame(0);
                hitSprite.drawFrame();
                return;
            }
            
            if(state == STATE_RESTING)
            {
                computeScreenPos();
                Game.board.appearSprite.setPosition(screenX - 12, screenY - 18);
                // The appear frame counts up from -1 to 5 as restCounter runs out. For example,
                // restCounter 12 gives frame −1 and restCounter 8 gives frame 1.
                Game.board.appearSprite.setFrame(5 - restCounter / 2);
                
                // True only when restCounter is 3 or less (3 / 2 = 1 gives 4), so the body shows
                // under the last appear frames.
                if(5 - restCounter / 2 > 3) {
                    frames[direction].setFrame(0);
                    frames[direction].setPosition(screenX - 8, screenY - 30);
                    frames[direction].drawFrame();
                }

                Game.board.appearSprite.drawFrame();
                return;
            }
            if(state == STATE_IDLE || state == STATE_HOP)
            {
                if(state == STATE_IDLE)
                {
                    computeScreenPos();
                    // Lifts the body 8 pixels on frame 0 while wait is below zero, which makes the
                    // hop-in-place bounce of the idle cycle.
                    if(frameIndex == 0 && wait < 0)
                        screenY -= 8;
                }
                frames[direction].setPosition(screenX - 8, screenY - 30);
                frames[direction].setFrame(frameIndex);
                frames[direction].drawFrame();
            }
        }
    }

    /**
     * Draws the between-levels card: background, a green panel with ragged random edges, the level
     * caption, and the rabbit icon beside the lives count.
     */
    public void drawLevelTitle()
    {
        Game.graphics.setColor(0x5cd503);
        Game.graphics.translate(-Game.graphics.getTranslateX(), Game.graphics.getTranslateY());
        Game.graphics.setClip(0, 0, 176, 208);
        game.background.setPosition(0, 0);
        game.background.drawFrame();
        Game.graphics.fillRect(25, 35, 126, 65);

        // Side edges cover x 5 to 23 and their mirror 151 to 169, for rows 35 to 99. The test
        // passes for more random values as i grows, so specks thicken toward the panel.
        for(int i = 0; i < 20; i += 2)
        {
            for(int j = 35; j < 100; j += 2)
                if(Game.randomInt(20) < i)
                {
                    Game.graphics.fillRect(i + 5, j, 2, 2);
                    Game.graphics.fillRect(176 - i - 5 - 2, j, 2, 2);
                }
        }

        // Top and bottom edges lie at y 30, 32, 34, mirrored at 104, 102, 100 (135 - i - 1),
        // across x 15 to 159. The threshold i - 30 rises 0, 2, 4 toward the panel.
        for(int i = 30; i < 35; i += 2)
        {
            for(int j = 15; j < 161; j += 2)
                if(Game.randomInt(5) < i - 30)
                {
                    Game.graphics.fillRect(j, i, 2, 2);
                    Game.graphics.fillRect(j, 135 - i - 1, 2, 2);
                }

        }

        Game.graphics.setColor(0, 0, 0);
        // Caption is the LEVEL string plus Game.board.levelNumber, centered on x 88, the middle of
        // the 176-pixel screen.
        Game.graphics.drawString(new StringBuffer(String.valueOf(Game.midlet.strings[Rabbitator.LEVEL])).append(" ").append(Game.board.levelNumber).toString(), 88, 40,
                Graphics.HCENTER | Graphics.TOP);
        frames[3].setFrame(0);
        // The icon ends at x 88 and the lives number starts there, so the pair sits around the
        // center.
        frames[3].setPosition(88 - frames[3].getFrameWidth(), 55);
        frames[3].drawFrame();
        Game.graphics.drawString(String.valueOf(lives), 88, 75, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Isometric mapping: each row shifts 8 left and 15 down, each column 15 right and 9 down, plus
     * an 11-pixel anchor. Example: cell (3, 3) with origin (0, 0) gives x = -24 + 45 + 11 = 32 and
     * y = 45 + 27 + 11 = 83.
     */
    public void computeScreenPos()
    {
        screenX = Game.boardX - 8 * row + 15 * column;
        screenY = Game.boardY + 15 * row + 9 * column;
        screenX += 11;
        screenY += 11;
    }

    /**
     * Uses 8 per column and other anchor offsets than computeScreenPos. On landing this result is
     * copied in, but computeScreenPos overwrites it at once, so the resting position comes from
     * computeScreenPos.
     */
    public void computeTargetPos()
    {
        targetScreenX = Game.boardX - 8 * targetRow + 15 * targetCol;
        targetScreenY = Game.boardY + 15 * targetRow + 8 * targetCol;
        targetScreenX += 15;
        targetScreenY += 2;
    }

    /**
     * Ignored unless the rabbit is idle. Up increases row and down decreases it; MOVE_STAY hops in
     * place.
     */
    public void hop(int moveCode)
    {
        if(state != STATE_IDLE)
            return;

        wait = 4;
        switch(moveCode)
        {
        case MOVE_UP: targetRow = row + 1;break;
        case MOVE_DOWN: targetRow = row - 1;break;
        case MOVE_LEFT: targetCol = column - 1;break;
        case MOVE_RIGHT: targetCol = column + 1;break;
        case MOVE_STAY:
        default: break;
        }

        // A hop in place keeps the direction the rabbit faces, as there are frames for 4 moves only.
        if(moveCode != MOVE_STAY)
            direction = moveCode;
        // frameIndex -1 lets the first hop step reach frame 0 without a nudge, so the six nudges
        // fall on frames 1 to 6.
        state = STATE_HOP;
        frameIndex = -1;
        tick = 0;
        computeScreenPos();
        computeTargetPos();
    }

    /**
     * Idle advances only every third call, since tick must exceed 2. Every other state advances on
     * each call.
     */
    public void update()
    {
        tick++;
        if(tick > (state != STATE_IDLE ? 0 : 2))
        {
            tick = 0;
            if(state == STATE_IDLE)
            {
                if(wait <= 0)
                {
                    // From wait 4 after a hop, frame 0 holds for four steps, then frames go 1, 0,
                    // 1, 0, 1, 0, 1. On that last step wait is reset to 6, and frame 0 holds for
                    // five steps before alternating again.
                    if(frameIndex == 0)
                    {
                        if (wait < -4) wait = 6;
                        frameIndex = 1;
                    } else
                    {
                        frameIndex = 0;
                    }
                } else
                {
                    frameIndex = 0;
                }
                wait--;
            } else
            if(state == STATE_FALLING || state == STATE_HIT)
            {
                stateTimer--;
                // On the 20th step the round ends: game over if startEnding took the last life,
                // otherwise restartRound.
                if(stateTimer == 0)
                    if(lives < 1) {
                    	game.gameOver();
                    } else {
                    	game.restartRound();
                    }
            } else
            if (state == STATE_RESTING)
            {
                restCounter--;
                if (restCounter == 0) state = STATE_IDLE;
            }
            else
            {
                frameIndex++;
                // After frame 6 the hop lands. The cell is committed, the position rebuilt from
                // it, and landOnCell gets the new cell.
                if(frameIndex > 6)
                {
                    frameIndex = 0;
                    state = STATE_IDLE;
                    column = targetCol;
                    row = targetRow;
                    screenX = targetScreenX;
                    screenY = targetScreenY;
                    computeScreenPos();
                    Game.board.landOnCell(column, row, true);
                } else
                if(frameIndex > 0)
                {
                    screenX += offsetX[direction][frameIndex - 1];
                    screenY += offsetY[direction][frameIndex - 1];
                }
            }
        }
    }

    /**
     * lives drops before the end state begins, so update's check 20 steps later sees what is left.
     * Example: with 1 life, lives becomes 0 and the round ends in gameOver. Only the hit branch
     * removes the board object at the rabbit's cell.
     */
    public void startEnding(boolean fell)
    {
        lives--;
        stateTimer = 20;

        if(fell)
        {
            state = STATE_FALLING;
            Game.sound.playSoundFull( 4 );
            Game.sound.onTimedEvent( 100, 200L );
        }
        else
        {
            Game.board.removeObject(column, row);
            state = STATE_HIT;
            Game.sound.playSoundFull( 4 );
            Game.sound.onTimedEvent( 100, 200L );
        }
    }

    /**
     * Returns the rabbit to start cell (3, 3) facing up. It stays in the resting state for
     * REST_TIME steps while drawRabbit plays the appear animation, and hop is ignored meanwhile.
     */
    public void startRest() {
        column = 3;
        row = 3;
        targetCol = 3;
        targetRow = 3;
        direction = 0;
        state = STATE_RESTING;
        restCounter = REST_TIME;
        frameIndex = 0;
        computeScreenPos();
    }
}
