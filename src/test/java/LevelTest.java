/*
 * Plays the first stage with held keys and checks movement limits, the camera, patience loss and
 * what one frame draws. The lead is stopped by a wall, by another actor's feet and by the map's
 * right edge.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class LevelTest {
    @Test
    public void leadWalksToTheWallCameraFollowsActorsLosePatienceHudShows() throws Exception {
        Game game = Game.toLevel(0);
        Object lead = game.actor("leadActor");
        Object map = Game.get(game.world, "tileMap");
        // The map holds one tile byte per cell, rows times columns.
        assertEquals(game.num(map, "tileRows") * game.num(map, "tileCols"), ((byte[]) Game.get(map, "tiles")).length);
        Game.waitFor(() -> game.num(map, "cameraX") >= 83, 5000);
        game.hold(Game.DOWN, 1000);
        int startX = game.num(lead, "posX");
        game.hold(Game.LEFT, 6000);
        int x = game.num(lead, "posX");
        assertTrue(x < startX);
        // Six seconds of LEFT must move the lead yet leave it right of x 112, and another half
        // second must not move it at all.
        assertTrue("stopped by the wall at x 112", x > 112);
        game.hold(Game.LEFT, 500);
        assertEquals(x, game.num(lead, "posX"));
        Game.waitFor(() -> game.num(map, "cameraX") < 60, 5000);
        int patience = patience(game);
        // The patience of the four other actors, summed, has to drop within 15 seconds.
        Game.waitFor(() -> patience(game) < patience, 15000);
        Game.Recorder frame = game.frame();
        assertTrue(frame.strings.contains("0/1"));
        assertTrue(frame.strings.contains("0"));
        assertTrue("the map's tiles", frame.images.contains(((Image[]) Game.get(Game.get(map, "tileSprites"), "frames"))[0]));
        Object sprite = Game.get(lead, "currentAnim");
        Image body = ((Image[]) Game.get(sprite, "frames"))[game.num(sprite, "frame")];
        // invoke returns null for a void method and the condition needs null, so each poll first
        // runs updateLayers and then looks for the lead's current animation frame among the drawn
        // images.
        Game.waitFor(() -> Game.call(map, "updateLayers") == null && game.frame().images.contains(body), 3000);
    }

    @Test
    public void anotherActorsFeetAndTheMapEdgeStopTheLead() throws Exception {
        Game game = Game.toLevel(0);
        Object lead = game.actor("leadActor");
        int spareX = game.num(game.actor("spareActor"), "posX");
        game.hold(Game.LEFT, 1000);
        assertTrue(game.num(lead, "posX") > spareX);
        game.hold(Game.DOWN, 1000);
        game.hold(Game.RIGHT, 3000);
        int x = game.num(lead, "posX");
        // After moving right, the lead's x must be past 240 with x plus 8 still within 264, and
        // more RIGHT must not change it.
        assertTrue(x > 240 && x + 8 <= 264);
        game.hold(Game.RIGHT, 500);
        assertEquals(x, game.num(lead, "posX"));
    }

    private static int patience(Game game) {
        int sum = 0;
        for (String name : new String[] {"roseActor", "spareActor", "kittyActor", "annaActor"}) {
            sum += game.num(game.actor(name), "patience");
        }
        return sum;
    }
}
