/**
 * Id tables: the strings, images and music that the game's screens show for cars, upgrades,
 * tracks and loading tips.
 */
public final class GameData
{
	// Car images, indexed by GameModel.selectedCar
	public static int[] carImageIds = { 65565, 65566 };
	
	// Per upgrade group: its name and the text of its bonus ({0} the bonus)
	public static int[][] upgradeNameIds = { { 90, 100 }, { 91, 101 }, { 92, 102 }, { 93, 103 }, { 94, 100 }, { 95, 101 }, { 96, 102 } };
	
	// The stock part, then the three upgrade tiers
	public static int[] levelNameIds = { 84, 85, 86, 87 };
	
	// One image per upgrade tier, then the image of a locked tier
	public static int[] upgradeImageIds = { 65600, 65601, 65602, 65603 };
	
	// Race music, indexed by track
	public static int[] trackMusicIds = { 524352, 524353, 524354 };
	
	// Tips shown while a race loads
	public static int[] tipIds = { 110, 111, 112, 113 };
}
