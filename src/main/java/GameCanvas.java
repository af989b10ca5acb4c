/*
 * Drives the game on its own thread. The constructor makes itself the shared instance, goes full
 * screen, stamps Globals.lastTick and starts run, which about every 30 ms passes the milliseconds
 * since lastTick to the game's updateFrame and repaints only when asked. Update, paint and the
 * input callbacks all run inside synchronized(this), so the event thread and the loop never touch
 * game state at once. Each frame is drawn by the game, then topped with the soft-key bar built
 * from Engine's slots and action table.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen canvas: runs the frame loop, hands key events to the game and draws the
 * soft-key bar at the bottom of the screen.
 */
public final class GameCanvas extends Canvas implements Runnable
{
	public static GameCanvas instance;
	
	public static boolean repaintNeeded = true;
	
	public boolean exitRequested;
	
	private final Engine game;
	
	public GameCanvas ( Engine game )
	{
		instance = this;
		
		this.game = game;
		
		setFullScreenMode ( true );
		
		Globals.lastTick = System.currentTimeMillis ();
		
		new Thread ( this ).start ();
	}
	
	// Restarts the frame clock, so the time a load took is not taken as one frame.
	public void resume ()
	{
		Globals.lastTick = System.currentTimeMillis ();
	}
	
	public static boolean openUrl ( String url )
	{
		try
		{
			Engine.midlet.platformRequest ( url );
			
			return true;
		}
		catch ( Exception ex )
		{
			return false;
		}
	}
	
	public void run ()
	{
		while ( !exitRequested )
		{
			long start = System.currentTimeMillis ();
			
			// A slide-in under way is drawn to its end, whatever the scene asks for.
			boolean sliding = GameScreen.transitionOffset != 0;
			
			synchronized ( this )
			{
				game.updateFrame ( (int)( start - Globals.lastTick ) );
			}
			
			// Drawing happens only when a key, a scene change or a slide asks for it; both flags
			// are cleared before repaint, so a request made while painting is kept for the next
			// frame.
			if ( repaintNeeded || Engine.busy || sliding )
			{
				repaintNeeded = false;
				Engine.busy = false;
				
				repaint ();
				serviceRepaints ();
			}
			
			try
			{
				// Aims at 30 ms frames with at least a 5 ms sleep: a frame that took 12 ms sleeps
				// 18, and one that took 40 ms sleeps 5.
				Thread.sleep ( Math.max ( 5, 30 - ( System.currentTimeMillis () - start ) ) );
			}
			catch ( InterruptedException ex )
			{
			}
		}
		
		// Reached once exitRequested is set; the guard in destroyApp limits notifyDestroyed to one
		// call.
		Engine.midlet.destroyApp ( true );
	}
	
	protected void paint ( Graphics g )
	{
		synchronized ( this )
		{
			// Resets the clip, which the last frame's soft-key bar may have narrowed, before the
			// game draws.
			g.setClip ( 0, 0, getWidth (), getHeight () );
			
			game.render ( g );
			
			paintSoftKeys ( g );
		}
	}
	
	private void paintSoftKeys ( Graphics g )
	{
		int height = Engine.getSoftKeyBarHeight ();
		int y = getHeight () - height;
		
		g.setClip ( 0, y, getWidth (), height );
		
		if ( GameScreen.buttonCenter != null )
		{
			for ( int x = 0; x < getWidth (); x += GameScreen.buttonCenter.getWidth () )
			{
				g.drawImage ( GameScreen.buttonCenter, x, y, Graphics.TOP | Graphics.LEFT );
			}
		}
		
		for ( int slot = 0; slot < 2; slot++ )
		{
			int action = Engine.softKeys[slot];
			
			if ( action == -1 )
			{
				continue;
			}
			
			int anchor = Graphics.LEFT;
			int x = 2;
			Image button = GameScreen.buttonLeft;
			
			if ( slot == 1 )
			{
				anchor = Graphics.RIGHT;
				x = getWidth () - 2;
				button = GameScreen.buttonRight;
			}
			
			if ( button != null )
			{
				g.drawImage ( button, slot == 0 ? 0 : getWidth (), y, Graphics.TOP | anchor );
			}
			
			Image image = Engine.actionImage ( action );
			String label = Engine.actionLabel ( action );
			
			if ( image != null )
			{
				g.drawImage ( image, x, y + ( height >> 1 ), Graphics.VCENTER | anchor );
			}
			else if ( label != null && Menu.textFont != null )
			{
				// height minus the font height is halved before it is added, since - binds tighter
				// than >>: a 20 pixel bar and a 12 pixel font put the text 4 pixels down.
				Menu.textFont.drawString ( g, label, x, y + ( height - Menu.textFont.getHeight () >> 1 ), Graphics.TOP | anchor );
			}
		}
		
		// Restores the full-screen clip for whatever draws next.
		g.setClip ( 0, 0, getWidth (), getHeight () );
	}
	
	protected void keyPressed ( int code )
	{
		synchronized ( this )
		{
			// Soft keys reach the game as kind 3 and every other key as kind 0; pressSoftKey
			// records the soft key's action first.
			game.handlePointer ( code, Engine.pressSoftKey ( code ) == -1 ? 0 : 3 );
		}
		
		repaintNeeded = true;
	}
	
	protected void hideNotify ()
	{
		synchronized ( this )
		{
			game.handleKey ( 1 );
		}
	}
	
	protected void showNotify ()
	{
		synchronized ( this )
		{
			game.handleKey ( 5 );
		}
	}
}
