import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

/**
 * The race and the player's progress as the game runs them: choosing a game, races won and
 * lost, locks, upgrades, pausing and the saved progress; then the race rules themselves.
 */
public class RaceTest
{
	// Past the trial gate as a player passes it, then on to the given scene.
	static GameModel go ( int index )
	{
		GameDriver.toMainMenu ();
		
		to ( index );
		at ( index );
		
		return GameDriver.model ();
	}
	
	// The scene shown and its slide-in over, so that it takes keys
	static void at ( int index )
	{
		GameDriver.waitFor ( index, 20000 );
		GameDriver.waitUntil ( () -> !GameDriver.scene ().controller.isBusy (), 2000 );
	}
	
	static void choose ( int item )
	{
		choose ( item, GameDriver.FIRE );
	}
	
	static void choose ( int item, int key )
	{
		synchronized ( GameCanvas.instance )
		{
			GameDriver.scene ().currentPanel.select ( item );
		}
		
		GameDriver.key ( key );
	}
	
	// Whether the Play panel shown lists Continue (its item 0)
	static boolean listsContinue ()
	{
		return ( (int[])GameDriver.field ( GameDriver.scene ().currentPanel, "kinds" ) )[0] != 0;
	}
	
	// Races from the race panel (6) and comes to the line 20 m on, ahead of the rivals or
	// behind all three.
	static void race ( GameModel model, boolean win )
	{
		GameDriver.key ( GameDriver.SOFT_LEFT );
		at ( 31 );
		
		synchronized ( GameCanvas.instance )
		{
			model.timer = 0;
			model.position[0] = model.length - 20000;
			model.speed[0] = model.topSpeed;
			
			for ( int k = 1; k < 4; k++ )
			{
				model.position[k] = win ? 0 : model.length + 10000;
			}
		}
		
		GameDriver.key ( GameDriver.UP );
	}
	
	// After a career race won, the map shows the route on with Car (15) and Race (13).
	@Test
	public void aCareerWinLeadsToItsMapWithCarAndRace ()
	{
		GameModel model = go ( 6 );
		
		model.reset ();
		GameModel.gameMode = 6;
		model.trackIndex = model.routeIndex = model.segmentIndex = 0;
		race ( model, true );
		at ( 36 );
		GameDriver.frames ( 3 );
		
		assertEquals ( 1, model.segmentIndex );
		assertEquals ( 15, Engine.softKeys[0] );
		assertEquals ( 13, Engine.softKeys[1] );
		
		GameDriver.key ( GameDriver.SOFT_RIGHT );
		at ( 6 );
		GameDriver.key ( GameDriver.SOFT_RIGHT );
		at ( 12 );
		
		assertTrue ( listsContinue () );
	}
	
	@Test
	public void aLostRaceGoesBackToTheRacePanelAndPaysNothing ()
	{
		GameModel model = go ( 6 );
		
		GameModel.gameMode = 0;
		model.reset ();
		race ( model, false );
		at ( 6 );
		
		assertEquals ( 4, model.place );
		assertEquals ( 0, model.money );
		assertEquals ( 0, model.unlockedLevel );
	}
	
	// Once the dialog is closed, the left soft key takes a track on as Go does: the lock still holds.
	@Test
	public void aLockedTrackOpensTheLockedDialogAndTheGameStays ()
	{
		GameModel model = go ( 12 );
		
		model.reset ();
		choose ( 2 );
		at ( 13 );
		
		assertEquals ( 0, GameModel.gameMode );
		
		choose ( 1 );
		GameDriver.frames ( 10 );
		
		assertEquals ( 13, GameDriver.at () );
		assertTrue ( GameDriver.scene ().controller.isDialogPending () );
		
		GameDriver.key ( GameDriver.SOFT_LEFT );
		GameDriver.key ( GameDriver.SOFT_LEFT );
		GameDriver.frames ( 10 );
		
		assertTrue ( GameDriver.scene ().controller.isDialogPending () );
		
		GameDriver.key ( GameDriver.SOFT_LEFT );
		choose ( 0, GameDriver.SOFT_LEFT );
		at ( 14 );
	}
	
	// A locked track left highlighted in the track choice is not the quick race's.
	@Test
	public void aQuickRaceRunsOnAnOpenTrack ()
	{
		GameModel model = go ( 12 );
		
		model.reset ();
		choose ( 2 );
		at ( 13 );
		GameDriver.key ( GameDriver.DOWN );
		GameDriver.key ( GameDriver.SOFT_RIGHT );
		at ( 12 );
		choose ( 4 );
		at ( 14 );
		choose ( 0 );
		at ( 36 );
		
		assertEquals ( 3, GameModel.gameMode );
		assertEquals ( 0, model.trackIndex );
	}
	
	@Test
	public void aLockedCarOpensTheLockedDialogInsteadOfTheRace ()
	{
		GameModel model = go ( 15 );
		
		model.reset ();
		GameDriver.key ( GameDriver.RIGHT );
		GameDriver.key ( GameDriver.FIRE );
		GameDriver.frames ( 10 );
		
		assertEquals ( 0, GameModel.selectedCar );
		assertEquals ( 15, GameDriver.at () );
		assertTrue ( GameDriver.scene ().controller.isDialogPending () );
		
		GameDriver.key ( GameDriver.SOFT_LEFT );
		GameDriver.key ( GameDriver.LEFT );
		GameDriver.key ( GameDriver.FIRE );
		at ( 6 );
	}
	
	// Branch 43 goes on to a career's map, else to a quick race (mode 3) and its difficulty.
	@Test
	public void theContinueBranchTakesEachOfItsTargets ()
	{
		GameModel model = go ( 12 );
		
		model.reset ();
		to ( 43 );
		at ( 14 );
		
		assertEquals ( 3, GameModel.gameMode );
		
		model.canContinue = true;
		model.newGame ();
		to ( 43 );
		at ( 36 );
	}
	
	static void to ( int index )
	{
		synchronized ( GameCanvas.instance )
		{
			GameDriver.scene ().goTo ( index );
		}
	}
	
	// A won race pays, opens the next track, and the winnings buy the first upgrade they cover,
	// which makes the car faster.
	@Test
	public void aWonRacePaysOpensTheNextTrackAndBuysAnUpgrade ()
	{
		GameModel model = go ( 6 );
		
		GameModel.gameMode = 0;
		GameModel.difficulty = 2;
		GameModel.selectedCar = 1;
		model.reset ();
		model.money = 50;
		model.trackIndex = 0;
		race ( model, true );
		at ( 6 );
		
		assertEquals ( 1, model.unlockedLevel );
		assertTrue ( model.upgradeOwned[0] );
		assertEquals ( 50 + 100 - GameModel.upgradePrices[0][0], model.money );
		
		int before = model.topSpeed;
		
		model.startRace ();
		
		assertEquals ( before + 100 * GameModel.upgradeBonuses[0][0], model.topSpeed );
	}
	
	// Reset, chosen in Play, also takes Continue off Play.
	@Test
	public void progressSurvivesARestartAndResetClearsIt ()
	{
		GameDriver.toMainMenu ();
		
		GameModel model = GameDriver.model ();
		
		model.reset ();
		model.money = 321;
		model.unlockedLevel = 2;
		model.upgradeOwned[4] = true;
		model.career = 1 << 16 | 3;
		model.hasSavedGame = true;
		model.save ();
		
		GameModel restarted = new GameModel ( GameModel.font, null );
		
		restarted.init ();
		restarted.newGame ();
		
		assertEquals ( 321, restarted.money );
		assertTrue ( restarted.isCarUnlocked ( 0 ) && restarted.upgradeOwned[4] && restarted.hasSavedGame );
		assertEquals ( 1, restarted.trackIndex );
		assertEquals ( 3, restarted.segmentIndex );
		
		to ( 12 );
		at ( 12 );
		
		assertTrue ( listsContinue () );
		
		choose ( 5 );
		at ( 19 );
		GameDriver.key ( GameDriver.SOFT_LEFT );
		at ( 12 );
		
		assertFalse ( listsContinue () );
		
		restarted.init ();
		
		assertEquals ( 0, restarted.money );
		assertFalse ( restarted.isCarUnlocked ( 0 ) || restarted.upgradeOwned[4] || restarted.hasSavedGame );
	}
	
	@Test
	public void theRacePausesComesBackInScene4AfterAnInterruptionAndQuitsToTheRaceOverDialog ()
	{
		go ( 6 );
		
		GameModel.gameMode = 0;
		GameDriver.key ( GameDriver.SOFT_LEFT );
		at ( 31 );
		GameDriver.key ( GameDriver.SOFT_RIGHT );
		at ( 9 );
		GameDriver.key ( GameDriver.SOFT_LEFT );
		at ( 31 );
		
		synchronized ( GameCanvas.instance )
		{
			GameDriver.game.handleKey ( 1 );
		}
		
		at ( 4 );
		GameDriver.key ( GameDriver.SOFT_LEFT );
		at ( 31 );
		
		// Quitting ends in the race-over dialog, whose OK closes the game and goes to Play.
		GameDriver.key ( GameDriver.SOFT_RIGHT );
		at ( 9 );
		GameDriver.key ( GameDriver.SOFT_RIGHT );
		at ( 10 );
		GameDriver.key ( GameDriver.SOFT_LEFT );
		at ( 23 );
		GameDriver.key ( GameDriver.SOFT_LEFT );
		at ( 12 );
		
		assertEquals ( -1, GameModel.gameMode );
	}
	
	// The rules
	
	// Frames of 100 ms up to ms, or to the first result
	static int run ( GameModel model, int ms )
	{
		int result = 0;
		
		for ( ; ms > 0 && result == 0; ms -= 100 )
		{
			result = model.update ( 100 );
		}
		
		return result;
	}
	
	// A race on the first track, past its countdown
	static GameModel start ( int mode, int difficulty )
	{
		GameModel model = new GameModel ( GameModel.font, null );
		
		GameModel.gameMode = mode;
		GameModel.difficulty = difficulty;
		GameModel.selectedCar = 1;
		model.startRace ();
		run ( model, 3000 );
		
		return model;
	}
	
	@Test
	public void rivalsGoFasterOnAHarderDifficulty ()
	{
		GameModel easy = start ( 0, 2 );
		
		run ( easy, 10000 );
		
		GameModel hard = start ( 0, 4 );
		
		run ( hard, 10000 );
		
		assertTrue ( hard.speed[3] > easy.speed[3] );
		assertTrue ( hard.position[3] > easy.position[3] );
	}
	
	@Test
	public void aCarRunningIntoARivalIsHeldBehindIt ()
	{
		GameModel model = start ( 0, 2 );
		
		model.speed[0] = model.topSpeed;
		model.position[0] = model.position[2] - 5000;
		run ( model, 100 );
		
		assertEquals ( model.position[2] - 4000, model.position[0] );
		assertTrue ( model.speed[0] < model.speed[2] );
	}
	
	@Test
	public void aCareerWinTakesTheRouteOnAndItsLastRaceTheNextTrack ()
	{
		GameModel model = start ( 6, 2 );
		
		model.position[0] = model.length;
		run ( model, 100 );
		
		assertEquals ( 1, model.segmentIndex );
		assertEquals ( 0, model.unlockedLevel );
		assertTrue ( model.canContinue && model.hasSavedGame );
		
		model.segmentIndex = 5;
		model.startRace ();
		run ( model, 3000 );
		model.position[0] = model.length;
		run ( model, 100 );
		
		assertEquals ( 1, model.trackIndex );
		assertEquals ( 0, model.segmentIndex );
		assertEquals ( 1, model.unlockedLevel );
		assertEquals ( 1 << 16, model.career );
	}
	
	@Test
	public void theCareerEndsWithTheLastTracksRoute ()
	{
		GameModel model = start ( 6, 2 );
		
		model.trackIndex = 2;
		model.segmentIndex = 5;
		model.startRace ();
		run ( model, 3000 );
		model.position[0] = model.length;
		run ( model, 100 );
		
		assertFalse ( model.canContinue || model.hasSavedGame );
		assertEquals ( 2, model.trackIndex );
	}
	
	@Test
	public void anUpgradeTierOpensWithItsTrackOnceTheTierBelowIsOwned ()
	{
		GameModel model = new GameModel ( GameModel.font, null );
		
		model.unlockedLevel = 1;
		
		assertTrue ( model.isUpgradeUnlocked ( 3, 0 ) );
		assertFalse ( model.isUpgradeUnlocked ( 3, 1 ) );
		
		model.upgradeOwned[9] = true;
		
		assertTrue ( model.isUpgradeUnlocked ( 3, 1 ) );
		assertFalse ( model.isUpgradeUnlocked ( 3, 2 ) );
	}
	
	@Test
	public void practiceRunsAlone ()
	{
		GameModel model = start ( 0, 2 );
		
		model.startPractice ();
		run ( model, 3000 );
		model.position[0] = model.length;
		
		assertEquals ( 3, run ( model, 3000 ) );
		assertEquals ( 1, model.cars );
		assertEquals ( 0, model.prize );
	}
}
