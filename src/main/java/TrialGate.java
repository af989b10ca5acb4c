import javax.microedition.lcdui.Image;

/**
 * Gates play by launch count and offers a link. state selects the menu shown.
 */
public final class TrialGate implements Runnable
{
	// Behaviour states
	public static final int DELAY = 0;
	public static final int ENCOURAGE = 1;
	public static final int PRIVILEGE = 2;
	
	// Internal state
	private Panel[] menus;
	
	int state = DELAY;
	
	Panel current;
	
	private String link;
	
	int delay;
	int timeoutMs;
	
	boolean pending;
	
	// Launch count data
	private int count;
	private int maxCount;
	
	// Link information
	private boolean linkAllowed;
	
	boolean hasLink;
	
	boolean exit;
	
	public TrialGate()
	{
		// Property 10 is the link. The value "nolink" keeps hasLink true but hides the link
		// action.
		link = Resources.getProperty ( 10 );
		
		// Check link and link mode, check count
		
		hasLink = link != null;
		
		linkAllowed = !"nolink".equals ( link );
		
		String data;
		
		if ( ( data = Resources.getProperty ( 11 ) ) != null )
		{
			// Seconds to milliseconds; for example, "30" gives 30000. A non-numeric value throws
			// NumberFormatException.
			timeoutMs = ( Integer.parseInt ( data ) * 1000 );
		}
		
		// Count launches against the allowed maximum

		if ( ( data = Resources.getProperty ( 12 ) ) != null )
		{
			// A maxCount of 0 turns launch counting off.
			maxCount = Integer.parseInt ( data );
			
			if ( maxCount != 0 )
			{
				byte[] countData;
			
				if ( ( countData = Resources.loadRecord ( "pc" ) ) != null )
				{
					// The count is kept in one signed byte and rises by one each time this gate is
					// constructed, so it wraps after 127.
					count = countData[0];
				}
				else
				{
					countData = new byte[1];
				}

				countData[0] = (byte)++count;
				
				Resources.saveRecord ( "pc", countData, 1 );
				
				// Trigger block if necessary
				
				if ( count > maxCount )
				{
					// Launches beyond maxCount start in ENCOURAGE.
					state = ENCOURAGE;
				}
			}
		}
	}
	
	public final boolean handleCommand ( int cmd )
	{
		if ( !hasLink )
		{
			return false;
		}
		
		// Command 2 resets input and returns to the menu that matches the launch count. Command 4
		// switches to PRIVILEGE.
		if ( cmd == 2 )
		{
			Resources.resetInput ();
			
			// Reactivate menu
			
			if ( count > maxCount )
			{
				state = ENCOURAGE;
			}
			else
			{
				state = DELAY;
			}
			
			return true;
		}
		
		if ( cmd == 4 )
		{
			pending = false;
			
			state = PRIVILEGE;
			
			return true;
		}
		
		return false;
	}
	
	public final int update ( int elapsedTime )
	{
		// Returns 2 when there is no link, 4 when play may continue, and 0 otherwise.
		if ( !hasLink )
		{
			return 2;
		}
		
		if ( exit )
		{
			return 0;
		}
		
		int returnCode = 0;
		
		if ( menus == null )
		{
			buildMenus ();
		}
		
		// The first call for a state activates its menu; later calls update it.
		if ( current != null && current == menus[state] )
		{
			// Check return code
			
			int[] code;
			
			// Action 1 or 5 lets play continue, 24 opens the link and exits, 6 exits.
			if ( ( code = current.update ( elapsedTime ) ) != null )
			{
				if ( code[1] == 1 )
				{
					pending = true;
					
					returnCode = 4;
				}
				else if ( code[1] == 24 )
				{
					Engine.openLink ( link );
					
					exit = true;
				}
				else if ( code[1] == 5 )
				{
					pending = true;
					
					returnCode = 4;
				}
				else if ( code[1] == 6 )
				{
					exit = true;
				}
			}
		}
		else
		{
			current = menus[state];
			
			current.activate ();
		}
		
		// Dropping the menus makes the next call rebuild them from the current counts.
		if ( returnCode != 0 )
		{
			state = DELAY;
			
			Resources.collectGarbage ();
			
			current = null;
			menus = null;
		}

		// Check exit flag to determine behaviour
		
		if ( exit )
		{
			try
			{
				Engine.midlet.destroyApp ( false );
			}
			catch ( Exception ex )
			{
			}
		}
		
		return returnCode;
	}
	
	public final void run ()
	{
	}
	
	public final void buildMenus ()
	{
		String title = Resources.getString ( 216 );

		String notice = null;
		String encourageText = null;
		String privilegeText = null;
		
		if ( maxCount > 0 )
		{
			// Remaining launches are maxCount - count + 1; for example, maxCount 5 and count 3
			// give 3.
			title += "\\n" + Resources.format ( Resources.getString ( 217 ), new String[] {
					"" + ( ( maxCount - count ) + 1 )
			} );
			
			if ( count > maxCount )
			{
				notice = Resources.getString ( 218 );
			}
			else
			{
				notice = Resources.getString ( 219 );
			}
		}
		else
		{
			notice = Resources.getString ( 219 );
		}
		
		if ( linkAllowed )
		{
			// Registers action 24 so the link entries below can resolve it.
			Resources.registerAction ( 24, 220, null, 0 );
			
			encourageText = notice + "\\n" + Resources.getString ( 221 );
			privilegeText = Resources.getString ( 222 );
		}
		else
		{
			privilegeText = Resources.getString ( 223 );
			
			encourageText = notice + "\\n" + privilegeText;
		}
		
		menus = new Panel[3];
		
		String back = Resources.getString ( 224 );
		
		menus[DELAY] = new Panel ();

		menus[DELAY].init ( 1, 2, 0 );
		menus[DELAY].addLabel ( back, (Image)null, 1 );
		menus[DELAY].addText ( 1, 1, title, null, 0 );

		menus[DELAY].actions[0] = 1;

		menus[DELAY].layout ( Resources.screenWidth (), Resources.screenHeight (), false );

		menus[ENCOURAGE] = new Panel ();
		
		menus[ENCOURAGE].init ( 1, 2, 0 );
		menus[ENCOURAGE].addLabel ( back, (Image)null, 1 );
		menus[ENCOURAGE].addText ( 1, 1, encourageText, null, 0 );
		
		if ( linkAllowed )
		{
			menus[ENCOURAGE].actions[0] = 24;
		}
		
		menus[ENCOURAGE].actions[1] = 6;

		menus[ENCOURAGE].layout ( Resources.screenWidth (), Resources.screenHeight (), false );

		menus[PRIVILEGE] = new Panel ();
		
		menus[PRIVILEGE].init ( 1, 2, 0 );
		menus[PRIVILEGE].addLabel ( back, (Image)null, 1 );
		menus[PRIVILEGE].addText ( 1, 1, privilegeText, null, 0 );

		if ( linkAllowed )
		{
			menus[PRIVILEGE].actions[0] = 24;
		}
		
		// Past the limit the second action exits; otherwise it continues with action 5.
		if ( count > maxCount )
		{
			menus[PRIVILEGE].actions[1] = 6;
		}
		else
		{
			menus[PRIVILEGE].actions[1] = 5;
		}
		
		menus[PRIVILEGE].layout ( Resources.screenWidth (), Resources.screenHeight (), false );
	}
	
	public final String getUrl ()
	{
		if ( !hasLink )
		{
			return null;
		}
		else
		{
			return Resources.getString ( 41 );
		}
	}
}
