/*
 * The name test stores names in the name record and reads them back through the name-entry screen.
 * The unlock test fakes a finished stage by setting the world's fields and calls handleUnlockCheck
 * directly.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** The stored name's codec and the stage unlock thresholds, on the menu screens. */
public class MenuRulesTest {
    private Game game;
    private Class<?> records;

    @Before
    public void characterChoice() throws Exception {
        game = Game.toMenu();
        records = game.type("GameResources");
        game.keys(Game.FIRE);
    }

    /**
     * Stores the raw record, opens name entry with FIRE so it is decoded into playerName, and
     * leaves with MENU.
     */
    private String decoded(String stored) throws Exception {
        Game.call(records, "putRecordString", "name", stored);
        game.keys(Game.FIRE);
        String name = (String) Game.get(game.world, "playerName");
        game.keys(Game.MENU);
        return name;
    }

    @Test
    public void namesAreStoredAsNameCharIndicesAndDecodedBack() throws Exception {
        Game.set(game.world, "playerName", "\u5983x\u59ae\u6676");
        Game.call(game.world, "saveName");
        // Three characters are kept and the x is dropped; each is stored as its index followed by
        // *.
        assertEquals("3*2*12*", Game.call(records, "getRecordString", "name"));
        assertEquals("\u5983\u59ae\u6676", decoded("3*2*12*"));
        // A trailing index without * is ignored, and both 3*x* and 40* come back as the same two
        // characters NewGameTest finds as the default name.
        assertEquals("\u5983", decoded("3*12"));
        assertEquals("\u7b5d\u7b5d", decoded("3*x*"));
        assertEquals("\u7b5d\u7b5d", decoded("40*"));
    }

    private int unlock(int stage, int lockpoint, int total) throws Exception {
        Game.set(game.actor("kittyActor"), "typeId", stage);
        Game.set(game.world, "pendingUnlock", -1);
        Game.set(game.world, "coins", 0);
        Game.set(game.world, "bonusCount", total);
        Game.call(records, "putRecordInt", "lockpoint", lockpoint);
        Game.call(game.world, "handleUnlockCheck");
        return (Integer) Game.call(records, "decodeRecordInt", "lockpoint");
    }

    @Test
    public void aStageUnlocksTheNextOnlyAboveItsThresholdAndAtItsLockpoint() throws Exception {
        int[] thresholds = {150, 190, 230};
        for (int i = 0; i < 3; i++) {
            // Stage 4 at lockpoint 1 with total 150 keeps lockpoint 1 and state 0; with 151 it
            // moves to 2 and state 9. Stages 5 and 6 do the same above 190 and 230.
            assertEquals(i + 1, unlock(4 + i, i + 1, thresholds[i]));
            assertEquals(0, game.state());
            assertEquals(i + 2, unlock(4 + i, i + 1, thresholds[i] + 1));
            assertEquals(9, game.state());
        }
        assertEquals(2, unlock(4, 2, 500));
        assertEquals(0, game.state());
        // 1070 is the sum of the totals of the four calls that left state 0.
        assertEquals("" + (150 + 190 + 230 + 500), Game.call(records, "getRecordString", "score"));
    }
}
