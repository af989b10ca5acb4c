/*
 * Gates the game behind a launch counter and a configured link, showing one of three menus chosen
 * by state. The constructor reads config values 10 to 12, counts this launch in the "pc" record
 * and starts in ENCOURAGE once the count exceeds the maximum. update builds the menus on first use
 * and runs the menu for the current state. It maps that menu's codes to a return value of 4, to
 * opening the link, or to quitting, while handleCommand switches the state from outside. Without a
 * link, update returns 2 and commands are refused.
 */
import javax.microedition.lcdui.Image;

public final class TrialGate implements Runnable
{
	// Behaviour states
	public static final int DELAY = 0;
	public static final int ENCOURAGE = 1;
	public static final int PRIVILEGE = 2;
	
	// Internal state
	private Menu[] menus;
	
	int state = DELAY;
	
	/**
	 * The menu last reset; when it differs from menus[state], update spends one call switching and
	 * resetting it rather than updating it.
	 */
	Menu current;
	
	private String link;
	
	int delay;
	/**
	 * Config value 11 in seconds times 1000; it stays 0 when the value is absent.
	 */
	int timeoutMs;
	
	boolean pending;
	
	// Launch count data
	private int count;
	/**
	 * When this is zero or absent, launches are not counted and count stays 0.
	 */
	private int maxCount;
	
	// Link information
	private boolean linkAllowed;
	
	boolean hasLink;
	
	boolean exit;
	
	public TrialGate()
	{
		link = Engine.getConfigValue ( 10 );
		
		// Check link and link mode, check count
		
		hasLink = link != null;
		
		linkAllowed = !"nolink".equals ( link );
		
		String data;
		
		if ( ( data = Engine.getConfigValue ( 11 ) ) != null )
		{
			// Example: "30" gives 30000.
			timeoutMs = ( Integer.parseInt ( data ) * 1000 );
		}
		
		// Count launches against the allowed maximum

		if ( ( data = Engine.getConfigValue ( 12 ) ) != null )
		{
			maxCount = Integer.parseInt ( data );
			
			if ( maxCount != 0 )
			{
				byte[] countData;
			
				if ( ( countData = Engine.loadRecord ( "pc" ) ) != null )
				{
					// Only one byte is kept, so the count is stored as a signed byte and wraps
					// after 127.
					count = countData[0];
				}
				else
				{
					countData = new byte[1];
				}

				// Incremented and saved on every construction, before the comparison; with
				// maxCount 3, the fourth launch stores 4 and starts in ENCOURAGE.
				countData[0] = (byte)++count;
				
				Engine.saveRecord ( "pc", countData, 1 );
				
				// Trigger block if necessary
				
				if ( count > maxCount )
				{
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
		
		// Command 2 resets input and returns to ENCOURAGE or DELAY by the same count test the
		// constructor uses.
		if ( cmd == 2 )
		{
			Engine.resetInput ();
			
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
		
		// Command 4 clears pending and switches to the PRIVILEGE menu.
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
		
		// The current menu only takes input once it matches the state; after a state change, the
		// new menu is swapped in on the next call.
		if ( current != null && current == menus[state] )
		{
			// Check return code
			
			int[] code;
			
			if ( ( code = current.update ( elapsedTime ) ) != null )
			{
				// Codes 1 and 5 both mark a request pending and return 4; 24 opens the link and
				// quits; 6 quits.
				if ( code[1] == 1 )
				{
					pending = true;
					
					returnCode = 4;
				}
				else if ( code[1] == 24 )
				{
					GameCanvas.openUrl ( link );
					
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
			
			current.reset ();
		}
		
		// A non-zero return resets the state to DELAY and drops the menus, so the next call
		// rebuilds them with fresh counts.
		if ( returnCode != 0 )
		{
			state = DELAY;
			
			Engine.collectGarbage ();
			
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
		String title = Engine.getString ( 216 );

		String notice = null;
		String encourageText = null;
		String privilegeText = null;
		
		if ( maxCount > 0 )
		{
			// Remaining launches are maxCount - count + 1; with maxCount 5 and count 3, this shows
			// 3.
			title += "\\n" + Engine.format ( Engine.getString ( 217 ), new String[] {
					"" + ( ( maxCount - count ) + 1 )
			} );
			
			if ( count > maxCount )
			{
				notice = Engine.getString ( 218 );
			}
			else
			{
				notice = Engine.getString ( 219 );
			}
		}
		else
		{
			notice = Engine.getString ( 219 );
		}
		
		if ( linkAllowed )
		{
			// Action 24 is registered only when the link may be followed, matching the slots below
			// that attach it to ENCOURAGE and PRIVILEGE.
			Engine.registerAction ( 24, 220, null, 0 );
			
			encourageText = notice + "\\n" + Engine.getString ( 221 );
			privilegeText = Engine.getString ( 222 );
		}
		else
		{
			privilegeText = Engine.getString ( 223 );
			
			encourageText = notice + "\\n" + privilegeText;
		}
		
		menus = new Menu[3];
		
		String back = Engine.getString ( 224 );
		
		menus[DELAY] = new Menu ();

		menus[DELAY].setItem ( 1, 2, 0 );
		menus[DELAY].addImageItem ( back, (Image)null, 1 );
		menus[DELAY].addItem ( 1, 1, title, null, 0 );

		// Slot codes are what update reads back: 1 and 5 return 4, 24 opens the link, and 6 quits.
		menus[DELAY].slots[0] = 1;

		menus[DELAY].layout ( Engine.getWidth (), Engine.getHeight (), false );

		menus[ENCOURAGE] = new Menu ();
		
		menus[ENCOURAGE].setItem ( 1, 2, 0 );
		menus[ENCOURAGE].addImageItem ( back, (Image)null, 1 );
		menus[ENCOURAGE].addItem ( 1, 1, encourageText, null, 0 );
		
		if ( linkAllowed )
		{
			menus[ENCOURAGE].slots[0] = 24;
		}
		
		menus[ENCOURAGE].slots[1] = 6;

		menus[ENCOURAGE].layout ( Engine.getWidth (), Engine.getHeight (), false );

		menus[PRIVILEGE] = new Menu ();
		
		menus[PRIVILEGE].setItem ( 1, 2, 0 );
		menus[PRIVILEGE].addImageItem ( back, (Image)null, 1 );
		menus[PRIVILEGE].addItem ( 1, 1, privilegeText, null, 0 );

		if ( linkAllowed )
		{
			menus[PRIVILEGE].slots[0] = 24;
		}
		
		// Past the limit, PRIVILEGE offers quitting; otherwise code 5 makes update return 4.
		if ( count > maxCount )
		{
			menus[PRIVILEGE].slots[1] = 6;
		}
		else
		{
			menus[PRIVILEGE].slots[1] = 5;
		}
		
		menus[PRIVILEGE].layout ( Engine.getWidth (), Engine.getHeight (), false );
	}
	
	public final String getUrl ()
	{
		if ( !hasLink )
		{
			return null;
		}
		else
		{
			// Returns string 41 rather than the configured link.
			return Engine.getString ( 41 );
		}
	}
}
