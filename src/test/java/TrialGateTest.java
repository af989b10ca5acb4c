/*
 * Drives the trial gate two ways: through real key presses from the booted game, and by building a
 * gate directly after removing an entry from the engine's static config.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Hashtable;

import org.junit.Test;

public class TrialGateTest
{
	// Within the limit the gate continues to the main menu, whose first item opens the
	// privilege screen (30); its continue goes back to the main menu.
	@Test
	public void continuesWithinTheLimitAndOffersThePrivilegeScreen ()
	{
		GameDriver.boot ();
		GameDriver.waitFor ( 28, 20000 );
		
		TrialGate gate = Engine.getTrialGate ();
		
		assertEquals ( TrialGate.DELAY, gate.state );
		
		// The frames let the gate scene settle before soft-left continues to the main menu (scene
		// 0).
		GameDriver.frames ( 15 );
		GameDriver.key ( GameDriver.SOFT_LEFT );
		GameDriver.waitFor ( 0, 3000 );
		
		GameDriver.frames ( 15 );
		GameDriver.key ( GameDriver.FIRE );
		GameDriver.waitFor ( 30, 3000 );
		// The shared gate object, not a new one, records the switch to the privilege screen.
		assertEquals ( TrialGate.PRIVILEGE, gate.state );
		
		GameDriver.frames ( 15 );
		GameDriver.key ( GameDriver.SOFT_RIGHT );
		GameDriver.waitFor ( 0, 3000 );
	}
	
	@Test
	public void withoutALinkThereIsNoGate () throws Exception
	{
		GameDriver.boot ();
		
		// The config is a private static field, so it is read by reflection with a null instance.
		Field field = Engine.class.getDeclaredField ( "config" );
		field.setAccessible ( true );
		
		Hashtable config = (Hashtable)field.get ( null );
		Object link = config.remove ( new Integer ( 10 ) );
		
		try
		{
			TrialGate gate = new TrialGate ();
			
			assertFalse ( gate.handleCommand ( 2 ) );
			assertEquals ( 2, gate.update ( 16 ) );
			assertNull ( gate.getUrl () );
		}
		finally
		{
			// The static config outlives this test, so the removed entry is restored even when an
			// assertion fails.
			config.put ( new Integer ( 10 ), link );
		}
	}
}
