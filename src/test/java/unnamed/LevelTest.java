package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import harness.Emulator;
import harness.Game;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

/**
 * Issue 10, jobs 1-4, played on level 1 of the campaign grid (record 1 of /levels: a 16x20 room, the start at (7,16),
 * a pot of colour 0 at (4,16) and one of colour 2 at (10,16), one chaser at (8,7), boxes of structure at (3-4,11-12)
 * and (11-12,11-12), the exit gate at (6-8,2)). The route is the user's, by keys from the start; only the
 * tutorial's "done" flag (bonusCollected[0]) is set instead of playing the tutorial, since the campaign opens
 * after it.
 */
public class LevelTest {

    // Keypad keys: the digits steer in eight directions.
    private static final int[] KEYPAD = { 49, 50, 51, 52, 54, 55, 56, 57 };

    private Game game;

    @After
    public void stop() throws Exception {
        if (game != null) {
            game.exit();
        }
    }

    // ---------------------------------------------------------------------------------------------------------
    // 1. Start a level

    @Test
    public void startLevelLoadsItsRecordPlacesThePlayerAndShowsTheHud() throws Exception {
        toLevelOne();
        // The HUD time box is captured now, so a later redraw can be compared with it.
        int[] hudTime = region(175, 5, 240, 27);
        // All these reads run under one lock, so they see a single game state.
        game.locked(() -> {
            assertEquals("grid cell (0,0) of the campaign is record 1", 1, game.call("getCurrentIndex"));
            // Terrain: 16x20, walls (ground kind 9) round floor (kind 10), water (12), 24 structure cells.
            assertEquals(16, game.get("mapWidth"));
            assertEquals(20, game.get("mapHeight"));
            assertEquals(9, game.call("getCellFlags", 0, 0));
            assertEquals(10, game.call("getCellFlags", 7, 13));
            assertEquals(12, game.call("getCellFlags", 2, 14));
            // 0x4F has 7 in its low 3 bits, which is the unpainted value.
            assertEquals("unpainted structure, region type 1", 0x4F, (int) (byte) game.call("getCellValue", 3, 11));
            assertEquals("the paintable total", 24, game.get("paintableCount"));
            assertEquals("none painted yet", 0, game.get("paintedCount"));
            // Objects: solid blocks on the walls, the exit, the pot stands; the actors made from the objects.
            assertEquals(12, (int) (byte) game.call("getTileType", 0, 0));
            assertEquals(91, (int) (byte) game.call("getTileType", 7, 1));
            assertEquals(13, (int) (byte) game.call("getTileType", 4, 16));
            // (type@cell: 0 the player, 13 the collectibles on the four spots, 2/3 the pots, 5 the gates, 9 the chaser)
            assertEquals(Arrays.asList("0@7,16", "13@1,18", "13@1,3", "13@14,18", "13@14,3", "2@4,16", "3@10,16",
                    "5@6,2", "5@7,2", "5@8,2", "9@8,7"), actors());
            // Boxes (5 structures), no areas, the water waypoint, and the script: exit gate kind 1, time and goal
            // from /db table 8, row 1.
            assertEquals(5, game.get("scrollX"));
            assertEquals(0, game.get("blobCount"));
            assertEquals(2, ((byte[]) game.get("waypointX"))[0]);
            assertEquals(14, ((byte[]) game.get("waypointY"))[0]);
            assertEquals(1, game.get("dragY"));
            assertEquals(1000, game.get("pointsGoal"));
            // A goal of 1000 means the table value is 1, since the goal is 1000 times it.
            assertEquals(1000 * (Integer) game.call("getFrameValue", 8, 1, 1), game.get("pointsGoal"));
            // A limit of 180000 ms means the table value is 18, at 10000 ms per unit.
            int limit = 10000 * (Integer) game.call("getFrameValue", 8, 1, 0);
            assertEquals(180000, limit);
            int time = (Integer) game.get("timeLimit");
            // The countdown started with the level, so up to 20 s may already be gone.
            assertTrue("the time runs down from the limit: " + time, time < limit && time > limit - 20000);
            // The camera is on the player: x at its centre pixel (7 * 24 + 12), y clamped at the map's bottom.
            assertEquals(180, game.get("viewCenterX"));
            // 20 * 24 - 160 = 320 is the bottom clamp for a view 160 pixels below its centre.
            assertEquals(20 * 24 - 160, game.get("viewCenterY"));
            // The HUD's texts: score, points to the goal, time, painted share.
            assertEquals("0", game.get("scoreText"));
            assertEquals("1000", game.get("bestText"));
            assertEquals(game.call("formatTime", game.get("timeLimit")), game.get("timeText"));
            assertEquals("0%", game.get("soundName"));
            return null;
        });
        // The HUD is drawn: its time box changes with the time.
        String shown = (String) game.get("timeText");
        // shown is a local copy so the lambda can compare against a value that stays fixed.
        assertTrue(Emulator.waitFor(() -> !shown.equals(get("timeText")), 3000));
        assertTrue("the time on the HUD changes",
                Emulator.waitFor(() -> !Arrays.equals(hudTime, region(175, 5, 240, 27)), 1000));

        // The camera follows the player.
        hold(Game.RIGHT, () -> cellX() >= 9, 3000);
        assertTrue("the view moved right with the player", (Integer) game.get("viewCenterX") > 200);
        int[] hudScore = region(0, 5, 65, 45);
        assertTrue("the pot at (10,16) gave colour 2", Emulator.waitFor(() -> get("playerColor").equals(2), 3000));
        game.locked(() -> {
            // position holds x in its high 32 bits and y in its low 32 bits. Dividing by 2048
            // turns units into pixels, since 49152 / 24 = 2048.
            int playerX = (int) (position() >> 32) / 2048; // pixels: 49152 units to 24 pixels
            int viewX = (Integer) game.get("viewCenterX");
            assertTrue("the view centre " + viewX + " stays near the player " + playerX,
                    Math.abs(viewX - Math.min(playerX, 16 * 24 - 120)) < 48);
            return null;
        });
        assertTrue("the score on the HUD changes as the floor takes the colour", Emulator.waitFor(
                () -> !"0".equals(get("scoreText")) && !Arrays.equals(hudScore, region(0, 5, 65, 45)), 3000));
    }

    // ---------------------------------------------------------------------------------------------------------
    // 2. Move

    @Test
    public void moveSteersEightWaysDashesOnADoubleTapAndBouncesOffWalls() throws Exception {
        toLevelOne();
        withoutTheChaser();
        // Keypad 1-9 round 5: the direction (x, y on screen) and the heading (512 steps a turn, 0 right, 128 up).
        int[][] expected = { { -1, -1, 192 }, { 0, -1, 128 }, { 1, -1, 64 }, { -1, 0, 256 }, { 1, 0, 0 },
                { -1, 1, 320 }, { 0, 1, 384 }, { 1, 1, 448 } };
        // The top speed is kept in an array so the lambda can update it.
        int[] top = { 0 };
        for (int i = 0; i < KEYPAD.length; i++) {
            game.place(7, 16);
            long start = position();
            hold(KEYPAD[i], () -> {
                top[0] = Math.max(top[0], chaser("stamina"));
                // 24576 is half of 49152, the units in one cell.
                return distance(start) > 24576; // half a cell
            }, 3000);
            long moved = position();
            // Casting to int keeps the low 32 bits, so the high halves give x and the low halves
            // give y.
            int dx = (int) (moved >> 32) - (int) (start >> 32);
            int dy = (int) moved - (int) start;
            String key = "key " + (char) KEYPAD[i];
            // stamina, desiredAngle and the like are static fields of unnamed.Chaser, read through
            // chaser().
            assertEquals(key, expected[i][2], chaser("desiredAngle"));
            assertEquals(key + " x", expected[i][0], direction(dx, dy));
            // The arguments are swapped so the same helper judges the y axis.
            assertEquals(key + " y", expected[i][1], direction(dy, dx));
        }
        assertEquals("a held key's top speed", 1089536, top[0]);

        // Double tap: the second press within 125 ms of the release dashes past that speed. (A tap's
        // timing rests on the frame timer, so a busy machine gets up to three tries, as a player would.)
        boolean dashed = false;
        for (int attempt = 0; attempt < 3 && !dashed; attempt++) {
            game.place(7, 16);
            // Press and release are sent directly, rather than through hold, so the gap between
            // them can be controlled. 54 is keypad 6, right.
            Emulator.display().keyPressed(54);
            assertTrue(Emulator.waitFor(() -> chaser("stamina") > 0, 2000));
            Emulator.display().keyReleased(54);
            // pendingDir 0 shows the release was taken, which must happen before the second press
            // counts as a double tap.
            assertTrue(Emulator.waitFor(() -> chaser("pendingDir") == 0, 2000));
            Emulator.display().keyPressed(54);
            dashed = Emulator.waitFor(() -> chaser("lastMode") == 2 && chaser("stamina") > 1089536, 500);
            Emulator.display().keyReleased(54);
        }
        assertTrue("dash", dashed);

        // A wall bounces the player: left along row 17 it meets the wall column 0, turns right and stays out of it.
        game.place(6, 17);
        int[] leftmost = { 6 };
        // 52 is keypad 4, left.
        hold(52, () -> cellX() <= 3, 3000);
        assertTrue("the player turns back right", Emulator.waitFor(() -> {
            leftmost[0] = Math.min(leftmost[0], cellX());
            // With 512 steps to a turn and 0 pointing right, below 64 or above 448 is within 45
            // degrees of right.
            return player("angle") < 64 || player("angle") > 448;
        }, 3000));
        assertEquals("it reached the last floor column", 1, leftmost[0]);
        assertEquals(17, cellY());
        int stamina = chaser("stamina");
        assertTrue("it is still moving, slower", stamina > 0 && stamina < 1089536);
        int x = (int) (position() >> 32);
        // 12288 is a quarter cell.
        assertTrue("it moves away from the wall", Emulator.waitFor(() -> (int) (position() >> 32) > x + 12288, 3000));
    }

    // ---------------------------------------------------------------------------------------------------------
    // 3. Paint

    @Test
    public void paintTakesAPotsColourPaintsFloorAndStructuresMixesAndScores() throws Exception {
        toLevelOne();
        withoutTheChaser();
        // The pot at (4,16) gives colour 0; the floor the coloured player runs over takes it, 10 points a cell.
        hold(Game.LEFT, () -> get("playerColor").equals(0), 3000);
        assertEquals("size 0", 0, game.get("playerSize"));
        assertTrue("floor painted", Emulator.waitFor(() -> (Integer) locked(() -> floorPainted()) > 0, 2000));
        // No structure is painted yet, so the score is floor points only.
        assertScore(0);

        // Bumping a structure paints its whole region (4 cells) in the colour: 100 points, 4 of 24 = 16 %.
        game.place(4, 14);
        hold(Game.UP, () -> get("paintedCount").equals(4), 3000);
        // The blob is placed again so it stands still while the region and score are read.
        game.place(4, 14);
        assertRegion(3, 11, 0);
        // 4 / 24 = 16.7 %, shown truncated as "16%".
        assertEquals("16%", game.get("soundName"));
        assertScore(1);

        // The second pot's colour 2 mixes with colour 0 into colour 1, and the blob grows a size.
        game.place(8, 16);
        hold(Game.RIGHT, () -> !get("playerColor").equals(0), 3000);
        assertEquals(1, game.get("playerColor"));
        assertEquals(1, game.get("playerSize"));
        int[] hudShare = region(185, 260, 240, 284);
        // Without this wait the second structure could score as a combo, which assertScore does
        // not count.
        waitComboOver();
        game.place(11, 14);
        hold(Game.UP, () -> get("paintedCount").equals(8), 3000);
        game.place(11, 14);
        assertRegion(11, 11, 1);
        // 8 / 24 = 33.3 %, shown as "33%".
        assertEquals("8 of 24", "33%", game.get("soundName"));
        assertScore(2);
        assertTrue("the share on the HUD changes", Emulator.waitFor(() -> !Arrays.equals(hudShare, region(185, 260, 240, 284)), 2000));

        // An inked player (as a chaser's touch leaves it) takes the paint off: -100 for the structure, -10 for each
        // floor cell it runs over.
        int floor = (Integer) locked(() -> floorPainted());
        game.locked(() -> {
            // 8 is the ink colour, the same one the chaser test waits for.
            game.set("playerColor", 8);
            return null;
        });
        waitComboOver();
        game.place(4, 14);
        // An inked bump unpaints the first region, taking paintedCount back from 8 to 4.
        hold(Game.UP, () -> get("paintedCount").equals(4), 3000);
        game.place(4, 14);
        assertRegion(3, 11, 7);
        assertEquals("16%", game.get("soundName"));
        assertTrue("the floor under the inked player lost its paint", (Integer) locked(() -> floorPainted()) < floor);
        assertScore(1);
    }

    // ---------------------------------------------------------------------------------------------------------
    // 4. Enemies

    @Test
    public void chasersFollowAndInkThePlayerWhoGrabsAndPullsThemWhenClean() throws Exception {
        toLevelOne();
        Object chaser = game.call("getObjectAt", 8, 7);
        assertEquals(9, ((Number) Emulator.field(chaser, "type")).intValue());
        // The player three cells right of the chaser, on its row: the chaser comes and inks it on contact.
        game.place(11, 7);
        List<Integer> path = new ArrayList<Integer>();
        assertTrue("inked", Emulator.waitFor(() -> {
            // The chaser's x is recorded on every poll, so the list must never decrease as the
            // chaser closes in.
            path.add((int) (pos(chaser) >> 32));
            return get("playerColor").equals(8);
        }, 5000));
        int reached = ((Number) Emulator.field(chaser, "cellX")).intValue();
        assertTrue("the chaser came from 8 to " + reached, reached >= 10);
        for (int i = 1; i < path.size(); i++) {
            assertTrue("it only came nearer", path.get(i) >= path.get(i - 1));
        }
        assertEquals(7, ((Number) Emulator.field(chaser, "cellY")).intValue());

        // Inked, the player cannot grab; the chaser no longer follows it.
        game.key(Game.FIRE);
        // A null static target shows the chaser no longer follows anyone.
        assertNull(Emulator.field(game.app.getClassLoader().loadClass("unnamed.Chaser"), "target"));
        long still = pos(chaser);
        int now = (Integer) game.get("menuY");
        // Waiting for 500 units of game time to pass shows the chaser stays put while time runs.
        assertTrue(Emulator.waitFor(() -> (Integer) get("menuY") > now + 500, 2000));
        assertEquals(still, pos(chaser));

        // The water washes the ink off.
        game.place(2, 14);
        assertTrue("washed", Emulator.waitFor(() -> get("playerColor").equals(7), 5000));

        // Clean again, three cells from the chaser: FIRE grabs it, the player flies to it and takes it: +40 points,
        // +5 s.
        int cx = ((Number) Emulator.field(chaser, "cellX")).intValue();
        // Three cells are counted toward whichever side of the chaser has room in the 16-wide map.
        int px = cx >= 7 ? cx - 3 : cx + 3;
        game.place(px, 7);
        assertTrue("the chaser is the one in reach",
                Emulator.waitFor(() -> chaser == get("mainEntity"), 2000));
        int[] before = clockAndScore();
        game.key(Game.FIRE);
        assertTrue("taken", Emulator.waitFor(() -> !fieldB(chaser, "enabled"), 3000));
        int[] after = clockAndScore();
        assertFalse("off the map", actors().stream().anyMatch(a -> a.startsWith("9@")));
        assertEquals("40 points", before[2] + 40, after[2]);
        // The countdown between the two reads cancels out here, leaving the bonus. 240 ms of slack
        // covers the frames in between.
        int added = after[1] - before[1] + after[0] - before[0];
        assertTrue("5 s more on the clock: " + added, Math.abs(added - 5000) <= 240);
        // Multiplying by the sign of (cx - px) turns movement toward the chaser positive, and it
        // must be at least two cells.
        assertTrue("the player flew to it", (cellX() - px) * Integer.signum(cx - px) >= 2);
        assertNull(Emulator.field(game.app.getClassLoader().loadClass("unnamed.Chaser"), "target"));
    }

    // ---------------------------------------------------------------------------------------------------------

    /** From the start, by keys: the sound question, New game, Campaign, grid cell (0,0), its goal page, the level. */
    private void toLevelOne() throws Exception {
        game = Game.start();
        assertTrue(game.waitScreen(68, 30000));
        game.key(Game.FIRE); // sound: Yes
        assertTrue(game.waitScreen(8, 5000));
        game.locked(() -> ((boolean[]) game.get("bonusCollected"))[0] = true); // the tutorial is done
        game.key(Game.FIRE); // New game
        assertTrue(game.waitScreen(9, 3000));
        // With item 1 selected, the next FIRE picks Campaign.
        assertEquals("the play menu starts on Campaign", 1, game.call("getSelectedItem"));
        game.key(Game.FIRE);
        assertTrue(game.waitScreen(60, 3000));
        game.key(Game.FIRE); // level 1
        assertTrue(game.waitScreen(51, 15000));
        game.key(Game.FIRE);
        assertTrue(game.waitScreen(44, 5000));
        // The banner shown before the level also shows the board, so more than one further frame
        // must pass. Over 20 distinct colours count as a drawn board.
        int painted = Emulator.frameCount(); // the banner before it shows the board too
        assertTrue("the level is drawn", Emulator.waitFor(() -> {
            int[] f = Emulator.frame();
            return Emulator.frameCount() > painted + 1 && Arrays.stream(f).distinct().count() > 20;
        }, 3000));
    }

    /** Takes the level's chaser off (job 4 plays with it), so that it cannot ink or bounce the player here. */
    private void withoutTheChaser() throws Exception {
        game.locked(() -> Emulator.call(game.call("getObjectAt", 8, 7), "release"));
        assertFalse(actors().contains("9@8,7"));
    }

    /** The game time, the time left and the score, read together. */
    private int[] clockAndScore() throws Exception {
        return (int[]) game.locked(() -> new int[] { (Integer) game.get("menuY"), (Integer) game.get("timeLimit"),
                (Integer) game.get("bestScore") });
    }

    private Object locked(java.util.concurrent.Callable<Object> code) {
        try {
            return game.locked(code);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private Object get(String field) {
        try {
            return game.get(field);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private Object player() {
        return get("player");
    }

    private int player(String field) {
        // Going through Number reads byte and int fields alike.
        return ((Number) field(player(), field)).intValue();
    }

    private static <T> T field(Object o, String name) {
        try {
            @SuppressWarnings("unchecked")
            T t = (T) Emulator.field(o, name);
            return t;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Boolean fieldB(Object o, String name) {
        return field(o, name);
    }

    private int chaser(String field) {
        try {
            // Loading through the game's class loader makes the static fields those of the running
            // game.
            return (Integer) Emulator.field(game.app.getClassLoader().loadClass("unnamed.Chaser"), field);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private long position() {
        return pos(player());
    }

    private static long pos(Object actor) {
        return (Long) field(actor, "position");
    }

    private int cellX() {
        return player("cellX");
    }

    private int cellY() {
        return player("cellY");
    }

    private static String cellOf(Object actor) {
        return ((Number) field(actor, "cellX")).intValue() + "," + ((Number) field(actor, "cellY")).intValue();
    }

    private long distance(long start) {
        long p = position();
        long dx = (int) (p >> 32) - (int) (start >> 32);
        long dy = (int) p - (int) start;
        return (long) Math.sqrt(dx * dx + dy * dy);
    }

    /** -1, 0 or 1: the sign of d, 0 when d is small beside the other axis' movement. */
    private static int direction(int d, int other) {
        // For example, d = 5000 and other = -20000 gives 15000 < 20000, so the result is 0.
        return Math.abs(d) * 3 < Math.abs(other) ? 0 : Integer.signum(d);
    }

    /** Holds a key until the condition holds. */
    private void hold(int key, BooleanSupplier until, long timeout) throws Exception {
        Emulator.display().keyPressed(key);
        try {
            assertTrue("key " + key, Emulator.waitFor(until, timeout));
        } finally {
            Emulator.display().keyReleased(key);
        }
    }

    /** The actors of the list as type@x,y. */
    private List<String> actors() {
        List<String> list = new ArrayList<String>();
        for (Object a = get("targetEntity"); a != null; a = field(a, "nextActor")) {
            list.add(((Number) field(a, "type")).intValue() + "@" + cellOf(a));
        }
        // Sorting compares the strings as text, so "13@..." comes before "2@...", the order the
        // expected list uses.
        list.sort(null);
        return list;
    }

    /** Floor cells that took paint (ground kind 14). */
    private int floorPainted() throws Exception {
        int n = 0;
        for (int y = 0; y < 20; y++) {
            for (int x = 0; x < 16; x++) {
                // Ground kind 14 is painted floor.
                if ((Integer) game.call("getCellFlags", x, y) == 14) {
                    n++;
                }
            }
        }
        return n;
    }

    /** The score is 10 for each painted floor cell and 100 for each painted structure (no combo, no catch). */
    private void assertScore(int structures) throws Exception {
        game.locked(() -> {
            assertEquals(10 * floorPainted() + 100 * structures, game.get("bestScore"));
            assertEquals(String.valueOf(game.get("bestScore")), game.get("scoreText"));
            return null;
        });
    }

    /** The 2x2 structure at (x,y) has the colour. */
    private void assertRegion(int x, int y, int colour) throws Exception {
        for (int dy = 0; dy < 2; dy++) {
            for (int dx = 0; dx < 2; dx++) {
                assertEquals("cell " + (x + dx) + "," + (y + dy), colour, (Byte) game.call("getCellValue", x + dx, y + dy) & 7);
            }
        }
    }

    /** Waits until hits are no longer close enough for a combo (750 ms of game time). */
    private void waitComboOver() throws InterruptedException {
        int last = (Integer) get("bonusCount");
        // Waiting 800 units past the last hit exceeds the 750 ms combo window, with a margin.
        assertTrue(Emulator.waitFor(() -> (Integer) get("menuY") > last + 800, 3000));
    }

    private static int[] region(int x0, int y0, int x1, int y1) {
        int[] f = Emulator.frame();
        int[] r = new int[(x1 - x0) * (y1 - y0)];
        for (int y = y0; y < y1; y++) {
            // The frame is 240 pixels wide, so row y starts at y * 240.
            System.arraycopy(f, y * 240 + x0, r, (y - y0) * (x1 - x0), x1 - x0);
        }
        return r;
    }
}
