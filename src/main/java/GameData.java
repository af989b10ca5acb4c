/**
 * STUB (to be written): id tables.
 */
public final class GameData
{
	public static int[] carImageIds = { 65565, 65566 };
	public static int[][] upgradeNameIds = new int[7][2];
	public static int[] levelNameIds = new int[4];
	public static int[] upgradeImageIds = new int[4];
	public static int[] trackMusicIds = new int[3];
	public static int[] tipIds = new int[4];
}
