package BUBA;

import java.io.DataInputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.sensor.DataListener;

public final class GameCanvas extends Canvas implements Runnable, DataListener {
	public static GameScreen engine;

	public static Thread gameThread;

	public static Graphics graphics;

	public static boolean running = true;

	public static long lastFrameTime;

	public static int frameCount;

	public static int[] flags;

	public static int level;

	public static Sprite[] sprites = new Sprite[3];

	public static int frameCount2;

	public static int timer;

	public static Graphics backBuffer;

	public static boolean needsRedraw;

	public static int cameraX3;

	public static int cameraY2;

	public static int difficulty;

	public static int levelFlags;

	public static int scrollY;

	public static int cursorX;

	public static int bestScore2;

	public static int animFrame3;

	public static Sprite activeDialog;

	public static boolean dirty;

	public static int counterA;

	public static int bestTime;

	public static int cameraX;

	public static int bonus;

	static boolean paused3 = false;

	public static boolean backPressed = false;

	public static byte[] arcTable;

	public static boolean bufferedDraw;

	static byte[] readBuffer = new byte[2048];

	public static Image logoImage = null;

	static int[] gridCoords = new int[4];

	public static int remainingRows;

	public static int bubblesLeft;

	public static int colOffset;

	static int[] keyBuffer2 = new int[50];

	public static int columnCount2;

	public static int cursorY2;

	public static int indexR;

	public static int indexS;

	public static int aimLane;

	public static AnimTask activeBubble;

	static byte[] dirtyFlags = new byte[21];

	public static short[] textBytes;

	public static boolean leftHeld;

	public static Sprite dialogFont;

	public static boolean bounceEnabled;

	public static AnimTask ballTemplate;

	public static int ballTemplateSpeed;

	public static boolean boardReady;

	public static AnimTask centerSlot;

	public static int centerX;

	public static boolean gameOver;

	public static Sprite iconFont;

	public static AnimTask cursorSprite;

	public static int cameraY;

	public static int handleInput;

	public static int drawSelector;

	public static int initSelector;

	public static int bossPhase;

	static boolean[][] dirtyCells = new boolean[2][16];

	static int[] fontIndex = new int[2];

	public static boolean mirrored;

	public static int comboTimer;

	public static int coinCount;

	public static int blinkTimer;

	public static int highlightIndex;

	public static int endX;

	public static int endY;

	public static int pageOffset;

	public static byte colorA;

	public static byte colorB;

	static long[] cellBits = new long[11];

	public static int lastSpawnTick;

	public static int lastKeyState;

	public static int lastCol;

	static int[] itemCounts = new int[10];

	public static int extraG;

	public static AnimTask bannerSlot;

	public static int recordCount;

	public static int recordTimer;

	public static int recordHeight;

	public static boolean dataLoaded;

	public static short[] recordIds;

	public static short[] recordX;

	public static short[] recordY;

	public static short[] recordFlags;

	public static byte[] recordKind;

	public static byte[] recordExtras;

	public static boolean musicOn;

	public static int cmdId;

	public static int bestScore;

	public static int bestMoves;

	public static byte bonusA2;

	public static int choiceCount;

	public static int bestTier;

	public static int itemTotal;

	public static int cellTotal;

	public static Sprite cellSprite;

	public static int bufferIndex;

	public static int cursorCellAlt;

	public static boolean cursorMoved;

	public static boolean inGame2;

	public static int cursorLimit;

	public static int cursorMin = 0;

	public static int introTicks;

	public static int animSub;

	public static int phaseCount;

	public static int flashCount;

	public static boolean finished;

	public static boolean bonusMode;

	public static int pendingRange;

	public static Sprite closeFont = null;

	public static int introStep2;

	public static int introDelay;

	public static boolean skipIntro;

	public static int shownSlots;

	public static short[] iconIds = new short[11];

	public static int[] iconSlots = new int[11];

	public static int[] iconPositions = new int[11];

	public static byte[] iconFlags = new byte[11];

	public static byte[] scoreBytes = new byte[5];

	public static byte[] digitBuffer = new byte[8];

	public static byte[] labelBuffer = new byte[3];

	public static Sprite helpFont;

	public static int helpCount;

	public static Sprite creditFont;

	public static AnimTask creditsBox;

	public static int finishTimer;

	static long timerStart = -1L;

	static long timerPaused = 0L;

	static long timerPauseAt = -1L;

	private static void updateRoundIntro() {
		int x = cellX(2);
		int startX = 0;
		int downY = 0;
		int startY;
		int dy;
		if (cursorLimit == cellTotal) {
			int count = rowCount(2);
			startY = cellY(12);
			if (count == 5)
				downY = 1;
			else
				downY = 2;
			dy = downY;
		} else {
			int index = 2 + (isInRange(5) ? 5 : 0);
			startY = cellY(index);
			dy = 1;
		}
		// Intro steps are driven by introTicks. 15 and 16 place the marker, step 17 spawns one
		// unit per phase along the cursor row, and 18 ends the intro. When there is a single
		// phase, it jumps to step 6 and marks the round finished.
		switch (introTicks) {
		case 15: {
			Sprite icon;
			AnimTask unit = createUnit(icon = getImage(165), 0, x, startY, 0, 1, 1, true, false, -1, -1, 59);
			setUnitCooldown(unit, 59);
			introTicks++;
			break;
		}
		case 16: {
			AnimTask unit = createUnit(cellSprite, 0, x, startY, dy, 1, 1, true, false, -1, -1, 59);
			setUnitCooldown(unit, 59);
			introTicks++;
			break;
		}
		case 17:
			int phases = phaseCount;
			// Only the last phase unit gets cooldown 59, and the first one is overridden to 64.
			int cooldown = animSub == phases - 1 ? 59 : 0;
			int nextX = cellX(bufferIndex + animSub);
			AnimTask unit = createUnit(cellSprite, 0, nextX, startY, 0, 1, 1, true, false, -1, -1, cooldown);
			if (animSub == 0)
				setUnitCooldown(unit, 64);
			animSub++;
			if (animSub == phases)
				introTicks++;
			break;
		case 18:
			inGame2 = false;
			needsRedraw = true;
			if (phaseCount == 1) {
				introTicks = 6;
				finished = true;
			}
			break;
		}
	}

	private static void drawStars(int index) {
		int count;
		// getStatNibble results of 2, 4 or 8 pick star icons 14, 13 or 12. Any other value above 1
		// falls back to icon 17, and 0 or 1 draws nothing.
		if ((count = getStatNibble(cameraX3, index)) > 1) {
			int icon = 17;
			int x = cellX(index);
			int y = cellY(index);
			switch (count) {
			case 2:
				icon = 14;
				break;
			case 4:
				icon = 13;
				break;
			case 8:
				icon = 12;
				break;
			}
			cellSprite.drawFrame(graphics, icon, x, y);
		}
	}

	private static int rowOf(int index) {
		return index / 5;
	}

	private static int columnOf(int index) {
		return index % 5;
	}

	/**
	 * Column centre of a cell in a five-wide grid centred on x=120: cells are 42 wide with a
	 * 2-pixel gap, so the pitch is 44, plus 21 to reach the cell centre. Example: in a full row of
	 * 5 the row is 5*42+4*2=218 wide, so left=11 and index 7 (row 1, column 2) gives 11+88+21=120.
	 */
	private static int cellX(int index) {
		int left;
		return (left = 120 - rowWidth(rowOf(index)) / 2) + columnOf(index) * 44 + 21;
	}

	private static int cellY(int index) {
		return rowY(rowOf(index)) + 22;
	}

	/**
	 * Rows start at y=80 and are 62 pixels apart; cellY adds 22 to reach the cell's vertical
	 * centre.
	 */
	private static int rowY(int row) {
		return 80 + row * 62;
	}

	private static int rowWidth(int row) {
		int count;
		return (count = rowCount(row)) * 42 + (count - 1) * 2;
	}

	/**
	 * Every row before the last holds 5 cells; the last holds the remainder. Example: itemTotal=12
	 * gives rows of 5, 5 and 2. A row past the end gives zero or a negative count, which rowWidth
	 * then turns into a negative width.
	 */
	private static int rowCount(int row) {
		if ((row + 1) * 5 < itemTotal)
			return 5;
		return itemTotal - row * 5;
	}

	/**
	 * Steps the cursor one cell in the 5-wide grid. Moving up from the last cell returns to the
	 * previously visited cell instead of jumping back 5, unless in bonus mode. Moves past the
	 * unlocked limit are undone, and overshooting the end clamps to the last cell outside bonus
	 * mode. cursorCellAlt records the previous cell only when the cursor really moved.
	 */
	private static void moveCursor(int dx, int dy) {
		int prev = bufferIndex;
		if (dx > 0)
			bufferIndex++;
		else if (dx < 0)
			bufferIndex--;
		if (dy > 0)
			bufferIndex += 5;
		else if (dy < 0)
			if (bufferIndex == itemTotal - 1 && !bonusMode && bufferIndex != cursorCellAlt)
				bufferIndex = cursorCellAlt;
			else
				bufferIndex -= 5;
		// When every cell is unlocked (cursorLimit == itemTotal), only the bounds of the grid are
		// checked; otherwise any index at or beyond cursorLimit cancels the move.
		if (bufferIndex < cursorLimit || cursorLimit == itemTotal) {
			if (bufferIndex < 0)
				bufferIndex = prev;
			else if (bufferIndex >= itemTotal)
				if (!bonusMode)
					bufferIndex = itemTotal - 1;
				else
					bufferIndex = prev;
		} else {
			bufferIndex = prev;
		}
		if (bufferIndex != prev) {
			cursorCellAlt = prev;
			cursorMoved = true;
		}
	}

	private static boolean isBeyondLimit(int index) {
		if (index >= cursorLimit)
			return true;
		return false;
	}

	/**
	 * Works out which band of 5 cells is selectable. In bonus mode, three bits per level in
	 * lastSpawnTick, starting at bit 2*cameraX3, record which bands have been opened. Because the
	 * stride is 2 while three bits are read, one level's third bit overlaps the next level's first
	 * bit. Outside bonus mode, each cell of this level has a 4-bit field in cellBits; mask 0xe
	 * tests for a value of at least 2, and mask 0xf tests for an untouched zero field.
	 */
	private static void updateCursorLimits() {
		int bitBase = cameraX3 << 1;
		if (bonusMode) {
			// A pending range of 1, 2 or another non-zero value selects band 0-4, 5-9 or 10 to the
			// end just once, then it is cleared.
			if (pendingRange != 0) {
				if (pendingRange == 1) {
					cursorMin = 0;
					cursorLimit = 5;
				} else if (pendingRange == 2) {
					cursorMin = 5;
					cursorLimit = 10;
				} else {
					cursorMin = 10;
					cursorLimit = cellTotal;
				}
				pendingRange = 0;
				return;
			}
			if ((lastSpawnTick & 1 << bitBase) == 0) {
				cursorLimit = 0;
			} else if ((lastSpawnTick & 1 << bitBase + 1) == 0) {
				cursorLimit = 5;
			} else if ((lastSpawnTick & 1 << bitBase + 2) == 0) {
				cursorLimit = 10;
			} else {
				cursorLimit = cellTotal;
			}
			cursorMin = cursorLimit;
			return;
		}
		long cells;
		// cellBits holds 11 longs, so cameraX3 must stay between 0 and 10.
		if (((cells = cellBits[cameraX3]) >> 0 & 0xeL) != 0L && (cells >> 4 & 0xeL) != 0L
				&& (cells >> 8 & 0xeL) != 0L && (cells >> 12 & 0xeL) != 0L && (cells >> 16 & 0xeL) != 0L) {
			// When all of row 0 is at least 2 and row 1 is still untouched, row 1 opens once and
			// its bit is set so this happens only on first unlock. Row 2 follows the same rule.
			if ((cells >> 20 & 0xfL) == 0L && (cells >> 24 & 0xfL) == 0L && (cells >> 28 & 0xfL) == 0L
					&& (cells >> 32 & 0xfL) == 0L && (cells >> 36 & 0xfL) == 0L
					&& (lastSpawnTick & 1 << bitBase) == 0) {
				cursorMin = 5;
				cursorLimit = 10;
				lastSpawnTick |= 1 << bitBase;
			} else if ((cells >> 20 & 0xeL) != 0L && (cells >> 24 & 0xeL) != 0L && (cells >> 28 & 0xeL) != 0L
					&& (cells >> 32 & 0xeL) != 0L && (cells >> 36 & 0xeL) != 0L) {
				if ((cells >> 40 & 0xfL) == 0L && (cells >> 44 & 0xfL) == 0L && (cells >> 48 & 0xfL) == 0L
						&& (cells >> 52 & 0xfL) == 0L && (cells >> 56 & 0xfL) == 0L
						&& (lastSpawnTick & 1 << bitBase + 1) == 0) {
					cursorMin = 10;
					cursorLimit = cellTotal;
					lastSpawnTick |= 1 << bitBase + 1;
				} else {
					cursorMin = cellTotal;
					cursorLimit = cellTotal;
				}
			} else {
				cursorMin = 10;
				cursorLimit = 10;
			}
		} else {
			cursorMin = 5;
			cursorLimit = 5;
		}
	}

	private static boolean isInRange(int index) {
		if (index >= cursorMin && index < cursorLimit && inGame2)
			return true;
		return false;
	}

	private static void drawGrid() {
		// The dots grow by 2 pixels per tick and stay centred on a 12-pixel lattice that covers 21
		// by 27 cells.
		int size = introTicks * 2;
		int startY;
		int startX = startY = 6 - (size >> 1);
		for (int col = 0; col <= 20; col++) {
			int y = startY;
			for (int row = 0; row <= 26; row++) {
				graphics.fillRect(startX, y, size, size);
				y += 12;
			}
			startX += 12;
		}
	}

	private static void updateScreen(int event) {
		if (event == 2) {
			// A key press during the reveal skips straight to all 11 slots; once every slot is
			// shown, the same key leaves the screen.
			if (hasKey(393248))
				if (introStep2 < 11) {
					skipIntro = true;
					needsRedraw = true;
				} else {
					drawCachedImage(146, backBuffer, 0, 0, 120, 160);
					popScreen();
				}
			resetClipToScreen();
		} else if (event == 3) {
			if (needsRedraw) {
				resetView();
				drawCenteredText(graphics, 1853);
				drawSoftKeys(graphics, -1, !skipIntro && introStep2 < 11 ? 1857 : 1860);
			}
			if (skipIntro) {
				// Skipping draws all remaining slots in one frame. Otherwise one slot is drawn
				// every 4 frames, since introDelay counts down from 3.
				while (introStep2 < 11)
					drawSlot(introStep2++);
			} else if (introStep2 < 11)
				if (introDelay == 0) {
					introDelay = 3;
					drawSlot(introStep2++);
					if (introStep2 == 11) {
						if (choiceCount > bestTier) {
							int index = 0;
							switch (choiceCount) {
							case 2:
								index = 0;
								break;
							case 4:
								index = 1;
								break;
							case 8:
								index = 2;
								break;
							}
							// The badge lines up with slot 5's row after hidden slots have pulled
							// rows upward; the -2 matches the offset used for the frame in
							// drawSlot.
							int y = 58 + (5 - shownSlots) * 22 - 2;
							createUnit(closeFont, 0, 128, y, index, 1, 1, true, false, -1, -1, 0);
						}
						graphics.setClip(0, 305, 240, 15);
						drawBuffer();
						drawSoftKeys(graphics, -1, 1860);
					}
				} else {
					introDelay--;
				}
			flushAll();
			refreshAllLayers();
		} else if (event == 0) {
			clearUnits();
			skipIntro = false;
			introStep2 = 0;
			shownSlots = 0;
			introDelay = 3;
			resetLevel();
			cursorSprite = createUnit(iconFont, cameraY, 92, 305, 9, 1, 2, true, false, -1, -1, 0);
			if (cellSprite == null)
				cellSprite = loadImageNoCache(148);
			drawCachedImage(146, backBuffer, 0, 0, 120, 160);
			if (closeFont == null) {
				closeFont = loadOptionalImage(154, false);
				closeFont.keepLoaded = true;
			}
		}
	}

	/**
	 * Fills the 11 result slots. An id of 2048 marks an empty slot that drawSlot skips. iconSlots
	 * of -1 hides the number label. Flag bit 1 formats the value as time, and bit 2 switches the
	 * value's text style.
	 */
	private static void initSlots() {
		for (int i = 0; i < 11; i++)
			iconSlots[i] = -1;
		iconFlags[0] = 0;
		iconFlags[1] = 0;
		iconFlags[2] = 0;
		iconFlags[4] = 1;
		iconFlags[5] = 0;
		iconFlags[7] = 2;
		iconFlags[8] = 2;
		if (difficulty == 4) {
			iconIds[0] = 2056;
			iconIds[1] = 2048;
			iconIds[2] = 2048;
			iconSlots[0] = bonus;
			iconPositions[0] = bonus * 500;
		} else {
			iconIds[0] = 2054;
			iconIds[1] = 2055;
			if (difficulty != 3)
				iconIds[2] = 2057;
			else
				iconIds[2] = 2048;
			int last;
			if (bonus == 0)
				last = bestTime;
			else
				last = bonus;
			iconSlots[0] = cameraX;
			iconSlots[1] = counterA;
			iconSlots[2] = last;
			iconPositions[0] = cameraX * 100;
			iconPositions[1] = counterA * 200;
			iconPositions[2] = last * 200;
		}
		iconIds[3] = 2048;
		iconIds[4] = mirrored ? (short) 2051 : (short) 2050;
		if (bestTier >= choiceCount)
			iconIds[5] = 2053;
		else
			iconIds[5] = 2052;
		iconIds[6] = 2048;
		iconIds[7] = 2058;
		iconIds[8] = bonusMode ? (short) 2048 : (short) 2059;
		iconIds[9] = 2048;
		iconIds[10] = 2048;
		iconPositions[4] = mirrored ? itemCounts[6] - bestScore2 : bestScore2;
		iconPositions[5] = choiceCount == 8 ? extraG : 0;
		iconPositions[7] = coinCount;
		iconPositions[8] = comboTimer;
	}

	private static void drawSlot(int slot) {
		if (iconIds[slot] != 2048) {
			// shownSlots counts the empty slots seen so far, which moves later rows up by 22
			// pixels each.
			int y = 58 + (slot - shownSlots) * 22;
			Sprite icon;
			(icon = sprites[0]).setStyle(0);
			byte[] text = tileAt(iconIds[slot]);
			writeDecimal(iconSlots[slot], labelBuffer, 0);
			icon.drawText(backBuffer, text, 10, y, 2);
			icon.drawText(graphics, text, 10, y, 2);
			if (iconSlots[slot] >= 0) {
				writeDecimal(iconSlots[slot], labelBuffer, 0);
				stripZeros(labelBuffer, 0, 2);
				int textWidth = sprites[0].textWidth(text, 0, text.length - 1);
				icon.drawText(backBuffer, labelBuffer, 10 + textWidth, y, 2);
				icon.drawText(graphics, labelBuffer, 10 + textWidth, y, 2);
			}
			if (iconIds[slot] == 2052 && choiceCount > bestTier) {
				int frame = 39;
				switch (choiceCount) {
				case 2:
					frame = 39;
					break;
				case 4:
					frame = 40;
					break;
				case 8:
					frame = 41;
					break;
				}
				closeFont.drawFrame(backBuffer, frame, 128, y - 2);
				closeFont.drawFrame(graphics, frame, 128, y - 2);
			}
			if ((iconFlags[slot] & 0x2) != 0)
				icon.setStyle(1);
			if ((iconFlags[slot] & 0x1) != 0) {
				// The divide by 13 turns the stored value into the unit that formatMinutes
				// expects.
				formatMinutes(iconPositions[slot] / 13, scoreBytes);
				icon.drawText(backBuffer, scoreBytes, 230, y, 10);
				icon.drawText(graphics, scoreBytes, 230, y, 10);
			} else if (iconIds[slot] != 2053) {
				writeDecimal(iconPositions[slot], digitBuffer, 0);
				stripLeadingZeros(digitBuffer, 0);
				icon.drawText(backBuffer, digitBuffer, 230, y, 10);
				icon.drawText(graphics, digitBuffer, 230, y, 10);
			}
			if (!skipIntro && iconIds[slot] != 2053) {
				createUnit(Level.rowMarker, 0, 219, y, 0, 1, 1, true, false, -1, -1, 0);
				Object unit = null;
			}
		} else if (slot > 0 && slot < 9 && iconIds[slot - 1] == 2048) {
			shownSlots++;
		}
	}

	private static void updateCounter(int event) {
		if (event == 2) {
			resetClipToScreen();
			if (hasKey(393248)) {
				popScreen();
			}
			// When flashCount reaches 0 it is decremented to -1 so the completion unit is spawned
			// only once.
			if (flashCount == 0) {
				flashCount--;
				if (helpCount == 10) {
					createUnit(helpFont, 0, 120, 150, 0, 3, 2, true, false, -1, -1, 0);
					Object unit = null;
				}
			}
		} else if (event == 3) {
			if (needsRedraw) {
				handleMenuEvent(1);
				drawHud();
			} else if (flashCount > 0) {
				// Over 40 frames, every 10th frame restores the background and every other 5th
				// frame draws the new frame, which gives a blink. On reaching zero, the frame is
				// kept in the back buffer.
				if (flashCount % 5 == 0) {
					if (flashCount % 10 == 0) {
						graphics.setClip(0, 21, 240, 224);
						drawBuffer();
					} else {
						helpFont.drawFrame(graphics, helpCount - 1, 120, 150);
					}
				}
				if (--flashCount == 0) {
					helpFont.drawFrame(backBuffer, helpCount - 1, 120, 150);
				}
			}
			flushAll();
			refreshAllLayers();
		} else if (event == 0) {
			int freeRow;
			// helpCount is one more than the larger of the first free row and cameraX3+1. Frames 0
			// to helpCount-2, capped at 11, are pre-drawn as already earned.
			helpCount = ((freeRow = findFreeRow()) > cameraX3 + 1 ? freeRow : cameraX3 + 1) + 1;
			helpFont = loadImageNoCache(128);
			drawFrameBar(backBuffer, 0, 21, 240, 224);
			Sprite icon = sprites[0];
			byte[] text = tileAt(1876);
			icon.setStyle(1);
			icon.drawText(backBuffer, text, 120, 29, 17);
			helpFont.drawFrame(backBuffer, 16, 120, 150);
			for (int i = 0; i < helpCount - 1 && i < 11; i++)
				helpFont.drawFrame(backBuffer, i, 120, 150);
			drawSoftKeys(backBuffer, -1, 1860);
			flashCount = 40;
		} else if (event == 1) {
			helpFont = null;
			bannerSlot = null;
		}
	}

	private static void handleState(int index, int event) {
		if (event == 2) {
			resetClipToScreen();
			updateTransition2();
			if (consumeEvent(61)) {
				markUnitDirty(creditsBox);
				introTicks++;
			} else if (consumeEvent(62)) {
				popScreen();
			}
		} else if (event == 3) {
			if (dirty)
				startDialog();
			if (cmdId == -1)
				handleMenuEvent(1);
			else
				handleMenuEvent(2);
			drawHud();
			refreshAllLayers();
			if ((flags[index] & Integer.MIN_VALUE) != 0)
				drawSoftKeys(graphics, -1, 1860);
		} else if (event == 0) {
			introTicks = 0;
			dirty = true;
			finishTimer = 15;
			resetUnitState(ballTemplate, ballTemplateSpeed, 2, true, -1, -1, 0);
			resetUnitState(centerSlot, centerX, 2, true, -1, -1, 0);
			resetUnitState(cursorSprite, 0, 2, true, -1, -1, 0);
			creditFont = loadImageNoCache(129);
		}
	}

	private static void updateTransition2() {
		if (dirty) {
			if (finishTimer == 15 || finishTimer == 15)
				vibrate2();
			// The post-decrement means the timer runs finishTimer+1 frames before dirty clears and
			// the sequence advances.
			if (finishTimer-- <= 0) {
				dirty = false;
				introTicks++;
			}
		} else {
			// Steps 1 and 5 push screen 22 with opposite colour and score choices depending on
			// musicOn. Steps 3 and 6 show the two credit boxes, whose events 61 and 62 drive
			// handleState.
			switch (introTicks) {
			case 1:
				if (musicOn) {
					bestScore = 133;
					bonusA2 = colorA;
				} else {
					bestScore = 134;
					bonusA2 = colorB;
				}
				cmdId = 1881;
				bestMoves = 0;
				pushScreen(22);
				introTicks++;
				break;
			case 2:
				finishTimer = 14;
				dirty = true;
				break;
			case 3:
				creditsBox = createUnit(creditFont, 0, 120, 160, 0, 3, 1, true, false, 2, 2, 61);
				introTicks++;
				break;
			case 5:
				introTicks++;
				if (musicOn) {
					bestScore = 134;
					bonusA2 = colorB;
				} else {
					bestScore = 133;
					bonusA2 = colorA;
				}
				cmdId = 1882;
				bestMoves = 0;
				pushScreen(22);
				break;
			case 6:
				removeUnit(creditsBox);
				creditsBox = createUnit(creditFont, 0, 120, 160, 1, 3, 1, true, false, 3, 2, 62);
				introTicks++;
				break;
			}
		}
	}

	private static void loadData(int event) {
		if (event == 2) {
			updateRecordsScreen();
		} else if (event == 3) {
			drawRecordsScreen();
		} else if (event == 0) {
			try {
				DataInputStream stream;
				recordCount = (stream = openResource(125)).readInt();
				recordTimer = 30;
				recordHeight = 18;
				dataLoaded = true;
				initRecordsScreen();
				recordIds[0] = 2372;
				for (int i = 0; i < recordCount; i++) {
					boolean achieved;
					// Each record is 12 bytes. A record that has not been achieved skips its
					// coordinates, uses placeholder ids 3358 and 3359, and takes its extra byte
					// from the other of the last two bytes.
					if (achieved = isAchieved(i)) {
						stream.skip(2L);
						recordX[i] = stream.readShort();
						recordY[i] = stream.readShort();
					} else {
						stream.skip(6L);
						recordX[i] = 3358;
						recordY[i] = 3359;
					}
					recordFlags[i] = stream.readShort();
					recordKind[i] = stream.readByte();
					if (achieved) {
						recordExtras[i] = stream.readByte();
						stream.skip(1L);
					} else {
						stream.skip(1L);
						recordExtras[i] = stream.readByte();
					}
				}
			} catch (Exception ex) {
			}
		} else if (event == 1)
			closeRecordsScreen();
	}

	// Round clock: elapsed time excludes the time spent paused.
	private static void startTimer() {
		timerStart = System.currentTimeMillis();
		timerPaused = 0L;
		timerPauseAt = -1L;
	}

	/**
	 * Pausing again while already paused keeps the first pause time. Both pause and resume do
	 * nothing until startTimer has run.
	 */
	private static void pauseTimer() {
		if (timerStart == -1L)
			return;
		if (timerPauseAt == -1L)
			timerPauseAt = System.currentTimeMillis();
	}

	private static void resumeTimer() {
		if (timerStart == -1L)
			return;
		if (timerPauseAt != -1L) {
			timerPaused += System.currentTimeMillis() - timerPauseAt;
			timerPauseAt = -1L;
		}
	}

	private static long elapsedMillis() {
		if (timerStart == -1L)
			return 0L;
		if (timerPauseAt == -1L)
			return System.currentTimeMillis() - timerStart - timerPaused;
		// While paused, time is frozen at the moment of pausing.
		return timerPauseAt - timerStart - timerPaused;
	}

	private static int remainingSeconds() {
		int result;
		// A round lasts 90 seconds, and the result is clamped to 0 once time is exceeded.
		if ((result = (int) ((90000L - elapsedMillis()) / 1000L)) < 0)
			result = 0;
		return result;
	}

	/**
	 * The timer is never up before startTimer has been called.
	 */
	private static boolean isTimeUp() {
		if (timerStart == -1L)
			return false;
		if (elapsedMillis() > 90000L)
			return true;
		return false;
	}

	private static void drawTextBox(Graphics graphics, int x, int y, int w, int h, int l, int t, int fillColor,
			int borderColor) {
		graphics.setColor(fillColor);
		graphics.fillRect(x, y, w, h);
		graphics.setColor(borderColor);
		// drawRect covers w+1 by h+1 pixels, so w-1 and h-1 keep the border inside the filled
		// area.
		graphics.drawRect(x, y, w - 1, h - 1);
		drawLabel(2304, x + w / 2, y + l, 17);
		drawLabel(2305, x + w / 2, y + h - t, 17);
		drawLabel(2307, x + 2, y + h - 2, 36);
		drawLabel(2306, x + w - 2, y + h - 2, 40);
	}

	private static void drawLabel(int textId, int x, int y, int anchor) {
		// Label 2305 is drawn in colour 5, and every other label in colour 1.
		if (textId == 2305) {
			sprites[fontIndex[0]].colorIndex = 5;
		} else {
			sprites[fontIndex[0]].colorIndex = 1;
		}
		sprites[fontIndex[0]].drawString(graphics, new String(tileAt(textId)), x, y, anchor);
	}
}
