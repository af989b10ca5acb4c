import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MapScreenTest
{
	
	// Track 1, route 0 after the second race is won: two segments done, the third to run.
	@Test
	public void careerProgressShowsAfterAWonRace ()
	{
		MapScreen map = openMap ( 6, 1, 0, 2 );
		GameScreen screen = GameDriver.scene ().controller;
		
		synchronized ( GameCanvas.instance )
		{
			// Arrival from the race (31), as DCRide reports it
			screen.enterState ( 31, 36, null );
			screen.updateScene ( 36, 16 );
			
			assertArrayEquals ( new int[] { 15, 13 }, Engine.softKeys );
			assertEquals ( 1, map.mapIndex );
			assertFalse ( map.showingMessage );
			
			Image image = Image.createImage ( 240, 320 );
			
			screen.paintScreen ( 36, image.getGraphics () );
			
			assertTrue ( "segment 1 is done", segmentHas ( image, map, 1, 0x057705 ) );
			assertTrue ( "segment 4 is still to run", segmentHas ( image, map, 4, 0xae3b04 ) );
		}
	}
	
	// Route 3 of track 0 has its first four segments open.
	@Test
	public void movesAlongOpenSegmentsOnly ()
	{
		MapScreen map = openMap ( 0, 0, 3, 0 );
		
		GameDriver.key ( GameDriver.LEFT );
		assertEquals ( "the last segment is closed", 0, map.model.segmentIndex );
		
		for ( int i = 0; i < 4; i++ )
		{
			GameDriver.key ( GameDriver.RIGHT );
		}
		
		assertEquals ( 3, map.model.segmentIndex );
		GameDriver.waitUntil ( () -> map.scrollX == map.targetX && map.scrollY == map.targetY, 2000 );
		
		GameDriver.key ( GameDriver.UP );
		assertEquals ( 2, map.model.routeIndex );
		assertEquals ( 0, map.model.segmentIndex );
	}
	
	@Test
	public void commandsLeadWhereGameScreenMapsThem ()
	{
		MapScreen map = openMap ( 6, 0, 1, 0 );
		GameScreen screen = GameDriver.scene ().controller;
		
		// A route's first race opens its briefing; OK closes it.
		assertTrue ( map.showingMessage );
		assertEquals ( -1, press ( GameDriver.SOFT_LEFT ) );
		assertFalse ( map.showingMessage );
		
		assertEquals ( 15, press ( GameDriver.SOFT_LEFT ) );
		assertEquals ( 16, press ( GameDriver.SOFT_RIGHT ) );
		assertEquals ( "leaving resets the route", 0, map.model.routeIndex );
		
		synchronized ( GameCanvas.instance )
		{
			screen.enterState ( 31, 36, null );
		}
		
		GameDriver.waitUntil ( () -> !screen.isBusy (), 2000 );
		assertEquals ( 15, press ( GameDriver.SOFT_LEFT ) );
		assertEquals ( 6, press ( GameDriver.SOFT_RIGHT ) );
		
		GameModel.gameMode = 0;
		assertEquals ( -3, press ( GameDriver.SOFT_RIGHT ) );
	}
	
	@Test
	public void leavingTheMapReleasesIt () throws Exception
	{
		MapScreen map = openMap ( 0, 2, 0, 0 );
		
		synchronized ( GameCanvas.instance )
		{
			GameDriver.scene ().goTo ( 0 );
		}
		
		GameDriver.waitFor ( 0, 5000 );
		
		assertNull ( GameDriver.field ( GameDriver.scene ().controller, "mapScreen" ) );
		assertNull ( map.tiles );
		assertNull ( map.nodes );
		assertNull ( map.routes );
		assertNull ( map.routeData );
		assertNull ( map.iconImages );
		assertNull ( map.routeNames );
		assertNull ( map.routeTexts );
	}
	
	// Passes the trial gate to the main menu, sets the model as the chosen mode and progress have
	// it and opens the map (scene 36, whose type 5 loads it) once its slide-in is over.
	private static MapScreen openMap ( int mode, int track, int route, int segment )
	{
		GameDriver.toMainMenu ();
		
		Scene scene = GameDriver.scene ();
		
		synchronized ( GameCanvas.instance )
		{
			GameModel model = GameDriver.model ();
			
			GameModel.gameMode = mode;
			model.trackIndex = track;
			model.routeIndex = route;
			model.segmentIndex = segment;
			
			scene.goTo ( 36 );
		}
		
		GameDriver.waitFor ( 36, 5000 );
		
		return (MapScreen)GameDriver.field ( scene.controller, "mapScreen" );
	}
	
	// A soft key on the map as the player presses it; returns where state 36 then leads.
	private static int press ( int key )
	{
		GameScreen screen = GameDriver.scene ().controller;
		
		synchronized ( GameCanvas.instance )
		{
			screen.updateScene ( 36, 16 );
			GameCanvas.instance.keyPressed ( key );
			
			return screen.updateScene ( 36, 16 );
		}
	}
	
	// Whether the colour is drawn around the middle of the route's segment.
	private static boolean segmentHas ( Image image, MapScreen map, int segment, int color )
	{
		short[] nodes = map.nodes[map.mapIndex];
		short[] edges = map.edges[map.mapIndex];
		int edge = map.getRoute ( map.mapIndex, map.model.routeIndex )[segment];
		int from = edges[edge * 2] * 2, to = edges[edge * 2 + 1] * 2;
		int[] pixels = new int[9];
		
		image.getRGB ( pixels, 0, 3, ( nodes[from] + nodes[to] ) / 2 - map.scrollX - 1, ( nodes[from + 1] + nodes[to + 1] ) / 2 - map.scrollY - 1, 3, 3 );
		
		for ( int i = 0; i < 9; i++ )
		{
			if ( ( pixels[i] & 0xFFFFFF ) == color )
			{
				return true;
			}
		}
		
		return false;
	}
}
