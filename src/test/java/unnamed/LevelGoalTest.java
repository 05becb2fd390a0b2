package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import harness.Emulator;
import harness.Game;

import org.junit.After;
import org.junit.Test;

/**
 * A level's goals, from the game's start: items, specials and collectibles; the timed challenge; the time; the goal
 * and the exit. Level 1 (record 1) is the plain level; level 2 (record 2) also holds a special (the lower left
 * structure, open to an orange blob of size 1) and a challenge (marker beside the start, two spots to touch in 8 s).
 * The route to the level is the campaign grid; the progress that opens level 2 (the tutorial and level 1 done) is set
 * in the progress fields at the main menu instead of being played. Moves inside a level are key taps; where the blob
 * would have a long way to go it is first put near the place by the game's own moveTo (as at the level start); where
 * the blob is moved around, the level's chaser is taken off first so that it cannot ink the blob meanwhile.
 */
public class LevelGoalTest {

    /**
     * Screen ids passed to waitScreen: HUD is the level screen, MESSAGE the screen a pending text
     * is shown on.
     */
    private static final int HUD = 44, MESSAGE = 11;

    private Game game;

    /**
     * JUnit makes a new instance for each test, so game stays null when the test fails before
     * Game.start returns.
     */
    @After
    public void stop() throws Exception {
        if (game != null) {
            game.exit();
        }
    }

    // ---------------------------------------------------------------------------------------------------------
    // 5. Items, specials and collectibles

    @Test
    public void itemsSpecialsAndCollectiblesArePickedUpCountedAndRewarded() throws Exception {
        toLevel(2);
        withoutChasers();
        // The array is read once and counted after each pickup, so this test relies on the game
        // marking finds in this same array.
        boolean[] found = (boolean[]) game.get("visibleFaces");
        // The four collectibles lie on the four corner spots; the blob has no colour yet, so only they score.
        int[][] from = { { 3, 3, Game.LEFT }, { 12, 3, Game.RIGHT }, { 3, 18, Game.LEFT }, { 12, 18, Game.RIGHT } };
        for (int i = 0; i < 4; i++) {
            // The score is taken again before each pickup, so each reward is checked on its own.
            // The fourth pickup must add 250 + 5000 = 5250.
            int score = score();
            place(from[i][0], from[i][1]);
            tap(from[i][2]);
            assertEquals("collectibles found", i + 1, count(found));
            if (i < 3) {
                assertEquals("250 points each", score + 250, score());
                assertTrue(status("You found a star!"));
            } else {
                assertEquals("the fourth: 250 and 5000 for all four", score + 250 + 5000, score());
                assertTrue(status("All stars found! +5000"));
            }
        }

        // An item: the yellow pot beside the start colours the blob.
        place(7, 16);
        tap(Game.RIGHT);
        assertEquals("the yellow pot", 4, game.get("playerColor"));
        // The special wants orange and size 1: yellow is refused, the structure stays unpainted.
        place(6, 12);
        tap(Game.LEFT);
        assertTrue(status("Needs orange and size 2"));
        // Index 0 is the only special on level 2.
        assertFalse(((boolean[]) game.get("specialOpen"))[0]);
        // 7 in the low 3 bits is the unpainted value, as cellColour reads it.
        assertEquals(7, cellColour(4, 12));
        // The red pot mixes orange and grows the blob; now the special opens, pays and paints its structure.
        place(6, 16);
        tap(Game.LEFT);
        assertEquals("red on yellow", 3, game.get("playerColor"));
        assertEquals(1, game.get("playerSize"));
        place(6, 12);
        int score = score();
        tap(Game.LEFT);
        assertTrue("the special is open", ((boolean[]) game.get("specialOpen"))[0]);
        assertEquals("its reward", score + 1000, score());
        assertTrue(status("the blue gate is open!"));
        // The structure covers cells x 3-4, y 11-12, and all four must take colour 3.
        for (int x = 3; x <= 4; x++) {
            for (int y = 11; y <= 12; y++) {
                assertEquals("painted in its colour", 3, cellColour(x, y));
            }
        }
    }

    // ---------------------------------------------------------------------------------------------------------
    // 6. Timed challenges

    @Test
    public void aTimedChallengeStartsCountsAndFinishesOrFails() throws Exception {
        toLevel(2);
        withoutChasers();
        // Touching the marker offers the challenge; OK starts it.
        offerAndAccept();
        // Type 8 actors are the spots to touch. Two appear when the challenge starts.
        assertEquals(2, countActors(8));
        // Not done in 8 s: it fails, with its text, and the marker stays for another try.
        assertTrue("a quarter of the time is left", status("Hurry up!", 8000));
        assertTrue(status("Challenge failed.", 4000));
        assertTrue(game.waitScreen(MESSAGE, 5000));
        // The text is read before FIRE, while the message screen still holds it.
        assertEquals("Challenge failed.", game.call("getPendingText"));
        game.key(Game.FIRE);
        assertTrue(game.waitScreen(HUD, 3000));
        // pathTimer is -1 when no challenge runs. offerAndAccept checks it is >= 0 once one does.
        assertEquals(-1, game.get("pathTimer"));
        assertEquals("the spots go", 0, countActors(8));
        assertEquals("the marker stays", 1, countActors(7));

        // The second try uses the same marker that the failure left in place.
        offerAndAccept();
        int score = score();
        // clock() does not move with the countdown, so any change in it is bonus time.
        int time = clock();
        place(13, 15);
        tap(Game.UP);
        // cursorIndex counts the spots touched so far.
        assertEquals("the first spot is counted", 1, game.get("cursorIndex"));
        assertEquals(1, countActors(8));
        place(4, 10);
        tap(Game.LEFT);
        assertTrue("done", (Boolean) game.get("pathActive") || (Integer) game.get("pathTimer") == -1);
        assertTrue(status("Challenge done!"));
        assertTrue(game.waitScreen(MESSAGE, 6000));
        String done = (String) game.call("getPendingText");
        assertTrue(done, done.startsWith("Challenge done!") && done.contains("Bonus time 0:03")
                && done.contains("Bonus points 500"));
        game.key(Game.FIRE);
        assertTrue(game.waitScreen(HUD, 3000));
        assertEquals(-1, game.get("pathTimer"));
        assertEquals("its 500 points", score + 500, score());
        assertEquals("and 3 s", time + 3000, clock());
        // The marker may go a little after the message closes, hence a wait rather than a single
        // read.
        assertTrue("the marker goes once the challenge is won", Emulator.waitFor(() -> count(7) == 0, 2000));
        assertEquals("no challenge is left open", 0, game.get("promptIndex"));
    }

    /** From the start: the blob bumps the challenge marker; the offer is shown; OK starts the challenge. */
    private void offerAndAccept() throws Exception {
        // The blob starts beside the marker, so one RIGHT press bumps it. A raw key is used
        // because the offer screen is awaited here.
        place(10, 17);
        game.key(Game.RIGHT);
        assertTrue("the offer", game.waitScreen(MESSAGE, 3000));
        assertEquals("Challenge: reach the marked spot in 0:08.", game.call("getPendingText"));
        game.key(Game.FIRE);
        assertTrue(game.waitScreen(HUD, 3000));
        assertTrue("the challenge runs", (Integer) game.get("pathTimer") >= 0);
        // A fresh challenge has no spots counted.
        assertEquals(0, game.get("pathCount"));
        assertEquals(0, game.get("cursorIndex"));
    }

    // ---------------------------------------------------------------------------------------------------------
    // 7. Time

    @Test
    public void timeCountsDownWarnsWhenLowAndTheLevelEndsAtZero() throws Exception {
        toLevel(1);
        assertEquals("3 minutes on level 1", "3:00", game.get("timeText"));
        int time = (Integer) game.get("timeLimit");
        Thread.sleep(1500);
        int later = (Integer) game.get("timeLimit");
        // After sleeping 1500 ms, a window of 500 to 2500 ms spent allows for scheduling delay.
        assertTrue("it counts down: " + later, later <= time - 500 && later >= time - 2500);
        // About 1.5 s after 3:00 the text reads 2:58 or so, so the first three characters are
        // "2:5".
        assertEquals("shown as m:ss", "2:5", ((String) game.get("timeText")).substring(0, 3));
        assertFalse("no warning yet", (Boolean) game.get("timeRunning"));

        // The time is set to just over a minute (instead of waiting two); crossing 1:00 warns once.
        game.locked(() -> {
            // 60300 ms is 0.3 s above one minute, so 1:00 is crossed almost at once. The text then
            // reads 0:59, which starts with "0:5".
            game.set("timeLimit", 60300);
            return null;
        });
        assertTrue(status("Hurry up!"));
        assertTrue((Boolean) game.get("timeRunning"));
        assertEquals("0:5", ((String) game.get("timeText")).substring(0, 3));

        game.locked(() -> {
            // With 500 ms left, 0 is reached within a second. Screen 41 is the one this test
            // expects when time runs out.
            game.set("timeLimit", 500);
            return null;
        });
        assertTrue("at 0 the level ends, lost", game.waitScreen(41, 8000));
        // The time stops at 0 and does not go below it.
        assertEquals(0, game.get("timeLimit"));
        assertFalse((Boolean) game.get("levelWon"));
    }

    // ---------------------------------------------------------------------------------------------------------
    // 8. Goal and exit

    @Test
    public void theExitOpensAtTheGoalAndEnteringItWinsTheLevel() throws Exception {
        toLevel(1);
        withoutChasers();
        assertEquals("level 1's goal", 1000, game.get("pointsGoal"));
        // Below the goal the exit gate is shut: the blob cannot get past it.
        place(7, 4);
        // Two taps from row 4 would reach the gate row 2 if the gate were open.
        tap(Game.UP);
        tap(Game.UP);
        assertTrue("held below the gate", cellY() >= 3);
        assertFalse((Boolean) game.get("goalReached"));
        // Type 5 is the gate actor on the gate row.
        assertEquals(5, actorAt(7, 2).intValue());

        // The points so far are set to 1 short of the goal; the pot's points reach it and the exit opens.
        game.locked(() -> {
            // bestScore is the field score() reads, so setting it 1 short of the goal (999 with a
            // goal of 1000) leaves any further point to reach it.
            game.set("bestScore", 999);
            return null;
        });
        // This gives the game time to check the goal against 999 before the move.
        Thread.sleep(500);
        assertFalse("999 is not the goal", (Boolean) game.get("goalReached"));
        place(7, 16);
        tap(Game.LEFT);
        // ">=" is used because the move may add more than the single missing point.
        assertTrue(score() >= 1000);
        assertTrue("the exit opens", Emulator.waitFor(() -> (Boolean) field("goalReached"), 2000));
        assertTrue(game.waitScreen(MESSAGE, 3000));
        assertEquals("Well done! The exit is open.", game.call("getPendingText"));
        game.key(Game.FIRE);
        assertTrue(game.waitScreen(HUD, 3000));
        assertNull("the gate is gone", actorAt(7, 2));

        place(7, 4);
        tap(Game.UP);
        assertTrue("entering the exit wins", Emulator.waitFor(() -> (Boolean) field("levelWon"), 3000));
        // Screen 48 comes first, then the results on screen 70.
        assertTrue(game.waitScreen(48, 5000));
        assertTrue("the results", game.waitScreen(70, 5000));
    }

    // ---------------------------------------------------------------------------------------------------------

    /**
     * Starts the game and plays campaign level n (1 or 2) from the grid, up to the level screen. The progress that
     * opens it (the tutorial and the levels before it done) is set in the progress fields at the main menu.
     */
    private void toLevel(int n) throws Exception {
        game = Game.start();
        assertTrue(game.waitScreen(68, 30000));
        game.key(Game.LEFT_SOFT);
        assertTrue(game.waitScreen(8, 5000));
        boolean[] open = (boolean[]) game.get("bonusCollected");
        // Entries 0 to n-1 are set. Index 0 is the tutorial's flag, and for n = 2 index 1 marks
        // level 1 done.
        for (int i = 0; i < n; i++) {
            open[i] = true;
        }
        game.choose("New game");
        assertTrue(game.waitScreen(9, 3000));
        game.choose("Campaign");
        assertTrue(game.waitScreen(60, 3000));
        // The grid cursor starts on level 1, so n - 1 RIGHT presses reach level n.
        for (int i = 1; i < n; i++) {
            game.key(Game.RIGHT);
        }
        game.key(Game.FIRE);
        assertTrue(game.waitScreen(51, 10000));
        // The chosen grid cell must load record n.
        assertEquals(n, game.call("getCurrentIndex"));
        game.key(Game.FIRE);
        assertTrue(game.waitScreen(HUD, 5000));
    }

    /** Closes a message that is due (the goal's message, ...) and taps a direction on the level screen. */
    private void tap(int key) throws Exception {
        dismiss();
        game.key(key);
        // 400 ms lets the tapped move play out before the next check.
        Thread.sleep(400);
    }

    private void dismiss() throws Exception {
        // A short pause gives a message caused by the last move time to appear.
        Thread.sleep(100);
        // This is a loop because closing one message can bring up the next queued one.
        while (game.screen() == MESSAGE) {
            game.key(Game.FIRE);
            assertTrue(game.waitScreen(HUD, 3000));
            Thread.sleep(100);
        }
        // Keys that follow must reach the level screen, not a message.
        assertEquals(HUD, game.screen());
    }

    /** Puts the blob, standing, on cell (x, y) with the game's moveTo. */
    private void place(int x, int y) throws Exception {
        dismiss();
        game.place(x, y);
    }

    /** Takes the level's chasers off, so that none inks the blob while the test moves it around. */
    private void withoutChasers() throws Exception {
        game.locked(() -> {
            Object a = game.call("getHead");
            while (a != null) {
                // The next link is read before release, so the walk does not rest on a released
                // actor's link.
                Object next = invoke(a, "next");
                byte type = (Byte) Emulator.field(a, "type");
                // Types 9 to 12 are all taken off. Level 1's chaser is type 9.
                if (type >= 9 && type <= 12) {
                    invoke(a, "release");
                }
                a = next;
            }
            return null;
        });
    }

    /** Calls an actor's method without arguments, declared in its class or in Actor. */
    private static Object invoke(Object actor, String name) throws Exception {
        // getDeclaredMethod sees only a class's own methods, private ones included, so the search
        // walks up the superclasses.
        for (Class<?> c = actor.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Method m = c.getDeclaredMethod(name);
                m.setAccessible(true);
                return m.invoke(actor);
            } catch (NoSuchMethodException e) {
                // declared further up
            }
        }
        // This is reached only when no class in the chain declares the method.
        throw new NoSuchMethodException(name);
    }

    private int countActors(int type) throws Exception {
        // Taking the lock keeps the actor list from changing during the walk. The unlocked count()
        // is used directly inside waitFor polls.
        return (Integer) game.locked(() -> count(type));
    }

    private int count(int type) {
        try {
            int n = 0;
            for (Object a = game.call("getHead"); a != null; a = invoke(a, "next")) {
                if ((Byte) Emulator.field(a, "type") == type) {
                    n++;
                }
            }
            return n;
        } catch (Exception e) {
            // Checked exceptions are wrapped so count can be called from a BooleanSupplier lambda.
            throw new AssertionError(e);
        }
    }

    private static int count(boolean[] flags) {
        int n = 0;
        for (boolean f : flags) {
            n += f ? 1 : 0;
        }
        return n;
    }

    /** The type of the first actor on cell (x, y), or null. */
    private Integer actorAt(int x, int y) throws Exception {
        Object a = game.call("getObjectAt", x, y);
        return a == null ? null : (int) (Byte) Emulator.field(a, "type");
    }

    private int cellY() throws Exception {
        return (Byte) Emulator.field(game.get("player"), "cellY");
    }

    /** The colour (low 3 bits) of a structure cell: 7 unpainted. */
    private int cellColour(int x, int y) throws Exception {
        // "& 7" keeps the low 3 bits, the colour, and drops the rest of the cell value.
        return (Byte) game.call("getCellValue", x, y) & 7;
    }

    /** The time left plus the time spent: it changes only when time is given (or at 0). */
    private int clock() throws Exception {
        return (Integer) game.locked(() -> (Integer) game.get("timeLimit") + (Integer) game.get("timeBonus"));
    }

    private int score() throws Exception {
        return (Integer) game.get("bestScore");
    }

    private Object field(String name) {
        try {
            return game.get(name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The status line shows the text now or has it queued next. */
    private boolean status(String text) throws Exception {
        return status(text, 3000);
    }

    private boolean status(String text, long timeoutMillis) throws Exception {
        // A text counts as shown if it is in either field, the current one or the queued one.
        return Emulator.waitFor(() -> text.equals(field("hintText")) || text.equals(field("goalText")), timeoutMillis);
    }
}
