import org.junit.Test;

public class ExitTest
{
	// The main menu's Exit soft key (command 3) ends the program.
	@Test
	public void exitEndsTheProgram ()
	{
		GameDriver.boot ();
		GameDriver.waitFor ( 28, 20000 );
		GameDriver.key ( GameDriver.SOFT_LEFT );
		GameDriver.waitFor ( 0, 3000 );
		
		GameDriver.key ( GameDriver.SOFT_RIGHT );
		GameDriver.waitUntil ( () -> GameCanvas.instance.exitRequested && GameDriver.scene ().currentIndex == 0, 3000 );
	}
}
