/*
 * Drives the game's menus end to end inside MicroEmulator. Each test starts the MIDlet through the
 * Game harness, sends key presses, and checks screen ids, menu items, private fields read by
 * reflection, saved record stores and pixels of the last frame. A static listener collects the
 * URLs the game hands to the device. stop runs after each test: it exits the MIDlet if it is still
 * current and deletes any temporary record store. Helpers at the end wrap repeated steps: reaching
 * the main menu, going back with the right soft key, winning a level with the cheat code, and
 * sampling whether the game runs.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import harness.Emulator;
import harness.Game;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/**
 * The menus of the game, each job through its own screens: the main menu, options, help, awards, high scores, the
 * world and level choice, the saved progress, demo mode, the game link, the keypad debug codes, pause and resume.
 */
public class MenuTest {

    /** The URLs the game asked the device to open (MicroEmulator's headless platformRequest reports them). */
    private static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    static {
        // Registered once when the class loads, so every test shares this one listener; the tests
        // that read the list clear it first.
        Message.addListener((level, title, text, error) -> {
            String prefix = "MIDlet requests that the device handle the following URL: ";
            if (text != null && text.startsWith(prefix)) {
                requests.add(text.substring(prefix.length()));
            }
        });
    }

    /**
     * The MIDP key codes of the * and # keys, equal to the character codes of '*' and '#'; win
     * sends them around the cheat digits.
     */
    private static final int STAR = 42, POUND = 35;

    /**
     * Set by each test and by toMenu; stop reads it, so a test that restarts the game must store
     * the new instance here for teardown to reach it.
     */
    private Game game;
    /**
     * A temporary record store directory, set only by the tests that restart the game on the same
     * saved data; null otherwise.
     */
    private File store;

    @After
    public void stop() throws Exception {
        // The exit is skipped when the MIDlet has already ended, as after the Yes of the quit
        // test, or when another MIDlet is current.
        if (game != null && MIDletBridge.getCurrentMIDlet() == game.midlet) {
            game.exit();
        }
        // Runs after the exit, so the store is removed only once the game is done with it.
        if (store != null) {
            delete(store);
        }
    }

    // ---------------------------------------------------------------------------------------------------------
    // 1. Main menu

    @Test
    public void mainMenuReachesEachPartAndQuitsOnlyAfterConfirmation() throws Exception {
        // With a fresh store there is no saved run, so the list starts with New game rather than
        // Continue game.
        game = toMenu(Game.start());
        assertEquals("no saved run: no Continue", Arrays.asList("New game", "Help", "Quit", "Records", "Options"),
                game.menuItems());
        assertFalse("the default run is not a demo", (Boolean) game.get("restrictedMode"));

        game.choose("New game");
        assertTrue("with no saved run a new game goes straight to the play menu", game.waitScreen(9, 3000));
        back(8);
        game.choose("Options");
        assertTrue(game.waitScreen(18, 3000));
        // The right soft key leaves the options through their save, so this step gets a
        // five-second wait instead of three.
        game.key(Game.RIGHT_SOFT);
        assertTrue("options are left through their save", game.waitScreen(8, 5000));
        game.choose("Help");
        assertTrue(game.waitScreen(31, 3000));
        back(8);
        game.choose("Records");
        assertTrue(game.waitScreen(53, 3000));
        assertEquals(Arrays.asList("Awards", "High scores"), game.menuItems());
        game.choose("Awards");
        assertTrue(game.waitScreen(55, 3000));
        back(53);
        game.choose("High scores");
        assertTrue(game.waitScreen(54, 3000));
        // Each right soft key steps back one level: high scores (54) to the records menu (53),
        // then to the main menu (8).
        back(53);
        back(8);

        game.choose("Quit");
        assertTrue("quitting asks first", game.waitScreen(22, 3000));
        // On the quit question the right soft key is No and returns to the main menu; FIRE below
        // is Yes.
        back(8);
        assertTrue("No keeps the game", MIDletBridge.getCurrentMIDlet() == game.midlet);
        game.choose("Quit");
        assertTrue(game.waitScreen(22, 3000));
        game.key(Game.FIRE);
        assertTrue("Yes says goodbye", game.waitScreen(58, 3000));
        // The MIDlet counts as ended once MIDletBridge no longer reports it as current; stop then
        // skips its exit.
        assertTrue("then the MIDlet ends", Emulator.waitFor(() -> MIDletBridge.getCurrentMIDlet() != game.midlet, 5000));
    }

    @Test
    public void aMovedSelectionLeavesNoHighlightOrArrowsOnTheRowBehind() throws Exception {
        game = toMenu(Game.start());
        // Rows are 22 pixels high: row 0 spans y 142 to 163 and row 1 starts at y 164; the wait
        // covers the first frames after the menu appears.
        assertTrue("row 0 (y 142-163) is highlighted", Emulator.waitFor(() -> highlighted(142) > 0, 3000));
        game.key(Game.DOWN);
        // The frame count is taken right after the key, so the checks below run on a frame painted
        // after the move, not a stale one.
        int painted = Emulator.frameCount();
        assertTrue(Emulator.waitFor(() -> Emulator.frameCount() > painted, 2000));
        assertTrue("row 1 is highlighted", highlighted(164) > 0);
        assertEquals("row 0 is not", 0, highlighted(142));
        // The 40-pixel strip at the left of row 0 must be all black (0) once the selection leaves
        // it, so any leftover arrow pixel fails here.
        for (int y = 142; y < 164; y++) {
            for (int x = 0; x < 40; x++) {
                assertEquals("no arrow left on row 0 at " + x + "," + y, 0, pixel(x, y));
            }
        }
    }

    // ---------------------------------------------------------------------------------------------------------
    // 2. Options

    @Test
    public void optionsSetSoundAndVolumeAndSaveTheVolume() throws Exception {
        game = toMenu(Game.start());
        game.choose("Options");
        assertTrue(game.waitScreen(18, 3000));
        assertEquals(Arrays.asList("Volume: {0}", "Sound on/off"), game.menuItems());
        // Volume wraps over five steps: from 4, RIGHT gives (4 + 1) % 5 = 0, and two LEFTs then
        // give (4 + 4) % 5 = 3, one below the start.
        int volume = volume();
        game.key(Game.RIGHT);
        assertEquals("right raises the volume", (volume + 1) % 5, volume());
        game.key(Game.LEFT);
        game.key(Game.LEFT);
        assertEquals("left lowers it", (volume + 4) % 5, volume());

        // DOWN moves to the second item, Sound on/off, where each FIRE toggles the sound while the
        // options stay shown.
        game.key(Game.DOWN);
        assertTrue((Boolean) game.call("isAnyEnabled"));
        game.key(Game.FIRE);
        assertFalse("Sound on/off turns the sound off", (Boolean) game.call("isAnyEnabled"));
        assertTrue("and the options stay", game.screen() == 18);
        game.key(Game.FIRE);
        assertTrue("and on again", (Boolean) game.call("isAnyEnabled"));

        game.key(Game.RIGHT_SOFT);
        assertTrue(game.waitScreen(8, 5000));
        // Read straight from the store: outside demo mode the record is long and holds the volume
        // at index 2.
        byte[] saved = Game.record("blobgd");
        assertNotNull("leaving the options saves the progress", saved);
        assertEquals("with the volume", (volume + 4) % 5, saved[2]);
        assertTrue("a full record outside demo mode", saved.length > 300);
    }

    @Test
    public void aSecondLanguageIsChosenAtStartAndInTheMenuAndSaved() throws Exception {
        // The extra attribute offers two languages, so a language list comes up before the menu.
        game = Game.start("Multi-Language-Options: en,de");
        assertTrue("with two languages the game asks first", game.waitScreen(38, 20000));
        // DOWN then FIRE picks the second entry, de, whose index 1 is the single byte the blobla
        // record holds.
        game.key(Game.DOWN);
        game.key(Game.FIRE);
        assertTrue(game.waitScreen(68, 10000));
        assertEquals("de", game.call("getPageText"));
        assertArrayEquals("the choice is saved", new byte[] { 1 }, Game.record("blobla"));
        game.key(Game.LEFT_SOFT);
        assertTrue(game.waitScreen(8, 3000));
        assertEquals("New game", game.menuItems().get(0));
        // Kept for an identity check: the string reads "New game" in both languages here, so only
        // a new String object shows the texts were read again.
        String before = (String) game.call("getString", 23);

        game.choose("Language");
        assertTrue(game.waitScreen(35, 3000));
        // With two entries, DOWN from index 1 wraps to index 0, en, as the checks after the reload
        // confirm.
        assertEquals("the list starts on the language in use", 1, game.call("getSelectionValue"));
        game.key(Game.DOWN);
        game.key(Game.FIRE);
        assertTrue("the texts are loaded again", game.waitScreen(8, 10000));
        assertEquals("en", game.call("getPageText"));
        assertArrayEquals(new byte[] { 0 }, Game.record("blobla"));
        String after = (String) game.call("getString", 23);
        assertEquals("New game", after);
        assertNotSame("read afresh from the other language's file", before, after);
    }

    // ---------------------------------------------------------------------------------------------------------
    // 3. Help pages

    @Test
    public void helpPagesScrollAndPageThrough() throws Exception {
        game = toMenu(Game.start());
        game.choose("Help");
        assertTrue(game.waitScreen(31, 3000));
        // Topic 0 is selected first, and FIRE opens its page, screen 32.
        assertEquals(0, game.call("getSelectionValue"));
        game.key(Game.FIRE);
        assertTrue(game.waitScreen(32, 3000));
        assertEquals("{h}How to play", game.call("pageHeader"));
        // Effect's static end is the last scroll position and top the current one; an end above 0
        // means the text must scroll.
        assertTrue("the first page is longer than its panel", effect("end") > 0);
        assertEquals("More offers the rest", 15, game.softKey(5));
        game.key(Game.DOWN);
        game.key(Game.DOWN);
        // Two DOWNs take top from 0 to 2 and one UP back to 1, so each press scrolls exactly one
        // line.
        assertEquals("down scrolls a line at a time", 2, effect("top"));
        game.key(Game.UP);
        assertEquals("up scrolls back", 1, effect("top"));
        int pages = 0;
        // FIRE pages on while soft key 5 offers More (15); the cap of ten presses ends the loop if
        // the label never changes, and each press must move top by more than one line or land on
        // end.
        while (game.softKey(5) == 15 && pages < 10) {
            int top = effect("top");
            game.key(Game.FIRE);
            assertTrue("More pages down", effect("top") > top + 1 || effect("top") == effect("end"));
            pages++;
        }
        assertEquals("the last page shows the end", effect("end"), effect("top"));
        assertEquals("and offers no More", -128, game.softKey(5));

        // Back to the topic list; the next topic's page must open at the top again, top 0.
        back(31);
        game.key(Game.DOWN);
        game.key(Game.FIRE);
        assertTrue(game.waitScreen(32, 3000));
        assertEquals("the next topic's page", "{h}Paint", game.call("pageHeader"));
        assertTrue(panelText().startsWith("Roll over a paint pot"));
        assertEquals(0, effect("top"));
    }

    // ---------------------------------------------------------------------------------------------------------
    // 4. Awards

    @Test
    public void awardsCarouselShowsTheSixteenAwardsLockedOrUnlockedAsSaved() throws Exception {
        // A real temporary directory keeps the record store across the exit and restart below.
        store = Files.createTempDirectory("rms").toFile();
        game = toMenu(Game.startWithStore(store, "Enable-Cheats: TRUE"));
        toAwards();
        assertEquals(0, award());
        assertEquals("Locked award", game.call("achievementTitle"));
        game.key(Game.RIGHT);
        game.key(Game.RIGHT);
        assertEquals("right shows the next award", 2, award());
        // Typed as a keypad code; one of its keys also moves the carousel, so the unlocked award
        // is read after typing instead of assumed to be 2.
        game.typeCode("8767");
        int unlocked = award();
        // Award titles are strings 118 onward, so award n shows getString(118 + n) in place of
        // "Locked award" once unlocked.
        assertEquals("the cheat code unlocks the award shown (its 6 is a right key too)",
                game.call("getString", 118 + unlocked), game.call("achievementTitle"));
        // Two right soft keys leave the awards and the records menu; the options are then left
        // through their save so the unlock reaches the store before the exit.
        game.keys(Game.RIGHT_SOFT, Game.RIGHT_SOFT);
        assertTrue(game.waitScreen(8, 3000));
        game.choose("Options");
        assertTrue(game.waitScreen(18, 3000));
        game.key(Game.RIGHT_SOFT);
        assertTrue("the options save the progress", game.waitScreen(8, 5000));
        game.exit();

        // Restarted without the cheat attribute on the same store, so only the saved data can show
        // the award as unlocked.
        game = toMenu(Game.startWithStore(store));
        toAwards();
        // Seventeen steps over sixteen awards: i runs 0 to 16, and i % 16 makes the last step
        // check that RIGHT wraps from 15 back to 0.
        for (int i = 0; i <= 16; i++) {
            if (i > 0) {
                game.key(Game.RIGHT);
            }
            assertEquals(i % 16, award());
            assertEquals("award " + i % 16 + " as saved",
                    i % 16 == unlocked ? game.call("getString", 118 + unlocked) : "Locked award",
                    game.call("achievementTitle"));
        }
        game.key(Game.LEFT);
        assertEquals("left wraps to the last award", 15, award());
        // isScrolling is read inside a lambda, so its checked exception is rethrown as
        // AssertionError; the description is checked only once the carousel is still.
        assertTrue("the carousel comes to rest on it", Emulator.waitFor(() -> {
            try {
                return !(Boolean) game.call("isScrolling");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 3000));
        assertTrue("and describes it", Emulator.waitFor(() -> panelText().equals("Earn 6 medals."), 2000));
    }

    // ---------------------------------------------------------------------------------------------------------
    // 5. High scores

    @Test
    public void highScoresShowTwoTablesSwitchedWithLeftAndRight() throws Exception {
        game = toMenu(Game.start());
        game.choose("Records");
        assertTrue(game.waitScreen(53, 3000));
        game.choose("High scores");
        assertTrue(game.waitScreen(54, 3000));
        // numberX is the table shown first and 1 - numberX the other, so with two tables the
        // values 0 and 1 swap.
        int list = (Integer) game.get("numberX");
        int[][] records = (int[][]) game.get("records");
        assertNotEquals("the two default tables differ", records[0][0], records[1][0]);
        // A table's panel text starts with "1. " followed by that table's first record entry.
        assertTrue("a table shows at once", Emulator.waitFor(() -> panelText().startsWith("1. " + records[list][0]), 2000));
        game.key(Game.RIGHT);
        assertEquals(1 - list, game.get("numberX"));
        assertTrue("right shows the other table", panelText().startsWith("1. " + records[1 - list][0]));
        // The panel text separates lines with '|', and a table fills 20 of them.
        assertEquals(20, panelText().split("\\|").length);
        game.key(Game.LEFT);
        assertEquals(list, game.get("numberX"));
        assertTrue("left switches back", panelText().startsWith("1. " + records[list][0]));
        back(53);
    }

    // ---------------------------------------------------------------------------------------------------------
    // 6. World and level choice

    @Test
    public void lockedWorldsAndLevelsAreRefusedAndAnOpenLevelStarts() throws Exception {
        // Cheats are enabled so winTutorial can use the cheat code.
        game = toMenu(Game.start("Enable-Cheats: TRUE"));
        game.choose("New game");
        assertTrue(game.waitScreen(9, 3000));
        // A fresh store opens only the tutorial, so the play menu has that single item.
        assertEquals("before the tutorial only the tutorial is offered", Arrays.asList("Tutorial"), game.menuItems());
        winTutorial();
        assertTrue(game.waitScreen(66, 5000));

        game.choose("Continue");
        assertTrue(game.waitScreen(9, 3000));
        game.choose("Campaign");
        assertTrue("the campaign grid", game.waitScreen(60, 3000));
        // pointerX and pointerY are the grid cursor; in the campaign grid LEFT and RIGHT move
        // pointerY between levels.
        assertEquals(0, game.get("pointerX"));
        assertEquals(0, game.get("pointerY"));
        // Soft key 5 reads 0 when the level under the cursor can start and -128 when it is locked.
        assertEquals("the first level can start", 0, game.softKey(5));
        game.key(Game.RIGHT);
        assertEquals("right moves to the next level", 1, game.get("pointerY"));
        assertEquals("a locked level offers no start", -128, game.softKey(5));
        game.key(Game.FIRE);
        assertEquals("and FIRE does not start it", 60, game.screen());
        game.key(Game.LEFT);
        assertEquals("left moves back", 0, game.get("pointerY"));
        assertEquals(0, game.softKey(5));
        back(8);

        game.choose("New game");
        assertTrue(game.waitScreen(9, 3000));
        game.choose("Free play");
        assertTrue("free play: the world", game.waitScreen(27, 3000));
        // In free play RIGHT moves pointerX across worlds; FIRE on the locked second world shows
        // screen 24, and FIRE there returns to the world choice.
        game.key(Game.RIGHT);
        assertEquals(1, game.get("pointerX"));
        game.key(Game.FIRE);
        assertTrue("a locked world is refused", game.waitScreen(24, 3000));
        game.key(Game.FIRE);
        assertTrue(game.waitScreen(27, 3000));
        game.key(Game.LEFT);
        game.key(Game.FIRE);
        assertTrue("the open world leads to its levels", game.waitScreen(28, 3000));
        // On the level choice RIGHT moves pointerY; the locked level gives screen 7, and FIRE
        // there returns to screen 28.
        game.key(Game.RIGHT);
        assertEquals(1, game.get("pointerY"));
        game.key(Game.FIRE);
        assertTrue("a locked level is refused", game.waitScreen(7, 3000));
        game.key(Game.FIRE);
        assertTrue(game.waitScreen(28, 3000));
        game.key(Game.LEFT);
        game.key(Game.FIRE);
        // Screen 17 comes first, then screen 51, where getCurrentIndex gives 1 because index 0 is
        // the tutorial.
        assertTrue("the open level starts", game.waitScreen(17, 3000));
        assertTrue(game.waitScreen(51, 10000));
        assertEquals("the first level of the first world (0 is the tutorial)", 1, game.call("getCurrentIndex"));
    }

    // ---------------------------------------------------------------------------------------------------------
    // 7. Saved progress

    @Test
    public void progressIsSavedAtLevelEndAndNewGameAndOutlivesARestart() throws Exception {
        store = Files.createTempDirectory("rms").toFile();
        game = toMenu(Game.startWithStore(store, "Enable-Cheats: TRUE"));
        // Before any save the blobgd record reads as null.
        assertNull("nothing is saved before the first save", Game.record("blobgd"));
        game.choose("New game");
        assertTrue(game.waitScreen(9, 3000));
        winTutorial();
        assertTrue(game.waitScreen(66, 5000));
        game.choose("Continue");
        assertTrue(game.waitScreen(9, 3000));
        game.choose("Campaign");
        assertTrue(game.waitScreen(60, 3000));
        game.key(Game.FIRE);
        assertTrue(game.waitScreen(51, 10000));
        // win starts the first campaign level from its goal screen and ends it with the cheat
        // code.
        win();
        assertTrue("the results of the first campaign level", game.waitScreen(70, 10000));
        game.key(Game.FIRE);
        assertTrue("saved, then on to the grid", game.waitScreen(60, 15000));
        // After the results the grid returns with the cursor on the next level, index 1.
        assertEquals("the cursor is on the next level", 1, game.get("pointerY"));
        byte[] saved = Game.record("blobgd");
        assertNotNull("the level end saved the progress", saved);
        game.exit();

        // The restart reads the run back from the same store, so Continue game leads the menu.
        game = toMenu(Game.startWithStore(store, "Enable-Cheats: TRUE"));
        assertEquals("the saved run is offered after a restart",
                Arrays.asList("Continue game", "New game", "Help", "Quit", "Records", "Options"), game.menuItems());
        game.choose("Continue game");
        assertTrue(game.waitScreen(60, 10000));
        assertEquals("on the run's next level", 1, game.get("pointerY"));
        assertEquals("which is open", 0, game.softKey(5));
        back(8);

        game.choose("New game");
        // With a saved run New game first asks on screen 16; No (right soft key) keeps the run,
        // Yes (FIRE) drops it.
        assertTrue("a new game asks before it drops the saved run", game.waitScreen(16, 3000));
        back(8);
        assertEquals("Continue game", game.menuItems().get(0));
        game.choose("New game");
        assertTrue(game.waitScreen(16, 3000));
        game.key(Game.FIRE);
        assertTrue(game.waitScreen(9, 10000));
        back(8);
        assertEquals("the run is gone", "New game", game.menuItems().get(0));
        game.exit();

        // Started without cheats on the same store: the dropped run must not come back.
        game = toMenu(Game.startWithStore(store));
        assertEquals("and stays gone after a restart", "New game", game.menuItems().get(0));
    }

    // ---------------------------------------------------------------------------------------------------------
    // 8. Demo mode

    @Test
    public void demoModeShowsItsTextsAndLinkAndSavesTheShortRecord() throws Exception {
        // Cleared because the list is static and shared by all tests.
        requests.clear();
        // The demo attributes switch on restrictedMode and give the Full game item its URL.
        game = Game.start("Demo-Mode: TRUE", "Demo-URL: http://localhost/full");
        assertTrue("the demo shows its version first", game.waitScreen(10, 20000));
        assertEquals("Version 1.0.0|Midlets", panelText());
        game.key(Game.FIRE);
        assertTrue(game.waitScreen(68, 3000));
        game.key(Game.LEFT_SOFT);
        assertTrue(game.waitScreen(8, 3000));
        assertTrue((Boolean) game.get("restrictedMode"));
        assertTrue("the full game is offered", game.menuItems().contains("Full game"));

        game.choose("Full game");
        assertTrue(game.waitScreen(13, 3000));
        // The demo text joins a fixed line and the Demo-URL value with '|'.
        assertEquals("Get the full game at:|http://localhost/full", game.call("getDemoText"));
        game.key(Game.FIRE);
        assertTrue("back to the menu once the link is handed over", game.waitScreen(8, 3000));
        // waitRequests waits up to three seconds for the listener to collect the URL, then returns
        // a copy of the list.
        assertEquals(Arrays.asList("http://localhost/full"), waitRequests(1));

        game.choose("Options");
        assertTrue(game.waitScreen(18, 3000));
        game.key(Game.RIGHT);
        game.key(Game.RIGHT_SOFT);
        assertTrue(game.waitScreen(8, 5000));
        byte[] saved = Game.record("blobgd");
        assertNotNull(saved);
        // In demo mode the record is two bytes with the volume at index 1, against over 300 bytes
        // with it at index 2 outside demo mode.
        assertEquals("a demo saves only the sound settings", 2, saved.length);
        assertEquals(volume(), saved[1]);
    }

    // ---------------------------------------------------------------------------------------------------------
    // 9. Game link

    @Test
    public void gameLinkItemOpensItsUrl() throws Exception {
        requests.clear();
        game = toMenu(Game.start("GameLinkEnabled: TRUE", "GameUrl-en: http://localhost/games",
                "GameLinkName-en: Our games \\u904a"));
        assertTrue("the link item is offered", game.menuItems().contains("More games"));
        assertEquals("under the link's name, escapes decoded", "Our games \u904a", game.get("gameLinkName"));
        game.choose("More games");
        assertTrue(game.waitScreen(30, 3000));
        // The link screen joins the same leading line as the demo's Full game screen with the
        // GameUrl-en value, separated by '|'.
        assertEquals("Get the full game at:|http://localhost/games", game.call("gameLinkText"));
        game.key(Game.FIRE);
        assertTrue(game.waitScreen(8, 3000));
        assertEquals("the link's URL is handed to the device", Arrays.asList("http://localhost/games"),
                waitRequests(1));
    }

    // ---------------------------------------------------------------------------------------------------------
    // 10. Debug codes

    @Test
    public void keypadDebugCodesShowTheTestOverlayTheStringCheckAndTheFonts() throws Exception {
        game = toMenu(Game.start());
        // typeCode sends the digits between * and #, as the assertion texts show; 878 toggles
        // loadedData on and off.
        game.typeCode("878");
        assertNotNull("*878# turns the test overlay on", game.get("loadedData"));
        // Both the top-left corner and the bottom-right corner of the 240-pixel-wide frame must
        // turn white.
        assertTrue("and shows it", Emulator.waitFor(() -> pixel(5, 5) == 0xffffff && pixel(235, 315) == 0xffffff, 2000));
        game.typeCode("878");
        assertNull("*878# again turns it off", game.get("loadedData"));

        game.typeCode("787");
        // An empty loadedText means no string failed the check; null means no result is held.
        assertEquals("*787# checks the strings: none fails", "", game.get("loadedText"));
        assertTrue("a passed check shows green", Emulator.waitFor(() -> pixel(120, 10) == 0x00ff00, 2000));
        // The green covers only the upper part: y 10 is green while y 310 is not.
        assertNotEquals("over the top half only", 0x00ff00, pixel(120, 310));
        game.typeCode("787");
        assertNull("*787# again takes the result away", game.get("loadedText"));
        assertTrue(Emulator.waitFor(() -> pixel(120, 10) != 0x00ff00, 2000));

        // fontBytes holds at least seven entries; only those whose first byte is 1 are visited by
        // the viewer, in index order, and currentScreen names the one shown.
        byte[][] fontData = (byte[][]) game.get("fontBytes");
        for (int font = 0; font < 7; font++) {
            if (fontData[font][0] == 1) {
                game.typeCode("368");
                assertEquals("*368# shows the next bitmap font", font, game.get("currentScreen"));
                assertNotNull("as a line of its glyphs", game.get("statusText"));
                assertTrue("over grey", Emulator.waitFor(() -> pixel(2, 2) == 0x666666, 2000));
            }
        }
        // One more *368# after the last bitmap font ends the viewer: currentScreen -1, statusText
        // null, and the main menu (8) paints again.
        game.typeCode("368");
        assertEquals("past the last bitmap font the viewer ends", -1, game.get("currentScreen"));
        assertNull(game.get("statusText"));
        assertTrue("and the game shows again", Emulator.waitFor(() -> pixel(2, 2) != 0x666666, 2000));
        assertEquals(8, game.screen());
    }

    // ---------------------------------------------------------------------------------------------------------
    // 11. Pause and resume

    @Test
    public void pauseAppAndHideNotifyPauseTheGameUntilResume() throws Exception {
        game = toMenu(Game.start());
        assertRunning(true);

        // pauseApp is called through MIDletBridge's access object, without any display change.
        MIDletBridge.getMIDletAccess(game.midlet).pauseApp();
        assertRunning(false);
        assertTrue("the pause bar shows", Emulator.waitFor(() -> pixel(5, 216) == 0xcccccc, 2000));
        // While paused DOWN is ignored, so the selection stays 0; the left soft key then resumes.
        game.key(Game.DOWN);
        assertEquals("keys wait for the resume", 0, game.call("getSelectedItem"));
        game.key(Game.LEFT_SOFT);
        assertRunning(true);
        assertTrue("the bar is gone", Emulator.waitFor(() -> pixel(5, 216) != 0xcccccc, 2000));
        game.key(Game.DOWN);
        assertEquals("keys work again", 1, game.call("getSelectedItem"));

        // The game's canvas is kept so it can be made current again after the Form hides it.
        Object canvas = game.get("menuScreen");
        // Making another Displayable current hides the canvas; the game has to notice this by
        // itself, so the test waits for isRunning to turn false.
        Emulator.display().setCurrent(new Form("elsewhere"));
        assertTrue("hiding the game pauses it", Emulator.waitFor(() -> !running(), 3000));
        assertRunning(false);
        Emulator.display().setCurrent((javax.microedition.lcdui.Displayable) canvas);
        assertTrue("showing it again resumes it", Emulator.waitFor(() -> running(), 3000));
        assertRunning(true);
        // The selection was left at 1, so one more DOWN gives 2, which shows keys reach the menu
        // after the resume.
        game.key(Game.DOWN);
        assertEquals(2, game.call("getSelectedItem"));
    }

    // ---------------------------------------------------------------------------------------------------------

    /** Waits through the loading, answers the sound question with Yes and waits for the main menu. */
    private Game toMenu(Game started) throws Exception {
        // Assigned to the field before waiting, so stop can still exit the game if reaching the
        // menu fails.
        game = started;
        return game.toMainMenu();
    }

    /**
     * Presses the right soft key and fails unless the given screen id comes up within five
     * seconds, which also covers screens that save on the way out.
     */
    private void back(int screen) throws Exception {
        game.key(Game.RIGHT_SOFT);
        assertTrue("back to " + screen, game.waitScreen(screen, 5000));
    }

    /**
     * From the main menu through Records (53) to the awards carousel (55).
     */
    private void toAwards() throws Exception {
        game.choose("Records");
        assertTrue(game.waitScreen(53, 3000));
        game.choose("Awards");
        assertTrue(game.waitScreen(55, 3000));
    }

    /**
     * The carousel's current award index is held in the field named keyRepeat.
     */
    private int award() throws Exception {
        return (Integer) game.get("keyRepeat");
    }

    /**
     * The volume level as getVolumeOne reports it; the options test shows it wraps over five
     * values.
     */
    private int volume() throws Exception {
        return (Integer) game.call("getVolumeOne");
    }

    /** Plays the tutorial from the play menu and wins it with the cheat code, up to the screen after it. */
    private void winTutorial() throws Exception {
        game.choose("Tutorial");
        assertTrue(game.waitScreen(51, 10000));
        win();
        // After the win come screens 61 and 71, each left with FIRE; the caller then waits for
        // screen 66.
        assertTrue(game.waitScreen(61, 10000));
        game.key(Game.FIRE);
        assertTrue(game.waitScreen(71, 10000));
        game.key(Game.FIRE);
    }

    /** From a level's goal screen: starts the level and wins it with *3948#. */
    private void win() throws Exception {
        // FIRE leaves the goal screen for play, screen 44, where the code is typed.
        game.key(Game.FIRE);
        assertTrue(game.waitScreen(44, 5000));
        // The code is * 3948 #; each char goes to key as its character code, which MIDP uses as
        // the digit key's code, for example '3' is 51.
        game.key(STAR);
        for (char c : "3948".toCharArray()) {
            // Whenever screen 11 comes up between keys, FIRE is pressed until it leaves, so the
            // next key of the code reaches play.
            while (game.screen() == 11) {
                game.key(Game.FIRE);
            }
            game.key(c);
        }
        while (game.screen() == 11) {
            game.key(Game.FIRE);
        }
        game.key(POUND);
    }

    /**
     * Checked exceptions become AssertionError so this call works inside waitFor's lambdas.
     */
    private boolean running() {
        try {
            return (Boolean) game.call("isRunning");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Running: the frame task ticks, the clock advances and sounds may play; paused: none of them. */
    private void assertRunning(boolean expected) throws Exception {
        assertEquals(expected, running());
        // The first sleep lets a pause or resume settle before sampling; the second gives a 300 ms
        // window in which ticks and clock time must change when running and stay still when
        // paused.
        Thread.sleep(200);
        Object clock = game.get("clock");
        int ticks = (Integer) game.get("frameTick");
        int time = (Integer) Emulator.field(clock, "time");
        Thread.sleep(300);
        assertEquals("the frames " + (expected ? "run" : "stop"), expected, (Integer) game.get("frameTick") != ticks);
        assertEquals("the clock " + (expected ? "runs" : "stops"), expected,
                (Integer) Emulator.field(clock, "time") != time);
        // busy must be true while paused and false while running.
        assertEquals("the sound " + (expected ? "may play" : "is held"), !expected, game.get("busy"));
    }

    private int effect(String field) throws Exception {
        // Effect is loaded through the game's own class loader, so the static field read is the
        // one the running game updates.
        return (Integer) Emulator.field(game.app.getClassLoader().loadClass("unnamed.Effect"), field);
    }

    private String panelText() {
        try {
            Object effect = game.get("currentEffect");
            // Null while no effect is current; reflection failures become AssertionError so this
            // works inside lambdas.
            return effect == null ? null : (String) Emulator.field(effect, "text");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static int pixel(int x, int y) {
        int[] frame = Emulator.frame();
        // The frame is 240 pixels wide, so (x, y) sits at y * 240 + x, for example (5, 5) at 1205;
        // the mask drops the top byte, and -1 means no frame yet.
        return frame == null ? -1 : frame[y * 240 + x] & 0xffffff;
    }

    /** The pixels of the selected rows' text colour in the 22 rows of a list row from y down. */
    private static int highlighted(int y) {
        int count = 0;
        // The index runs over whole rows, from y * 240 to (y + 22) * 240, for example 34080 to
        // 39360 for y 142, and is turned back into x and y for pixel.
        for (int i = y * 240; i < (y + 22) * 240; i++) {
            count += pixel(i % 240, i / 240) == 0x72EBFE ? 1 : 0;
        }
        return count;
    }

    private static List<String> waitRequests(int count) throws InterruptedException {
        // The wait's result is ignored: after three seconds the list is returned as it stands, and
        // the caller's equality check reports any shortfall.
        Emulator.waitFor(() -> requests.size() >= count, 3000);
        return new ArrayList<String>(requests);
    }

    private static void delete(File file) {
        // listFiles returns null for a plain file, which ends the recursion; children go first
        // because a directory must be empty before it can be deleted.
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                delete(f);
            }
        }
        file.delete();
    }
}
