import javax.microedition.lcdui.Graphics;

/**
 * STUB (to be written): the race and the player's progress.
 */
public final class GameModel
{
	public static int gameMode;
	public static int difficulty;
	public static int selectedCar;
	public static TextFont font;
	public static int[][] upgradePrices = new int[7][3];
	public static int[][] upgradeBonuses = new int[7][3];
	
	public boolean needsSave;
	public boolean hasSavedGame;
	public boolean canContinue;
	public byte unlockedLevel;
	public boolean[] upgradeOwned = new boolean[21];
	public int trackIndex;
	public int routeIndex;
	public int segmentIndex;
	public int raceStatus;
	
	public GameModel ( TextFont font, TextFont boldFont )
	{
		GameModel.font = font;
	}
	
	public static void fillAlpha ( Graphics g, int x, int y, int w, int h, int color, int alpha )
	{
	}
	
	public void init () { }
	public void load ( int step ) { }
	public void unload () { }
	public int update ( int elapsedTime ) { return 0; }
	public void paint ( Graphics g ) { }
	public void keyPressed ( int code, int kind ) { }
	public void startRace () { }
	public void startPractice () { }
	public void abortRace () { }
	public void newGame () { }
	public void reset () { }
	public void save () { }
	public void close () { }
	public boolean isCarUnlocked ( int car ) { return true; }
	public boolean isUpgradeUnlocked ( int group, int tier ) { return true; }
	public int getDistance () { return 0; }
	public int getPrize () { return 0; }
}
