/*
 * Both tests end stage 0 by setting the elite's patience and letting its countdown run out: at 49
 * the stage is won, and at 30 it is lost. The win goes on through the result texts, the score
 * count and lockpoint reaching 2; the loss goes through its result text to the reloaded menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelEndTest {
    @Test
    public void enoughItemsWinAndUnlockTheNextStage() throws Exception {
        Game game = countdownEnds(49);
        assertEquals(1, game.num(game.world, "collected"));
        assertEquals(game.string(80).replace(" ", ""), game.shown());
        game.keys(Game.FIRE);
        assertEquals(game.string(81).replace(" ", ""), game.shown());
        game.keys(Game.FIRE);
        game.waitState(12, 30000);
        game.keys(Game.FIRE);
        assertEquals(13, game.state());
        // The two score fields must add up to 25 plus bonusCount, and the score record holds that
        // same total afterwards.
        int total = 25 + game.num(game.world, "bonusCount");
        Game.waitFor(() -> game.num(game.world, "leftScore") + game.num(game.world, "rightScore") == total, 10000);
        game.keys(Game.FIRE);
        game.waitState(9, 5000);
        assertEquals(2, Game.call(game.type("GameResources"), "decodeRecordInt", "lockpoint"));
        game.keys(Game.FIRE);
        assertEquals(0, game.state());
        assertEquals("" + total, Game.call(game.type("GameResources"), "getRecordString", "score"));
    }

    @Test
    public void aLostStageShowsTheResultThenTheReloadedMenu() throws Exception {
        Game game = countdownEnds(30);
        assertEquals(game.string(83).replace(" ", ""), game.shown());
        game.keys(Game.FIRE);
        game.waitText(14, game.string(84), 30000);
        game.keys(Game.FIRE);
        game.waitState(0, 5000);
        // The menu's logo image is loaded again and string 1 is drawn.
        assertNotNull(game.stat("PowerBabe", "logoImage"));
        assertTrue(game.drawn().contains(game.string(1)));
    }

    /**
     * Lets the elite's countdown run out at the given patience, once the actors' scores have been
     * sampled at tick 220; the stage's end dialog opens.
     */
    private static Game countdownEnds(int patience) throws Exception {
        Game game = Game.toLevel(0);
        Object elite = game.actor("kittyActor");
        Game.waitFor(() -> game.num(game.world, "frameTick") > 220, 30000);
        // Both fields are written while the stage runs, and the end dialog must then open as state
        // 102 within 5 seconds.
        Game.set(elite, "patience", patience);
        Game.set(elite, "initialReloadTicks", 0);
        game.waitState(102, 5000);
        return game;
    }
}
