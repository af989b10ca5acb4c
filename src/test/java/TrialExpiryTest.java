import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrialExpiryTest
{
	// Each start counts one launch; past the limit only the link and exit are left, and the link
	// ends the program after opening.
	@Test
	public void expiresPastTheLaunchLimit ()
	{
		GameDriver.boot ();
		GameDriver.waitFor ( 28, 20000 );
		
		TrialGate gate = null;
		
		synchronized ( GameCanvas.instance )
		{
			for ( int start = 2; start <= 6; start++ )
			{
				gate = new TrialGate ();
				
				assertEquals ( start, Engine.loadRecord ( "pc" )[0] );
				assertEquals ( start > 5 ? TrialGate.ENCOURAGE : TrialGate.DELAY, gate.state );
			}
			
			assertTrue ( gate.handleCommand ( 2 ) );
			gate.buildMenus ();
			assertEquals ( 0, gate.update ( 16 ) );
			assertEquals ( 24, Engine.softKeys[0] );
			assertEquals ( 6, Engine.softKeys[1] );
			
			// The link opens through the platform, then the program exits.
			Engine.pressSoftKey ( GameDriver.SOFT_LEFT );
			gate.current.keyPressed ( GameDriver.SOFT_LEFT, 3 );
			assertEquals ( 0, gate.update ( 16 ) );
		}
		
		GameDriver.waitUntil ( () -> GameCanvas.instance.exitRequested, 3000 );
	}
}
