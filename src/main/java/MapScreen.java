import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * STUB (to be written): the route map.
 */
public final class MapScreen
{
	public GameModel model;
	public int previousState;
	public boolean firstUpdate = true;
	public Menu overlay;
	public int pendingCommand = -1;
	public boolean commandPending;
	public boolean showingMessage;
	public MessageBox messageBox;
	public int scrollX, scrollY, scrollTime, targetX, targetY;
	public int blinkTime, blinkPeriod = 300;
	public boolean blinkOn;
	public int mapIndex;
	public int tileWidth, tileHeight, tilesPerRow;
	public Image[] tiles;
	public short[][] nodes;
	public short[][] edges;
	public short[][][] routes;
	public byte[] routeData;
	public Image flagImage, coinImage, upArrowImage, downArrowImage, leftArrowImage, rightArrowImage, legendImage;
	public Image[] iconImages;
	public String[] routeNames;
	public String[] routeTexts;
	public int iconHeight;
	public int bonus;
	
	public MapScreen ( GameModel model )
	{
		this.model = model;
	}
	
	public void setMap ( int index ) { mapIndex = index; }
	public void resetCommand () { pendingCommand = -1; commandPending = false; }
	public boolean isComplete () { return false; }
	public int getViewBound ( int map, int which ) { return 0; }
	public short[] getRoute ( int map, int route ) { return routes[map][route]; }
	public boolean isSegmentOpen ( int map, int route, int segment ) { return false; }
	public static void drawThickLine ( Graphics g, int x1, int y1, int x2, int y2 ) { }
	public void drawNode ( Graphics g, int x, int y, int kind ) { }
	public void drawValue ( Graphics g, int value, int y ) { }
	public boolean hasHint () { return false; }
	public void keyPressed ( int code, int kind ) { }
}
