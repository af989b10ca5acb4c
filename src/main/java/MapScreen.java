import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The route map of one track (scene 36): tiles, nodes, edges and six routes of six segments each,
 * read from resource 589900 + track (layout in tools/resources.py). GameScreen updates and paints
 * it; here are the map data, the keys and the drawing helpers.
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
	
	// Per route: its open segment count, then a bonus byte per segment (in tens).
	public byte[] routeData;
	public Image flagImage, coinImage, upArrowImage, downArrowImage, leftArrowImage, rightArrowImage, legendImage;
	
	// Node images by drawNode's kind: 0 on the route, 1 passed or highlighted, 2 any other node
	public Image[] iconImages;
	
	// Six per track, for all three tracks
	public String[] routeNames;
	public String[] routeTexts;
	public int iconHeight;
	
	// The selected segment's bonus, 0 for none
	public int bonus;
	
	public MapScreen ( GameModel model )
	{
		this.model = model;
		
		iconImages = new Image[3];
		
		for ( int i = 0; i < 3; i++ )
		{
			iconImages[i] = Engine.loadImage ( 65648 + i );
		}
		
		coinImage = Engine.loadImage ( 65651 );
		flagImage = Engine.loadImage ( 65652 );
		upArrowImage = Engine.loadImage ( 65653 );
		downArrowImage = Engine.loadImage ( 65654 );
		leftArrowImage = Engine.loadImage ( 65655 );
		rightArrowImage = Engine.loadImage ( 65656 );
		legendImage = Engine.loadImage ( 65657 );
		iconHeight = legendImage.getHeight ();
		
		routeNames = new String[18];
		routeTexts = new String[18];
		
		Engine.loadTexts ( 300, 317, routeNames, 0 );
		Engine.loadTexts ( 318, 335, routeTexts, 0 );
	}
	
	// Loads the map of a track. A career route that starts here opens with its briefing.
	public void setMap ( int index )
	{
		mapIndex = index;
		
		nodes = new short[3][];
		edges = new short[3][];
		routes = new short[3][][];
		
		try
		{
			DataInputStream in = new DataInputStream ( new ByteArrayInputStream ( Engine.loadResource ( 589900 + index ) ) );
			
			tilesPerRow = in.readUnsignedByte ();
			tiles = new Image[tilesPerRow * in.readUnsignedByte ()];
			tileWidth = in.readUnsignedByte ();
			tileHeight = in.readUnsignedByte ();
			
			Image[] kinds = new Image[8];
			
			for ( int i = 0; i < tiles.length; i++ )
			{
				int kind = in.readUnsignedByte ();
				
				if ( kinds[kind] == null )
				{
					kinds[kind] = Engine.loadImage ( 65640 + kind );
				}
				
				tiles[i] = kinds[kind];
			}
			
			short[] points = nodes[index] = new short[in.readUnsignedByte () * 2];
			
			for ( int i = 0; i < points.length; i++ )
			{
				points[i] = in.readShort ();
			}
			
			points = edges[index] = new short[in.readUnsignedByte () * 2];
			
			for ( int i = 0; i < points.length; i++ )
			{
				points[i] = in.readShort ();
			}
			
			routes[index] = new short[in.readUnsignedByte ()][6];
			routeData = new byte[routes[index].length * 7];
			
			for ( int r = 0; r < routes[index].length; r++ )
			{
				in.readFully ( routeData, r * 7, 7 );
				
				for ( int i = 0; i < 6; i++ )
				{
					routes[index][r][i] = in.readShort ();
				}
			}
		}
		catch ( IOException ex )
		{
		}
		
		if ( GameModel.gameMode == 6 && model.segmentIndex == 0 )
		{
			int route = model.routeIndex + index * 6;
			
			messageBox = new MessageBox ();
			messageBox.setContent ( routeNames[route], routeTexts[route], flagImage, Engine.getWidth () - 36, Engine.getHeight () - Engine.getSoftKeyBarHeight () - GameScreen.hudHeight );
			showingMessage = true;
		}
		
		focus ();
		
		scrollX = targetX;
		scrollY = targetY;
	}
	
	public void resetCommand ()
	{
		pendingCommand = -1;
		commandPending = false;
	}
	
	// In career mode: the current segment is closed, so there is no race left to run here.
	public boolean isComplete ()
	{
		return !isSegmentOpen ( mapIndex, model.routeIndex, model.segmentIndex );
	}
	
	// The visible tiles: which 0 first column, 1 first row, 2 column count, 3 row count.
	public int getViewBound ( int map, int which )
	{
		int size = which == 0 || which == 2 ? tileWidth : tileHeight;
		int count = which == 0 || which == 2 ? tilesPerRow : tiles.length / tilesPerRow;
		int first = Math.max ( 0, ( which == 0 || which == 2 ? scrollX : scrollY ) / size );
		
		if ( which < 2 )
		{
			return first;
		}
		
		return Math.min ( count - first, ( which == 2 ? Engine.getWidth () : Engine.getHeight () ) / size + 2 );
	}
	
	public short[] getRoute ( int map, int route )
	{
		return routes[map][route];
	}
	
	// A route's segments are open from the first up to its open count.
	public boolean isSegmentOpen ( int map, int route, int segment )
	{
		return segment >= 0 && segment < routeData[route * 7];
	}
	
	// A line two pixels thick, in the current colour.
	public static void drawThickLine ( Graphics g, int x1, int y1, int x2, int y2 )
	{
		g.drawLine ( x1, y1, x2, y2 );
		g.drawLine ( x1 + 1, y1, x2 + 1, y2 );
		g.drawLine ( x1, y1 + 1, x2, y2 + 1 );
		g.drawLine ( x1 + 1, y1 + 1, x2 + 1, y2 + 1 );
	}
	
	public void drawNode ( Graphics g, int x, int y, int kind )
	{
		g.drawImage ( iconImages[kind], x, y, Graphics.HCENTER | Graphics.VCENTER );
	}
	
	// The distance icon and the value beside it, at the left edge.
	public void drawValue ( Graphics g, int value, int y )
	{
		g.drawImage ( legendImage, 5, y, Graphics.TOP | Graphics.LEFT );
		GameModel.font.drawString ( g, Integer.toString ( value ), 8 + legendImage.getWidth (), y - ( iconHeight >> 2 ), Graphics.TOP | Graphics.LEFT );
	}
	
	// Up and down choose another route, outside career mode.
	public boolean hasHint ()
	{
		return GameModel.gameMode != 6 && routes[mapIndex].length > 1;
	}
	
	// Soft keys leave their action for GameScreen; the open message takes the other keys. Outside
	// career mode left and right move along the open segments (in mode 2 segment -1 is the whole
	// route) and up and down change the route.
	public void keyPressed ( int code, int kind )
	{
		if ( kind == 3 )
		{
			pendingCommand = Engine.getLastSoftKey ();
			commandPending = true;
			return;
		}
		
		if ( showingMessage )
		{
			messageBox.keyPressed ( code, kind );
			return;
		}
		
		if ( GameModel.gameMode == 6 )
		{
			return;
		}
		
		int key = Engine.translateKey ( code );
		int first = GameModel.gameMode == 2 ? -1 : 0;
		int segment = model.segmentIndex;
		
		if ( key == 54 )
		{
			segment = segment >= 5 ? 0 : segment + 1;
		}
		else if ( key == 52 )
		{
			segment = segment > first ? segment - 1 : 5;
		}
		else if ( ( key == 50 || key == 56 ) && hasHint () )
		{
			int count = routes[mapIndex].length;
			
			model.routeIndex = ( model.routeIndex + ( key == 50 ? count - 1 : 1 ) ) % count;
			model.segmentIndex = first;
			
			focus ();
			return;
		}
		
		if ( segment != model.segmentIndex && ( segment == -1 || isSegmentOpen ( mapIndex, model.routeIndex, segment ) ) )
		{
			model.segmentIndex = segment;
			
			focus ();
		}
	}
	
	// Aims the view at the selected segment (the whole route for -1) and takes its bonus.
	private void focus ()
	{
		short[] route = routes[mapIndex][model.routeIndex];
		short[] points = nodes[mapIndex];
		int segment = model.segmentIndex;
		int from = edges[mapIndex][route[Math.max ( 0, segment )] << 1] << 1;
		int to = edges[mapIndex][( route[segment < 0 ? 5 : segment] << 1 ) + 1] << 1;
		
		targetX = Math.max ( 0, Math.min ( ( points[from] + points[to] - Engine.getWidth () ) / 2, tilesPerRow * tileWidth - Engine.getWidth () ) );
		targetY = Math.max ( 0, Math.min ( ( points[from + 1] + points[to + 1] - Engine.getHeight () ) / 2, tiles.length / tilesPerRow * tileHeight - Engine.getHeight () ) );
		scrollTime = 0;
		
		bonus = segment < 0 ? 0 : ( routeData[model.routeIndex * 7 + 1 + segment] & 0xFF ) * 10;
	}
}
