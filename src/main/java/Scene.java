import javax.microedition.lcdui.Image;

/**
 * The scene table and the state of moving between its scenes. Indices below panelCount are
 * panels (built from panel records), the next viewCount are views (each with its next scene),
 * and the rest are branches (two targets each).
 *
 * Table layout (all numbers big-endian): short scene count, short panelCount, short viewCount,
 * short first scene, a type byte per scene (-1 none), an int offset per panel into the panel
 * data (-1 no record), int panel data length, the panel data, a short next scene per view, then
 * two short targets per branch.
 */
public final class Scene
{
	public GameScreen controller;
	
	public byte[] sceneTypes;
	
	public int panelCount;
	public int viewCount;
	public int viewOffset;
	public int branchOffset;
	
	public byte[] panelData;
	public int[] panelOffsets;
	
	public Menu[] panels;
	public short[][] buttonTargets;
	public byte[] selections;
	
	public short[][] views;
	public short[][] branches;
	
	public Menu currentPanel;
	public short[] currentView;
	public short[] currentBranch;
	
	public int currentIndex = -1;
	public int nextIndex = -1;
	
	public short[] history = new short[32];
	public int historyIndex;
	
	public boolean resetSelection;
	public boolean nonSelectable;
	
	// Loading state of a scene change
	public boolean loading;
	public boolean drainingLoader;
	public int step;
	public int totalSteps;
	public int typeSteps;
	public int sceneSteps;
	public short[] pendingPanels;
	public int frameDelay;
	
	private byte[] data;
	private int viewDataOffset;
	
	public Scene ( int resourceId, GameScreen controller )
	{
		this.controller = controller;
		
		data = Engine.loadResource ( resourceId );
		
		int count = readShort ( data, 0 );
		
		panelCount = readShort ( data, 2 );
		viewCount = readShort ( data, 4 );
		nextIndex = readShort ( data, 6 );
		
		viewOffset = panelCount;
		branchOffset = panelCount + viewCount;
		
		sceneTypes = new byte[count];
		System.arraycopy ( data, 8, sceneTypes, 0, count );
		
		int i = 8 + count;
		
		panelOffsets = new int[panelCount];
		
		for ( int j = 0; j < panelCount; j++, i += 4 )
		{
			panelOffsets[j] = readInt ( data, i );
		}
		
		panelData = new byte[readInt ( data, i )];
		System.arraycopy ( data, i + 4, panelData, 0, panelData.length );
		
		viewDataOffset = i + 4 + panelData.length;
		
		panels = new Menu[panelCount];
		buttonTargets = new short[panelCount][];
		selections = new byte[panelCount];
		views = new short[viewCount][];
		branches = new short[count - branchOffset][];
	}
	
	public boolean hasPanel ( int index )
	{
		return index < panelCount && panelOffsets[index] != -1;
	}
	
	public void releasePanel ( int index )
	{
		panels[index] = null;
		buttonTargets[index] = null;
	}
	
	public void createView ( int index )
	{
		views[index - viewOffset] = new short[] { (short)readShort ( data, viewDataOffset + ( index - viewOffset ) * 2 ) };
	}
	
	public void createBranch ( int index )
	{
		int i = viewDataOffset + viewCount * 2 + ( index - branchOffset ) * 4;
		
		branches[index - branchOffset] = new short[] { (short)readShort ( data, i ), (short)readShort ( data, i + 2 ) };
	}
	
	// -1 stays, -2 goes to the current view's next scene, -3 goes back through the history and
	// 0 and up go to that scene. Forward moves record the scene left, branches aside.
	public void goTo ( int target )
	{
		if ( target == -1 )
		{
			return;
		}
		
		if ( target == -3 )
		{
			if ( historyIndex > 0 )
			{
				nextIndex = history[historyIndex - 1];
			}
			
			return;
		}
		
		if ( target == -2 )
		{
			if ( currentView == null )
			{
				return;
			}
			
			target = currentView[0];
		}
		
		if ( currentIndex != -1 && currentIndex < branchOffset )
		{
			if ( historyIndex == history.length )
			{
				System.arraycopy ( history, 1, history, 0, --historyIndex );
			}
			
			history[historyIndex++] = (short)currentIndex;
		}
		
		nextIndex = target;
	}
	
	// The load percentage while a scene change loads, -1 otherwise.
	public int getStatus ()
	{
		if ( !loading )
		{
			return -1;
		}
		
		return totalSteps == 0 ? 100 : step * 100 / totalSteps;
	}
	
	// Reads count graphics: a kind byte (0 none, 1 that many image ids, 2 three sequence ids
	// for a sprite whose sequences load with the loader queue), then the ids as ints.
	// images[0] and sprites[0] receive the result; returns the offset after the graphics.
	public static int readGraphics ( byte[] data, int offset, int count, Image[][] images, Sprite[] sprites )
	{
		images[0] = null;
		sprites[0] = null;
		
		byte kind = data[offset++];
		
		if ( kind == 1 )
		{
			images[0] = new Image[count];
			
			for ( int i = 0; i < count; i++, offset += 4 )
			{
				images[0][i] = Engine.loadImage ( readInt ( data, offset ) );
			}
		}
		else if ( kind == 2 )
		{
			int[] ids = new int[3];
			
			for ( int i = 0; i < 3; i++, offset += 4 )
			{
				ids[i] = readInt ( data, offset );
			}
			
			sprites[0] = new Sprite ( Loader.loadSequences ( ids, true ) );
		}
		
		return offset;
	}
	
	private static int readShort ( byte[] data, int i )
	{
		return (short)( ( data[i] << 8 ) | ( data[i + 1] & 0xFF ) );
	}
	
	private static int readInt ( byte[] data, int i )
	{
		return ( ( data[i] & 0xFF ) << 24 ) | ( ( data[i + 1] & 0xFF ) << 16 ) | ( ( data[i + 2] & 0xFF ) << 8 ) | ( data[i + 3] & 0xFF );
	}
}
