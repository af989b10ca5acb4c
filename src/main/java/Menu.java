import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * STUB (to be written): the panel.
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
	}
	
	public void select ( int index )
	{
		selectedIndex = index;
	}
	
	public void reset ()
	{
	}
	
	public void setFonts ( TextFont title, TextFont text, TextFont bold )
	{
	}
	
	public void addImageItem ( String label, Image image, int style )
	{
	}
	
	public void addIconItem ( String label, Sprite icon, int style )
	{
	}
	
	public void addItem ( int index, int kind, String label, Image[] images, int target )
	{
	}
	
	public void addChoice ( int index, String label, Image[] images, String[] options, Image[] optionImages, int target )
	{
	}
	
	public void addRange ( int index, String label, Image[] images, int min, int max, int target )
	{
	}
	
	public void layout ( int width, int height, boolean measure )
	{
		this.width = width;
		this.height = height;
	}
	
	public void keyPressed ( int code, int kind )
	{
	}
	
	public int[] update ( int elapsedTime )
	{
		return null;
	}
	
	public void paint ( Graphics g )
	{
		paintAt ( g, x, y );
	}
	
	public void paintAt ( Graphics g, int x, int y )
	{
	}
}
