/*
 * Walks the new-game screens: girl choice in state 4, name entry in state 5 and stage choice in
 * state 7, then loading in 10 and play in 100 with five actors.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void girlNameAndUnlockedStageLeadToTheLevel() throws Exception {
        Game game = Game.toMenu();
        game.keys(Game.FIRE);
        assertEquals(4, game.state());
        assertTrue(game.text().startsWith(game.string(71).split(" ")[0]));
        game.keys(Game.RIGHT);
        assertTrue(game.text().startsWith(game.string(72).split(" ")[0]));
        game.keys(Game.FIRE);
        assertEquals(5, game.state());
        assertEquals("\u7b5d\u7b5d", Game.get(game.world, "playerName"));
        game.keys(Game.FIRE, Game.FIRE, Game.FIRE);
        // From the two-character default name, three FIREs leave four characters, and LEFT then
        // FIRE takes one away.
        assertEquals("\u7b5d\u7b5d\u6021\u6021", Game.get(game.world, "playerName"));
        game.keys(Game.LEFT, Game.FIRE);
        assertEquals("\u7b5d\u7b5d\u6021", Game.get(game.world, "playerName"));
        game.keys(Game.SOFT);
        assertEquals(7, game.state());
        // SOFT saves the three characters as 20*20*0*, the index format MenuRulesTest covers.
        assertEquals("20*20*0*", Game.call(game.type("GameResources"), "getRecordString", "name"));
        assertTrue(game.text().contains("\u4e54"));
        game.keys(Game.RIGHT);
        assertEquals(game.string(67).replace(" ", ""), game.shown());
        // The stage to the right shows string 67 and FIRE stays in state 7; LEFT then FIRE starts
        // the first stage.
        game.keys(Game.FIRE);
        assertEquals(7, game.state());
        game.keys(Game.LEFT, Game.FIRE);
        assertEquals(10, game.state());
        game.waitState(100, 20000);
        assertEquals(5, ((java.util.Vector<?>) Game.get(game.world, "actors")).size());
        assertEquals(1, game.num(game.actor("leadActor"), "typeId"));
        assertEquals(4, game.num(game.actor("kittyActor"), "typeId"));
    }
}
