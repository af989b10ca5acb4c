import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class NavigationTest
{
	@BeforeClass
	public static void passTheTrialGate ()
	{
		GameDriver.toMainMenu ();
	}
	
	// Apply (25) sets the chosen level; back on the main menu it is saved to "settings", and
	// the next start reads it back.
	@Test
	public void soundLevelIsAppliedSavedAndReadAtTheNextStart ()
	{
		toOptions ();
		GameDriver.key ( GameDriver.LEFT );
		GameDriver.key ( GameDriver.LEFT );
		GameDriver.key ( GameDriver.SOFT_LEFT );
		assertEquals ( 1, Engine.getSoundLevel () );
		
		GameDriver.key ( GameDriver.SOFT_RIGHT );
		GameDriver.waitFor ( 0, 3000 );
		assertEquals ( 1, Engine.loadRecord ( "settings" )[1] );
		
		synchronized ( GameCanvas.instance )
		{
			Engine.setSoundLevel ( 3 );
			new GameScreen ( GameDriver.game, null, null, null );
			assertEquals ( 1, Engine.getSoundLevel () );
		}
	}
	
	// Hiding and showing the game skips one frame and stays where it was.
	@Test
	public void hidingAndShowingStaysInTheScene ()
	{
		toOptions ();
		GameCanvas.instance.hideNotify ();
		GameCanvas.instance.showNotify ();
		GameDriver.frames ( 5 );
		assertEquals ( 3, GameDriver.at () );
		
		GameDriver.key ( GameDriver.SOFT_RIGHT );
		GameDriver.waitFor ( 0, 3000 );
	}
	
	private static void toOptions ()
	{
		Scene scene = GameDriver.scene ();
		
		while ( scene.currentPanel.selectedIndex != 3 )
		{
			GameDriver.key ( scene.currentPanel.selectedIndex < 3 ? GameDriver.DOWN : GameDriver.UP );
		}
		
		GameDriver.key ( GameDriver.FIRE );
		GameDriver.waitFor ( 3, 3000 );
	}
}
