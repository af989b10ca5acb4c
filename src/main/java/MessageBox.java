import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * STUB (to be written): a framed text box.
 */
public final class MessageBox
{
	public void setContent ( String title, String text, Image image, int width, int height )
	{
	}
	
	public void paint ( Graphics g, int x, int y, int anchor )
	{
	}
	
	public void update ( int elapsedTime )
	{
	}
	
	public void keyPressed ( int code, int kind )
	{
	}
	
	public void close ()
	{
	}
}
