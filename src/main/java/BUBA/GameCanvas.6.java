package BUBA;

import java.io.DataInputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.sensor.DataListener;

public final class GameCanvas extends Canvas implements Runnable, DataListener {

	public static GameScreen engine;

	public static Thread gameThread;
	public static boolean running = true;

	public static Graphics graphics;

	public static int frameCount;
	public static int level;

	public static Sprite[] sprites = new Sprite[3];

	public static int frameCount2;
	public static Sprite menuSprite;

	public static Image backgroundImage;
	public static Graphics backBuffer;

	public static boolean needsRedraw;
	public static int gameState;
	public static int cameraX3;
	public static int cameraY2;
	public static int difficulty;
	public static int levelFlags;

	public static int scrollY;
	public static int loadStep;
	public static int cursorX;
	public static boolean paused2;
	public static boolean allowMove;
	public static int bestScore2;
	public static int animFrame3;
	public static int cursorY3;

	public static int gameMode;
	public static boolean soundOn;
	public static int counterA;
	public static int bestTime;
	public static int cameraX;
	public static int bonus;
	public static int bonusScore;
	public static int counterF;
	public static int counterG;
	public static int combo;
	public static String eventLog = "";
	public static int[] colorTable;
	public static byte[] arcTable;
	static byte[] dataBuf = new byte[2048];
	public static Image logoImage = null;
	static int[] keysArr = new int[20];
	public static int menuCount;

	public static Sprite activeMap;
	public static int columnCount;
	public static int hitSlot;
	public static int keyRepeatTicks;
	public static int inputNow;
	public static int menuWidth;
	public static int buildCost;
	public static int inputPrev;
	public static int boardX;
	public static int boardTop;
	public static int boardBottom;
	public static int boardScroll;
	public static int bulletCount;

	public static int indexL;
	public static int bulletCount2;
	public static int animFrame;
	public static int animSpeed;
	public static int columnCount2;

	public static int cursorY2;
	public static int indexR;
	public static int indexS;
	public static int aimLane;
	public static int drawPhase;
	public static int flashTicks;
	public static int indexW;
	public static int elapsedMs;
	public static int ammoCount;
	public static int cameraZ;
	public static int flagC;
	static byte[] dirtyFlags = new byte[21];
	static byte[] keyMap = new byte[21];
	public static int bonusTimer;
	public static short[] textBytes;

	public static int bannerY;
	public static AnimTask ballTemplate;
	public static int exitCountdown = 90;

	static short[][][] cellFrames = new short[2][16][];
	public static boolean hudDirty;
	public static boolean mirrored;
	static byte[] levelDigits = new byte[8];
	static byte[] timerDigits = new byte[5];
	static byte[] statDigitsA = new byte[2];
	static byte[] statDigitsB = new byte[2];
	public static int bonusTimer2;
	public static byte[] infoText = new byte[8];

	public static int enemyCount;
	public static int gridHeight;

	public static Graphics hudGraphics;

	public static boolean soundBusy;
	public static short[] enemyTypes;
	
	public static boolean vibrateOn =  true;
	static byte[] sectionData = new byte[6];
	public static int gridCells;
	public static int lastSlot;
	static short[] labelIds = new short[30];
	static short[] labelCounts = new short[30];
	public static int comboTimer;
	public static int coinCount;
	public static short[] bulletTypes;
	public static int baseBonus;
	public static int scoreBonusB;
	public static int moveCount;
	public static int pauseTimer;
	public static int fadeTimer;
	public static int blinkTimer;
	public static int highlightIndex;
	public static int endX;
	public static int endY;
	public static int pageOffset;
	public static byte flagByteA;
	public static byte colorA;
	public static byte colorB;
	public static byte colorC;
	public static long achievementBits;
	public static byte stateFlags;
	public static short stateShort;

	// one 4-bit value per nibble for each of the 11 rows
	static long[] cellBits = new long[11];

	public static int lastSpawnTick;
	
	static byte[] charTable = new byte[256];
	public static byte[] charBuffer = new byte[256];
	static short[] levelCosts = new short[11];
	static short[] levelHeights = new short[11];
	static short[][] layoutA = new short[11][15];
	static short[][] layoutB = new short[11][15];
	static short[][] layoutC = new short[11][15];
	public static int lastKeyState;
	public static int lastCol;
	static byte[] bitQueue = new byte[20];
	public static int bitsLeft;

	public static int bitRepeat;
	public static int frameWidth;
	static int[] statValues = new int[10];
	public static int rowCount2;
	public static int baseScore;
	public static int extraG;
	public static int thresholdD;
	public static int attemptCount;
	public static int boardWidth;
	public static int boardHeight;
	public static int boardDepth;
	public static byte gridA;
	public static byte gridB;
	public static int optionA;
	public static int optionB;
	public static int optionC;
	public static int optionD;
	public static int optionE;
	public static int optionF;
	static Image[] effectImages = new Image[18];
		
	public static int baseHealth;
	public static int animSet;
	public static int effectWidth;
	public static int bonusC;
	public static int doubleBonus;
	public static AnimTask menuSprite2;
	public static int levelSlot;
	public static int missionStep;
	public static short[] doorTiles;
	public static boolean bonusReady;
	public static boolean bonusUsed;
	
	public static int scrollStep;
	public static int edgeCount;
	static int[] edgeFromA = new int[4];
	static int[] edgeToA = new int[4];
	static int[] edgeKindA = new int[4];
	static byte[] edgeFlagA = new byte[4];
	static byte[] edgeFlagB = new byte[4];
	static byte[] edgeFlagC = new byte[4];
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
	public static int bonusIndex;
	public static boolean bonusMode;


	private static void drawHeader() {
		backBuffer.setClip(0, 0, 240, 320);
		int index;
		if (gameMode != 4) {
			index = isTimedMode() ? 0 : 1;
			if (difficulty == 3) {
				index = !isTimedMode() && !bonusMode ? 3 : 2;
			} else if (gameMode == 3) {
				index = 4;
			} else if (difficulty == 1) {
				index = bonusC;
			} else if (difficulty == 4) {
				index = 15;
			} else if (difficulty == 5) {
				index = 16;
			} else if (difficulty == 6) {
				index = 17;
			}
			sprites[0].mapGlyphs(6, 27, 36, -1);
			sprites[0].mapGlyphs(6, 47, 47, -1);
		} else {
			index = difficulty == 3 ? 19 : 18;
		} 
		// The header image is cut from cached sheet 174 by index and drawn centred at x 120.
		drawCachedImage(174, backBuffer, 0, index, 120, 0);
		buildInfoText();
	}

	private static void resetHud() {
		if (gameMode != 4) {
			enemyCount = -1;
			setLevelDigits(comboTimer);
			gridHeight = -1;
			setTimerDigits(0);
		}
		setProgress(100);
		drawHud2();
	}
  
	private static void markDirty() {
		hudDirty = true;
	}

	private static void setLevelDigits(int value) {
		if (value != enemyCount) {
			writeDecimal(value, levelDigits, 0);
			enemyCount = value;
		} 
	}
	
	private static void setTimerDigits(int value) {
		if (value != gridHeight) {
			// The shown text comes from exitCountdown, not from value; value only decides whether
			// the text is rebuilt.
			formatMinutes(exitCountdown, timerDigits);
			gridHeight = value;
			hudDirty = true;
		} 
	}
	
	private static void setStatDigits(int value) {
		writeDecimal(value + 1, statDigitsA, 0);
		infoText[3] = statDigitsA[0];
		infoText[4] = statDigitsA[1];
	}
	
	private static void buildInfoText() {
		if (gameMode == 4) {
			return;
		}
		byte[] bytes = tileAt(1792);
		infoText[0] = bytes[0];
		infoText[1] = bytes[1];
		// Bytes 0..1 come from the tile text, byte 2 is a space, the rest are digits; 0 bytes mark
		// unused positions.
		infoText[2] = 32;
		if (gameMode == 3) {
			infoText[3] = statDigitsA[0];
			infoText[4] = statDigitsA[1];
			infoText[5] = 0;
			infoText[6] = 0;
			infoText[7] = 0;
		} else {
			// Shown one-based as "C-R": column padded to two characters, row without padding.
			// Example: cameraX3 4, cameraY2 11 gives " 5-12".
			int col = cameraX3 + 1;
			int row = cameraY2 + 1;
			infoText[3] = col < 10 ? (byte) 32 : (byte) (col / 10 + 48);
			infoText[4] = (byte) (col % 10 + 48);
			infoText[5] = 45;
			if (row < 10) {
				infoText[6] = (byte) (row % 10 + 48);
				infoText[7] = 0;
			} else {
				infoText[6] = (byte) (row / 10 + 48);
				infoText[7] = (byte) (row % 10 + 48);
			} 
		}
	}

	public static final void setProgress(int progress) {
		bonusTimer2 = progress;
	} 
  
	private static void setSmallDigits(int value) {
		writeDecimal(value, statDigitsB, 0); 
	}

	private static void updateScoreBar() {
		if (!paused2) {
			setLevelDigits(comboTimer);
			// Mirrored stages count down from statValues[6]. The divisor scales the raw value
			// before display.
			setTimerDigits(((mirrored ? statValues[6] - bestScore2 : bestScore2) / 13));
		} 
	} 
 
	private static void drawHud2() {
		if (graphics == null) {
			return;
		}
		hudGraphics = graphics;
		graphics.setClip(0, 0, 240, 25); 
		drawBuffer();
		if (gameMode != 4) {
			sprites[0].setFont(6);
			if (difficulty != 1) {
				sprites[0].drawText(hudGraphics, levelDigits, 224, 9, 10);
			}
			sprites[0].drawText(hudGraphics, timerDigits, 119, 9, 3);
 
			if (difficulty == 1) {
				int[] colors = {9167709, -4557, -65536};
				hudGraphics.setColor(colors[animSet]);
				// Bars are 33 pixels at 100 percent; width scales linearly, for example 50 gives
				// 16.
				hudGraphics.fillRect(190, 8, 33 * baseHealth / 100, 4);
 
				hudGraphics.setColor(9167709);
				hudGraphics.fillRect(96, -10, 33 * effectWidth / 100, 4);
			} else if (difficulty == 6) {
				hudGraphics.setColor(9167709);
				hudGraphics.fillRect(125, -10, 33 * effectWidth / 100, 4);
			} 
			if (difficulty == 4 || difficulty == 5 || difficulty == 6) {
				sprites[0].drawText(hudGraphics, statDigitsB, 87, 9, 3);
			} 
			
			if (gameMode == 3) {
				hudGraphics.setColor(15258011);
				hudGraphics.fillRect(58, 7, 34 * bonusTimer2 / 100, 4);
			} 
			if (gameMode != 4) {
				sprites[0].drawText(hudGraphics, infoText, 7, 9, 6);
			}
		} 
		hudDirty = false;
	}
 
	private static void redrawIfDirty() {
		if (needsRedraw || hudDirty) {
			drawHud2();
		}
	}
	
	private static void handleInputKeys() {
		if (GameCanvas.consumeEvent(3)) {
			if (!SoundServer.enabled) {
				SoundServer.resetSlots();
				SoundServer.enabled = true;
				GameCanvas.playSound(194);
			} 
		} else if (GameCanvas.consumeEvent(4)) {
			GameCanvas.stopSound();
			if (SoundServer.enabled) {
				SoundServer.stopAll();
				SoundServer.enabled = false;
			} 
		}
		if (GameCanvas.consumeEvent(5)) {
			vibrateOn = true;
			// Two calls give two pulses as feedback when vibration is switched on.
			vibrate2();
			vibrate2();
		} else if (GameCanvas.consumeEvent(6)) {
			vibrateOn = false;
		} 
	} 
	
	public static final void playSound(int id) {
		if (id < 0) {
			return;
		}
		if (!soundBusy) { 
			soundBusy = false;
			SoundServer.playResource(id);
		} 
	}
 
	private static void startSound(int id, boolean loop) {
		if (SoundServer.enabled && id >= 0) {
			if (loop) {
				SoundServer.play(id, -1);
			} else {
				SoundServer.playResource(id);
			} 
 
			soundBusy = true;
			
		} 
		soundBusy = false;
	}
	
	private static void stopSound() {
		SoundServer.stopAll();
		soundBusy = false;
	}
 
	private static void playMelodyNote(int index) {
		stopSound();
		short note;
		// Cycles through enemyTypes, so any non-negative index is valid. Example: index 7 with 3
		// notes plays note 1.
		startSound(note = enemyTypes[index % enemyTypes.length], false); 
	}
 
	public static final void vibrate2() {
		if (vibrateOn) {
			try {
				Display disp;
				(disp = Display.getDisplay(GameScreen.mainMidlet)).vibrate(500);
			} catch (Exception e) {
			}
		} 
	}

	private static void loadSpriteData() {
		DataInputStream dis = openResource(123);
		try {
			gridCells = dis.readInt();
			// Sizes come from the resource; more than 6 sections or 30 labels overflow the arrays,
			// and any read error leaves earlier values in place.
			for (int i = 0; i < gridCells; i++) {
				sectionData[i] = dis.readByte();
			}
			lastSlot = dis.readInt();
			for (int i = 0; i < lastSlot; i++) {
				labelIds[i] = dis.readShort();
				labelCounts[i] = dis.readShort();
			}
		} catch (Exception e) {
		}
	}
	
	private static void resetCounters() {
		comboTimer = 0;
		coinCount = 0;
	} 
  
	private static void spawnEffect() {
		if (consumeEvent(38)) {
			comboTimer = 0;
		} 
 
		if (consumeEvent(33)) {
			if (!paused2 && gameMode != 4) {
				if (Level.hitCount >= 2 || ((bonusReady && !bonusUsed))) {
					int effectIndex;
					// An unused bonus takes priority over the hit-count effect and can fire only
					// once until bonusUsed is cleared.
					if ((bonusReady && !bonusUsed)) {
						bonusUsed = true;
						
						effectIndex = 17;
					} else {
						int index;
						// first threshold the hit count does not reach
						for (index = 0; 
								index < bulletTypes.length 
								&& Level.hitCount >= bulletTypes[index]; 
							index++); 
						effectIndex = 6 + index - 1;
					}
					// Shift binds looser than +, so this is (minX + maxX) / 2, the midpoint of the
					// level bounds.
					int centerX = Level.minX + Level.maxX >> 1; 
					int clampedX = clampToScreen(effectImages[effectIndex], centerX, 2);
					int centerY = Level.minY + Level.maxY >> 1;
					short sprite;
					configureSprite(sprite = addSprite(effectImages[effectIndex], 0, clampedX, centerY, 500, 3), 0, 0, 0, 100, 1, 0, -20, 500);
				} 
			}
		} 
	}

	
	public static final void addPoints(int points) {
		if (!paused2 || allowMove) {
			if (gameMode != 4) {
				comboTimer += points;
				coinCount += points;
			}
		}
	} 

	
	private static void resetGameStats() {
		clearStats();
	}


	private static void clearStats() {
		comboTimer = 0;
		baseBonus = 0;
		scoreBonusB = 0;
		moveCount = 0;
		pauseTimer = 0;
		fadeTimer = 0;
		blinkTimer = 0;
		endX = 0;
		endY = 0;
		pageOffset = 0;
		highlightIndex = 0;
		flagByteA = 0;
		colorA = 0x00;
		colorB = 0x00;
		colorC = 0;
		achievementBits = 0;
		stateFlags = 0;
		stateShort = 0;
		for (int i = 0; i < 11; i++) {
			cellBits[i] = 0;
		}
		lastSpawnTick = 0;
	} 
	
	private static void restartLevel() {
		computeCurrentLevel();
		resetCounters();
		boolean flag;
		// Layout flags are passed as a pair: flag bit 4 and its inverse.
		applyLayoutFlags(
				flag = hasFlag(4),
				!flag
				);
		setSelection(
				colorA,
				colorB,
				colorC
				);
	} 
	private static int getStatNibble(int cell, int nibble) {
		// Each row packs 16 four-bit fields into one long; field n sits at bits 4n..4n+3. Example:
		// nibble 10 reads bits 40..43.
		return (int) (cellBits[cell] >> (nibble << 2)) & 0xF;                			// nibble*4
	} 
	
	private static void setStatNibble(int cell, int nibble, int value) {
		// Values only ever rise: a lower or equal value leaves the field unchanged, so this
		// records a best, not a latest. Values above 15 would spill into the next field, since
		// only the old field is masked out.
		if (value > getStatNibble(cell, nibble)) {
			int shift = nibble << 2;
			long bits = cellBits[cell];
			// Clears the four target bits, then ORs in the new value shifted into place; the long
			// cast keeps shifts of 32 or more from wrapping as an int shift would.
			cellBits[cell] = bits & ~(15L << shift) | (long) value << shift;
		} 
	}
	
	private static void computeCurrentLevel() {
		// Once nibble 10 of row 9 exceeds 1, a random stage is picked instead of the next
		// unfinished one.
		if (getStatNibble(9, 10) > 1) {
			cameraX3 = randomInt(10);
			cameraY2 = randomInt(11);
			return;
		}
		// Picks the first row whose nibble 10 is at most 1, then the first column in it at most 1.
		// If every column is above 1, cameraY2 keeps its previous value.
		cameraX3 = findFreeRow();
		for (int i = 0; i < 10; i++) {
			if (getStatNibble(cameraX3, i) <= 1) {
				cameraY2 = i;
				return;
			}
		}
	} 
	
	private static int findFreeRow() {
		for (int i = 0; i < 10; i++) {
			if (getStatNibble(i, 10) <= 1) {
				return i;
			}
		}
		// Falls back to the last row when every row is past the threshold.
		return 9;
	}

	private static boolean hasFlag(int flag) {
		if ((stateFlags & flag) != 0) {
			return true;
		}
		return false;
	} 
	
	private static void setFlag(int flag, boolean on) {
		if (on) {
			stateFlags |= flag;
		} else {
			stateFlags &= ~flag;
		}
	} 
	
	private static void setAchievement(int index) {
		achievementBits |= 1L << index;
	} 
	
	public static final boolean isAchieved(int index) {
		if ((achievementBits & 1L << index) != 0L) {
			return true;
		}
		return false;
	} 
	
	private static boolean isTimedMode() {
		if (gameMode == 2) {
			return true;
		}
		return false;
	} 
	
	private static void markDone() {
		stateFlags |= 8;
	} 
	
	private static boolean isDone() {
		if ((stateFlags & 8) != 0) {
			return true;
		}
		return false;
	} 
	
	private static void initCharTable() {
		int start = 0;
		for (int i = 0; i < 256; i++) {
			charTable[i] = (byte) i;
		} 
	}
	
	private static Sprite createSprite(int frame, byte[] table) {
	    Sprite sprite;
	    (sprite = new Sprite()).load(readChunk(frame), 0);
	    sprite.charMap = table;
	    return sprite;
	  }
	  
	  
	  private static void initSprites() {
	    initCharTable();
	    sprites[0] = createSprite(130, charTable);
	    sprites[1] = createSprite(131, charTable);
	  } 
  
	private static void writeDecimal(int value, byte[] buf, int offset) {
		int pos;
		// Writes right-aligned, zero-padded digits into buf[0 .. length-1-offset]; higher digits
		// that do not fit are dropped. Example: 1234 into a 2-byte buffer gives "34".
		for (pos = buf.length - 1 - offset; pos >= 0; pos--) {
			buf[pos] = (byte) (48 + value % 10);
			value /= 10;
		} 
	}
  
	private static void stripLeadingZeros(byte[] bytes, int keep) {
		stripZeros(bytes, keep, 1);
	} 

	private static void stripZeros(byte[] bytes, int keep, int digits) {
		// Blanks leading '0' characters to 0 but stops at the first non-zero digit, and never
		// touches the last keep+digits bytes, so at least one digit remains.
		int limit = bytes.length - keep - digits;
		for (int i = 0; i < limit; i++) {
			if (bytes[i] != 48) {
				return;
			}
			bytes[i] = 0;
		} 
	} 

	private static byte[] concatBytes(byte[][] parts) {
		int total = 0;
		int i;
		for (i = 0; i < parts.length; i++) {
			total += parts[i].length;
		} 
		byte[] result = new byte[total];
		int offset = 0;
		for (i = 0; i < parts.length; i++) {
			int length = parts[i].length;
			System.arraycopy(parts[i], 0, result, offset, length);
			offset += length;
		} 
		return result;
	} 
  
	// "%i" and "%j" insert the two numbers, "%%" a literal percent sign
	private static byte[] formatMessage(byte[] format, int first, int second) {
		int len = 0;
		int pos;
		for (pos = 0; pos < format.length; pos++) {
			byte ch;
			if ((ch = format[pos]) == 37) {
				pos++;
				// A '%' as the last byte makes this read past the end of the format. Unknown
				// letters after '%' are dropped along with the '%'.
				if ((ch = format[pos]) == 37) {
					charBuffer[len++] = ch;
				} else {
					switch (ch) {
					case  105: 
						len += writeNumber(first, charBuffer, len);
						break;
					case 106: 
						len += writeNumber(second, charBuffer, len);
						break;
					} 
				} 
			} else {
				charBuffer[len++] = ch;
			} 
		} 
		// Output is built in the shared 256-byte charBuffer, so an expanded message longer than
		// that throws, and concurrent callers would overwrite each other.
		byte[] result = new byte[len];
		System.arraycopy(charBuffer, 0, result, 0, result.length);
		return result;
	} 
	
	private static int writeNumber(int value, byte[] buf, int offset) {
		int digits = 0;
		int original = value;
		// Counts digits by dividing until nothing is left, so a value of 0 yields zero digits and
		// writes nothing. Example: 305 gives 3 digits.
		for (; value % 10 != 0 || value / 10 != 0; value /= 10) {
			digits++;
		}
		int rest = original;
		// Fills digits from the rightmost position backwards. Negative values give negative
		// remainders and are not handled here.
		for (int pos = offset + digits - 1; pos >= offset; pos--) {
			buf[pos] = (byte) (48 + rest % 10);
			rest /= 10;
		} 
		return digits;
	} 
  
	private static void loadLevelTable() {
		try {
			DataInputStream stream;
			int count = (stream = openResource(183)).readInt();
	 
			int cols = 11;
			for (int i = 0; i < count; i++) {
				stream.readInt();
				levelCosts[i] = stream.readShort();
				levelHeights[i] = stream.readShort();		
				// Only the last record carries 15 layout columns; earlier ones carry 11. At most
				// 11 records fit the arrays.
				if (i == count - 1) {
					cols = 15;
				} 
				for (int j = 0; j < cols; j++) {
					layoutA[i][j] = stream.readShort();
					layoutB[i][j] = stream.readShort();
					layoutC[i][j] = stream.readShort();
				} 
			} 
		} catch (Exception exception) {
		} 
		lastCol = -1;
		lastKeyState = -1;
		bitsLeft = 0;
	}
  
	private static void selectTile() {
		bonus = 0;
		short tile;
		if (gameMode == 4) {
			tile = doorTiles[levelSlot];
			loadSpriteTable(levelSlot);
		} else if (gameMode == 3) {
			tile = -1;
		} else {
			tile = layoutA[cameraX3][cameraY2];
		} 
		scrollY = tile;
		loadLevelFile(tile);
	}
  
	private static void resetLevelState() {
		bestTime = 0;
		counterA = 0;
		cameraX = 0;
		if (gameMode == 4) {
			attemptCount = 1;
			missionStep = 0;
		} else if (gameMode == 3) {
			attemptCount = 1;
			bannerY = 0;
		} else {
			// Replaying the same stage counts as another attempt; moving to a different stage
			// resets the attempt count and the banner state.
			if (lastKeyState == cameraX3 && lastCol == cameraY2) {
				bannerY = bannerY == 2 ? 0 : (paused2 && !allowMove ? 1 : bannerY);
				attemptCount++;
			} else {
				bannerY = 0;
				attemptCount = 1;
			} 
			lastKeyState = cameraX3;
			lastCol = cameraY2;
		} 
		bestScore2 = 0;
		animFrame3 = 0;
		cursorY3 = 0;
		paused2 = false;
		if (gameMode == 2) {
			comboTimer = baseBonus;
		} else {
			comboTimer = 0;
		} 
		menuSprite2 = null;
		doubleBonus = 0;
	}
  
	private static void loadLevelFile(int offset) {
		try {
			DataInputStream stream = openResource(offset);
			loadStep = 0;
			cursorX = 1;
			readLevelHeader(stream);
			Level.clear();
			gameState = 0;
			// The header read above sets difficulty, which chooses the body format; values outside
			// 0..6 read no body at all.
			switch (difficulty) {
			case 0:
				Level.load(stream);
				break;
			case 1:
				readLevelHeader2(stream);
				break;
			case 2:
				loadLevelData(stream);
				break;
			case 3:
				restoreState(stream);
				break;
			case 4:
				loadStageData(stream);
				break;
			case 5:
				loadTrackData(stream);
				break;
			case 6:
				loadSpawnData(stream);
				break;
			} 
			// Bit 0 of the header flags turns on both level flags after the kind-specific data has
			// loaded.
			if ((levelFlags & 1) != 0) {
				Level.setFlags(true, true);
			} 
			// The same count sets the repeat value, the remaining-bit counter and the number of
			// queue bytes to read; the queue is filled from the highest index down, and counts
			// above 20 overflow bitQueue.
			int readInt = stream.readInt();
			bitRepeat = readInt;
			bitsLeft = readInt;
			int remaining = readInt;
			while (remaining-- > 0) {
				bitQueue[remaining] = stream.readByte();
			} 
			Level.prepare();
			readQueue(stream);
			if (difficulty == 1) {
				loadLevelSprites();
			}
			computeThresholds();
		} catch (Exception exception) {
		} 
	}  

	private static void scaleStats() {
		// Indices 2, 3, 6 and 7 are converted to frames; 4 and 5 are scaled by 240/1000, so 1000
		// becomes 240.
		statValues[2] = toFrames(statValues[2]);
		statValues[3] = toFrames(statValues[3]);
		statValues[4] = statValues[4] * 240 / 1000;
		statValues[5] = statValues[5] * 240 / 1000;
		statValues[6] = toFrames(statValues[6]);
		statValues[7] = toFrames(statValues[7]);
	}
	
	public static final void reloadLevel() {
		// Bank 28 is held only while the stage is re-read and released afterwards, even when the
		// read fails.
		loadBank(28);
		try {
			DataInputStream stream;
			readLevelHeader(stream = openResource(scrollY));
			if (difficulty == 0) {
				Level.load(stream);
			} else if (difficulty == 3) {
				restoreState(stream);
			} 
		} catch (Exception exception) {
		}
		unloadBank(28);
	} 
  
	private static void readLevelHeader(DataInputStream stream) {
		try {
			difficulty = stream.readByte();
			levelFlags = stream.readByte();
			optionA = stream.readShort();
			optionB = stream.readByte();
			optionC = stream.readByte();
			optionD = stream.readShort();
			optionE = stream.readByte();
			optionF = stream.readByte();
			scrollStep = stream.readShort();
			frameWidth = stream.readByte();
			mirrored = stream.readByte() != 0;
			stream.readByte();
			bonusIndex = stream.readByte();
			rowCount2 = stream.readInt();
			baseScore = toFrames(stream.readInt());
			extraG = stream.readInt();
			// The second threshold is stored relative to the first, so both end up in frames and
			// thresholdD is never below baseScore for non-negative input.
			thresholdD = baseScore + toFrames(stream.readInt());
			ammoCount = stream.readByte();
			cameraZ = stream.readByte();
			flagC = stream.readByte();
			int i;
			// keyMap and dirtyFlags start identical; all 21 bytes are always read.
			for (i = 0; i < 21; i++) {
				byte value = stream.readByte();
				keyMap[i] = value;
				dirtyFlags[i] = value;
			} 
			int count = stream.readInt();
			// Exactly ten stat slots: extra values in the stream are not read, and missing ones
			// become 0.
			for (i = 0; i < 10; i++) {
				statValues[i] = i < count ? stream.readInt() : 0;
			} 
			scaleStats();
			columnCount = statValues[9];
			edgeCount = stream.readInt();
			// Counts above 4 overflow the edge, entry and door arrays. Each record has padding
			// bytes that are read and skipped to keep the stream aligned.
			for (i = 0; i < edgeCount; i++) {
				edgeFromA[i] = stream.readShort();
				edgeToA[i] = stream.readShort();
				edgeKindA[i] = stream.readByte();
				edgeFlagA[i] = stream.readByte();
				edgeFlagB[i] = stream.readByte();
				edgeFlagC[i] = stream.readByte();
				stream.readByte();
			} 
			boardWidth = stream.readShort();
			boardHeight = stream.readShort();
			boardDepth = stream.readByte();
			gridA = stream.readByte();
			stream.readByte();
			stream.readByte();
			gridB = stream.readByte();
			entryCount = stream.readInt();
			for (i = 0; i < entryCount; i++) {
				entryX[i] = stream.readShort();
				entryY[i] = stream.readShort();
				entryA[i] = stream.readByte();
				entryB[i] = stream.readByte();
				stream.readByte(); 
				stream.readByte();
				entryC[i] = stream.readByte();
			} 
			doorCount = stream.readInt();
			for (i = 0; i < doorCount; i++) {
				doorX[i] = stream.readShort();
				doorY[i] = stream.readShort();
				doorKindA[i] = stream.readByte();
				doorKindB[i] = stream.readByte();
				stream.readByte(); 
				stream.readByte();
				doorKindC[i] = stream.readByte();
			} 
		} catch (Exception exception) {
		} 
	} 

}
