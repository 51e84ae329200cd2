/*
 * From the menu, two RIGHT presses reach selection 2 and FIRE opens state 3. That screen's text
 * must end with string 12 followed by the descriptor's MIDlet-Version, and MENU leads back to
 * state 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AboutTest {
    @Test
    public void aboutShowsTheTextAndTheDescriptorVersion() throws Exception {
        Game game = Game.toMenu();
        game.keys(Game.RIGHT, Game.RIGHT, Game.FIRE);
        assertEquals(3, game.state());
        String version = game.midlet.getAppProperty("MIDlet-Version");
        assertTrue(game.shown().endsWith((game.string(12) + version).replace(" ", "")));
        assertTrue(game.drawn().contains(game.string(8)));
        game.keys(Game.MENU);
        assertEquals(0, game.state());
    }
}
