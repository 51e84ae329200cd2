/*
 * A cold start must reach the menu with the PowerBabe MIDlet and create store PBS40K holding ten
 * default records, with string 1 drawn.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashLoadingThenMenuWithDefaultRecords() throws Exception {
        Game game = Game.toMenu();
        assertEquals("PowerBabe", game.midlet.getClass().getName());
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("PBS40K"));
        RecordStore store = RecordStore.openRecordStore("PBS40K", false);
        assertEquals(10, store.getNumRecords());
        assertEquals("popup", new String(store.getRecord(1)));
        // These are the same bytes PopupTest expects before its setting changes. Its menu key
        // turns them into 0, 0, 0, 0, 126.
        assertArrayEquals(new byte[] {0, 0, 0, 1, 125}, store.getRecord(2));
        assertEquals("lockpoint", new String(store.getRecord(5)));
        assertEquals("0", new String(store.getRecord(8)));
        // Record 10 holds "20*20*", and RecordsLastTest reads the name back later as "20*20*0*".
        assertEquals("20*20*", new String(store.getRecord(10)));
        assertTrue(game.drawn().contains(game.string(1)));
    }
}
