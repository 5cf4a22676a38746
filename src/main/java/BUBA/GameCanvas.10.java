package BUBA;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.sensor.DataListener;

public final class GameCanvas extends Canvas implements Runnable, DataListener {

	public static GameScreen screen;
	public static Thread gameThread;
	public static Graphics graphics;
	public static boolean running = true;
	public static int frameStart;
	public static long frameTime;
	public static int frameDelta;
	public static int levelIndex;
	public static int[] flags;
	public static int menuItems;
	public static int gameScreen;
	public static byte[][][] levelData;
	public static Sprite[] sprites = new Sprite[3];
	public static int animTick;
	public static int animAccum;
	public static boolean snapX;
	public static byte snapY;
	public static int textRow;
	public static Image gameImage;
	public static boolean screenDirty;
	public static int cameraX3;
	public static int cameraY2;
	public static int bubbleCount;
	public static int soundTick;
	public static int tickCount;
	public static boolean allowMove;
	public static int bubbleColor;
	public static int logoScale;
	public static int xdir;
	public static int ydir;
	public static int gameMode;
	public static boolean soundOn2;
	public static boolean isMoving;
	public static int bonus;
	public static int counterG;
	public static boolean bufferedDraw;
	public static int bonusCount;
	public static Image bg = null;
	static int[] gridCoords = new int[4];
	public static int shakeVec;
	public static int shakeTime;
	public static Sprite objA;
	public static int flightDir;
	public static int flightT;
	static int[] workBuffer = new int[50];
	public static int prevRandTick;
	public static int dim;
	public static int dim2;
	public static int dim3;
	public static int animGap;
	public static int animStep;
	public static int animPhase;
	public static int animFrame;
	public static AnimTask currentTask;
	public static short[] tileIds;
	public static int bannerY;
	static short[][] charBuffers = new short[2][16];
	static short[][] nameBuffers = new short[2][16];
	static int[] bgColor = new int[2];
	static int[] itemCount = new int[2];
	static short[] baseY = new short[2];
	static int[] lastCursorX = new int[2];
	static int[] cursorPositions = new int[2];
	public static int lastMenuChoice = -1;
	public static boolean firstDraw;
	public static int blinkCounter;
	public static int prevInput;
	public static int lastSlot;
	static short[] labelIds = new short[30];
	static short[] labelCounts = new short[30];
	public static int faceTimer;
	public static int menuWidth;
	public static int timer;
	public static int animTimer;
	public static int flightX;
	public static int flightY;
	public static int animSpeed2;
	public static byte colorA;
	public static byte colorB;
	public static byte colorC;
	static short[][] layoutB = new short[11][15];
	public static int bonusMultiplier;
	static int[] itemCounts = new int[10];
	public static int pauseTicks;
	public static Sprite leftButton;
	public static Sprite rightButton;
	public static Sprite okButton;
	public static boolean musicOn;
	public static boolean confirmed;
	public static boolean hasItem;
	public static boolean showPanel;
	public static Sprite arrowSprite;
	public static int columnIndex;
	public static int rowCount3;
	static byte[][] entryNames = new byte[3][6];
	static int[] entrySelections = new int[3];
	static Sprite[] entryWidgets = new Sprite[3];
	static boolean[] entryValid = new boolean[3];
	public static int[] columnX = {50, 120, 190};
	public static byte[] columnY = {30, 46, 38};
	public static int menuState;
	public static boolean restorePending = false;
	public static boolean hasRestore = false;
	public static int savedX;
	public static int savedY;
	public static Sprite messageWidget;
	public static int scrollPos2;
	public static int pageSize;
	public static int pageTotal2;
	public static int cmdId;
	public static int bestScore;
	public static int bestMoves;
	public static byte bonusA2;
	public static byte bonusB2;
	public static byte bonusC2;
	public static byte bonusD;
	public static boolean cancelRequested;
	public static boolean canExit;
	public static boolean confirmFlag;
	public static boolean needsScroll;
	public static byte[] nameBuffer = new byte[25];
	public static boolean inputLocked;
	public static boolean returnToMenu;
	public static int idleTimer;
	public static int bufferIndex;
	public static short[] iconIds = new short[11];
	public static int[] iconSlots = new int[11];
	public static int[] iconPositions = new int[11];
	public static byte[] iconFlags = new byte[11];
	public static byte[] digitBuffer = new byte[8];
	public static byte[] labelBuffer = new byte[3];
	public static boolean lightsEnabled = true;

	private static void initHudIcons() {
		drawCenteredText(graphics, 2352);
		for (int i = 0; i < 11; i++) {
			// Every slot starts at -1, so writeDecimal gets -1 for any row never given a slot.
			iconSlots[i] = -1;
		}
		iconFlags[0] = 0;
		iconFlags[1] = 0;
		iconFlags[2] = 1;
		iconFlags[3] = 0;
		iconFlags[4] = 0;
		iconIds[0] = 2824;
		iconIds[1] = 2825;
		iconIds[2] = 2818;
		iconIds[3] = 2816;
		iconIds[4] = 2821;
		iconIds[5] = 2822;
		iconIds[6] = 2816;
		iconIds[7] = 2816;
		iconIds[8] = 2816;
		iconIds[9] = 2816;
		iconIds[10] = 2816;
		iconPositions[0] = timer;
		iconPositions[1] = animTimer + 1;
		iconPositions[2] = flightX;
		iconPositions[4] = flightY;
		iconPositions[5] = animSpeed2;
		// 2816 marks an empty row
		for (int i = 0; i < iconIds.length; i++) {
			if (iconIds[i] != 2816) {
				// Rows are 22 pixels apart from y 58, so row 5 sits at 168; skipped rows still
				// keep their slot.
				int rowY = 58 + i * 22;
				Sprite sprite = sprites[0];
				sprite.setAlignment(0);
				byte[] text = tileAt(iconIds[i]);
				writeDecimal(iconSlots[i], labelBuffer, 0);
				sprite.draw(graphics, text, 10, rowY, 2);
				if ((iconFlags[i] & 2) != 0) {
					sprite.setAlignment(1);
				}
				if ((iconFlags[i] & 1) != 0) {
					// Flag bit 1 shows the value as a time; dividing by 13 turns ticks into
					// seconds before formatting.
					formatHms(iconPositions[i] / 13, digitBuffer);
				} else {
					writeDecimal(iconPositions[i], digitBuffer, 0);
					stripLeadingZeros(digitBuffer, 0);
				}
				sprite.draw(graphics, digitBuffer, 230, rowY, 10);
			}
		}
	}

	/**
	 * Scene callback: event 0 enters, 1 leaves, 2 handles input, 3 draws.
	 */
	private static void runSceneAction(int index, int event) {
		if (event == 2) {
			resetView();
			if (returnToMenu) {
				clearStats();
				cameraY2 = 0;
				cameraX3 = 0;
				returnToMenu = false;
				handleSoftKey(10);
				return;
			}
			if (hasKey(65536)) {
				handleSoftKey(10);
				return;
			}
			// pauseTicks is saved on selection and put back into lastCursorX[0] when the scene is
			// entered again, so the cursor returns to the last pick.
			if (consumeEvent(14)) {
				pauseTicks = lastCursorX[0];
				int choice;
				// Choice 18 opens a message instead of switching, and idleTimer is reset so the
				// message is not dismissed at once.
				if ((choice = getPieceY(0)) == 18) {
					showMessageById(2367);
					idleTimer = 0;
					return;
				}
				handleSoftKey(choice);
				return;
			}
		} else {
			if (event == 3) {
				// The top bit of the scene flag is passed as the render mode.
				renderFrame((flags[index] & 0x80000000) != 0);
				return;
			}
			if (event == 0) {
				startLevelPage(119);
				returnToMenu = false;
				lastCursorX[0] = pauseTicks;
				return;
			}
			if (event == 1) {
				resetRow(0);
			}
		}
	}

	private static void runOptionsScene(int event) {
		if (event == 2) {
			updateAll();
			if (!confirmed) {
				// Left and right keys both toggle the two-way choice, so either direction flips
				// it.
				if (hasKey(2064)) {
					musicOn = !musicOn;
					screenDirty = true;
				} else if (hasKey(8256)) {
					musicOn = !musicOn;
					screenDirty = true;
				}
				if (hasKey(393248)) {
					Sprite okSprite = okButton;
					// The confirm animation starts over the chosen button: x 130 when music is on,
					// 45 when off, matching drawSelectionHighlight and drawModeButtons.
					int offsetX = musicOn ? 130 : 45;
					if (musicOn) {
					}
					setUnitTimer(createUnitSimple(okSprite, 0, offsetX, 117, 2, 0, 1, true), 2);
					playEffect(193);
					confirmed = true;
					showPanel = true;
					return;
				}
				if (hasKey(65536)) {
					handleSoftKey(hasItem ? 10 : 18);
					return;
				}
			} else if (consumeEvent(2)) {
				setFlag(4, musicOn);
				restartLevel();
				handleSoftKey(hasItem ? 32 : 18);
				confirmed = false;
				return;
			}
		} else {
			if (event == 3) {
				if (screenDirty) {
					resetClipToScreen();
					drawLives(graphics, 1846, 1844);
					drawCenteredText(graphics, 2353);
					drawSelectionHighlight();
					leftButton.draw(graphics, 1, 50, 124);
					rightButton.draw(graphics, 1, 134, 122);
					drawModeButtons();
					drawFrameBar(graphics, 0, 268, 240, 24);
					Sprite sprite = sprites[0];
					sprite.colorMode = 0;
					sprite.draw(graphics, tileAt(3074), 120, 280, 3);
					leftButton.getFrameBounds(gridCoords, 1, 0, 0, 0, 0, 0, 0);
					// Bounds are fixed point; shifting width by 9 and height by 8 gives half the
					// width and the full height in pixels.
					int offX = gridCoords[2] >> 9;
					int offY = gridCoords[3] >> 8;
					// The label of the unselected option is drawn in colour mode 1 and the
					// selected one in mode 0.
					sprite.colorMode = !musicOn ? 1 : 0;
					sprite.draw(graphics, tileAt(3072), 50 + offX, 124 + offY + 10, 3);
					sprite.colorMode = !musicOn ? 0 : 1;
					sprite.draw(graphics, tileAt(3073), 134 + offX, 122 + offY + 12, 3);
				}
				if (showPanel) {
					showPanel = false;
					// Only the bottom 15-pixel strip is redrawn from the buffer when the panel is
					// shown.
					graphics.setClip(0, 305, 240, 15);
					drawBuffer();
				}
				refreshAllLayers();
				return;
			}
			if (event == 0) {
				clearEvents();
				clearUnits();
				// Button images are dropped again on event 1, so they exist only while this scene
				// is active.
				leftButton = loadImageNoCache(133);
				rightButton = loadSizedImage(134, colorB);
				okButton = loadImageNoCache(150);
				musicOn = hasFlag(4);
				confirmed = false;
				stopSound();
				startSound(191, false);
				return;
			}
			if (event == 1) {
				leftButton = null;
				rightButton = null;
				okButton = null;
			}
		}
	}

	private static void drawSelectionHighlight() {
		graphics.setColor(16763194);
		graphics.fillRect((musicOn ? 130 : 45) + 2, 119, 64, 68);
	}

	private static void drawModeButtons() {
		okButton.draw(graphics, !musicOn && !confirmed ? 1 : 0, 0, 45, 117);
		okButton.draw(graphics, musicOn && !confirmed ? 1 : 0, 0, 130, 117);
	}

	/**
	 * Three columns, each with its own row count from updateRowCount; arrows move the column and
	 * up/down move the selection inside it.
	 */
	private static void runColumnScene(int event) {
		if (event == 2) {
			if (hasKey(2064)) {
				if (columnIndex - 1 >= 0) {
					columnIndex--;
					updateRowCount();
					screenDirty = true;
				}
			} else if (hasKey(8256)) {
				if (columnIndex + 1 < 3) {
					columnIndex++;
					updateRowCount();
					screenDirty = true;
				}
			} else if (hasKey(1028)) {
				// Selection stays in 0..rowCount3-1 for the current column.
				if (entrySelections[columnIndex] + 1 < rowCount3) {
					entrySelections[columnIndex]++;
					screenDirty = true;
				}
			} else if (hasKey(4352)) {
				if (entrySelections[columnIndex] - 1 >= 0) {
					entrySelections[columnIndex]--;
					screenDirty = true;
				}
			}
			// -1 disables confirmation while any column holds a locked entry
			counterG = 1845;
			for (int i = 0; i < 3; i++) {
				int value;
				// Selection 0 is always allowed; selection n needs achievement n-1 plus the
				// column's columnY offset, e.g. column 1 row 2 checks 1 + 46 = 47.
				boolean valid = (value = entrySelections[i]) == 0 || isAchieved(value - 1 + columnY[i]);
				entryValid[i] = valid;
				if (!valid) {
					counterG = -1;
				}
			}
			if (hasKey(65536)) {
				handleSoftKey(18);
			}
			if (hasKey(393248)) {
				if (counterG != -1) {
					// Each of the three assignments is guarded by entryValid[0]; the whole block
					// runs only when counterG shows that every column is valid.
					if (entryValid[0]) {
						colorA = (byte) entrySelections[0];
					}
					if (entryValid[0]) {
						// Column 2 feeds colorB and column 1 feeds colorC, the reverse of their
						// index order, as on entry in event 0.
						colorB = (byte) entrySelections[2];
					}
					if (entryValid[0]) {
						colorC = (byte) entrySelections[1];
					}
					setSelection(colorA, colorB, colorC);
					handleSoftKey(18);
				}
			}
			// Keeps the trailing digit in step with the selection: selection 0 shows '1', because
			// 48 is ASCII '0'.
			entryNames[columnIndex][5] = (byte) (entrySelections[columnIndex] + 1 + 48);
			return;
		}
		if (event == 3) {
			if (screenDirty) {
				resetClipToScreen();
				drawCenteredText(graphics, 2358);
				drawFrameBar(graphics, 0, 268, 240, 24);
				Sprite sprite = sprites[0];
				sprite.colorMode = 0;
				sprite.draw(graphics, tileAt(2359), 120, 280, 3);
				drawArrowButtons(columnX[columnIndex], 197, columnIndex, entrySelections[columnIndex]);
				for (int i = 0; i < 3; i++) {
					sprites[0].draw(graphics, entryNames[i], columnX[i], 197, 3);
					if (!entryValid[i]) {
						sprites[0].draw(graphics, tileAt(2362), columnX[i], 224, 3);
					}
					entryWidgets[i].setAlignment(entrySelections[i]);
					entryWidgets[i].draw(graphics, entryValid[i] ? 0 : 1, columnX[i], 172);
				}
				drawLives(graphics, 1846, counterG);
				return;
			}
		} else {
			if (event == 0) {
				clearEvents();
				clearUnits();
				stopSound();
				startSound(191, false);
				entryWidgets[0] = loadImage(151, 0, false);
				entryWidgets[1] = loadImage(153, 0, false);
				entryWidgets[2] = loadImage(152, 0, false);
				entryWidgets[0].cached = true;
				entryWidgets[1].cached = true;
				entryWidgets[2].cached = true;
				arrowSprite = getImage(155);
				entrySelections[0] = colorA;
				entrySelections[1] = colorC;
				entrySelections[2] = colorB;
				loadEntryName((short) 2361, 0);
				loadEntryName((short) 2361, 2);
				loadEntryName((short) 2360, 1);
				updateRowCount();
				return;
			}
			if (event == 1) {
				arrowSprite = null;
			}
		}
	}

	// Label is the resource text, a space and the 1-based selection digit
	private static void loadEntryName(short resId, int slot) {
		byte[] text;
		int length = (text = tileAt(resId)).length;
		// Index 3 is set to a space first, so a text of three bytes or less still leaves a space
		// there; longer text overwrites it. Text over four bytes would run into the separator and
		// digit slots.
		entryNames[slot][3] = 32;
		for (int i = 0; i < length; i++) {
			entryNames[slot][i] = text[i];
		}
		entryNames[slot][4] = 32;
		entryNames[slot][5] = (byte) (entrySelections[slot] + 1 + 48);
	}

	private static void drawArrowButtons(int centerX, int centerY, int col, int row) {
		// The box is 50x21 around the centre; arrows sit just outside its edges and appear only
		// where a move is possible.
		drawPanel(graphics, centerX - 25, centerY - 10 - 1, 50, 21);
		if (col > 0) {
			arrowSprite.draw(graphics, 8, 0, centerX - 25 - 2, centerY, 0, 0, 0);
		}
		if (col < 2) {
			arrowSprite.draw(graphics, 9, 0, centerX + 25 + 1, centerY, 0, 0, 0);
		}
		if (row < rowCount3 - 1) {
			arrowSprite.draw(graphics, 1, 0, centerX, centerY - 10 - 6, 0, 0, 0);
		}
		if (row > 0) {
			arrowSprite.draw(graphics, 4, 0, centerX, centerY + 10 + 5, 0, 0, 0);
		}
	}

	private static void updateRowCount() {
		switch (columnIndex) {
			// Columns 0 and 2 have 9 entries and column 1 has 8; another column index leaves
			// rowCount3 unchanged.
			case 0 -> rowCount3 = 9;
			case 1 -> rowCount3 = 8;
			case 2 -> rowCount3 = 9;
		}
	}

	private static void runMainMenu(int index, int event) {
		pauseTimer();
		if (event == 2) {
			handleKeyInput(0);
			int choice = getPieceY(0);
			// menuState records which confirmation message was shown; once it returns, the stored
			// action runs a single time and is cleared to -1.
			if (returnToMenu) {
				if (menuState == 0) {
					inputLocked = true;
					// bannerY becomes 2 from 0 and 1 from any other value.
					bannerY = bannerY == 0 ? 2 : 1;
					allowMove = false;
					switchScreen(8, true);
					menuState = -1;
				} else if (menuState == 1) {
					resetLevel();
					switchScreen(10, true);
					startSound(186, true);
					menuState = -1;
				} else if (menuState == 2) {
					resetLevel();
					switchScreen(34, true);
					menuState = -1;
				}
			}
			if (hasKey(65536)) {
				popScreen();
				return;
			}
			if (consumeEvent(7)) {
				lightsEnabled = true;
				return;
			}
			if (consumeEvent(8)) {
				lightsEnabled = false;
				return;
			}
			if (hasKey(393248)) {
				if (choice == 3) {
					popScreen();
					return;
				}
				if (choice == 4) {
					showMessageById(2369);
					idleTimer = 0;
					menuState = 0;
					return;
				}
				if (choice == 5) {
					showMessageById(2368);
					pauseTimer();
					idleTimer = 0;
					menuState = 1;
					return;
				}
				if (choice == 7) {
					showMessageById(1863);
					idleTimer = 0;
					menuState = 2;
					return;
				}
				if (choice == 6) {
					pushScreen(24);
					return;
				}
				if (choice == 28) {
					// Cursor position is saved so that the next entry (event 0) restores it,
					// through restorePending.
					savedX = lastCursorX[0];
					savedY = cursorPositions[0];
					restorePending = true;
					hasRestore = true;
					handleSoftKey(28);
					return;
				}
				if (choice == 12) {
					handleSoftKey(12);
					return;
				}
				if (choice == 40) {
					GameApp.stopAll();
					gameThread = null;
					return;
				}
			}
		} else if (event == 3) {
			if (screenDirty) {
				paintFrame();
			}
			if ((flags[index] & 0x80000000) != 0) {
				// Panel height grows 18 pixels per row plus 40 and is centred at y 160; for 3
				// items that gives 130 high at y 95.
				int panelH = (itemCount[0] + 2) * 18 + 40;
				int panelY = 160 - (panelH >> 1);
				if (screenDirty) {
					beginPanel();
					drawFrameBar(graphics, 0, panelY, 240, panelH);
					drawStatusText(graphics, 1850, panelY + 20);
					Sprite sprite = sprites[0];
					sprite.colorMode = 0;
					sprite.draw(graphics, nameBuffer, 120, panelY + 41, 3);
					drawLives(graphics, 2336, 1844);
				}
				baseY[0] = (short) (panelY + 70);
				drawRows(0, screenDirty);
				return;
			}
		} else if (event == 0) {
			stopSound();
			if (gameMode == 4 || gameMode == 3 || gameMode == 1) {
				lastMenuChoice = 2371;
			}
			loadRecord(0, 112);
			bgColor[0] = 16763194;
			if (restorePending) {
				lastCursorX[0] = savedX;
				cursorPositions[0] = savedY;
				restorePending = false;
				return;
			}
		} else {
			if (event == 1) {
				soundOn2 = true;
				resetRow(0);
				return;
			}
			if (event == 7) {
				soundOn2 = true;
				lastCursorX[0] = 0;
			}
		}
	}

	private static void runMessageScene(int event) {
		if (event == 2) {
			if (menuItems == 1) {
				consumeEvent(67);
				if (consumeEvent(68)) {
					setupBonusPanel();
				}
			}
			// Confirm, or Down when more pages remain, pages forward; past the last page, confirm
			// closes with confirmFlag false.
			if (!hasKey(393248) && (scrollPos2 + pageSize >= pageTotal2 || !hasKey(4352))) {
				if (hasKey(66564)) {
					if (scrollPos2 > 0) {
						// Back pages up; on the first page it closes only when canExit is set and
						// the key pressed is 65536, setting confirmFlag true.
						scrollPos2 -= pageSize;
						needsScroll = true;
					} else if (canExit) {
						if (hasKey(65536)) {
							confirmFlag = true;
							popScreen();
						}
					}
				}
			} else if (scrollPos2 + pageSize < pageTotal2) {
				scrollPos2 += pageSize;
				needsScroll = true;
			} else {
				confirmFlag = false;
				popScreen();
			}
			// Back on the first page a full redraw is forced so the header's soft key updates.
			if (scrollPos2 == 0) {
				screenDirty = true;
				return;
			}
		} else if (event == 3) {
			if (screenDirty) {
				setScoreBar(1);
				needsScroll = true;
			}
			if (needsScroll) {
				beginPanel();
				drawLives(graphics, !canExit && scrollPos2 == 0 ? -1 : 1846, 1860);
				if (cmdId < 0) {
					pageTotal2 = 0;
				} else {
					Sprite sprite;
					(sprite = sprites[0]).setAlignment(0);
					int charH = sprite.getLineHeight();
					byte[] raw;
					byte[] processed = applyTextEffect(raw = tileAt(cmdId));
					pageTotal2 = sprite.init(processed, 208, false);
					int blockH, blockY;
					// Paged box at the bottom, or a centred dialog showing all lines
					if (bonusB2 == 0) {
						// The paged box holds pageSize lines plus half a line of margin on each
						// side and ends 16 pixels above the bottom of the 320-pixel screen.
						blockH = charH * (pageSize + 1);
						blockY = 320 - blockH - 16;
						drawFrameBar(graphics, 0, blockY, 240, blockH);
						pageTotal2 = drawWrappedText(sprite, graphics, processed, 8, blockY + (charH >> 1), 20, scrollPos2, pageSize);
					} else {
						// The dialog shows every line, so pageSize is set to the total and no
						// scroll arrows appear.
						blockH = (pageTotal2 + 1) * charH + 2;
						blockY = 160 - (blockH >> 1);
						drawFrameBar(graphics, 0, blockY, 240, blockH);
						graphics.setColor(16770926);
						graphics.fillRect(0, blockY + 3, 240, (charH << 1) - 3);
						drawHorizontalLine(blockY + (charH << 1), 5583633);
						drawText(sprite, graphics, processed, 120, blockY + (charH >> 1) + 2, 17);
						pageSize = pageTotal2;
					}
					Sprite arrow = getImage(155);
					if (scrollPos2 > 0) {
						arrow.draw(graphics, 1, 0, 231, blockY + 10);
					}
					if (scrollPos2 + pageSize < pageTotal2) {
						arrow.draw(graphics, 4, 0, 231, blockY + blockH - 10);
					}
					if (messageWidget != null) {
						messageWidget.draw(graphics, bestMoves, 120, blockY);
					}
				}
				needsScroll = false;
				return;
			}
		} else {
			if (event == 0) {
				// A negative cmdId or a pending cancel closes the scene at once, but the rest of
				// setup still runs.
				if (cmdId < 0 || cancelRequested) {
					cancelRequested = false;
					popScreen();
				}
				if (bestScore >= 0) {
					if (bestScore == 134) {
						bonusA2 = colorB;
					} else if (bestScore == 135) {
						bonusA2 = colorC;
					}
					messageWidget = loadImage(bestScore, bonusA2, false);
					messageWidget.centered = true;
					messageWidget.cached = true;
				} else {
					messageWidget = null;
				}
				scrollPos2 = 0;
				pageSize = 3;
				pageTotal2 = 0;
				// Adds a random offset drawn from bonusD - 1, so bonusD variants of the message
				// can be picked; event 1 puts bonusD back to 1.
				cmdId = cmdId + randomInt(bonusD - 1);
				return;
			}
			// Leaving resets every message parameter, so each call must set cmdId and the rest
			// again before entering.
			if (event == 1) {
				messageWidget = null;
				cmdId = -1;
				bestScore = -1;
				bestMoves = 0;
				bonusB2 = 0;
				bonusC2 = 0;
				bonusD = 1;
			}
		}
	}

	private static byte[] applyTextEffect(byte[] data) {
		switch (bonusC2) {
			case 0:
				return data;
			case 1:
				// Mode 1 fills the placeholders according to the current layout cell;
				// itemCounts[6]/13 turns ticks into seconds.
				switch (layoutB[cameraX3][bufferIndex]) {
					case 1818:
					case 1819:
					case 1820:
					case 1821:
					case 1823:
						return formatMessage(data, bonus, 0);
					case 1822:
						return formatMessage(data, itemCounts[6] / 13, bonus);
					case 1825:
						return formatMessage(data, bonus, itemCounts[6] / 13);
					default:
						return formatMessage(data, 0, 0);
				}
			default:
				return formatMessage(data, 0, 0);
		}
	}

	private static void runHelpScene(int event) {
		if (event == 2) {
			handleKeyInput(1);
			if (consumeEvent(14) || hasKey(65536)) {
				popScreen();
				return;
			}
		} else {
			if (event == 3) {
				if (screenDirty) {
					beginPanel();
					drawPanel(graphics, 20, 53, 200, 244);
				}
				drawRows(1, screenDirty);
				return;
			}
			if (event == 0) {
				loadRecord(1, 110);
				// Slot 0 of the label tables is skipped, so the help list holds lastSlot-1 rows
				// taken from index 1 on.
				itemCount[1] = lastSlot - 1;
				for (int i = 0; i < lastSlot - 1; i++) {
					nameBuffers[1][i] = labelIds[i + 1];
					charBuffers[1][i] = labelCounts[i + 1];
				}
				bufferedDraw = true;
				bonusCount = 16763194;
				return;
			}
			if (event == 1) {
				resetRow(1);
				bufferedDraw = false;
			}
		}
	}

	private static void runSaveScene(int event) {
		if (event == 2) {
			// When returnToMenu is set, this scene stops the app instead of closing back to the
			// previous screen.
			if (returnToMenu) {
				GameApp.stopAll();
				gameThread = null;
				return;
			}
			firstDraw = false;
			popScreen();
			if (levelIndex != 1) {
				startSound(186, false);
				return;
			}
		} else {
			if (event == 3) {
				setScoreBar(2);
				return;
			}
			if (event == 0) {
				showMessageById(1848);
				idleTimer = 0;
			}
		}
	}
}
