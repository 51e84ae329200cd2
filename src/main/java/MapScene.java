/*
 * Holds one scene: hard-coded solid rectangles, coloured background fills, furniture objects drawn
 * from a sprite, a tile layer, and a camera that eases toward a target. buildTileData packs the
 * tile grid into triples; tiles, tileRows and tileCols must already be set. prepare then renders a
 * tile strip and creates the objects, and it works only once. Each frame, followCamera moves the
 * camera and assigns actors to object layers, and render draws fills, then tiles, then objects
 * interleaved with those actors.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScene {
 
	  
	/**
	 * Map size in pixels, used to clamp the camera target and bottom edge.
	 */
	public int mapWidth = 264;
	public int mapHeight = 207;
	

	/**
	 * Scratch 8 by 8 box reused for culling each tile against the camera.
	 */
	private Rect tileBox = new Rect( 8, 8);
	private Image tileImage; 
	private Graphics tileGraphics;

	public Rect camera = new Rect(PowerBabe.screenWidth,PowerBabe.screenHeight);
 
	 
	 

	/**
	 * Row-major grid, one byte per 8 px cell. 0 means empty; any other value t picks the t-th 8 px
	 * column of tileSprites frame 0.
	 */
	public byte[] tiles;
	private short[] tileData;
	public int tileRows;
	public int tileCols;
	public Sprite tileSprites;
	private Sprite furnitureSprites;


	/**
	 * Offsets subtracted from a target point, so the point sits this far from the camera's left
	 * and top edges.
	 */
	public static int cameraMarginX;
	public static int cameraMarginY; 


	public Vector solidRects = new Vector<Rect>(20);
	private Vector backRects = new Vector<Rect>(10);
	private Vector objects = new Vector<Rect>(20);

	 

	private Rect tmpRect; 

	public int cameraX;
	public int cameraY;

	private int dragX;
	private int dragY;

	
	//----------------------------------------------------------------------------------

	public MapScene() {
		camera.width = PowerBabe.screenWidth;
		camera.height = PowerBabe.screenHeight;

		furnitureSprites = GameResources.getSprite( "solidFurnitures.kspr");

		 

		// solid areas

		Rect rSolid = new Rect(0, 0, 14, 202, true);
		solidRects.addElement(rSolid);

		rSolid = new Rect(288, 0, 16, 202, true);
		solidRects.addElement(rSolid);

		rSolid = new Rect(0, 0, 528, 85, true);
		solidRects.addElement(rSolid);

		rSolid = new Rect(343, 0, 150, 95, true);
		solidRects.addElement(rSolid);

		rSolid = new Rect(80, 143, 144, 123, true);
		solidRects.addElement(rSolid);

		rSolid = new Rect(64, 143, 13, 65, true);
		solidRects.addElement(rSolid);

		rSolid = new Rect(224, 143, 13, 65, true);
		solidRects.addElement(rSolid);

		rSolid = new Rect(309, 329, 144, 29, true);
		solidRects.addElement(rSolid);

		rSolid = new Rect(255, 345, 71, 30, true);
		solidRects.addElement(rSolid);

		rSolid = new Rect(455, 5, 73, 94, true);
		solidRects.addElement(rSolid);

		rSolid = new Rect(233, 824, 87, 50, true);

		solidRects.addElement(rSolid);

		// background fills

		Rect rBack = new Rect(0, 0, 292, 96, false);
		// color holds the 0xRRGGBB fill colour. Fills are drawn in list order, so later rects
		// cover earlier ones where they overlap.
		rBack.color = 0x00B74783;
		backRects.addElement(rBack);

		rBack = new Rect(290, 0, 238, 106, false);
		rBack.color = 0x00635D8D;
		backRects.addElement(rBack);

		rBack = new Rect(0, 224, 522, 192, false);
		rBack.color = 0x00C14F7F; 
		backRects.addElement(rBack);

		rBack = new Rect(0, 92, 288, 118, false);
		rBack.color = 0x002F496D;
		backRects.addElement(rBack);

		rBack = new Rect(290, 96, 230, 118, false);
		rBack.color = 0x003B5880;
		backRects.addElement(rBack);
		 
	}

	private void initObjects() {

		Rect rFurniture;

		// For indices other than 0 and 2, the width and height given here are replaced by the
		// frame size in the loop below.
		rFurniture = new Rect(456, -30, 496, 192, true);
		rFurniture.index = 0;
		objects.addElement(rFurniture);

		rFurniture = new Rect(80, 128, 496, 192, true);
		rFurniture.index = 0;
		objects.addElement(rFurniture);

		rFurniture = new Rect(64, 128, 16, 80, true);
		rFurniture.index = 2;
		rFurniture.width = 16;
		rFurniture.height = 80;
		objects.addElement(rFurniture);

		rFurniture = new Rect(224, 128, 16, 80, true);
		rFurniture.index = 2;
		rFurniture.width = 16;
		rFurniture.height = 80;
		objects.addElement(rFurniture);

		rFurniture = new Rect(378, 318, 496, 192, true);
		rFurniture.index = 1;
		objects.addElement(rFurniture);

		rFurniture = new Rect(306, 317, 496, 192, true);
		rFurniture.index = 1;
		objects.addElement(rFurniture);

		rFurniture = new Rect(250, 338, 496, 192, true);
		rFurniture.index = 1;
		objects.addElement(rFurniture);

		rFurniture = new Rect(-10, 403, 496, 192, true);
		rFurniture.index = 1;
		objects.addElement(rFurniture);

		rFurniture = new Rect(46, 405, 496, 192, true);
		rFurniture.index = 1;
		objects.addElement(rFurniture);

		rFurniture = new Rect(233, 824, 87, 50, true);
		objects.addElement(rFurniture);

		// take the size of sprite-based objects from their frame
		for (int i = 0; i < objects.size(); i++) {
			Rect r;
			if ((r = (Rect) objects.elementAt(i)).index > 0 && r.index != 2) {
				r.width = furnitureSprites.frames[ r.index].getWidth();
				r.height = furnitureSprites.frames[ r.index].getHeight();
			}
		}
		 
	}

	//----------------------------------------------------------------------------------

	public final void buildTileData() {
		
 

		GameResources.loadTileMap( "tilemap");
 
		// Non-empty cells are counted first so tileData is sized exactly.
		int activeTiles = 0;
		for (int i = 0; i < tiles.length; i++) {
			if (tiles[i] != 0) {
				activeTiles++;
			}
		}

		// triples of (tile, x, y) for every non-empty cell
		int out = 0;
		tileData = new short[activeTiles * 3];
		for (int i = 0; i < tileRows; i++) {
			for (int j = 0; j < tileCols; j++) {
				if (tiles[i * tileCols + j] != 0) {
					tileData[out] = (short) tiles[i * tileCols + j];
					// Example: tile 3 at row 2, column 5 is stored as 3, 40, 16.
					tileData[out + 1] = (short) (j * 8);
					tileData[out + 2] = (short) (i * 8); 
					out += 3;
				}
			}
		}
	}

	//----------------------------------------------------------------------------------

	public final void prepare() {
		// Running a second time would append the strip frame again, so later calls return here.
		if (tileImage != null) {
			return;
		}
	 	
		// The translate maps map pixels x 32 to 39 and y 64 to 103 onto this 8 by 40 image.
		// Drawing every tile with buffer true therefore copies just that area, which becomes a new
		// last furniture frame.
		tileImage = Image.createImage(8, 40);
 
		tileGraphics = tileImage.getGraphics(); 
		tileGraphics.translate( -32 ,  - 64);
		drawTiles(tileGraphics, true);
  
		// append the rendered tile strip as an color furniture frame
		Image[] sFrames = new Image[furnitureSprites.frameCount + 1];
		// Assumes frameCount equals frames.length. The rendered strip becomes the last furniture
		// frame.
		System.arraycopy(furnitureSprites.frames, 0, sFrames, 0, furnitureSprites.frames.length);
		furnitureSprites.frameCount++;
		furnitureSprites.frames = sFrames;
		furnitureSprites.frames[furnitureSprites.frameCount - 1] = tileImage;
		  
		initObjects();
		backRects.trimToSize();
		objects.trimToSize();
		solidRects.trimToSize();
		  
		System.gc();
	}

	//----------------------------------------------------------------------------------

	private void drawTiles(Graphics g, boolean buffer) {
		 

		// Moving left back 8 px while widening by 8 px keeps the right edge. Tiles starting up to
		// 8 px left of the view still pass culling. Both are undone below.
		camera.left -= 8;
		camera.width += 8;
		for (int i = 0; i < tileData.length; i += 3) {
			tileBox.left = tileData[i + 1];
			tileBox.top = tileData[i + 2];

			// In buffer mode every tile is drawn regardless of the camera.
			if (tileBox.intersects(camera) || buffer) {
				if (buffer) {
					g.setClip( tileBox.left, tileBox.top, 8, 8);
					// (t - 1) << 3 shifts the strip left to tile t's column. For example, t = 3
					// draws the strip 16 px left of the cell, and the 8 px clip shows that column
					// only.
					g.drawImage( tileSprites.frames[ 0],  tileBox.left - (tileData[i] - 1 << 3), tileBox.top, 0);
				}else {
					g.setClip( tileBox.left - cameraX, tileBox.top - cameraY, 8, 8);
					g.drawImage( tileSprites.frames[ 0],  tileBox.left - (tileData[i] - 1 << 3) - cameraX, tileBox.top - cameraY, 0);
				}  
			}
		}
		camera.left += 8;
		camera.width -= 8;

		g.setClip( 0, 0, PowerBabe.screenWidth, PowerBabe.screenHeight);
	}

	//----------------------------------------------------------------------------------

	public final void followCamera() {

		// Moves one sixth of the remaining distance per call. A 60 px gap closes by 10, then 8,
		// and so on. Integer division stops movement once the gap is under 6 px.
		int diffX = (dragX - cameraX) / 6;
		int diffY = (dragY - cameraY) / 6;

		cameraX += diffX;
		cameraY += diffY;

		// Only the bottom edge is clamped here; the other edges rely on setDragTarget.
		if (cameraY + camera.height > mapHeight) {
			cameraY -= (cameraY + camera.height - mapHeight);
		}
		
		camera.left = cameraX;
		camera.top = cameraY;

		// Layers are reassigned after every move because drawLayer resets them while drawing.
		updateLayers();
		 
	}

	//----------------------------------------------------------------------------------

	public final void render(Graphics g) {
 
		for (int i = 0; i < backRects.size(); i++) {
			tmpRect = (Rect) backRects.elementAt(i);
			if (tmpRect.intersects(camera)) { 
				g.setColor(tmpRect.color);
				g.fillRect(tmpRect.left - cameraX, tmpRect.top - cameraY, tmpRect.width, tmpRect.height);
			}
		}
		 
		drawTiles(g, false);
		 
		for (int i = 0; i < objects.size(); i++) {
			tmpRect = (Rect) objects.elementAt(i);
			if (tmpRect.intersectsOrigin(camera)) {
				furnitureSprites.frame = tmpRect.index;
				furnitureSprites.setPosition( tmpRect.baseLeft - cameraX, tmpRect.baseTop - cameraY);
				furnitureSprites.draw(g);
				// Object index 0 is drawn twice. The second copy sits one frame-0 width to the
				// right, mirrored with transform 2, and the reset to 0 keeps later objects
				// unmirrored.
				if (tmpRect.index == 0) {
					// draw the mirrored right half
					furnitureSprites.setPosition( furnitureSprites.x +  furnitureSprites.frames[0] .getWidth(),  furnitureSprites.y);
					furnitureSprites.transform = 2;
					furnitureSprites.draw(g);
					furnitureSprites.transform = 0;
				}
			}
			// Runs for every object, visible or not, so actors assigned to layer i are drawn after
			// object i.
			drawLayer(g, i);
			 
		}

		  
	}

	//----------------------------------------------------------------------------------

	private static void drawLayer(Graphics g, int index) {
		Character chr;
		// Resets each drawn actor to -1 so updateLayers can assign it again. render only calls
		// this for indices 0 and up, so an actor left at -1 is not drawn here.
		for (int j = PowerBabe.world.actors.size() - 1; j >= 0; j--) {
			if ((chr = (Character) PowerBabe.world.actors.elementAt(j)).spriteIndex == index) {
				chr.draw(g);
				chr.spriteIndex = -1;
			}
		}
	}

	//----------------------------------------------------------------------------------

	public final void setDragTarget(int point_x, int point_y) {

		 

		// The target is the point minus the margin, clamped near both edges. For example, with a
		// margin of 88, a map width of 264 and a camera width of 176, any point past 176 gives
		// dragX 88.
		dragX = point_x - cameraMarginX;
		dragY = point_y - cameraMarginY;

		if (point_x < cameraMarginX) {
			dragX = 0;
		} else if (point_x > mapWidth - cameraMarginX) {
			dragX = mapWidth - camera.width;
		}

		if (point_y < cameraMarginY) {
			dragY = 0;
		} else if (point_y > mapHeight - cameraMarginY) {
			dragY = mapHeight - camera.height;
		}
	}

	//----------------------------------------------------------------------------------

	public final void updateLayers() {
		for (int i = 0; i < objects.size(); i++) {
			Rect obj = (Rect) objects.elementAt(i);
			for (int j = 0; j < PowerBabe.world.actors.size(); j++) {
				Character ac = (Character) (PowerBabe.world.actors.elementAt(j));
				// Objects are checked in list order, and the first one whose top is at or below
				// the actor gives the actor i - 1, placing it after object i - 1. Index 0 yields
				// -1, so such actors keep checking later objects.
				if (ac.spriteIndex == -1 && ac.posY <= obj.top) {
					ac.spriteIndex = i - 1;
				}
			}
		}
	}

}
