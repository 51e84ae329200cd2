/*
 * MIDlet entry point. The constructor loads the string file and the record store, writing defaults
 * on first run, and then creates the canvas. startApp starts one game thread and shows the canvas.
 * The thread runs LoadingScreen.runLoading, which calls loadLogos and initWorld, then drops the
 * loading screen and calls world.runLoop forever. State is shared through static fields that the
 * canvas, loading screen and map read directly.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class PowerBabe extends MIDlet implements Runnable {



	public static int screenWidth = 176;
	public static int screenHeight = 220;

	public static LoadingScreen loadingScreen;

	public static GameMenu world;   

	private Thread gameThread;

	public static Image logoImage;
	public static Image logoImage2;
	public static Image logoImage3;

	public static boolean[] popupOn = new boolean[1];

	public static GameCanvas canvas;
 

	/**
	 * Each row lists raw key codes for one action: a Canvas constant, a negative device code and a
	 * number key. containsKey compares raw codes against these.
	 */
	public static byte[] keysLeft = { Canvas.LEFT, -3, Canvas.KEY_NUM4 };
	public static byte[] keysRight = { Canvas.RIGHT, -4, Canvas.KEY_NUM6 };
	public static byte[] keysUp = { Canvas.UP, -1, Canvas.KEY_NUM2 };
	public static byte[] keysDown = { Canvas.DOWN, -2, Canvas.KEY_NUM8 };
	public static byte[] keysFire = { Canvas.FIRE, -5, Canvas.KEY_NUM5 }; 
	public static byte[] keysSoft = { -6 };
	public static byte[] keysMenu = { -7, -11 };   
 

	public static  Font getSmallFont() {
		return Font.getFont(Font.FONT_STATIC_TEXT, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	/**
	 * All three font getters return the same small system font.
	 */
	public static Font getMediumFont() {
		return Font.getFont(Font.FONT_STATIC_TEXT, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	public static Font getLargeFont() {
		return Font.getFont(Font.FONT_STATIC_TEXT, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}



	/**
	 * Linear scan returning true on the first match and false for an empty row.
	 */
	public static  boolean containsKey(int key, byte[] row) {
		for (int j = 0; j < row.length; j++) {
			if (row[j] == key) {
				return true;
			}
		}
		return false;
	}

	public void destroyApp(boolean unconditional) {

		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
	}

	public final void pauseApp() { notifyPaused();	 }

	

	public static void addScore(long toAdd) {

		// The score is kept as a decimal string, "0" on first run. A non-numeric value makes
		// parseLong throw a NumberFormatException.
		long score = Long.parseLong(GameResources.getRecordString("score"));
		score += toAdd;

		GameResources.putRecordString("score", "" + score);
		GameResources.updateRecord("score");
	}
	 

	public PowerBabe() {

		instance = this;

		GameResources.loadStringFile( "language2.txt", true, null, 11000);

		if (GameResources.loadRecordStore()) {
			// A stored 1 turns popups on; any other value turns them off.
			if (GameResources.decodeRecordInt("popup") == 1) {
				popupOn[0] = true;
			} else {
				popupOn[0] = false;
			}

		} else {
			// first run: create default records
			popupOn[0] = true;
			GameResources.putRecordInt("popup", 1);
			GameResources.putRecordInt("id", -1); 
			GameResources.putRecordInt("lockpoint", 1); 
			GameResources.putRecordString("score", ""+0);
			GameResources.putRecordString("name", "20*20*" );

			GameResources.saveRecordStore();
		}

		canvas = new GameCanvas();

	} 

	public boolean started = false;
	public void startApp() {
		// startApp runs again after a pause, and the flag keeps it to one game thread.
		if (started) {
			return;
		}
		started = true; 
		    
		gameThread = new Thread(this);
		gameThread.start();
		Display.getDisplay(this).setCurrent(canvas);   
		GameCanvas.initScreenSize();
	}

	public final void run() {
		 

		loadingScreen = new LoadingScreen();
		 
		
		if (loadingScreen != null) {
			loadingScreen.runLoading();
		}
        
		for (;;) {
			// release the loading screen and its images once loading is over
			if (loadingScreen != null) {
				

				// The first pass releases the loading screen and two logos; logoImage is kept.
				logoImage2 = null;
				logoImage3 = null;
             
				loadingScreen = null; 
			}

			System.gc();
		 
			
           
			
			// When runLoop returns, memory is collected and the loop is entered again.
			world.runLoop();
			System.gc();
		}
	}
	
	public static PowerBabe instance;
	public static void initWorld() {
  
 

		GameResources.loadSpriteGroup( 0 );
		System.gc();



		// The world is created only once. The map's tile data is built after the head sprites.
		if (world == null) {
			world = new GameMenu();
			System.gc();
			GameResources.initHeadSprites();
			world.tileMap.buildTileData();
			
			System.gc();
		} 
		


	}

	public static void loadLogos() {
		
		try {
			logoImage = Image.createImage("/logo.png");
			logoImage2 = Image.createImage("/logo2.png");  
			logoImage3 = Image.createImage("/logo3.png"); 
		} catch (Exception e) {}
		
	}
	
	 

}
