import java.util.Vector;

/**
 * Loads short sequences (data resources of big-endian shorts), at once or queued for later.
 */
public final class Loader
{
	// Queued loads: the target array, the slot in it and the resource id.
	private static Vector queue = new Vector ();
	
	public static void init ()
	{
		queue.removeAllElements ();
	}
	
	// With defer, the slots are filled later by loadNext, in the order they were queued.
	public static short[][] loadSequences ( int[] ids, boolean defer )
	{
		short[][] sequences = new short[ids.length][];
		
		for ( int i = 0; i < ids.length; i++ )
		{
			if ( defer )
			{
				queue.addElement ( new Object[] { sequences, new Integer ( i ), new Integer ( ids[i] ) } );
			}
			else
			{
				sequences[i] = loadSequence ( ids[i] );
			}
		}
		
		return sequences;
	}
	
	public static int pendingCount ()
	{
		return queue.size ();
	}
	
	public static void loadNext ()
	{
		if ( queue.isEmpty () )
		{
			return;
		}
		
		Object[] entry = (Object[])queue.elementAt ( 0 );
		
		queue.removeElementAt ( 0 );
		
		( (short[][])entry[0] )[( (Integer)entry[1] ).intValue ()] = loadSequence ( ( (Integer)entry[2] ).intValue () );
	}
	
	private static short[] loadSequence ( int id )
	{
		byte[] data = Engine.loadResource ( id );
		short[] sequence = new short[data.length >> 1];
		
		for ( int i = 0; i < sequence.length; i++ )
		{
			sequence[i] = (short)( ( data[i << 1] << 8 ) | ( data[( i << 1 ) + 1] & 0xFF ) );
		}
		
		return sequence;
	}
}
