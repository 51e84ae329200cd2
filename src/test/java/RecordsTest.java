/*
 * Stores a name and a score through GameResources and PowerBabe, then opens state 11 with two
 * lefts and fire. That screen must draw the decoded name, the score and string 113, and the menu
 * key returns to state 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class RecordsTest {
    @Test
    public void recordsShowTheDecodedNameAndTheScore() throws Exception {
        Game game = Game.toMenu();
        Game.call(game.type("GameResources"), "putRecordString", "name", "3*12*");
        Game.call(game.type("PowerBabe"), "addScore", 77L);
        game.keys(Game.LEFT, Game.LEFT, Game.FIRE);
        assertEquals(11, game.state());
        List<String> drawn = game.drawn();
        assertTrue(drawn.contains("\u5983\u6676"));
        assertTrue(drawn.contains("77"));
        assertTrue(drawn.contains(game.string(113)));
        game.keys(Game.MENU);
        assertEquals(0, game.state());
    }
}
