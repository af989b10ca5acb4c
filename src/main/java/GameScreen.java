/*
 * Drives the game's screens. It takes per-frame updates, paint calls, key actions and menu
 * commands, each keyed by an integer state or menu id, and routes them to a GameModel, a
 * MapScreen, a TrialGate, the static MoreGames pages or one shared MessageBox dialog. Resources
 * are loaded group by group in numbered steps through loadTypeStep and loadSceneStep and are
 * dropped by unloadType, so the painting code expects the matching steps to have run first.
 * enterState must be called on each state change, because it starts the slide-in that isBusy
 * reports and that updateScene eases back to zero, and it also picks the music. Static fields such
 * as transitionOffset, the jitter values and hudHeight are shared with other drawing code, such as
 * the speedometer.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
{
	

	/**
	 * Holds race, track, car and save data. It is created in the constructor and used by most
	 * states, commands and load steps.
	 */
	private GameModel model;
	

	private Image splashImage;
	

	/**
	 * Splash time left in state 24. updateScene subtracts each frame's time from it and leaves the
	 * state once it drops below zero. The back key sets it to 0, so the next frame with a nonzero
	 * step ends the splash.
	 */
	private int countdown = 3000;
	

	private Menu currentMenu;
	

	/**
	 * Set by restart and consumed by the next updateScene that is not skipped. That update either
	 * jumps from state 31 straight to 4 or starts the music for the current state.
	 */
	private boolean firstFrame;
	

	/**
	 * Music id last handed to updateMusic, or -1 after music was stopped. Music is restarted only
	 * when the wanted id differs from this one.
	 */
	private int lastMusic = -1;
	

	/**
	 * Set when the more-games flow ends with outcome 1 (a link was opened). While it is set,
	 * updateMusic and enterState leave the music alone for moves into or out of state 27.
	 */
	private boolean inTransition;
	

	/**
	 * True when config value 5 exists. allowsItem uses it to decide whether main-menu item 5 is
	 * shown.
	 */
	private boolean hasRemoteData;
	

	/**
	 * When true, labelFor swaps the label of option 0 in action 2 for string 18. It is first taken
	 * from the trial gate's link flag and later from each nonzero trial-gate update result.
	 */
	private boolean hasExtraOption = false;
	

	private TrialGate trialGate;
	

	/**
	 * True after entering state 31 and false after entering state 0. While it is true, updateScene
	 * requests a repaint each frame only in states 9, 10, 21 and 13.
	 */
	private boolean menuActive;
	

	/**
	 * Result of trialGate.handleCommand(2) at load step 3/0. checkCondition(38) reports it, and it
	 * decides whether step 3/1 builds the trial menus.
	 */
	private boolean hasContinue;
	

	private boolean skipInput;
	

	private TextFont defaultFont;
	

	private TextFont textRenderer;
	

	/**
	 * Set by loadTypeStep(0) and cleared by unloadType(0). While it is set, typeStepCount(0)
	 * reports zero steps, so that group is not loaded a second time.
	 */
	private boolean paused;
	

	private Image carImage;
	

	private Image wheelImage;
	

	private Image bodyImage;
	

	private Image badgeImage;
	

	private Image tagImage;
	

	private Image finishImage;
	

	/**
	 * Screen-sized offscreen image painted by load steps 4/0 to 4/4. drawBackground and
	 * drawProgressBar copy it in one drawImage call instead of redrawing its layers.
	 */
	private Image backgroundImage;
	

	/**
	 * Graphics of backgroundImage. It exists only between load steps 4/0 and 4/4 and is set to
	 * null at 4/4, so steps 4/1 to 4/4 must run after 4/0 and in that order.
	 */
	private Graphics bufferGraphics;
	

	private Image bottomImage;
	

	/**
	 * Soft-button images are static and loaded once at step 4/6. Each one is loaded only while it
	 * is still null.
	 */
	public static Image buttonLeft;
	

	public static Image buttonRight;
	

	public static Image buttonCenter;
	

	private MapScreen mapScreen;
	

	/**
	 * One image per entry of GameData.carImageIds, plus one extra slot. Slot 2 holds a recoloured
	 * copy of car 0's image, which frameIndex 2 shows while car 0 is locked.
	 */
	private Image[] frameImages;
	

	private Image seatImage;
	

	/**
	 * Number of seat images drawn in each of the three rows of the car-selection screen, indexed
	 * [selectedCar][row]. The draw loop never draws more than 5, even if an entry is larger.
	 */
	private int[][] cellCounts = {{5, 3, 4}, {3, 5, 5}};
	
	/**
	 * Index into frameImages of the car picture shown in state 15. It follows
	 * GameModel.selectedCar, or selectedCar + 2 when car 0 is locked.
	 */
	private int frameIndex = 1;
	

	private Image iconImage;
	

	private int optionIndex;
	
	/**
	 * State left on the last enterState call. The map state copies it into MapScreen each frame,
	 * because the soft keys there depend on whether the map was reached from state 31.
	 */
	private int previousState = -1;
	
	/**
	 * Single MessageBox reused for the upgrade browser, the lock notices and state 23. Each user
	 * closes it and sets new content before showing it, and unloadType 0 and 6 release it.
	 */
	private MessageBox dialog;
	
	/**
	 * While true, handleKeyAction sends every key to the dialog. The back action closes it, and
	 * paintWithMenu draws it over the menu in states 13, 15 and 65536.
	 */
	private boolean dialogOpen = false;
	
	private Image hintImage;
	
	private Image titleImage;
	
	/**
	 * Row height taken from hintImage once that image loads at step 6/0. The step first resets it
	 * to 4, so 4 stays when the image is missing.
	 */
	public static int lineHeight = 4;
	

	private MessageBox popup;
	

	private static Image speedGauge;
	

	private static Image speedGaugeBack;
	

	private static Image speedNeedle;
	

	private static Image speedNeedleBack;
	

	/**
	 * Set when a lock dialog opens and cleared when it is dismissed with back. It is read through
	 * isDialogPending.
	 */
	private boolean dialogPending;
	

	public static boolean musicEnabled = true;
	

	/**
	 * True only while paintWithMenu draws the upgrade dialog. Keys for menu 16 are ignored during
	 * that time, so the dialog content is not replaced mid-paint.
	 */
	private boolean drawing;
	

	/**
	 * Upgrade browser position in the range 0..20, wrapping at both ends. index / 3 picks the
	 * upgrade and index % 3 its tier, so 7 means upgrade 2, tier 1.
	 */
	private int selectedOption;
	

	/**
	 * The four intro offsets start at the screen width and are eased to 0. The car and wheel move
	 * first, the rear part after 200 and the badge and tag after 400.
	 */
	private int rearOffset;
	

	private int badgeOffset;
	

	private int tagOffset;
	

	private int carOffsetX;
	

	/**
	 * Intro road line. It starts at mid-screen and is eased down to roadTargetY, the screen height
	 * minus 68, after 800.
	 */
	private int roadY;
	

	private int roadTargetY;
	

	/**
	 * Top intro band: y and height of a dark strip whose lower edge sits on roadY. topLayerSpeed
	 * is the total bar area that drawBars may fill inside it.
	 */
	private int topLayerY;
	

	private int topLayerHeight;
	

	private int topLayerSpeed;
	

	/**
	 * Bottom intro band, starting at roadY. It mirrors the top band's fields for the
	 * light-coloured bars.
	 */
	private int bottomLayerY;
	

	private int bottomLayerHeight;
	

	private int bottomLayerSpeed;
	

	/**
	 * Gap by which the two halves of each intro band are pushed apart. It starts at half the
	 * screen height and is eased to 0 before the bands collapse.
	 */
	private int scrollX;
	

	/**
	 * Opacity of the white veil over the intro. It is 255 at entry, eased toward 0 after 1700 and
	 * back toward 255 after 3700, and drawn only after 1700.
	 */
	private int fadeAlpha;
	

	private boolean showCar;
	

	/**
	 * Intro clock. It is advanced at the end of each intro update, and the back key sets it to
	 * 4100 to skip ahead.
	 */
	private int elapsed;
	

	/**
	 * Blink timer for the car between 1100 and 1400. bounceDir flips each time bounceCounter
	 * passes bounceLimit (50), and showCar copies it.
	 */
	private int bounceLimit;
	

	private int bounceCounter;
	

	private boolean bounceDir;
	
	/**
	 * Shared by the background scatter at load step 4/2 and by drawBars. Whichever runs first
	 * creates it.
	 */
	private Random random;
	

	/**
	 * 1 while sliding in, -1 while sliding out, 0 when idle. Any nonzero value makes isBusy true,
	 * which blocks key handling.
	 */
	private int transitionDir;
	

	/**
	 * Time since the current slide began. It is reset by enterState and passed to the ease as the
	 * progress value.
	 */
	private int transitionTime;
	

	/**
	 * Horizontal slide offset shared with other drawing code. The car-selection seats, the upgrade
	 * dialog and the speedometer panels add it to or subtract it from their x so they slide in
	 * from the edges.
	 */
	protected static int transitionOffset;
	

	/**
	 * Height of the HUD strip, set at load step 4/7 from the gauge and needle heights. It is 0
	 * until then, and map text and dialog placement start below it.
	 */
	public static int hudHeight;
	

	/**
	 * Screen shake offsets in the range -1..1. They are refreshed every 100 of accumulated frame
	 * time.
	 */
	protected static int jitterX;
	

	protected static int jitterY;
	

	private static int jitterTimer;
	
	/**
	 * Created on the first updateScene call and used only for the jitter values.
	 */
	private Random eventRandom;

	/**
	 * Speedometer placement computed at load step 4/7 and read by drawSpeedometer.
	 */
	private static int gaugeX;
	private static int gaugeHeight;
	private static int gaugeY;
	private static int needleX;
	

	/**
	 * Builds the model from the large and small fonts and reads whether remote link data exists.
	 * It then loads the stored sound level.
	 */
	public GameScreen(DCRide midlet, TextFont largeFont, TextFont smallFont, TextFont boldFont)
	{
		this.model = new GameModel(largeFont, smallFont);
		this.textRenderer = largeFont;
		this.hasRemoteData = Engine.getConfigValue(5) != null;
		this.trialGate = Engine.getTrialGate();
		
		// Mode 4 when the trial gate has a link, otherwise 2. Only that comparison survives, as
		// the initial hasExtraOption.
		byte dataMode = this.trialGate.hasLink ? (byte)4 : (byte)2;
		this.hasExtraOption = dataMode == 4;
		try
		{
			// Small monospace font used for panels 6 and 7. If constructing it throws IOException,
			// defaultFont stays null.
			this.defaultFont = new TextFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
		}
		catch (IOException ignore) { }
		this.model.init();
		lastMusic = -1;
		byte[] settings;
		// Byte 1 of the settings record holds the sound level. It is the same slot enterState
		// writes when state 3 is left for state 0.
		if ((settings = Engine.loadRecord("settings")) != null)
		{
			Engine.setSoundLevel(settings[1]);
		}
	}

	/**
	 * Re-arms the first-frame logic. Setting lastMusic to -1 makes the next updateMusic call start
	 * its track even if it is the one that played before.
	 */
	public final void restart()
	{
		firstFrame = true;
	
		lastMusic = -1;
	}

	/**
	 * Per-frame update for the state. elapsedTime is the time since the previous call, and the
	 * eases use it as their step. Returns -1 to stay in the state (also
	 * when the frame is skipped), and other values to request a change.
	 */
	public final int updateScene(int state, int elapsedTime)
	{
		// Saves requested elsewhere through needsSave are done here at the start of a frame, once,
		// and the flag is then cleared.
		if (this.model.needsSave)
		{
			this.model.save();
			this.model.needsSave = false;
		}
		// Slide-in moves transitionOffset from the screen width down to 0.
		if (transitionDir == 1)
		{
			if (transitionOffset > 0)
			{
				// Each frame removes an eased share of the remaining offset, with 350 as the span
				// and transitionTime as the progress. Once the offset is at or below 0, the
				// direction goes back to idle.
				transitionOffset = transitionOffset - GfxUtil.ease(elapsedTime, 350, transitionTime, transitionOffset);
			}
			else
			{
				transitionDir = 0;
			}
		}
		else
		if (transitionDir == -1)
		{
			// Slide-out grows the offset toward the screen width. On arrival the direction goes
			// idle and the offset returns to 0, so later drawing is not left shifted.
			if (transitionOffset < Engine.getWidth())
			{
				transitionOffset = transitionOffset + GfxUtil.ease(elapsedTime, 350, transitionTime, Engine.getWidth() - transitionOffset);
			}
			else
			{
				transitionDir = 0;
				transitionOffset = 0;
			}
		}
		// Accumulates on every frame, even when no slide is running. enterState resets it when a
		// slide starts.
		transitionTime = transitionTime + elapsedTime;

		if (eventRandom == null)
		{
			eventRandom = new Random();
		}
		jitterTimer += elapsedTime;

		// Java's remainder keeps the sign of the dividend, so nextInt() % 2 yields -1, 0 or 1. For
		// example, -7 % 2 is -1.
		if (jitterTimer > 100)
		{
			jitterTimer = 0;
			jitterX = eventRandom.nextInt() % 2;
			jitterY = eventRandom.nextInt() % 2;
		}
		
		if (menuActive)
		{
			// While menuActive is set, only these four states keep repainting each frame. The
			// others repaint only when something else requests it.
			if (state == 9 || state == 10 || state == 21 || state == 13)
			{
				GameCanvas.repaintNeeded = true;
			}
		}
		else
		{
			GameCanvas.repaintNeeded = true;
		}
		// requestRedraw makes exactly one following frame stay without updating.
		if (skipInput)
		{
			skipInput = false;
			return -1;
		}
		if (firstFrame)
		{
			firstFrame = false;
			// On the first frame, state 31 jumps straight to state 4 and skips music selection.
			if (state == 31)
			{
				return 4;
			}
			updateMusic(state);
		}
		switch (state)
		{
			// States 16 and 23 only animate the dialog. Their navigation is handled by
			// handleKeyAction and handleCommand.
			case 16:
				dialog.update(elapsedTime);
				return -1;
			
			case 65536:
			case 13:
				// In states 65536 and 13 the dialog exists only after a lock notice, so it is
				// updated only while dialogOpen is set.
				if (!dialogOpen) return -1;
				dialog.update(elapsedTime);
				return -1;
			
			case 23:
				dialog.update(elapsedTime);
				return -1;
			
			case 24:
				countdown -= elapsedTime;
				// Returns -2 once countdown is negative. A countdown of exactly 0 needs one more
				// frame with nonzero time.
				if (countdown < 0)
				{
					return -2;
				}
				return -1;
			
			// Intro timeline by elapsed time. Bars scroll in until scrollX reaches 0, then
			// collapse until 700. The car and its wheels slide in from the start, the rear part
			// after 200, and the badge and tag after 400. The road drops after 800. The car blinks
			// from 1100 to 1400 and is hidden until 1700. White then fades out after 1700 and back
			// in after 3700. The intro leaves past 4100.
			case 25:
			{
				// Intro animation: each part is driven by the time elapsed since it started
				int halfWidth = Engine.getWidth() >> 1;
				// During the scroll phase, scrollX is eased to 0 over 400. Each band's bar-area
				// budget grows toward half the screen width times the band height, so the random
				// bars fill more densely as the halves meet.
				if (scrollX != 0)
				{
					int step = GfxUtil.ease(elapsedTime, 400, elapsed, scrollX);
					scrollX -= step;
					step = GfxUtil.ease(elapsedTime, 400, elapsed, halfWidth * topLayerHeight - topLayerSpeed);
					topLayerSpeed += step;
					step = GfxUtil.ease(elapsedTime, 400, elapsed, halfWidth * bottomLayerHeight - bottomLayerSpeed);
					bottomLayerSpeed += step;
				}
				else if (elapsed < 700)
				{
					// Collapse phase from 400 to 700, timed from 400. The top band's upper edge
					// moves down while its lower edge stays on roadY. The bottom band is shortened
					// and also moved up by the same step.
					int step = GfxUtil.ease(elapsedTime, 300, elapsed - 400, topLayerHeight);
					topLayerHeight -= step;
					topLayerY += step;
					step = GfxUtil.ease(elapsedTime, 300, elapsed - 400, bottomLayerHeight);
					bottomLayerHeight -= step;
					bottomLayerY -= step;
				}
				if (carOffsetX != 0)
				{
					// The car and wheel slide from the right from the start. The ease removes part
					// of the remaining offset each frame.
					carOffsetX -= GfxUtil.ease(elapsedTime, 300, elapsed, carOffsetX);
				}
				if (rearOffset != 0 && elapsed > 200)
				{
					rearOffset -= GfxUtil.ease(elapsedTime, 300, elapsed - 200, rearOffset);
				}
				if (badgeOffset != 0 && elapsed > 400)
				{
					badgeOffset -= GfxUtil.ease(elapsedTime, 300, elapsed - 400, badgeOffset);
				}
				if (tagOffset != 0 && elapsed > 400)
				{
					tagOffset -= GfxUtil.ease(elapsedTime, 300, elapsed - 400, tagOffset);
				}
				// The road only moves down, from mid-screen to roadTargetY, easing over 200
				// starting at 800.
				if (roadY < roadTargetY && elapsed > 800)
				{
					roadY += GfxUtil.ease(elapsedTime, 200, elapsed - 800, roadTargetY - roadY);
				}
				if (elapsed > 1100 && elapsed < 1400)
				{
					// With frames of 30, the counter reaches 60 on the second frame, toggles
					// bounceDir and keeps 10, so the car blinks about every 50.
					bounceCounter += elapsedTime;
					if (bounceCounter > bounceLimit)
					{
						bounceCounter -= bounceLimit;
						bounceDir = !bounceDir;
					}
					showCar = bounceDir;
				}
				else if (elapsed > 1400 && elapsed < 1700)
				{
					// At exactly 1400 or 1700 neither range matches, so the else branch shows the
					// car for that frame.
					showCar = false;
				}
				else
				{
					showCar = true;
				}
				if (fadeAlpha > 0 && elapsed > 1700)
				{
					fadeAlpha -= GfxUtil.ease(elapsedTime, 400, elapsed - 1700, fadeAlpha);
				}
				if (elapsed > 3700)
				{
					// From 3700 the veil is eased back toward fully opaque white, 255, before the
					// intro leaves at 4100.
					fadeAlpha += GfxUtil.ease(elapsedTime, 300, elapsed - 3700, 255 - fadeAlpha);
				}
				// The clock advances after all the checks, so every phase test in a frame sees the
				// time at the start of that frame.
				elapsed += elapsedTime;
				if (elapsed > 4100)
				{
					return -2;
				}
				return -1;
			}
			
			case 30:
			case 34:
			case 33:
			case 29:
			case 28:
			{
				int panelResult;
				// The trial-gate panels report 0 while running. Any other result ends the state,
				// and a result of 4 also enables the extra menu label. State 30 leaves with -3 and
				// the others with -2.
				if ((panelResult = trialGate.update(elapsedTime)) != 0)
				{
					hasExtraOption = panelResult == 4;
					if (state == 30)
					{
						return -3;
					}
					return -2;
				}
				return -1;
			}
			
			case 31:
			{
				int result;
				// Maps model results to next states: 1→4, 2→-2, 3→6, 4→7, 5→8, 6→9. Any other
				// value stays in the race.
				if ((result = model.update(elapsedTime)) == 1)
				{
					return 4;
				}
				if (result == 2)
				{
					return -2;
				}
				if (result == 3)
				{
					return 6;
				}
				if (result == 4)
				{
					return 7;
				}
				if (result == 5)
				{
					return 8;
				}
				if (result == 6)
				{
					return 9;
				}
				return -1;
			}
			
			case 36:
			{
				MapScreen s3 = mapScreen;
				// The map needs the previous state here because its soft keys differ when the map
				// was entered from state 31.
				s3.previousState = previousState;
				// The first map update only clears any queued command. Nothing else runs that
				// frame, so a key from the previous screen cannot act on the map.
				if (s3.firstUpdate)
				{
					s3.resetCommand();
					s3.firstUpdate = false;
				}
				else
				{
					if (s3.overlay != null)
					{
						s3.overlay.update(elapsedTime);
					}
					// A queued command is read once and cleared before it is acted on.
					if (s3.pendingCommand != -1 || s3.commandPending)
					{
						int command = s3.pendingCommand;
						s3.resetCommand();
						// Command 5 resets the route to 0. In mode 6 it moves to state 16,
						// otherwise it returns -3.
						if (command == 5)
						{
							s3.model.routeIndex = 0;
							if (GameModel.gameMode == 6)
							{
								return 16;
							}
							return -3;
						}
						if (command == 13)
						{
							return 6;
						}
						// Soft key 1 closes the map's message box. Soft keys 15 and 0 leave for
						// state 15.
						if (Engine.getLastSoftKey() == 1)
						{
							s3.showingMessage = false;
							s3.messageBox.close();
						}
						else if (Engine.getLastSoftKey() == 15 || Engine.getLastSoftKey() == 0)
						{
							return 15;
						}
					}
					if (s3.showingMessage)
					{
						s3.messageBox.update(elapsedTime);
					}
					// The view is eased toward the target with a span of 500. scrollTime is the
					// shared progress for both axes.
					s3.scrollX += GfxUtil.ease(elapsedTime, 500, s3.scrollTime, s3.targetX - s3.scrollX);
					s3.scrollY += GfxUtil.ease(elapsedTime, 500, s3.scrollTime, s3.targetY - s3.scrollY);
					s3.scrollTime += elapsedTime;
					
					s3.blinkTime += elapsedTime;

					if (s3.blinkTime > s3.blinkPeriod)
					{
						s3.blinkTime -= s3.blinkPeriod;
						s3.blinkOn = !s3.blinkOn;
					}
					// Soft keys are rebuilt each frame. With a message open, only key 1 is set. In
					// mode 6 on an unfinished map, keys 15 and 13 are set when the map came from
					// state 31, otherwise 0 and 5. Mode 2 sets only key 5, and every other case
					// sets 0 and 5.
					Engine.clearSoftKeys();
					if (s3.showingMessage)
					{
						Engine.setSoftKey(1, 1);
					}
					else
					{
						if (GameModel.gameMode == 6 && !s3.isComplete())
						{
							if (s3.previousState == 31)
							{
								Engine.setSoftKey(15, 1);
								Engine.setSoftKey(13, 3);
								return -1;
							}
							Engine.setSoftKey(0, 1);
							Engine.setSoftKey(5, 3);
							return -1;
						}
						if (GameModel.gameMode == 2)
						{
							Engine.setSoftKey(5, 3);
							return -1;
						}
						Engine.setSoftKey(0, 1);
						Engine.setSoftKey(5, 3);
						return -1;
					}
				}
				return -1;
			}
			case 32:
			case 26:
			case 27:
			case 35:
			{
				GameCanvas.repaintNeeded = true;
				int linkResult = 0;
				MoreGames.animTime += elapsedTime;
				int outcome;
				// With no links at all the flow ends at once with outcome 2.
				if (MoreGames.links.length == 0)
				{
					outcome = 2;
				}
				else
				{
					// targetPage is either a real page index, -1 for the loading page or -2 for
					// the no-link page.
					Menu target = null;
					if (MoreGames.targetPage >= 0)
					{
						target = MoreGames.pages[MoreGames.targetPage];
					}
					else if (MoreGames.targetPage == -1)
					{
						target = MoreGames.loadingPage;
					}
					else if (MoreGames.targetPage == -2)
					{
						target = MoreGames.noLinkPage;
					}
					// Events are only processed once the active page equals the target. Otherwise
					// the page is switched and reset this frame, so a page change takes effect on
					// the next update.
					if (MoreGames.activePage != null && MoreGames.activePage == target)
					{
						int[] event;
						if ((event = MoreGames.activePage.update(elapsedTime)) != null)
						{
							// On a special page, any event on the no-link page returns to the page
							// that was left. On the loading page, an event ends the flow with
							// outcome 2.
							if (MoreGames.currentPage < 0)
							{
								if (MoreGames.currentPage == -2)
								{
									MoreGames.targetPage = MoreGames.returnPage;
								}
								else
								{
									linkResult = 2;
								}
							}
							else if (event[1] == MoreGames.selectKey)
							{
								// A "nolink" entry shows the no-link page and remembers the
								// current page. A link that opens ends with outcome 1, and a
								// failed open shows the loading page.
								if ((MoreGames.url = MoreGames.links[MoreGames.currentPage]).equals("nolink"))
								{
									MoreGames.returnPage = MoreGames.currentPage;
									MoreGames.targetPage = -2;
								}
								else if (GameCanvas.openUrl(MoreGames.url))
								{
									linkResult = 1;
								}
								else
								{
									MoreGames.targetPage = -1;
								}
							}
							else
							{
								linkResult = 2;
							}
						}
					}
					else
					{
						MoreGames.currentPage = MoreGames.targetPage;
						MoreGames.activePage = target;
						target.reset();
					}
					// Finishing clears the page statics and soft keys, so a later visit rebuilds
					// everything through loadSceneStep.
					if (linkResult != 0)
					{
						MoreGames.currentPage = 0;
						MoreGames.targetPage = 0;
						Engine.clearSoftKeys();
						MoreGames.activePage = null;
						MoreGames.pages = null;
						MoreGames.loadingPage = null;
						MoreGames.noLinkPage = null;
						MoreGames.leftArrow = null;
						MoreGames.rightArrow = null;
					}
					outcome = linkResult;
				}
				if (outcome != 0)
				{
					// Outcome 1 (a link opened) sets inTransition, which keeps the music unchanged
					// around state 27.
					inTransition = outcome == 1;
					return -3;
				}
				return -1;
			}
			
			default:
				return -1;
		}
	}


	public final void paintScreen(int state, Graphics screenG)
	{
		switch (state)
		{
			case 24:
			{
				screenG.setColor(0x00ffffff);
				screenG.fillRect(0, 0, Engine.getWidth(), Engine.getHeight());
				// Splash image centred on a white screen.
				screenG.drawImage(splashImage, Engine.getWidth() >> 1, Engine.getHeight() >> 1, Graphics.VCENTER | Graphics.HCENTER);
			}
			return;
			
			case 25:
			{
				int scrWidth = Engine.getWidth();
				int scrHeight = Engine.getHeight();
				int centerX = scrWidth >> 1;
				screenG.setColor(0x00ffffff);
				screenG.fillRect(0, 0, scrWidth, scrHeight);

				if (elapsed < 400)
				{

					screenG.setColor(0x00391205);
					// drawBars divides by half the band height, so bands of height 1 or less are
					// skipped. Each band is drawn as two halves pushed apart by scrollX that meet
					// as it reaches 0.
					if (topLayerHeight > 1)
					{
						drawBars(screenG, -scrollX, topLayerY, centerX, topLayerHeight, 6, topLayerSpeed);
						drawBars(screenG, centerX + scrollX, topLayerY, centerX, topLayerHeight, 6, topLayerSpeed);

						screenG.setColor(0x00deb856);
						drawBars(screenG, -scrollX, bottomLayerY, centerX, bottomLayerHeight, 6, bottomLayerSpeed);
						drawBars(screenG, centerX + scrollX, bottomLayerY, centerX, bottomLayerHeight, 6, bottomLayerSpeed);

					}
				}
				else if (elapsed < 700)
				{

					// Between 400 and 700 the bands are drawn as solid strips while they collapse.
					screenG.setColor(0x00391205);
					screenG.fillRect(0, topLayerY, scrWidth, topLayerHeight);

					screenG.setColor(0x00deb856);
					screenG.fillRect(0, bottomLayerY, scrWidth, bottomLayerHeight);

				}

				boolean isTexturePhase = elapsed > 1700;
				if (isTexturePhase)
				{

					screenG.drawImage(finishImage, centerX, 0, Graphics.TOP | Graphics.HCENTER);

				}

				if (showCar)
				{

					// The base point is centerX - 81 across and roadY - 50 down. The car body
					// therefore lands at x centerX - 95 + carOffsetX and y roadY - 68, which puts
					// its top 68 above the road.
					int carBaseX = centerX - 104;
					int carBaseY = roadY - 68;
					carBaseX += 23;
					carBaseY += 18;

					screenG.drawImage(carImage, (carBaseX - 14) + carOffsetX, carBaseY - 18, Graphics.TOP | Graphics.LEFT);

					screenG.drawImage(wheelImage, (carBaseX + 29) + carOffsetX, carBaseY + 76, Graphics.TOP | Graphics.LEFT);

					screenG.drawImage(bodyImage, carBaseX + rearOffset, carBaseY, Graphics.TOP | Graphics.LEFT);

					// The badge and tag are loaded only for the "en" language and are otherwise
					// null.
					if (badgeImage != null)
					{
						screenG.drawImage(badgeImage, carBaseX + 101 + badgeOffset, carBaseY + 5, Graphics.TOP | Graphics.LEFT);
					}
					if (tagImage != null)
					{
						// The tag subtracts its offset, so it slides in from the left while the
						// other parts come from the right.
						screenG.drawImage(tagImage, carBaseX - 23 - tagOffset, carBaseY + 31, Graphics.TOP | Graphics.LEFT);
					}
				}

				if (isTexturePhase)
				{
					if (fadeAlpha > 0)
					{

						// The veil is drawn last, over the car and finish image, using fadeAlpha
						// as its opacity.
						GameModel.fillAlpha(screenG, 0, 0, scrWidth, scrHeight, 0x00ffffff, fadeAlpha);

					}
				}

			}
		
			return;
			
			case 28:
			case 29:
			case 30:
			case 33:
			case 34:
			
				drawBackground(screenG);
				// The trial-gate panel is painted only while a link exists and a panel is current.
				if (trialGate.hasLink && trialGate.current != null)
				{
					trialGate.current.paintAt(screenG, 0, 0);
				}
				return;
			
			
			
			case 26:
			case 27:
			
			case 32:
			case 35:
			{
				drawBackground(screenG);
				// Page -1 draws the loading page and falls through to the return. Page -2 draws
				// the no-link page.
				if (MoreGames.currentPage < 0)
				{
					if (MoreGames.currentPage == -1)
					{
						MoreGames.loadingPage.paintAt(screenG, 0, 0);
					}
					if (MoreGames.currentPage == -2)
					{
						MoreGames.noLinkPage.paintAt(screenG, 0, 0);
						return;
					}
				}
				else if (MoreGames.activePage != null)
				{
					int dx = 0;
					
					// With more than one page, the page is shifted right by the arrow width plus 5
					// to leave room for the left arrow.
					if (MoreGames.pageCount > 1)
					{
						dx = MoreGames.rightArrow.getWidth() + 5;
					}
					MoreGames.activePage.paintAt(screenG, dx, 0);
					if (MoreGames.currentPage > -1 && MoreGames.pageCount > 1)
					{
						// The arrows bob outward by (animTime / 120) % 5 pixels. At animTime 500
						// that is 4, putting the left arrow at x 1 and the right one at width - 1.
						int spinner = MoreGames.animTime;
						spinner /= 120;
						spinner %= 5;
						screenG.drawImage(MoreGames.leftArrow, 5 - spinner, Engine.getHeight() / 2, Graphics.LEFT|Graphics.VCENTER);
						screenG.drawImage(MoreGames.rightArrow, Engine.getWidth() - 5 + spinner, Engine.getHeight() / 2, Graphics.RIGHT|Graphics.VCENTER);
					}
				}
				
				return;
			}
			
			case 31:
			{
				model.paint(screenG);
			}
			return;
			
			case 36:
			{
				MapScreen map = mapScreen;
				Graphics g11 = screenG;
				int scrWidth = Engine.getWidth();
				int scrHeight = Engine.getHeight();
				// The clip is reset because earlier drawing may have narrowed it.
				g11.setClip(0, 0, scrWidth, scrHeight);
				g11.setColor(0x00739693);
				g11.fillRect(0, 0, scrWidth, scrHeight);

				// Visible tile range of the map
				int firstCol = map.getViewBound(map.mapIndex, 0);
				int lastCol = firstCol + map.getViewBound(map.mapIndex, 2);
				int row = map.getViewBound(map.mapIndex, 1);
				int lastRow = row + map.getViewBound(map.mapIndex, 3);
				int startX = firstCol * map.tileWidth;
				int tileY = row * map.tileHeight;
				for (; row < lastRow; row++)
				{
					int tileX = startX;
					for (int col = firstCol; col < lastCol; col++)
					{
						// Tiles are stored row-major, tilesPerRow per row, and each is offset by
						// the current scroll.
						g11.drawImage(map.tiles[row * map.tilesPerRow + col], tileX - map.scrollX, tileY - map.scrollY, Graphics.TOP | Graphics.LEFT);
						tileX += map.tileWidth;
					}
					tileY += map.tileHeight;
				}

				// nodes holds x,y pairs and edges holds node-index pairs. Segment s runs from node
				// edges[2s] to edges[2s+1], and node n sits at nodes[2n], nodes[2n+1]. For
				// example, segment 3 with edges[6] = 4 starts at nodes[8], nodes[9].
				short[] nodes = map.nodes[map.mapIndex];
				short[] edges = map.edges[map.mapIndex];
				if (map.routes[map.mapIndex].length != 0)
				{
					int routeCount = map.routes[map.mapIndex].length;
					g11.setColor(0x004f4134);
					// All routes are first drawn in a base colour, a different grey on map 2. Open
					// segments get a thick line and closed ones a 2×2 dotted line drawn as four
					// offset passes.
					if (map.mapIndex == 2)
					{
						g11.setColor(0x00444444);
					}
					for (int route = 0; route < routeCount; route++)
					{
						short[] segments = map.getRoute(map.mapIndex, route);
						for (int seg = 0; seg < segments.length; seg++)
						{
							int x1 = nodes[edges[segments[seg] << 1] << 1] - map.scrollX;
							int y1 = nodes[(edges[segments[seg] << 1] << 1) + 1] - map.scrollY;
							int x2 = nodes[edges[(segments[seg] << 1) + 1] << 1] - map.scrollX;
							int y2 = nodes[(edges[(segments[seg] << 1) + 1] << 1) + 1] - map.scrollY;
							if (map.isSegmentOpen(map.mapIndex, route, seg))
							{
								MapScreen.drawThickLine(g11, x1, y1, x2, y2);
							}
							else
							{
								GfxUtil.resetLineStyle();
								GfxUtil.setDottedLineStyle();
								GfxUtil.drawLine(g11, x1, y1, x2, y2);
								GfxUtil.drawLine(g11, x1 + 1, y1, x2 + 1, y2);
								GfxUtil.drawLine(g11, x1 + 1, y1 + 1, x2 + 1, y2 + 1);
								GfxUtil.drawLine(g11, x1, y1 + 1, x2, y2 + 1);
							}
						}
					}
				}
				if (map.routes[map.mapIndex].length != 0)
				{
					// The selected route is redrawn over the base routes in red. In mode 6,
					// segments already passed are drawn green.
					short[] segments = map.getRoute(map.mapIndex, map.model.routeIndex);
					g11.setColor(0x00ae3b04);
					for (int seg = 0; seg < segments.length; seg++)
					{
						if (GameModel.gameMode == 6 && seg < map.model.segmentIndex)
						{
							g11.setColor(0x00057705);
						}
						else
						{
							g11.setColor(0x00ae3b04);
						}
						MapScreen.drawThickLine(g11, nodes[edges[segments[seg] << 1] << 1] - map.scrollX,
								nodes[(edges[segments[seg] << 1] << 1) + 1] - map.scrollY,
								nodes[edges[(segments[seg] << 1) + 1] << 1] - map.scrollX,
								nodes[(edges[(segments[seg] << 1) + 1] << 1) + 1] - map.scrollY);
					}
				}
				// The current segment blinks between green and red in mode 6. Other modes draw it
				// green only when a segment is selected.
				if (GameModel.gameMode == 6)
				{
					short[] segments = map.getRoute(map.mapIndex, map.model.routeIndex);
					short current = segments[map.model.segmentIndex];
					if (map.blinkOn)
					{
						g11.setColor(0x00057705);
					}
					else
					{
						g11.setColor(0x00ae3b04);
					}
					MapScreen.drawThickLine(g11, nodes[edges[current << 1] << 1] - map.scrollX, nodes[(edges[current << 1] << 1) + 1] - map.scrollY,
							nodes[edges[(current << 1) + 1] << 1] - map.scrollX, nodes[(edges[(current << 1) + 1] << 1) + 1] - map.scrollY);
				}
				else if (map.model.segmentIndex != -1)
				{
					short[] segments = map.getRoute(map.mapIndex, map.model.routeIndex);
					short current = segments[map.model.segmentIndex];
					g11.setColor(0x00057705);
					MapScreen.drawThickLine(g11, nodes[edges[current << 1] << 1] - map.scrollX, nodes[(edges[current << 1] << 1) + 1] - map.scrollY,
							nodes[edges[(current << 1) + 1] << 1] - map.scrollX, nodes[(edges[(current << 1) + 1] << 1) + 1] - map.scrollY);
				}
				// Every node is first drawn in style 2, then nodes along the selected route are
				// drawn again in styles 0 or 1.
				for (int node = 0; node < nodes.length; node += 2)
				{
					map.drawNode(g11, nodes[node] - map.scrollX, nodes[node + 1] - map.scrollY, 2);
				}
				if (map.routes[map.mapIndex].length != 0)
				{
					short[] segments = map.getRoute(map.mapIndex, map.model.routeIndex);
					int firstX = nodes[edges[segments[0] << 1] << 1] - map.scrollX;
					int firstY = nodes[(edges[segments[0] << 1] << 1) + 1] - map.scrollY;
					// The start node uses style 1 in mode 6 while blinking or once past the first
					// segment. Each segment's end node is style 1 when passed, except the last
					// passed one, which blinks. It is also style 1 when it ends the current
					// segment and blinkOn is set.
					if (GameModel.gameMode == 6 && (map.blinkOn || map.model.segmentIndex != 0))
					{
						map.drawNode(g11, firstX, firstY, 1);
					}
					else
					{
						map.drawNode(g11, firstX, firstY, 0);
					}
					g11.setColor(0x00ae3b04);
					for (int seg = 0; seg < segments.length; seg++)
					{
						int endX = nodes[edges[(segments[seg] << 1) + 1] << 1] - map.scrollX;
						int endY = nodes[(edges[(segments[seg] << 1) + 1] << 1) + 1] - map.scrollY;
						if (GameModel.gameMode == 6 && seg < map.model.segmentIndex)
						{
							if (map.blinkOn || seg != map.model.segmentIndex - 1)
							{
								map.drawNode(g11, endX, endY, 1);
							}
							else
							{
								map.drawNode(g11, endX, endY, 0);
							}
						}
						else if (map.blinkOn && seg == map.model.segmentIndex)
						{
							map.drawNode(g11, endX, endY, 1);
						}
						else
						{
							map.drawNode(g11, endX, endY, 0);
						}
						if (GameModel.gameMode == 6 && seg == segments.length - 1)
						{
							// Anchored at its bottom left, the flag stands on the final node.
							g11.drawImage(map.flagImage, endX, endY, Graphics.BOTTOM | Graphics.LEFT);
						}
					}
				}
				// Outside mode 6, both ends of the selected segment are highlighted with style 1.
				if (GameModel.gameMode != 6 && map.model.segmentIndex != -1)
				{
					short[] segments = map.getRoute(map.mapIndex, map.model.routeIndex);
					short current = segments[map.model.segmentIndex];
					map.drawNode(g11, nodes[edges[current << 1] << 1] - map.scrollX, nodes[(edges[current << 1] << 1) + 1] - map.scrollY, 1);
					map.drawNode(g11, nodes[edges[(current << 1) + 1] << 1] - map.scrollX,
							nodes[(edges[(current << 1) + 1] << 1) + 1] - map.scrollY, 1);
				}

				// Text starts a quarter font height below the HUD. Each drawn line moves textY
				// down, so the arrows below start under it.
				int textY = hudHeight + (GameModel.font.getHeight() >> 2);
				if (GameModel.gameMode != 2)
				{
					if (GameModel.gameMode == 6)
					{
						// Route names are stored six per map: map 1, route 2 reads entry 8. An
						// empty name draws nothing and adds no line.
						if (!map.routeNames[map.model.routeIndex + map.mapIndex * 6].equals(""))
						{
							GameModel.font.drawString(g11, map.routeNames[map.model.routeIndex + map.mapIndex * 6], 5, textY, Graphics.TOP | Graphics.LEFT);
							textY += GameModel.font.getHeight();
						}
					}
					else if (GameModel.gameMode == 0)
					{
						map.drawValue(g11, map.model.getDistance(), textY + (map.iconHeight >> 2));
					}
				}
				else
				{
					String text = "";
					// In mode 2 with no segment chosen, the route name, a coin image and the prize
					// below it are shown, but only when the prize is positive.
					if (map.model.segmentIndex == -1)
					{
						if (map.model.getPrize() > 0)
						{
							String prize = text + map.model.getPrize();
							String routeName;
							if ((routeName = map.routeNames[map.model.routeIndex + map.mapIndex * 6]).length() != 0)
							{
								GameModel.font.drawString(g11, routeName, 0, textY, Graphics.TOP | Graphics.LEFT);
								textY += GameModel.font.getHeight();
							}
							int coinY = textY;
							g11.drawImage(map.coinImage, 0, textY, Graphics.TOP | Graphics.LEFT);
							int prizeY = coinY + map.coinImage.getHeight();
							GameModel.font.drawString(g11, prize, 0, prizeY, Graphics.TOP | Graphics.LEFT);
						}
					}
					else if (map.bonus > 0)
					{
						// With a segment chosen and a positive bonus, the bonus is drawn
						// right-aligned next to the distance value.
						String bonusText = Integer.toString(map.bonus);
						GameModel.font.drawString(g11, bonusText, Engine.getWidth(), textY, Graphics.TOP | Graphics.RIGHT);
						map.drawValue(g11, map.model.getDistance(), textY + (map.iconHeight >> 2));
					}
				}
				if (map.hasHint())
				{
					GfxUtil.drawArrow(g11, (scrWidth >> 1) + 3, textY, 1, map.upArrowImage, Graphics.TOP | Graphics.HCENTER);
					GfxUtil.drawArrow(g11, scrWidth >> 1, scrHeight - Engine.getSoftKeyBarHeight(), 2, map.downArrowImage, Graphics.BOTTOM | Graphics.HCENTER);
				}
				if (GameModel.gameMode != 6)
				{
					int next;
					// Looks at the segment after the current one, wrapping to 0 past the last. The
					// right arrow appears when that segment is open.
					if ((next = map.model.segmentIndex + 1) > map.getRoute(map.mapIndex, map.model.routeIndex).length - 1)
					{
						next = 0;
					}
					if (map.isSegmentOpen(map.mapIndex, map.model.routeIndex, next))
					{
						GfxUtil.drawArrow(g11, scrWidth - 3, scrHeight >> 1, 3, map.rightArrowImage, Graphics.VCENTER | Graphics.RIGHT);
					}
					// The left arrow shows in mode 2 for any chosen segment and in other modes
					// past segment 0. It also shows when no segment is chosen, or at segment 0
					// outside mode 2, if segment 5 of the route is open.
					if (map.model.segmentIndex > -1 && GameModel.gameMode == 2 || map.model.segmentIndex > 0 && GameModel.gameMode != 2
							|| map.model.segmentIndex == -1 && map.isSegmentOpen(map.mapIndex, map.model.routeIndex, 5)
							|| map.model.segmentIndex == 0 && GameModel.gameMode != 2 && map.isSegmentOpen(map.mapIndex, map.model.routeIndex, 5))
					{
						GfxUtil.drawArrow(g11, 0, scrHeight >> 1, 4, map.leftArrowImage, Graphics.VCENTER | Graphics.LEFT);
					}
				}
				if (map.overlay != null)
				{
					// The overlay and message box are drawn last so they cover the map.
					map.overlay.paint(g11);
				}
				if (map.showingMessage)
				{
					map.messageBox.paint(g11, Engine.getWidth() >> 1, Engine.getHeight() >> 1, Graphics.VCENTER | Graphics.HCENTER);
				}
			}
			return;
		}
	}


	/**
	 * Records the state left and prepares the entered state. Every state except -1 and 31 starts
	 * a slide-in from the right edge.
	 */
	public final void enterState(int previousState, int state, Menu currentMenu)
	{
		this.previousState = previousState;
		switch (state)
		{
			case 31:
				menuActive = true;
				break;
			// Leaving state 3 for state 0 stores the sound level in byte 1 of a three-byte
			// settings record, the slot the constructor reads.
			case 0:
				if (previousState == 3)
				{
					byte[] abyte0 = new byte[3];
					abyte0[1] = (byte) Engine.getSoundLevel();
					Engine.saveRecord("settings", abyte0, 1);
				}
				menuActive = false;
			
			break;
			case 25:
				int scrWidth = Engine.getWidth();
				int scrHeight = Engine.getHeight();
				int centerY = scrHeight >> 1;

				// The intro requires bodyImage, from load step 4/9, since the band heights come
				// from its height.
				showCar = true;
				fadeAlpha = 255;
				roadY = centerY;
				roadTargetY = scrHeight - 68;

				elapsed = 0;

				carOffsetX = scrWidth;
				rearOffset = scrWidth;
				badgeOffset = scrWidth;
				tagOffset = scrWidth;

				// The split gap starts at half the screen height, so the halves begin well apart.
				scrollX = centerY;

				topLayerHeight = bodyImage.getHeight() >> 1;
				topLayerY = roadY - topLayerHeight;
				bottomLayerHeight = bodyImage.getHeight() >> 1;

				bottomLayerY = roadY;
				int centerX = scrWidth >> 1;
				// Bar-area budget at entry. With a width of 240 and a body image 80 high, each
				// band is 40 high and the budget is 120 * 40 >> 3 = 600.
				topLayerSpeed = centerX * topLayerHeight >> 3;
				bottomLayerSpeed = centerX * bottomLayerHeight >> 3;

				bounceCounter = 0;
				bounceLimit = 50;
				bounceDir = false;
			
			break;
		}
		// The music is kept only when the link transition is running and the previous state was
		// 27.
		if (!inTransition || previousState != 27)
		{
			updateMusic(state);
		}
		this.currentMenu = currentMenu;
		if (state != -1 && state != 31)
		{
			transitionDir = 1;
			transitionTime = 0;
			transitionOffset = Engine.getWidth();
		}
	}


	public final void handleKeyAction(int menuId, int itemId, int pointerType)
	{
		// Keys are dropped while a slide is running.
		if (isBusy())
		{
			return;
		}
		int keyCode = Engine.translateKey(itemId);
		// A back action is either translated key 53 from a key press (pointer type 0) or the soft
		// key at index 0 (pointer type 3).
		boolean isBackAction = (pointerType == 0 && keyCode == 53) || (pointerType == 3 && Engine.getSoftKeyIndex(itemId) == 0);
		if (dialogOpen)
		{
			if (isBackAction)
			{
				// Back closes the lock dialog and restores soft keys 0 and 5. Every other key goes
				// to the dialog, and the menu below never sees it.
				dialogOpen = false;
				dialog.close();
				dialogPending = false;
				Engine.clearSoftKeys();

				Engine.setSoftKey(0, 1);
				Engine.setSoftKey(5, 3);
			}
			else
			{
				dialog.keyPressed(itemId, pointerType);
			}
			return;
		}
		// Back in menu 10 during mode 6 aborts the race. The switch below has no case for menu 10,
		// so nothing more happens.
		if (menuId == 10 && isBackAction && GameModel.gameMode == 6)
		{
			model.abortRace();
		}
		switch (menuId)
		{
			case 0:
				
				return;
			
			case 16:
				if (!drawing)
				{
					if (pointerType == 0)
					{
						int key = Engine.translateKey(itemId);
						// Both the translated key and the raw item id are checked. 54 steps
						// forward and 52 back through the 21 upgrade entries, so from 20 the next
						// is 0.
						if (key == 54 || itemId == 54)
						{
							selectedOption++;
							if (selectedOption > 20)
							{
								selectedOption = 0;
							}
							updateUpgradeDialog(selectedOption);
						}
						else if (key == 52 || itemId == 52)
						{
							selectedOption--;
							if (selectedOption < 0)
							{
								selectedOption = 20;
							}
							updateUpgradeDialog(selectedOption);
						}
					}
					// Keys still reach the dialog after browsing, for example for scrolling. All
					// of it is skipped while the dialog is being painted.
					dialog.keyPressed(itemId, pointerType);
				}
			return;
			
			case 23:
				if (isBackAction)
				{
					// Back in state 23 closes the model's current view and flags a save for the
					// next update.
					model.close();
					model.needsSave = true;
				}
				else if (pointerType != 3 || itemId != 7)
				{
					dialog.keyPressed(itemId, pointerType);
				}
			return;
			
			case 12:
				optionIndex = currentMenu.selectedIndex;
				switch (optionIndex)
				{
					case 0:
						model.newGame();
					return;
					
					case 1:
						GameModel.gameMode = 6;
						// Mode 6 always starts at track 0, segment 0.
						model.trackIndex = 0;
						model.segmentIndex = 0;
					return;
					
					case 2:
						GameModel.gameMode = 0;
					return;
					
					case 3:
						GameModel.gameMode = 1;
					return;
					
					case 4:
						GameModel.gameMode = 3;
						// The quick race keeps the track last chosen only while it is open.
						model.trackIndex = Math.min(model.trackIndex, model.unlockedLevel);
					
					break;
				}
				return;
			
			case 14:
				optionIndex = currentMenu.selectedIndex;
				switch (optionIndex)
				{
					case 0:
					case 1:
					case 2:
						// Options 0 to 2 map to difficulty 2 to 4.
						GameModel.difficulty = 2 + optionIndex;
					break;
				}
			return;
			
			case 13:
				model.trackIndex = this.currentMenu.selectedIndex;
			return;
			case 65536:
				// The car list is ordered in reverse: item 0 is car 1 and item 1 is car 0.
				switch (this.currentMenu.selectedIndex)
				{
					
					case 0:
						GameModel.selectedCar = 1;
					return;
					case 1:
						GameModel.selectedCar = 0;
						break;
				}
			return;
			
			case 15:
				if (pointerType == 0)
				{
					if (keyCode == 54)
					{
						// Key 54 moves from car 1 to car 0 and shows the recoloured frame 2 when
						// car 0 is locked. Key 52 moves back to car 1.
						if (GameModel.selectedCar == 1)
						{
							GameModel.selectedCar = 0;

							if (!model.isCarUnlocked(GameModel.selectedCar))
							{
								frameIndex = GameModel.selectedCar + 2;
							}
							else
							{
								frameIndex = GameModel.selectedCar;
							}
						}
					}
					else if (keyCode == 52 && GameModel.selectedCar == 0)
					{
						GameModel.selectedCar = 1;

						frameIndex = GameModel.selectedCar;
					}

					// A locked car gets only soft key 5, so it cannot be confirmed with key 0.
					if (model.isCarUnlocked(GameModel.selectedCar))
					{
						Engine.clearSoftKeys();
						Engine.setSoftKey(0, 1);
						Engine.setSoftKey(5, 4);
					}
					else
					{
						Engine.clearSoftKeys();
						Engine.setSoftKey(5, 4);
					}
				}
				// Taking a locked car opens its locked dialog instead (handleCommand checks the lock).
				if (isBackAction)
				{
					handleCommand(-257);
				}
			return;
			case 6:
			return;
			case 7:
			case 28:
			case 29:
			case 30:
			case 33:
			case 34:
				
				// Trial-gate panels receive keys only when a link exists and no request is
				// pending.
				if (trialGate.hasLink && !trialGate.pending)
				{
					if (trialGate.current != null)
					{
						trialGate.current.keyPressed(itemId, pointerType);
					}
				}
			return;
			
			case 25:
				if (isBackAction)
				{
					elapsed = 4100;
				}
			return;
			
			
			case 22:
				// The menu index is offset by one, so item 1 selects track 0.
				model.trackIndex = currentMenu.selectedIndex - 1;
			return;
			case 24:
				if (isBackAction)
				{
					countdown = 0;
				}
			return;
			
			case 31:
				model.keyPressed(itemId, pointerType);
			return;
			
			case 36:
				mapScreen.keyPressed(itemId, pointerType);
			return;
			case 26:
			case 27:
			case 32:
			case 35:
				if (MoreGames.activePage != null)
				{
					if (MoreGames.pages != null)
					{
						int key = 0;
						if (pointerType == 0)
						{
							key = Engine.translateKey(itemId);
						}
						// Paging only works on a real page. Key is 0 unless the event came from a
						// key press (pointer type 0), so other pointer types cannot page. The page
						// itself switches on the next update.
						if (MoreGames.currentPage >= 0)
						{
							if (key == 52)
							{
								if (--MoreGames.targetPage < 0)
								{
									MoreGames.targetPage = MoreGames.pages.length - 1;
								}
							}
							else if (key == 54 && ++MoreGames.targetPage > MoreGames.pages.length - 1)
							{
								MoreGames.targetPage = 0;
							}
						}
					}
					MoreGames.activePage.keyPressed(itemId, pointerType);
				}
			return;
			default:
			return;
		}
	}

	public final boolean checkCondition(int state)
	{
		switch (state)
		{
			case 38:
				return hasContinue;
			case 39:
				return false;
			case 41:
				return trialGate.handleCommand(3);
			case 42:
				return trialGate.handleCommand(5);
			case 43:
				// Without a continue, the mode falls back to 3 and the condition fails.
				if (!model.canContinue)
				{
					GameModel.gameMode = 3;
					return false;
				}
				return true;
			case 44:
				if (model.hasSavedGame)
				{
					return true;
				}
				return false;
			case 45:
				if (GameModel.gameMode == 1)
				{
					return true;
				}
				return false;
		}
		
		return false;
	}


	public final void paintWithMenu(int menuState, Graphics screenG, Menu currentMenu)
	{
		// Menu types 4 and 5 get a plain white screen behind them.
		if (isWideLayout(currentMenu))
		{
			screenG.setColor(0x00ffffff);
			screenG.fillRect(0, 0, Engine.getWidth(), Engine.getHeight());
		}
		else if (menuState == 15)
		{
			drawBackground(screenG);
			int screenW = Engine.getWidth();
			int screenH = Engine.getHeight();
			int labelHeight = textRenderer.getHeight();
			int bottomBarH = frameImages[frameIndex].getHeight();
			// Each row is as tall as the larger of the label plus 5 and the seat image.
			int rowH = Math.max(labelHeight + 5, seatImage.getHeight());
			int rowsBlock = rowH * 3;
			// The shift applies to the whole difference. For example, with a height of 320, a 20
			// soft-key bar, a 40 HUD, three rows of 20 and an 80 car frame, (320 - 20 - 40 - 60 -
			// 80) >> 2 gives a gap of 30.
			int gap = screenH - Engine.getSoftKeyBarHeight() - hudHeight - rowsBlock - bottomBarH >> 2;
			int seatSpacing = seatImage.getWidth() >> 2;
			int maxSeatsW = 5 * (seatImage.getWidth() + seatSpacing);
			int labelColumnW = 0;
			for (int idx = 0; idx < 3; idx++)
			{
				labelColumnW = Math.max(labelColumnW, textRenderer.stringWidth(Engine.getString(71 + idx)));
			}
			// The margin is a quarter of the width left after the widest label and five seats.
			// When space runs short, the seat spacing drops to 1.
			int startX = screenW - labelColumnW - maxSeatsW;
			if (startX < 0)
			{
				seatSpacing = 1;
			}
			startX >>= 2;
			int labelTopY = hudHeight + gap;
			for (int row = 0; row < 3; row++)
			{
				String label = Engine.getString(71 + row);
				textRenderer.drawString(screenG, label, startX, labelTopY, Graphics.LEFT | Graphics.TOP);
				// Seats are drawn right to left from the right margin, and the slide offset pushes
				// them in from the right edge.
				int seatX = screenW - startX + transitionOffset;
				for (int seat = 0; seat < 5 && seat < cellCounts[GameModel.selectedCar][row]; seat++)
				{
					screenG.drawImage(seatImage, seatX, labelTopY, Graphics.RIGHT | Graphics.TOP);
					seatX -= seatImage.getWidth() + seatSpacing;
				}
				labelTopY += rowH;
			}
			// The car frame sits two gaps below the last row. For a locked car, the lock icon or
			// string 52 is centred on the frame.
			int bottomIconH = labelTopY + (gap << 1);
			screenG.drawImage(frameImages[frameIndex], screenW >> 1, bottomIconH, Graphics.HCENTER|Graphics.TOP);
			int bottomLabelH = bottomIconH + (frameImages[frameIndex].getHeight() >> 1);
			if (!model.isCarUnlocked(GameModel.selectedCar))
			{
				if (iconImage != null)
				{
					screenG.drawImage(iconImage, screenW >> 1, bottomLabelH, Graphics.HCENTER | Graphics.VCENTER);
				}
				else
				{
					textRenderer.drawString(screenG, Engine.getString(52), screenW >> 1, bottomLabelH, Graphics.HCENTER | Graphics.BASELINE);
				}
			}
			screenG.setColor(0x00391205);
			// The triangle sits on the right edge for car 1 and on the left edge for car 0.
			if (GameModel.selectedCar == 1)
			{
				GfxUtil.drawTriangle(screenG, screenW - 6, bottomLabelH, 3, 6);
			}
			else
			{
				GfxUtil.drawTriangle(screenG, 6, bottomLabelH, 4, 6);
			}
		}
		else if (menuState == 16)
		{
			drawBackground(screenG);
			int centerX = Engine.getWidth() >> 1;
			drawing = true;
			// + binds tighter than >>, so the dialog is centred between the HUD and the soft-key
			// bar. It slides in from the left while the two arrows move outward.
			dialog.paint(screenG, centerX - transitionOffset, hudHeight + (Engine.getHeight() - Engine.getSoftKeyBarHeight()) >> 1, Graphics.VCENTER | Graphics.HCENTER);
			screenG.setClip(0, 0, Engine.getWidth(), Engine.getHeight());
			screenG.setColor(0x00391205);
			GfxUtil.drawArrow(screenG, 2 - transitionOffset, Engine.getHeight() >> 1, 4, hintImage, Graphics.VCENTER | Graphics.LEFT);
			GfxUtil.drawArrow(screenG, Engine.getWidth() - 2 + transitionOffset, Engine.getHeight() >> 1, 3, titleImage, Graphics.VCENTER | Graphics.RIGHT);
			drawing = false;
		}
		else if (menuState != 23)
		{
			drawBackground(screenG);
		}
		else
		{
			drawBackground(screenG);
			// The state 23 dialog is centred in the area above the soft-key bar, without a HUD
			// offset.
			dialog.paint(screenG, Engine.getWidth() >> 1, Engine.getHeight() - Engine.getSoftKeyBarHeight() >> 1, Graphics.VCENTER | Graphics.HCENTER);
		}
		currentMenu.paint(screenG);
		// The unlock dialog is painted over the menu only in states 13, 15 (the locked car) and
		// 65536, and only while it is open.
		if ((menuState != 13 && menuState != 15 && menuState != 65536) || !dialogOpen)
		{
			return;
		}
		dialog.paint(screenG, Engine.getWidth() >> 1, Engine.getHeight() - Engine.getSoftKeyBarHeight() + hudHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
	}


	private void drawBackground(Graphics fillG)
	{
		// The base colour is filled first so the screen is covered even when backgroundImage is
		// missing. bottomImage is anchored to the bottom edge.
		int width = Engine.getWidth();
		int height = Engine.getHeight();
		fillG.setClip(0, 0, width, height);
		
		fillG.setColor(0x00deb856);
		fillG.fillRect(0, 0, width, height);
		if (backgroundImage != null)
		{
			fillG.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		
		if (bottomImage != null)
		{
			fillG.drawImage(bottomImage, 0, height - bottomImage.getHeight(), Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Command -257 opens the locked dialog only while the selected car is locked.
	 */
	public final void handleCommand(int menuId)
	{
		switch (menuId)
		{
			case -257:
				if (isSelectedCarUnlocked())
				{
					return;
				}
				if (dialog != null)
				{
					dialog.close();
					// The dialog is the screen width minus 36 wide. Its height is the space
					// between the HUD and the soft-key bar minus 24.
					dialog.setContent(null, Engine.getString(52), null, Engine.getWidth() - 24 - 12, Engine.getHeight() - Engine.getSoftKeyBarHeight() - hudHeight - 24);
				}
				else
				{
					dialog = new MessageBox();
					dialog.setContent(null, Engine.getString(52), null, Engine.getWidth() - 24 - 12, Engine.getHeight() - Engine.getSoftKeyBarHeight() - hudHeight - 24);
				}
				Engine.clearSoftKeys();
				
				Engine.setSoftKey(1, 1);
				dialogOpen = true;
				dialogPending = true;
				return;
			
			case 26:
			case 13:
			case 10:
				model.startRace();
				return;
			
			case 14:
				model.startPractice();
				return;
			
			case 27:
			case 3:
			case 31:
				// Commands 27, 3 and 31 ask the canvas to exit.
				GameCanvas.instance.exitRequested = true;
				return;
			
			case 2:
				GameModel.gameMode = 2;
				return;
			
			case 23:
				GameModel.gameMode = -1;
				
				return;
			
			case 1:
				
				return;
			
			case 28:
				// Resetting saves the cleared model at once and marks that no saved game exists.
				model.reset();
				model.save();
				model.hasSavedGame = false;
				return;
			
			case 29:
				setSound(true);
				return;
			
			case 30:
				setSound(false);
				return;
			
			case 20:
			case 22:
			case 21:
				// A track lock notice appears only when the selected index is above unlockedLevel.
				// It uses string 52 as title and 83 as body.
				if (model.unlockedLevel >= currentMenu.selectedIndex)
				{
					return;
				}
				if (dialog != null)
				{
					dialog.close();
					dialog.setContent(Engine.getString(52), Engine.getString(83), null, Engine.getWidth() - 24 - 12, Engine.getHeight() - Engine.getSoftKeyBarHeight() - hudHeight - 24);
				}
				else
				{
					dialog = new MessageBox();
					dialog.setContent(Engine.getString(52), Engine.getString(83), null, Engine.getWidth() - 24 - 12, Engine.getHeight() - Engine.getSoftKeyBarHeight() - hudHeight - 24);
				}
				Engine.clearSoftKeys();
				Engine.setSoftKey(1, 1);
				dialogOpen = true;
				dialogPending = true;
			
			break;
			
			case 12:
			case 24:
			case 11:
			case 25:
				// The sound level is read from values[1] for command 25 and from values[3]
				// otherwise. These match the slots panelEvent fills.
				int index = menuId == 25 ? 1 : 3;
				Engine.setSoundLevel(currentMenu.values[index]);
				// Plays a preview with loop argument 1 at the new level. Background music uses -1.
				Engine.playMusic(524351, 1);
			break;
		}
	}


	public final String labelFor(int action, int itemIndex, int optionIdx)
	{
		// Action 2 changes only which string id is looked up. Action 0 can return a URL from the
		// trial gate, null for option 9 or string 40 for option 2.
		if (action == 2)
		{
			if (optionIdx == 0 && hasExtraOption)
			{
				itemIndex = 18;
			}
		}
		else if (action == 0)
		{
			if (optionIdx == 0)
			{
				return trialGate.getUrl();
			}
			if (optionIdx == 9)
			{
				return null;
			}
			if (optionIdx == 2)
			{
				return Engine.getString(40);
			}
		}
		return Engine.getString(itemIndex);
	}

	public final void panelEvent(int panelId, Menu panel, int event)
	{
		switch (event)
		{
			// Event 1 gives panels 6 and 7 the monospace font and turns music on.
			case 0:
				break;
			case 1:
				switch (panelId)
				{
					case 6:
					case 7:
						
						panel.setFonts(null, defaultFont, defaultFont);
						musicEnabled = true;
					break;
				}
			return;
			
			case 2:
				switch (panelId)
				{
					case 3:
						// Slider values are filled with the current sound level: slot 1 for panel
						// 3, slot 3 for panel 9. handleCommand reads those same slots back.
						panel.values[1] = Engine.getSoundLevel();
						break;
					case 9:
						panel.values[3] = Engine.getSoundLevel();
						break;
					case 15:
					case 65536:
						// Car panels start on car 1 with its frame.
						GameModel.selectedCar = 1;
						frameIndex = GameModel.selectedCar;
					return;
					case 23:
						if (dialog != null)
						{
							dialog.close();
							// The state 23 dialog is sized without subtracting hudHeight, unlike
							// the lock notices.
							dialog.setContent(Engine.getString(19), Engine.getString(82), null, Engine.getWidth() - 24, Engine.getHeight() - Engine.getSoftKeyBarHeight() - 24);
						}
						else
						{
							dialog = new MessageBox();
							dialog.setContent(Engine.getString(19), Engine.getString(82), null, Engine.getWidth() - 24, Engine.getHeight() - Engine.getSoftKeyBarHeight() - 24);
						}
					break;
				}
			break;
		}
	}


	public static boolean isKeyMapped(int state)
	{
		switch(state)
		{
		// States 7 and 8 report false. Every other state reports true.
		case 8:
		case 7:
			return false;
		default:
			return true;
		}
	}


	public static boolean sharesResources(int menuId, int itemId)
	{
		// Only menu 0, item 1 reports true.
		switch(menuId)
		{
			case 0:
			switch(itemId)
			{
				case 1:
				return true;
				default:
				return false;
			}
			default:
			return false;
		}
	}


	public final int typeStepCount(int resId)
	{
		// Number of loadTypeStep calls for each group. Group 4 has 10 steps (options 0..9), groups
		// 5 and 3 have 4, group 6 has 1, and group 2 has 100 steps that model.load receives. Group
		// 0 has none while paused.
		switch (resId)
		{
			
			case 4:
				return 10;
			case 5:
				return 4;
			
			
			case 2:
				return 100;
			
			case 3:
				return 4;
			
			case 6:
				return 1;
			
			case 0:
				if (paused)
				{
					return 0;
				}
				return 1;
			
		}
		return 0;
	}
	
	

	public final void loadTypeStep(int id, int optionId)
	{
		switch (id)
		{
			case 0:
				if (!paused)
				{
					paused = true;
				
				}
				if (dialog == null)
				{
					dialog = new MessageBox();
				
				}
			
			return;
			
			case 3:
				if (optionId == 0)
				{
					// Step 0 asks the trial gate whether a continue exists. Step 1 builds the
					// trial menus only when it does.
					hasContinue = trialGate.handleCommand(2);
					return;
				}
				else if (optionId == 1)
				{
					if (!hasContinue)
					{
						return;
					}
					trialGate.buildMenus();
					return;
				}
				else if (optionId == 2)
				{
					return;
				}
				else if (optionId == 3)
				{
					return;
				}
			return;
			
			case 2:
				model.load(optionId);
			return;
			
			case 6:
				if (optionId == 0)
				{
					if (dialog == null)
					{
						dialog = new MessageBox();
					
					}
					// Step 6/0 rebuilds the upgrade dialog from entry 0 and loads the two arrow
					// images, taking the row height from the hint image.
					selectedOption = 0;
					updateUpgradeDialog(selectedOption);
					lineHeight = 4;
					if (hintImage == null)
					{
						hintImage = Engine.loadImage(65563);
						if (hintImage != null)
						{
							lineHeight = hintImage.getHeight();
						}
					}
					if (titleImage == null)
					{
						titleImage = Engine.loadImage(65562);
					
					}
				}
			
			return;
			
			case 5:
				if (optionId == 0)
				{
					if (mapScreen == null)
					{
						// The map screen is created once, for the current track, and is kept until
						// unloadType(5).
						mapScreen = new MapScreen(model);
						mapScreen.setMap(model.trackIndex);
					
					}
				}
				else if (optionId == 1)
				{
					// Step 5/1 resets the selection to car 1 each time, but loads the car frames
					// only once.
					GameModel.selectedCar = 1;
					frameIndex = GameModel.selectedCar;
					if (frameImages == null)
					{
						frameImages = new Image[GameData.carImageIds.length + 1];
						for (int i = 0; i < GameData.carImageIds.length; i++)
						{
							frameImages[i] = Engine.loadImage(GameData.carImageIds[i]);
						
						}
						frameImages[2] = GfxUtil.createRecolored(GameData.carImageIds[0], 65570);
					
					}
				}
				else if (optionId == 2)
				{
					if (seatImage == null)
					{
						seatImage = Engine.loadImage(65564);
					
					}
				}
				else if (optionId == 3)
				{
					if (iconImage == null)
					{
						iconImage = Engine.loadImage(65567);
					
					}
				}
			
			return;
			
			case 4:
			
				int screenW = Engine.getWidth();
				int screenH = Engine.getHeight();
				if (optionId == 0)
				{
					// Step 4/0 starts the background buffer with the base colour. Steps 1 to 4
					// paint onto it.
					backgroundImage = Image.createImage(screenW, screenH);
					bufferGraphics = backgroundImage.getGraphics();
					bufferGraphics.setColor(0x00deb856);
					bufferGraphics.fillRect(0, 0, screenW, screenH);
				}
				else if (optionId == 1)
				{
					Image bannerLeft = Engine.loadImage(65548);
					if (bannerLeft != null)
					{
						// The banner image is stamped four times: at the centre, on the left edge
						// and twice near the bottom.
						bufferGraphics.drawImage(bannerLeft, screenW >> 1, screenH >> 1, Graphics.VCENTER | Graphics.HCENTER);
						bufferGraphics.drawImage(bannerLeft, 0, screenH >> 1, Graphics.VCENTER | Graphics.HCENTER);
						bufferGraphics.drawImage(bannerLeft, 0, screenH - bannerLeft.getHeight(), Graphics.VCENTER | Graphics.LEFT);
						bufferGraphics.drawImage(bannerLeft, bannerLeft.getWidth() >> 2, screenH - (bannerLeft.getHeight() >> 2), Graphics.VCENTER | Graphics.HCENTER);
					}
				}
				else if (optionId == 2)
				{
					Image painterImg = Engine.loadImage(65549);
					random = new Random();
					if (painterImg != null)
					{
						// Five random frames of a sprite strip are scattered, using a frame width
						// of a third of the image and frame 0 or 1 at random. Math.abs of the
						// remainder keeps each position within 0..size-1.
						int painterPass = 0;
						for (; painterPass < 5; painterPass++)
						{
							int xAbs = Math.abs(random.nextInt() % screenW);
							int yAbs = Math.abs(random.nextInt() % screenH);
							int animIndex = random.nextInt() & 1;
							GfxUtil.drawFrame(bufferGraphics, xAbs, yAbs, Graphics.VCENTER | Graphics.HCENTER, painterImg, painterImg.getWidth() / 3, animIndex);
						
						}
					}
				}
				else if (optionId == 3)
				{
					Image nebula = Engine.loadImage(65550);
					if (nebula != null)
					{
						bufferGraphics.drawImage(nebula, 0, 0, Graphics.LEFT | Graphics.TOP);
					}
				}
				else if (optionId == 4)
				{
					Image exampleImg = Engine.loadImage(65551);
					if (exampleImg != null)
					{
						bufferGraphics.drawImage(exampleImg, screenW, screenH, Graphics.BOTTOM | Graphics.RIGHT);
					}
					// Dropping the Graphics ends the painting. Only steps 0 to 4 may draw on the
					// buffer.
					bufferGraphics = null;
				}
				else if (optionId == 5 && bottomImage == null)
				{
					bottomImage = Engine.loadImage(65552);
				}
				if (optionId == 6)
				{
					if (buttonLeft == null)
					{
						buttonLeft = Engine.loadImage(65553);
					
					}
					if (buttonRight == null)
					{
						buttonRight = Engine.loadImage(65554);
					
					}
					if (buttonCenter == null)
					{
						buttonCenter = Engine.loadImage(65555);
					
					}
				}
				else if (optionId == 7)
				{
					if (speedGauge == null)
					{
						speedGauge = Engine.loadImage(65556);
					
					}
					if (speedGaugeBack == null)
					{
						speedGaugeBack = Engine.loadImage(65557);
					
					}
					if (speedNeedle == null)
					{
						speedNeedle = Engine.loadImage(65558);
					
					}
					if (speedNeedleBack == null)
					{
						speedNeedleBack = Engine.loadImage(65559);
					
					}
					// Needs both gauge images loaded. With a gauge 30 high and a needle 24 high,
					// needleY is 8, gaugeY is 38 and hudHeight is 62.
					gaugeHeight = speedGauge.getHeight();
					int needleHeight = speedNeedle.getHeight();
					int needleY = needleHeight / 3;
					gaugeY = gaugeHeight + needleY;
					gaugeX = Engine.getWidth() - (speedGaugeBack.getWidth() >> 2);
					needleX = Engine.getWidth() / 6;
					hudHeight = gaugeY + speedNeedle.getHeight();
				
				}
				else if (optionId == 8)
				{
					splashImage = Engine.loadImage(65540);
				
				}
				else if (optionId == 9)
				{
					if (carImage == null)
					{
						carImage = Engine.loadImage(65545);
					
					}
					if (wheelImage == null)
					{
						wheelImage = Engine.loadImage(65546);
					
					}
					if (bodyImage == null)
					{
						// The "en" language has its own body image, badge and tag. Other languages
						// get a different body image and no badge or tag.
						if (Engine.getLanguage().equals("en"))
						{
							bodyImage = Engine.loadImage(65542);
						
						}
						else
						{
							bodyImage = Engine.loadImage(65539);
						
						}
					}
					if (badgeImage == null)
					{
						if (Engine.getLanguage().equals("en"))
						{
							badgeImage = Engine.loadImage(65543);
						
						}
						else
						{
							badgeImage = null;
						
						}
					}
					if (tagImage == null)
					{
						if (Engine.getLanguage().equals("en"))
						{
							tagImage = Engine.loadImage(65544);
						
						}
						else
						{
							tagImage = null;
						
						}
					}
					if (finishImage == null)
					{
						finishImage = Engine.loadImage(65547);
					
					}
				}
			
			return;
			
			case 1:
			return;
		}
	}


	private void updateUpgradeDialog(int index)
	{
		if (dialog != null)
		{
			dialog.close();
		}
		String title = "";
		String details;
		String title2;
		// lvl picks the upgrade and index % 3 its tier. The level name array is read one slot past
		// the tier, so index 7 reads levelNameIds[2].
		int lvl = index / 3;

		Image img;
		boolean owned = model.upgradeOwned[index];
		title = Engine.getString(GameData.upgradeNameIds[lvl][0]) + ' ' + Engine.getString(GameData.levelNameIds[1 + (index % 3)]);
		if (owned)
		{
			// For owned entries, the body is string 132 for the first three upgrades and 133
			// otherwise, filled with the price. Other entries fill the upgrade's own second string
			// with the bonus.
			if (lvl == 0 || lvl == 1 || lvl == 2)
			{
				details = Engine.getString(132);
			}
			else
			{
				details = Engine.getString(133);
			}
			details = Engine.format(details, new String[]
			{
				Integer.toString(GameModel.upgradePrices[lvl][(index % 3)])
			});
			// The tier image is used when the upgrade is unlocked, otherwise the last image id in
			// the list.
			img = model.isUpgradeUnlocked(lvl, (index % 3)) ? Engine.loadImage(GameData.upgradeImageIds[index % 3]) : Engine.loadImage(GameData.upgradeImageIds[GameData.upgradeImageIds.length - 1]);

		}
		else
		{
			details = Integer.toString(GameModel.upgradeBonuses[lvl][(index % 3)]);
			details = Engine.format(Engine.getString(GameData.upgradeNameIds[lvl][1]), new String[]
			{
				details
			});
			img = model.isUpgradeUnlocked(lvl, (index % 3)) ? Engine.loadImage(GameData.upgradeImageIds[index % 3]) : Engine.loadImage(GameData.upgradeImageIds[GameData.upgradeImageIds.length - 1]);
		
		}
		// Only an entry that is not owned and has no image gets string 52 as its title.
		if (img == null && !owned)
		{
			title2 = Engine.getString(52);
		}
		else
		{
			title2 = title;
		}
		dialog.setContent(title2, details, img, Engine.getWidth() - 24 - 12, Engine.getHeight() - Engine.getSoftKeyBarHeight() - hudHeight);
	}


	/**
	 * Releases what loadTypeStep loaded for the group. frameIndex falls back to the selected car.
	 */
	public final void unloadType(int resIdx)
	{
		switch (resIdx)
		{
			case 0:
			
				// Group 0 clears the pause flag and releases the shared dialog.
				paused = false;
				if (dialog != null)
				{
					dialog.close();
					dialog = null;
				
				}
			
			break;
			
			case 6:
				dialog = null;
				hintImage = null;
				titleImage = null;
				selectedOption = 0;
			
			break;
			case 5:
				if (mapScreen != null)
				{
					// The map's data and images are released before the screen itself, and the
					// car-selection images are dropped with it.
					MapScreen scene = mapScreen;
					scene.overlay = null;
					scene.routeData = null;
					scene.nodes = null;
					scene.edges = null;
					scene.routes = null;
					scene.tiles = null;
					if (scene.messageBox != null)
					{
						scene.messageBox.close();
						scene.messageBox = null;
					}
					scene.downArrowImage = null;
					scene.leftArrowImage = null;
					scene.rightArrowImage = null;
					scene.upArrowImage = null;
					scene.legendImage = null;
					scene.coinImage = null;
					scene.iconImages = null;
					scene.routeNames = null;
					scene.routeTexts = null;
					mapScreen = null;
				}
				frameImages = null;
				seatImage = null;
				iconImage = null;
				frameIndex = GameModel.selectedCar;
			
			break;
			
			case 2:
				model.unload();
			
			break;
			
			
			case 4:
				// Group 4 releases the splash and intro car images.
				splashImage = null;
				tagImage = null;
				badgeImage = null;
				bodyImage = null;
				wheelImage = null;
				carImage = null;
				
			
			break;
		}
	}


	public static int sceneStepCount(int commandId)
	{
		// States 22, 26, 27 and 30 load in 100 steps. Every other state reports 0.
		switch (commandId)
		{
			case 22:
			case 26:
			case 27:
			case 30:
				return 100;
		}
		return 0;
	}


	public final void setLoading(boolean value)
	{
		// Loading stops the music and clears lastMusic so it restarts afterwards. Finishing
		// resumes the canvas.
		if (value)
		{
			Engine.stopMusic();
			lastMusic = -1;
		}
		else
		{
			GameCanvas.instance.resume();
		}
	}


	/**
	 * Builds the more-games pages at step 1. The layout resource starts with a
	 * count byte n, followed by n records of four ints. The records are stored transposed as
	 * layout[field][record], so n = 2 reads 8 ints. If reading fails part way, the remaining
	 * entries stay 0.
	 */
	public final void loadSceneStep(int state, int step)
	{
		switch (state)
		{
			case 27:
			case 26:
				if (step == 1)
				{
					byte[] data = Engine.loadResource(589829);
					ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
					DataInputStream in = new DataInputStream(byteStream);
					try
					{
						// With n = 2, record 0 fills layout[0][0] to layout[3][0] and record 1
						// fills layout[0][1] to layout[3][1].
						byte records = in.readByte();
						MoreGames.layout = new int[4][records];
						for (int j = 0; j < records; j++)
						{
							for (int i = 0; i < 4; i++)
							{
								MoreGames.layout[i][j] = in.readInt();
							
							}
						}
						in.close();
						byteStream.close();
					}
					catch (IOException exception)
					{

					}
					Engine.loadTexts(34, 212, null, 0);
					String[] links;
					// Links are separated by "!.!"; a DCHOC-GMG-<n> property overrides link n
					String linkList = Engine.getConfigValue(5);
					if (linkList != null)
					{
						int count = 0;
						int l;
						// Counts the pieces between separators. "a!.!b!.!c" gives 3, and a
						// trailing separator adds one more piece.
						for (int j = 0; j < linkList.length(); j = l + "!.!".length())
						{
							count++;
							if ((l = linkList.indexOf("!.!", j)) == -1)
							{
								break;
							
							}
						}
						links = new String[count];
						int j = 0;
						String language = Engine.getString(213);
						for (int n = 0; n < count; n++)
						{
							if ((l = linkList.indexOf("!.!", j)) == -1)
							{
								l = linkList.length();
							
							}
							// An empty piece becomes "nolink". The text "none" becomes null, and
							// "nolink" is kept as it is.
							if (j < l)
							{
								String link = linkList.substring(j, l);
								if ("none".equals(link))
								{
									links[n] = null;
								
								}
								else if ("nolink".equals(link))
								{
									links[n] = "nolink";
								
								}
								else
								{
									// Adds the aid, clk, car and language parameters when they are
									// missing. The car value comes from config value 2.
									if (link.indexOf("aid=") == -1)
									{
										link = link + "&aid=AFFILIATE_ID";
									
									}
									if (link.indexOf("clk=") == -1)
									{
										link = link + "&clk=0";
									
									}
									if (link.indexOf("car=") == -1)
									{
										link = link + "&car=" + Engine.getConfigValue(2);
									
									}
									if (link.indexOf("lng") == -1)
									{
										link = link + "&lng=" + language;
									
									}
									links[n] = link;
								}
							}
							else
							{
								links[n] = "nolink";
							
							}
							String property;
							// An app property named by index replaces link n. If it is "none" or
							// equals config value 25, the link becomes null.
							if ((property = Engine.midlet.getAppProperty("DCHOC-GMG-".concat(String.valueOf(n)))) != null && !property.equals(""))
							{
								if ((links[n] = property.trim()).equals("none") || links[n].equals(Engine.getConfigValue(25)))
								{
									links[n] = null;
								
								}
							}
							j = l + "!.!".length();
						}

					} else
					{
						// Without a link list there is one entry, the string "none".
						links = new String[]
						{
							"none"
						};
					}
					// The layout columns are passed in the order 1, 3, 0, 2.
					MoreGames.init(MoreGames.layout[1], MoreGames.layout[3], MoreGames.layout[0], MoreGames.layout[2], links, 34, 5);
				}
			return;
			
			case 30:
				if (step == 1)
				{
					// State 30 queries the trial gate with command 4 and builds its menus at step
					// 1.
					trialGate.handleCommand(4);
					trialGate.buildMenus();
				
				}
			return;
		}
	}


	private static void setSound(boolean flag)
	{
		// Turning sound on keeps the current level, or uses 3 if it was 0. Turning it off sets 0.
		int level = Engine.getSoundLevel();
		if (flag)
		{
			if (level == 0)
			{
				level = 3;
			}
		}
		else
		{
			level = 0;
		}
		Engine.setSoundLevel(level);
	}

	private void updateMusic(int state)
	{
		// Around state 27 during a link transition, the music is left as it is.
		if (inTransition && (state == 27 || previousState == 27))
		{
			return;
		}
		int musicId = -1;
		// Menu states share one track, and state 31 plays its track's music unless raceStatus is 1
		// or 2. All other states, listed or not, stop the music.
		switch (state)
		{
			case 0:
			case 1:
			case 2:
			case 4:
			case 5:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 22:
			case 65536:
				musicId = 524350;
			
			break;
			
			case 11:
				musicId = 524350;
			
			break;
			
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
			case 32:
			case 33:
			case 34:
			case 35:
				musicId = -1;
			
			break;
			
			case 31:
				if (model.raceStatus == 1 || model.raceStatus == 2)
				{
					musicId = -1;
				}
				else
				{
					musicId = GameData.trackMusicIds[model.trackIndex];
				
				}
			break;
			
			case 37:
			case 38:
			case 39:
			case 40:
			case 41:
			case 42:
			
				musicId = -1;
			
			break;
		}
		// Music stops whenever no id is wanted. A wanted id is only started when it differs from
		// lastMusic, so the same track is not restarted.
		if (musicId == -1)
		{
			Engine.stopMusic();
		}
		else if (musicId != lastMusic)
		{
			Engine.playMusic(musicId, -1);
		}
		lastMusic = musicId;
	}


	public final void requestRedraw()
	{
		skipInput = true;
	}


	private static boolean isWideLayout(Menu inConfirmMenu)
	{
		// Menu types 4 and 5 are laid out as centred boxes instead of filling the screen.
		if (inConfirmMenu.type == 4 || inConfirmMenu.type == 5)
		{
			return true;
		}
		return false;
	}

	private boolean allowsItem(int menuId, int itemId)
	{
		switch (menuId)
		{
			// Menu 0 hides items 6 and 9, shows item 5 only with remote data and shows item 0 only
			// when the trial gate has a URL. Menu 3 keeps only item 1.
			case 0:
				if (itemId == 6)
				{
					return false;
				}
				if (itemId == 5)
				{
					return hasRemoteData;
				}
				if (itemId == 0)
				{
					if (trialGate.getUrl() == null)
					{
						return false;
					}
					return true;
				}
				if (itemId == 9)
				{
					return false;
				}
				if (itemId == 2)
				{
					return true;
				}
				else if (itemId == 3)
				{
					return true;
				}
			break;
			
			case 3:
				if (itemId == 0)
				{
					return false;
				}
				if (itemId == 1)
				{
					return true;
				}
				if (itemId == 2)
				{
					return false;
				}
				if (itemId == 3)
				{
					return false;
				}
			break;
			
			// Menu 9 hides items 2 and 4, and item 1 in mode 1. Menu 12 shows item 0 only when a
			// saved game exists.
			case 9:
				if (itemId == 2)
				{
					return false;
				}
				if (itemId == 3)
				{
					return true;
				}
				if (itemId == 4)
				{
					return false;
				}
				if (itemId == 1)
				{
					if (GameModel.gameMode == 1)
					{
						return false;
					}
					return true;
				}
			break;
			
			case 12:
				if (itemId == 0)
				{
					return model.hasSavedGame;
				}
				if (itemId == 3)
				{
					return true;
				}
				if (itemId == 4)
				{
					return true;
				}
			break;
			
			default:
			return true;
		}
		


		return true;
	}
	



	public static void configurePanel(Menu panel, int type, int count, int layoutMode)
	{
		panel.setItem(type, count, layoutMode);
	}


	public static void setHeaderSprite(Menu panel, String label, Sprite icon, int style)
	{
		// The label is dropped when an icon is given, so only one of them is added.
		panel.addIconItem(icon == null ? label : null, icon, style);
	}


	public static void setHeaderImage(Menu panel, String label, Image image, int style)
	{
		panel.addImageItem(image == null ? label : null, image, style);
	}


	public final void setSoftButton(Menu panel, int action, int slot)
	{
		panel.slots[slot] = action;
	}


	public final void addItem(int panelId, Menu panel, int index, int kind, String label, Sprite icon, Image[] images, int target)
	{
		// Items rejected by allowsItem are never added, so the menu keeps only the allowed
		// indices.
		if (!allowsItem(panelId, index))
		{
			return;
		}
		if (icon == null)
		{
			panel.addItem(index, kind, label, images, target);
			return;
		
		}
		// With an icon, the item is added without images and the icon is stored under its index.
		panel.addItem(index, kind, label, null, target);
		panel.itemIcons[index] = icon;
	}


	/**
	 * When icons are given, they replace the image arrays. The choice column is widened to fit
	 * optionIcon.
	 */
	public final void addChoice(int panelId, Menu panel, int index, String label, Sprite icon, Image[] images, String[] options, Sprite optionIcon, Image[] optionImages, int target)
	{
		if (!allowsItem(panelId, index))
		{
			return;
		}
		if (icon == null && optionIcon == null)
		{
			panel.addChoice(index, label, images, options, optionImages, target);
			return;
		
		}
		panel.addChoice(index, label, null, options, null, target);
		panel.choiceWidths[index] = Math.max(panel.choiceWidths[index], optionIcon != null ? optionIcon.getWidth() : 0);
		panel.itemIcons[index] = icon;
		panel.choiceIcons[index] = optionIcon;
	}


	public final void addRange(int panelId, Menu panel, int index, String label, Sprite icon, Image[] images, int min, int max, int target)
	{
		if (!allowsItem(panelId, index))
		{
			return;
		}
		// Same icon rule as addItem.
		if (icon == null)
		{
			panel.addRange(index, label, images, min, max, target);
			return;
		
		}
		panel.addRange(index, label, null, min, max, target);
		panel.itemIcons[index] = icon;
	}


	public static void selectItem(Menu panel, int index)
	{
		panel.select(index);
	}


	public final void layoutMenu(Menu inGameMenu)
	{
		int menuWidth = Engine.getWidth();
		int menuHeight = Engine.getHeight();

		int offsetX = 0;
		int offsetY = 0;
		if (isWideLayout(inGameMenu))
		{
			int commandW = Engine.getWidth();
			int commandTotalH = Engine.getHeight() - Engine.getSoftKeyBarHeight();
			int  realCommandW = commandW;
			
			// First pass: full width and unlimited height, only to measure the items.
			inGameMenu.layout(realCommandW, Integer.MAX_VALUE, true);

			int maxTBorder = 0;
			if (!inGameMenu.titleHidden)
			{
				// The menu width is the larger of the title width plus its margin and the width
				// minus the unused item space. A frame adds 8.
				maxTBorder = Math.max(0, inGameMenu.titleWidth + inGameMenu.titleMargin);
			
			}
			int maxRBorder = 0;
			for (int item = 0; item < inGameMenu.itemCount; item++)
			{
				maxRBorder = Math.max(maxRBorder, inGameMenu.itemBounds[(item << 2) + 2]);
			
			}
			int  border2 = inGameMenu.width - (inGameMenu.itemWidth - maxRBorder);

			border2 = Math.max(maxTBorder, border2);
			if (inGameMenu.framed)
			{
				border2 += 8;
			
			}
			menuWidth = border2;
			realCommandW = commandTotalH;

			// Second pass at that width and the height above the soft keys. The visible height is
			// the smaller of the content and the visible area.
			inGameMenu.layout(menuWidth, realCommandW, true);
			realCommandW = Math.min(inGameMenu.contentHeight, inGameMenu.visibleHeight);
			// Round the visible height down to whole rows
			if (inGameMenu.layoutMode == 1)
			{
				int breadth = inGameMenu.iconHeight + 5;
				int perRow = realCommandW / breadth;
				// For example, 100 visible with rows of 18 gives 5 rows, so 90.
				realCommandW = perRow * breadth;
			}
			else if (inGameMenu.layoutMode == 0)
			{
				int breadth = inGameMenu.lineHeight;
				int perRow = realCommandW / breadth;
				realCommandW = perRow * breadth;
			}
			// The height the content loses is taken off the menu height, and the box is centred
			// above the soft-key bar.
			int hiddenHeight = inGameMenu.contentHeight - realCommandW;
			border2 = inGameMenu.height - hiddenHeight;
			if (inGameMenu.framed)
			{
				border2 += 8;
			}
			menuHeight = border2;
			offsetX = commandW - menuWidth >> 1;
			offsetY = commandTotalH - menuHeight >> 1;

		}
		

		// The final layout applies in both cases. Menus that are not wide fill the screen at 0,0.
		inGameMenu.layout(menuWidth, menuHeight, false);
		inGameMenu.x = offsetX;
		inGameMenu.y = offsetY;
		
	}


	public static boolean isNonSelectable(int option)
	{
		// Options 6, 7, 24 and 25 return false. All others return true.
		switch(option)
		{
			case 7:
			case 6:
			case 25:
			case 24:
			return false;
		}
		return true;
	}


	/**
	 * percent is the load status. On a 240-wide screen the bar can be 220 pixels, so 50 gives
	 * 110. Scene type 4 forces a white background, and type 2 overlays the tip popup.
	 */
	public final void drawProgressBar(Graphics g, int percent, int type)
	{
		int width = Engine.getWidth();
		int height = Engine.getHeight();
		if (backgroundImage == null || type == 4)
		{
			g.setColor(0x00ffffff);
			g.fillRect(0, 0, width, height);
			
		}
		else
		{
			g.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
		
		}
		// The tip popup is drawn in the middle of the screen, behind the bar.
		if (type == 2 && popup != null)
		{
			popup.paint(g, Engine.getWidth() >> 1, Engine.getHeight() >> 1, Graphics.VCENTER | Graphics.HCENTER);
			
		}
		g.setClip(0, 0, width, height);
		int i = height - 24;
		int x1 = 6;
		int x2 = x1 + 2;
		int width2 = width - 16;
		int maxBarWidth = width2 - 4;
		int barWidth = maxBarWidth * percent / 100;
		g.setColor(0);
		// The black outline starts at x 6, 2 pixels above the bar, and is width - 12 wide and 11
		// high. The red bar inside starts at x 8, 24 above the bottom, and is 8 high.
		g.drawRect(x1, i - 2, width2 + 4, 11);
		g.setColor(0xff0000);
		g.fillRect(x2, i, barWidth, 8);
	}
	
	private void drawBars(Graphics g, int x, int y, int w, int h, int threshold, int limit)
	{
		if (random == null)
		{
			random = new Random();
		
		}
		// Draws 0 to 5 bars. Each candidate is retried until it is more than 1.5 times wider than
		// tall and still fits the area budget. For example, a bar 10 high needs a width of 16 or
		// more.
		int barCount = Math.abs(random.nextInt()) % 6;
		int areaAccum = 0;
		for (int bar = 0; bar < barCount; bar++)
		{
			boolean goodBar = false;
			do
			{
				if (goodBar)
				{
					break;
				}
				int barW = Math.abs(random.nextInt()) % w;
				int barH = Math.abs(random.nextInt()) % (h >> 1);
				if (barW > barH + (barH >> 1))
				{
					int barArea = barW * barH;
					if (areaAccum + barArea < limit)
					{
						// Both the x and y positions keep the bar inside the w by h area.
						int barX = x + Math.abs(random.nextInt()) % (w - barW);
						int barY = y + Math.abs(random.nextInt()) % (h - barH);
						g.fillRect(barX, barY, barW, barH);
						areaAccum += barArea;
						goodBar = true;
						continue;
					
					}
				}
				goodBar = false;
			
			} while (true);
		
		}
	}


	public final boolean isBusy()
	{
		// Busy while any slide is running.
		if (transitionDir != 0)
		{
			return true;
		}
		return false;
	}


	public final void showPopup(int resId)
	{
		// Only resource id 2 builds a popup, with one of four tips picked by nextInt() & 3.
		if (resId == 2)
		{
			int index = new Random().nextInt() & 3;
			popup = new MessageBox();
			String  promptText = Engine.getString(GameData.tipIds[index]);
			// On a 240 by 320 screen the popup box is 225 by 252: 320 - 3*40/2 - 8.
			int dialogX = Engine.getWidth() - (Engine.getWidth() >> 4);
			int dialogY = Engine.getHeight() - 3 * (Engine.getHeight() >> 3) / 2 - 8;
			popup.setContent(null, promptText, null, dialogX, dialogY);
		
		}
	}


	public final void releasePopup()
	{
		if (popup != null)
		{
			popup.close();
			popup = null;
		}
	}


	public static void drawSpeedometer(Graphics g2)
	{
		if (speedGauge != null)
		{
			// The gauge slides in from the right and the needle panel from the left. Both use
			// positions set at load step 4/7.
			GfxUtil.drawPanel(g2, speedGauge, speedGaugeBack, gaugeX - transitionOffset, 0);
		
		}
		if (speedNeedle != null)
		{
			GfxUtil.drawPanelMirrored(g2, speedNeedle, speedNeedleBack, needleX + transitionOffset, gaugeY);
		
		}
	}


	public final byte getUnlockedLevel()
	{
		return model.unlockedLevel;
	}


	public final boolean isDialogPending()
	{
		return dialogPending;
	}


	public final boolean isSelectedCarUnlocked()
	{
		// Checks the car that is currently selected, which the locked-car dialog relies on.
		return model.isCarUnlocked(GameModel.selectedCar);
	}
}
