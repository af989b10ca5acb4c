/*
 * Drives the more-games pages through the running game: open picks main menu item 5 and waits for
 * scene 27 and an active page, and turnTo presses a key until currentPage reaches the wanted page.
 * Some tests put a proxy in front of MicroEmulator's host, to answer application properties or
 * make platformRequest fail, or replace setting 5 in Engine's config. Each restores both in
 * finally, so later tests see the shipped links, which give three pages.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

public class MoreGamesTest
{
	@Before
	public void toTheMainMenu ()
	{
		// Every test starts on the main menu, wherever the one before left the game.
		GameDriver.toMainMenu ();
	}
	
	// The main menu's item 5 leads to the pages.
	private static void open ()
	{
		synchronized ( GameCanvas.instance )
		{
			GameDriver.scene ().currentPanel.select ( 5 );
		}
		
		GameDriver.key ( GameDriver.FIRE );
		GameDriver.waitFor ( 27, 5000 );
		// activePage is set separately from the scene change, so the test waits for it as well
		// before pressing keys.
		GameDriver.waitUntil ( () -> MoreGames.activePage != null, 2000 );
		GameDriver.frames ( 15 );
	}
	
	private static void turnTo ( int key, int page )
	{
		GameDriver.key ( key );
		// The page turn is animated, so currentPage is polled rather than read straight after the
		// key.
		GameDriver.waitUntil ( () -> MoreGames.currentPage == page, 2000 );
	}
	
	private static Hashtable config () throws Exception
	{
		// config is a private static field, read by reflection; it is the live table, so a put
		// here changes what the game reads on the next open.
		Field field = Engine.class.getDeclaredField ( "config" );
		
		field.setAccessible ( true );
		
		return (Hashtable)field.get ( null );
	}
	
	// Puts a host in front of MicroEmulator's with these application properties and, when fail,
	// a platformRequest that fails as on a device that cannot handle the URL; returns the real one.
	private static MicroEmulator host ( Hashtable properties, boolean fail )
	{
		MicroEmulator host = MIDletBridge.getMicroEmulator ();
		
		// Every call the proxy does not answer itself goes to the real host through reflection;
		// getAppProperty is answered only for the keys in properties.
		MIDletBridge.setMicroEmulator ( (MicroEmulator)Proxy.newProxyInstance ( MicroEmulator.class.getClassLoader (), new Class[] { MicroEmulator.class }, ( proxy, method, args ) ->
		{
			if ( fail && method.getName ().equals ( "platformRequest" ) )
			{
				// MIDP's platformRequest throws ConnectionNotFoundException when the device cannot
				// handle the URL.
				throw new ConnectionNotFoundException ( (String)args[0] );
			}
			
			if ( method.getName ().equals ( "getAppProperty" ) && properties.containsKey ( args[0] ) )
			{
				return properties.get ( args[0] );
			}
			
			return method.invoke ( host, args );
		} ) );
		
		return host;
	}
	
	// "none" drops a link, an empty field and "nolink" give a no-link page, the parameters a link
	// lacks are appended, a trailing separator adds nothing, and property DCHOC-GMG-n replaces
	// link n (trimmed) unless it is "none" or this game's own name (setting 25).
	@Test
	public void linksComeFromSettingFiveAndTheApplicationProperties () throws Exception
	{
		Hashtable config = config ();
		// put returns the shipped value, which finally puts back.
		Object shipped = config.put ( 5, "http://localhost/a?g=1!.!none!.!!.!nolink!.!http://localhost/b?aid=7&clk=1&car=x&lng=de!.!http://localhost/c!.!http://localhost/e!.!http://localhost/f!.!" );
		Hashtable properties = new Hashtable ();
		
		properties.put ( "DCHOC-GMG-5", " http://localhost/d " );
		properties.put ( "DCHOC-GMG-6", "none" );
		properties.put ( "DCHOC-GMG-7", "dcride" );
		
		MicroEmulator host = host ( properties, false );
		
		try
		{
			open ();
			
			// Link a gains the four parameters it lacks with their defaults, the none entry is
			// dropped, the empty field and nolink both become nolink, b already has every
			// parameter and stays as it is, and c gives way to the trimmed property value.
			assertArrayEquals ( new String[] { "http://localhost/a?g=1&aid=AFFILIATE_ID&clk=0&car=generic&lng=en", "nolink", "nolink", "http://localhost/b?aid=7&clk=1&car=x&lng=de", "http://localhost/d" }, MoreGames.links );
			assertEquals ( 5, MoreGames.pages.length );
			
			GameDriver.key ( GameDriver.SOFT_RIGHT );
			GameDriver.waitFor ( 0, 5000 );
		}
		finally
		{
			config.put ( 5, shipped );
			MIDletBridge.setMicroEmulator ( host );
		}
	}
	
	@Test
	public void leftAndRightTurnThePagesAndWrap ()
	{
		open ();
		
		// Three shipped links make three pages, so the arrows are drawn and take room beside each
		// page.
		assertEquals ( 3, MoreGames.pageCount );
		assertEquals ( 0, MoreGames.currentPage );
		
		// The pages leave room for the arrows beside them.
		assertEquals ( Engine.getWidth () - 2 * ( MoreGames.rightArrow.getWidth () + 5 ), MoreGames.pages[0].width );
		
		turnTo ( GameDriver.RIGHT, 1 );
		turnTo ( GameDriver.RIGHT, 2 );
		// Right from the last page wraps to page 0, and left from page 0 wraps back to page 2.
		turnTo ( GameDriver.RIGHT, 0 );
		turnTo ( GameDriver.LEFT, 2 );
		assertSame ( MoreGames.pages[2], MoreGames.activePage );
		
		GameDriver.key ( GameDriver.SOFT_RIGHT );
		GameDriver.waitFor ( 0, 5000 );
		// Leaving the scene releases the pages.
		assertNull ( MoreGames.pages );
	}
	
	@Test
	public void aNoLinkPageShowsTheNoLinkPageAndReturns ()
	{
		open ();
		turnTo ( GameDriver.LEFT, 2 );
		
		// Page 2 of the shipped links has no link, so opening it shows the no-link page, marked by
		// currentPage -2; its left soft key goes back to page 2 and stays in scene 27.
		GameDriver.key ( GameDriver.FIRE );
		GameDriver.waitUntil ( () -> MoreGames.activePage == MoreGames.noLinkPage, 2000 );
		assertEquals ( -2, MoreGames.currentPage );
		
		GameDriver.key ( GameDriver.SOFT_LEFT );
		GameDriver.waitUntil ( () -> MoreGames.currentPage == 2, 2000 );
		assertEquals ( 27, GameDriver.at () );
		
		GameDriver.key ( GameDriver.SOFT_RIGHT );
		GameDriver.waitFor ( 0, 5000 );
	}
	
	@Test
	public void aLinkThatFailsToOpenShowsTheErrorPageAndLeaves ()
	{
		MicroEmulator host = host ( new Hashtable (), true );
		
		try
		{
			open ();
			
			GameDriver.key ( GameDriver.SOFT_LEFT );
			GameDriver.waitUntil ( () -> MoreGames.activePage == MoreGames.loadingPage, 2000 );
			// The failed request shows the error page, marked by currentPage -1; its left soft key
			// leaves for the main menu.
			assertEquals ( -1, MoreGames.currentPage );
			
			GameDriver.key ( GameDriver.SOFT_LEFT );
			GameDriver.waitFor ( 0, 5000 );
		}
		finally
		{
			MIDletBridge.setMicroEmulator ( host );
		}
	}
	
	// MicroEmulator's platformRequest only reports the URL (no connection is made) and succeeds;
	// the main menu then comes back without its music.
	@Test
	public void anOpenedLinkLeavesAndNoLinksAtAllLeaveAtOnce () throws Exception
	{
		open ();
		
		GameDriver.key ( GameDriver.SOFT_LEFT );
		GameDriver.waitFor ( 0, 5000 );
		assertEquals ( MoreGames.links[0], MoreGames.url );
		assertEquals ( -1, GameDriver.field ( GameDriver.scene ().controller, "lastMusic" ) );
		
		Hashtable config = config ();
		// A setting of just none drops every link, so the pages have nothing to show.
		Object shipped = config.put ( 5, "none" );
		
		try
		{
			GameDriver.frames ( 15 );
			
			synchronized ( GameCanvas.instance )
			{
				// The frames run by hand under the lock, up to 300 of 16 ms, so a brief visit to
				// scene 27 cannot slip between two polls.
				Scene scene = GameDriver.scene ();
				boolean shown = false;
				
				scene.currentPanel.select ( 5 );
				GameCanvas.instance.keyPressed ( GameDriver.FIRE );
				
				for ( int i = 0; i < 300 && !( shown && scene.currentIndex == 0 ); i++ )
				{
					GameDriver.game.updateFrame ( 16 );
					shown |= scene.currentIndex == 27;
				}
				
				assertTrue ( shown );
				assertEquals ( 0, scene.currentIndex );
				assertEquals ( 0, MoreGames.links.length );
			}
		}
		finally
		{
			config.put ( 5, shipped );
		}
	}
}
