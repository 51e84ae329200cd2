/*
 * Drives a level from its start. The menu key pauses and stops frameTick, and fire resumes. A
 * hideNotify call on the canvas pauses again, and the soft key resumes. Two menu presses then
 * reach state 0, with string 1 drawn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
    @Test
    public void menuPausesFireResumesHidingPausesMenuTwiceQuits() throws Exception {
        Game game = Game.toLevel(0);
        game.keys(Game.MENU);
        assertEquals(true, Game.get(game.world, "paused"));
        assertTrue(game.drawn().contains(game.string(24)));
        int tick = game.num(game.world, "frameTick");
        // If frameTick has not moved after half a second, the game loop is not stepping while
        // paused.
        Thread.sleep(500);
        assertEquals(tick, game.num(game.world, "frameTick"));
        game.keys(Game.FIRE);
        assertEquals(false, Game.get(game.world, "paused"));
        Game.call(game.stat("PowerBabe", "canvas"), "hideNotify");
        assertEquals(true, Game.get(game.world, "paused"));
        game.keys(Game.SOFT);
        assertEquals(false, Game.get(game.world, "paused"));
        game.keys(Game.MENU, Game.MENU);
        game.waitState(0, 5000);
        assertTrue(game.drawn().contains(game.string(1)));
    }
}
