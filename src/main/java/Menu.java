import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The panel: a header (title text and/or an image or sprite), items (plain entries, text
 * paragraphs, choices and ranges) with a selection that scrolls, and two soft-key actions.
 * update() reports once per event {1, target} for a chosen item or {0, action} for a soft key.
 */
public final class Menu
{
	public static TextFont titleFont;
	public static TextFont textFont;
	public static TextFont boldFont;
	public static Sprite outgoingSprite;
	public static Sprite incomingSprite;
	public static int outgoingSize;
	public static int incomingSize;
	
	// Padding inside the menu, frame of the popup types 4 and 5, gap between parts of a row
	private static final int PAD = 4, FRAME = 4, GAP = 4;
	
	// How long the outgoing highlight stays on the item just left, in ms
	private static final int OUTGOING_TIME = 240;
	
	public int selectedIndex;
	public int[] slots = { -1, -1 };
	public int[] values;
	public Sprite[] itemIcons;
	public Sprite[] choiceIcons;
	public int[] choiceWidths;
	public int type;
	public boolean titleHidden;
	public int titleWidth;
	public int titleMargin;
	public int itemCount;
	public int[] itemBounds;
	public int width;
	public int itemWidth;
	public boolean framed;
	public int contentHeight;
	public int visibleHeight;
	public int layoutMode;
	public int iconHeight;
	public int lineHeight;
	public int height;
	public int x;
	public int y;
	
	private TextFont menuTitleFont, menuTextFont, menuBoldFont;
	
	private String title;
	private Image titleImage;
	private Sprite titleIcon;
	private int titleStyle;
	private String[] titleLines;
	private int headerHeight;
	
	// Item kind + 1: 0 not added, 1 entry, 2 text paragraph, 3 choice, 4 range
	private int[] kinds;
	private String[] labels;
	private Image[][] images;
	private int[] targets;
	private String[][] options;
	private Image[][] optionImages;
	private int[] minimum, maximum;
	private String[][] lines;
	
	private int scroll;
	private int previous = -1;
	private int outgoingTime;
	private int[] event;
	
	public void setItem ( int type, int count, int layoutMode )
	{
		this.type = type;
		itemCount = count;
		this.layoutMode = layoutMode;
		values = new int[count];
		itemIcons = new Sprite[count];
		choiceIcons = new Sprite[count];
		choiceWidths = new int[count];
		itemBounds = new int[count * 4];
		kinds = new int[count];
		labels = new String[count];
		images = new Image[count][];
		targets = new int[count];
		options = new String[count][];
		optionImages = new Image[count][];
		minimum = new int[count];
		maximum = new int[count];
		lines = new String[count][];
	}
	
	// Selects the nearest selectable item at or after index, else the last one before it.
	public void select ( int index )
	{
		int found = -1;
		
		for ( int i = itemCount; --i >= 0; )
		{
			if ( selectable ( i ) && ( i >= index || found < 0 ) )
			{
				found = i;
			}
		}
		
		selectedIndex = found < 0 ? index : found;
		
		showSelection ();
	}
	
	// Shows the soft keys, lays out again (icons that load queued have their size by now) and
	// restarts the animations.
	public void reset ()
	{
		Engine.clearSoftKeys ();
		
		if ( slots[0] != -1 )
		{
			Engine.setSoftKey ( slots[0], 1 );
		}
		
		if ( slots[1] != -1 )
		{
			Engine.setSoftKey ( slots[1], 3 );
		}
		
		layout ( width, height, false );
		
		previous = -1;
		event = null;
		
		if ( incomingSprite != null )
		{
			incomingSprite.setFrame ( 0, -1, false );
		}
		
		for ( int i = 0; i < itemCount; i++ )
		{
			if ( loaded ( itemIcons[i] ) != null )
			{
				itemIcons[i].setFrame ( 0, -1, true );
			}
		}
	}
	
	public void setFonts ( TextFont title, TextFont text, TextFont bold )
	{
		menuTitleFont = title;
		menuTextFont = text;
		menuBoldFont = bold;
	}
	
	public void addImageItem ( String label, Image image, int style )
	{
		title = label;
		titleImage = image;
		titleStyle = style;
	}
	
	public void addIconItem ( String label, Sprite icon, int style )
	{
		title = label;
		titleIcon = icon;
		titleStyle = style;
	}
	
	// Kind 0 is a selectable entry, kind 1 a text paragraph; target is a scene or -1.
	public void addItem ( int index, int kind, String label, Image[] images, int target )
	{
		kinds[index] = kind + 1;
		labels[index] = label == null ? "" : label;
		this.images[index] = images;
		targets[index] = target;
	}
	
	public void addChoice ( int index, String label, Image[] images, String[] options, Image[] optionImages, int target )
	{
		addItem ( index, 2, label, images, target );
		this.options[index] = options;
		this.optionImages[index] = optionImages;
		maximum[index] = options.length - 1;
	}
	
	public void addRange ( int index, String label, Image[] images, int min, int max, int target )
	{
		addItem ( index, 3, label, images, target );
		minimum[index] = min;
		maximum[index] = max;
		values[index] = min;
	}
	
	// measure: the width and height kept are the inner size the content takes (frame left out),
	// so GameScreen.layoutMenu can shrink a popup to it; otherwise they are the given size.
	public void layout ( int width, int height, boolean measure )
	{
		framed = type == 4 || type == 5;
		
		int frame = framed ? FRAME : 0;
		
		TextFont text = font ( 1 ), bold = font ( 2 );
		
		lineHeight = Math.max ( Math.max ( text.getHeight (), bold.getHeight () ) + 2, Math.max ( outgoingSize, incomingSize ) );
		iconHeight = lineHeight - 5;
		
		for ( int i = 0; i < itemCount; i++ )
		{
			iconHeight = Math.max ( iconHeight, iconSize ( i, false ) );
		}
		
		int rowHeight = layoutMode == 1 ? iconHeight + 5 : lineHeight;
		
		itemWidth = width - 2 * frame - 2 * PAD;
		
		// Header
		Sprite titleIcon = loaded ( this.titleIcon );
		
		titleHidden = title == null && titleImage == null && this.titleIcon == null;
		titleMargin = 2 * PAD;
		titleLines = title == null ? new String[0] : wrap ( title, font ( 0 ), itemWidth );
		titleWidth = titleImage != null ? titleImage.getWidth () : titleIcon != null ? titleIcon.getWidth () : 0;
		headerHeight = PAD + ( titleImage != null ? titleImage.getHeight () : titleIcon != null ? titleIcon.frameHeight () : 0 );
		
		for ( int i = 0; i < titleLines.length; i++ )
		{
			titleWidth = Math.max ( titleWidth, font ( 0 ).stringWidth ( titleLines[i] ) );
			headerHeight += font ( 0 ).getHeight ();
		}
		
		if ( !titleHidden )
		{
			headerHeight += PAD;
		}
		
		// Items, one below the other; x is within the menu's inner area, y within the content
		contentHeight = 0;
		
		for ( int i = 0; i < itemCount; i++ )
		{
			int kind = kinds[i];
			int w = 0, h = 0;
			
			if ( kind != 0 )
			{
				int icon = iconSize ( i, true );
				
				lines[i] = kind == 2 ? wrap ( labels[i], text, itemWidth - icon ) : new String[] { labels[i] };
				
				for ( int j = 0; j < lines[i].length; j++ )
				{
					w = Math.max ( w, ( kind == 2 ? text : bold ).stringWidth ( lines[i][j] ) );
				}
				
				w += icon;
				
				if ( kind > 2 )
				{
					w += ( labels[i].length () > 0 ? GAP : 0 ) + 2 * text.stringWidth ( "< " ) + choiceWidth ( i );
				}
				
				w = Math.min ( w, itemWidth );
				h = lines[i].length * rowHeight;
			}
			
			itemBounds[i * 4] = frame + PAD + ( itemWidth - w >> 1 );
			itemBounds[i * 4 + 1] = contentHeight;
			itemBounds[i * 4 + 2] = w;
			itemBounds[i * 4 + 3] = h;
			
			contentHeight += h;
		}
		
		// A full-screen menu leaves the soft-key bar free
		visibleHeight = Math.max ( 0, height - 2 * frame - headerHeight - PAD - ( framed ? 0 : Engine.getSoftKeyBarHeight () ) );
		
		this.width = measure ? width - 2 * frame : width;
		this.height = measure ? headerHeight + contentHeight + PAD : height;
		
		showSelection ();
	}
	
	public void keyPressed ( int code, int kind )
	{
		if ( kind == 3 )
		{
			// A soft key acting on the selected item chooses it when it has a target; else, as fire
			// does, it runs this menu's own left action, which the key shown may stand in for (as
			// after a dialog)
			int action = Engine.getLastSoftKey ();
			
			if ( action != -1 )
			{
				if ( Engine.actionType ( action ) == 1 && target () == -1 && slots[0] != -1 )
				{
					action = slots[0];
				}
				
				event = Engine.actionType ( action ) == 1 && target () != -1 ? new int[] { 1, target () } : new int[] { 0, action };
			}
			
			return;
		}
		
		if ( kind != 0 )
		{
			return;
		}
		
		switch ( Engine.translateKey ( code ) )
		{
			case 50:
				move ( -1 );
				break;
				
			case 56:
				move ( 1 );
				break;
				
			case 52:
				change ( -1 );
				break;
				
			case 54:
				change ( 1 );
				break;
				
			case 53:
				if ( target () != -1 )
				{
					event = new int[] { 1, target () };
				}
				else if ( slots[0] != -1 )
				{
					event = new int[] { 0, slots[0] };
				}
				break;
		}
	}
	
	// Runs the selection animation; returns the event of the last key once, else null.
	public int[] update ( int elapsedTime )
	{
		outgoingTime += elapsedTime;
		
		if ( incomingSprite != null )
		{
			incomingSprite.update ( elapsedTime );
		}
		
		if ( outgoingSprite != null )
		{
			outgoingSprite.update ( elapsedTime );
		}
		
		for ( int i = 0; i < itemCount; i++ )
		{
			if ( loaded ( itemIcons[i] ) != null )
			{
				itemIcons[i].update ( elapsedTime );
			}
		}
		
		int[] result = event;
		
		event = null;
		
		return result;
	}
	
	public void paint ( Graphics g )
	{
		paintAt ( g, x, y );
	}
	
	public void paintAt ( Graphics g, int x, int y )
	{
		x += GameScreen.transitionOffset;
		
		int frame = framed ? FRAME : 0;
		
		if ( framed )
		{
			g.setColor ( 0x00deb856 );
			g.fillRect ( x, y, width, height );
			g.setColor ( 0x00391205 );
			g.drawRect ( x + 1, y + 1, width - 3, height - 3 );
			g.drawRect ( x + 2, y + 2, width - 5, height - 5 );
		}
		
		// Header: image or sprite, then the title lines; style 0 sets it left, others centred
		int left = x + frame + PAD;
		int centre = titleStyle == 0 ? left : x + ( width >> 1 );
		int anchor = Graphics.TOP | ( titleStyle == 0 ? Graphics.LEFT : Graphics.HCENTER );
		int top = y + frame + PAD;
		
		if ( titleImage != null )
		{
			g.drawImage ( titleImage, centre, top, anchor );
			top += titleImage.getHeight ();
		}
		else if ( loaded ( titleIcon ) != null )
		{
			g.setColor ( 0x00391205 );
			titleIcon.paint ( g, titleStyle == 0 ? left : centre - ( titleIcon.getWidth () >> 1 ), top );
			top += titleIcon.frameHeight ();
		}
		
		for ( int i = 0; i < titleLines.length; i++ )
		{
			font ( 0 ).drawString ( g, titleLines[i], centre, top, anchor );
			top += font ( 0 ).getHeight ();
		}
		
		// Items, clipped to the visible area and centred in it when they take less
		top = y + frame + headerHeight;
		
		int cx = g.getClipX (), cy = g.getClipY (), cw = g.getClipWidth (), ch = g.getClipHeight ();
		
		g.clipRect ( x + frame, top, width - 2 * frame, visibleHeight );
		
		top += Math.max ( 0, visibleHeight - contentHeight >> 1 ) - scroll;
		
		if ( previous != selectedIndex && selectable ( previous ) && outgoingTime < OUTGOING_TIME )
		{
			g.setColor ( 0x008a6a2a );
			paintHighlight ( g, outgoingSprite, x, top, previous );
		}
		
		if ( selectable ( selectedIndex ) )
		{
			g.setColor ( 0x00391205 );
			paintHighlight ( g, incomingSprite, x, top, selectedIndex );
		}
		
		for ( int i = 0; i < itemCount; i++ )
		{
			if ( kinds[i] != 0 )
			{
				paintItem ( g, i, x + itemBounds[i * 4], top + itemBounds[i * 4 + 1] );
			}
		}
		
		g.setClip ( cx, cy, cw, ch );
		
		// Marks for content scrolled out above or below
		g.setColor ( 0x00391205 );
		
		top = y + frame + headerHeight;
		
		if ( scroll > 0 )
		{
			GfxUtil.drawTriangle ( g, x + width - frame - 8, top + 1, 1, 4 );
		}
		
		if ( scroll < contentHeight - visibleHeight )
		{
			GfxUtil.drawTriangle ( g, x + width - frame - 8, top + visibleHeight - 2, 2, 4 );
		}
	}
	
	private void paintHighlight ( Graphics g, Sprite sprite, int x, int top, int index )
	{
		if ( sprite != null )
		{
			sprite.paint ( g, x + ( width - sprite.getWidth () >> 1 ), top + itemBounds[index * 4 + 1] + ( itemBounds[index * 4 + 3] - sprite.frameHeight () >> 1 ) );
		}
	}
	
	// The icon (sprite or first image, the second when selected), the label lines, then for a
	// choice or range "< value >" in a column of fixed width.
	private void paintItem ( Graphics g, int i, int x, int y )
	{
		int kind = kinds[i];
		int rowHeight = lines[i].length == 0 ? 0 : itemBounds[i * 4 + 3] / lines[i].length;
		int middle = y + ( rowHeight >> 1 );
		TextFont font = i == selectedIndex && kind != 2 ? font ( 2 ) : font ( 1 );
		int textY = middle - ( font.getHeight () >> 1 );
		
		// Sprites draw in the current colour: light on the selection, dark elsewhere
		g.setColor ( i == selectedIndex ? 0x00ffffff : 0x00391205 );
		
		if ( loaded ( itemIcons[i] ) != null )
		{
			itemIcons[i].paint ( g, x, middle - ( itemIcons[i].frameHeight () >> 1 ) );
		}
		else if ( image ( i ) != null )
		{
			g.drawImage ( image ( i ), x, middle, Graphics.LEFT | Graphics.VCENTER );
		}
		
		int icon = iconSize ( i, true );
		
		if ( kind == 2 )
		{
			for ( int j = 0; j < lines[i].length; j++ )
			{
				font.drawString ( g, lines[i][j], x + icon + ( itemBounds[i * 4 + 2] - icon >> 1 ), textY + j * rowHeight, Graphics.TOP | Graphics.HCENTER );
			}
			
			return;
		}
		
		font.drawString ( g, labels[i], x + icon, textY, Graphics.TOP | Graphics.LEFT );
		
		if ( kind < 3 )
		{
			return;
		}
		
		// The column sits at the right end of the row
		int arrow = font ( 1 ).stringWidth ( "< " );
		int column = choiceWidth ( i );
		int right = x + itemBounds[i * 4 + 2];
		int centre = right - arrow - ( column >> 1 );
		int value = values[i];
		
		font.drawString ( g, "<", right - column - 2 * arrow, textY, Graphics.TOP | Graphics.LEFT );
		font.drawString ( g, ">", right, textY, Graphics.TOP | Graphics.RIGHT );
		
		if ( loaded ( choiceIcons[i] ) != null )
		{
			Sprite sprite = choiceIcons[i];
			
			sprite.setFrame ( value % sprite.frameCount (), -1, false );
			sprite.paint ( g, centre - ( sprite.getWidth () >> 1 ), middle - ( sprite.frameHeight () >> 1 ) );
		}
		else if ( optionImages[i] != null && optionImages[i][value] != null )
		{
			g.drawImage ( optionImages[i][value], centre, middle, Graphics.HCENTER | Graphics.VCENTER );
		}
		else
		{
			font.drawString ( g, options[i] != null ? options[i][value] : String.valueOf ( value ), centre, textY, Graphics.TOP | Graphics.HCENTER );
		}
	}
	
	// Moves to the next selectable item that way, or scrolls a line when there is none.
	private void move ( int direction )
	{
		for ( int i = selectedIndex + direction; i >= 0 && i < itemCount; i += direction )
		{
			if ( selectable ( i ) )
			{
				previous = selectedIndex;
				outgoingTime = 0;
				selectedIndex = i;
				
				if ( incomingSprite != null )
				{
					incomingSprite.setFrame ( 0, -1, false );
				}
				
				if ( outgoingSprite != null )
				{
					outgoingSprite.setFrame ( 0, -1, false );
				}
				
				showSelection ();
				
				return;
			}
		}
		
		scrollTo ( scroll + direction * lineHeight );
	}
	
	// Left and right step a choice or range value within its bounds.
	private void change ( int direction )
	{
		if ( selectable ( selectedIndex ) && kinds[selectedIndex] > 2 )
		{
			values[selectedIndex] = Math.max ( minimum[selectedIndex], Math.min ( maximum[selectedIndex], values[selectedIndex] + direction ) );
		}
	}
	
	// Scrolls so the selected item is in view.
	private void showSelection ()
	{
		if ( selectable ( selectedIndex ) )
		{
			int top = itemBounds[selectedIndex * 4 + 1];
			int bottom = top + itemBounds[selectedIndex * 4 + 3];
			
			scrollTo ( top < scroll ? top : bottom > scroll + visibleHeight ? bottom - visibleHeight : scroll );
		}
	}
	
	private void scrollTo ( int position )
	{
		scroll = Math.max ( 0, Math.min ( contentHeight - visibleHeight, position ) );
	}
	
	private boolean selectable ( int index )
	{
		return index >= 0 && index < itemCount && kinds[index] != 0 && kinds[index] != 2;
	}
	
	private int target ()
	{
		return selectable ( selectedIndex ) ? targets[selectedIndex] : -1;
	}
	
	// 0 the title font, 1 the text font, 2 the bold font: this menu's own, else the default
	private TextFont font ( int which )
	{
		TextFont font = which == 0 ? menuTitleFont : which == 1 ? menuTextFont : menuBoldFont;
		
		return font != null ? font : which == 0 ? titleFont : which == 1 ? textFont : boldFont;
	}
	
	private Image image ( int i )
	{
		Image[] list = images[i];
		
		if ( list == null || list.length == 0 )
		{
			return null;
		}
		
		return i == selectedIndex && list.length > 1 && list[1] != null ? list[1] : list[0];
	}
	
	// The icon's width with the gap after it (across), or its height
	private int iconSize ( int i, boolean across )
	{
		Sprite icon = loaded ( itemIcons[i] );
		Image image = images[i] == null || images[i].length == 0 ? null : images[i][0];
		
		if ( icon != null )
		{
			return across ? icon.getWidth () + GAP : icon.frameHeight ();
		}
		
		return image == null ? 0 : across ? image.getWidth () + GAP : image.getHeight ();
	}
	
	// The sprite once its queued sequences have loaded, else null
	private static Sprite loaded ( Sprite sprite )
	{
		return sprite != null && sprite.isLoaded () ? sprite : null;
	}
	
	// The widest value of a choice or range, at least choiceWidths[i]
	private int choiceWidth ( int i )
	{
		int w = choiceWidths[i];
		
		if ( options[i] == null )
		{
			return Math.max ( w, Math.max ( valueWidth ( String.valueOf ( minimum[i] ) ), valueWidth ( String.valueOf ( maximum[i] ) ) ) );
		}
		
		for ( int j = 0; j < options[i].length; j++ )
		{
			w = Math.max ( w, optionImages[i] != null && optionImages[i][j] != null ? optionImages[i][j].getWidth () : valueWidth ( options[i][j] ) );
		}
		
		return w;
	}
	
	private int valueWidth ( String s )
	{
		return Math.max ( font ( 1 ).stringWidth ( s ), font ( 2 ).stringWidth ( s ) );
	}
	
	// Splits text at the two characters \n and wraps it at spaces to the width.
	static String[] wrap ( String text, TextFont font, int width )
	{
		Vector result = new Vector ();
		int start = 0;
		
		while ( true )
		{
			int end = text.indexOf ( "\\n", start );
			String line = text.substring ( start, end < 0 ? text.length () : end );
			
			while ( font.stringWidth ( line ) > width )
			{
				int cut = line.lastIndexOf ( ' ' );
				
				while ( cut > 0 && font.stringWidth ( line.substring ( 0, cut ) ) > width )
				{
					cut = line.lastIndexOf ( ' ', cut - 1 );
				}
				
				if ( cut <= 0 )
				{
					break;
				}
				
				result.addElement ( line.substring ( 0, cut ) );
				line = line.substring ( cut + 1 );
			}
			
			result.addElement ( line );
			
			if ( end < 0 )
			{
				break;
			}
			
			start = end + 2;
		}
		
		String[] lines = new String[result.size ()];
		
		result.copyInto ( lines );
		
		return lines;
	}
}
