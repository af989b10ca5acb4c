import javax.microedition.lcdui.Image;

/**
 * The other games' pages: one full-screen page per link, which GameScreen turns with left and
 * right and whose link selectKey opens, plus the error page (a link that failed to open) and the
 * no-link page.
 */
public final class MoreGames
{
	public static int animTime;
	public static String[] links = new String[0];
	public static int targetPage;
	public static int currentPage;
	public static int returnPage;
	
	// The soft-key action that opens the page's link
	public static int selectKey = 7;
	
	public static int pageCount;
	public static String url;
	public static Menu[] pages;
	public static Menu activePage, loadingPage, noLinkPage;
	public static Image leftArrow, rightArrow;
	
	// The layout resource as GameScreen reads it: layout[field][record], a record per link
	public static int[][] layout;
	
	/**
	 * Builds the pages from the links (null for a dropped link): link n's page shows record n of the
	 * layout, the game's picture and name over its icon and text. The texts textBase.. (count of
	 * them) are the open action's label, then the title and text of the error page and of the
	 * no-link page.
	 */
	public static void init ( int[] names, int[] texts, int[] pictures, int[] icons, String[] links, int textBase, int count )
	{
		String[] common = new String[count];
		
		Engine.loadTexts ( textBase, textBase + count - 1, common, 0 );
		
		pageCount = 0;
		
		for ( int i = 0; i < links.length; i++ )
		{
			if ( links[i] != null )
			{
				pageCount++;
			}
		}
		
		MoreGames.links = new String[pageCount];
		pages = new Menu[pageCount];
		leftArrow = Engine.loadImage ( 65680 );
		rightArrow = Engine.loadImage ( 65681 );
		
		// With more than one page, GameScreen draws the arrows beside the page
		int margin = pageCount > 1 ? rightArrow.getWidth () + 5 : 0;
		
		for ( int i = 0, n = 0; i < links.length; i++ )
		{
			if ( links[i] == null )
			{
				continue;
			}
			
			// A link past the layout's records takes them from the start again
			int record = i % names.length;
			Menu page = pages[n] = new Menu ();
			
			MoreGames.links[n++] = links[i];
			
			page.setItem ( 1, 1, 0 );
			page.addImageItem ( Engine.getString ( names[record] ), Engine.loadImage ( pictures[record] ), 1 );
			page.addItem ( 0, 1, Engine.getString ( texts[record] ), new Image[] { Engine.loadImage ( icons[record] ) }, -1 );
			page.slots[0] = selectKey;
			page.slots[1] = 5;
			page.layout ( Engine.getWidth () - 2 * margin, Engine.getHeight (), false );
		}
		
		Menu[] notes = { loadingPage = new Menu (), noLinkPage = new Menu () };
		
		for ( int i = 0; i < 2; i++ )
		{
			notes[i].setItem ( 1, 1, 0 );
			notes[i].addImageItem ( common[1 + 2 * i], (Image)null, 1 );
			notes[i].addItem ( 0, 1, common[2 + 2 * i], null, -1 );
			notes[i].slots[0] = 1;
			notes[i].layout ( Engine.getWidth (), Engine.getHeight (), false );
		}
	}
}
