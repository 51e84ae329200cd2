/*
 * Help opens as state 2 from menu selection 1 and shows a page counter. LEFT from the first page
 * wraps to index 8, then two RIGHTs go through 0 to 1, which is shown as 2/9.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest {
    @Test
    public void ninePagesWrapShowMoodIconsAndScroll() throws Exception {
        Game game = Game.toMenu();
        String[] strings = (String[]) game.stat("GameResources", "strings");
        strings[13] = strings[13] + strings[13] + strings[13]; // long enough to scroll in any font
        game.keys(Game.RIGHT, Game.FIRE);
        assertEquals(2, game.state());
        assertTrue(game.drawn().contains("1/9"));
        game.keys(Game.DOWN);
        // DOWN moves the text up, which shows as a negative textScroll; UP brings it back to 0.
        assertTrue((Integer) Game.get(game.world, "textScroll") < 0);
        game.keys(Game.UP);
        assertEquals(0, Game.get(game.world, "textScroll"));
        game.keys(Game.LEFT);
        assertEquals(8, Game.get(game.world, "helpPage"));
        game.keys(Game.RIGHT, Game.RIGHT);
        assertTrue(game.text().startsWith("<IMG H>"));
        assertTrue(game.drawn().contains("2/9"));
        // Page 2's text starts with an image tag, and the mood sprite is on frame 4 for it.
        assertEquals(4, Game.get(Game.get(game.world, "moodSprite"), "frame"));
        game.keys(Game.MENU);
        assertEquals(0, game.state());
    }
}
