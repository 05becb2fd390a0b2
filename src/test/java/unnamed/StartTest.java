/*
 * Starts the game, records its loading counters while polling for screen 68, then presses the left
 * soft key and checks the menu's items and that the menu has been drawn.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import harness.Emulator;
import harness.Game;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** The game from startApp to its main menu: splash, loading, the sound question, the menu. */
public class StartTest {

    private Game game;

    @After
    public void stop() throws Exception {
        // Runs after each test, even a failed one; the field stays null when Game.start threw.
        if (game != null) {
            game.exit();
        }
    }

    @Test
    public void startReachesTheMainMenuWithItsItems() throws Exception {
        game = Game.start();
        assertEquals("the splash screen comes first", 39, game.screen());
        // Lambdas capture only effectively final locals, so the latest counters seen are kept in
        // this array.
        int[] progress = { 0, 0 };
        assertTrue(Emulator.waitFor(() -> {
            try {
                int[] counters = (int[]) game.get("counters");
                if (counters != null && counters[0] > 0) {
                    progress[0] = counters[0];
                    progress[1] = counters[1];
                }
                return game.screen() == 68;
            } catch (Exception e) {
                // The lambda cannot throw checked exceptions, so failures are rethrown unchecked.
                throw new AssertionError(e);
            }
        }, 30000));
        assertTrue("something was loaded", progress[0] > 0);
        assertEquals("the loading progress reached its total", progress[0], progress[1]);
        game.key(Game.LEFT_SOFT);
        assertTrue(game.waitScreen(8, 5000));
        assertEquals(Arrays.asList("New game", "Help", "Quit", "Records", "Options"), game.menuItems());
        assertTrue("the menu is drawn", Emulator.waitFor(() -> {
            int[] f = Emulator.frame();
            // More than four distinct pixel values counts as drawn; a null frame keeps waiting.
            return f != null && Arrays.stream(f).distinct().count() > 4;
        }, 3000));
    }
}
