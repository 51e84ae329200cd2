/*
 * Full-screen MIDP canvas that passes paint and key events to the static game state held in
 * PowerBabe. While a loading screen exists, it receives all drawing and key presses. Otherwise the
 * world gets them only while it is running. Key releases skip the loading screen. When the canvas
 * is hidden during a gameplay state, keys 0 to 3 are released and the world is paused.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {

	//----------------------------------------------------------------------------------

	public GameCanvas() {
       this.setFullScreenMode(true);
	}

	//----------------------------------------------------------------------------------

	public final void hideNotify() {

		if (PowerBabe.world != null) {
			// Only screen states 100 to 199 pause. Releasing key codes 0 to 3 first keeps any of
			// them from staying held while the canvas is hidden.
			if (PowerBabe.world.screenState >= 100 && PowerBabe.world.screenState < 200) {
				PowerBabe.world.handleKeyRelease(0);
				PowerBabe.world.handleKeyRelease(1);
				PowerBabe.world.handleKeyRelease(3);
				PowerBabe.world.handleKeyRelease(2);
				PowerBabe.world.paused = true;

			}
		}
	}

	//----------------------------------------------------------------------------------
 

	
	public static void initScreenSize() {
		
		try {
			// Waits 400 ms before checking. A width of -1 means no size was recorded, and then
			// both dimensions take the 176 by 220 default. Any exception, including an interrupt,
			// is ignored.
			Thread.sleep( 400); 
			
			// fall back to the default screen size
			if (PowerBabe.screenWidth == -1) {
				PowerBabe.screenWidth = 176;
				PowerBabe.screenHeight = 220;
			}
			 
		} catch (Exception e) {	}
		 
	}
	 
	public final void paint(Graphics g) {
		
		try {
			
			// The loading screen takes precedence, and the early return keeps the world from being
			// drawn under it.
			if (PowerBabe.loadingScreen != null) {
				PowerBabe.loadingScreen.draw(g);
				return;
			}
			
			if (PowerBabe.world == null || !PowerBabe.world.running) {
				return;
			}
			
			PowerBabe.world.render(g);
		} catch (Exception e) {	e.printStackTrace();}
		
	 
	}

	//----------------------------------------------------------------------------------

	public final void keyPressed(int key) {
		if (PowerBabe.loadingScreen != null) {
			PowerBabe.loadingScreen.onKey(key);
			return;
		}
		if (PowerBabe.world != null) {
			if (PowerBabe.world.running) {
				  
				PowerBabe.world.handleKey(key);
			}
		}
	}

	public final void keyReleased(int key) {
		if (PowerBabe.world != null) {
			if (PowerBabe.world.running) {
				PowerBabe.world.handleKeyRelease(key);
			}
		}
	}
	
	 

}
