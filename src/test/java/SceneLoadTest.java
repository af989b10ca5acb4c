import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SceneLoadTest
{
	// Frames are stepped by hand while the canvas lock holds the game's own loop.
	@Test
	public void sceneChangeLoadsTypeStepsScenePanelsThenTheLoaderQueue ()
	{
		DCRide game = GameDriver.boot ();
		
		GameDriver.waitFor ( 28, 20000 );
		GameDriver.frames ( 15 );
		
		synchronized ( GameCanvas.instance )
		{
			Scene scene = GameDriver.scene ();
			
			// Continue at the trial gate leads on to the main menu (type 0 after type 3).
			GameCanvas.instance.keyPressed ( GameDriver.SOFT_LEFT );
			game.updateFrame ( 16 );
			assertEquals ( 0, scene.nextIndex );
			
			game.updateFrame ( 16 );
			assertTrue ( scene.loading );
			assertEquals ( 1, scene.typeSteps );
			assertEquals ( 0, scene.sceneSteps );
			assertArrayEquals ( new short[] { 0, 19 }, scene.pendingPanels );
			assertEquals ( 0, scene.getStatus () );
			assertNull ( scene.panels[0] );
			
			// Type step and panels; the main menu's item icon queues three sequences
			game.updateFrame ( 16 );
			assertNotNull ( scene.panels[0] );
			assertEquals ( 100, scene.getStatus () );
			assertEquals ( 3, Loader.pendingCount () );
			
			game.updateFrame ( 16 );
			assertTrue ( scene.drainingLoader );
			assertEquals ( 3, scene.totalSteps );
			assertEquals ( 0, scene.getStatus () );
			
			game.updateFrame ( 16 );
			assertEquals ( 0, Loader.pendingCount () );
			
			game.updateFrame ( 16 );
			assertFalse ( scene.loading );
			assertEquals ( -1, scene.getStatus () );
			assertEquals ( 0, scene.currentIndex );
			
			// Scene 30 adds 100 scene steps after the trial gate type's four: the gate is left in
			// PRIVILEGE only if its scene step runs after the type step that resets it.
			scene.goTo ( 30 );
			
			for ( int i = 0; i < 200 && scene.currentIndex != 30; i++ )
			{
				game.updateFrame ( 16 );
			}
			
			assertEquals ( 30, scene.currentIndex );
			assertEquals ( TrialGate.PRIVILEGE, Engine.getTrialGate ().state );
		}
	}
}
