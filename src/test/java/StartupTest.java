/*
 * Boots the game, then checks that the splash (scene 24) lasts over two seconds before the intro
 * (25) appears, and that fire in the intro reaches scene 28.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest
{
	@Test
	public void bootsThroughTheSplashAndTheIntroThatFireSkips ()
	{
		GameDriver.boot ();
		
		GameDriver.waitFor ( 24, 20000 );
		
		long splash = System.currentTimeMillis ();
		
		GameDriver.waitFor ( 25, 6000 );
		
		assertTrue ( "the splash shows for about three seconds", System.currentTimeMillis () - splash > 2000 );
		
		// Past the slide-in, fire ends the intro long before its 4.1 seconds.
		GameDriver.frames ( 15 );
		assertEquals ( "the car and its wheels have slid in", 0, GameDriver.field ( GameDriver.scene ().controller, "carOffsetX" ) );
		GameDriver.key ( GameDriver.FIRE );
		
		// Two seconds is well under the intro's full length, so reaching 28 shows fire skipped it.
		GameDriver.waitFor ( 28, 2000 );
	}
}
