/*
 * Replaces exit handling: destroyApp puts a new Canvas_5wan on the display, ignoring any
 * exception.
 */
import javax.microedition.lcdui.Display;

public class Wap_5wanOther extends PowerBabe {
	public void destroyApp(boolean unconditional) {

		
		try {
		    
			Canvas_5wan c = new Canvas_5wan(this);
			Display.getDisplay(this).setCurrent(c);
		} catch (Exception e) {}

	}
	
	
	
}
