package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import harness.Emulator;
import harness.Game;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The end of a level and what goes with a level: the results and the way back to the grid, the tutorial's steps,
 * the keypad cheat codes, and pausing a level. Level 1 (record 1) and the tutorial (record 0) are played as they are.
 */
public class LevelEndTest {

    private Game game;

    /**
     * Exits only when this test's game is still the current MIDlet; a test that already ended it
     * and started another leaves game on the newer one.
     */
    @After
    public void stop() throws Exception {
        if (game != null && MIDletBridge.getCurrentMIDlet() == game.midlet) {
            game.exit();
        }
    }

    // ---------------------------------------------------------------------------------------------------------
    // 9. Results

    @Test
    public void aLevelIsPlayedFromTheGridToItsResultsAndTheNextLevelOpens() throws Exception {
        toMenu(Game.start());
        ((boolean[]) game.get("bonusCollected"))[0] = true; // the tutorial was done in an earlier run
        game.choose("New game");
        assertTrue(game.waitScreen(9, 3000));
        game.choose("Campaign");
        assertTrue("the campaign grid", game.waitScreen(60, 5000));
        assertEquals("the cursor on the first level", 0, game.get("pointerY"));
        assertFalse("the second level is locked", ((boolean[]) game.get("bonusCollected"))[1]);
        // Three bonus marks of an earlier level of the run: with the marks of this level they reach the six of
        // the award for six marks (award 15).
        ((byte[]) game.get("levelProgress"))[2] = 7;
        game.key(Game.FIRE);
        assertTrue(game.waitScreen(51, 10000));
        game.key(Game.FIRE);
        assertTrue("the level", game.waitScreen(44, 5000));
        assertEquals(1, game.call("getCurrentIndex"));

        // Roll over the pot beside the start, back under the middle box and up against it: it takes the colour.
        drive(0, 14, 14);
        assertEquals("the pot gave its colour", 2, game.get("playerColor"));
        drive(0, 6, 9);
        // Up the column to row 0, or until the box counts as painted.
        drive(1, 0, 0, () -> (Integer) get("colorCountTotal") > 0);
        assertEquals("the box is painted", 1, game.get("colorCountTotal"));
        // Out to the right, the chaser comes round the box and is caught.
        drive(0, 13, 14, () -> chasers() == 0);
        catchChasers();
        drive(0, 10, 14);
        // The rest of the goal is given; the level itself opens the exit, which the blob then enters.
        game.set("bestScore", game.get("pointsGoal"));
        assertTrue("the exit opens", Emulator.waitFor(() -> (Boolean) get("goalReached"), 3000));
        drive(1, 3, 3);
        // Up to three tries: back to column 7 and up into the exit.
        for (int i = 0; i < 3 && !(Boolean) game.get("levelWon"); i++) {
            drive(0, 7, 7);
            drive(1, 0, 0, () -> (Boolean) get("levelWon"));
        }
        assertTrue("entering the exit wins", (Boolean) game.get("levelWon"));
        assertTrue("won", game.waitScreen(48, 5000));
        assertTrue("the results", game.waitScreen(70, 8000));
        int elapsed = (Integer) game.get("timeBonus");
        int timeLeft = (Integer) game.get("timeLimit");

        List<Integer> lines = lines();
        assertEquals("first line: level complete", 0, (int) lines.get(0));
        assertTrue("no challenge was left open: " + lines, lines.contains(2));
        assertTrue("won within the par time: " + lines, lines.contains(3));
        assertTrue("a new best time: " + lines, lines.contains(5));
        assertTrue("the bonus for the time left: " + lines, lines.contains(6));
        assertTrue("a new best score: " + lines, lines.contains(10));
        assertEquals("the last line: the run's total", 11, (int) lines.get(lines.size() - 1));
        // tutorialIds holds the number each results line shows; the time-left bonus is timeLimit /
        // 100, e.g. 45000 gives 450.
        assertEquals("the time-left bonus", timeLeft / 100, ((int[]) game.get("tutorialIds"))[lines.indexOf(6)]);
        int score = (Integer) game.get("bestScore");
        assertEquals("the best score is kept", score, ((int[]) game.get("levelBestScores"))[1]);
        assertEquals("the best time is kept", elapsed, ((int[]) game.get("levelBestTimes"))[1]);
        assertEquals("the run's total", score, game.get("totalScore"));
        assertTrue("the award for six marks", ((boolean[]) game.get("unlockedItems"))[15]);
        assertTrue("and it is new", ((boolean[]) game.get("seenItems"))[15]);

        // The lines come one by one (Next); a bonus line counts its points up onto the score, the last line up to
        // the run's total.
        nextLine(lines.indexOf(6));
        int before = (Integer) game.get("messageCount");
        int bonus = ((int[]) game.get("tutorialIds"))[lines.indexOf(6)];
        List<Integer> shown = countedLine();
        assertEquals("the count starts at the score so far", before, (int) shown.get(0));
        assertEquals("and ends with the bonus added", before + bonus, (int) shown.get(shown.size() - 1));
        assertTrue("counting up on the way: " + shown, shown.size() > 3);
        nextLine(lines.size() - 1);
        shown = countedLine();
        assertEquals("the total counts up to the run's total", score, (int) shown.get(shown.size() - 1));
        assertTrue("counting up on the way: " + shown, shown.size() > 3);

        game.key(Game.FIRE);
        assertTrue("saved, on to the grid", game.waitScreen(60, 15000));
        assertEquals("the cursor is on the next level", 1, game.get("pointerY"));
        assertTrue("which is open", ((boolean[]) game.get("bonusCollected"))[1]);
        assertEquals("and can start", 0, game.softKey(5));
        byte[] saved = Game.record("blobgd");
        assertNotNull("the progress is saved", saved);
        // Offsets in the saved record: award flags start at byte 3, so award 15 is byte 18.
        int at = 3;
        assertEquals("saved: the award", 0, saved[at + 15]);
        // Level entries take 8 bytes each from byte 19: level 1's best score at 27, its best time
        // at 31.
        at += 16;
        assertEquals("saved: the best score of level 1", score, readInt(saved, at + 8));
        assertEquals("saved: the best time of level 1", elapsed, readInt(saved, at + 12));
        // Skips 17 eight-byte entries, 20×2 four-byte values and 8 bytes: 136 + 160 + 8 = 304, so
        // at becomes 323 and level 2's flag is byte 325.
        at += 17 * 8 + 20 * 2 * 4 + 8;
        assertEquals("saved: level 2 open", 0, saved[at + 2]);
    }

    // ---------------------------------------------------------------------------------------------------------
    // 10. Tutorial

    @Test
    public void theTutorialAdvancesStepByStepWithItsTexts() throws Exception {
        toMenu(Game.start());
        game.choose("New game");
        assertTrue(game.waitScreen(9, 3000));
        game.choose("Tutorial");
        assertTrue(game.waitScreen(51, 10000));
        assertEquals("the tutorial's goal text", text(134), game.locked(() -> game.call("getStatusText")));
        game.key(Game.FIRE);
        assertTrue(game.waitScreen(44, 5000));
        assertEquals(0, game.get("chainState"));

        // The blob is put in front of each place (the way there is long) and rolls into it with a key.
        roll(4, 40, Game.UP);
        roll(11, 40, Game.UP);
        message(135); // the second pot
        roll(7, 38, Game.UP);
        message(136);
        assertEquals(1, game.get("chainState"));
        // Four paintings in two colours: two boxes, a pot, the two boxes again.
        paint(5, 35, Game.LEFT);
        paint(10, 35, Game.RIGHT);
        int colour = (Integer) game.get("playerColor");
        // Rolls into the pot up to three times until the blob's colour changes.
        for (int i = 0; i < 3 && (Integer) game.get("playerColor") == colour; i++) {
            roll(4, 40, Game.UP);
        }
        paint(5, 35, Game.LEFT);
        paint(10, 35, Game.RIGHT);
        message(text(137).replace("{0}", text(260)));
        assertEquals(2, game.get("chainState"));
        roll(7, 29, Game.UP, 3); // through the opened gate to spot 70
        message(138);
        assertEquals(3, game.get("chainState"));
        game.place(6, 23); // into the pool: washed down to size 0
        message(139);
        assertEquals(4, game.get("chainState"));
        roll(7, 19, Game.UP, 5);
        // Step 5 and its message may be passed over; the roll on to step 6 is made only when the
        // game stops there.
        if ((Integer) game.get("chainState") == 5) {
            message(140);
            roll(7, 17, Game.UP, 6);
        }
        message(141);
        assertEquals(6, game.get("chainState"));
        roll(7, 8, Game.UP);
        assertEquals("spot 74 before the chasers does nothing", 6, game.get("chainState"));
    }

    // ---------------------------------------------------------------------------------------------------------
    // 11. Cheats

    @Test
    public void cheatCodesWinLoseAndUnlockOnlyWhenEnabled() throws Exception {
        toMenu(Game.start());
        toTutorial();
        game.typeCode("8767");
        game.typeCode("3948");
        // Leaves time for a late message box to appear before checking the screen.
        Thread.sleep(1000);
        while (game.screen() == 11) {
            game.key(Game.FIRE);
        }
        assertEquals("without Enable-Cheats the codes do nothing", 44, game.screen());
        assertFalse((Boolean) game.get("levelWon"));
        assertFalse("no award", ((boolean[]) game.get("unlockedItems"))[0]);
        assertFalse("no cheat is marked", (Boolean) game.get("cheatUsed"));
        game.exit();

        toMenu(Game.start("Enable-Cheats: TRUE"));
        toTutorial();
        game.typeCode("8767");
        assertTrue("*8767# unlocks the award shown first", ((boolean[]) game.get("unlockedItems"))[0]);
        assertTrue("a cheat is marked (and saved with the progress)", (Boolean) game.get("cheatUsed"));
        int score = (Integer) game.get("bestScore");
        game.typeCode("4483");
        // At least 20000 more, as points from play may come in meanwhile.
        assertTrue("*4483# gives 20000 points", (Integer) game.get("bestScore") >= score + 20000);
        game.typeCode("3948");
        assertTrue("*3948# wins the level", game.waitScreen(48, 5000));
        assertTrue((Boolean) game.get("levelWon"));
        assertTrue("the tutorial's results", game.waitScreen(61, 5000));
        game.key(Game.FIRE);
        assertTrue(game.waitScreen(71, 10000));
        game.key(Game.FIRE);
        assertTrue(game.waitScreen(66, 5000));
        game.choose("Continue");
        assertTrue(game.waitScreen(9, 3000));
        toTutorial();
        game.typeCode("6837");
        assertTrue("*6837# loses the level", game.waitScreen(62, 5000));
        assertFalse((Boolean) game.get("levelWon"));
        assertTrue(game.waitScreen(41, 5000));
    }

    // ---------------------------------------------------------------------------------------------------------
    // 12. Pause

    @Test
    public void pausingALevelStopsItsClockUntilResumed() throws Exception {
        toMenu(Game.start());
        toTutorial();
        assertTrue("the clock runs", counting(true));
        game.key(Game.RIGHT_SOFT);
        assertTrue("the pause menu", game.waitScreen(19, 3000));
        assertTrue("the clock stops", counting(false));
        assertEquals("Resume", game.menuItems().get((Integer) game.call("getSelectedItem")));
        game.key(Game.FIRE);
        assertTrue("back in the level", game.waitScreen(44, 5000));
        assertTrue("the clock runs again", counting(true));

        // Kept so the canvas can be shown again after another Displayable has hidden it.
        Object canvas = game.get("menuScreen");
        Emulator.display().setCurrent(new javax.microedition.lcdui.Form("elsewhere"));
        assertTrue("hiding the game pauses it", Emulator.waitFor(() -> !(Boolean) call("isRunning"), 3000));
        assertTrue("the clock stops", counting(false));
        Emulator.display().setCurrent((javax.microedition.lcdui.Displayable) canvas);
        assertTrue("showing it again resumes it", Emulator.waitFor(() -> (Boolean) call("isRunning"), 3000));
        assertTrue("the clock runs again", counting(true));
    }

    @Test
    public void theVeilOverAPausedOrWonLevelBlendsWhatIsUnderItOnceOnItsDiagonal() throws Exception {
        game = Game.start();
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(240, 320);
        javax.microedition.lcdui.Graphics g = image.getGraphics();
        g.setColor(0x0000ff);
        g.fillRect(0, 0, 240, 320);
        // two triangles meet on the diagonal from (9, 10) to (109, 110), through the centres of pixels (x, x + 1)
        game.call("fillRectTranslated", g, 10, 10, 99, 100, 0x80ffffff);
        int[] pixels = new int[240 * 320];
        image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        // Pixel (80, 20), inside the rectangle.
        int veiled = pixels[20 * 240 + 80] & 0xffffff;
        assertTrue("white half over blue: " + Integer.toHexString(veiled),
                (veiled & 0xff) == 0xff && (veiled >> 16) > 0x70 && (veiled >> 16) < 0x90);
        for (int x = 10; x < 100; x++) {
            // Pixels (x, x + 1) and (x, x + 2) must equal the rest; a spot covered by both
            // triangles would be lighter.
            assertEquals("on the diagonal at " + x, veiled, pixels[(x + 1) * 240 + x] & 0xffffff);
            assertEquals("beside it", veiled, pixels[(x + 2) * 240 + x] & 0xffffff);
        }
        assertEquals("outside", 0x0000ff, pixels[5 * 240 + 5] & 0xffffff);
    }

    // ---------------------------------------------------------------------------------------------------------

    private void toMenu(Game started) throws Exception {
        game = started;
        game.toMainMenu();
    }

    private String text(int id) throws Exception {
        return (String) game.locked(() -> game.call("getString", id));
    }

    /** Puts the blob at (x, y) and rolls it with one press of the key until it stops. */
    private void roll(int x, int y, int key) throws Exception {
        while (game.screen() == 11) {
            game.key(Game.FIRE);
        }
        game.place(x, y);
        // Gives the game a frame to take the new place before the key.
        Thread.sleep(100);
        push(key);
        // A roll that has not stopped within 3 s is not an error; the caller goes on.
        Emulator.waitFor(() -> stamina() == 0, 3000);
    }

    /** Rolls from (x, y) into a box, up to three times, until it is painted (counted for the tutorial). */
    private void paint(int x, int y, int key) throws Exception {
        int before = paintings();
        // Stops as soon as the tutorial leaves step 1, even if this box was not painted.
        for (int i = 0; i < 3 && paintings() == before && (Integer) game.get("chainState") == 1; i++) {
            roll(x, y, key);
        }
    }

    private int paintings() throws Exception {
        int n = 0;
        for (byte count : (byte[]) game.get("musicData")) {
            n += count;
        }
        return n;
    }

    /** Rolls from (x, y) with up to five presses of the key until the tutorial reaches the step. */
    private void roll(int x, int y, int key, int step) throws Exception {
        roll(x, y, key);
        // Up to five more presses from where the blob stopped.
        for (int i = 0; i < 5 && (Integer) game.get("chainState") < step; i++) {
            push(key);
            Emulator.waitFor(() -> stamina() == 0, 3000);
        }
        assertTrue("step " + step, (Integer) game.get("chainState") >= step);
    }

    /** The game's message box comes up with the text, and is closed. */
    private void message(int id) throws Exception {
        message(text(id));
    }

    private void message(String text) throws Exception {
        assertTrue("message " + text, game.waitScreen(11, 6000));
        assertEquals(text, game.call("getPendingText"));
        game.key(Game.FIRE);
        assertTrue(game.waitScreen(44, 3000));
    }

    /** From the play menu (9) or the main menu: the tutorial level, started. */
    private void toTutorial() throws Exception {
        if (game.screen() == 8) {
            game.choose("New game");
            assertTrue(game.waitScreen(9, 3000));
        }
        game.choose("Tutorial");
        assertTrue(game.waitScreen(51, 10000));
        game.key(Game.FIRE);
        assertTrue("the tutorial level", game.waitScreen(44, 5000));
    }

    /**
     * Whether the level clock runs over 600 ms: the time left (timeLimit) goes down and the level time (menuY) up,
     * or both stay.
     */
    private boolean counting(boolean expected) throws Exception {
        // Lets a pause or resume just made take effect before the first reading.
        Thread.sleep(150);
        int left = (Integer) game.get("timeLimit");
        int time = (Integer) game.get("menuY");
        Thread.sleep(600);
        // Running needs both values to move; staying needs both unchanged, so a clock that moves
        // only one fails either way.
        boolean runs = (Integer) game.get("timeLimit") < left && (Integer) game.get("menuY") > time;
        boolean stays = (Integer) game.get("timeLimit") == left && (Integer) game.get("menuY") == time;
        return expected ? runs : stays;
    }

    private Object get(String field) {
        return unchecked(() -> game.get(field));
    }

    private Object call(String method, Object... args) {
        return unchecked(() -> game.call(method, args));
    }

    private static Object unchecked(Callable<Object> c) {
        try {
            return c.call();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private int[] cell() throws Exception {
        Object blob = game.get("player");
        return new int[] { (Byte) Emulator.field(blob, "cellX"), (Byte) Emulator.field(blob, "cellY") };
    }

    private int stamina() {
        // Chaser's static stamina is read from the class the game's own loader loaded; each
        // isolated start has its own statics, so the test's unnamed.Chaser would not see them.
        return (Integer) unchecked(() -> Emulator.field(game.app.getClassLoader().loadClass("unnamed.Chaser"), "stamina"));
    }

    /** The chasers left in the level. */
    private int chasers() throws Exception {
        int n = 0;
        // The actors form a list starting at targetEntity and linked by nextActor.
        for (Object a = game.get("targetEntity"); a != null; a = Emulator.field(a, "nextActor")) {
            byte type = (Byte) Emulator.field(a, "type");
            // Actor types 9 to 12 count as chasers.
            if (type >= 9 && type <= 12) {
                n++;
            }
        }
        return n;
    }

    private void drive(int axis, int from, int to) throws Exception {
        drive(axis, from, to, () -> false);
    }

    /**
     * Rolls the blob along one axis (0 x, 1 y) into the cells from..to with short presses of the direction key, each
     * time until it has stopped, or until done holds. It gives up where a wall or box holds it or when it keeps
     * rolling past. On the way a message box is closed, and a chaser that comes in reach is caught with FIRE.
     */
    private void drive(int axis, int from, int to, Callable<Boolean> done) throws Exception {
        int same = 0;
        int last = -1;
        int turns = 0;
        // Gives up after 30 presses, after four presses that leave the cell unchanged (held by a
        // wall or box), or after four crossings of from (rolling past the target).
        for (int i = 0; i < 30 && same < 4 && turns < 4; i++) {
            while (game.screen() == 11) {
                game.key(Game.FIRE);
            }
            assertEquals("in the level", 44, game.screen());
            catchInReach();
            int c = cell()[axis];
            // && binds tighter than ||: inside the range, or done holds.
            if (c >= from && c <= to || done.call()) {
                return;
            }
            same = c == last ? same + 1 : 0;
            // Counts a turn each time the blob moves from one side of from to the other.
            turns += last != -1 && (last < from) != (c < from) ? 1 : 0;
            last = c;
            // Pushes toward from when below it; at or past it, and so beyond to, pushes back.
            push(axis == 0 ? (c < from ? Game.RIGHT : Game.LEFT) : (c < from ? Game.DOWN : Game.UP));
            // A stop that does not come within 2 s is not an error; the next round checks the cell
            // again.
            Emulator.waitFor(() -> stamina() == 0, 2000);
        }
    }

    /** Waits for the chasers to come in reach and catches them. */
    private void catchChasers() throws Exception {
        assertTrue("the chasers are caught", Emulator.waitFor(() -> {
            unchecked(() -> {
                catchInReach();
                return null;
            });
            return unchecked(() -> chasers()).equals(0);
        }, 10000));
    }

    /** Catches the chaser in reach with FIRE when nothing is between it and the blob. */
    private void catchInReach() throws Exception {
        Object chaser = game.get("mainEntity");
        if (chaser != null && (Integer) game.get("playerColor") != 8 && clearLine(chaser)) {
            game.key(Game.FIRE);
            Class<?> type = game.app.getClassLoader().loadClass("unnamed.Chaser");
            // Waits until Chaser's static target is cleared, which ends the catch.
            Emulator.waitFor(() -> unchecked(() -> Emulator.field(type, "target")) == null, 2000);
        }
    }

    /** True when no solid cell lies on the line from the blob to the actor. */
    private boolean clearLine(Object actor) {
        return (Boolean) unchecked(() -> {
            long a = (Long) Emulator.field(game.get("player"), "position");
            long b = (Long) Emulator.field(actor, "position");
            for (int i = 0; i <= 16; i++) {
                // Position packs x in its high 32 bits and y in its low 32; multiplying before
                // dividing keeps the 17 points from a to b, ends included, exact.
                long x = (a >> 32) + ((b >> 32) - (a >> 32)) * i / 16;
                // The cast takes the low 32 bits as a signed y.
                long y = (int) a + ((int) b - (int) a) * i / 16;
                // Dividing by 49152 turns the position into the cell index isCellBlocked takes.
                if ((Boolean) game.call("isCellBlocked", (int) (x / 49152), (int) (y / 49152))) {
                    return false;
                }
            }
            return true;
        });
    }

    /** Presses a key for one frame of the game. */
    private void push(int key) throws Exception {
        // The key stays down until frameTick grows, so the game sees it in at least one frame;
        // after 500 ms it is released anyway.
        int frame = (Integer) game.get("frameTick");
        Emulator.display().keyPressed(key);
        Emulator.waitFor(() -> (Integer) get("frameTick") > frame, 500);
        Emulator.display().keyReleased(key);
    }

    /** Steps the results with Next to the given line. */
    private void nextLine(int line) throws Exception {
        while ((Integer) game.get("messageIndex") < line) {
            game.key(Game.FIRE);
        }
        // Fails if a press skipped a line.
        assertEquals("one line a press", line, game.get("messageIndex"));
    }

    /** The numbers the current results line shows over 3.3 s, each once, in order (read under the game's lock: the
     * text is built in the game's shared buffer). */
    private List<Integer> countedLine() throws Exception {
        List<Integer> shown = new ArrayList<Integer>();
        long end = System.currentTimeMillis() + 3300;
        // Samples every 20 ms for 3.3 s and keeps a number only when it differs from the last one
        // kept.
        while (System.currentTimeMillis() < end) {
            int n = number((String) game.locked(() -> game.call("buildSlotLabel")));
            // Unboxes, so values are compared, not Integer objects.
            if (shown.isEmpty() || shown.get(shown.size() - 1) != n) {
                shown.add(n);
            }
            Thread.sleep(20);
        }
        return shown;
    }

    /** The kinds of the results lines, in order. */
    private List<Integer> lines() throws Exception {
        List<Integer> kinds = new ArrayList<Integer>();
        for (byte k : (byte[]) game.get("messageQueue")) {
            // Slots of -1 are empty and left out.
            if (k != -1) {
                kinds.add((int) k);
            }
        }
        return kinds;
    }

    private static int number(String text) {
        String digits = text.replaceAll("[^0-9]", "");
        // A text without digits reads as -1.
        return digits.isEmpty() ? -1 : Integer.parseInt(digits);
    }

    private static int readInt(byte[] b, int at) {
        // Big-endian: the first byte keeps its sign, the others are masked to 0..255; bytes 0, 0,
        // 1, 44 give 300.
        return b[at] << 24 | (b[at + 1] & 255) << 16 | (b[at + 2] & 255) << 8 | b[at + 3] & 255;
    }

}
