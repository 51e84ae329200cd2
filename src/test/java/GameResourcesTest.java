/*
 * Calls GameResources' static record and text helpers directly, without starting the game, and
 * reaches its private parsers by name through parse. The helpers hold static state, so values one
 * test puts in can still be there in the next; the locale test clears the strings first.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

/** The record codec and the text formats, on GameResources as loaded from the class path. */
public class GameResourcesTest {
    @Test
    public void recordIntsRoundTripWithTheirChecksumAndKeysIgnoreCase() {
        GameResources.putRecordInt("LockPoint", 0x01020304);
        assertEquals(0x01020304, GameResources.decodeRecordInt("lockpoint"));
        GameResources.putRecordInt("id", -1);
        assertEquals(-1, GameResources.decodeRecordInt("ID"));
        // Keys match whatever their case: the value stored under LOCKPOINT replaces the one put
        // under LockPoint, so 3 is read back.
        GameResources.putRecordInt("LOCKPOINT", 3);
        assertEquals(3, GameResources.decodeRecordInt("LockPoint"));
    }

    @Test
    public void aDamagedChecksumOrAMissingKeyReadsAsZero() {
        // The two stored strings differ only in their last byte. The 124 one must read as 0 and
        // the 125 one as 1, and an absent key also reads 0.
        GameResources.putRecordString("bad", new String(new byte[] {0, 0, 0, 1, 124}));
        assertEquals(0, GameResources.decodeRecordInt("bad"));
        GameResources.putRecordString("bad", new String(new byte[] {0, 0, 0, 1, 125}));
        assertEquals(1, GameResources.decodeRecordInt("bad"));
        assertEquals(0, GameResources.decodeRecordInt("missing"));
    }

    @Test
    public void stringTableSkipsTheFirstCharDropsCarriageReturnsAndTurnsBackslashNIntoNewlines() throws Exception {
        // The first char is dropped and the first line lands at index 1. The empty line between
        // two CRLFs stays as an empty string, and a backslash followed by n becomes one newline.
        parse("parseStringTable", "\ufeffone\r\nline\\nbreak\r\n\r\nlast\r\n");
        assertEquals("one", GameResources.strings[1]);
        assertEquals("line\nbreak", GameResources.strings[2]);
        assertEquals("", GameResources.strings[3]);
        assertEquals("last", GameResources.strings[4]);
    }

    @Test
    public void localeEntriesKeepOnlyTheAskedKeyWithTheValueBetweenItsOuterQuotes() throws Exception {
        String text = "\ufeffm01 = \"yes\"\r\nm011 = \"no\"\r\n  m00   =  \"say \"hi\"\\nnow\"\r\nlast = \"end\"";
        GameResources.clearStrings();
        // Asking for m01 stores only the exact key: m011 is left out, and lookupString of the
        // unknown key gives the key back.
        parse("parseLocaleEntries", text, "m01");
        assertEquals("yes", GameResources.lookupString("m01"));
        assertEquals("m011", GameResources.lookupString("m011"));
        // The spaces before m00 and around = are skipped, and only the outermost quotes are
        // stripped, so the inner ones stay. The last entry, which has no line end, still parses.
        parse("parseLocaleEntries", text, "m00");
        assertEquals("say \"hi\"\nnow", GameResources.lookupString("m00"));
        parse("parseLocaleEntries", text, "last");
        assertEquals("end", GameResources.lookupString("last"));
    }

    private static void parse(String name, Object... args) throws Exception {
        // Invokes every declared method of that name with the same arguments, opening private ones
        // first.
        for (Method method : GameResources.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                method.invoke(null, args);
            }
        }
    }
}
