import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A framed text box: an optional title, an optional image and text wrapped to the width (the
 * two characters \n break a line). It is at most the given size; up and down scroll the text
 * when it is taller.
 */
public final class MessageBox
{
	// Frame and padding, each side
	private static final int BORDER = 6;
	
	private String[] titleLines;
	private String[] lines;
	private Image image;
	
	private int width;
	private int height;
	private int headerHeight;
	private int textHeight;
	private int visibleHeight;
	
	private int scroll;
	private int scrollTarget;
	
	public void setContent ( String title, String text, Image image, int width, int height )
	{
		int inner = width - 2 * BORDER;
		
		titleLines = title == null ? new String[0] : Menu.wrap ( title, Menu.titleFont, inner );
		lines = text == null ? new String[0] : Menu.wrap ( text, Menu.textFont, inner );
		this.image = image;
		
		// Shrinks to the widest line or the image
		int w = image != null ? image.getWidth () : 0;
		
		for ( int i = 0; i < titleLines.length; i++ )
		{
			w = Math.max ( w, Menu.titleFont.stringWidth ( titleLines[i] ) );
		}
		
		for ( int i = 0; i < lines.length; i++ )
		{
			w = Math.max ( w, Menu.textFont.stringWidth ( lines[i] ) );
		}
		
		headerHeight = titleLines.length * Menu.titleFont.getHeight () + ( image != null ? image.getHeight () + BORDER : 0 );
		textHeight = lines.length * Menu.textFont.getHeight ();
		
		this.width = Math.min ( width, w + 2 * BORDER );
		this.height = Math.min ( height, headerHeight + textHeight + 2 * BORDER );
		visibleHeight = Math.max ( 0, this.height - headerHeight - 2 * BORDER );
		
		scroll = 0;
		scrollTarget = 0;
	}
	
	public void paint ( Graphics g, int x, int y, int anchor )
	{
		if ( lines == null )
		{
			return;
		}
		
		x = GfxUtil.anchorEdge ( x, width, anchor, Graphics.HCENTER, Graphics.RIGHT );
		y = GfxUtil.anchorEdge ( y, height, anchor, Graphics.VCENTER, Graphics.BOTTOM );
		
		g.setColor ( 0x005a3a15 );
		g.fillRect ( x, y, width, height );
		g.setColor ( 0x00391205 );
		g.drawRect ( x, y, width - 1, height - 1 );
		g.setColor ( 0x00e4c46a );
		g.drawRect ( x + 2, y + 2, width - 5, height - 5 );
		
		int centre = x + ( width >> 1 );
		int top = y + BORDER;
		
		for ( int i = 0; i < titleLines.length; i++ )
		{
			Menu.titleFont.drawString ( g, titleLines[i], centre, top, Graphics.TOP | Graphics.HCENTER );
			top += Menu.titleFont.getHeight ();
		}
		
		if ( image != null )
		{
			g.drawImage ( image, centre, top + ( BORDER >> 1 ), Graphics.TOP | Graphics.HCENTER );
			top += image.getHeight () + BORDER;
		}
		
		int cx = g.getClipX (), cy = g.getClipY (), cw = g.getClipWidth (), ch = g.getClipHeight ();
		
		g.clipRect ( x, top, width, visibleHeight );
		
		for ( int i = 0; i < lines.length; i++ )
		{
			Menu.textFont.drawString ( g, lines[i], centre, top - scroll + i * Menu.textFont.getHeight (), Graphics.TOP | Graphics.HCENTER );
		}
		
		g.setClip ( cx, cy, cw, ch );
		
		// Marks for text scrolled out above or below
		g.setColor ( 0x00e4c46a );
		
		if ( scroll > 0 )
		{
			GfxUtil.drawTriangle ( g, x + width - BORDER - 4, top + 1, 1, 4 );
		}
		
		if ( scroll < textHeight - visibleHeight )
		{
			GfxUtil.drawTriangle ( g, x + width - BORDER - 4, top + visibleHeight - 2, 2, 4 );
		}
	}
	
	// Glides the text towards the scroll position the keys chose, about 200 pixels a second.
	public void update ( int elapsedTime )
	{
		int step = Math.max ( 1, elapsedTime / 5 );
		
		scroll += Math.max ( -step, Math.min ( step, scrollTarget - scroll ) );
	}
	
	// Up and down scroll the text by a line.
	public void keyPressed ( int code, int kind )
	{
		if ( lines == null || kind != 0 )
		{
			return;
		}
		
		int key = Engine.translateKey ( code );
		int line = Menu.textFont.getHeight ();
		
		if ( key == 50 || key == 56 )
		{
			scrollTarget = Math.max ( 0, Math.min ( textHeight - visibleHeight, scrollTarget + ( key == 50 ? -line : line ) ) );
		}
	}
	
	public void close ()
	{
		titleLines = null;
		lines = null;
		image = null;
	}
}
