import javax.microedition.lcdui.Image;

/**
 * STUB (to be written): the other games' pages.
 */
public final class MoreGames
{
	public static int animTime;
	public static String[] links = new String[0];
	public static int targetPage;
	public static int currentPage;
	public static int returnPage;
	public static int selectKey;
	public static int pageCount;
	public static String url;
	public static Menu[] pages;
	public static Menu activePage, loadingPage, noLinkPage;
	public static Image leftArrow, rightArrow;
	public static int[][] layout;
	
	public static void init ( int[] a, int[] b, int[] c, int[] d, String[] links, int textBase, int count )
	{
		MoreGames.links = links;
	}
}
