/*
 * Wraps one image as a horizontal strip of equal frames and draws it through the shared
 * Game.graphics. A frame is drawn by clipping to one frame's rectangle and shifting the image left
 * by frame times width. The one-argument constructor instead copies the image into a mutable image
 * with its own Graphics buffer. drawBoard and drawCellAt point Game.graphics at that buffer so
 * wall, edge and drawShape output lands there, then restore the old context. drawFrame and
 * drawRegion end by resetting translation and clip to the full 176-by-208 screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{

    Image image;
    Graphics buffer;
    int frameWidth;
    int frameHeight;
    int frame;
    int frameCount;
    int posX;
    int posY;
    Graphics drawGraphics;

    /**
     * Frame width is the image width divided by fcount, rounded down. If loading fails, all sizes
     * stay 0 and image stays null.
     */
    public Sprite(String name, int fcount)
    {
        System.gc();
        try
        {
            image = Image.createImage("/".concat(name));
            frameCount = fcount;
            frame = 0;
            frameHeight = image.getHeight();
            frameWidth = image.getWidth() / fcount;
            posX = 0;
            posY = 0;
            
        } catch(Exception exception)
        {
        }
    }

    public Sprite(String name)
    {
        try
        {
            System.gc();
            Image image = Image.createImage("/".concat(name));
            System.gc();

            frameCount = 1;
            frame = 0;
            frameHeight = image.getHeight();
            frameWidth = image.getWidth();
            posX = 0;
            posY = 0;

            System.gc();
            // Copied into a mutable image because only a mutable image returns a Graphics to draw
            // on; the loaded image is then dropped.
            this.image = Image.createImage(frameWidth, frameHeight);
            System.gc();

            buffer = this.image.getGraphics();
            buffer.drawImage(image, 0, 0, 0);

            image = null;
            System.gc();
        } catch(Exception exception)
        {
        }
    }

    /**
     * Renders the whole board into this sprite's buffer with the isometric steps of
     * Rabbit.computeScreenPos, minus its anchor offset. Each row starts 8 left and 15 down, and
     * each cell moves 15 right and 9 down. cellState is indexed [row][column].
     */
    public void drawBoard()
    {

        int posx,posy;
        try
        {
            Thread.sleep(100L);
            Graphics oldgraphics = Game.graphics;
            // Swapped so the other sprites' drawFrame calls draw into the buffer as well.
            Game.graphics = buffer;
            drawGraphics = buffer;
            for(int i=0;i<7;i++)
            {
                posx = Game.boardX-8*i;
                posy = Game.boardY+15*i;

            	for(int j=0;j<7;j++)
            	{
                    // State 3 draws only the wall sprite. States 0 to 2 fill a colored shape whose
                    // color comes from a board field, then draw cellEdgeSprite on top.
                    if (Game.board.cellState[i][j] == 3)
                    {
                        Game.board.wallSprite.setPosition(posx,posy);
                        Game.board.wallSprite.setFrame(0);
                        Game.board.wallSprite.drawFrame();
                    } else
                    {
                        if (Game.board.cellState[i][j] == 0)
                        {
                            drawShape(posx,posy,Game.board.firstColor);
                        }
                        if (Game.board.cellState[i][j] == 1)
                            drawShape(posx,posy,Game.board.middleColor);
                        if (Game.board.cellState[i][j] == 2)
                            drawShape(posx,posy,Game.board.lastColor);

                        Game.board.cellEdgeSprite.setPosition(posx, posy);
                        Game.board.cellEdgeSprite.setFrame(0);
                        Game.board.cellEdgeSprite.drawFrame();
                    }
                    posx += 15;
                    posy += 9;
                }
            }
            Game.graphics = oldgraphics;
            Thread.sleep(100L);
        }
        catch(Exception ew)
        {
            System.out.println("cells draw error");
        }
    }

    /**
     * Fills a 23-pixel-wide cell shape column by column in the given color. cnt carries the column
     * parity across all three loops, so the slopes join up.
     */
    public void drawShape(int posx,int posy,int color)
    {

        // drawGraphics must already be set by drawBoard or drawCellAt. Lines go through
        // Game.graphics, which is the same buffer while swapped.
        drawGraphics.setColor(color);

        int lx = posx+15;
        int hy = posy+15;

        // column counter relative to posx, kept across all three loops
        int cnt = 0;

        // first triangle left
        int ly = hy;
        int cly = hy-1;

        // Columns posx to posx+7: the top rises 2 per column while the bottom drops 1 every other
        // column. So posx spans hy-2 to hy and posx+7 spans hy-16 to hy+3.
        for( int i=posx;i<posx+8;i++ ){

            ly-=2;
            if (cnt%2==0) cly++;
            cnt++;
            Game.graphics.drawLine(i,ly,i,cly);
        }

        // second triangle up
        for( int i=posx+8;i<lx;i++ ){

            // Columns posx+8 to posx+14: both ends move down 1 on even counts 8, 10, 12 and 14,
            // ending at hy-12 to hy+7.
            if (cnt%2==0)
            {
                cly++;
                ly++;
            }
            cnt++;
            Game.graphics.drawLine(i,ly,i,cly);
        }


        // Right part, columns posx+15 to posx+22, restarts both ends. The top climbs from hy-10 to
        // hy-7 on odd counts, and the bottom falls 2 per column from hy+6, clamped at hy-7.
        ly = hy+8;
        cly = hy-11;

        for( int i=lx;i<posx+23;i++ ){

            if (cnt%2==1) cly++;cnt++;

            ly-=2;
            if (ly<hy-7) ly=hy-7;

            Game.graphics.drawLine(i,cly,i,ly);

        }
    }

    /**
     * Redraws one cell into the buffer with the same formula and cell rules as one drawBoard step,
     * but without its sleeps.
     */
    public void drawCellAt(int col, int row)
    {
        int posx,posy;

        Graphics oldgraphics = Game.graphics;
        Game.graphics = buffer;
        drawGraphics = buffer;

        posx = Game.boardX-8*row+15*col;
        posy = Game.boardY+15*row+9*col;

        if (Game.board.cellState[row][col] == 3)
        {
            Game.board.wallSprite.setPosition(posx,posy);
            Game.board.wallSprite.setFrame(0);
            Game.board.wallSprite.drawFrame();
        } else
        {
            if (Game.board.cellState[row][col] == 0)
            {
                drawShape(posx,posy,Game.board.firstColor);
            }
            if (Game.board.cellState[row][col] == 1)
                drawShape(posx,posy,Game.board.middleColor);
            if (Game.board.cellState[row][col] == 2)
                drawShape(posx,posy,Game.board.lastColor);
        
            Game.board.cellEdgeSprite.setPosition(posx, posy);
            Game.board.cellEdgeSprite.setFrame(0);
            Game.board.cellEdgeSprite.drawFrame();
    
        }
         Game.graphics = oldgraphics;

    }


    
    public void setPosition(int x, int y)
    {
        posX = x;
        posY = y;
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    public int getFrameHeight() {
        return frameHeight;
    }

    public void setFrame(int cframe)
    {
        frame = cframe;
    }

    /**
     * Frame k draws the image shifted k frame widths left, so only that slice falls inside the
     * clip.
     */
    public void drawFrame()
    {
        Game.graphics.setClip(posX, posY, frameWidth, frameHeight);
        Game.graphics.drawImage(image, posX-(frameWidth*frame), posY, 0);
        Game.graphics.translate(-Game.graphics.getTranslateX(), -Game.graphics.getTranslateY());
        Game.graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Draws the w-by-h area at (psx, psy) of the image at screen point (posx, posy) by translating
     * there, clipping, and offsetting the image.
     */
    public void drawRegion(int posx, int posy, int psx, int psy, int w, int h)
    {
        Game.graphics.translate(posx, posy);
        Game.graphics.setClip(0, 0, w, h);
        Game.graphics.drawImage(image, -psx, -psy, 0);
        Game.graphics.translate(-Game.graphics.getTranslateX(), -Game.graphics.getTranslateY());
        Game.graphics.setClip(0, 0, 176, 208);
    }
}
