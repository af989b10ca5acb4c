import org.junit.Test;

public class ExitTest
{
	// The main menu's Exit soft key (command 3) ends the program.
	@Test
	public void exitEndsTheProgram ()
	{
		GameDriver.toMainMenu ();
		
		GameDriver.key ( GameDriver.SOFT_RIGHT );
		GameDriver.waitUntil ( () -> GameCanvas.instance.exitRequested && GameDriver.scene ().currentIndex == 0, 3000 );
	}
}
