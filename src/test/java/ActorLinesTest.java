/*
 * Drives actors' spoken lines by forcing their patience through reflection, then polling for state
 * 102 with the expected text. The first test seeds the world's Random before the stage starts; the
 * others start from toLevel(0).
 */
import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

public class ActorLinesTest {
    @Test
    public void annoyedThenMadMillaOpensHerOwnLines() throws Exception {
        Game game = Game.toMenu();
        game.keys(Game.FIRE, Game.RIGHT, Game.FIRE, Game.SOFT);
        // Seeded before the FIRE that starts the stage, so the random draws from there on repeat
        // each run, which the milla check below depends on.
        Game.set(game.world, "random", new Random(1));
        game.keys(Game.FIRE);
        game.waitState(100, 20000);
        Object milla = game.actor("roseActor");
        assertEquals("milla", Game.get(milla, "displayName"));
        game.hold(Game.DOWN, 1000);
        Game.set(milla, "patience", 25);
        game.waitText(102, InteractionTest.line("milla", "proactiveAnnoyed-milla"), 30000);
        assertEquals(milla, game.actor("activeActor"));
        game.keys(Game.FIRE);
        game.waitState(100, 5000);
        Game.set(milla, "patience", 15);
        game.waitText(102, InteractionTest.line("milla", "proactiveMad-milla"), 30000);
    }

    @Test
    public void aFleeingGirlWarnsOnce() throws Exception {
        Game game = Game.toLevel(0);
        // Takes the rose actor unless its typeId is 2, and the spare one otherwise.
        Object girl = game.actor(game.num(game.actor("roseActor"), "typeId") == 2 ? "spareActor" : "roseActor");
        game.hold(Game.DOWN, 1000);
        Game.set(girl, "patience", 15);
        game.waitText(102, game.string(111), 5000);
    }

    @Test
    public void aDrinkWithoutCoinsSaysSo() throws Exception {
        Game game = Game.toLevel(0);
        Object anna = game.actor("annaActor");
        Object lead = game.actor("leadActor");
        Game.set(lead, "posY", game.num(anna, "posY"));
        Game.set(lead, "posX", game.num(anna, "posX") - 15);
        // With the lead 15 pixels left of anna on her row, anna becomes targetActor. FIRE then
        // opens the action list and five DOWNs reach row 5.
        Game.waitFor(() -> game.actor("targetActor") == anna, 5000);
        game.keys(Game.FIRE, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals(102, game.state());
        assertEquals(game.string(69).replace(" ", ""), game.shown());
    }
}
