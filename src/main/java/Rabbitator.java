/*
 * Runs the application. On first start it loads saved options and level from a record store, loads
 * localized strings from a resource, then creates and starts the Game canvas. The int state tells
 * commandAction which screen sent a command (1 main menu, 3 options, 4 help or about, 5 in-game
 * menu, 10 playing), so each show method sets it before displaying its screen. showFirstMenu
 * records whether leaving options, help or about goes back to the main menu or the in-game menu.
 * Both Exit items save settings before the MIDlet is destroyed.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Rabbitator extends MIDlet implements CommandListener 
{
    // Indices into the localized string table
    static final int MENU_MENU = 0;
    static final int MAINTITLE = 1;
    static final int MENU_START = 2;
    static final int MENU_OPTIONS = 3;
    static final int MENU_HELP = 4;
    static final int MENU_ABOUT = 5;
    static final int MENU_EXIT = 6;
    static final int MENU_CONTINUE = 7;
    static final int MENU_RESTART = 8;
    static final int OPTIONS_TITLE = 9;
    static final int OPTION_ITEM = 10;
    static final int HELP_TITLE = 13;
    static final int HELP = 14;
    static final int ABOUT = 15;
    /**
     * LEVEL is read by Rabbit.drawLevelTitle for the level caption.
     */
    static final int LEVEL = 16;

    /**
     * Set in the constructor so the static exitApp can reach the running MIDlet.
     */
    static Rabbitator instance;
    /**
     * Starts empty; loadStrings grows it to the highest index the resource declares.
     */
    public String[] strings = new String[0];
    Game gameScreen;
    private Command menuCommand;
    List menuList = null;
    Form textForm = null;
    int selectedIndex;
    /**
     * True while the main menu is the one to return to; false once the in-game menu has been
     * shown.
     */
    boolean showFirstMenu = true;
    boolean paused = false;    
    /**
     * Three option switches, saved as bytes 0 to 2 of the settings record and edited through the
     * options list.
     */
    public static boolean[] optionFlags = {true, true, true};
    /**
     * Saved as bytes 3 and 4 of the settings record.
     */
    int level = 0;
    int state = 0;
    
    /**
     * Loads or saves one 5-byte record: bytes 0 to 2 hold the flags as 1 or 0, bytes 3 and 4 the
     * level, low byte first. Example: level 300 is 0x12C, stored as 0x2C then 0x01 and read back
     * as 44 | 256 = 300. Any exception leaves the current values in place.
     */
    private void persistSettings(boolean load)
    {
        try
        {
            RecordStore db = RecordStore.openRecordStore("Rabbitator", true);
            if(load)
            {            
                int count = db.getNumRecords();
                if(count != 0)
                {
                    byte[] record = new byte[5];
                    // Reads the record whose ID equals the record count, which is the newest when
                    // IDs run from 1 upward.
                    db.getRecord(count, record, 0);
                    optionFlags[0] = record[0] == 1;
                    optionFlags[1] = record[1] == 1;
                    optionFlags[2] = record[2] == 1;
                    // The high byte is not masked and so is sign-extended; a round trip holds for
                    // levels 0 to 32767.
                    level = (record[3] & 0xff) | record[4] << 8;
                }
            } else
            {
                byte[] record = new byte[5];
                record[0] = (byte)(optionFlags[0] ? 1 : 0);
                record[1] = (byte)(optionFlags[1] ? 1 : 0);
                record[2] = (byte)(optionFlags[2] ? 1 : 0);
                record[3] = (byte)(level & 0xff);
                record[4] = (byte)(level >> 8);
                // With exactly one record, record 1 is overwritten, otherwise one is appended.
                // Starting from an empty store, this keeps a single record.
                if(db.getNumRecords() == 1)
                    db.setRecord(1, record, 0, 5);
                else
                    db.addRecord(record, 0, 5);
            }
            db.closeRecordStore();
        } catch(Exception e)
        {
        }
    }

    public Rabbitator()
    {
        instance = this;
    }

    public void startApp()
    {
        // A resume after pauseApp keeps the game in progress and the screen that was showing.
        if(gameScreen != null)
            return;
        persistSettings(true);
        // Only flag 0 keeps its saved value across launches; flags 1 and 2 start off every time.
        optionFlags[1] = false;
        optionFlags[2] = false;
        loadStrings(new DataInputStream(getClass().getResourceAsStream("/sr.ini")));

        gameScreen = new Game();
        // Set before start so game code can read strings through it, as Rabbit.drawLevelTitle
        // does.
        Game.midlet = this;

        // Built after loadStrings because its label comes from strings[MENU_MENU].
        menuCommand = new Command(strings[MENU_MENU], Command.BACK, 1);
        Display.getDisplay(this).setCurrent(gameScreen);
        gameScreen.start(true);
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
        gameScreen = null;
    }

    /**
     * Valid only while instance is set; it is cleared after notifyDestroyed.
     */
    public static void exitApp()
    {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    /**
     * The command itself matters only on the options screen. The implicit lists act on the
     * selected item, and help or about return on any command.
     */
    public void commandAction(Command cmd, Displayable disp)
    {
        switch(state)
        {// Main Menu
        case 1:
            selectedIndex = menuList.getSelectedIndex();
            switch(selectedIndex)
            {
            case 0:// Start
                selectedIndex = menuList.getSelectedIndex();
                menuList = null;
                startGame();
                break;

            case 1:// Options
                menuList = null;
                showOptions();
                break;

            case 2:// Help
                menuList = null;
                showHelp();
                break;

            case 3:// About
                menuList = null;
                showAbout();
                break;

            case 4:// Exit
                // Settings are written before the display is cleared and the MIDlet destroyed.
                persistSettings(false);// save settings
                menuList = null;
                Display.getDisplay(this).setCurrent(null);
                exitApp();
                break;
            }
            break;

        case 3:// Options        	
            if (cmd == menuCommand) {
                // Per MIDP, getSelectedFlags fills the whole array and sets entries past the
                // list's one item to false, so confirming options clears flags 1 and 2.
                menuList.getSelectedFlags(optionFlags);
                menuList = null;
                if (showFirstMenu) {
                    showMainMenu();
                } else {
                	showContinueMenu();
                }
            }
            break;

        case 4:// Help / About
            textForm = null;

            if (showFirstMenu) {
            	showMainMenu();
            }
            else {
            	showContinueMenu();
            }

            break;

        case 5:// Game Menu
            selectedIndex = menuList.getSelectedIndex();
            switch(selectedIndex)
            {
            case 0:// Continue
                menuList = null;
                Display.getDisplay(this).setCurrent(gameScreen);
                // Continue shows the canvas again and resumes it without the reset Restart does.
                gameScreen.resume();
                System.gc();
                break;

            case 1:// Restart
                menuList = null;
                state = 10;
                startGame();
                break;

            case 2:// Options
                menuList = null;
                showOptions();
                break;

            case 3:// Help
                menuList = null;
                showHelp();
                break;

            case 4:// About
                menuList = null;
                showAbout();
                break;

            case 5:// Exit
                persistSettings(false);// save settings
                menuList = null;
                Display.getDisplay(this).setCurrent(null);
                exitApp();
            }

            break;
        }
    }

    /**
     * State 10 matches no case in commandAction, so commands are ignored until a menu screen sets
     * a new state.
     */
    public void startGame()
    {
        state = 10;
        gameScreen.reset();
        System.gc();
        Display.getDisplay(this).setCurrent(gameScreen);
        gameScreen.start(false);
        System.gc();
    }

    public void showMainMenu()
    {
        showFirstMenu = true;
        System.gc();
        // An implicit list fires commandAction as soon as an item is selected. Item positions must
        // match the case numbers in commandAction.
        menuList = new List(strings[MAINTITLE], List.IMPLICIT);
        menuList.append(strings[MENU_START], null);
        menuList.append(strings[MENU_OPTIONS], null);
        menuList.append(strings[MENU_HELP], null);
        menuList.append(strings[MENU_ABOUT], null);
        menuList.append(strings[MENU_EXIT], null);
        menuList.setCommandListener(this);
        state = 1;// Main menu
        Display.getDisplay(this).setCurrent(menuList);
    }

    public void showContinueMenu()
    {
        showFirstMenu = false;
        System.gc();
        menuList = new List(strings[MAINTITLE], List.IMPLICIT);
        menuList.append(strings[MENU_CONTINUE], null);
        menuList.append(strings[MENU_RESTART], null);
        menuList.append(strings[MENU_OPTIONS], null);
        menuList.append(strings[MENU_HELP], null);
        menuList.append(strings[MENU_ABOUT], null);
        menuList.append(strings[MENU_EXIT], null);
        menuList.setCommandListener(this);
        state = 5;
        Display.getDisplay(this).setCurrent(menuList);
    }

    public void showOptions()
    {
        System.gc();
        // The list holds one item but receives all three flags.
        menuList = new List(strings[OPTIONS_TITLE], List.MULTIPLE);
        menuList.append(strings[OPTION_ITEM], null);
        menuList.setSelectedFlags(optionFlags);
        // menuCommand is the only way off this screen; commandAction then copies the ticks back
        // into optionFlags.
        menuList.addCommand(menuCommand);
        menuList.setCommandListener(this);
        state = 3;// Options
        Display.getDisplay(this).setCurrent(menuList);
    }

    public void showHelp()
    {
        System.gc();
        textForm = new Form(strings[HELP_TITLE]);
        textForm.append(strings[HELP]);
        textForm.addCommand(menuCommand);
        textForm.setCommandListener(this);
        // Help and about share state 4, so one case returns from either.
        state = 4;// Help
        Display.getDisplay(this).setCurrent(textForm);
    }

    public void showAbout()
    {
        System.gc();
        textForm = new Form(strings[MENU_ABOUT]);
        textForm.append(strings[ABOUT]);
        textForm.addCommand(menuCommand);
        textForm.setCommandListener(this);
        state = 4;// About
        Display.getDisplay(this).setCurrent(textForm);
    }

    /**
     * Resource layout: an int locale count, then for each locale a UTF name and an int absolute
     * offset of its block. Each block holds an int string count, an int highest index, then that
     * many pairs of int index and UTF text.
     */
    public void loadStrings(DataInputStream stream)
    {
        try {
            String locale;
            if((locale = System.getProperty("microedition.locale")) == null)
            {
                locale = "";
            }
            int numberOfLocales = stream.readInt();

            int localeIndex = 0;
            int totalBytesRead = 4;
            String targetLocale;
            int blockOffset;
            // Stops at the first name that prefixes the device locale, or at the last entry when
            // none does, so the last block is the fallback. Example: names "en" and "de" with
            // locale "de-DE" read both entries and use the "de" offset.
            do
            {
                // readUTF consumes a 2-byte length plus the encoded bytes, so counting length() as
                // bytes matches only for one-byte characters. After "en" and "de" the count is 4 +
                // 8 + 8 = 20.
                targetLocale = stream.readUTF();
                blockOffset = stream.readInt();

                // Track UTF locale string and int
                totalBytesRead += 4 + targetLocale.length() + 2;
            } while(++localeIndex < numberOfLocales && !locale.startsWith(targetLocale));

            // Skip to the selected locale block
            stream.skip(blockOffset - totalBytesRead);

            // The skip lands on the block only because blockOffset counts from the start of the
            // stream.
            int numberOfStrings = stream.readInt();
            int maxIndex = stream.readInt();

            // Grows the table to maxIndex + 1 and keeps strings already loaded; a large enough
            // table is reused as is.
            if(maxIndex > strings.length - 1)
            {
                String old[] = strings;
                strings = new String[maxIndex + 1];
                System.arraycopy(old, 0, strings, 0, old.length);
            }

            for(int i = 0; i < numberOfStrings; i++)
            {
                int index = stream.readInt();
                strings[index] = stream.readUTF();
            }
            // A read failure ends loading silently, so indexes not yet read stay null.
            stream.close();
        }
        catch(Exception e)
        {
        }
    }
}
