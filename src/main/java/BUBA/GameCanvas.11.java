package BUBA;
import java.io.DataInputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.sensor.DataListener;

public final class GameCanvas extends Canvas implements Runnable, DataListener
{
	public static GameMidlet midlet;
	public static Thread gameThread;
	public static Graphics graphics;
	public static boolean running = true;
	public static int frameCounter;
	public static long lastFrameTime;
	public static int frameCount;
	public static int[] flags;
	public static int[] pixelBuffer;
	public static int screenIndex;
	public static byte[][][] mapData;
	public static Sprite[] sprites	= new Sprite[3];
	public static int tickCount;
	public static Sprite menuSprite;
	public static int menuIndex;
	public static boolean needsRedraw;
	public static int levelIndex;
	public static int stageIndex;
	public static int level;
	public static int bufferKind;
	public static int difficulty;
	public static int gameState;
	public static int loadStep;
	public static int cursorX;
	public static boolean paused;
	public static boolean allowMove;
	public static int spareCount;
	public static int fireX;
	public static int gameMode;
	public static boolean soundOn;
	public static boolean musicOn;
	public static int moveCount;
	public static int bonusScore;
	public static int counterF;
	public static int counterG;
	public static Sprite bubbleFrame;
	public static int combo;
	public static byte[] arcTable;
	static byte[] readBuffer = new byte[2048];
	public static Image logoImage	= null;
	static AnimTask[] unitPool = new AnimTask[60];
	public static int rowIndex;
	public static int lastValue;
	static byte[][] cellTable = new byte[5][5];
	static int[] keyBuffer = new int[50];
	public static int inputNow;
	public static int boardTop;
	public static int boardBottom;
	public static int boardScroll;
	public static int bulletCount;
	public static int columnIndex;
	public static int cursorY;
	public static AnimTask bonusPanel;
	public static int eventCount;
	public static short[] textOffsets;
	public static int bannerY;
	public static AnimTask activeUnit;
	public static int selectIndex;
	public static int selectTop;
	public static int selectCount;
	public static int selectLimit;
	public static int bossPhase;
	public static int bonusCount;
	public static int enemyCount;
	public static int coinCount;
	public static byte bonusUnlocked2;
	public static long achievementBits;
	public static int lastSpawnTick;
	public static int rowCount2;
	public static int thresholdD;
	public static int baseScore;
	public static int extraG;
	public static int attemptCount;
	public static int boardWidth;
	public static int boardHeight;
	public static int boardDepth;
	public static byte gridA;
	public static byte gridB;
	public static Image scratchImage;
	public static int[] scratchPixels;
	static Image[] effectImages = new Image[18];
	public static AnimTask levelUnit;
	public static AnimTask[] rowSprites;
	public static int timer;
	public static Sprite currentPanel;
	public static int panelArg;
	public static boolean bonusReady;
	public static AnimTask bannerSlot;
	public static int listSize;
	public static int listLineHeight;
	public static int listOffset;
	public static boolean listActive;
	public static short[] listTitles;
	public static short[] listTextA;
	public static short[] listTextB;
	public static short[] listTextC;
	public static byte[] listFlagsA;
	public static byte[] listFlagsB;
	public static Sprite activePanel;
	public static int cmdId;
	public static int bestScore;
	public static int bestMoves;
	public static byte bonusA2;
	public static byte bonusB2;
	public static byte bonusC2;
	public static byte bonusD;
	public static boolean cancelRequested;
	public static int stepState;
	public static int bonusStartX;
	public static byte[] nameBuffer = new byte[25];
	public static int waitTimer;
	public static int edgeCount;
	static int[] edgeFromA = new int[4];
	static int[] edgeToA = new int[4];
	static int[] edgeKindA = new int[4];
	static byte[] edgeFlagA = new byte[4];
	static byte[] edgeFlagB = new byte[4];
	static byte[] edgeFlagC = new byte[4];
	public static int queueIndex;
	public static boolean queueActive;
	public static int entryCount;
	static short[] entryX = new short[4];
	static short[] entryY = new short[4];
	static byte[] entryA = new byte[4];
	static byte[] entryB = new byte[4];
	static byte[] entryC = new byte[4];
	public static int doorCount;
	static short[] doorX = new short[4];
	static short[] doorY = new short[4];
	static byte[] doorKindA = new byte[4];
	static byte[] doorKindB = new byte[4];
	static byte[] doorKindC = new byte[4];
	public static int entryIndex;
	public static int menuState2;
	public static int choiceCount;
	public static int bestTier;
	public static short[] introTable;
	public static boolean introActive;
	public static int introBase;
	public static int introIndex;
	public static int introEnd;
	public static boolean inputLocked;
	public static boolean showHighScore;
	public static boolean bonusUnlocked;
	public static boolean playAgain;
	public static int bestChoice;
	public static byte[] messageBytes;
	public static boolean returnToMenu;
	public static boolean settingPending;
	public static int messageLines;
	public static int settingMsgB;
	public static int settingMsgC;
	public static int idleTimer;
	public static Sprite bonusPanelA;
	public static Sprite bonusPanelB;
	public static int bonusIndex;
	public static int rowLabelA;
	public static int rowLabelB;
	public static int bonusEndX;
	public static int bonusStartY;
	public static int pendingRange;
	public static int rowTimer;
	public static boolean newRankFlag;
	public static boolean hintMode;
	public static boolean demoteFlag;
	public static boolean bonusMode;
	public static int dialogTimer;
	public static Sprite creditFont;
	public static AnimTask creditsBox;

	/* Events: 0 = enter, 1 = leave, 2 = update, 3 = paint, 7 = resume */
	private static void handleMenuEvent(final int index, final int event) 
	{	
        if (event == 2) 
        {	
            initGame();
            
            updateFrame();
            
            // Step 4 is the earliest step at which this key lets the player leave.
            if(hasKey(131072) && stepState >= 4) 
            {
            	pushScreen(21);
            }
            else 
            	switch (stepState) 
            	{
            	case 0:
                    stepState = 2;
                    playMelodyNote(level);
                    
					return;          	
            	case 1:
                    if(queueActive && queueIndex < edgeCount)
                    {
                        if(edgeFlagB[queueIndex] == 1 || attemptCount == 1)
                        {
                        
                        	cmdId = edgeFromA[queueIndex];
                            bestScore = edgeToA[queueIndex];
                            bestMoves = edgeKindA[queueIndex];
                            bonusA2 = edgeFlagA[queueIndex];
                            bonusB2 = edgeFlagB[queueIndex];
                            bonusC2 = edgeFlagC[queueIndex];
                            pushScreen(22);
                            
                        }
                        queueIndex++;
                    } 
                    else
                    {
                        setUnitHidden(bonusPanel, true);
                        // Mode 4 skips the two timed steps and goes straight to step 6.
                        stepState = gameMode != 4 ? 4 : 6;
                    }
                    return;
            	case 2:
                    // The board entry is shown on attempts 3, 5, 7 and so on, and only when
                    // boardWidth is not negative.
                    if(boardWidth >= 0 && attemptCount > 2 && (attemptCount - 3) % 2 == 0)
                    {
                        cmdId = boardWidth;
                        bestScore = boardHeight;
                        bestMoves = boardDepth;
                        bonusA2 = gridA;
                        bonusD = gridB;
                        pushScreen(22);
                    }
                    stepState = 1;
                    return;
				case 4:
	                // The post-decrement means that a waitTimer of N returns on N updates and
	                // moves on at the next one, leaving -1 before it is reset.
	                if(waitTimer-- > 0)
	                {
	                    return;
	                } 
	                else
	                {
	                    waitTimer = toFrames(500);
	                    stepState = 5;
	                    addEvent(43);
	                    addEvent(40);
	                }
	                return;
				case 5:
	                if(waitTimer-- > 0)
	                {
	                    return;
	                }
	                else
	                {
	                    addSprite(effectImages[1], 0, 120, 160, 500, 1);
	                    int offset = 0;
	                    stepState = 6;
	                    return;
	                }
				case 6:
	                timer = 0;
	                handleSoftKey(9);
	                addEvent(41);
					return;
				default:
					return;
				}
				
        } 
		else if(event == 3)
        {	
            paintFrame();
            if(stepState == 4 || stepState == 5)
            {
                int dy = 0;
                if(gameMode != 3 && gameMode != 4) 
                {
                    sprites[1].paletteIndex = 0;
                    drawText(sprites[1], graphics, nameBuffer, 120, 145, 3);
                    dy = 15;
                }
                graphics.drawImage(effectImages[0], 120, 160 + dy, 3);
            }
            // Bit 31 of this screen's flags enables the soft-key bar. That bar is drawn only from
            // step 4 on.
            if((flags[index] & 0x80000000) != 0)
            {
            	setPlayClip();
            	if(stepState < 4) 
                	return;
            	
            	menuSprite.drawFrame(graphics, 9, 0, 320);
                
            }
        } 
		else if(event == 0) 
        {
            // Mode 4 starts at step 1, the queue, and never plays the opening note of step 0.
            resetAllState();
            setUnitHidden(bonusPanel, false);
            if(gameMode == 4) 
            	stepState = 1;
            else 
            	stepState = 0;
            
            addEvent(42);
            queueIndex = 0;
            waitTimer = toFrames(500);
            // The text template is copied into nameBuffer before the %W and %L placeholders are
            // filled in.
            copyBytes(textBytes(bonusStartX), nameBuffer);
            queueActive = true;
                    
            int i = 0; 
            byte b1, b2;           
            // The loop stops one short of the end so that nameBuffer[i + 1] stays in range. A
            // replaced pair no longer starts with '%', so it is not matched again on the next
            // index.
            for (; i < nameBuffer.length - 1; i++) // Fill in the %W and %L placeholders
            {
                b1 = nameBuffer[i];
                b2 = nameBuffer[i + 1];
                if(b1 == '%' && b2 == 'W')
                {
                    int level_disp = level + 1;
                    // %W becomes the 1-based level as two characters, with a leading space below
                    // 10. For example, level 4 gives " 5" and level 11 gives "12".
                    nameBuffer[i] = level_disp < 10 ? (byte) ' ' : (byte) (level_disp / 10 + 48);
                    nameBuffer[i + 1] = (byte) (level_disp % 10 + 48);
                }
                if(b1 == '%' && b2 == 'L')
                {
                	// %L becomes bufferKind + 1. Values 1..9 are a digit followed by a space, so
                	// the text keeps its width. For example, bufferKind 9 gives "10".
                	if(bufferKind < 9)
                	{
                		nameBuffer[i] = (byte) ((bufferKind + 1) % 10 + 48);
                		nameBuffer[i + 1] = ' ';
                	}
                	else
                	{
                		nameBuffer[i] = (byte) ((bufferKind + 1) / 10 + 48);
                		nameBuffer[i + 1] = (byte) ((bufferKind + 1) % 10 + 48);
                	}
                	
                }
            }
            markDirty();
            bonusCount = 0;
            menuSprite = getImage(155);
            if(gameMode == 2) 
            	markDone();
            inputLocked = false;
        } 
		else if(event == 1) 
            return;
        else if(event == 7) 
        {
            pushScreen(21);
        }
    }
	
   private static final void handleGameEvent(final int event) {
		if(event == 2)
		{
			if(returnToMenu) {
				inputLocked = true;
				returnToMenu = false;
			}

			initGame();
			updateFrame();

			switch(menuState2) {
				case 0:
					// level just finished: store the result
					paused = true;
					updateEffects();
					addEvent(42);
					clearBalls();
					if(gameMode != 4 && !inputLocked) {
						bestTier = getStatNibble(level, bufferKind);
						choiceCount = 1;
						if(allowMove) {
							bannerY = 2;
							choiceCount = 2;
							// The tiers are 8 when spareCount < thresholdD, 4 when spareCount <
							// extraG, and 2 otherwise. A result without allowMove stays at 1.
							// thresholdD is tested first, so tier 4 can only be reached when
							// thresholdD is below extraG.
							if(spareCount < thresholdD) {
								choiceCount = 8;
							}
							else if(spareCount < extraG) {
								choiceCount = 4;
							}
							addPoints(rowCount2);
							// The baseScore bonus is added only the first time tier 8 is reached
							// for this level and bufferKind.
							if(choiceCount == 8 && bestTier != 8) {
								addPoints(baseScore);
							}
						}
						else if(gameMode == 3) 
						{
							for(int i = 0; i < 11; i++) {
								markUnitDirty(rowSprites[i]);
							}
						}
						// findFreeRow is called before and after the new nibble is stored. A rise
						// in its result, other than to 10, marks a new rank.
						bestChoice = findFreeRow();
						setStatNibble(level, bufferKind, choiceCount);
						int tiers = -1;
						if((tiers = findFreeRow()) > bestChoice && tiers != 10) {
							newRankFlag = true;
						}
						drawMenuItems(allowMove);
						if(allowMove) {
							addEffect(3);
							introActive = true;
							introBase = frameCounter;
							markUnits();
							// range of the intro table to play for the reached result
							switch(choiceCount) {
								case 2:
									introIndex = 150;
									introEnd = introIndex + 30;
									break;
								case 4:
									introIndex = 108;
									introEnd = introIndex + 42;
									break;
								case 8:
									introIndex = 0;
									introEnd = introIndex + 108;
									break;
							}
						}
						else {
							addEffect(4);
						}
						menuState2 = 1;
						break;
					}
					else {
						menuState2 = 10;
						break;
					}

				case 1:
					SoundServer.stopAll();
					gameThread = null;
					// The result flow holds here until the intro effects have finished and event
					// 54 has arrived.
					if(!introActive && consumeEvent(54) ) {
						if(bufferKind == 10) {
							if(level == 9 && allowMove)
							{
								showHighScore = true;
								playAgain = false;
							}
							menuState2 = 5;
							markUnitDirty(levelUnit);
							releaseLevelSprites();
						} else {
							menuState2 = 3;
						}
					}
					break;

				case 2:
					// When a final stage is won outside bonus mode, the flow goes to screen 37 and
					// then to step 4.
					if(allowMove && bufferKind == 10 && !bonusMode) {
						queueActive = true;
						playAgain = true;
						pushScreen(37);
					}
					menuState2 = 4;
					break;

				case 3:
					if(allowMove && currentPanel != null) 
					{
						bannerSlot = createUnit(Level.bannerAnimation, 0, 120, 320, 2, 0, 1, true, false, -1, -1, 0);
						showPopup(120, 320, true);
					}
					menuState2 = 4;
					break;

				case 4:
					if(bonusReady)
					{
						if(hasKey(393248)) {
							bonusReady = false;
							markUnitDirty(bannerSlot);
							needsRedraw = true;
						}
					} else
					{
						if(allowMove && !bonusMode) {
							pushScreen(27);
						}
						// A new rank goes to step 6 first, which pushes screen 36. Otherwise the
						// entry queue in step 5 runs.
						menuState2 = newRankFlag ? 6 : 5;
					}
					break;

				case 5:
					// entryIndex == -1 marks the first pass through step 5. Slot setup and the
					// result events happen only once.
					if(entryIndex == -1) {
						initSlots();
						if(allowMove) 
						{
							if(isAchieved(bonusIndex)) {
								bonusUnlocked = true;
							} else if(!newRankFlag && !showHighScore) {
								bonusUnlocked = false;
								setAchievement(bonusIndex);
							}
							addEvent(67);
							if(bonusIndex >= 0 && !isAchieved(bonusIndex) && bufferKind == 10) {
								addEvent(68);
							}
						} 
						else if(gameMode == 3) 
						{
							addEvent(67);
						}
						entryIndex = 0;
					}
					if(queueActive && allowMove && entryIndex < entryCount) 
					{
						if(showHighScore) 
						{
							// On the high-score path, the second entry stops the queue.
							// Achievement 37 decides whether the three achievements are set now or
							// whether the flow plays again.
							if(entryIndex == 1 && !playAgain) {
								queueActive = false;
								if(isAchieved(37)) {
									playAgain = true;
								} else {
									setAchievement(37);
									setAchievement(45);
									setAchievement(52);
								}
							}
						}
						else if(difficulty == 1)
						{
							// Difficulty 1 cancels at the second entry when the level equals
							// bestChoice, and skips the second entry when the level is below it.
							if(level == bestChoice && entryIndex == 2) {
								cancelRequested = true;
							} else if(level < bestChoice && entryIndex == 1) {
								entryIndex++;
							}
						}
						else if(bonusIndex >= 0 && entryCount > 1) {
							// An already achieved bonus skips one entry. Otherwise the queue is
							// cancelled at the second entry.
							if(bonusUnlocked) {
								entryIndex++;
							} else {
								if(entryIndex == 1) {
									cancelRequested = true;
								}
							}
						}
						// The entry and door arrays hold four items each, so entryCount and
						// doorCount must stay at 4 or below.
						cmdId = entryX[entryIndex];
						bestScore = entryY[entryIndex];
						bestMoves = entryA[entryIndex];
						bonusA2 = entryB[entryIndex];
						bonusD = entryC[entryIndex];
						pushScreen(22);
						entryIndex++;
					}
					else if(queueActive && !allowMove && entryIndex < doorCount) {
						cmdId = doorX[entryIndex];
						bestScore = doorY[entryIndex];
						bestMoves = doorKindA[entryIndex];
						bonusA2 = doorKindB[entryIndex];
						bonusD = doorKindC[entryIndex];
						pushScreen(22);
						entryIndex++;
					}
					else {
						if(showHighScore) 
						{
							menuState2 = playAgain ? 7 : 2;
						} 
						else if(newRankFlag) {
							currentPanel = bonusPanelA;
							panelArg = bonusStartY;
							menuState2 = 3;
						} 
						else {
							menuState2 = 6;
						}
					}
					break;

				case 6:
					if(newRankFlag) {
						pushScreen(36);
					}
					menuState2 = 7;
					// Only a lost level with input not locked asks the retry question.
					// settingPending preselects its upper choice.
					if(!allowMove && !inputLocked) {
						settingPending = true;
						showMessageById(gameMode == 2 ? 1864 : 1865);
						break;
					}
					break;

				case 7:
					if(bonusIndex >= 0) {
						long bits = achievementBits;
						int unlocked = 0;
						dialogTimer = 0;
						// each bit group of achievementBits grants one reward once it is complete
						if((lastSpawnTick & 0x100000) == 0) {
							if((bits & 0xFFFL) == 0xFFFL) {
								lastSpawnTick |= 0x100000;
								dialogTimer = 1;
								unlocked = 1;
							}
						}
						else if((lastSpawnTick & 0x200000) == 0) {
							if((bits & 0x1FF000L) == 0x1FF000L) {
								lastSpawnTick |= 0x200000;
								dialogTimer = 2;
								unlocked = 1;
							}
						}
						else if((lastSpawnTick & 0x400000) == 0) {
							if((bits & 0x3FE00000L) == 0x3FE00000L) {
								lastSpawnTick |= 0x400000;
								dialogTimer = 3;
								unlocked = 1;
							}
						}
						if(unlocked != 0) {
							cmdId = 1873;
							bonusB2 = 1;
							pushScreen(22);
						}
					}
					menuState2 = 9;
					break;

				case 9:
					if(allowMove && (isTimedMode() || bonusMode)) {
						if(creditsBox != null) {
							creditFont = null;
							creditsBox = null;
						}
						pushScreen(35);
					}
					menuState2 = 10;
					break;

				case 10:
					// A won stage with bufferKind 10 in mode 2 ends the run. Level 9 takes soft
					// key 31 and the others take 33.
					if(allowMove && gameMode == 2 && bufferKind == 10) {
						if(level == 9) {
							handleSoftKey(31);
						}
						else {
							handleSoftKey(33);
						}
						break;
					}
					else if(inputLocked) {
						resetSession();
						Level.clear();
						loadLevelFile(gameState);
						handleSoftKey(7);
						break;
					}
					else if(gameMode == 4) {
						handleSoftKey(15);
						break;
					} else if(gameMode == 3) {
						handleSoftKey(10);
						break;
					}
					else if(allowMove) {
						// A best tier of 1 or lower turns on the hint. Beating the stored tier
						// sets demoteFlag.
						if(bestTier <= 1) {
							hintMode = true;
						} else if(choiceCount > bestTier) {
							demoteFlag = true;
						}
					}
					handleSoftKey(32);
					break;
			}
		}
		else if(event == 3)
		{
			// The board is painted only before step 9. The intro effects are still drawn after
			// that.
			if(menuState2 < 9) {
				paintFrame();
				if(bonusReady) {
					drawBanner(graphics, -1, 1857);
				}
			}
			if(introActive) {
				drawIntro();
			}
		}
		else if(event == 0)
		{
			menuState2 = 0;
			entryIndex = -1;
			introActive = false;
			returnToMenu = false;
			showHighScore = false;
		}
		else if(event == 1)
		{
			// Leaving keeps the level when input is locked, because step 10 has already reloaded
			// it.
			if(!inputLocked) {
				resetLevel();
			}
		}
	}
	
	/* Plays the intro table entries (time, x, y) whose time has come */
	private static final void drawIntro() 
	{
		if(introIndex >= introEnd) 
		{
			introActive = false;
			return;
		}
		// Only the entry at introIndex is checked each frame, so the table must be sorted by time.
		// Times are frame offsets from introBase.
		if(frameCounter == introBase + introTable[introIndex]) 
		{
			createUnit(Level.introAnimation, 0, introTable[introIndex + 1], introTable[introIndex + 2], 0, 1, 1, true, true, -1, -1, 0);
			introIndex += 3;
        }
	}

	private static final void enterMode(final int index, final int event) {
		gameMode = 3;
		activePanel = null;
        handleLevelEvent(event);
	}
	
	/**Shows a message popup; the choices lead to the given screens when not negative*/
	private static final void showMessage(final int id, final int optChoice1, final int optChoice2) {
		messageBytes = textBytes(id);
		settingMsgB = optChoice1;
        settingMsgC = optChoice2;
		idleTimer = -1;
		pushScreen(26);
	}
	
	private static final void showMessageById(final int id) {
		showMessage(id, -1, -1);
	}
	
	/**Displays a popup with text and two choices*/
	private static final void handleSettingsEvent(final int index, final int event) {
		if(event == 2) {
			// returnToMenu marks the upper choice as selected here. These key masks move the
			// selection up or down and ask for a redraw.
			if(!returnToMenu && hasKey(1028)) {
				returnToMenu = true;
				needsRedraw = true;
			}
			else if(returnToMenu && hasKey(4352)) {
				returnToMenu = false;
				needsRedraw = true;
			}
			if( hasKey(393248)) {
				// closing popup
				if(returnToMenu && settingMsgB >= 0) {
					handleSoftKey(settingMsgB);
				}
				else if(!returnToMenu && settingMsgC >= 0){
					handleSoftKey(settingMsgC);
				}
				else {
					popScreen();
				}
				return;
			}
		}
		else if(event == 3) {
			if(needsRedraw) {
				setScoreBar(1);
				clearOverlay();
				// The popup uses 16-pixel rows: the message lines, plus one blank row and two
				// choice rows, plus one spare row, all centred on y = 160. For example, 2 lines
				// gives 6 rows, 96 pixels high, starting at y = 112.
				int height = 4 + messageLines;
				int width = 240;
				int y = 160 - ((height * 16) >> 1);
				drawFrameBar(graphics, 0, y, width, height * 16);
				Sprite spr = sprites[0];
                spr.setPalette(0);
				drawText(spr, graphics, messageBytes, width >> 1, y + (((height - 3) * 16) >> 1), Graphics.HCENTER | Graphics.VCENTER);
                // The marker sits beside whichever choice row is selected. The selected choice is
                // drawn with palette 1.
                bubbleFrame.drawFrame(graphics, 3, 120, returnToMenu ? y + ((height - 2) * 16) : y + ((height - 1) * 16));
                spr.setPalette(returnToMenu ? 1 : 0);
                spr.drawString(graphics, textBytes(2324), width >> 1, y + ((height - 2) * 16), Graphics.HCENTER | Graphics.VCENTER);
                spr.setPalette(returnToMenu ? 0 : 1);
                spr.drawString(graphics, textBytes(2325), width >> 1, y + ((height - 1) * 16), Graphics.HCENTER | Graphics.VCENTER);
				if((flags[index] & 0x80000000) != 0) {
					drawBanner(graphics, -1, 1844);
				}
			}
		}
		else if(event == 0) {
			menuSprite = getImage(155);
			messageLines = sprites[0].countLines(messageBytes, 192);
			// The preselected choice comes from settingPending, which is cleared when the popup
			// closes.
			returnToMenu = settingPending;
			needsRedraw = true;
		}
		else if(event == 1) {
			settingPending = false;
		}
		else if(event == 7) {
			// showMessage sets idleTimer to -1, so on resume the selection is restored only when
			// idleTimer has been set to 0 or 1.
			if(idleTimer != -1) {
				returnToMenu = idleTimer == 1;
			}
		}
	}
	
	private static final void handleResultEvent(final int event) 
	{
		if (event == 2) {
	        rowTimer++;
	        if(hasKey(393248)) {
	            popScreen();
	            return;
	        }
		}
		else if (event == 3) {
			if(needsRedraw) {
				setScoreBar(1);
				clearOverlay();
				drawFrameBar(graphics, 0, 104, 240, 98);
				Sprite spr = sprites[0];
                spr.paletteIndex = 0;
				spr.drawWrappedString(graphics, textBytes(rowLabelA), 120, 111, Graphics.TOP | Graphics.HCENTER);
                spr.paletteIndex = 0;
				spr.drawString(graphics, textBytes(rowLabelB), 120, 196, Graphics.BOTTOM | Graphics.HCENTER);
				drawBanner(graphics, -1, 1860);
			}
			if ((bonusPanelA) != null) {
				graphics.setColor(0xFFC93A);
				graphics.fillRect(0, 141, 240, 38);
				bonusPanelA.drawFrame(graphics, bonusStartY, 120, 160);
				bonusPanelB.drawAnimation(graphics, 0, rowTimer, 120, 160);
				return;
			}
		} 
		else if (event == 0) {
			rowTimer = 0;
            // The result screen stays only for a bonus that is new or brings a new rank, and each
            // stay counts in bonusUnlocked2. Otherwise the screen pops immediately.
            if (bonusIndex >= 0 && (!isAchieved(bonusIndex) || newRankFlag)) 
            {
                bonusUnlocked2++;
                startSound(189, false);
            }
            else {
				popScreen();
			}
            // The credits box is replaced by a new unit drawn with creditFont.
            if (creditsBox != null) {
                markUnitDirty(creditsBox);
                createUnit(creditFont, 0, 120, 160, 4, 3, 2, true, false, -1, -1, 0);
                Object released = null;
                return;
            }
		}
		else if (event == 1) {
			// The bonus panels are dropped on leave, so painting stops drawing the bonus strip.
			bonusPanelA = null;
			bonusPanelB = null;
		}
	}

	/* Reads the result entries up to the given one and renders its text into effectImages[17] */
	private static void loadBonusEntry(final int index)
	{
		try {
			DataInputStream stream;
			// The first int is the entry count. An index at or beyond it returns early and leaves
			// the previous fields unchanged.
			if (index >= (stream = openResource(125)).readInt()) {
				return;
			}
			int remaining = index;
			// The loop runs index + 1 times, so the fields end up holding the entry at index. Each
			// record is 11 bytes: four shorts (one skipped), two bytes and one skipped byte.
			while (remaining-- >= 0) {
				rowLabelA = stream.readShort();
				rowLabelB = stream.readShort();
				stream.skip(2L);
				bonusEndX = stream.readShort();
				bonusStartY = stream.readByte();
				pendingRange = stream.readByte();
				stream.skip(1L);
			}
			scratchImage = ImageLoader.createImage(240, 18);
			// This buffer matches the 240 x 18 scratch image. Both are dropped once the text image
			// has been built.
			scratchPixels = new int[4320]; // 240 * 18
			effectImages[17] = createTextImage(rowLabelB, 0, 0);
			scratchImage = null;
			scratchPixels = null;
			return;
		} catch (Exception e) {
			return;
		}
	}

	private static void handleListEvent(final int event)
	{
		if (event == 2) {
			updateList();
			return;
		}
		if (event == 3) {
			paintList();
			return;
		}
		if (event == 0) {
			try {
				DataInputStream stream;
				listSize = (stream = openResource(124)).readInt();
				listLineHeight = 25;
				listOffset = gameMode == 0 ? 10 : 21;
				listActive = true;
				initList();
				listTitles[0] = 2317;
				// Each list record is 8 bytes: three text ids followed by two flag bytes.
				for (int i = 0; i < listSize; i++) {
					listTextA[i] = stream.readShort();
					listTextB[i] = stream.readShort();
					listTextC[i] = stream.readShort();
					listFlagsA[i] = stream.readByte();
					listFlagsB[i] = stream.readByte();
				}
				return;
			} catch (Exception e) {
				return;
			}
		}
		if (event == 1) {
			closeList();
		}
	}
}
