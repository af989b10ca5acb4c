import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The race and the player's progress. A race runs on a straight road of three lanes: the
 * player's car (index 0) and up to three rivals drive along it, the player changes lane, speeds
 * up and brakes, and the first past the track's distance wins. Wins pay money, which buys the
 * upgrades as soon as they are open and paid for, and open the next track; a career runs a
 * route of races on each track in turn. Progress is kept in the record "progress".
 */
public final class GameModel
{
	// A career runs a route of SEGMENTS races on each of TRACKS tracks.
	private static final int TRACKS = 3, SEGMENTS = 6;
	
	// Lane width and car width in pixels; positions along the road are in mm, drawn 100 mm a pixel.
	private static final int LANE = 48, CAR_WIDTH = 26, CAR_LENGTH = 4000;
	
	// Speed, grip and brakes of each car, as the car choice shows them
	private static final int[][] CARS = { { 5, 3, 4 }, { 3, 5, 5 } };
	
	private static final int[] COLORS = { 0xc03020, 0x2050c0, 0xe0c020, 0x30a030, 0xe0e0e0 };
	
	private static final Random random = new Random ();
	
	public static int gameMode;
	public static int difficulty = 2;
	public static int selectedCar = 1;
	public static TextFont font;
	
	// Per group (engine, tyres, brakes, gearbox, turbo, suspension, pads) and tier
	public static int[][] upgradePrices = { { 150, 400, 900 }, { 120, 350, 800 }, { 100, 300, 700 }, { 130, 380, 850 }, { 200, 500, 1000 }, { 110, 320, 750 }, { 90, 280, 650 } };
	
	// Group g raises stat g % 4: top speed (km/h), steering (pixels a second), braking or
	// acceleration (km/h a second).
	public static int[][] upgradeBonuses = { { 5, 10, 20 }, { 10, 20, 30 }, { 10, 20, 30 }, { 3, 6, 10 }, { 4, 8, 15 }, { 8, 16, 25 }, { 8, 16, 25 } };
	
	public boolean needsSave;
	
	// A career is saved to continue (newGame goes on with it).
	public boolean hasSavedGame;
	
	// A career goes on: one is saved, or the race just won took it on.
	public boolean canContinue;
	
	// The highest open track
	public byte unlockedLevel;
	
	// Indexed group * 3 + tier
	public boolean[] upgradeOwned = new boolean[21];
	
	public int trackIndex;
	public int routeIndex;
	public int segmentIndex;
	
	// 0 the countdown, 3 racing, then 1 won or 2 lost while the result shows.
	public int raceStatus;
	
	int money;
	
	// The saved career: track << 16 | route << 8 | segment
	int career;
	
	// Per car, 0 the player: position (mm), speed (1/100 km/h) and x on the road (pixels)
	int cars;
	int[] position = new int[4], speed = new int[4], x = new int[4];
	int lane, throttle, length, timer, place, prize, bump;
	
	// The player's car: top speed (1/100 km/h), acceleration and braking (1/100 km/h a second),
	// steering (pixels a second)
	int topSpeed, acceleration, braking, steering;
	
	boolean paused;
	
	private TextFont smallFont;
	
	// One roadside object every 25 m: its distance from the road, negative on the left
	short[] scenery;
	
	public GameModel ( TextFont font, TextFont smallFont )
	{
		GameModel.font = font;
		this.smallFont = smallFont;
	}
	
	public static void fillAlpha ( Graphics g, int x, int y, int w, int h, int color, int alpha )
	{
		int[] row = new int[w];
		
		for ( int i = 0; i < w; i++ )
		{
			row[i] = alpha << 24 | color & 0xffffff;
		}
		
		// An image of the row, drawn h times, blends where drawRGB may only copy.
		Image line = Image.createRGBImage ( row, w, 1, true );
		
		for ( int j = 0; j < h; j++ )
		{
			g.drawImage ( line, x, y + j, Graphics.TOP | Graphics.LEFT );
		}
	}
	
	// Layout: saved career flag, open track, money (4 bytes), career track, route and segment,
	// one byte per upgrade.
	public void init ()
	{
		byte[] data = Engine.loadRecord ( "progress" );
		
		reset ();
		
		if ( data != null )
		{
			hasSavedGame = canContinue = data[0] != 0;
			unlockedLevel = data[1];
			
			money = ( data[2] & 255 ) << 24 | ( data[3] & 255 ) << 16 | ( data[4] & 255 ) << 8 | data[5] & 255;
			career = ( data[6] & 255 ) << 16 | ( data[7] & 255 ) << 8 | data[8] & 255;
			
			for ( int i = 0; i < 21; i++ )
			{
				upgradeOwned[i] = data[9 + i] != 0;
			}
		}
	}
	
	public void save ()
	{
		byte[] data = new byte[30];
		
		data[0] = (byte)( hasSavedGame ? 1 : 0 );
		data[1] = unlockedLevel;
		
		for ( int i = 0; i < 4; i++ )
		{
			data[2 + i] = (byte)( money >> 24 - 8 * i );
		}
		
		for ( int i = 0; i < 3; i++ )
		{
			data[6 + i] = (byte)( career >> 16 - 8 * i );
		}
		
		for ( int i = 0; i < 21; i++ )
		{
			data[9 + i] = (byte)( upgradeOwned[i] ? 1 : 0 );
		}
		
		Engine.saveRecord ( "progress", data, 1 );
	}
	
	// Goes on with the saved career.
	public void newGame ()
	{
		gameMode = 6;
		trackIndex = career >> 16;
		routeIndex = career >> 8 & 255;
		segmentIndex = career & 255;
	}
	
	public void reset ()
	{
		hasSavedGame = canContinue = false;
		unlockedLevel = 0;
		money = career = 0;
		upgradeOwned = new boolean[21];
	}
	
	// Ends the game; the progress stays.
	public void close ()
	{
		gameMode = -1;
	}
	
	// The second car opens with the last track.
	public boolean isCarUnlocked ( int car )
	{
		return car == 1 || unlockedLevel == TRACKS - 1;
	}
	
	// A tier opens with the track of its number, once the tier below it is owned.
	public boolean isUpgradeUnlocked ( int group, int tier )
	{
		return tier <= unlockedLevel && ( tier == 0 || upgradeOwned[group * 3 + tier - 1] );
	}
	
	// Metres of the race on the current track and segment
	public int getDistance ()
	{
		return 800 + 200 * trackIndex + 50 * ( segmentIndex + 1 );
	}
	
	// Money for winning the race on the current track
	public int getPrize ()
	{
		return ( 100 + 50 * trackIndex ) * ( difficulty - 1 );
	}
	
	// Steps 0..99: one roadside object each.
	public void load ( int step )
	{
		if ( step == 0 )
		{
			scenery = new short[100];
		}
		
		scenery[step] = (short)( random.nextInt () % 40 );
	}
	
	public void unload ()
	{
		scenery = null;
	}
	
	// Rivals in practice mode (1) stay at home; the player starts behind them in the middle lane.
	public void startRace ()
	{
		int[] bonus = new int[4];
		
		for ( int i = 0; i < 21; i++ )
		{
			if ( upgradeOwned[i] )
			{
				bonus[i / 3 % 4] += upgradeBonuses[i / 3][i % 3];
			}
		}
		
		int[] stats = CARS[selectedCar];
		
		topSpeed = ( 150 + 10 * stats[0] + bonus[0] ) * 100;
		steering = 60 + 20 * stats[1] + bonus[1];
		braking = ( 40 + 10 * stats[2] + bonus[2] ) * 100;
		acceleration = ( 35 + bonus[3] ) * 100;
		
		for ( int k = 0; k < 4; k++ )
		{
			position[k] = k * 6000;
			speed[k] = 0;
			x[k] = LANE / 2 + ( k == 0 ? 1 : k - 1 ) * LANE;
		}
		
		cars = gameMode == 1 ? 1 : 4;
		lane = 1;
		throttle = bump = 0;
		length = getDistance () * 1000;
		raceStatus = 0;
		timer = 3000;
		paused = false;
	}
	
	public void startPractice ()
	{
		startRace ();
		
		cars = 1;
	}
	
	// Quitting a career race starts its route again, the saved one too.
	public void abortRace ()
	{
		raceStatus = 2;
		segmentIndex = 0;
		career &= 0xffff00;
		needsSave = true;
	}
	
	// Either soft key opens the in-race menu; up speeds up, down brakes, left and right change lane.
	public void keyPressed ( int code, int kind )
	{
		if ( kind == 3 )
		{
			paused = true;
			return;
		}
		
		switch ( Engine.translateKey ( code ) )
		{
			case 50:
				throttle = 1;
				break;
			case 56:
				throttle = -1;
				break;
			case 52:
				lane = Math.max ( 0, lane - 1 );
				break;
			case 54:
				lane = Math.min ( 2, lane + 1 );
				break;
		}
	}
	
	/**
	 * Returns 6 for the in-race menu, and when the result has shown 2 for a career race won with
	 * the career going on (to its map) and 3 for any other (to the race panel); otherwise 0.
	 */
	public int update ( int elapsedTime )
	{
		// The race shows one soft key, Back, for its menu, and moves every frame.
		Engine.clearSoftKeys ();
		Engine.setSoftKey ( 12, 2 );
		GameCanvas.repaintNeeded = true;
		
		if ( paused )
		{
			paused = false;
			return 6;
		}
		
		// A long frame (after a load) counts as 100 ms.
		int t = Math.min ( elapsedTime, 100 );
		
		timer -= t;
		
		if ( raceStatus == 0 )
		{
			if ( timer <= 0 )
			{
				raceStatus = 3;
			}
			return 0;
		}
		
		drive ( t );
		
		if ( raceStatus == 3 )
		{
			if ( position[0] >= length )
			{
				finish ();
			}
			return 0;
		}
		
		if ( timer > 0 )
		{
			return 0;
		}
		
		return raceStatus == 1 && gameMode == 6 && canContinue ? 2 : 3;
	}
	
	private void drive ( int t )
	{
		// Past the line the player's car brakes to a stop.
		if ( raceStatus != 3 )
		{
			throttle = -1;
		}
		
		int v = speed[0] + ( throttle > 0 ? acceleration : throttle < 0 ? -braking : -1000 ) * t / 1000;
		
		speed[0] = Math.max ( 0, Math.min ( topSpeed, v ) );
		
		int step = Math.max ( 1, steering * t / 1000 );
		
		x[0] += Math.max ( -step, Math.min ( step, LANE / 2 + lane * LANE - x[0] ) );
		
		// Rivals keep their lanes at a pace that rises with the difficulty and the track.
		for ( int k = 1; k < cars; k++ )
		{
			speed[k] = Math.min ( ( 100 + 15 * difficulty + 5 * k + 5 * trackIndex ) * 100, speed[k] + 35 * t / 10 );
		}
		
		for ( int k = 0; k < cars; k++ )
		{
			position[k] += speed[k] * t / 360;
		}
		
		// A car that runs into the back of another in its lane is held behind it, slower.
		bump = Math.max ( 0, bump - t );
		
		for ( int k = 1; k < cars; k++ )
		{
			int gap = position[k] - position[0];
			
			if ( Math.abs ( x[k] - x[0] ) < CAR_WIDTH && Math.abs ( gap ) < CAR_LENGTH )
			{
				int behind = gap > 0 ? 0 : k;
				
				position[behind] = position[k - behind] - CAR_LENGTH;
				speed[behind] = Math.max ( 0, Math.min ( speed[behind], speed[k - behind] - 1000 ) );
				bump = 300;
			}
		}
	}
	
	// The player's place is one more than the rivals already past the line; a win pays and
	// takes the career on.
	private void finish ()
	{
		place = 1;
		
		for ( int k = 1; k < cars; k++ )
		{
			if ( position[k] >= length )
			{
				place++;
			}
		}
		
		raceStatus = place == 1 ? 1 : 2;
		timer = 2500;
		prize = 0;
		
		if ( raceStatus == 2 || cars == 1 )
		{
			return;
		}
		
		prize = getPrize ();
		money += prize;
		
		int open = trackIndex + 1;
		
		if ( gameMode == 6 )
		{
			open = 0;
			
			if ( ++segmentIndex == SEGMENTS )
			{
				segmentIndex = routeIndex = 0;
				open = trackIndex + 1;
				
				if ( open < TRACKS )
				{
					trackIndex = open;
				}
			}
			
			canContinue = hasSavedGame = open < TRACKS;
			career = trackIndex << 16 | routeIndex << 8 | segmentIndex;
		}
		
		if ( open < TRACKS && open > unlockedLevel )
		{
			unlockedLevel = (byte)open;
		}
		
		// Upgrades are bought in order of tier, then group, as far as the money goes.
		for ( int i = 0; i < 21; i++ )
		{
			int group = i % 7, tier = i / 7;
			
			if ( !upgradeOwned[group * 3 + tier] && isUpgradeUnlocked ( group, tier ) && upgradePrices[group][tier] <= money )
			{
				money -= upgradePrices[group][tier];
				upgradeOwned[group * 3 + tier] = true;
			}
		}
		
		needsSave = true;
	}
	
	public void paint ( Graphics g )
	{
		int w = Engine.getWidth (), h = Engine.getHeight ();
		
		// The view shakes after a bump and near top speed.
		int shake = bump > 0 || speed[0] > topSpeed * 9 / 10 ? 1 : 0;
		int left = ( w - 3 * LANE >> 1 ) + GameScreen.jitterX * shake;
		int carY = h - 100 + GameScreen.jitterY * shake;
		
		g.setClip ( 0, 0, w, h );
		g.setColor ( 0x3c8c30 );
		g.fillRect ( 0, 0, w, h );
		g.setColor ( 0x1f5a1a );
		
		for ( int i = Math.max ( 0, position[0] / 25000 - 1 ); scenery != null && i < position[0] / 25000 + h / 250 + 2; i++ )
		{
			int side = scenery[i % 100];
			
			g.fillArc ( ( side < 0 ? left - 20 : left + 3 * LANE + 4 ) + side, carY - ( i * 25000 - position[0] ) / 100, 16, 16, 0, 360 );
		}
		
		g.setColor ( 0x505050 );
		g.fillRect ( left, 0, 3 * LANE, h );
		g.setColor ( 0xffffff );
		g.fillRect ( left - 3, 0, 3, h );
		g.fillRect ( left + 3 * LANE, 0, 3, h );
		
		// Lane marks: 3 m long every 6 m
		for ( int y = ( carY + position[0] / 100 ) % 60 - 60; y < h; y += 60 )
		{
			g.fillRect ( left + LANE - 1, y, 2, 30 );
			g.fillRect ( left + 2 * LANE - 1, y, 2, 30 );
		}
		
		int finishY = carY - ( length - position[0] ) / 100;
		
		for ( int i = 0; i < 3 * LANE / 8; i++ )
		{
			g.setColor ( ( i & 1 ) == 0 ? 0 : 0xffffff );
			g.fillRect ( left + i * 8, finishY, 8, 8 );
			g.setColor ( ( i & 1 ) == 0 ? 0xffffff : 0 );
			g.fillRect ( left + i * 8, finishY + 8, 8, 8 );
		}
		
		int ahead = 0;
		
		for ( int k = cars; --k >= 0; )
		{
			int y = carY - ( position[k] - position[0] ) / 100;
			
			g.setColor ( COLORS[k == 0 ? selectedCar : k + 1] );
			g.fillRoundRect ( left + x[k] - CAR_WIDTH / 2, y, CAR_WIDTH, CAR_LENGTH / 100, 8, 8 );
			g.setColor ( 0x202020 );
			g.fillRect ( left + x[k] - CAR_WIDTH / 2 + 4, y + 8, CAR_WIDTH - 8, 8 );
			
			if ( position[k] > position[0] )
			{
				ahead++;
			}
		}
		
		// The HUD: distance left, speed and place
		g.setColor ( 0x202020 );
		g.fillRect ( 0, 0, w, GameScreen.hudHeight );
		GameScreen.drawSpeedometer ( g );
		smallFont.drawString ( g, Engine.format ( Engine.getString ( 120 ), new String[] { "" + Math.max ( 0, ( length - position[0] ) / 1000 ) } ), 4, 4, Graphics.TOP | Graphics.LEFT );
		smallFont.drawString ( g, Engine.format ( Engine.getString ( 125 ), new String[] { "" + speed[0] / 100 } ), w - 4, GameScreen.hudHeight - 2, Graphics.BOTTOM | Graphics.RIGHT );
		font.drawString ( g, Engine.format ( Engine.getString ( 121 ), new String[] { "" + ( raceStatus % 3 == 0 ? ahead + 1 : place ), "" + cars } ), 4, GameScreen.hudHeight + 4, Graphics.TOP | Graphics.LEFT );
		
		String banner = null;
		
		if ( raceStatus == 0 )
		{
			banner = "" + ( timer + 999 ) / 1000;
		}
		else if ( raceStatus == 3 && timer > -800 )
		{
			banner = Engine.getString ( 124 );
		}
		else if ( raceStatus != 3 )
		{
			banner = Engine.format ( Engine.getString ( raceStatus == 2 ? 123 : cars == 1 ? 126 : 122 ), new String[] { "" + ( raceStatus == 2 ? place : prize ) } );
			fillAlpha ( g, 0, h / 2 - 24, w, 48, 0, 128 );
		}
		
		if ( banner != null )
		{
			font.drawString ( g, banner, w >> 1, h >> 1, Graphics.HCENTER | Graphics.BASELINE );
		}
	}
}
