import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Boots the game once per test JVM in MicroEmulator's headless mode, as the host starts it, and
 * drives it through its canvas: keys go in as the host sends them and the frame loop runs.
 */
final class GameDriver
{
	static final int FIRE = -5, LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	
	static DCRide game;
	
	private static boolean gatePassed;
	
	static synchronized DCRide boot ()
	{
		if ( game == null )
		{
			System.setProperty ( "java.awt.headless", "true" );
			
			Headless.main ( new String[] { "--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "DCRide" } );
			
			waitUntil ( () -> Engine.midlet != null && scene () != null, 20000 );
			
			game = (DCRide)Engine.midlet;
		}
		
		return game;
	}
	
	static Scene scene ()
	{
		return Engine.midlet == null ? null : (Scene)field ( Engine.midlet, "activeScene" );
	}
	
	static GameModel model ()
	{
		return (GameModel)field ( scene ().controller, "model" );
	}
	
	static Object field ( Object owner, String name )
	{
		try
		{
			Field field = owner.getClass ().getDeclaredField ( name );
			
			field.setAccessible ( true );
			
			return field.get ( owner );
		}
		catch ( ReflectiveOperationException ex )
		{
			throw new AssertionError ( ex );
		}
	}
	
	// Boots the game and continues past the trial gate as a player does; later calls go back
	// to the main menu from where an earlier test left the game.
	static DCRide toMainMenu ()
	{
		boot ();
		
		if ( !gatePassed )
		{
			waitFor ( 28, 20000 );
			key ( SOFT_LEFT );
			gatePassed = true;
		}
		else
		{
			synchronized ( GameCanvas.instance )
			{
				scene ().goTo ( 0 );
			}
		}
		
		waitFor ( 0, 5000 );
		
		return game;
	}
	
	// The scene on screen once no change or slide-in (which holds keys back) is under way, else -1.
	static int at ()
	{
		Scene scene = scene ();
		
		synchronized ( GameCanvas.instance )
		{
			return scene.nextIndex == -1 && !scene.loading && !scene.controller.isBusy () ? scene.currentIndex : -1;
		}
	}
	
	static void waitFor ( int index, long millis )
	{
		waitUntil ( () -> at () == index, millis );
	}
	
	static void key ( int code )
	{
		GameCanvas.instance.keyPressed ( code );
		
		frames ( 3 );
	}
	
	// Waits for a few frames of the game's own loop to pass.
	static void frames ( int count )
	{
		try
		{
			Thread.sleep ( 40L * count );
		}
		catch ( InterruptedException ex )
		{
			throw new AssertionError ( ex );
		}
	}
	
	interface Condition
	{
		boolean holds ();
	}
	
	static void waitUntil ( Condition condition, long millis )
	{
		long end = System.currentTimeMillis () + millis;
		
		while ( !condition.holds () )
		{
			if ( System.currentTimeMillis () > end )
			{
				throw new AssertionError ( "timed out; scene " + ( scene () == null ? "none" : scene ().currentIndex + " -> " + scene ().nextIndex ) );
			}
			
			frames ( 1 );
		}
	}
}
