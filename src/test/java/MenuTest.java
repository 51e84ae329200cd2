/*
 * Six labels wrap around: LEFT from 0 gives 5, two RIGHTs from 5 give 1, and FIRE on 1 opens state
 * 2, the help screen HelpTest uses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
    @Test
    public void leftAndRightCycleTheSixLabelsAndFireOpensTheItem() throws Exception {
        Game game = Game.toMenu();
        game.keys(Game.LEFT);
        assertEquals(5, Game.get(game.world, "mainSelection"));
        assertTrue(game.drawn().contains(game.string(9)));
        game.keys(Game.RIGHT, Game.RIGHT);
        assertEquals(1, Game.get(game.world, "mainSelection"));
        assertTrue(game.drawn().contains(game.string(3)));
        game.keys(Game.FIRE);
        assertEquals(2, game.state());
    }
}
