/*
 * One stage is loaded for the whole class and its world is paused, so the actors stand still while
 * tests write their positions, patience and actions and call their methods directly. Every test
 * shares that world, so each sets the fields it depends on before acting. The last test uses only
 * the static PNG builder.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Path search, the emotion table and the repeated-action rule, on a paused stage. */
public class CharacterRulesTest {
    private static Game game;

    @BeforeClass
    public static void pausedStage() throws Exception {
        game = Game.toLevel(0);
        // The sleep leaves the game loop time to pick up the flag before tests start changing
        // actors.
        Game.set(game.world, "paused", true);
        Thread.sleep(200);
    }

    /**
     * Places the actor, clears its pathNodes and runs sendPosition toward the goal. The vector is
     * returned live, so a later search on the same actor shows up in it.
     */
    private static Vector<?> path(String actor, int x, int y, int goalX, int goalY) throws Exception {
        Object character = game.actor(actor);
        Game.set(character, "posX", x);
        Game.set(character, "posY", y);
        Vector<?> nodes = (Vector<?>) Game.get(character, "pathNodes");
        nodes.removeAllElements();
        Game.call(character, "sendPosition", new short[] {(short) goalX, (short) goalY}, 0, true);
        return nodes;
    }

    @Test
    public void thePathGoesAroundTheWallCellByCell() throws Exception {
        // The expected cells match the pixel positions divided by 10: goal (170, 60) gives col 17,
        // row 6 at the front, and start x 130 gives col 13 at the back, so the nodes run from goal
        // to start.
        Vector<?> nodes = path("roseActor", 130, 40, 170, 60);
        assertEquals(17, game.num(nodes.firstElement(), "col"));
        assertEquals(6, game.num(nodes.firstElement(), "row"));
        assertEquals(13, game.num(nodes.lastElement(), "col"));
        int lowest = 0;
        for (int i = 1; i < nodes.size(); i++) {
            Object a = nodes.elementAt(i - 1), b = nodes.elementAt(i);
            // A sum of 1 means each step moves exactly one cell, horizontally or vertically.
            assertEquals(1, Math.abs(game.num(a, "col") - game.num(b, "col")) + Math.abs(game.num(a, "row") - game.num(b, "row")));
            Object cell = game.type("Rect").getConstructor(int.class, int.class, int.class, int.class)
                    .newInstance(game.num(b, "col") * 20, game.num(b, "row") * 20, 20, 20);
            for (Object wall : (Vector<?>) Game.get(Game.get(game.world, "tileMap"), "solidRects")) {
                assertFalse((Boolean) Game.call(wall, "intersects", cell));
            }
            lowest = Math.max(lowest, game.num(b, "row"));
        }
        assertTrue("passes below the wall's end at y 101", lowest >= 11);
    }

    @Test
    public void aNewGoalReplacesThePathBeingFollowed() throws Exception {
        Vector<?> nodes = path("roseActor", 130, 40, 170, 60);
        Game.call(game.actor("roseActor"), "sendPosition", new short[] {150, 120}, 0, true);
        // The vector was not cleared, yet its front now holds the second goal's cell, col 15, row
        // 12 from (150, 120), so the new search did not append to the old path; the back is still
        // the start's col 13.
        assertEquals(15, game.num(nodes.firstElement(), "col"));
        assertEquals(12, game.num(nodes.firstElement(), "row"));
        assertEquals(13, game.num(nodes.lastElement(), "col"));
    }

    @Test
    public void aGoalWithNoWayThroughLeavesNoPathAndTheNextSearchStillFindsOne() throws Exception {
        Vector<?> nodes = path("spareActor", 130, 40, 70, 100);
        // A goal with no route must leave both the result and the search's openNodes empty, and a
        // reachable goal searched afterwards must still produce nodes.
        assertTrue(nodes.isEmpty());
        assertTrue(((Vector<?>) Game.get(game.actor("spareActor"), "openNodes")).isEmpty());
        assertFalse(path("spareActor", 130, 40, 170, 60).isEmpty());
    }

    /** The last cell beside the left wall is taken by another actor's feet: the spot right of it is free. */
    @Test
    public void aBlockedLastCellEndsTheWalkOnTheNearestFreeSpot() throws Exception {
        Object rose = game.actor("roseActor");
        Vector<?> nodes = path("roseActor", 40, 50, 15, 65);
        // The walk starts at the first node, the goal's cell; (15, 65) matches col 1, row 6.
        Game.set(rose, "pathIndex", 0);
        Game.set(rose, "currentNode", nodes.firstElement());
        Game.call(rose, "updatePathNode");
        Object feet = Game.get(rose, "pathBox");
        Game.set(feet, "left", 13);
        Game.set(feet, "top", 63);
        // The spare actor's 4 by 2 collision box is put at the same corner, (13, 63), as the
        // walker's pathBox.
        Object blocker = Game.get(game.actor("spareActor"), "collisionBox");
        Game.set(blocker, "left", 13);
        Game.set(blocker, "top", 63);
        Game.set(blocker, "width", 4);
        Game.set(blocker, "height", 2);
        // followPath runs on a daemon thread joined for 3 seconds, so an endless probe fails the
        // assertion instead of hanging the run.
        Thread walk = new Thread(() -> {
            try {
                Game.call(rose, "followPath");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        walk.setDaemon(true);
        walk.start();
        walk.join(3000);
        assertFalse("the probe for a free spot ends", walk.isAlive());
        assertEquals(2, game.num(nodes.firstElement(), "col"));
        assertEquals(6, game.num(nodes.firstElement(), "row"));
    }

    /**
     * Makes the actor the world's targetActor, sets its patience, runs setAction and returns the
     * emotionLevel read afterwards.
     */
    private static int act(String actor, int patience, int action) throws Exception {
        Object character = game.actor(actor);
        Game.set(game.world, "targetActor", character);
        Game.set(character, "patience", patience);
        Game.call(character, "setAction", action);
        return game.num(character, "emotionLevel");
    }

    @Test
    public void theEmotionComesFromThePatienceBracketRowAndTheActionColumn() throws Exception {
        // Between the first two lines only the action changes (8 to 10), and between the first and
        // third only the patience (35 to 58). Each change moves the result from 29 to 50.
        assertEquals(29, act("kittyActor", 35, 8));
        assertEquals(50, act("kittyActor", 35, 10));
        assertEquals(50, act("kittyActor", 58, 8));
    }

    /** The emotion of the third same action in a row, with a coin flip that comes up even. */
    private static int thirdInARow(String actor, int patience, int action) throws Exception {
        int even = 0;
        // Finds the first seed whose first nextInt() is even. Java's % keeps the sign, so an odd
        // negative gives -1 and the search goes on.
        while (new Random(even).nextInt() % 2 != 0) {
            even++;
        }
        act(actor, patience, action);
        act(actor, patience, action);
        // Seeded only before the third call, so draws made by the first two cannot shift it.
        Game.set(game.world, "random", new Random(even));
        return act(actor, patience, action);
    }

    @Test
    public void aThirdSameActionInARowMayFallFlat() throws Exception {
        assertEquals(9, thirdInARow("annaActor", 45, 0));
        assertEquals("an elite drops by 10", 25, thirdInARow("kittyActor", 35, 9));
        assertEquals("and to 0 below 10", 0, thirdInARow("kittyActor", 15, 9));
        assertEquals("action 5 is exempt", 39, thirdInARow("kittyActor", 45, 5));
    }

    @Test
    public void theBuiltPngDecodesToItsSizeWithIndexZeroTransparent() throws Exception {
        byte[] palette = {(byte) 255, 0, (byte) 255, 10, 20, 30};
        // A 3 by 2 image with index rows 0, 1, 1 and 1, 1, 0 over two RGB palette entries. Index 1
        // is (10, 20, 30) and must read back opaque as 0xFF0A141E; index 0 must have alpha 0.
        Image image = (Image) Game.call(game.type("GameResources"), "createPngImage", 3, 2, new byte[] {0, 1, 1, 1, 1, 0}, palette, true, 3, 2);
        assertEquals(3, image.getWidth());
        assertEquals(2, image.getHeight());
        int[] argb = new int[6];
        image.getRGB(argb, 0, 3, 0, 0, 3, 2);
        assertEquals(0, argb[0] >>> 24);
        assertEquals(0xFF0A141E, argb[1]);
    }
}
