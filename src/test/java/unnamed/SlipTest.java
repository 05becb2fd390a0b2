package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import harness.Emulator;
import harness.Game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/**
 * The slips mended in the game's code (/work/merge/gaps/SLIPS.md; the numbers below are its sections), each
 * checked where it lies on a job's path: start, menus, level play, save/load. Some slips need data that the
 * generated resources do not hold (a bad text file, a /fnt with language sets, a script row that goes back, a
 * type-3 mission); those cases put the data in place in the started game and run the game's own code on it.
 */
public class SlipTest {

    private Game game;

    @After
    public void stop() throws Exception {
        if (game != null) {
            game.exit();
        }
    }

    /**
     * The properties go straight to Game.start; the tests here pass none.
     */
    private void startToTheMainMenu(String... properties) throws Exception {
        game = Game.start(properties);
        assertTrue(game.waitScreen(68, 30000));
        game.key(Game.FIRE); // sound: Yes
        assertTrue(game.waitScreen(8, 5000));
    }

    @Test
    public void menusKeepTheirMarksLayOutTextAndScrollTheAwards() throws Exception {
        startToTheMainMenu();
        game.locked(() -> {
            // 9: a listed menu item reads as marked, so the marks agree with the conditions.
            assertTrue((Boolean) game.call("isSlotMarked", 23)); // "New game"
            assertFalse((Boolean) game.call("hasPendingChanges"));
            // 2: the last part of a list keeps a single character.
            assertEquals("b", game.call("splitPart", "a,b", 1, ','));
            assertEquals("a", game.call("splitPart", "a", 0, ','));
            return null;
        });
        // 6: a line that starts with a character the font gives no width ('\n') is laid out.
        assertEquals(0, game.call("charAdvance", 0, '\n'));
        assertEquals(3, within(2000, () -> game.locked(() -> game.call("measureLine", 0, 100, "\nab", 0))));

        game.keys(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE); // Records
        assertTrue(game.waitScreen(53, 3000));
        game.key(Game.FIRE); // Awards
        assertTrue(game.waitScreen(55, 3000));
        game.key(Game.LEFT); // from award 0 back to award 15
        // 15: once the row rests on dot 15 (x 120), dot 0 follows one dot step (48 px) to its right.
        assertTrue(Emulator.waitFor(() -> field("scrollOffset") == 15 * 240 << 12, 3000));
        int painted = Emulator.frameCount();
        // Two more frames after the offset is reached, so the frame read below was painted with
        // the row at rest.
        assertTrue(Emulator.waitFor(() -> Emulator.frameCount() > painted + 1, 2000));
        int[] frame = Emulator.frame();
        // Columns 112..128 hold x 120; columns 160..176 hold x 168 = 120 + 48.
        assertTrue("dot 15", has(frame, 112, 128, 0x93998F));
        assertTrue("dot 0 after dot 15", has(frame, 160, 176, 0x93998F));

        // 8: a script row whose target is "back" (-4) goes back. The generated scripts have none, so the row of
        // the script that ends each award step is given one.
        game.locked(() -> {
            int[][] tables = (int[][]) game.get("frameData");
            int row = tables[2][tables[2].length - 1]; // the last script, "one step"
            assertEquals("its action ends the key's step", 45, tables[3][row] >> 8 & 0xff);
            // Action 45 stays in bits 8..15; -4 << 16 | 45 << 8 = 0xFFFC2D00, whose top half reads
            // back as -4 under an arithmetic shift.
            tables[3][row] = -4 << 16 | 45 << 8;
            return null;
        });
        game.key(Game.RIGHT);
        // Back on the records screen (53), from which the awards were opened.
        assertTrue(game.waitScreen(53, 3000));
    }

    @Test
    public void startLoadersEndOnABadTextFileReadTheChosenLanguagesFontsAndDrawLowSparkles() throws Exception {
        startToTheMainMenu();
        // 1: a text file cut short: the language loader still ends.
        byte[] texts = readAll(SlipTest.class.getResourceAsStream("/en"));
        game.locked(() -> {
            // Only the first half of the file is given, so the stream ends in the middle of the
            // texts.
            game.set("inputStream", new DataInputStream(new ByteArrayInputStream(texts, 0, texts.length / 2)));
            game.set("streamMark", 0);
            game.set("streamLength", -1);
            game.call("findNextStringOfAnyVariation");
            return null;
        });
        // within fails the test if the loader keeps looping instead of ending.
        assertEquals(true, within(2000, () -> game.locked(() -> game.call("loadLanguageData"))));
        assertNull("the file is closed", game.get("inputStream"));
        // A load counted again (invalidate) while the images are half read reads every image from its start.
        game.locked(() -> {
            Object key = game.call("getCurrentKey");
            Image[] images = (Image[]) game.get("images");
            Arrays.fill(images, null);
            game.call("invalidate");
            game.call("isReady", key);
            game.call("isReady", key);
            for (int i = 0; i < 3; i++) {
                game.call("pollState");
            }
            // The second count comes after three poll steps, while the images are being read.
            game.call("invalidate");
            game.call("isReady", key);
            while ((Boolean) game.call("pollState")) {
            }
            assertTrue("every image is read", Arrays.stream(images).allMatch(i -> i != null));
            return null;
        });

        game.locked(() -> {
            // 3: a /fnt with one glyph set ('A') and two language sets, the second one chosen: the remap comes from
            // the second set, and the fonts after the sets are read from the right place. readResourceBytes keeps
            // data as it is when the resource cannot be read (no instance).
            byte[] font = { 0, 0, 0, 1, /* glyph set 0 */ 0, 0, 0, 1, 1, 0, 65, 0, 65, 0, 0, 1, 1, 0, 65, 0, 65, 0,
                    /* language 0 */ 2, 0, 65, 1, 2, 0, 65, 3, 4, /* language 1 */ 1, 0, 65, 7, 8, /* 7 fonts */ 7,
                    0, 0, 0, 2, 0, 10, 0, 0, 0, 2, 0, 11, 0, 0, 0, 2, 0, 12, 0, 0, 0, 2, 0, 13, 0, 0, 0, 2, 0, 14,
                    0, 0, 0, 2, 0, 15, 0, 0, 0, 2, 0, 16 };
            Object instance = game.get("instance");
            int languages = (Integer) game.get("selectedItem");
            int language = (Integer) game.get("savedOption");
            // Copied over the start of the shared data buffer; with instance null, loadFonts reads
            // these bytes instead of the resource.
            System.arraycopy(font, 0, (byte[]) game.get("data"), 0, font.length);
            game.set("instance", null);
            game.set("selectedItem", 2);
            game.set("savedOption", 1);
            // The finally block puts the three fields back before the last loadFonts, so the game
            // reloads its own fonts even when an assertion fails.
            try {
                game.call("loadFonts");
                assertEquals(7, ((byte[][]) game.get("frameBytes"))[0][0]);
                assertEquals(8, ((byte[][]) game.get("animBytes"))[0][0]);
                assertEquals(16, ((byte[][]) game.get("fontBytes"))[6][1]);
            } finally {
                game.set("instance", instance);
                game.set("selectedItem", languages);
                game.set("savedOption", language);
                game.call("loadFonts");
            }

            // 16: a loading-screen sparkle stored at y 150 (half scale, in a byte) is drawn at y 300.
            Image image = Image.createImage(240, 320);
            int time = (Integer) game.call("currentTime");
            // (byte) 150 holds -106 as a signed byte; only read unsigned does it give 150, doubled
            // to 300. Each sparkle starts 1000 before currentTime.
            for (int i = 0; i < 32; i++) {
                ((byte[]) game.get("menuItems"))[i] = 30;
                ((byte[]) game.get("menuIcons"))[i] = (byte) 150;
                ((int[]) game.get("menuPositions"))[i] = time - 1000;
            }
            game.call("paint", image.getGraphics());
            game.call("drawLoading", null, false);
            game.set("screenGraphics", null);
            int[] pixels = new int[240 * 320];
            image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
            // Rows 260 to 319 start at index 240 * 260 = 62,400; pixels[0] serves as the
            // background colour.
            assertTrue("sparkles near the bottom", Arrays.stream(pixels, 240 * 260, pixels.length).anyMatch(p -> p != pixels[0]));
            return null;
        });
    }

    @Test
    public void aLevelStartsShowsItsBannerRunsATypeThreeMissionAndOpensOnlyItsExitGates() throws Exception {
        startToTheMainMenu();
        game.key(Game.FIRE); // New game
        assertTrue(game.waitScreen(9, 3000));
        game.key(Game.FIRE); // Tutorial
        // 13: the level's start (resetGameState, then the player) completes.
        assertTrue("the level's goal page", game.waitScreen(51, 15000));
        Emulator.tap(Game.FIRE, 100);
        // H1: the start banner's second counts from its entry.
        assertTrue(game.waitScreen(63, 2000));
        assertTrue((Integer) game.call("screenTimeLeft") > 0);
        assertTrue(game.waitScreen(44, 3000));

        // 7 and 17: a type-3 mission (catch two chasers of spawn tile 85) with one spawn tile, beside the player
        // at (7,40). The tutorial has no such mission, so its move 1 becomes one.
        game.locked(() -> {
            ((byte[]) game.get("pathMode"))[1] = 3;
            ((byte[]) game.get("pathStep"))[1] = 85;
            ((byte[]) game.get("pathDir"))[1] = 0;
            ((byte[]) game.get("pathSpeed"))[0] = 2;
            game.set("pathCount", 1);
            ((byte[]) game.get("particleTypes"))[39 * 16 + 6] = 85;
            game.call("runAction", 42); // the mission starts
            assertEquals("both chasers count for the mission", 2, game.call("countObjectsOfType", 1));
            Object first = game.call("getObjectAt", 6, 39);
            assertEquals(9, ((Number) Emulator.field(first, "type")).intValue());
            assertNull("one chaser per cell", call(first, "getNextInCell"));
            return null;
        });
        assertTrue("the mission's chasers are ringed", Emulator.waitFor(() -> {
            int[] f = Emulator.frame();
            // Columns 0..240 cover every column of a 240-wide frame.
            return f != null && has(f, 0, 240, 0x9B5DA0);
        }, 2000));

        // H2: the goal is reached while a pot stands on an exit cell: the exit gates (row 2) open, the others stay.
        game.locked(() -> {
            // The object at (4, 39) is moved onto cell (7, 1) before the end check.
            call(game.call("getObjectAt", 4, 39), "setPosition", 7, 1);
            game.call("checkLevelEnd");
            for (int x = 6; x <= 8; x++) {
                assertNull(game.call("getObjectAt", x, 2));
                assertNotNull(game.call("getObjectAt", x, 19));
                assertNotNull(game.call("getObjectAt", x, 28));
            }
            return null;
        });
    }

    @Test
    public void demoModeReadsBackOnlyWhatItsRecordHolds() throws Exception {
        game = Game.start("Demo-Mode: TRUE");
        assertTrue(game.waitScreen(10, 30000)); // demo: the version page
        game.locked(() -> {
            // 18: the record is written and read as loadRecord and saveRecord do, in the shared data buffer.
            assertEquals(true, game.get("restrictedMode"));
            // Copies are taken before the write and read, so an in-place rewrite of these arrays
            // is still compared with the values they had.
            boolean[] unlocked = ((boolean[]) game.get("unlockedItems")).clone();
            int[] scores = ((int[]) game.get("levelBestScores")).clone();
            int[][] records = (int[][]) game.get("records");
            int[] list0 = records[0].clone();
            byte[] data = (byte[]) game.get("data");
            assertEquals(2, game.call("writeRecord", "blobgd", data, 0));
            assertEquals(2, game.call("readRecord", "blobgd", data, 0));
            assertArrayEquals("no award unlocked", unlocked, (boolean[]) game.get("unlockedItems"));
            assertArrayEquals(scores, (int[]) game.get("levelBestScores"));
            assertArrayEquals(list0, records[0]);
            return null;
        });
    }

    /**
     * The checked exception becomes an AssertionError, so the field can be read inside a waitFor
     * condition.
     */
    private int field(String name) {
        try {
            return (Integer) game.get(name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs code in a thread of its own; fails if it has not returned within the time. */
    private static Object within(long millis, Callable<Object> code) throws Exception {
        // A one-element array, since the lambda cannot assign a local; a thrown Exception travels
        // back in it and is rethrown below.
        Object[] result = new Object[1];
        Thread t = new Thread(() -> {
            try {
                result[0] = code.call();
            } catch (Exception e) {
                result[0] = e;
            }
        });
        // Daemon, so a call that never returns does not keep the JVM alive after the test has
        // failed.
        t.setDaemon(true);
        t.start();
        t.join(millis);
        assertFalse("still running after " + millis + " ms", t.isAlive());
        if (result[0] instanceof Exception) {
            throw (Exception) result[0];
        }
        return result[0];
    }

    /** True when a pixel of the colour lies in columns x0..x1 of the frame. */
    private static boolean has(int[] frame, int x0, int x1, int rgb) {
        for (int i = 0; i < frame.length; i++) {
            // Frames are taken as 240 pixels wide; x1 is inclusive and the alpha byte is ignored.
            int x = i % 240;
            if (x >= x0 && x <= x1 && (frame[i] & 0xffffff) == rgb) {
                return true;
            }
        }
        return false;
    }

    /** Calls a method of an actor, declared in its class or a superclass. */
    private static Object call(Object target, String name, Object... args) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // With arguments the first parameter must be int; the first declared method that
                // fits is called, the class searched before its superclasses.
                if (m.getName().equals(name) && m.getParameterCount() == args.length
                        && (args.length == 0 || m.getParameterTypes()[0] == int.class)) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try (InputStream s = in) {
            // read returns -1 at the end of the stream; the try block closes the stream.
            for (int n; (n = s.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
        }
        return out.toByteArray();
    }
}
