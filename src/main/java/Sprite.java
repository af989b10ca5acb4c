import javax.microedition.lcdui.Graphics;

/**
 * A frame animation from three sequences: frame widths, frame heights and frame times in ms.
 * A frame is drawn as a filled rounded box in the graphics' current colour.
 */
public final class Sprite
{
	private final short[][] sequences;
	
	private int frame;
	private int time;
	private boolean loop;
	
	public Sprite ( short[][] sequences )
	{
		this.sequences = sequences;
	}
	
	// False until a queued load has filled all three sequences
	public boolean isLoaded ()
	{
		return sequences[2] != null;
	}
	
	public int frameCount ()
	{
		return sequences[0].length;
	}
	
	// A time of -1 starts the frame from its beginning; loop makes the last frame wrap to 0.
	public void setFrame ( int index, int time, boolean loop )
	{
		frame = index;
		this.time = Math.max ( 0, time );
		this.loop = loop;
	}
	
	public void update ( int elapsedTime )
	{
		time += elapsedTime;
		
		while ( sequences[2][frame] > 0 && time >= sequences[2][frame] )
		{
			time -= sequences[2][frame];
			
			if ( frame + 1 < frameCount () )
			{
				frame++;
			}
			else if ( loop )
			{
				frame = 0;
			}
			else
			{
				time = 0;
				
				break;
			}
		}
	}
	
	public int frameHeight ()
	{
		return sequences[1][frame];
	}
	
	public int getWidth ()
	{
		return sequences[0][frame];
	}
	
	public void paint ( Graphics g, int x, int y )
	{
		g.fillRoundRect ( x, y, getWidth (), frameHeight (), 6, 6 );
	}
}
