/*
 * Starts the game twice over file-backed record storage to show that values outlive a restart. The
 * first run turns the popup setting off, adds a score, and writes lockpoint and a new key through
 * GameResources. It saves and then leaves from the menu. The second run has a fresh MIDlet and
 * must read each value back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class RecordsLastTest {
    @Test
    public void popupNameScoreAndLockpointAreReadBackOnTheNextStart() throws Exception {
        // A new temporary home under target keeps stores from earlier runs out of this one.
        System.setProperty("user.home", Files.createTempDirectory(Paths.get("target"), "home").toString());
        String[] args = {"--rms", "file", Game.JAR};
        Game first = Game.toMenu(args);
        first.keys(Game.FIRE, Game.FIRE, Game.FIRE, Game.MENU, Game.MENU);
        first.keys(Game.LEFT, Game.LEFT, Game.LEFT, Game.FIRE, Game.RIGHT, Game.MENU);
        Class<?> records = first.type("GameResources");
        Game.call(first.type("PowerBabe"), "addScore", 345L);
        Game.call(records, "putRecordInt", "lockpoint", 3);
        Game.call(records, "updateRecord", "lockpoint");
        Game.call(records, "putRecordString", "added", "kept");
        Game.call(records, "saveRecordStore");
        first.keys(Game.RIGHT, Game.RIGHT, Game.FIRE);

        Game second = Game.toMenu(args);
        assertNotSame(first.midlet, second.midlet);
        records = second.type("GameResources");
        assertEquals(false, ((boolean[]) second.stat("PowerBabe", "popupOn"))[0]);
        // The name comes back in its stored starred form, not as decoded text.
        assertEquals("20*20*0*", Game.call(records, "getRecordString", "name"));
        assertEquals("345", Game.call(records, "getRecordString", "score"));
        assertEquals(3, Game.call(records, "decodeRecordInt", "lockpoint"));
        assertEquals("a key added after the first save", "kept", Game.call(records, "getRecordString", "added"));
    }
}
