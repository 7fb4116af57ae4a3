import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen game canvas whose own thread runs the game loop. Everything draws through the
 * static graphics, which belongs to an off-screen image; paint copies that image to the screen.
 */
public class Game extends Canvas implements Runnable
{
    static final int FRAME_TIME = 50;
    /**
     * Not final, so the tests can shorten it.
     */
    static int TITLE_TIME = 1500;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    static GameBoard board;
    static Rabbit rabbit;
    static SoundPlayer sound;
    static Rabbitator midlet;
    static Graphics graphics;
    // Top left of cell 0,0; the board spans boardX - 48 to boardX + 113 and boardY to boardY + 168.
    static int boardX = 55;
    static int boardY = 20;
    static int nextState;
    static volatile boolean levelFinished;
    static Random random = new Random();

    Sprite boardSprite;
    Sprite background;
    ScoreDisplay scoreDisplay;
    volatile boolean pointerPressed;
    int cursorCol;
    int cursorRow;
    boolean bonusReady;

    Image screen;
    /** The running loop thread; a loop whose thread is no longer this one ends. */
    volatile Thread loop;
    volatile boolean paused;
    boolean title;
    long frameTime;

    public Game()
    {
        setFullScreenMode(true);
        GameBoard.game = this;
        Rabbit.game = this;
        screen = Image.createImage(176, 208);
        graphics = screen.getGraphics();
        board = new GameBoard();
        rabbit = new Rabbit();
        sound = new SoundPlayer();
        scoreDisplay = new ScoreDisplay(0);
        background = new Sprite("bg", 1);
    }

    static int randomInt(int bound)
    {
        // Calls the bare nextInt(), so a Random with fixed draws put in random steers it; >>> 1
        // clears the sign bit, giving 0 to bound - 1.
        return (random.nextInt() >>> 1) % bound;
    }

    /**
     * With title set the background shows as the title screen, then the main menu; otherwise the
     * game loop runs from the current level.
     */
    public void start(boolean title)
    {
        this.title = title;
        paused = false;
        loop = new Thread(this);
        loop.start();
    }

    public void reset()
    {
        loop = null;
        levelFinished = false;
        board.clearLevel();
        rabbit.reset();
    }

    public void resume()
    {
        updateTimers();
        paused = false;
    }

    public void run()
    {
        // Any older loop thread sees loop changed and stops at its next check.
        Thread self = Thread.currentThread();
        if (title)
        {
            background.setPosition(0, 0);
            background.drawFrame();
            refresh();
            sleep(TITLE_TIME);
            title = false;
            loop = null;
            midlet.showMainMenu();
            return;
        }
        board.loadLevel();
        while (loop == self)
        {
            if (!paused)
            {
                board.tick();
                rabbit.update();
                if (levelFinished)
                {
                    levelFinished = false;
                    board.loadLevel();
                }
                // gameOver and nextLevel end the loop from inside the tick
                if (loop != self)
                    break;
                boardSprite.setPosition(0, 0);
                boardSprite.drawFrame();
                board.drawObjects(boardX, boardY);
                scoreDisplay.setScore(rabbit.lives);
                scoreDisplay.setPosition(168, 4);
                scoreDisplay.drawScore();
                refresh();
            }
            // Paced from a running target: frameTime 1000 at clock 1030 waits 20 ms. A late loop
            // restarts the target instead of racing to catch up.
            frameTime += FRAME_TIME;
            long wait = frameTime - System.currentTimeMillis();
            if (wait > 0)
                sleep(wait);
            else
                updateTimers();
        }
    }

    void sleep(long time)
    {
        try
        {
            Thread.sleep(time);
        } catch (InterruptedException e)
        {
        }
    }

    public void updateTimers()
    {
        frameTime = System.currentTimeMillis();
    }

    /** The level's title screen: "Level N" and the lives, held for a moment. */
    public void drawLevel()
    {
        rabbit.drawLevelTitle();
        refresh();
        sleep(TITLE_TIME);
    }

    public void refresh()
    {
        repaint();
        // Blocks until paint has copied the image, so the next frame cannot draw over it first.
        serviceRepaints();
    }

    protected void paint(Graphics g)
    {
        g.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /** No lives left: play stops and the main menu shows. */
    public void gameOver()
    {
        loop = null;
        midlet.showMainMenu();
    }

    /** Past the last level the run is over, won, and ends like a lost one. */
    public void nextLevel()
    {
        gameOver();
    }

    public void restartRound()
    {
        board.resetBoard();
        rabbit.startRest();
    }

    protected void keyPressed(int keyCode)
    {
        if (loop == null || title || paused)
            return;
        if (keyCode == SOFT_LEFT || keyCode == SOFT_RIGHT)
        {
            paused = true;
            midlet.showContinueMenu();
            return;
        }
        switch (getGameAction(keyCode))
        {
        // A higher row draws lower (y grows 15 a row), so the up key hops MOVE_DOWN.
        case UP: rabbit.hop(Rabbit.MOVE_DOWN); break;
        case DOWN: rabbit.hop(Rabbit.MOVE_UP); break;
        case LEFT: rabbit.hop(Rabbit.MOVE_LEFT); break;
        case RIGHT: rabbit.hop(Rabbit.MOVE_RIGHT); break;
        default: break;
        }
    }

    /**
     * Finds the tapped cell by inverting the board projection x = 15 col - 8 row, y = 9 col + 15
     * row around the cell centres (297 = 15 * 15 + 8 * 9).
     */
    protected void pointerPressed(int x, int y)
    {
        int dx = x - boardX - 11;
        int dy = y - boardY - 11;
        // Adding 148, about half of 297, rounds to the nearest cell: the centre of 6,2 gives dx
        // 74, dy 84, so col 1930 / 297 = 6 and row 742 / 297 = 2.
        cursorCol = (15 * dx + 8 * dy + 148) / 297;
        cursorRow = (15 * dy - 9 * dx + 148) / 297;
        // Volatile because it is set on the event thread and read by the loop.
        pointerPressed = true;
    }

    /** Hops the rabbit one cell toward the tapped cell, along the longer way. */
    public void handlePointer()
    {
        // Cleared first, so each tap is used once.
        pointerPressed = false;
        int cols = cursorCol - rabbit.column;
        int rows = cursorRow - rabbit.row;
        if (rows == 0 && cols == 0)
            return;
        // Ties go to the rows; from 3,3 a tap on 6,2 gives cols 3, rows -1 and hops right.
        if (Math.abs(rows) >= Math.abs(cols))
            rabbit.hop(rows > 0 ? Rabbit.MOVE_UP : Rabbit.MOVE_DOWN);
        else
            rabbit.hop(cols > 0 ? Rabbit.MOVE_RIGHT : Rabbit.MOVE_LEFT);
    }
}
