import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The menus as a player drives them, from the main menu behind the trial gate.
 */
public class MenuTest
{
	@BeforeClass
	public static void passTheTrialGate ()
	{
		GameDriver.toMainMenu ();
	}
	
	// Up stops at the first item, down moves on; fire and the Select soft key (type 1) go to
	// the selected item's target.
	@Test
	public void choosingAnItemGoesToItsTarget ()
	{
		for ( int i = 0; i < 6; i++ )
		{
			GameDriver.key ( GameDriver.UP );
		}
		
		assertEquals ( 0, selected () );
		
		GameDriver.key ( GameDriver.DOWN );
		GameDriver.key ( GameDriver.DOWN );
		assertEquals ( 2, selected () );
		
		GameDriver.key ( GameDriver.FIRE );
		GameDriver.waitFor ( 2, 3000 );
		
		GameDriver.key ( GameDriver.DOWN );
		GameDriver.key ( GameDriver.SOFT_LEFT );
		GameDriver.waitFor ( 18, 3000 );
		
		// Back twice through the history
		GameDriver.key ( GameDriver.SOFT_RIGHT );
		GameDriver.waitFor ( 2, 3000 );
		GameDriver.key ( GameDriver.SOFT_RIGHT );
		GameDriver.waitFor ( 0, 3000 );
	}
	
	// Options keep only the sound choice (values[1]): left and right step it within its
	// options, up and down stay on it, and Back returns to the main menu on Options.
	@Test
	public void soundChoiceStepsAndBackRestoresTheSelection ()
	{
		while ( selected () != 3 )
		{
			GameDriver.key ( selected () < 3 ? GameDriver.DOWN : GameDriver.UP );
		}
		
		GameDriver.key ( GameDriver.FIRE );
		GameDriver.waitFor ( 3, 3000 );
		
		assertEquals ( 1, selected () );
		assertEquals ( 3, value () );
		
		GameDriver.key ( GameDriver.LEFT );
		GameDriver.key ( GameDriver.LEFT );
		assertEquals ( 1, value () );
		
		GameDriver.key ( GameDriver.RIGHT );
		GameDriver.key ( GameDriver.RIGHT );
		GameDriver.key ( GameDriver.RIGHT );
		assertEquals ( 3, value () );
		
		GameDriver.key ( GameDriver.DOWN );
		assertEquals ( 1, selected () );
		
		GameDriver.key ( GameDriver.SOFT_RIGHT );
		GameDriver.waitFor ( 0, 3000 );
		assertEquals ( 3, selected () );
	}
	
	private static int selected ()
	{
		synchronized ( GameCanvas.instance )
		{
			return GameDriver.scene ().currentPanel.selectedIndex;
		}
	}
	
	private static int value ()
	{
		synchronized ( GameCanvas.instance )
		{
			return GameDriver.scene ().currentPanel.values[1];
		}
	}
}
