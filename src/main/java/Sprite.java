/*
 * Holds a set of frames and draws either one whole image or, in clip mode, a window onto a
 * vertical strip in frames[0]. The copy constructor shares the source's frames array and copies
 * its clip settings. Position, frame and transform start at their defaults.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

 

	public boolean clipMode = false;
	public int stripFrames = 0;
	public int transform = 0;
	public int clipWidth; 
	public int clipHeight;
	public int x;
	public int y;
	public int frame = 0; 
	public int frameCount;  
	public Image[] frames;
	 

	private boolean visible = true;
	 
	 
	
	//----------------------------------------------------------------------------------
	   
	public Sprite( ) {
		   
	}



	public Sprite( Sprite other) {
 
		 
		frames = other.frames;
		frameCount = other.frameCount;
		clipWidth = other.clipWidth;
		clipHeight = other.clipHeight;
		clipMode = other.clipMode;
		stripFrames = other.stripFrames; 
	}



	public final void setPosition(int px, int py) {
		x = px;
		y = py;
	}

 

	public final void draw(Graphics g) {
		if (!visible) {
			return;
		}
		if (!clipMode) { 
			// Transform 0 draws the image directly. Other values are MIDP drawRegion transforms.
			if (transform == 0) {
				g.drawImage(frames[frame], x, y, 0);
			} else {
				// Frame 0 uses the full image; other frames use the clipWidth by clipHeight region.
				try {
					
					if( frame == 0) {
						g.drawRegion(frames[frame], 0, 0,
								frames[frame].getWidth(),
								frames[frame].getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
					} else {
						
				
						
					g.drawRegion(frames[frame], 0, 0, clipWidth, clipHeight,
							transform, x, y, Graphics.TOP | Graphics.LEFT);
					}
				} catch (Exception e) {
				
					// Used if the clipped region fails, such as a clip larger than the image; the
					// whole frame is then drawn instead.
					g.drawRegion(frames[frame], 0, 0,
							frames[frame].getWidth(),
							frames[frame].getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
				}
				
				
				
			} 
		} else {
		
			// strip image: show the current frame through a clip window
			g.setClip(x, y, clipWidth, clipHeight);
		  
			// Frame n lifts the strip by n clip heights. With a clip height of 16 and frame 3, the
			// image is drawn 48 px up, so its rows 48 to 63 show.
			g.drawImage(frames[0], x, y - frame * clipHeight, 0);
			g.setClip(0, 0, PowerBabe.screenWidth, PowerBabe.screenHeight);
		}
	}

	 

 
}
