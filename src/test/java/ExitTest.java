/*
 * Both exit paths start from the menu with LEFT then FIRE, which wraps to selection 5. The default
 * suite's MIDlet simply stops being current. The other MIDlet, run from the built jar with the
 * descriptor's properties, first shows a Canvas_5wan page and stays current until FIRE is pressed
 * on that page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitEndsPowerBabe() throws Exception {
        Game game = Game.toMenu();
        game.keys(Game.LEFT, Game.FIRE);
        Game.waitFor(() -> MIDletBridge.getCurrentMIDlet() != game.midlet, 5000);
    }

    @Test
    public void exitOfTheOtherMidletShowsThePortalPage() throws Exception {
        // A fresh user.home under target keeps anything the emulator stored there in an earlier
        // run out of this one.
        System.setProperty("user.home", Files.createTempDirectory(Paths.get("target"), "home").toString());
        Game game = Game.toMenu("--appclasspath", Game.JAR, "Wap_5wanOther", "--propertiesjad", "target/powerbabe.jad");
        assertNotNull(game.midlet.getAppProperty("MIDlet-Version"));
        game.keys(Game.LEFT, Game.FIRE);
        MIDlet midlet = game.midlet;
        Object page = Display.getDisplay(midlet).getCurrent();
        assertEquals("Canvas_5wan", page.getClass().getName());
        assertEquals(midlet, MIDletBridge.getCurrentMIDlet());
        Game.call(page, "keyPressed", Game.FIRE);
        Game.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
    }
}
