/*
 * Drives the MIDlet's menus through Host's headless emulator, started once for the class, by
 * pressing keys, firing commands and reading the screens and static option flags. Every test
 * leaves the MIDlet at its main menu, state 1, because JUnit sets no order and the next test
 * starts from there. Tests that end the MIDlet restart it in the same host and replace the shared
 * midlet reference. The string test builds a string table in memory in the layout loadStrings
 * reads, then reloads the bundled one.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The menus, driven through the host. Each test starts and ends at the main menu. */
public class MenuTest {
    /**
     * A restart makes a new instance, so the tests that exit store the new one here.
     */
    static Rabbitator midlet;

    @BeforeClass
    public static void startHost() throws Exception {
        midlet = Host.start();
    }

    @Test
    public void startShowsTheTitleThenTheMainMenu() {
        // The title is drawn on the game canvas, so the first screen shown is that canvas and not
        // a separate form.
        assertSame(midlet.gameScreen, Host.firstScreen);
        List menu = (List) Host.current();
        String[] items = {"Start", "Options", "Help", "About", "Exit"};
        assertEquals(items.length, menu.size());
        for (int i = 0; i < items.length; i++)
            assertEquals(items[i], menu.getString(i));
    }

    @Test
    public void optionsSetTheSoundAndGoBackToTheMenuTheyCameFrom() throws Exception {
        // The test flips this flag, so it records the value and expects the opposite afterwards.
        boolean sound = Rabbitator.optionFlags[0];
        Host.choose(1);
        List options = (List) Host.current();
        assertEquals("Sound", options.getString(0));
        assertEquals(sound, options.isSelected(0));
        // SELECT toggles the first item, but the host handles keys on its event thread, so the
        // change is awaited instead of asserted at once.
        Host.key(Host.SELECT);
        Host.waitFor(() -> options.isSelected(0) != sound);
        Host.command();
        Host.waitForMenu(1);
        assertEquals(!sound, Rabbitator.optionFlags[0]);

        // Pausing with the soft key opens the game menu, state 5, which has six items: one more
        // than the main menu.
        Host.play();
        Host.key(Host.SOFT);
        Host.waitForMenu(5);
        assertEquals(6, midlet.menuList.size());
        // Options opened from the game menu must return to the game menu, not the main one.
        Host.choose(2);
        assertEquals(3, midlet.state);
        Host.command();
        Host.waitForMenu(5);
        // The last game-menu item ends the MIDlet; restart waits until it has ended before
        // starting a new instance.
        Host.choose(5);
        midlet = Host.restart();
    }

    @Test
    public void exitSavesTheSettingsAndANewStartReadsThemBack() throws Exception {
        // optionFlags is static and survives a restart in this JVM, so setting it true before the
        // restart proves the false read afterwards comes from the store.
        Rabbitator.optionFlags[0] = false;
        Host.choose(4);
        assertNull(Rabbitator.instance);
        // false means the store is not created here: it must already exist because the exit wrote
        // it.
        RecordStore store = RecordStore.openRecordStore("Rabbitator", false);
        // The last record must be five zero bytes.
        assertArrayEquals(new byte[5], store.getRecord(store.getNumRecords()));
        store.closeRecordStore();
        Rabbitator.optionFlags[0] = true;
        midlet = Host.restart();
        assertFalse(Rabbitator.optionFlags[0]);
    }

    @Test
    public void helpAndAboutShowTheirTextAndGoBack() throws Exception {
        String[][] pages = {{"Help", "Hop the rabbit"}, {"About", "A hopping puzzle game"}};
        for (int i = 0; i < pages.length; i++) {
            // Help and About are items 2 and 3 of the main menu.
            Host.choose(2 + i);
            Form form = (Form) Host.current();
            assertEquals(pages[i][0], form.getTitle());
            assertTrue(((StringItem) form.get(0)).getText().startsWith(pages[i][1]));
            Host.command();
            Host.waitForMenu(1);
        }
    }

    /** The string table as loadStrings reads it: locale tags with block offsets, then the blocks. */
    static DataInputStream strings(String[] tags, String[] starts) throws Exception {
        // The header size is a 4-byte count, then for each tag a 2-byte UTF length, the tag's
        // bytes and a 4-byte offset; for "de", "fr" and "en" that is 4 + 3 * 8 = 28.
        int head = 4;
        for (int i = 0; i < tags.length; i++)
            head += 4 + 2 + tags[i].length();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(tags.length);
        for (int i = 0; i < tags.length; i++) {
            out.writeUTF(tags[i]);
            // Every block is sized as 12 bytes of ints plus starts[0] written as UTF, so all start
            // strings must be the same length; with three-letter strings the blocks begin at 28,
            // 45 and 62.
            out.writeInt(head + i * (12 + 2 + starts[0].length()));
        }
        for (int i = 0; i < tags.length; i++) {
            out.writeInt(1);
            out.writeInt(Rabbitator.MENU_START);
            out.writeInt(Rabbitator.MENU_START);
            out.writeUTF(starts[i]);
        }
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    public void stringsComeFromTheDeviceLocaleOrElseTheLastOne() throws Exception {
        String[] tags = {"de", "fr", "en"}, starts = {"Los", "Go!", "Run"};
        // "de-DE" must match "de", "fr" matches exactly, and "pt-BR" matches no tag, so the last
        // tag, "en", supplies the string.
        String[][] cases = {{"de-DE", "Los"}, {"fr", "Go!"}, {"pt-BR", "Run"}};
        for (int i = 0; i < cases.length; i++) {
            System.setProperty("microedition.locale", cases[i][0]);
            midlet.loadStrings(strings(tags, starts));
            assertEquals(cases[i][1], midlet.strings[Rabbitator.MENU_START]);
        }
        // Reloading the bundled table leaves the strings as shipped, so this test changes nothing
        // for the others.
        midlet.loadStrings(new DataInputStream(getClass().getResourceAsStream("/sr.ini")));
        assertEquals("Start", midlet.strings[Rabbitator.MENU_START]);
        assertEquals("Level", midlet.strings[Rabbitator.LEVEL]);
    }
}
