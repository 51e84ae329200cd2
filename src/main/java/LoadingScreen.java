/*
 * Drives startup on the game thread. A splash image shows for up to five 400 ms ticks, or until a
 * key is pressed. Then logos and the world are loaded, and a loop repaints a progress screen every
 * 165 ms until a fire or soft key ends it. The canvas calls draw and onKey; runLoading reacts to
 * them through the introPhase and finished fields.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingScreen {


	private boolean finished;
	private int tick;

	private int totalFrames = 0;
	public int loadedFrames = 0;
	private int barWidth = 120;
	private int barUnit = 0;
	private boolean ready = true;
	private boolean drawing = false;

	private Image splash = null;
	private int elapsed = 0;
	private boolean introPhase = true;

	
	public LoadingScreen() {
		try {
			splash = Image.createImage("/cmcc.png");
		} catch (Exception e) {}
		
		// Counts the sprite files in groups 0 and 1; loadedFrames is raised elsewhere as they
		// load.
		for (int i = 0; i <= 1; i++) {
			totalFrames += GameResources.spriteFileGroups[i].length;
		}

		// Pixels per loaded frame, then the bar width is snapped to a whole multiple. For example,
		// 120 px over 7 frames gives 17 px each and a 119 px bar. Zero frames would throw an
		// ArithmeticException here.
		barUnit = barWidth / totalFrames;
		barWidth = barUnit * totalFrames;

	}

	public final void draw(Graphics g) {

		
 
		if (introPhase ) { 
			g.setClip(0, 0, PowerBabe.screenWidth, PowerBabe.screenHeight);
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, PowerBabe.screenWidth, PowerBabe.screenHeight);
			g.drawImage( splash , PowerBabe.screenWidth / 2, PowerBabe.screenHeight/2, Graphics.HCENTER | Graphics.VCENTER);
			
			return;
		}
		
		
		drawing = true;
		 
		 
		g.setFont(PowerBabe.getMediumFont());
		  
	 
		g.setColor(0x00ffffff);
		g.fillRect(0, 0, PowerBabe.screenWidth, PowerBabe.screenHeight);

	 
		if( PowerBabe.screenWidth  == -1) {
			return;
		}
		
		if ( PowerBabe.logoImage3 != null) {
			// logo2 is shown while loading and logo3 once every frame has loaded.
			if (loadedFrames < totalFrames) {
				g.drawImage( PowerBabe.logoImage2, PowerBabe.screenWidth / 2 - PowerBabe.logoImage2.getWidth() / 2,
						PowerBabe.screenHeight / 2 - PowerBabe.logoImage2.getHeight() / 2, 0);
			} else {
				g.drawImage( PowerBabe.logoImage3, PowerBabe.screenWidth / 2 - PowerBabe.logoImage3.getWidth() / 2,
						PowerBabe.screenHeight / 2 - PowerBabe.logoImage3.getHeight() / 2, 0);
			}
			
			g.setClip(0, 0, PowerBabe.screenWidth, PowerBabe.screenHeight);
			g.setColor(0xF86095);
			// The left edge stays fixed at the centred start of the full bar, and the width grows
			// by barUnit per loaded frame, 30 px above the bottom.
			g.fillRect(PowerBabe.screenWidth / 2 - barWidth / 2, PowerBabe.screenHeight - 30, loadedFrames * barUnit, 4);
			
			if (totalFrames == loadedFrames) {

				// blink the arrow once loading has finished
				if ((tick % 2 < 1)) {
					PowerBabe.world.arrowSprite.transform = 7;
					PowerBabe.world.arrowSprite.setPosition(6,
							PowerBabe.screenHeight - 3 - PowerBabe.world.arrowSprite.clipHeight);
					PowerBabe.world.arrowSprite.draw(g);
				}

			} 

			if (totalFrames != loadedFrames) {
				g.setColor(0xE7387B);
				g.drawString("加载中...", PowerBabe.screenWidth / 2, 150, Graphics.TOP | Graphics.HCENTER);
			}
			
			tick++;
			
			drawing = false;
			
		}else {
			// Used when the logos failed to load; this path paints a fixed 176 by 220 area.
			g.setClip(0, 0, 176, 220);
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, 176, 220); 
			g.setColor(0xE7387B);
			g.drawString("加载中...", PowerBabe.screenWidth / 2, 100, Graphics.TOP | Graphics.HCENTER);
			
		}
	}

	public final void runLoading() {

		
		// Ends after five passes, or sooner once onKey clears introPhase.
		for(;introPhase;) {
			PowerBabe.canvas.repaint();  
			elapsed++; 
			
			if(elapsed >= 5) {
				introPhase = false;
			}
			
			try {
				Thread.sleep(400); 
			} catch (Exception e) {	}
		
		}

		
		splash = null;
		tick = 0;
		finished = true;

		PowerBabe.loadLogos();
		System.gc();
		PowerBabe.initWorld();
		System.gc();
		 
		// Repaints until onKey clears finished.
		while (finished) {
			ready = true;
			
			try {
				Thread.sleep(165); 
			} catch (Exception e) {	}
			

			PowerBabe.canvas.repaint();
			Thread.yield();
		}
		 
	}

	public final void onKey(int key) {
		if(introPhase) {
			introPhase = false;
			return;
		}
		
		// Fire keys count only while ready. The soft key always ends the loop.
		if ((ready && PowerBabe.containsKey(key, PowerBabe.keysFire)) || PowerBabe.containsKey(key, PowerBabe.keysSoft)) {
			finished = false;
		}
	}

}
