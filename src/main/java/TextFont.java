/*
 * Wraps an lcdui font with a fill colour and an optional outline colour. drawString fakes the
 * outline by drawing the string in the outline colour one pixel left, right, up and down, then
 * draws the fill on top; sizes come straight from the font.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * An lcdui font with a text colour and an outline colour (-1 for none).
 */
public final class TextFont
{
	private final Font font;
	private final int color;
	private final int outline;
	
	public TextFont ( Font font, int color, int outline ) throws IOException
	{
		if ( font == null )
		{
			throw new IOException ( "no font" );
		}
		
		this.font = font;
		this.color = color;
		this.outline = outline;
	}
	
	public void drawString ( Graphics g, String s, int x, int y, int anchor )
	{
		Font previous = g.getFont ();
		
		g.setFont ( font );
		
		if ( outline != -1 )
		{
			g.setColor ( outline );
			g.drawString ( s, x - 1, y, anchor );
			g.drawString ( s, x + 1, y, anchor );
			g.drawString ( s, x, y - 1, anchor );
			g.drawString ( s, x, y + 1, anchor );
		}
		
		g.setColor ( color );
		g.drawString ( s, x, y, anchor );
		// Only the caller's font is put back; the graphics keep this font's text colour
		// afterwards.
		g.setFont ( previous );
	}
	
	public int stringWidth ( String s )
	{
		return font.stringWidth ( s );
	}
	
	public int getHeight ()
	{
		return font.getHeight ();
	}
}
