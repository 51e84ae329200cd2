/*
 * Stand-in for the distribution portal's "more games" page, an ad service that is not rebuilt
 * here. It shows a plain page and ends the MIDlet when any key is pressed.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class Canvas_5wan extends Canvas {

	private MIDlet midlet;

	public Canvas_5wan(MIDlet midlet) {
		this.midlet = midlet;
	}

	protected void paint(Graphics g) {
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0, 0, 0);
		g.drawString("更多游戏", getWidth() / 2, getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
	}

	protected void keyPressed(int key) {
		midlet.notifyDestroyed();
	}
}
