/**
 * Draws an integer as a row of digits using one of three 10-frame fonts, where frame n is chosen
 * for digit n, and selectFont switches the font by stage.
 */
public class ScoreDisplay {
    Sprite activeFont = null;
    Sprite firstStageFont;
    Sprite secondStageFont;
    Sprite thirdStageFont;
    int score;
    int xOffset;
    int yPosition;

    public ScoreDisplay(int score) {
        this.score = score;
        this.firstStageFont = new Sprite("f1", 10);
        this.secondStageFont = new Sprite("f2", 10);
        this.thirdStageFont = new Sprite("f3", 10);
        this.activeFont = this.firstStageFont;
        this.activeFont.setFrame(0);
        this.xOffset = 0;
        this.yPosition = 0;
    }

    /**
     * Indices other than 0, 1 and 2 keep the current font.
     */
    public void selectFont(int index) {
        switch (index) {
            case 0: {
                this.activeFont = this.firstStageFont;
                break;
            }
            case 1: {
                this.activeFont = this.secondStageFont;
                break;
            }
            case 2: {
                this.activeFont = this.thirdStageFont;
                break;
            }
            default: {
                break;
            }
        }
    }

    public void setScore(int score) {
        this.score = score;
    }

    void setPosition(int x, int y) {
        this.xOffset = x;
        this.yPosition = y;
    }

    /**
     * Draws the least significant digit first and moves 5 pixels left each time, so the number
     * grows leftward from the set x. Because xOffset is used up, setPosition must come before each
     * draw. Example: 305 draws 5 at x, 0 at x-5 and 3 at x-10. The do-while still draws one 0 for
     * a score of 0.
     */
    public void drawScore() {
        int value = this.score;
        do {
            this.activeFont.setFrame(value % 10);
            this.activeFont.setPosition(this.xOffset, this.yPosition);
            this.activeFont.drawFrame();
            value = value / 10;
            this.xOffset -= 5;
        } while (value != 0);
    }
}
