package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import harness.Emulator;
import harness.Game;

import org.junit.After;
import org.junit.Test;

/** Issue 7: the player blob is made, placed on a small map and moved one cell by its own step. */
public class PlayerTest {

    private Game game;

    @After
    public void stop() throws Exception {
        // game stays null when Game.start fails, so there is nothing to exit.
        if (game != null) {
            game.exit();
        }
    }

    @Test
    public void createdPlayerMovesOneCellThroughChasersUpdate() throws Exception {
        game = Game.start();
        assertTrue(game.waitScreen(68, 30000));
        game.key(Game.FIRE); // sound: Yes
        assertTrue(game.waitScreen(8, 5000));
        game.locked(() -> {
            // A 4x3 map as loadLevel leaves one: void (solid) around two floor cells (ground kind 10) in row 1.
            game.call("clearObjects");
            game.set("mapWidth", 4);
            game.set("mapHeight", 3);
            // Twelve entries, one per cell of the 4 by 3 map.
            game.set("particleTypes", new byte[12]);
            game.set("particleLife", new byte[12]);
            for (int y = 0; y < 3; y++) {
                for (int x = 0; x < 4; x++) {
                    // Cell kind 10 goes only to (1,1) and (2,1); every other cell gets 0.
                    game.call("setCell", x, y, (byte) (y == 1 && (x == 1 || x == 2) ? 10 : 0));
                }
            }
            game.set("playerSize", 0); // blob size 0
            game.set("playerColor", 7); // no colour
            Class<?> clock = game.app.getClassLoader().loadClass("unnamed.Clock");
            game.set("menuClock", clock.getConstructor(clock).newInstance(game.call("gameClock")));

            game.call("createPlayer");
            Object player = game.get("player");
            Emulator.call(player, "moveTo", 1, 1, 0);
            assertEquals(1, ((Number) Emulator.field(player, "cellX")).intValue());
            assertEquals(1, ((Number) Emulator.field(player, "cellY")).intValue());
            assertEquals("the player is the actor list's head", player, game.get("targetEntity"));

            // Game action RIGHT held, as pressKey records it; then the player's part of the game step.
            game.set("heldActions", 1L << 5);
            // The 40-step bound ends the loop if the player never leaves column 1, so the
            // assertions below fail instead of the test hanging.
            for (int step = 0; step < 40 && ((Number) Emulator.field(player, "cellX")).intValue() == 1; step++) {
                game.call("updateObjects"); // commit reads the key, steer plans the move
                game.call("updateInput"); // Chaser.update applies it
            }
            // Released so that no later step keeps moving the player.
            game.set("heldActions", 0L);
            assertEquals("one cell to the right", 2, ((Number) Emulator.field(player, "cellX")).intValue());
            assertEquals(1, ((Number) Emulator.field(player, "cellY")).intValue());
            assertEquals("the player stands in its new cell's chain", player, game.call("getObjectAt", 2, 1));
            assertEquals(null, game.call("getObjectAt", 1, 1));
            return null;
        });
    }
}
