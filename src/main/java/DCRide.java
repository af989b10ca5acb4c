/*
 * Runs the game's start-up load and then its scene machine, with one call of updateFrame per
 * frame. The load goes through six numbered stages, one per frame, which set up fonts, menu
 * sprites, a GameScreen controller with its Scene, registered actions and the loader queue, then
 * hands that Scene over as the pending scene and calls startGame. After that, each frame either
 * advances a queued scene change or updates the current scene and its panel. A scene change
 * spreads type steps, scene steps and panel construction over frames in 50 ms slices. A panel
 * update turns panel actions into scene jumps. render and the input handlers read the same fields
 * and do nothing while the start-up load is running.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCRide extends Engine
{
	/**
	 * Scene created in load stage 3 around the GameScreen controller; it becomes the pending scene
	 * once every stage has run.
	 */
	private Scene building;
	private Scene activeScene;
	/**
	 * Copied into activeScene at the start of the next frame's update, so a scene swap takes
	 * effect before that frame's scene work.
	 */
	private Scene pendingScene;
	
	/**
	 * loaded and started together track the start-up load: neither set means it has not begun,
	 * started alone means stages are running, and loaded alone means scenes are live.
	 */
	private boolean loaded;
	private boolean started;
	
	private int stageCount;
	private int stage;
	
	/**
	 * Starts at zero and is refreshed from the active scene's getStatus on each updated frame
	 * until it reads -1; from then on the check in updateFrame stops refreshing it, and render
	 * draws only while it is -1.
	 */
	private int sceneStatus;
	
	private TextFont smallFont;
	private TextFont boldFont;
	private TextFont largeFont;

	// Advance loading or the current scene
	public final void updateFrame ( int elapsedTime )
	{
		// Update time
		Globals.lastTick = System.currentTimeMillis ();
		
		// Start a load process
		if ( !loaded && !started )
		{
			// Matches cases 0 to 5 below; with one stage per frame the load takes eight frames in
			// all: one to start, six for the stages and one to finish.
			stageCount = 6;
			
			stage = 0;
			
			started = true;
		}
		else if ( !loaded && started )
		{
			// Load one stage per frame
			if ( stage < stageCount )
			{
				// Only stage 4 uses this, to hold its entry count.
				int count;
				
				switch ( stage )
				{
					case 0:
						// Must run first because the later stages load through Loader.
						Loader.init ();
						break;
						
					case 1:
						try
						{
							Font smallFont = Font.getFont ( Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL );
							Font boldFont = Font.getFont ( Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL );
							Font largeFont = Font.getFont ( Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM );
							
							// The text colour is the same for all three fonts; only the third
							// argument differs for the small font.
							this.smallFont = new TextFont ( smallFont, 0x00FFFFFF, -1 );
							this.boldFont = new TextFont ( boldFont, 0x00FFFFFF, 0x00000000 );
							this.largeFont = new TextFont ( largeFont, 0x00FFFFFF, 0x00000000 );
							
							// Menu keeps these as static fields, so every Menu built later draws
							// with them.
							Menu.titleFont = this.largeFont;
							Menu.textFont = this.smallFont;
							Menu.boldFont = this.boldFont;
						}
						catch ( IOException ex )
						{
						}
						break;
						
					case 2:
						// Each call loads three sequences into one Sprite.
						short[][] outgoingSequences = Loader.loadSequences ( new int[] { 589853, 589855, 589854 }, false );
						short[][] incomingSequences = Loader.loadSequences ( new int[] { 589856, 589858, 589857 }, false );
						
						Sprite outgoing = new Sprite ( outgoingSequences );
						Sprite incoming = new Sprite ( incomingSequences );
						
						Menu.outgoingSprite = outgoing;
						Menu.incomingSprite = incoming;
						
						// Row height is the tallest frame plus two; frames 10 and 14 pixels tall
						// give 16. Each frame is selected in turn because frameHeight reads the
						// current frame.
						Menu.outgoingSize = 0;
						
						for ( int i = 0; i < outgoing.frameCount (); i++ )
						{
							outgoing.setFrame ( i, -1, true );
							
							Menu.outgoingSize = Math.max ( Menu.outgoingSize, outgoing.frameHeight () + 2 );
						}
						
						Menu.incomingSize = 0;
						
						for ( int i = 0; i < incoming.frameCount (); i++ )
						{
							incoming.setFrame ( i, -1, true );
							
							Menu.incomingSize = Math.max ( Menu.incomingSize, incoming.frameHeight () + 2 );
						}
						break;
					case 3:
						// Depends on the fonts created in stage 1.
						GameScreen controller = new GameScreen ( this, largeFont, smallFont, boldFont );
						
						building = new Scene ( 65536, controller );
						break;
						
					case 4:
						// Entry format: a leading count byte, then for each entry a channel byte,
						// a four-byte big-endian id, a four-byte image id and a time byte, ten
						// bytes per entry.
						byte[] audioList = Engine.loadResource ( 589891 );
						
						int i = 0;
						
						// Read as a signed byte, so a count above 127 comes out negative and the
						// loop registers nothing.
						count = audioList[i++];
						
						for ( ; count > 0; count-- )
						{
							byte channel = audioList[i++];
							int id = ( ( audioList[i++] & 0xFF ) << 24 ) | ( ( audioList[i++] & 0xFF ) << 16 ) | ( ( audioList[i++] & 0xFF ) << 8 ) | ( audioList[i++] & 0xFF );
							int imageId = ( ( audioList[i++] & 0xFF ) << 24 ) | ( ( audioList[i++] & 0xFF ) << 16 ) | ( ( audioList[i++] & 0xFF ) << 8 ) | ( audioList[i++] & 0xFF );
							
							byte time = audioList[i++];
							
							Image image = null;
							
							// An image id of -1 registers the action without an image.
							if ( imageId != -1 )
							{
								image = Engine.loadImage ( imageId );
							}
							
							Engine.registerAction ( ( channel ), id, image, time );
						}
						break;
						
					case 5:
						// The queue length is read once, so exactly that many loadNext calls run,
						// even if loading adds new entries.
						for ( int j = Loader.pendingCount (); j > 0; j-- )
						{
							Loader.loadNext ();
						}
						break;
				}
				
				// Advances after every stage, whatever the case did.
				stage++;
			}
			else
			{
				loaded = true;
				
				// Clearing started lets render and the input handlers act from now on.
				started = false;
				
				pendingScene = building;
				
				startGame ();
			}
		}
		else
		{
			// Switch to the pending scene
			if ( pendingScene != activeScene )
			{
				activeScene = pendingScene;
			}

			// Update scene if one exists
			if ( activeScene != null )
			{
				Scene scene = activeScene;
				
				int index;
				
				// A next index other than -1 means a scene change is queued; the loop below keeps
				// going until the change is committed or a load step has to wait for the next
				// frame.
				if ( scene.nextIndex != -1 )
				{
					Scene ss = scene;
					
					Engine.busy = true;
					
					while ( ss.nextIndex != -1 )
					{
						// loading is set further down once a change needs steps; until then the
						// else branch works out what to release and what to build.
						if ( ss.loading )
						{
							if ( ss.step < ss.totalSteps )
							{
								long now = System.currentTimeMillis ();
								
								// Runs at least one step per frame, then keeps going while steps
								// remain and less than 50 ms of this frame has passed.
								do
								{
									// In the drain phase each step is one loadNext call, and
									// totalSteps holds the queue length.
									if ( ss.drainingLoader )
									{
										Loader.loadNext ();
									}
									else
									{
										if ( ss.step < ss.typeSteps )
										{
											// Steps of the scene type come first
											index = ss.step;
											
											byte type = ss.sceneTypes[ss.nextIndex];
											
											ss.controller.loadTypeStep ( type, index );
										}
										else if ( ss.step < ss.typeSteps + ss.sceneSteps )
										{
											// Then the scene's own steps
											index = ss.step - ss.typeSteps;
											
											ss.controller.loadSceneStep ( ss.nextIndex, index );
										}
										else
										{
											// Then the panels still to build
											index = ss.step - ss.typeSteps - ss.sceneSteps;
											
											// pendingPanels holds the scene indices of panels to
											// build; a panel is built and stored only if
											// GameScreen.isKeyMapped accepts it, otherwise the
											// step only counts.
											short ref = ss.pendingPanels[index];
											
											if ( GameScreen.isKeyMapped ( ref ) )
											{
												Scene cs = ss;
												
												byte[] objectData = cs.panelData;
	
												// The record at the panel's offset holds, in order:
												// the entry count (kept in delay), animation delay,
												// animation time, initial selection, four-byte name
												// id, one graphic and header style. Two buttons
												// follow, each with a target byte, then one
												// op-tagged record per entry.
												int i = cs.panelOffsets[ref];
												
												byte delay = objectData[i++];
												
												// One-slot holders that readGraphics fills; they are
												// reused for each entry, so each case copies slot 0
												// out before the next read.
												Image[][] images = new Image[1][];
												Sprite[] animations = new Sprite[1];
												
												byte animationDelay = objectData[i++];
												byte animationTime = objectData[i++];
												
												Menu ssUI = new Menu ();
												
												// Event 0 goes to the controller before any
												// configuration or entries are added; event 1
												// follows once every entry is in.
												cs.controller.panelEvent ( ref, ssUI, 0 );
												
												GameScreen.configurePanel ( ssUI, animationDelay, delay, animationTime );
												GameScreen.selectItem ( ssUI, objectData[i++] );
												
												int nameId = ( ( objectData[i++] & 0xFF ) << 24 ) | ( ( objectData[i++] & 0xFF ) << 16 ) | ( ( objectData[i++] & 0xFF ) << 8 ) | ( objectData[i++] & 0xFF );
												
												String name = cs.controller.labelFor ( ref, nameId, -1 );
												
												i = Scene.readGraphics ( objectData, i, 1, images, animations );
												
												Image image = images[0] == null ? null : images[0][0];
												Sprite animation = animations[0];
												
												byte headerStyle = objectData[i++];
												
												// Header only when there is a name or a graphic
												if ( name != null && name.length () != 0 || animation != null || image != null )
												{
													if ( animation != null )
													{
														GameScreen.setHeaderSprite ( ssUI, name, animation, headerStyle );
													}
													else
													{
														GameScreen.setHeaderImage ( ssUI, name, image, headerStyle );
													}
												}
												
												// A target byte of 255 means the button has no jump;
												// otherwise the button id and target index are
												// stored as a pair for the command handling in
												// updateFrame.
												byte talkButton = objectData[i++];
												
												Vector buttons = new Vector ();
												
												int kb = objectData[i++] & 0xFF;
												int types = kb;
												
												if ( types != 255 )
												{
													buttons.addElement ( new Integer ( talkButton ) );
													buttons.addElement ( new Integer ( kb ) );
												}
												
												cs.controller.setSoftButton ( ssUI, talkButton, 0 );
												
												byte extensionButton = objectData[i++];
												
												kb = objectData[i++] & 0xFF;
												
												types = kb;
												
												if ( types != 255 )
												{
													buttons.addElement ( new Integer ( extensionButton ) );
													buttons.addElement ( new Integer ( kb ) );
												}
												
												cs.controller.setSoftButton ( ssUI, extensionButton, 1 );
												
												// Each record reads exactly its own bytes, so i
												// lands on the next op byte; an op outside 0 to 4
												// consumes only its op byte.
												for ( int j = 0; j < delay; j++ )
												{
													byte op = objectData[i++];
													
													switch ( op )
													{
														case 0:
															int extensionId = ( ( objectData[i++] & 0xFF ) << 24 ) | ( ( objectData[i++] & 0xFF ) << 16 ) | ( ( objectData[i++] & 0xFF ) << 8 ) | ( objectData[i++] & 0xFF );
															
															String extensionName = cs.controller.labelFor ( ref, extensionId, j );
															
															i = Scene.readGraphics ( objectData, i, 3, images, animations );
															
															Image[] extensionImages = images[0];
															
															Sprite extensionAnimation = animations[0];
															
															// A location byte of 255 is passed on as -1.
															int extensionButtonLocation = objectData[i++] & 0xFF;
															
															if ( extensionButtonLocation == 255 )
															{
																extensionButtonLocation = -1;
															}
															
															cs.controller.addItem ( ref, ssUI, j, op, extensionName, extensionAnimation, extensionImages, extensionButtonLocation );
															break;
															
														case 1:
															extensionId = ( ( objectData[i++] & 0xFF ) << 24 ) | ( ( objectData[i++] & 0xFF ) << 16 ) | ( ( objectData[i++] & 0xFF ) << 8 ) | ( objectData[i++] & 0xFF );
															
															extensionName = cs.controller.labelFor ( ref, extensionId, j );
															
															i = Scene.readGraphics ( objectData, i, 4, images, animations );
															
															Image[] extensionImages1 = images[0];
															
															Sprite extensionAnimation1 = animations[0];
															
															// Read signed; that many four-byte label ids follow,
															// then the graphics for them.
															int extensionChips = objectData[i++];
															
															String[] inputExtensionSets = new String[extensionChips];
															
															for ( int t = 0; t < extensionChips; t++ )
															{
																int inputExtensionId = ( ( objectData[i++] & 0xFF ) << 24 ) | ( ( objectData[i++] & 0xFF ) << 16 ) | ( ( objectData[i++] & 0xFF ) << 8 ) | ( objectData[i++] & 0xFF );
																
																inputExtensionSets[t] = cs.controller.labelFor ( ref, inputExtensionId, j );
															}
															
															i = Scene.readGraphics ( objectData, i, extensionChips, images, animations );
															
															Image[] inputExtensionImages = images[0];
															
															Sprite inputExtensionAnimation = animations[0];
															
															extensionButtonLocation = objectData[i++] & 0xFF;
															
															if ( extensionButtonLocation == 255 )
															{
																extensionButtonLocation = -1;
															}
															
															cs.controller.addChoice ( ref, ssUI, j, extensionName, extensionAnimation1, extensionImages1, inputExtensionSets, inputExtensionAnimation, inputExtensionImages, extensionButtonLocation );
															break;
															
														case 2:
															extensionId = ( ( objectData[i++] & 0xFF ) << 24 ) | ( ( objectData[i++] & 0xFF ) << 16 ) | ( ( objectData[i++] & 0xFF ) << 8 ) | ( objectData[i++] & 0xFF );
															
															extensionName = cs.controller.labelFor ( ref, extensionId, j );
															
															i = Scene.readGraphics ( objectData, i, 4, images, animations );
															
															Image[] extensionImages2 = images[0];
															
															Sprite extensionAnimation2 = animations[0];
															
															int initCooldown = objectData[i++] & 0xFF;
															int requestCooldown = objectData[i++] & 0xFF;
															extensionButtonLocation = objectData[i++] & 0xFF;
															
															if ( extensionButtonLocation == 255 )
															{
																extensionButtonLocation = -1;
															}
															
															cs.controller.addRange ( ref, ssUI, j, extensionName, extensionAnimation2, extensionImages2, initCooldown, requestCooldown, extensionButtonLocation );
															break;
															
														case 3:
															// Skipped entry, its texts and graphics are still read
															i++;
															
															extensionId = ( ( objectData[i++] & 0xFF ) << 24 ) | ( ( objectData[i++] & 0xFF ) << 16 ) | ( ( objectData[i++] & 0xFF ) << 8 ) | ( objectData[i++] & 0xFF );
															
															cs.controller.labelFor ( ref, extensionId, j );
															
															int extensionId1 = ( ( objectData[i++] & 0xFF ) << 24 ) | ( ( objectData[i++] & 0xFF ) << 16 ) | ( ( objectData[i++] & 0xFF ) << 8 ) | ( objectData[i++] & 0xFF );
															
															cs.controller.labelFor ( ref, extensionId1, j );
															
															i = Scene.readGraphics ( objectData, i, 3, images, animations );
															
															// The two trailing bytes are passed over unread,
															// keeping i aligned with the next record.
															i++;
															i++;
															break;
															
														case 4:
															extensionId = ( ( objectData[i++] & 0xFF ) << 24 ) | ( ( objectData[i++] & 0xFF ) << 16 ) | ( ( objectData[i++] & 0xFF ) << 8 ) | ( objectData[i++] & 0xFF );
															
															extensionName = cs.controller.labelFor ( ref, extensionId, j );
															
															i = Scene.readGraphics ( objectData, i, 1, images, animations );
															
															Image[] extensionImages4 = images[0];
															
															Sprite extensionAnimation4 = animations[0];
															
															// For this op, addItem gets op 1 and location -1 as
															// fixed values rather than values read from the
															// record.
															cs.controller.addItem ( ref, ssUI, j, 1, extensionName, extensionAnimation4, extensionImages4, -1 );
															break;
													}
												}
												
												cs.controller.panelEvent ( ref, ssUI, 1 );
												
												cs.controller.layoutMenu ( ssUI );
												
												// Every freshly built panel starts on entry 0.
												ssUI.select ( 0 );
												
												cs.panels[ref] = ssUI;
	
												if ( buttons.size () > 0 )
												{
													// Stored flat as button, target, button, target,
													// which is the pairing the command handling reads
													// two at a time.
													short[] ids = new short[buttons.size ()];
													
													for ( int j = 0; j < buttons.size (); j++ )
													{
														ids[j] = (short)( (Integer)buttons.elementAt ( j ) ).intValue ();
													}
													
													cs.buttonTargets[ref] = ids;
												}
											}
										}
									}
									
									// One step per pass, whatever the branch did.
									ss.step++;
								}
								while ( ss.step < ss.totalSteps && ( System.currentTimeMillis () - now ) < 50 );
								
								// Leaves the transition loop so this frame can render progress;
								// the change resumes from ss.step on the next frame.
								break;
							}
							
							// Then drain the loader queue
							if ( !ss.drainingLoader )
							{
								// Once the build steps are done, anything they queued on the
								// Loader becomes a second phase; with an empty queue, loading ends
								// at once.
								ss.totalSteps = Loader.pendingCount ();
								
								if ( ss.totalSteps > 0 )
								{
									ss.step = 0;
									
									ss.drainingLoader = true;
									
									break;
								}
							}

							// Loading finishes here, and control falls through to commit the
							// change below in the same frame.
							ss.controller.setLoading ( false );
							
							ss.loading = false;
							
							ss.controller.releasePopup ();
						}
						else
						{
							// previousType is -1 when there is no current index.
							byte previousType = ss.currentIndex != -1 ? ss.sceneTypes[ss.currentIndex] : (byte)-1;
							byte nextType = ss.sceneTypes[ss.nextIndex];
							
							// Release what the previous scene used
							if ( ss.currentIndex != -1 )
							{
								if ( previousType != -1 )
								{
									// Types that differ but share resources keep their loaded data
									// and panels.
									if ( previousType != nextType && !GameScreen.sharesResources ( previousType, nextType ) )
									{
										ss.controller.unloadType ( previousType );
										
										// Releases every built panel of the old type, not just the
										// current one, so they are rebuilt when that type is
										// entered again.
										for ( int j = ss.sceneTypes.length; --j >= 0; )
										{
											if ( ss.sceneTypes[j] == previousType && ss.hasPanel ( j ) )
											{
												ss.releasePanel ( j );
											}
										}
									}
								}
								else if ( ss.hasPanel ( ss.currentIndex ) )
								{
									// A scene with no type releases only its own panel.
									ss.releasePanel ( ss.currentIndex );
								}
								
								// Cleared before collecting garbage, so nothing still refers to
								// released panels.
								ss.currentPanel = null;
								ss.currentView = null;
								ss.currentBranch = null;
								
								Engine.collectGarbage ();
							}
							
							ss.typeSteps = 0;
							
							// Collect the panels that still have to be built
							if ( nextType != -1 && nextType != previousType )
							{
								// Type steps run only when entering a new type that does not share
								// with the old one; shared types still collect their unbuilt
								// panels.
								if ( !GameScreen.sharesResources ( nextType, previousType ) )
								{
									ss.typeSteps = ss.controller.typeStepCount ( nextType );
								}
								
								// Two passes: the first counts to size the array, the second fills
								// it in scene order.
								int pending = 0;
								
								for ( int j = 0; j < ss.sceneTypes.length; j++ )
								{
									if ( ss.sceneTypes[j] == nextType && ss.hasPanel ( j ) && ss.panels[j] == null )
									{
										pending++;
									}
								}
								
								ss.pendingPanels = new short[pending];
								
								int n = 0;
								
								for ( int j = 0; j < ss.sceneTypes.length; j++ )
								{
									if ( ss.sceneTypes[j] == nextType && ss.hasPanel ( j ) && ss.panels[j] == null )
									{
										ss.pendingPanels[n++] = (short)j;
									}
								}
							}
							else
							{
								// For the same type or no type, only the target panel may need
								// building.
								int next = ss.nextIndex;
								
								if ( ss.hasPanel ( next ) && ss.panels[next] == null )
								{
									ss.pendingPanels = new short[] { (short)next };
								}
								else
								{
									ss.pendingPanels = new short[0];
								}
							}
							
							ss.sceneSteps = GameScreen.sceneStepCount ( ss.nextIndex );
							
							// Example: 3 type steps, 2 scene steps and 4 pending panels give 9
							// steps, run in that order.
							ss.totalSteps = ss.typeSteps + ss.sceneSteps + ss.pendingPanels.length;
							
							ss.frameDelay = 10;
							
							// With zero steps, the change is committed in this same frame without
							// a popup.
							if ( ss.totalSteps > 0 )
							{
								ss.controller.setLoading ( true );
								
								ss.step = 0;
								
								ss.loading = true;
								
								ss.controller.showPopup ( ss.sceneTypes[ss.nextIndex] );
								
								ss.drainingLoader = false;
								
								Engine.collectGarbage ();
								
								// Stops here; the loading branch takes over from the next frame.
								break;
							}
						}
						
						// index is reused here to hold the previous index for enterState.
						index = ss.currentIndex;

						ss.currentIndex = ss.nextIndex;
						ss.nextIndex = -1;

						// Walks back from the top of the history; at the most recent entry equal
						// to the new index, historyIndex is set to that position and the search
						// stops.
						for ( int j = ss.historyIndex; --j >= 0; )
						{
							if ( ss.history[j] == ss.currentIndex )
							{
								ss.historyIndex = j;
								
								break;
							}
						}
						
						// Index ranges pick the kind. Below panelCount it is a panel. The next
						// viewCount indices are views, found at currentIndex minus viewOffset.
						// Anything higher is a branch, found at currentIndex minus branchOffset.
						if ( ss.currentIndex < ss.panelCount )
						{
							ss.currentPanel = ss.panels[ss.currentIndex];
							
							if ( ss.resetSelection )
							{
								ss.currentPanel.select ( 0 );
							}
							else
							{
								// The saved selection is kept as a byte, hence the mask back to 0
								// to 255.
								ss.currentPanel.select ( ss.selections[ss.currentIndex] & 0xFF );
							}
							
							// Events 2 and 3 bracket the panel's reset.
							ss.controller.panelEvent ( ss.currentIndex, ss.currentPanel, 2 );
							
							ss.currentPanel.reset ();
							
							ss.controller.panelEvent ( ss.currentIndex, ss.currentPanel, 3 );
							
							ss.nonSelectable = GameScreen.isNonSelectable ( ss.currentIndex );
						}
						else if ( ss.currentIndex < ss.panelCount + ss.viewCount )
						{
							// Views and branches are created on first entry and kept afterwards.
							if ( ss.views[ss.currentIndex - ss.viewOffset] == null )
							{
								ss.createView ( ss.currentIndex );
							}
							
							ss.currentView = ss.views[ss.currentIndex - ss.viewOffset];
							
							ss.nonSelectable = GameScreen.isNonSelectable ( ss.currentIndex );
						}
						else
						{
							if ( ss.branches[ss.currentIndex - ss.branchOffset] == null )
							{
								ss.createBranch ( ss.currentIndex );
							}
							
							ss.currentBranch = ss.branches[ss.currentIndex - ss.branchOffset];
							
							ss.nonSelectable = false;
						}
						
						// Receives the previous index saved above, along with the new one.
						ss.controller.enterState ( index, ss.currentIndex, ss.currentPanel );
						
						// A branch takes entry 0 or entry 1 as its target, depending on the
						// controller's condition; if goTo queues it, the while loop continues in
						// this frame.
						if ( ss.currentBranch != null )
						{
							if ( ss.controller.checkCondition ( ss.currentIndex ) )
							{
								ss.goTo ( ss.currentBranch[0] );
							}
							else
							{
								ss.goTo ( ss.currentBranch[1] );
							}
						}
					}
				}
				else
				{
					// With no change queued, the controller's updateScene result is handed to goTo
					// on every frame.
					scene.goTo ( scene.controller.updateScene ( scene.currentIndex, elapsedTime ) );
	
					if ( scene.currentPanel != null )
					{
						int[] action = scene.currentPanel.update ( elapsedTime );
						
						// Saved every frame so the selection is restored when this index is
						// entered again; it is stored as a byte, so values above 255 wrap.
						scene.selections[scene.currentIndex] = (byte)scene.currentPanel.selectedIndex;
						
						if ( action != null )
						{
							// Jump to the given scene
							if ( action[0] == 1 )
							{
								scene.goTo ( action[1] );
							}
							else if ( action[0] == 0 )
							{
								// The controller runs the command first; a dialog it opens holds the scene.
								scene.controller.handleCommand ( action[1] );
								
								// If the command opened a dialog, both the button targets and the
								// fallback below are skipped.
								boolean found = scene.controller.isDialogPending ();
								short[] conditions = found ? null : scene.buttonTargets[scene.currentIndex];
								
								if ( conditions != null )
								{
									// Every pair whose button matches the command calls goTo; the
									// scan does not stop at the first match.
									for ( int i = 0; i < conditions.length; )
									{
										short button = conditions[i++];
										short to = conditions[i++];
										
										if ( button == action[1] )
										{
											scene.goTo ( to );
											
											found = true;
										}
									}
								}
								
								// Otherwise fall back to the registered action type
								if ( !found )
								{
									// When no target was found, a command whose registered action
									// type is 2 jumps to -3.
									if ( Engine.actionType ( action[1] ) == 2 )
									{
										scene.goTo ( -3 );
									}
								}
							}
						}
					}
				}
							
				if ( sceneStatus != -1 )
				{
					sceneStatus = activeScene.getStatus ();
				}
			}
		}
	}
	
	// Render current scene
	public final void render ( Graphics g )
	{
		// Nothing is drawn during the start-up load, or before the active scene's status has read
		// -1.
		if ( !started && activeScene != null && sceneStatus == -1 )
		{
			if ( activeScene.loading )
			{
				Scene scene = activeScene;
				
				// While a change loads, the bar shows the scene's status for the type of the scene
				// being entered.
				scene.controller.drawProgressBar ( g, scene.getStatus (), scene.sceneTypes[scene.nextIndex] );
			}
			else
			{
				// The screen is painted first and the panel on top of it.
				activeScene.controller.paintScreen ( activeScene.currentIndex, g );
				
				if ( activeScene.currentPanel != null )
				{
					activeScene.controller.paintWithMenu ( activeScene.currentIndex, g, activeScene.currentPanel );
				}
			}
		}
	}
	
	public final void handlePointer ( int code, int kind )
	{
		// Ignored while the start-up load runs; a scene change in progress is also skipped by the
		// loading check below.
		if ( started )
		{
			return;
		}
		
		if ( activeScene != null )
		{
			Scene scene = activeScene;
			
			if ( !scene.loading )
			{
				if ( scene.currentPanel != null )
				{
					// While the controller is busy, the event reaches neither the panel nor
					// handleKeyAction.
					if ( scene.controller.isBusy () )
					{
						return;
					}
					
					// Because && binds tighter than ||, the panel gets the pointer unless the
					// index is 13, 15 (the car choice) or 65536 while input is locked.
					if ( scene.currentIndex != 13 && scene.currentIndex != 15 && scene.currentIndex != 65536 || !scene.controller.isDialogPending () )
					{
						scene.currentPanel.keyPressed ( code, kind );
					}
				}
				
				if ( scene.controller != null )
				{
					// Reaches the controller even when the current index has no panel.
					scene.controller.handleKeyAction ( scene.currentIndex, code, kind );
				}
			}
		}
	}
	
	public final void handleKey ( int key )
	{
		// Ignore input while loading
		
		if ( started )
		{
			return;
		}
		
		if ( activeScene == null )
		{
			return;
		}

		// Key 1 restarts through the controller, except during a scene change; key 5 asks for a
		// redraw at any time after start-up; other keys do nothing.
		if ( key == 1 )
		{
			Scene scene = activeScene;
			
			if ( !scene.loading )
			{
				activeScene.controller.restart ();
			}
		}
		else if ( key == 5 )
		{
			activeScene.controller.requestRedraw ();
		}
	}
}
