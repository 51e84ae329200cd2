/*
 * From the menu, three lefts and fire open state 8. There, right swaps the label that is drawn.
 * Leaving with the menu key clears popupOn[0] and rewrites record 2 of PBS40K.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class PopupTest {
    @Test
    public void leftAndRightToggleAndMenuStoresTheSetting() throws Exception {
        Game game = Game.toMenu();
        game.keys(Game.LEFT, Game.LEFT, Game.LEFT, Game.FIRE);
        assertEquals(8, game.state());
        assertTrue(game.drawn().contains(game.string(32)));
        game.keys(Game.RIGHT);
        assertTrue(game.drawn().contains(game.string(31)));
        // Record 2 still holds its startup bytes after right, so the setting is stored only when
        // the menu key leaves the screen.
        assertArrayEquals(new byte[] {0, 0, 0, 1, 125}, RecordStore.openRecordStore("PBS40K", false).getRecord(2));
        game.keys(Game.MENU);
        assertEquals(0, game.state());
        assertEquals(false, ((boolean[]) game.stat("PowerBabe", "popupOn"))[0]);
        assertArrayEquals(new byte[] {0, 0, 0, 0, 126}, RecordStore.openRecordStore("PBS40K", false).getRecord(2));
    }
}
