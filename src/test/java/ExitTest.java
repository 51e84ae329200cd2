import static org.junit.Assert.assertEquals;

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
        Game game = Game.toMenu("--rms", "memory", "--appclasspath", Game.JAR, "Wap_5wanOther");
        game.keys(Game.LEFT, Game.FIRE);
        MIDlet midlet = game.midlet;
        Object page = Display.getDisplay(midlet).getCurrent();
        assertEquals("Canvas_5wan", page.getClass().getName());
        assertEquals(midlet, MIDletBridge.getCurrentMIDlet());
        Game.call(page, "keyPressed", Game.FIRE);
        Game.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
    }
}
