import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/** Runs the MIDlet in MicroEmulator's headless launcher, in this JVM, and plays it through the host's keys. */
class Host {
    /**
     * SOFT equals Game.SOFT_LEFT; the rest are the host's arrow and select codes, which
     * getGameAction maps.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT = -6;

    interface Condition {
        boolean holds() throws Exception;
    }

    /** The first screen that the MIDlet showed. */
    static Displayable firstScreen;

    /** Starts the host with the MIDlet and waits for the main menu; then a level's title is held briefly. */
    static Rabbitator start() throws Exception {
        // The system class loader gives the tests the same statics the game uses; memory record
        // stores last as long as the JVM, so a restart reads what an exit wrote.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "Rabbitator"});
        waitFor(() -> (firstScreen = current()) != null);
        waitForMenu(1);
        // Set only after the menu, so the opening title keeps its full time.
        Game.TITLE_TIME = 100;
        return Rabbitator.instance;
    }

    /** Starts a game from the main menu and waits until the rabbit may hop. */
    static Game play() throws Exception {
        choose(0);
        rested();
        return Rabbitator.instance.gameScreen;
    }

    /** Waits until a level has loaded and the rabbit's rest at its start is over. */
    static void rested() throws Exception {
        // RESTING first, so an IDLE state left from before the level loaded does not pass.
        waitFor(() -> Game.rabbit.state == Rabbit.STATE_RESTING);
        waitFor(() -> Game.rabbit.state == Rabbit.STATE_IDLE);
    }

    /** Hops the rabbit with a key and waits until it has landed. */
    static void hop(int key) throws Exception {
        key(key);
        // HOP first, because the key is handled later on the event thread.
        waitFor(() -> Game.rabbit.state == Rabbit.STATE_HOP);
        waitFor(() -> Game.rabbit.state != Rabbit.STATE_HOP);
    }

    /** Taps the centre of a cell. */
    static void tap(int col, int row) throws Exception {
        // Game.pointerPressed inverted, with +11 reaching the centre: cell 6,2 is boardX + 85,
        // boardY + 95.
        int x = Game.boardX - 8 * row + 15 * col + 11, y = Game.boardY + 15 * row + 9 * col + 11;
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
    }

    /** A new start of the MIDlet in the same host, whose record stores stay. */
    static Rabbitator restart() throws Exception {
        // an exit ends once notifyDestroyed has returned; a start before then loses its context to it
        waitFor(() -> Rabbitator.instance == null);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return waitForMenu(1);
    }

    static Rabbitator waitForMenu(int state) throws Exception {
        waitFor(() -> Rabbitator.instance != null && Rabbitator.instance.state == state
                && current() == Rabbitator.instance.menuList);
        return Rabbitator.instance;
    }

    static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return Rabbitator.instance == null ? null : Display.getDisplay(Rabbitator.instance).getCurrent();
    }

    /** Presses and releases a key; the host handles it in turn on its event thread. */
    static void key(int code) {
        display().keyPressed(code);
        display().keyReleased(code);
    }

    /** Fires the screen's command, as its soft button does, and waits for the next screen. */
    static void command() throws Exception {
        Displayable screen = current();
        CommandUI command = (CommandUI) display().getCurrentUI().getCommandsUI().elementAt(0);
        display().commandAction(command.getCommand(), screen);
        leave(screen);
    }

    /** Waits until the screen is another, or the MIDlet has ended. */
    static void leave(Displayable screen) throws Exception {
        // A null instance counts, because Exit leaves no current screen.
        waitFor(() -> Rabbitator.instance == null || current() != screen);
    }

    /** Moves the highlight of the current list down to the item and selects it. */
    static void choose(int item) throws Exception {
        Displayable screen = current();
        // Assumes the highlight starts on item 0.
        for (int i = 0; i < item; i++) {
            key(DOWN);
        }
        key(SELECT);
        leave(screen);
    }
}
