/*
 * With an actor in reach, FIRE opens the action list (state 101) and FIRE on its first row runs
 * that action. The lead's currentAction becomes 4, and the result line from the target's own text
 * file appears in state 102.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

public class InteractionTest {
    @Test
    public void actionListRunsTheActionAndShowsItsResultLine() throws Exception {
        Game game = Game.toLevel(0);
        Game.waitFor(() -> (Boolean) Game.get(game.world, "actorNearby"), 5000);
        Object target = game.actor("targetActor");
        game.keys(Game.FIRE);
        assertEquals(101, game.state());
        List<String> drawn = game.drawn();
        assertTrue(drawn.contains(Game.get(target, "localizedName")));
        assertTrue(drawn.contains(game.string(49)));
        game.keys(Game.DOWN);
        // The list moves by rows, so DOWN then UP returns to row 0 before FIRE.
        assertEquals(1, Game.get(game.world, "scrollRow"));
        game.keys(Game.UP, Game.FIRE);
        Object lead = game.actor("leadActor");
        Game.waitFor(() -> game.num(lead, "currentAction") == 4, 5000);
        String name = (String) Game.get(target, "displayName");
        // The key is the name's first letter, then 0, then a digit for the emotion: a target named
        // milla with emotionLevel 40 or more gives m01, and below 40 gives m00.
        String key = name.charAt(0) + "0" + (game.num(target, "emotionLevel") >= 40 ? 1 : 0);
        game.waitText(102, line(name, key), 10000);
        game.keys(Game.FIRE);
        game.waitState(100, 5000);
    }

    /** The value of key in the character's text file, without its spaces. */
    static String line(String name, String key) throws Exception {
        // Read from the source resources folder, not from the jar.
        byte[] file = Files.readAllBytes(Paths.get("src/main/resources/" + name + ".txt"));
        for (String line : new String(file, StandardCharsets.UTF_8).split("\r\n")) {
            // The byte order mark is removed so the first line can match, and the trailing " = "
            // keeps m01 from matching an m011 line.
            if (line.replace("\ufeff", "").startsWith(key + " = ")) {
                return line.substring(line.indexOf('"') + 1, line.lastIndexOf('"')).replaceAll("\\s", "");
            }
        }
        throw new AssertionError("no line " + key);
    }
}
