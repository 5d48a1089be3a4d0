/*
 * Checks the menu screen's states through key presses: the language list that opens first, the
 * sound question, the five-row main menu, the options rows, help, credits, exit and the save
 * store. Each test starts a fresh game with Game.start or atMainMenu and reads MenuCanvas and Jeep
 * fields by reflection after each press, relying on press letting 120 ms of frames pass. Save
 * slots are checked in the array the SaveStore singleton holds: 3, 7 and 13, where slot 13 holds
 * the language.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
    /**
     * Reads the menu's live labels array, so the same index gives a different string once the
     * language changes.
     */
    static String label(Object menu, int index) throws Exception {
        return ((String[]) Game.get(menu, "labels"))[index];
    }

    @Test
    public void languageListCyclesAndTheChosenFileIsLoadedAndStored() throws Exception {
        Game game = Game.start();
        Object menu = game.current();
        // Six DOWN presses from 0 come back to 0, and one UP from 0 gives 5: a six-entry list that
        // wraps both ways.
        game.press(Game.DOWN, 6);
        assertEquals(0, Game.getInt(menu, "languageIndex"));
        game.press(Game.UP);
        assertEquals(5, Game.getInt(menu, "languageIndex"));
        // Four more UP steps from 5 land on 1, which FIRE picks, stores in slot 13 and uses to
        // load that language's labels.
        game.press(Game.UP, 4);
        game.press(Game.FIRE);
        assertEquals(1, Game.getInt(game.jeep, "languageIndex"));
        assertEquals(1, game.saved()[13]);
        assertEquals("Быстрая гонка", label(menu, 1));
        assertFalse(Game.getBoolean(menu, "languageScreen"));
    }

    @Test
    public void soundYesStartsTheMenuMusic() throws Exception {
        Game game = Game.start();
        // The first FIRE takes the highlighted language, the second the highlighted answer to the
        // sound question, which is yes; atMainMenu presses DOWN first to answer no.
        game.press(Game.FIRE);
        game.press(Game.FIRE);
        assertTrue(Game.getBoolean(game.jeep, "soundOn"));
        assertNotNull("the menu music is an MMAPI player", Game.get(game.jeep, "player"));
        assertFalse(Game.getBoolean(game.jeep, "menuVisible"));
        assertTrue(Game.getBoolean(game.current(), "mainMenuActive"));
    }

    @Test
    public void mainMenuWrapsOverFiveRowsAfterSoundNo() throws Exception {
        Game game = Game.atMainMenu();
        Object menu = game.current();
        assertFalse(Game.getBoolean(game.jeep, "soundOn"));
        assertEquals("New game", label(menu, 0));
        // UP from row 0 wraps to row 4, and DOWN from 4 wraps to 0.
        game.press(Game.UP);
        assertEquals(4, Game.getInt(menu, "mainMenuIndex"));
        game.press(Game.DOWN);
        assertEquals(0, Game.getInt(menu, "mainMenuIndex"));
    }

    @Test
    public void optionsResetProgressToggleSettingsAndChangeLanguage() throws Exception {
        Game game = Game.atMainMenu();
        Object menu = game.current();
        // Game.saved returns the field itself, so these writes and the reads below act on the
        // game's own data.
        byte[] saved = game.saved();
        saved[3] = 1;
        saved[7] = 0;
        // Row 2 opens the options on the reset row: FIRE there puts slot 3 back to 0 and slot 7 to
        // 2, and returns to the main menu.
        game.press(Game.DOWN, 2);
        game.press(Game.FIRE);
        assertTrue(Game.getBoolean(menu, "detailsOpen"));
        game.press(Game.FIRE);
        assertEquals("progress back to the defaults", 0, saved[3]);
        assertEquals(2, saved[7]);
        assertTrue("fire on a setting returns to the main menu", Game.getBoolean(menu, "mainMenuActive"));

        // FIRE reopens the options on the reset row; DOWN reaches sound, where RIGHT turns it on
        // and LEFT off.
        game.press(Game.FIRE);
        game.press(Game.DOWN);
        game.press(Game.RIGHT);
        assertTrue(Game.getBoolean(game.jeep, "soundOn"));
        game.press(Game.LEFT);
        assertFalse(Game.getBoolean(game.jeep, "soundOn"));

        game.press(Game.DOWN);
        game.press(Game.RIGHT);
        assertEquals("vibration off", 1, Game.getInt(game.jeep, "vibrationIndex"));
        game.press(Game.LEFT);
        assertEquals(0, Game.getInt(game.jeep, "vibrationIndex"));

        // The language row: RIGHT moves to language 1 and relabels at once; two LEFT presses end
        // on 0, so this row stops at the first language instead of wrapping like the start list.
        game.press(Game.DOWN);
        game.press(Game.RIGHT);
        assertEquals(1, saved[13]);
        assertEquals("Настройки", label(menu, 2));
        game.press(Game.LEFT, 2);
        assertEquals("the language stops at the first", 0, saved[13]);
        assertEquals("Options", label(menu, 2));
    }

    @Test
    public void helpWrapsTwoWordsALineScrollsAndGoesBack() throws Exception {
        Game game = Game.atMainMenu();
        Object menu = game.current();
        // Row 3 opens help, whose items are the text wrapped two words a line; 60 DOWN presses
        // leave the scroll clamped at 55.
        game.press(Game.DOWN, 3);
        game.press(Game.FIRE);
        assertTrue(Game.getBoolean(menu, "helpOpen"));
        String[] lines = (String[]) Game.get(menu, "helpItems");
        assertEquals("Up accelerates", lines[0]);
        assertEquals("the last word is whole", "it.", lines[lines.length - 1]);
        game.press(Game.DOWN, 60);
        assertEquals(55, Game.getInt(menu, "helpScroll"));
        game.press(Game.SOFT_LEFT);
        assertFalse(Game.getBoolean(menu, "helpOpen"));
        assertTrue(Game.getBoolean(menu, "mainMenuActive"));
    }

    @Test
    public void creditsScrollAndGoBackToOptions() throws Exception {
        Game game = Game.atMainMenu();
        Object menu = game.current();
        // UP from the options' reset row reaches the credits row.
        game.press(Game.DOWN, 2);
        game.press(Game.FIRE);
        game.press(Game.UP);
        game.press(Game.FIRE);
        assertTrue(Game.getBoolean(menu, "creditsOpen"));
        assertEquals("A 3D", ((String[]) Game.get(menu, "creditsItems"))[0]);
        // 35 presses stop at 30, the credits' scroll limit.
        game.press(Game.DOWN, 35);
        assertEquals(30, Game.getInt(menu, "creditsScroll"));
        // Backing out of credits returns to the options, not the main menu.
        game.press(Game.SOFT_LEFT);
        assertFalse(Game.getBoolean(menu, "creditsOpen"));
        assertTrue(Game.getBoolean(menu, "detailsOpen"));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Game game = Game.atMainMenu();
        // UP wraps to row 4, exit; afterwards the static instance is cleared and MicroEmulator's
        // current MIDlet is another object.
        game.press(Game.UP);
        game.press(Game.FIRE);
        assertNull(Game.getStatic(game.jeep.getClass(), "instance"));
        assertTrue(MIDletBridge.getMIDletAccess().midlet != game.jeep);
    }

    @Test
    public void aNewSaveStoreReadsTheNewestRecord() throws Exception {
        Game game = Game.atMainMenu();
        // A second SaveStore over the same record store must load what the singleton holds.
        Object first = game.gameClass("SaveStore").newInstance();
        assertArrayEquals("the defaults stored on first run", game.saved(), (byte[]) Game.get(first, "savedData"));
        Object store = Game.get(first, "store");
        // The record count before three further saves.
        Object records = store.getClass().getMethod("getNumRecords").invoke(store);
        game.press(Game.DOWN, 2);
        game.press(Game.FIRE);
        // UP twice from the reset row reaches the language row, as the slot 13 check shows; RIGHT,
        // LEFT, RIGHT saves three times and ends on language 1.
        game.press(Game.UP, 2);
        game.press(Game.RIGHT);
        game.press(Game.LEFT);
        game.press(Game.RIGHT);
        Object again = game.gameClass("SaveStore").newInstance();
        assertEquals(1, ((byte[]) Game.get(again, "savedData"))[13]);
        assertEquals("saves replace the record", records, store.getClass().getMethod("getNumRecords").invoke(store));
    }
}
