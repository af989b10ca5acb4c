import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing helpers and the easing step.
 */
public final class GfxUtil
{
	private static int lineStyle = Graphics.SOLID;
	
	// The step to take this frame so that remaining is covered by the time t reaches duration.
	public static int ease ( int elapsedTime, int duration, int t, int remaining )
	{
		if ( t + elapsedTime >= duration )
		{
			return remaining;
		}
		
		return (int)( (long)remaining * elapsedTime / ( duration - t ) );
	}
	
	// Directions: 1 up, 2 down, 3 right, 4 left. Without an image a triangle is drawn.
	public static void drawArrow ( Graphics g, int x, int y, int direction, Image image, int anchor )
	{
		if ( image != null )
		{
			g.drawImage ( image, x, y, anchor );
		}
		else
		{
			drawTriangle ( g, x, y, direction, 6 );
		}
	}
	
	// A triangle pointing in the direction, with its tip at x, y.
	public static void drawTriangle ( Graphics g, int x, int y, int direction, int size )
	{
		int dx = direction == 3 ? -size : direction == 4 ? size : 0;
		int dy = direction == 1 ? size : direction == 2 ? -size : 0;
		
		g.fillTriangle ( x, y, x + dx + ( dy == 0 ? 0 : -size ), y + dy + ( dx == 0 ? 0 : -size ), x + dx + ( dy == 0 ? 0 : size ), y + dy + ( dx == 0 ? 0 : size ) );
	}
	
	public static void setDottedLineStyle ()
	{
		lineStyle = Graphics.DOTTED;
	}
	
	public static void resetLineStyle ()
	{
		lineStyle = Graphics.SOLID;
	}
	
	public static void drawLine ( Graphics g, int x1, int y1, int x2, int y2 )
	{
		g.setStrokeStyle ( lineStyle );
		g.drawLine ( x1, y1, x2, y2 );
		g.setStrokeStyle ( Graphics.SOLID );
	}
	
	// The back image, then the front one over it, both hanging left from x.
	public static void drawPanel ( Graphics g, Image front, Image back, int x, int y )
	{
		if ( back != null )
		{
			g.drawImage ( back, x, y, Graphics.TOP | Graphics.RIGHT );
		}
		
		g.drawImage ( front, x, y, Graphics.TOP | Graphics.RIGHT );
	}
	
	// As drawPanel, mirrored: both hang right from x.
	public static void drawPanelMirrored ( Graphics g, Image front, Image back, int x, int y )
	{
		if ( back != null )
		{
			g.drawImage ( back, x, y, Graphics.TOP | Graphics.LEFT );
		}
		
		g.drawImage ( front, x, y, Graphics.TOP | Graphics.LEFT );
	}
	
	// The left (or top) edge of a box of the size placed at the coordinate with the anchor
	public static int anchorEdge ( int at, int size, int anchor, int centre, int far )
	{
		return ( anchor & centre ) != 0 ? at - ( size >> 1 ) : ( anchor & far ) != 0 ? at - size : at;
	}
	
	// Frame index of a strip of frames side by side, each frameWidth wide.
	public static void drawFrame ( Graphics g, int x, int y, int anchor, Image strip, int frameWidth, int index )
	{
		int height = strip.getHeight ();
		
		x = anchorEdge ( x, frameWidth, anchor, Graphics.HCENTER, Graphics.RIGHT );
		y = anchorEdge ( y, height, anchor, Graphics.VCENTER, Graphics.BOTTOM );
		
		int cx = g.getClipX (), cy = g.getClipY (), cw = g.getClipWidth (), ch = g.getClipHeight ();
		
		g.clipRect ( x, y, frameWidth, height );
		g.drawImage ( strip, x - index * frameWidth, y, Graphics.TOP | Graphics.LEFT );
		g.setClip ( cx, cy, cw, ch );
	}
	
	// The image with its colours swapped by the palette image: row 0 holds the colours to
	// replace and row 1, below each, the colours they become.
	public static Image createRecolored ( int imageId, int paletteId )
	{
		Image image = Engine.loadImage ( imageId );
		Image palette = Engine.loadImage ( paletteId );
		
		if ( image == null || palette == null )
		{
			return image;
		}
		
		int[] pixels = new int[image.getWidth () * image.getHeight ()];
		int[] colors = new int[palette.getWidth () * 2];
		
		image.getRGB ( pixels, 0, image.getWidth (), 0, 0, image.getWidth (), image.getHeight () );
		palette.getRGB ( colors, 0, palette.getWidth (), 0, 0, palette.getWidth (), 2 );
		
		for ( int i = 0; i < pixels.length; i++ )
		{
			for ( int c = 0; c < palette.getWidth (); c++ )
			{
				if ( pixels[i] == colors[c] )
				{
					pixels[i] = colors[c + palette.getWidth ()];
					
					break;
				}
			}
		}
		
		return Image.createRGBImage ( pixels, image.getWidth (), image.getHeight (), true );
	}
}
