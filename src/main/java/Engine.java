/*
 * Serves the MIDlet's shared services as static state behind one running instance. The first
 * startApp loads the string and config tables from "id=text" resource files and builds the canvas,
 * whose thread then drives the abstract frame, paint and input methods a subclass supplies.
 * Resources, images and MIDI music are read by numeric id from /res, and progress bytes go to
 * record stores. Soft keys are two slots of action ids that the canvas draws from the action
 * table; pressSoftKey records which action was hit, kept for getLastSoftKey until resetInput
 * clears it.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet base: resources by id, the string table, numbered settings, records, music, soft
 * keys and the action table. Resource id = group << 16 | index; files live under /res.
 */
public abstract class Engine extends MIDlet
{
	/**
	 * The one running instance, set by the first startApp; GameCanvas.openUrl reaches
	 * platformRequest through it.
	 */
	public static Engine midlet;
	
	// Set while a scene changes, so the canvas keeps repainting the loading bar.
	public static boolean busy;
	
	/**
	 * Both tables are filled once in startApp, so getString and getConfigValue must not be called
	 * before it.
	 */
	private static Hashtable strings;
	private static Hashtable config;
	
	// Action id -> { text id, type } and action id -> image
	private static Hashtable actions = new Hashtable ();
	private static Hashtable actionImages = new Hashtable ();
	
	// Soft-key actions, slot 0 left and slot 1 right; -1 is none.
	static int[] softKeys = { -1, -1 };
	private static int lastSoftKey = -1;
	
	/**
	 * Ranges 0 to 3; playMusic sets the volume to soundLevel * 33, so level 3 plays at 99 and
	 * level 0 plays nothing.
	 */
	private static int soundLevel = 3;
	private static Player player;
	
	private static TrialGate trialGate;
	
	/**
	 * Guards notifyDestroyed: destroyApp runs both from the platform and from the canvas loop once
	 * it ends, and only the first call notifies.
	 */
	private static boolean destroyed;
	
	public abstract void updateFrame ( int elapsedTime );
	
	public abstract void render ( javax.microedition.lcdui.Graphics g );
	
	public abstract void handlePointer ( int code, int kind );
	
	public abstract void handleKey ( int key );
	
	protected void startApp ()
	{
		// Only the first start builds the tables and the canvas; a start after pauseApp just shows
		// the existing canvas again.
		if ( midlet == null )
		{
			midlet = this;
			
			strings = readTable ( "/strings.txt" );
			config = readTable ( "/config.txt" );
			
			trialGate = new TrialGate ();
			
			new GameCanvas ( this );
		}
		
		Display.getDisplay ( this ).setCurrent ( GameCanvas.instance );
	}
	
	protected void pauseApp ()
	{
		stopMusic ();
	}
	
	public void destroyApp ( boolean unconditional )
	{
		stopMusic ();
		
		// Ends the canvas loop, whose last step calls destroyApp(true) again.
		GameCanvas.instance.exitRequested = true;
		
		if ( !destroyed )
		{
			destroyed = true;
			
			notifyDestroyed ();
		}
	}
	
	// Called once the start-up load is done; its time is not counted as one frame.
	public static void startGame ()
	{
		clearSoftKeys ();
		
		GameCanvas.instance.resume ();
	}
	
	public static TrialGate getTrialGate ()
	{
		return trialGate;
	}
	
	public static int getWidth ()
	{
		return GameCanvas.instance.getWidth ();
	}
	
	public static int getHeight ()
	{
		return GameCanvas.instance.getHeight ();
	}
	
	// Reads "id=text" lines; the two characters \n stay as they are for the text boxes to break.
	private static Hashtable readTable ( String name )
	{
		Hashtable table = new Hashtable ();
		
		try
		{
			// A missing resource or a non-numeric key throws here or below, and the catch returns
			// the lines read before it.
			String text = new String ( readAll ( Engine.class.getResourceAsStream ( name ) ), "UTF-8" );
			
			for ( int start = 0; start < text.length (); )
			{
				int end = text.indexOf ( '\n', start );
				
				if ( end == -1 )
				{
					end = text.length ();
				}
				
				String line = text.substring ( start, end );
				int separator = line.indexOf ( '=' );
				
				// separator > 0 needs a non-empty key, and lines starting with # are skipped. The
				// value is everything after the first =, so "7=a=b" maps 7 to "a=b".
				if ( separator > 0 && line.charAt ( 0 ) != '#' )
				{
					table.put ( Integer.valueOf ( line.substring ( 0, separator ).trim () ), line.substring ( separator + 1 ) );
				}
				
				// Steps past the newline; after the last line, end is text.length(), so start
				// passes the end and the loop stops.
				start = end + 1;
			}
		}
		catch ( Exception ex )
		{
		}
		
		return table;
	}
	
	private static byte[] readAll ( InputStream in ) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream ();
		byte[] buffer = new byte[1024];
		
		// Stops when read returns 0 or -1.
		for ( int n; ( n = in.read ( buffer ) ) > 0; )
		{
			out.write ( buffer, 0, n );
		}
		
		in.close ();
		
		return out.toByteArray ();
	}
	
	public static String getString ( int id )
	{
		String text = (String)strings.get ( new Integer ( id ) );
		
		// Missing ids read as the empty string, so callers can draw or format the result
		// unchecked.
		return text == null ? "" : text;
	}
	
	// Makes the strings first..last available; they are copied into target from offset on.
	public static void loadTexts ( int first, int last, String[] target, int offset )
	{
		// Stops at last, at the end of target, or at once when target is null; first 10, last 12,
		// offset 1 on an array of 3 fills target[1] and target[2] with strings 10 and 11.
		for ( int id = first; target != null && id <= last && offset < target.length; id++ )
		{
			target[offset++] = getString ( id );
		}
	}
	
	// Replaces {0}, {1} ... with the arguments.
	public static String format ( String text, String[] args )
	{
		for ( int i = 0; i < args.length; i++ )
		{
			// Every occurrence of each key is replaced, keys in index order: "{0} of {1}" with
			// {"2","4"} gives "2 of 4".
			String key = "{" + i + "}";
			
			for ( int at; ( at = text.indexOf ( key ) ) != -1; )
			{
				text = text.substring ( 0, at ) + args[i] + text.substring ( at + key.length () );
			}
		}
		
		return text;
	}
	
	public static String getLanguage ()
	{
		return getString ( 213 );
	}
	
	public static String getConfigValue ( int n )
	{
		// Unlike getString, an absent setting returns null.
		return (String)config.get ( new Integer ( n ) );
	}
	
	public static byte[] loadResource ( int id )
	{
		try
		{
			// The id forms the file name: group 1 index 29 is 1 << 16 | 29 = 65565, read from
			// /res/65565.bin. Any failure gives null.
			return readAll ( Engine.class.getResourceAsStream ( "/res/" + id + ".bin" ) );
		}
		catch ( Exception ex )
		{
			return null;
		}
	}
	
	public static Image loadImage ( int id )
	{
		try
		{
			return Image.createImage ( "/res/" + id + ".png" );
		}
		catch ( Exception ex )
		{
			return null;
		}
	}
	
	public static byte[] loadRecord ( String name )
	{
		try
		{
			// With false, a store that was never saved is not created and throws, which the catch
			// turns into null. Only record 1 is read.
			RecordStore store = RecordStore.openRecordStore ( name, false );
			byte[] data = store.getNumRecords () > 0 ? store.getRecord ( 1 ) : null;
			
			store.closeRecordStore ();
			
			return data;
		}
		catch ( Exception ex )
		{
			return null;
		}
	}
	
	public static void saveRecord ( String name, byte[] data, int recordId )
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore ( name, true );
			
			// A recordId that already exists is overwritten; otherwise the data is appended under
			// the store's next id, so saving record 1 into an empty store creates it.
			if ( store.getNumRecords () >= recordId )
			{
				store.setRecord ( recordId, data, 0, data.length );
			}
			else
			{
				store.addRecord ( data, 0, data.length );
			}
			
			store.closeRecordStore ();
		}
		catch ( Exception ex )
		{
		}
	}
	
	// Music: loops -1 plays forever. Level 0 is silent.
	public static void playMusic ( int id, int loops )
	{
		// Stops any current track first, so at most one player is open.
		stopMusic ();
		
		if ( soundLevel == 0 )
		{
			return;
		}
		
		try
		{
			player = Manager.createPlayer ( Engine.class.getResourceAsStream ( "/res/" + id + ".mid" ), "audio/midi" );
			player.realize ();
			player.setLoopCount ( loops );
			
			VolumeControl volume = (VolumeControl)player.getControl ( "VolumeControl" );
			
			if ( volume != null )
			{
				// Levels 1, 2 and 3 give volume 33, 66 and 99.
				volume.setLevel ( soundLevel * 33 );
			}
			
			player.start ();
		}
		catch ( Throwable ex )
		{
			// Any failure leaves no player, so stopMusic has nothing to close.
			player = null;
		}
	}
	
	public static void stopMusic ()
	{
		if ( player != null )
		{
			try
			{
				player.close ();
			}
			catch ( Throwable ex )
			{
			}
			
			player = null;
		}
	}
	
	public static void setSoundLevel ( int level )
	{
		soundLevel = level;
		
		if ( level == 0 )
		{
			// Turning sound off also stops the track already playing; other levels take effect
			// from the next playMusic.
			stopMusic ();
		}
	}
	
	public static int getSoundLevel ()
	{
		return soundLevel;
	}
	
	// Position 1 is the left soft key; the others are the right one.
	public static void setSoftKey ( int action, int position )
	{
		// GameModel.update calls setSoftKey(12, 2), which places action 12 in the right slot.
		softKeys[position == 1 ? 0 : 1] = action;
	}
	
	public static void clearSoftKeys ()
	{
		softKeys[0] = -1;
		softKeys[1] = -1;
	}
	
	public static int getLastSoftKey ()
	{
		return lastSoftKey;
	}
	
	// Records the action shown on the soft key behind the code, and returns its slot.
	static int pressSoftKey ( int code )
	{
		int index = getSoftKeyIndex ( code );
		
		if ( index != -1 )
		{
			// A code that is not a soft key leaves the last recorded action as it was.
			lastSoftKey = softKeys[index];
		}
		
		return index;
	}
	
	public static int getSoftKeyIndex ( int code )
	{
		// Key code -6 maps to slot 0 (left), -7 to slot 1 (right), and any other code to -1.
		return code == -6 ? 0 : code == -7 ? 1 : -1;
	}
	
	public static int getSoftKeyBarHeight ()
	{
		// The bar is as tall as the tile image once that is loaded, and 20 pixels before.
		return GameScreen.buttonCenter != null ? GameScreen.buttonCenter.getHeight () : 20;
	}
	
	// Arrows and fire become the keypad codes 52 left, 54 right, 50 up, 56 down and 53 fire.
	public static int translateKey ( int code )
	{
		// Keys '0' to '9' (48..57) pass unchanged, before any game-action lookup.
		if ( code >= 48 && code <= 57 )
		{
			return code;
		}
		
		try
		{
			// getGameAction may throw for a code the device does not know; that code, like one
			// with any other action, is returned unchanged.
			switch ( GameCanvas.instance.getGameAction ( code ) )
			{
				case GameCanvas.LEFT:
					return 52;
				case GameCanvas.RIGHT:
					return 54;
				case GameCanvas.UP:
					return 50;
				case GameCanvas.DOWN:
					return 56;
				case GameCanvas.FIRE:
					return 53;
			}
		}
		catch ( Exception ex )
		{
		}
		
		return code;
	}
	
	public static void registerAction ( int action, int textId, Image image, int type )
	{
		// Registering again replaces the text and type; an image is only ever added, so passing
		// null keeps one registered earlier.
		actions.put ( new Integer ( action ), new int[] { textId, type } );
		
		if ( image != null )
		{
			actionImages.put ( new Integer ( action ), image );
		}
	}
	
	// Type 2 is back; an unregistered action has type -1.
	public static int actionType ( int action )
	{
		int[] entry = (int[])actions.get ( new Integer ( action ) );
		
		return entry == null ? -1 : entry[1];
	}
	
	static String actionLabel ( int action )
	{
		int[] entry = (int[])actions.get ( new Integer ( action ) );
		
		// Null for an unregistered action, so the bar draws no label for it.
		return entry == null ? null : getString ( entry[0] );
	}
	
	static Image actionImage ( int action )
	{
		return (Image)actionImages.get ( new Integer ( action ) );
	}
	
	public static void resetInput ()
	{
		lastSoftKey = -1;
	}
	
	public static void collectGarbage ()
	{
		System.gc ();
	}
}
