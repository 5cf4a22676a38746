package BUBA;

import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.sensor.DataListener;
import SellaNia.GloftGLMH;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.sensor.ChannelInfo;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorInfo;
import javax.microedition.sensor.SensorManager;

public final class GameCanvas extends Canvas implements Runnable, DataListener {

	static public GameCanvas instance;
	static public GameScreen engine;
	static public Thread gameThread;

	static public byte[][][]	fileEntries;
	static public int[]			resourceEntries;
	static public byte[]		resourceFiles;

	static public String eventLog = "";

	static public Graphics graphics;
	static public Image backgroundImage;
	static public Graphics backBuffer;
	static public int bufferKind;

	// top of the screen stack
	static public int screenTop;
	static byte[] readBuffer = new byte[2048];
	static public int frameCounter;
	static public int framePressed;
	static public long lastFrameTime = 0;
	static public boolean running = true;
	static public boolean paintedSinceHide = true;

	// seed of the pseudo random generator
	static public int randomSeed;

	static public int keysReleased;
	static public int[] savedLevels;

	static public int redrawFrames;
	// screen stack; the high bit marks a screen that has been set up
	static public int[] screenStack;
	static public int screenTicks;

	static public int frameHeld;
	static public int keysHeld;
	static public int keysPressed;
	static public int queuedEvents;
	static int[] eventQueue = new int[20];

	static byte[] enemyPoint = new byte[4];
	static int[] sensorData = new int[4];

	static short[][] rowTextIds = new short[2][16];

	static Image[] effectImages = new Image[18];

	int idleTicks = 0;

	static public int level;

	static public long achievementBits;
	static public int unlockBits;

	static public Sprite[] sprites = new Sprite[3];
	static public boolean paused;
	static public byte bannerAlpha;
	static public byte[] saveBuffer;
	static public byte[] bottomBanner;

	static public boolean needsRedraw;
	static public boolean soundOn;
	static public boolean rightChosen = true;
	static public boolean vibrateOn = true;
	static public boolean hintsOn;
	static public boolean bufferedDraw;
	static public boolean lightsEnabled = true;

	// quarter-wave sine table and arctangent table
	static public int[] sineTable;
	static public byte[] arcTable;

	static public int stepsDone;
	static public int menuCursor;
	static public int menuOffset;
	static public int menuSize;
	static public int menuTop;
	static public int scrollPos;
	static public int scrollMax;
	static public int scrollStep;
	static public int score;
	static public int messageImageId;
	static public int gameMode;
	static public int hitDamage;
	static public int bufferFillColor;
	static public int stageIndex;
	static public int worldIndex;
	static public int playerX;
	static public int playerY;
	static public int playerDir;
	static public Sprite groupSprite;
	static public int cameraLeft;
	static public int cameraTop;
	static public int viewWidth;
	static public int viewHeight;
	static public int moveCount;
	static public int timeLeft;
	static public int timeLimit;
	static public int quickShots;
	static public int bonusScore;
	
	static public int itemIndex;
	static public int shownScore;
	static public short[] levelTable;
	static public int enemyIndex;
	static public int spawnTimer;
	static public int spawnDelay;
	static public int hitCount;
	static public int hitTimer;
	static public int shakeTimer;
	static public int shakeAmount;
	static public int fadeLevel;
	static public int fadeStep;
	static public int fadeTarget;
	static public int flashTimer;
	static public int flashColor;
	static public AnimTask currentTask;
	static public int popupTimer;
	static public int popupType;
	static public int popupValue;
	static public int starCount;
	static public int starTotal;
	static public int levelCount;
	static public int unlockedLevels;
	static public int selectedLevel;
	static public int selectedWorld = 11;
	static public int pageIndex;
	static public int pageCount;
	static public int pageOffset;
	static public int savedMenuRow;
	static public int resumeTicks;
	static public int sensorValue;
	static public int shakeFrames;
	static public int bufferSize;

	static AnimTask[] activeTasks = new AnimTask[60];
	static public int activeCount;

	/**
	 * Reads the resource index and the sine/arctangent tables, picks the text file of the
	 * launcher's language and pushes the boot screen (0), whose enter action loads the texts.
	 */
	public GameCanvas() {
		instance = this;
		setFullScreenMode(true);
		// screen stack and the level saved under each screen
		screenStack = new int[10];
		savedLevels = new int[11];
		screenTop = -1;
		loadIndex();
		loadTables();
		// the world/level table (names, level resources) and the combo/help labels
		loadLevelTable();
		loadSpriteData();
		// the world map and level select read table 183 and the combo effects table 123 under
		// these names
		worldNames = worldNameTable;
		worldTitles = worldTitleTable;
		levelTextIds = levelTextTable;
		levelIcons = levelIconTable;
		bulletTypes = sectionData;
		// tables no resource holds, in their plainest form: the symbol of each of the 21 colour
		// weights, no event that picks the next symbol, the level music of each world, the combo
		// texts (one per bulletTypes entry), the result effects (frame after resultEffectsStart, x, y) and
		// the world map's links (up, down, right, left of each world from 1; the worlds form a row)
		answerTable = new short[21];
		candidateIds = new short[0];
		candidateSymbols = new short[0];
		enemyTypes = new short[] {198, 199, 200, 201, 202, 203, 204, 205, 206, 207};
		imageIds = new short[] {4100, 4101, 4102, 4103, 4104, 4105};
		resultEffects = new short[180];
		worldLinks = new byte[48];
		for (int i = 0; i < 180; i++) {
			if (i < 21) {
				answerTable[i] = (short) i;
			}
			resultEffects[i] = (short) (i % 3 == 0 ? i / 3 : 40 + i % 160);
			if (i < 12) {
				worldLinks[i << 2] = -1;
				worldLinks[(i << 2) + 1] = -1;
				worldLinks[(i << 2) + 2] = (byte) (i < 11 ? i + 1 : -1);
				worldLinks[(i << 2) + 3] = (byte) (i > 1 ? i - 1 : -1);
			}
		}
		// data file 0 holds the BR texts, file 1 the SP texts
		textLanguage = GloftGLMH.languageIndex;
		// the sound question (2) is still to be asked; it clears this when answered
		soundQuestionPending = true;
		pushScreen(0);
	}


	public final synchronized void showNotify() {
		eventLog += "s";
		GameScreen.eventLog += "s";
		if (resumeOnShow) {
			try {
				SoundServer.playOnce(SoundServer.lastResource);
			}
			catch (Exception e) {
			}
			resumeOnShow = true;
		} else
			resumeOnShow = false;

		handleAction(screenTop, 7);
	}
	static boolean resumeOnShow = false;
	/**
	 * paintedSinceHide is a guard so repeated hide calls run only once until the next paint
	 * sets it again.
	 */
	public final void hideNotify() {
		if (!paintedSinceHide)
			return;
		paintedSinceHide = false;
		GameScreen.eventLog += "h";
		System.currentTimeMillis();
		SoundServer.nowTime = System.currentTimeMillis();
		if (SoundServer.isSoundPlaying()) {
			// Only these sound resources are remembered for resuming when the canvas is shown
			// again.
			resumeOnShow = SoundServer.lastResource == 186
					| SoundServer.lastResource == 190
					| (SoundServer.lastResource >= 198
						& SoundServer.lastResource <= 207)
					| SoundServer.lastResource == 187
					| SoundServer.lastResource == 188;
		} else {
			resumeOnShow = false;
		}
		SoundServer.stopAll();

		// Releases one sound slot, never going below zero.
		SoundServer.nextSlot--;
		if (SoundServer.nextSlot < 0)
			SoundServer.nextSlot = 0;

		eventLog += "h";

		handleAction(screenTop, 6);
	}

	public final void run() {
		initSensor();
		lastFrameTime = System.currentTimeMillis();
		// The loop ends when gameThread is cleared; frames repaint no sooner than every 76 ms, and
		// every 21st pass runs a garbage collection.
		while (gameThread != null) {
			Thread.yield();
			if (idleTicks == 20) {
				System.gc();
				idleTicks = 0;
			}
			else {
				idleTicks++;
			}

			if (running) {
				pauseTimer();
			}
			else if (System.currentTimeMillis() - lastFrameTime >= 76) {
				repaint();
				serviceRepaints();
			}
		}
		engine.destroy();
	}

	/**
	 * Key state is latched per frame: held and pressed masks are copied before the pressed mask is
	 * cleared.
	 */
	public final void paint(Graphics canvasGraphics) {
		if (lightsEnabled){
			DeviceControl.setLights(0, 100);
		}
		lastFrameTime = System.currentTimeMillis();
		// The sensor's thread presses keys too, so the masks change under this lock only.
		synchronized (GameCanvas.class) {
			framePressed = keysPressed;
			frameHeld = keysHeld;
			keysPressed = 0;
			keysReleased = 0;
		}
		// Graphics is null during the update action so screens cannot draw then; it is set only
		// for the draw action.
		graphics = null;
		handleAction(screenTop, 2);
		graphics = canvasGraphics;
		handleAction(screenTop, 3);
		if (paused) {
			drawBanners();
		}

		paintedSinceHide = true;

		frameCounter++;
	}
	private static void drawBanners() {
		graphics.setClip(0, 310, 240, 10);
		if (saveBuffer != null) {
			sprites[0].currentPalette = bannerAlpha;

			sprites[0].drawText(graphics, saveBuffer, 0, 0, 36);
		}
		if (bottomBanner != null) {
			sprites[0].currentPalette = (bannerAlpha);

			sprites[0].drawText(graphics, bottomBanner, 0, 0, 40);
		}
		paused = false;
	}

	/**
	 * Before covering the current top, its set-up bit is cleared and action 4 sent so it can
	 * release its state; the caller's level is saved in the new screen's slot so popScreen can
	 * restore it.
	 */
	private static void pushScreen(int screen) {
		if (screenTop >= 0 && (screenStack[screenTop] & 0x80000000) != 0) {
			screenStack[screenTop] &= 0x7FFFFFFF;
			handleAction(screenTop, 4);
		}
		screenStack[++screenTop] = screen;
		savedLevels[screenTop] = level;
		handleAction(screenTop, 0);
	}

	/**
	 * Sends action 4 if the screen was set up, then action 1, and only then clears the slot and
	 * restores the saved level.
	 */
	private static void popScreen() {
		if ((screenStack[screenTop] & 0x80000000) != 0) {
			screenStack[screenTop] &= 0x7FFFFFFF;
			handleAction(screenTop, 4);
		}
		handleAction(screenTop, 1);
		screenStack[screenTop--] = -1;
		level = savedLevels[screenTop + 1];
	}

	/**
	 * Always replaces the top screen; clearAll also unwinds the whole stack down to empty before
	 * pushing.
	 */
	private static void switchScreen(int screen, boolean clearAll) {
		if (screenTop >= 0) {
			popScreen();
		}
		if (clearAll) {
			while (screenTop >= 0) {
				popScreen();
			}
		}
		pushScreen(screen);
	}

	private static void handleSoftKey(int key) {
		switchScreen(key, false);
		if (key == 10) {
			if (!backPressed) {
				backPressed = true;
			} else {
				startSound(186, false);
			}
		}
	}

	static public boolean backPressed = false;

	/**
	 * Actions 0 and 1 only flag a redraw; action 3 does nothing until action 2 has marked the top
	 * screen set up, and the first action 2 runs set-up (action 5) once before the per-frame work.
	 */
	public static final void handleAction(int screen, int action) {
		if (action == 0) {
			needsRedraw = true;
		} else if (action == 1) {
			needsRedraw = true;
		} else {
			if (action == 3 && 0 == (screenStack[screenTop] & 0x80000000)) {
				return;
			}
			if (action == 5) {
				if ((screenStack[screenTop] & 0x7FFFFFFF) != 9)
					clearKeys();
			} else if (action == 2) {
				if ((screenStack[screenTop] & 0x80000000) == 0) {
					screenStack[screenTop] |= 0x80000000;
					screenTicks = 0;
					handleAction(screen, 5);
				}
				processPendingEvents();
			}
		}

		dispatchState(screen, action);

		if (action == 2) {
			screenTicks++;
		}

		if (action == 6) {
			stopSound();
		}

		if (action == 7) {
			clearKeys();
			needsRedraw = true;
			redrawFrames = 1;
			GameScreen.eventLog += "R";

			if (resumeOnShow){
				SoundServer.playLoop(SoundServer.lastResource, 0);
				GameScreen.eventLog += "M";
			}
		}

		if (action == 3) {
			flushDisplay();

			// The redrawFrames counter allows a fixed number of extra draws after a redraw request; at
			// zero drawing stops flagging redraws.
			if (redrawFrames == 0) {
				needsRedraw = false;
				return;
			}
			redrawFrames--;
		}
	}

	private static void dispatchState(int screen, int action) {
		// A negative stack index falls back to slot 0 so the lookup never reads screenStack[-1].
		if (screen < 0) {
			screen = 0;
		}
		switch (screenStack[screen] & 0x7FFFFFFF) {
		case 0:
			handleBootState(action);
			break;
		case 1:
			handleLoadState(action);
			break;
		case 2:
			runSoundQuestion(action);
			break;
		case 3:
			break;
		case 4:
			runLogoStep(action);
			break;
		case 5:
			onScreen5(action);
			break;
		case 6:
			runLevelLoader(action);
			break;
		case 7:
			runLevelIntro(screen, action);
			break;
		case 8:
			runLevelEnd(action);
			break;
		case 9:
			runGameState(screen, action);
			break;
		case 10:
			runMainMenu(screen, action);
			break;
		case 11:
			onScreen11(action);
			break;
		case 12:
			onScreen12(screen, action);
			break;
		case 13:
			runAfterLogo(action);
			break;
		case 14:
			break;
		case 15:
			onScreen15(action);
			break;
		case 16:
			onScreen16(action);
			break;
		case 17:
			onScreen17(action);
			break;
		case 18:
			runOptionsMenu(screen, action);
			break;
		case 19:
			runOptionsScene(action);
			break;
		case 20:
			runColumnScene(action);
			break;
		case 21:
			runPauseMenu(screen, action);
			break;
		case 22:
			runMessageScene(action);
			break;
		case 23:
			onScreen23(action);
			break;
		case 24:
			runHelpScene(action);
			break;
		case 25:
			enterMode(screen, action);
			break;
		case 26:
			runChoicePopup(screen, action);
			break;
		case 27:
			handleResultEvent(action);
			break;
		case 28:
			handleListEvent(action);
			break;
		case 29:
			updateTextScreen(screen, action);
			break;
		case 31:
			onScreen31(action);
			break;
		case 32:
			onScreen32(action);
			break;
		case 33:
			updateWorldMap(screen, action);
			break;
		case 34:
			updateLevelSelect(action);
			break;
		case 35:
			runResultSlots(action);
			break;
		case 36:
			runWorldBadges(action);
			break;
		case 37:
			runCredits(screen, action);
			break;
		case 38:
			runAchievementList(action);
			break;
		case 41:
			runExitQuestion(action);
			break;
		case 42:
			drawOverlay(action);
			break;
		case 43:
			handleAccelState(action);
			break;
		default:
			break;
		}
	}

	private static void loadTables() {
		DataInputStream resourceStream = openResource(108);
		sineTable = readIntArray(resourceStream);
		arcTable = readByteArray(resourceStream);
	}

	// angles run from 0 to 1023 for a full turn
	public static final int sinLookup(int angle) {
		int index;
		// Index is the angle reduced to one turn; sineTable covers only the first quarter
		// (0..255), so the other quarters mirror the index or negate the value. Example: angle 300
		// reads sineTable[211], angle 600 reads -sineTable[88].
		if ((index = angle & 1023) < 256) {
			return sineTable[index];
		}
		if (index < 512) {
			return sineTable[255 - (index & 255)];
		}
		if (index < 768) {
			return -sineTable[index & 255];
		}
		return -sineTable[255 - (index & 255)];
	}

	public static final int cosLookup(int angle) {
		// Cosine is sine shifted by a quarter turn of 256 units.
		return sinLookup(angle + 256);
	}

	/**
	 * Returns an angle on the same 0..1023 scale; the ratio of the smaller to the larger magnitude
	 * is scaled to 0..255 so arcTable only needs one octant. Example: x=10, y=20 gives index 127.
	 */
	public static final int atan2Lookup(int x, int y) {
		int ratio;
		// With y zero the result is 256 for x at or above zero, 768 otherwise, so (0,0) yields 256
		// and no division by zero happens.
		if (y == 0) {
			if (x >= 0) {
				return 256;
			}
			return 768;
		}
		if (y > 0) {
			if (x >= 0) {
				if (y >= x) {
					ratio = (255 * x) / y;
					return arcTable[ratio];
				}
				ratio = (255 * y) / x;
				return 256 - arcTable[ratio];
			}
			int negX = -x;
			if (y >= negX) {
				ratio = (255 * negX) / y;
				return 1024 - arcTable[ratio];
			}
			ratio = (255 * y) / negX;
			return 768 + arcTable[ratio];
		}
		int negY = -y;
		if (x >= 0) {
			if (negY >= x) {
				ratio = (255 * x) / negY;
				return 512 - arcTable[ratio];
			}
			ratio = (255 * negY) / x;
			return 256 + arcTable[ratio];
		}
		int negX = -x;
		if (negY >= negX) {
			ratio = (255 * negX) / negY;
			return 512 + arcTable[ratio];
		}
		ratio = (255 * negY) / negX;
		return 768 - arcTable[ratio];
	}

	private static void processPendingEvents() {
		if (consumeEvent(9)) {
			clearStats();
		}
		if (consumeEvent(10)) {

			int col;
			int row;
			int cols = 11;
			for (row = 0; row < 11; row++) {
				if (row == 10) {
					cols = 15;
				}
				for (col = 0; col < cols; col++) {
				setStatNibble(row, col, 2);
				}
			}

		}
		if (consumeEvent(60)) {
			int col;
			int row;
			int cols = 11;
			for (row = 0; row < 11; row++) {
				if (row == 10) {
					cols = 15;
				}
				for (col = 0; col < cols; col++) {
				setStatNibble(row, col, 2);
				}
			}
			achievementBits = -1L;
			unlockBits = -1;

		}

		handleInputKeys();
	}

	private static void initGame() {
		updateHero();
		updateGameplay();
		updateBoardScroll();
		updateRowDrop();
		updateMission();
		updateEnemies();
		updateHudUnits();
		LevelView.moveCells();
		LevelView.placeGroupedCells();
		updateTransition();
		spawnEffect();
		updateRotors();
		updateScoreBar();
		updateAll();
		updateSpawns();
		updateCountdown();
	}

	private static void flushDisplay() {
		restoreClip();
	}

	private static void fillArea(int x, int y, int width, int height, boolean useLevel) {
		if (bufferedDraw) {
			restoreClip();
			graphics.setColor(bufferFillColor);
			graphics.fillRect(x, y, width, height);
		} else {
			setClipRect(x, y, width, height);
		}
		if (useLevel) {
			LevelView.redrawArea(x, y, width, height);
		}
	}

	private static void queueEvent(int event) {
		addEvent(event);
	}

	private static DataInputStream openResource(int resourceId) {
		DataInputStream stream;

		// resourceFiles picks the data file for a resource and resourceEntries its position inside
		// that file.
		byte file = resourceFiles[resourceId];
		int entry = resourceEntries[resourceId];

		int readSize = 0;
		byte[] buffer = readBuffer;

		// Without the cached file entries the chunk is read from the stream; each chunk is prefixed by
		// its length, so earlier chunks are skipped by reading and skipping those lengths.
		if (fileEntries[file] == null) {
			stream = openDataFile(file);
			try {
				stream.readInt();
				// skip the chunks before the wanted one
				while (--entry >= 0) {
					stream.skip(stream.readInt());
				}
				readSize = stream.readInt();
				// The shared 2048-byte buffer is reused for small chunks, so a returned stream
				// over it is only valid until the next openResource call.
				if (readSize > 2048) {
					buffer = new byte[readSize];
				}
				stream.readFully(buffer, 0, readSize);
				stream.close();
			} catch (Exception e) {
			}
		} else {
			buffer = fileEntries[file][entry];
			readSize = buffer.length;
		}
		bufferSize = readSize;
		return new DataInputStream(new ByteArrayInputStream(buffer));
	}

	// linear congruential generator
	public static int randomInt(int bound) {
		if (bound == 0) {
			return 0;
		}
		// The seed is updated on every call, so any extra call shifts all later values.
		randomSeed = 1664525 * randomSeed + 1013904223;
		// The unsigned shift keeps the result non-negative before the modulo; a negative bound
		// still yields values from 0 up to but not including |bound|.
		return ((randomSeed >>> 16) % bound);
	}

	public static int randomRange(int min, int max) {
		// Result lies from min up to but not including max; equal bounds return min.
		return randomInt(max - min) + min;
	}

	private static void drawBackground(int layer) {
		if (backgroundImage == null) {
			backgroundImage = ImageLoader.createBlankImage(240, 320);
			backBuffer = backgroundImage.getGraphics();
			bufferKind = -1;
		}
		// The back buffer is redrawn only when the requested layer differs from the one already in
		// it.
		if (bufferKind != layer) {
			backBuffer.setClip(0, 0, 240, 320);
			switch (layer) {
			case 0:
			case 1:
				backBuffer.setColor(layer == 0 ? -16777216 : 0);
				backBuffer.fillRect(0, 0, 240, 320);
				break;
			case 5:
			case 2:
			case 6:
				break;
			case 4:
				drawCachedImage(146, backBuffer, 0, 0, 120, 160);
				break;
			case 3:
				if (logoImage == null) {
					try {
						logoImage = ImageLoader.loadImage("/bg_splash.png");
					} catch (Exception e) {
					}
				}
				if (logoImage != null) {
					backBuffer.drawImage(logoImage, 0, 0, 20);
				}
				break;
			}
			bufferKind = layer;
		}
	}

	static public Image logoImage = null;
	private static void drawBuffer() {
		if (backgroundImage != null) {
			graphics.drawImage(backgroundImage, 0, 0, 0);
		}
	}

	/**
	 * Walks all 32 bits; the loop ends when the bit shifts out to zero.
	 */
	private static int countBits(int value) {
		int count = 0;
		for (int bit = 1; bit != 0; bit <<= 1) {
			if ((value & bit) != 0) {
				count++;
			}
		}
		return count;
	}

	// position of the n-th set bit, counting around the word
	private static int findBit(int mask, int n) {
		if (mask == 0 || n < 1) {
			return -1;
		}
		int pos = 0;
		// Scans upward and wraps at 32, stopping at the n-th set bit; the guard against a zero
		// mask keeps this loop from running forever. Example: mask 0b1010, n 2 gives 3.
		for (; (mask & (1 << pos)) == 0 || --n != 0; pos++, pos %= 32) {
		}
		return pos;
	}

	/**
	 * Converts milliseconds to frames at 13 per second, rounding down; example: 1000 ms gives 13.
	 */
	private static int toFrames(int ms) {
		return (ms * 13) / 1000;
	}

	/**
	 * Copies up to the target length, padding with zeros when the source is shorter.
	 */
	private static void copyBytes(byte[] source, byte[] target) {
		for (int i = 0; i < target.length; i++) {
			target[i] = (i < source.length ? source[i] : (byte) 0);
		}
	}

	static public final void setPointerHeld(boolean held) {
		needsRedraw |= (soundOn && !held);
		soundOn = held;
	}

	private static void resetLevel() {
		LevelView.release();
		evictImage(166);
		groupSprite = null;
		releaseHero();

		releaseScrollImages();

		releaseLevelData();

		clearPopup();

		releaseHudImages();
		if (gameMode == 3)
			effectImages[5] = null;
		shakeFrames = 0;
	}

	static private void clearEvents() {
		queuedEvents = 0;
	}

	// bit 0x100 allows duplicates, bit 0x200 keeps the event when consumed
	static public final void addEvent(int event) {
		if (queuedEvents >= 20) {
			return;
		}
		if ((event & 0xFF) == 0) {
			return;
		}
		if ((event & 256) == 0 && hasEvent(event)) {
			return;
		}
		eventQueue[queuedEvents] = event;
		queuedEvents++;
	}

	private static boolean hasEvent(int event) {
		if (indexOfEvent(event) >= 0) {
			return true;
		}
		return false;
	}

	static public final boolean consumeEvent(int event) {

		int index;
		if ((index = indexOfEvent(event)) == -1) {
			return false;
		}
		// A kept event stays in the buffer, so every later consumeEvent for it also returns true.
		if ((eventQueue[index] & 512) == 0) {
			removeEvent(index);
		}
		return true;
	}

	private static int findEventIndex(short[] events, int num) {

		for (int i = 0; i < num; i++) {
			if (consumeEvent(events[i])) {
				return i;
			}
		}
		return -1;
	}

	private static void consumeAllEvents(int event) {

		while (consumeEvent(event)) {
		}
	}

	private static int indexOfEvent(int event) {
		int key = event & 255;
		for (int i = 0; i < queuedEvents; i++) {
			if ((eventQueue[i] & 255) == key) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Shifts later entries down so the queue stays packed in arrival order.
	 */
	private static void removeEvent(int index) {
		queuedEvents--;
		for (; index < queuedEvents; index++) {
			eventQueue[index] = eventQueue[index + 1];
		}
	}

	private static void initUnits() {
		for (int i = 0; i < 60; i++) {
			activeTasks[i] = new AnimTask();
		}
		activeCount = 0;
	}

	private static void clearUnits() {
		for (int i = 0; i < 60; i++) {
			activeTasks[i].sprite = null;
		}
		activeCount = 0;
	}

	private static void markUnits() {
		for (int i = 0; i < 60; i++) {
			if ((activeTasks[i].flags & 64) == 0) {
				activeTasks[i].flags |= 8;
			}
		}
	}

	/**
	 * Units come from a fixed pool of 60 in order; returns null when the pool is full.
	 */
	static public final AnimTask createUnit(Sprite sprite, int palette, int x, int y, int anim, int layer, int state, boolean flag,
			boolean hidden, int nextAnim, int nextState, int endEvent) {
		if (activeCount >= 60) {
			return null;
		}
		AnimTask unit = activeTasks[activeCount];
		activeCount++;
		unit.drawnX = 0;
		unit.drawnY = 0;
		unit.drawnLeft = 0;
		unit.drawnTop = 0;
		unit.drawnWidth = 0;
		unit.drawnHeight = 0;
		unit.frameEventA = 0;
		unit.frameEventB = 0;
		unit.flags = 0;
		initUnit(unit, sprite, palette, x, y, anim, layer, state, flag, hidden, nextAnim, nextState, endEvent);
		return unit;
	}

	public static final AnimTask createUnitSimple(Sprite sprite, int palette, int x, int y, int anim, int layer, int state, boolean flag) {
		return createUnit(sprite, palette, x, y, anim, layer, state, flag, false, -1, -1, 0);
	}

	private static void initUnit(AnimTask unit, Sprite sprite, int palette, int x, int y, int anim, int layer, int state, boolean flag,
			boolean hidden, int nextAnim, int nextState, int endEvent) {
		if (unit == null) {
			return;
		}
		unit.sprite = sprite;
		unit.palette = (byte) palette;
		unit.posX = (short) x;
		unit.posY = (short) y;
		setUnitTile(unit, anim, 0);
		unit.layer = (byte) layer;
		unit.state = (byte) state;
		unit.flags |= (flag ? 1 : 0);
		unit.flags |= (hidden ? 2 : 0);
		// Bit 64 marks a unit visible (only visible units are painted); markUnits sets bit 8 on the others.
		unit.flags |= 64;
		unit.nextAnim = (byte) nextAnim;
		unit.nextState = (byte) nextState;
		unit.endEvent = (short) endEvent;
	}

	private static void setUnitFrame(AnimTask unit, int anim, int state) {
		setUnitFrameForced(unit, anim, state, true);
	}

	private static void setUnitFrameForced(AnimTask unit, int anim, int state, boolean force) {
		if (unit == null) {
			return;
		}
		if (force || unit.anim != anim) {
			setUnitTile(unit, anim, 0);
		}
		unit.state = (byte) state;
		unit.nextAnim = (byte) -1;
		unit.nextState = (byte) 0;
		unit.endEvent = (short) 0;
	}

	private static boolean changeUnitState(AnimTask unit, int anim) {
		if (unit == null) {
			return false;
		}
		if (unit.anim != anim && unit.state == 2) {
			setUnitTile(unit, anim, 0);
			unit.nextAnim = (byte) -1;
			unit.nextState = (byte) 0;
			unit.endEvent = (short) 0;
			return true;
		}
		return false;
	}

	private static void setUnitVisible(AnimTask unit, boolean visible) {
		if (unit == null) {
			return;
		}
		if (visible) {
			unit.flags |= 64;
		} else {
			// -65 clears only bit 64.
			unit.flags &= -65;
		}
		unit.flags |= 32;
	}

	private static void setUnitTimer(AnimTask unit, int t) {
		if (unit == null) {
			return;
		}
		unit.endEvent = (short) t;
	}

	private static void setUnitSpeed(AnimTask unit, int nextAnim, int nextState) {
		if (unit == null) {
			return;
		}
		unit.nextAnim = (byte) nextAnim;
		unit.nextState = (byte) nextState;
	}

	private static void setUnitCooldown(AnimTask unit, int cd) {
		if (unit == null) {
			return;
		}
		unit.frameEventA = (short) cd;
	}

	private static void resetUnitState(AnimTask unit, int anim, int state, boolean flag, int nextAnim, int nextState, int endEvent) {
		if (unit == null) {
			return;
		}
		setUnitTile(unit, anim, 0);
		unit.state = (byte) state;
		unit.flags |= (flag ? 1 : 0);
		unit.nextAnim = (byte) nextAnim;
		unit.nextState = (byte) nextState;
		unit.endEvent = (short) endEvent;
		// -5 clears bit 4, the static mark set by markUnitStatic.
		unit.flags &= -5;
	}

	/**
	 * Refreshes frameTicks from the sprite's frame info and sets bit 32 to mark the tile changed.
	 */
	private static void setUnitTile(AnimTask unit, int anim, int frame) {
		if (unit == null) {
			return;
		}
		unit.anim = (byte) anim;
		unit.aframe = (byte) frame;
		unit.frameTicks = 0;
		if (unit.sprite != null) {
			unit.frameTicks = (byte) unit.sprite.frameDuration(anim, frame);
		}
		unit.flags |= 32;
	}

	private static void markUnitDirty(AnimTask unit) {
		if (unit == null) {
			return;
		}
		unit.flags |= 8;
	}

	private static void markUnitStatic(AnimTask unit) {
		if (unit == null) {
			return;
		}
		unit.flags |= 4;
	}

	private static void setUnitPosition(AnimTask unit, int x, int y) {
		if (unit == null) {
			return;
		}
		unit.posX = (short) x;
		unit.posY = (short) y;
	}



    public static Thread thread;
    
    public static boolean firstFrame = true;

    public static int gameState;
    public static int[] stateValues;
    public static int nextState;
    public static byte[][][] levelData;
    public static int[] highScores;
    public static int menuSelection;
    public static int levelNumber;
    public static byte language;
    public static byte[] saveData;
    public static int pressedKey;
    public static int heldKeys;

    public static int comboCount;
    public static int levelKind;
    public static int stageNumber;
    
    public static boolean vibrationEnabled;
    public static int shooterX;
    public static int shooterY;
    public static int aimStep;
    
    public static boolean rightAltSheet;
    public static boolean levelCleared;
    public static boolean hintVisible;
    public static int expiredCellCount;
    public static int releasedGroupCount;

    static int[] gridCoords = new int[4];
    public static int playSpan;
    public static int quarterDepth;
    public static int halfDepth;
    public static int threeQuarterDepth;
    public static int nineTenthsDepth;
    public static int playTop;
    
    public static int orderCounter;
    public static int groupPalette;
    static CellGroup[] enemyGroups = new CellGroup[5];
    public static final int LONG_DELAY = toFrames(6000);
    static int[] itemCounts = new int[10];
    static AnimTask[] blockers = new AnimTask[5];
    public static boolean pushedLeft;
    public static boolean pushedRight;
    private SensorConnection sensorConnection;

    private static void nudgeAnimation(AnimTask task, int dx, int dy) {
        if (task == null) {
            return;
        }
        task.posX += (short)dx;
        task.posY += (short)dy;
    }

    private static void setUnitPalette(AnimTask task, int palette) {
        if (task == null) {
            return;
        }
        task.palette = (byte)palette;
    }

    /**
     * Swap-remove: the last live task takes the slot, so callers must not advance index after a
     * removal. The removed task is parked past activeCount with its sprite cleared.
     */
    private static void removeTask(int index) {
        if (activeCount > 0) {
            AnimTask temp;
            --activeCount;
            temp = activeTasks[index];
            activeTasks[index] = activeTasks[activeCount];
            activeTasks[activeCount] = temp;
            temp.sprite = null;
        }
    }

    // flags: 4 = held on last frame, 8 = finished, 0x10 = to be removed, 0x20 = frame changed
    private static void updateAnimation(AnimTask task) {
        if (task == null) {
            return;
        }
        AnimTask t = task;
        if ((task.flags & 4) != 0) {
            return;
        }
        boolean finished = (t.flags & 8) != 0;
        if (finished) {
            t.flags |= 0x10;
        }
        Sprite sprite = t.sprite;
        if (sprite == null || finished) {
            return;
        }
        int step = 1;
        // step is 1, so exactly one frame tick is processed per call.
        while (step > 0) {
            // frameTicks counts frames left for the current sub-frame; the sub-frame advances only
            // when it reaches zero.
            if (--t.frameTicks <= 0) {
                int subFrame = t.aframe + 1;
                byte anim = t.anim;
                int totalFrames = sprite.frameCountOf(anim);
                t.flags |= 0x20;
                if (subFrame >= totalFrames) {
                    // At the end of the animation, state 1 chains to the queued follow-up
                    // animation (nextAnim) or else finishes, state 2 loops, and state 3 holds on
                    // the last frame.
                    switch (t.state) {
                        case 1: {
                            if (t.nextAnim != -1) {
                                t.anim = t.nextAnim;
                                t.state = t.nextState;
                                t.nextAnim = -1;
                                subFrame = 0;
                                byte frameSpeed = (byte)sprite.frameDuration(t.anim, 0);
                                t.frameTicks = frameSpeed;
                            } else {
                                t.flags |= 8;
                                queueEvent(t.endEvent);
                            }
                            break;
                        }
                        case 2: {
                            subFrame = 0;
                            byte frameSpeed = (byte)sprite.frameDuration(anim, 0);
                            t.frameTicks = frameSpeed;
                            queueEvent(t.endEvent);
                            break;
                        }
                        case 3: {
                            subFrame = totalFrames - 1;
                            byte frameSpeed = (byte)sprite.frameDuration(anim, subFrame);
                            t.frameTicks = frameSpeed;
                            t.flags |= 4;
                            queueEvent(t.endEvent);
                            break;
                        }
                    }
                    t.aframe = (byte)subFrame;
                } else {
                    // The frame table has 5 bytes per frame; the fifth holds event bits, where
                    // 0x10 fires frameEventA and 0x20 fires frameEventB.
                    byte frameCode = sprite.frameData[(sprite.frameOffsets[anim] + subFrame) * 5 + 4];
                    if ((frameCode & 0x10) != 0) {
                        queueEvent(t.frameEventA);
                    }
                    if ((frameCode & 0x20) != 0) {
                        queueEvent(t.frameEventB);
                    }
                    t.aframe = (byte)subFrame;
                    byte frameSpeed = (byte)sprite.frameDuration(anim, subFrame);
                    t.frameTicks = frameSpeed;
                }
            }
            if (--step > 0 && (t.flags & 0xC) != 0) {
                step = 0;
            }
        }
    }

    private static void updateAll() {
        refreshLayer(-1);
    }

    private static void refreshLayer(int layer) {
        int i = 0;
        // Tasks marked for removal are dropped before updating, so a task that finished this frame
        // is drawn once more before it goes away.
        while (i < activeCount) {
            AnimTask t = activeTasks[i];
            if ((t.flags & 0x10) != 0) {
                removeTask(i);
            } else {
                ++i;
            }
        }
        for (i = 0; i < activeCount; ++i) {
            AnimTask t = activeTasks[i];
            if (layer != -1 && layer != t.layer) continue;
            updateAnimation(t);
        }
    }

    private static void flushAll() {
        flushTasks(-1);
    }

    private static void flushTasks(int layer) {
        for (int i = 0; i < activeCount; ++i) {
            AnimTask t = activeTasks[i];
            if (layer != -1 && layer != t.layer) continue;
            short width;
            if ((t.flags & 1) != 0 && (width = t.drawnWidth) > 0) {
                short centerX = t.drawnLeft;
                short centerY = t.drawnTop;
                byte flags = t.flags;
                // The old rectangle is redrawn when the frame changed, the task moved since it was
                // last painted (drawnX and drawnY hold the last drawn position), or it just finished.
                if ((flags & 0x20) != 0 || t.posY != t.drawnY || t.posX != t.drawnX || (flags & 8) != 0) {
                    fillArea(centerX, centerY, width, t.drawnHeight, (t.flags & 2) != 0);
                }
            }
            // The frame-changed flag is cleared for every task here, even those not on this layer.
            t.flags &= ~0x20;
        }
    }

    private static void refreshLayerOnce(int layer) {
        computeSpriteBounds(layer, true);
    }

    private static void computeSpriteBounds(int layer, boolean setClip) {
        if (setClip) {
            setPlayClip();
        }
        for (int i = 0; i < activeCount; ++i) {
            AnimTask t = activeTasks[i];
            if (t.layer != layer) continue;
            Sprite s = t.sprite;
            if (s != null && (t.flags & 8) == 0 && (t.flags & 0x40) != 0) {
                byte anim = t.palette;
                int orig = s.currentPalette;
                // The task's palette replaces the sprite's only while painting; the previous value
                // is put back afterwards.
                s.currentPalette = anim;
                s.paint(graphics, t.anim, t.aframe, t.posX, t.posY, 0, 0, 0);
                if (anim != orig) {
                    s.currentPalette = orig;
                }
                t.drawnX = t.posX;
                t.drawnY = t.posY;
                s.measure(gridCoords, t.anim, t.aframe, 0, 0, 0, 0, 0);
                // measure returns bounds in 24.8 fixed point, so they are shifted down to pixels.
                t.drawnLeft = (short)(t.posX + (gridCoords[0] >> 8));
                t.drawnTop = (short)(t.posY + (gridCoords[1] >> 8));
                t.drawnWidth = (short)(gridCoords[2] - gridCoords[0] >> 8);
                t.drawnHeight = (short)(gridCoords[3] - gridCoords[1] >> 8);
                continue;
            }
            t.drawnLeft = 0;
            t.drawnTop = 0;
            t.drawnWidth = 0;
            t.drawnHeight = 0;
        }
    }

    private static void refreshAllLayers() {
        // Layers are painted from 3 down to 0.
        int i = 4;
        while (i > 0) {
            --i;
            refreshLayerOnce(i);
        }
    }

    public static final void initGroups() {
        CellGroup g;
        for (int i = 0; i < 5; ++i) {
            if (enemyGroups[i] != null) continue;
            enemyGroups[i] = g = new CellGroup();
            g.cells = new Level[180];
        }
        GameCanvas.resetGroups();
        if (levelKind != 3 && gameMode != 3) {
            // The group sprite is not loaded on level kind 3 or mode 3. addCell also skips
            // creating animations on level kind 3, so no animations ever refer to it there.
            groupSprite = GameCanvas.loadBoxedImage(166, groupPalette);
        }
    }

    private static void computeThresholds() {
        // Shift binds looser than subtraction, so this is (268 - itemCounts[0]) << 16, not 268 -
        // (itemCounts[0] << 16).
        playSpan = 268 - itemCounts[0] << 16;
        quarterDepth = (itemCounts[0] << 16) + playSpan * 25 / 100;
        halfDepth = (itemCounts[0] << 16) + playSpan * 50 / 100;
        // Thresholds are 16.16 fixed point measured from itemCounts[0]; playSpan is the span from
        // there to 268. For example, with itemCounts[0] = 28 the span is 240 pixels, so
        // quarterDepth sits at 28 + 60, halfDepth at 28 + 120, threeQuarterDepth at 28 + 180 and
        // nineTenthsDepth at 28 + 216 pixels.
        threeQuarterDepth = (itemCounts[0] << 16) + playSpan * 75 / 100;
        nineTenthsDepth = (itemCounts[0] << 16) + playSpan * 90 / 100;
        playTop = itemCounts[0] << 16;
    }

    public static final void resetGroups() {
        for (int i = 0; i < 5; ++i) {
            releaseGroup(i, true);
        }
        for (int i = 0; i < 5; ++i) {
            blockers[i] = null;
        }
        bubblesLeft = 0;
    }

    private static int findFreeGroup() {
        for (int i = 0; i < 5; ++i) {
            if (enemyGroups[i].cellCount != 0) continue;
            return i;
        }
        return -1;
    }

    private static void releaseGroup(int gi, boolean silent) {
        CellGroup g = enemyGroups[gi];
        // The cells are removed from the global count before the group is cleared.
        bubblesLeft -= g.cellCount;
        if (g.active) {
            ++releasedGroupCount;
            // When silent, the animation is freed at once. Otherwise it plays frame 5 and, on
            // level kind 1, is kept as a blocker at the same index.
            if (silent) {
                markUnitDirty(g.animTask);
            } else {
                setUnitFrame(g.animTask, 5, 1);
                if (levelKind == 1) {
                    blockers[gi] = g.animTask;
                }
            }
        }
        g.active = false;
        for (int i = 0; i < 180; ++i) {
            g.cells[i] = null;
        }
        g.cellCount = 0;
        g.prevCellCount = 0;
        g.anchor = null;
        g.anchoredCount = 0;
        g.cellsAdded = 0;
        g.addCount = 0;
        g.lastAddCount = 0;
        g.targetX = 0;
        g.targetY = 0;
        g.velocityX = 0;
        g.velocityY = 0;
        g.animTask = null;
        g.animIndex = 0;
        g.pendingHit = false;
        g.pendingMiss = false;
        g.fixedY = 0;
        g.minX = 0;
        g.maxX = 0;
        g.minY = 0;
        g.maxY = 0;
        g.rectX = 0;
        g.rectY = 0;
        g.rectW = 0;
        g.rectH = 0;
    }

    public static final void updateGroups() {
        int speedA;
        int speedB;
        for (int i = 0; i < 5; ++i) {
            CellGroup g = enemyGroups[i];
            if (g.cellCount <= 0) continue;
            Level a = g.anchor;
            if (a != null) {
                int vy;
                g.rectX = (a.posX + g.minX >> 16) - 9;
                g.rectY = (a.posY + g.minY >> 16) - 9;
                g.rectW = (g.maxX - g.minX >> 16) + 19 + 1;
                g.rectH = (g.maxY - g.minY >> 16) + 19 + 1;
                // speeds depend on how far down the group's bottom edge has come
                if ((vy = g.maxY + g.anchor.posY + 9 * 65536) < quarterDepth) {
                    speedA = 327680;
                    speedB = 1966080;
                } else if (vy < halfDepth) {
                    speedA = 262144;
                    speedB = 1310720;
                } else if (vy < threeQuarterDepth) {
                    speedA = 196608;
                    speedB = 983040;
                } else {
                    speedA = 131072;
                    speedB = 327680;
                }
                int shrinkSpeed;
                int pullDistance;
                // and on how far down the anchor's top edge has come
                if ((vy = g.anchor.posY - 9 * 65536) < quarterDepth) {
                    shrinkSpeed = 131072;
                    pullDistance = 327680;
                } else if (vy < halfDepth) {
                    shrinkSpeed = 131072;
                    pullDistance = 983040;
                } else if (vy < threeQuarterDepth) {
                    shrinkSpeed = 196608;
                    pullDistance = 1310720;
                } else {
                    shrinkSpeed = 262144;
                    pullDistance = 1966080;
                }
                int rows = g.cellCount - g.prevCellCount;
                if (rows > 0) {
                    g.targetY += rows * speedA;
                } else {
                    g.targetY += rows * speedA >> 1;
                }
                // With growth, targetY moves by 2 * rows * speedA in total together with the line
                // above. With shrinkage, it moves by half a step of speedA plus a step of
                // shrinkSpeed, and both are negative.
                g.targetY += rows * (rows > 0 ? speedA : shrinkSpeed);
                // targetY is kept no higher than playTop, the top of the playfield in 16.16.
                if (g.targetY < playTop) {
                    g.targetY = playTop;
                }
                // Spring toward the target: 5% of the distance is added as acceleration, then 20%
                // damping is applied on X (10% on Y). The result is capped at plus or minus 0.5
                // pixel per frame, which is 32768 in 16.16.
                int clampedVx = g.velocityX + (g.targetX - a.posX) * 5 / 100;
                if ((clampedVx = clampedVx * 80 / 100) > 32768) {
                    clampedVx = 32768;
                } else if (clampedVx < -32768) {
                    clampedVx = -32768;
                }
                g.velocityX = clampedVx;
                int clampedVy = g.velocityY + (g.targetY - a.posY) * 5 / 100;
                if ((clampedVy = clampedVy * 90 / 100) > 32768) {
                    clampedVy = 32768;
                } else if (clampedVy < -32768) {
                    clampedVy = -32768;
                }
                g.velocityY = clampedVy;
                // On level kinds 2 and 3 groups never move by themselves; only their target and
                // velocity are updated.
                if (levelKind != 2 && levelKind != 3) {
                    a.posX += clampedVx;
                    if (g.fixedY == 0) {
                        a.posY += clampedVy;
                    } else {
                        a.posY += g.fixedY;
                    }
                }
                // The target is pulled back only while it still points further past the edge, so a
                // group already moving inward is not stopped.
                if (a.posX + g.maxX > Level.rightEdge && g.targetX > a.posX) {
                    g.targetX = Level.rightEdge - g.maxX;
                }
                if (a.posX + g.minX < Level.leftEdge && g.targetX < a.posX) {
                    g.targetX = Level.leftEdge - g.minX;
                }
                AnimTask anim = g.animTask;
                setUnitPosition(anim, a.posX >> 16, a.posY >> 16);
                int currentFrame = g.addCount;
                // Walk frames cycle every itemCounts[1] cell additions. The three additions before
                // a full cycle step animDir down 1, 2, 3, and reaching the cycle sets pendingHit
                // so the group drops by speedB. itemCounts[1] must not be zero here.
                if (g.fixedY == 0 && g.addCount != g.lastAddCount) {
                    int mod = currentFrame % itemCounts[1];
                    if (mod == 0) {
                        g.pendingHit = true;
                    } else if (anim != null) {
                        int animDir = 0;
                        mod = (currentFrame + 1) % itemCounts[1];
                        if (mod == 0) {
                            animDir = 3;
                        } else {
                            mod = (currentFrame + 2) % itemCounts[1];
                            if (mod == 0) {
                                animDir = 2;
                            } else {
                                mod = (currentFrame + 3) % itemCounts[1];
                                if (mod == 0) {
                                    animDir = 1;
                                }
                            }
                        }
                        g.animIndex = animDir;
                        if (anim.anim != animDir) {
                            anim.state = 1;
                        }
                        setUnitSpeed(anim, animDir, 2);
                    }
                }
                if (g.pendingHit) {
                    if (g.fixedY == 0) {
                        applyGroupOffset(i, 0, speedB);
                        setUnitFrame(anim, 4, 1);
                        g.animIndex = 0;
                        setUnitSpeed(anim, g.animIndex, 2);
                    }
                    g.pendingHit = false;
                }
                if (g.pendingMiss) {
                    if (g.fixedY == 0) {
                        applyGroupOffset(i, 0, -pullDistance);
                        setUnitFrame(anim, 8, 1);
                        g.animIndex = 0;
                        setUnitSpeed(anim, g.animIndex, 2);
                    }
                    g.pendingMiss = false;
                }
                // A group made up only of anchored cells breaks apart, and it does so straight
                // away in the same update.
                if (g.cellCount == g.anchoredCount) {
                    breakUpGroup(i);
                }
            }
            // Saving the counts last lets the next update see how many cells were added or removed
            // during this frame.
            g.prevCellCount = g.cellCount;
            g.lastAddCount = g.addCount;
        }
    }

    public static final void addNearCell(Level c, Level nearby, int dir) {
        int nx = nearby.column + Level.xOffset(dir);
        int ny = nearby.row + Level.yOffset(dir);
        GameCanvas.addCell(c, nearby.groupIndex, nx, ny);
    }

    public static final void addCell(Level c, int groupIndex, int nx, int ny) {
        if (c == null || groupIndex < 0) {
            return;
        }
        ++bubblesLeft;
        CellGroup g = enemyGroups[groupIndex];
        ++g.cellsAdded;
        ++g.addCount;
        if (!g.active) {
            g.active = true;
            if (levelKind != 3) {
                g.animTask = GameCanvas.createUnit(groupSprite, groupPalette, 0, 0, g.animIndex, 2, 2, true, false, -1, -1, 0);
            }
        }
        // There is no bounds check here; a group holds at most 180 cells, the size of its cells
        // array.
        g.cells[g.cellCount] = c;
        ++g.cellCount;
        if (c.isAnchored()) {
            ++g.anchoredCount;
        }
        // Only the first cell, or one placed at offset (0,0), becomes the anchor; it resets the
        // bounds and the motion target to its own position. Every other cell widens the bounds
        // relative to that anchor.
        if ((c.flags & 0x8000) == 0 && (nx != 0 || ny != 0)) {
            // Hex-grid offset in 16.16: each column step is 19 pixels and each row step shifts
            // half a cell sideways. For example, nx = 1 and ny = 0 gives 19 pixels, while nx = 0
            // and ny = 1 gives 9.5 pixels.
            int rx = ((nx << 1) + ny) * 19 * 65536 / 2;
            // 56755 is about 0.866 in 16.16, so rows sit 19 * 0.866, roughly 16.45 pixels, apart,
            // and a positive ny moves the cell upward.
            int ry = -ny * 19 * 56755;
            // Bounds start at 0 because the anchor itself is at the origin, so one if/else per
            // axis is enough: a value cannot be both below the minimum and above the maximum.
            if (rx < g.minX) {
                g.minX = rx;
            } else if (rx > g.maxX) {
                g.maxX = rx;
            }
            if (ry < g.minY) {
                g.minY = ry;
            } else if (ry > g.maxY) {
                g.maxY = ry;
            }
        } else {
            g.anchor = c;
            c.flags |= 0x8000;
            g.targetX = c.posX;
            g.targetY = c.posY;
            g.minX = 0;
            g.maxX = 0;
            g.minY = 0;
            g.maxY = 0;
        }
        c.groupIndex = (byte)groupIndex;
        c.column = (byte)nx;
        c.row = (byte)ny;
        // The cell was already stored and counted, so it also meets itself. neighborSlot is
        // expected to return -1 for a (0,0) offset, which keeps a cell from linking to itself.
        int count = g.cellCount;
        for (int i = 0; i < count; ++i) {
            Level other = g.cells[i];
            int dx = other.column - nx;
            int dy = other.row - ny;
            if (dx < -1 || dx > 1 || dy < -1 || dy > 1 || (dx = Level.neighborSlot(dx, dy)) == -1) continue;
            c.neighbors[dx] = other;
            // Links are kept in both directions: neighborDirs gives the slot on the other cell
            // that points back.
            other.neighbors[Level.neighborDirs[dx]] = c;
        }
        c.offsetX = 0;
        c.offsetY = 0;
        c.refresh();
    }

    public static final void breakUpGroup(int gi) {
        Level a;
        CellGroup g = enemyGroups[gi];
        if ((a = g.anchor) == null) {
            return;
        }
        if (levelKind != 3) {
            GameCanvas.addPoints(200);
        }
        int centerX = a.posX;
        int centerY = a.posY;
        int count = g.cellCount;
        for (int i = 0; i < count; ++i) {
            Level c = g.cells[i];
            if (c == null) continue;
            c.groupIndex = -2;
            c.reset();
            // Offsets are kept in 16.16 >> 4, so cells fly out from the anchor with a spread
            // proportional to their distance.
            c.offsetX = c.posX - centerX >> 4;
            c.offsetY = c.posY - centerY >> 4;
            c.flags |= 0x100000;
            int dirFly = GameCanvas.randomRange(2, 8);
            Level.boardChanged = true;
            Level.pop(c, dirFly, false);
        }
        // releaseGroup is called only after every cell has been detached, because it clears the
        // cells array and the anchor.
        GameCanvas.releaseGroup(gi, false);
        GameCanvas.resetDelay();
    }

    private static void breakUpAll() {
        for (int i = 0; i < 5; ++i) {
            GameCanvas.breakUpGroup(i);
        }
    }

    public static final void removeCell(Level c) {
        int gi;
        if ((gi = c.groupIndex) < 0) {
            return;
        }
        CellGroup g = enemyGroups[gi];
        if (c.isAnchored()) {
            --g.anchoredCount;
        }
        if ((c.flags & 0x8000) == 0) {
            --bubblesLeft;
            Level a = g.anchor;
            // Read the anchor before removal; a non-anchor cell always belongs to a group that has
            // an anchor.
            int offX = c.posX - a.posX >> 4;
            int offY = c.posY - a.posY >> 4;
            c.offsetX += offX;
            c.offsetY += offY;
            c.flags |= 0x100000;
            int count = g.cellCount;
            for (int i = 0; i < count; ++i) {
                if (g.cells[i] != c) continue;
                // Swap-remove: order within cells is not kept.
                g.cells[i] = g.cells[count - 1];
                g.cells[count - 1] = null;
                --g.cellCount;
                break;
            }
            int minX = 0;
            int maxX = 0;
            int minY = 0;
            int maxY = 0;
            int cnt = g.cellCount;
            // Bounds are rebuilt from grid coordinates using the same formula as addCell, because
            // removing a cell may shrink any side.
            for (int i = 0; i < cnt; ++i) {
                Level cell = g.cells[i];
                int rx = (cell.column << 1) + cell.row;
                int ry = -cell.row;
                if (rx < minX) {
                    minX = rx;
                } else if (rx > maxX) {
                    maxX = rx;
                }
                if (ry < minY) {
                    minY = ry;
                } else if (ry > maxY) {
                    maxY = ry;
                }
            }
            g.minX = minX * 19 * 65536 / 2;
            g.maxX = maxX * 19 * 65536 / 2;
            g.minY = minY * 19 * 56755;
            g.maxY = maxY * 19 * 56755;
        } else {
            // Removing the anchor breaks the whole group instead of just this cell.
            GameCanvas.breakUpGroup(gi);
        }
        c.groupIndex = -2;
        c.reset();
        int dirFly = GameCanvas.randomRange(2, 8);
        Level.boardChanged = true;
        Level.pop(c, dirFly, false);
    }

    public static final void disbandGroup(int gi) {
        CellGroup g = enemyGroups[gi];
        Level.clearTracked();
        Level a = g.anchor;
        if (a != null) {
            GameCanvas.countLinked(a, 0);
            int i = 0;
            // cells not reached from the anchor fall off
            while (i < g.cellCount) {
                Level c = g.cells[i];
                // 0x10000 marks cells reached by countLinked from the anchor. Cells that are
                // unmarked, or already moved to another group, are skipped. The loop does not
                // advance after removeCell because the swap-remove puts a new cell at slot i.
                if (c.groupIndex != gi || (c.flags & 0x10000) != 0) {
                    ++i;
                    continue;
                }
                if (c.timeLeft < 0) {
                    GameCanvas.addPoints(200);
                    ++expiredCellCount;
                }
                GameCanvas.removeCell(c);
            }
        }
    }

    public static final int countActiveGroups() {
        int count = 0;
        for (int i = 0; i < 5; ++i) {
            if (enemyGroups[i].cellCount <= 0) continue;
            ++count;
        }
        return count;
    }

    public static final void applyGroupMotion(int gi, int dx, int dy, int dVelX, int dVelY) {
        if (levelKind != 2 && levelKind != 3) {
            // These flags record the direction of the latest sideways push.
            pushedLeft = dx < 0;
            pushedRight = dx > 0;
            CellGroup g = enemyGroups[gi];
            g.targetY += dy;
            g.velocityY += dVelY;
            // Level kinds 1 and 5 take only vertical pushes.
            if (levelKind == 1 || levelKind == 5) {
                return;
            }
            g.targetX += dx;
            g.velocityX += dVelX;
            if (dx > 0) {
                setUnitFrame(g.animTask, 6, 1);
                setUnitSpeed(g.animTask, g.animIndex, 2);
                return;
            }
            if (dx < 0) {
                setUnitFrame(g.animTask, 7, 1);
                setUnitSpeed(g.animTask, g.animIndex, 2);
                return;
            }
            return;
        }
    }

    private static void applyGroupOffset(int gi, int dx, int dy) {
        GameCanvas.applyGroupMotion(gi, dx, dy, 0, 0);
    }

    // mode 0: all reachable cells, mode 1: linked cells of the same type
    private static int countConnected(Level c, int mode, int depth) {
        // Visit mark; neighbours with 0x10000 or 0x20000 set are not entered again, so each cell
        // is counted once. Callers must clear the marks first, as disbandGroup does through
        // Level.clearTracked.
        c.flags |= 0x10000;
        c.order = orderCounter;
        ++orderCounter;
        int count = 1;
        for (int i = 0; i < 6; ++i) {
            Level n = c.neighbors[i];
            if (n == null || (n.flags & 0x30000) != 0) continue;
            switch (mode) {
                case 0: {
                    if ((n.flags & 0x20000) != 0) break;
                    count += GameCanvas.countConnected(n, 0, depth + 1);
                    break;
                }
                case 1: {
                    // Mode 1 follows only same-type neighbours where neither side reports a link
                    // in that direction.
                    if (n.type != c.type || n.isLinked(Level.neighborDirs[i]) || c.isLinked(i)) break;
                    count += GameCanvas.countConnected(n, 1, depth + 1);
                }
            }
        }
        return count;
    }

    public static final int countLinked(Level c, int mode) {
        orderCounter = 0;
        return GameCanvas.countConnected(c, mode, 0);
    }

    public static final void drawGroups() {
        for (int i = 0; i < 5; ++i) {
            CellGroup g = enemyGroups[i];
            if (g.cellCount <= 0) continue;
            GameCanvas.setClipRect(g.rectX, g.rectY, g.rectW, g.rectH);
        }
    }


  
  public static final boolean resolveCollisions()
  {
    int i;
    // Fewer than two active groups means no pair can collide, so the pass returns false before
    // touching the flag matrix.
    if ((i = countActiveGroups()) < 2) {
      return false;
    }
    // overlapFlags holds pair flags for the current call only; it is cleared first so bits from the
    // previous frame never leak into this one.
    for (i = 0; i < 5; i++) {
      for (int j = 0; j < 5; j++) {
        overlapFlags[i][j] = 0;
      }
    }
    // Broad phase: bit 1 = bounding boxes overlap, bits 2/4 = a group's box reaches the other leader's area
    int count = 0;
    // The a/b loops visit each unordered pair once, b always below a, so slot 0 is only ever the
    // lower index of a pair.
    for (int a = 5; --a > 0;) {
      CellGroup ga;
      if ((ga = enemyGroups[a]).cellCount > 0)
      {
        Level la = ga.anchor;
        // Each group box is the member extent around the leader, padded by 589824 on every side
        // (9.0 in 16.16 fixed point).
        int ax0 = ga.minX + la.posX - 589824;
        int ax1 = ga.maxX + la.posX + 589824;
        int ay0 = ga.minY + la.posY - 589824;
        int ay1 = ga.maxY + la.posY + 589824;
        for (int b = a; --b >= 0;) {
          CellGroup gb;
          if ((gb = enemyGroups[b]).cellCount > 0)
          {
            // On a freshly cleared matrix this is always zero for an a/b pair; it only keeps flags
            // already set for the pair from being added again.
            if (overlapFlags[a][b] == 0)
            {
              Level lb = gb.anchor;
              int bx0 = gb.minX + lb.posX - 589824;
              int bx1 = gb.maxX + lb.posX + 589824;
              int by0 = gb.minY + lb.posY - 589824;
              int by1 = gb.maxY + lb.posY + 589824;
              if (rectsOverlap(ax0, ax1, ay0, ay1, bx0, bx1, by0, by1))
              {
                overlapFlags[a][b] |= 0x1;
                // Diagonal entries collect every flag the group got with any partner; the narrow
                // phase skips a group whose diagonal stays zero.
                overlapFlags[a][a] |= 0x1;
                overlapFlags[b][a] |= 0x1;
                overlapFlags[b][b] |= 0x1;
                count++;
              }
              // The leader zone spans 786432 (12.0) either side in x and 2621440 (40.0) upward
              // from the leader's y; a hit sets 0x4 on the a side and 0x2 on the b side.
              if (rectsOverlap(la.posX - 786432, la.posX + 786432, la.posY - 2621440, la.posY, bx0, bx1, by0, by1))
              {
                overlapFlags[a][b] |= 0x4;
                overlapFlags[a][a] |= 0x4;
                overlapFlags[b][a] |= 0x2;
                overlapFlags[b][b] |= 0x2;
                count++;
              }
              if (rectsOverlap(lb.posX - 786432, lb.posX + 786432, lb.posY - 2621440, lb.posY, ax0, ax1, ay0, ay1))
              {
                overlapFlags[a][b] |= 0x2;
                overlapFlags[a][a] |= 0x2;
                overlapFlags[b][a] |= 0x4;
                overlapFlags[b][b] |= 0x4;
                count++;
              }
            }
          }
        }
      }
    }
    // If no pair overlaps at all, the narrow phase is skipped and nothing is pushed.
    if (count <= 0) {
      return false;
    }
    // Narrow phase: check members and push the touching groups apart
    count = 0;
    for (i = 5; --i > 0;) {
      CellGroup gi;
      if (((gi = enemyGroups[i]).cellCount > 0) && (overlapFlags[i][i] != 0))
      {
        Level li = gi.anchor;
        // Group i's leader zone, padded again by the 589824 box margin, tested below against
        // single members of group j.
        int i0 = li.posX - 786432 - 589824;
        int iy0 = li.posY - 2621440 - 589824;
        int i1 = li.posX + 786432 + 589824;
        int iBaseY = li.posY;
        for (int j = i; --j >= 0;)
        {
          CellGroup gj = enemyGroups[j];
          byte fi2j = overlapFlags[i][j];
          byte fj2i = overlapFlags[j][i];
          if ((gj.cellCount > 0) && (fi2j != 0))
          {
            // checkA comes from 0x4 on [i][j]: a member of j may be in i's leader zone. checkB is
            // the mirror test, and checkSpr asks for the member-to-member test.
            boolean checkA = (fi2j & 0x4) > 0;
            boolean checkB = (fj2i & 0x4) > 0;
            boolean checkSpr = (fi2j & 0x1) > 0;
            // Once a pair has been pushed, done ends both member loops, so each group pair is
            // pushed at most once per call.
            boolean done = false;
            Level[] ma = gi.cells;
            Level[] mb = gj.cells;
            Level lj;
            int j0 = (lj = gj.anchor).posX - 786432 - 589824;
            int jy0 = lj.posY - 2621440 - 589824;
            int j1 = lj.posX + 786432 + 589824;
            int jBaseY = lj.posY;
            // The checkB test sits in the outer loop, so it runs for every member of i even when
            // group j has no members to scan.
            for (int k = gi.cellCount - 1; (k >= 0) && (!done); k--)
            {
              Level mi = ma[k];
              if ((checkB) && (mi.posX >= j0) && (mi.posX <= j1) && (mi.posY >= jy0) && (mi.posY <= jBaseY))
              {
                // Flag 0x400000 marks a member hit in this pass.
                mi.flags |= 0x400000;
                count++;
                done = true;
                pushApart(i, j, lj.posX - mi.posX, lj.posY - mi.posY);
              }
              for (int l = gj.cellCount - 1; (l >= 0) && (!done); l--)
              {
                Level mj = mb[l];
                if ((checkA) && (mj.posX >= i0) && (mj.posX <= i1) && (mj.posY >= iy0) && (mj.posY <= iBaseY))
                {
                  mj.flags |= 0x400000;
                  count++;
                  done = true;
                  pushApart(i, j, mj.posX - li.posX, mj.posY - li.posY);
                }
                // Two members touch when their distance is below 1638400 (25.0) and each is within
                // 1310720 (20.0) of the other on both axes.
                if ((checkSpr) && (Level.distance(mi, mj) < 1638400) && (mj.posX >= mi.posX - 1310720) && (mj.posX <= mi.posX + 1310720) && (mj.posY >= mi.posY - 1310720) && (mj.posY <= mi.posY + 1310720))
                {
                  mi.flags |= 0x400000;
                  mj.flags |= 0x400000;
                  count++;
                  done = true;
                  pushApart(i, j, mj.posX - mi.posX, mj.posY - mi.posY);
                }
              }
            }
          }
        }
      }
    }
    // True only when the narrow phase actually pushed at least one pair; broad-phase overlaps
    // alone do not count.
    if (count > 0) {
      return true;
    }
    return false;
  }
  
  private static boolean rectsOverlap(int minX1, int maxX1, int minY1, int maxY1, int minX2, int maxX2, int minY2, int maxY2)
  {
    if ((maxX1 >= minX2) && (minX1 <= maxX2) && (maxY1 >= minY2) && (minY1 <= maxY2)) {
      return true;
    }
    return false;
  }
  
  /**
   * Moves groups first and second in opposite directions along the vector dx,dy, with the step
   * equal to twice the cos/sin lookup values, and stops both leaders.
   */
  private static void pushApart(int first, int second, int dx, int dy)
  {
    int angle = atan2Lookup(dy, dx);
    int cos = cosLookup(angle);
    int sin = sinLookup(angle);
    
    cos <<= 1;
    sin <<= 1;
    CellGroup g;
    (g = enemyGroups[first]).anchor.velocityX = 0;
    g.anchor.velocityY = 0;
    // The target is the leader position minus the group's offset, so the step lands on the group
    // offset and not the raw leader coordinate.
    applyGroupOffset(first, g.anchor.posX - g.targetX - cos, g.anchor.posY - g.targetY - sin);
    (g = enemyGroups[second]).anchor.velocityX = 0;
    g.anchor.velocityY = 0;
    applyGroupOffset(second, g.anchor.posX - g.targetX + cos, g.anchor.posY - g.targetY + sin);
  }
  
  /**
   * Hit test against a point 2621440 (40.0) above each leader; the first group within 1310720
   * (20.0) is stored in hitSlot.
   */
  public static final boolean isNearSprite(int x, int y)
  {
    for (int i = 0; i < 5; i++)
    {
      CellGroup g;
      if ((g = enemyGroups[i]).cellCount > 0)
      {
        Level l = g.anchor;
        if (Level.distanceTo(x, y, l.posX, l.posY - 2621440) < 1310720)
        {
          hitSlot = i;
          return true;
        }
      }
    }
    return false;
  }
  
  public static int hitSlot=0;
  static int[] queueIds = new int[50];
  static int[] queueFlags = new int[50];
  static int[] queueSetMasks = new int[50];
  static int[] queueClearMasks = new int[50];
  static int[] queueRiseMasks = new int[50];
  static int[] queueFallMasks = new int[50];
  static int[] queueOrder = new int[50];
  public static int queueCount = 0;
  public static int inputNow=0;
  public static int risenInputs;
  public static int fallenInputs;
  public static int inputPrev;
  /**
   * queueOrder starts as the identity map; removals then swap slots, so live entries always take
   * the first queueCount positions of queueOrder.
   */
  private static void resetQueue()
  {
    inputPrev = 0;
    inputNow = -1;
    risenInputs = 0;
    fallenInputs = 0;
    for (int i = 0; i < 50; i++) {
      queueOrder[i] = i;
    }
  }
  /**
   * Each record gives masks and a repeat count; the same event is queued that many times. At
   * most 50 records are read, and enqueueEvent stops at 50 entries in total.
   */
  private static void loadQueue(DataInputStream stream)
  {
    queueCount = 0;
    try
    {
      int records = stream.readInt();
      if (records >= 50) {
        records = 50;
      }
      while (records-- > 0)
      {
        int flags = stream.readInt();
        int repeat = stream.readInt();
        int setMask = stream.readInt();
        int clearMask = stream.readInt();
        int riseMask = stream.readInt();
        int fallMask = stream.readInt();
        int eventId = stream.readInt();
        while (repeat-- > 0) {
          enqueueEvent(eventId, flags, setMask, clearMask, riseMask, fallMask);
        }
      }
    }
    catch (Exception localException) {}
    // This gives inputNow and inputPrev a real state, so the first processQueue does not treat
    // every set bit as a new edge.
    updateInputFlags();
  }
  /**
   * An entry fires when every bit of setMask is set and every bit of clearMask is clear in inputNow,
   * and every bit of riseMask rose and every bit of fallMask fell.
   */
  private static void processQueue()
  {
    risenInputs = 0;
    fallenInputs = 0;
    updateInputFlags();
    int i = 0;
    while (i < queueCount)
    {
      int slot = queueOrder[i];
      int flags = queueFlags[slot];
      int setMask = queueSetMasks[slot];
      int clearMask = queueClearMasks[slot];
      int riseMask = queueRiseMasks[slot];
      int fallMask = queueFallMasks[slot];
      // A zero mask always passes, so an entry with all masks zero fires on every call.
      if (((inputNow & setMask) == setMask) && ((~inputNow & clearMask) == clearMask) && 
        ((risenInputs & riseMask) == riseMask) && 
        ((fallenInputs & fallMask) == fallMask))
      {
        addEvent(queueIds[slot]);
        // one-shot entries are dropped once they fire
        if ((flags & 0x1) != 0) {
          // The swap in removeQueued puts an unvisited entry at index i, so i is not advanced
          // here.
          removeQueued(i);
        } else {
          i++;
        }
        // Firing an event can change the game state, so the flags are recomputed before later
        // entries are tested and edges keep collecting.
        updateInputFlags();
        continue;
      }
      i++;
    }
  }
  private static void enqueueEvent(int id, int flags, int setMask, int clearMask, int riseMask, int fallMask)
  {
    // The queue is full at 50; further events are dropped silently.
    if (queueCount >= 50) {
      return;
    }
    // Writes go to the raw position queueCount, not queueOrder[queueCount]; once removals
    // have reordered queueOrder, the two can differ.
    queueIds[queueCount] = id;
    queueFlags[queueCount] = flags;
    queueSetMasks[queueCount] = setMask;
    queueClearMasks[queueCount] = clearMask;
    queueRiseMasks[queueCount] = riseMask;
    queueFallMasks[queueCount] = fallMask;
    queueCount++;
  }
  private static void removeQueued(int index)
  {
    if (index >= queueCount) {
      return;
    }
    // The removed slot is swapped past the live range, so its data stays in the arrays.
    queueCount -= 1;
    int tmp = queueOrder[queueCount];
    queueOrder[queueCount] = queueOrder[index];
    queueOrder[index] = tmp;
  }
  private static void updateInputFlags()
  {
    inputPrev = inputNow;
    inputNow = 0;
    int status;
    if ((status = bestScore2) == 1) {
      inputNow |= 0x1;
    }
    if (isLeftIdle()) {
      inputNow |= 0x2;
    }
    if (isRightIdle()) {
      inputNow |= 0x4;
    }
    if (Level.allowMove) {
      inputNow |= 0x8;
    }
    int kills = 0;
    int killThreshold = itemCounts[1];
    if ((Level.lastShot != null) && 
      (Level.lastShot.groupIndex >= 0))
    {
      kills = enemyGroups[Level.lastShot.groupIndex].killCount;
      // itemCounts[1] must not be zero here, or the modulo throws.
      if ((kills > 0) && 
        (kills % killThreshold == 0)) {
        inputNow |= 0x10;
      }
    }
    if (Level.pausedFlag) {
      inputNow |= 0x20;
    }
    if (Level.mode == 1) {
      inputNow |= 0x40;
    }
    if (framesSinceShot > itemCounts[2]) {
      inputNow |= 0x80;
    }
    if (framesSinceShot > itemCounts[3]) {
      inputNow |= 0x100;
    }
    if (itemCounts[6] > 0)
    {
      // A zero or negative itemCounts[6] or [7] turns off that pair of checks, which also avoids a
      // modulo by zero.
      if (bestScore2 > itemCounts[6]) {
        inputNow |= 0x200;
      }
      if ((bestScore2 > 0) && 
        (bestScore2 % itemCounts[6] == 0)) {
        inputNow |= 0x400;
      }
    }
    if (itemCounts[7] > 0)
    {
      if (triggerTicks2 > itemCounts[7]) {
        inputNow |= 0x800;
      }
      if ((triggerTicks2 > 0) && 
        (triggerTicks2 % itemCounts[7] == 0)) {
        inputNow |= 0x1000;
      }
    }
    // rising and falling edges since the last update
    risenInputs |= (inputPrev ^ inputNow) & inputNow;
    fallenInputs |= (inputPrev ^ inputNow) & inputPrev;
  }
  public static int weaponType;
  public static int boardTop = 0;
  public static int boardBottom;
  public static int aimAngle = 0;
  public static int lastAimAngle = 0;
  public static int indexL;
  public static int aimSpeed = 0;
  public static int shotSpeed;
  public static int levelShots = 0;
  public static int animFrame = 0;
  public static int shooterCenterX = 0;
  public static int aimLimit = 0;
  // guide pulse counter
  static int guidePulse;
  public static int shooterState = 0;
  public static int savedShooterState = 0;
  public static int newAimColor = 0;
  public static int newNextColor = 0;
  public static int aimColor = 0;
  public static int nextColor = 0;
  public static int cursorY3;
  public static Sprite shooterSprite;
  public static int reloadTicks = 0;
  public static AnimTask shooterUnit;
  public static AnimTask aimBubble;
  public static AnimTask nextBubble;
  private static void initPlayer()
  {
    shooterCenterX = 120;
    aimLimit = 14352384;
    shooterSprite = getImage(160);
    animFrame = 51;
    loadGuideSprite();
  }
  private static void initLevel()
  {
    boardTop = 320;
    lineY = boardTop - 52;
    aimAngle = 0;
    lastAimAngle = 0;
    aimSpeed = 0;
    shotSpeed = 25;
    levelShots = 0;
    Sprite spr;
    spr = getImage(161);
    nextBubble = createUnitSimple(spr, 0, 0, 0, 0, 2, 2, true);
    setUnitVisible(nextBubble, true);
    aimBubble = createUnitSimple(spr, 0, 0, 0, 0, 2, 2, true);
    setUnitVisible(aimBubble, true);
    shooterUnit = createUnitSimple(shooterSprite, 0, shooterCenterX, boardTop - 26, 0, 2, 2, true);
    markUnitStatic(shooterUnit);
    shooterState = -1;
    nextColor = nextSymbol();
    initParticles();
    framesSinceShot = 0;
    quickShots = 0;
    createGuideDots();
  }
  public static int framesSinceShot=0;
  public static int ammoCount;
  
  public static int shooterWait=0;
  public static boolean fireBlocked=false;
  private static void updateFrame()
  {
    lineY = boardTop - 52;
    lastAimAngle = aimAngle;
    // Only mode 4 turns boardAuto off.
    boolean boardAuto=gameMode==4 ? false:true;
    if (isKeyHeld(2064))
    {
      // Holding the key accelerates by 294912 (4.5) per frame up to 9830400 (150.0). Pressing the
      // other way first snaps the speed to zero, so the reversal takes one extra frame.
      if (aimSpeed >= 0)
      {
        aimSpeed += 294912;
        if (aimSpeed > 9830400) {
          aimSpeed = 9830400;
        }
      }
      else {
        aimSpeed = 0;
      }
    }
    else if ((isKeyHeld(8256)) && (aimSpeed <= 0))
    {
      aimSpeed -= 294912;
      if (aimSpeed < -9830400) {
        aimSpeed = -9830400;
      }
    }
    else
    {
      aimSpeed = 0;
    }
    aimAngle += aimSpeed;
    // The aim angle is clamped to plus or minus aimLimit.
    if (aimAngle > aimLimit) {
      aimAngle = aimLimit;
    }
    if (aimAngle < -aimLimit) {
      aimAngle = -aimLimit;
    }
    if (lastAimAngle != aimAngle)
    {
      int idx = 0;
      if (aimAngle <= 0) {
        // The tile index follows the aim angle. A negative angle uses tiles from 0, a positive one
        // tiles from 26 on, capped at animFrame-1.
        idx = -aimAngle * (animFrame >> 1) / 219 >> 16;
      } else {
        idx = 26 + (aimAngle * (animFrame >> 1) / 219 >> 16);
        if (idx >= animFrame) {
          idx = animFrame - 1;
        }
      }
      setUnitTile(shooterUnit, 0, idx);
    }
    // State 5 is a pause: the current state is saved in savedShooterState and restored on key 41 or 43.
    if (consumeEvent(42))
    {
      if (shooterState != 5) {
        savedShooterState = shooterState;
      }
      shooterState = 5;
    }
    else if (consumeEvent(40))
    {
      fireBlocked = true;
    }
    else if (consumeEvent(41))
    {
      fireBlocked = false;
      if (shooterState == 5) {
        shooterState = savedShooterState;
      }
    }
    int pos;
    if (shooterState != 5)
    {
      if ((pos = findEventIndex(candidateIds, candidateIds.length)) >= 0) {
        startAimAnimation(candidateSymbols[pos]);
      }
      int size;
      if (reloadTicks > 0)
      {
        // size is reloadTicks/4 in 16.16, so with 4 ticks it is 1.0. The bubble moves 30 across and
        // rises along an arc of height 20.
        size = (reloadTicks << 16) / 4;
        pos = shooterCenterX + (30 * size >> 16);
        int posY = boardTop + (2 * size >> 16);
        posY -= (20 * sinLookup(size * 512 >> 16) >> 16);
        setUnitPosition(aimBubble, pos, posY - 26);
        pos = shooterCenterX + 30;
        posY = boardTop + 2 + 6 * reloadTicks / 4;
        setUnitPosition(nextBubble, pos, posY - 26);
        reloadTicks -= 1;
        if ((gameMode == 3) && (reloadTicks == 0) && (bonusLevel < 11))
        {
          bonusLevel += rowSpacing;
          if (bonusLevel > 11) {
            bonusLevel = 11;
          }
        }
      }
      else
      {
        setUnitPosition(aimBubble, shooterCenterX, boardTop - 26);
        setUnitPosition(nextBubble, shooterCenterX + 30, boardTop + 2 - 26);
      }
      setUnitPosition(shooterUnit, shooterCenterX, boardTop - 26);
      // The effect fires once, on the frame where fireLockTimer reaches zero; after that the counter
      // keeps going below zero.
      if (--fireLockTimer == 0) {
        resetUnitState(leftUnit, leftFrame, 2, true, -1, -1, 0);
      }
    }
    boolean fireLocked = false;
    Level shot;
    int mask;
    switch (shooterState)
    {
    case 0: 
      setUnitVisible(aimBubble, true);
      setUnitVisible(nextBubble, true);
      fireLocked = fireLockTimer > 0;
      bounceEnabled = (!fireLocked);
      if ((!(fireLocked)) && (!fireBlocked) && ((hasKey(262176)) || (consumeEvent(39))))
      {
        if (((!boardAuto) && (Level.isOver())) || ((gameMode == 4) && ((Level.isDone()) || (missionPhase == 2)))) {
          break;
        }
        // Shots fired less than 8 frames apart count toward quickShots, and the second one in a
        // row starts a 3000 ms dialog.
        if (framesSinceShot < 8) {
          quickShots += 1;
        } else {
          quickShots = 0;
        }
        playFireAnimations();
        framesSinceShot = 0;
        shooterState = 1;
        shooterWait = 8;
      }
      else if ((levelKind != 2) && (gameMode != 4) && (levelKind != 4) && ((mask = Level.availableBits()) > 0))
      {
        newAimColor = aimColor;
        newNextColor = nextColor;
        if ((aimColor < 8) && (((1 << aimColor) & mask) == 0)) {
          startAimAnimation(nextSymbol());
        }
        if ((nextColor < 8) && (((1 << nextColor) & mask) == 0)) {
          startSpinAnimation(nextSymbol());
        }
      }
      break;
    case 1: 
      bounceEnabled = false;
      // Wait in state 1 until key 27 comes or the shooterWait countdown of 8 frames runs out.
      if ((!consumeEvent(27)) && (shooterWait >= 0)) {
        break;
      }
      levelShots += 1;
      if ((shot = Level.takeBall()) != null)
      {
        pos = doubleBonus > 0 ? boardBottom : boardTop;
        shot.setPosition(shooterCenterX, pos - 26);
        // Sine is used for x and cosine for y, with the angle offset by 512, which fixes the
        // launch direction.
        shot.velocityX = sinLookup((aimAngle >> 16) + 512);
        shot.velocityY = cosLookup((aimAngle >> 16) + 512);
        shot.velocityX *= shotSpeed;
        shot.velocityY *= shotSpeed;
        shot.shotType = aimColor;
      }
      shooterState = 2;
      if (quickShots >= 2)
      {
        quickShots = 0;
        fireLockTimer = toFrames(3000);
      }
      break;
    case 2: 
      bounceEnabled = false;
      initParticles();
      shooterState = 3;
      break;
    case 3: 
      bounceEnabled = false;
      if ((boardAuto) || (reloadTicks <= 0))
      {
        shooterState = 0;
      }
      break;
    case 4: 
      bounceEnabled = false;
      if ((consumeEvent(50)) || (shooterWait < 0))
      {
        aimColor = newAimColor;
        setUnitFrame(aimBubble, aimColor, 2);
        nextColor = newNextColor;
        setUnitFrame(nextBubble, nextColor, 2);
      }
      if ((consumeEvent(51)) || (shooterWait < 0))
      {
        shooterState = 0;
      }
      break;
    case 5: 
      bounceEnabled = false;
      if (consumeEvent(43))
      {
        shooterState = savedShooterState;
      }
      break;
    case 6: 
      bounceEnabled = false;
    }
    if (!paused) {
      framesSinceShot += 1;
    }
    shooterWait -= 1;
    updateGuide();
  }
  
  public static final int decodeSymbol(){
    int mask;
    return ((mask=Level.availableBits())>0)?findBit(mask,randomInt(countBits(mask))+1):randomInt(8);
  }
  private static int nextSymbol()
  {
    int sym;
    int mask;
    if (gameMode == 3) {
      // In mode 3 the mask is the low bitLengths[currentLevel] bits. A mask of zero, or level kind
      // 4, allows all 8 symbols.
      mask = (1 << bitLengths[currentLevel]) - 1;
    } else {
      mask = Level.availableBits();
    }
    if ((mask == 0) || (levelKind == 4)) {
      mask = 255;
    }
    // Queued symbols come first. Otherwise a random roll against weightedChance picks between a
    // plain random symbol and a weighted one.
    if ((bitsLeft != 0) || (weightedChance <= randomInt(100))) {
      int tries = 0;
      do
      {
        if (bitsLeft > 0)
        {
          sym = bitQueue[(--bitsLeft)];
          // A bitRepeat of -1 refills the queue forever; otherwise it allows that many more
          // refills.
          if ((bitsLeft == 0) && ((bitRepeat == -1) || (bitRepeat-- > 0))) {
            bitsLeft = bitQueueSize;
          }
        }
        else
        {
          sym = randomInt(8);
        }
        tries++;
      } while ((sym < 8) && ((1 << sym & mask) == 0) && (tries < 20));
    } else {
      if (gameMode == 3)
      {
        int bit = findBit(mask = bitLimits[currentLevel], randomInt(countBits(mask)) + 1);
        sym = answerTable[bit];
      }
      else
      {
        int total = 0;
        for (int i = 0; i < 21; i++) {
          total += colorWeights[i];
        }
        if (total > 0)
        {
          // weighted pick over the 21 symbol weights
          int v = randomInt(total);
          int acc = 0;
          int i = 0;
          do {
            acc += colorWeights[(i++)];
          } while ((v >= acc) && (i <= 21));
          sym = answerTable[(i - 1)];
        }
        else
        {
          sym = decodeSymbol();
        }
      }
      // The weighted pick resets weightedChance to bufferFillColor, and each call with an empty queue
      // adds symbolStep, so the chance of the next weighted pick changes over time.
      weightedChance = bufferFillColor;
    }
    if (bitsLeft == 0) {
      weightedChance += symbolStep;
    }
    return sym;
  }
  private static void initParticles()
  {
    // Moves the next symbol into the aim slot, draws a new preview, and starts the 4-tick flash
    // through state 3.
    shooterState = 3;
    savedShooterState = shooterState;
    aimColor = nextColor;
    nextColor = nextSymbol();
    setUnitFrame(aimBubble, aimColor, 2);
    setUnitVisible(aimBubble, true);
    setUnitPosition(aimBubble, shooterCenterX + 30, boardTop + 2 - 26);
    setUnitFrame(nextBubble, nextColor, 2);
    setUnitVisible(nextBubble, true);
    setUnitPosition(nextBubble, 0, -100);
    reloadTicks = 4;
  }
  private static void startAimAnimation(int type)
  {
    newAimColor = type;
    setUnitCooldown(createUnit(Level.reloadSprite, 0, shooterCenterX, boardTop - 26, 0, 1, 1, true, false, -1, -1, 51), 50);
    shooterState = 4;
    shooterWait = 16;
  }
  private static void startSpinAnimation(int type)
  {
    newNextColor = type;
    setUnitCooldown(createUnit(Level.reloadSprite, 0, shooterCenterX + 30, boardTop + 2 - 26, 0, 1, 1, true, false, -1, -1, 51), 50);
    shooterState = 4;
    shooterWait = 16;
  }
  private static void clearBalls()
  {
    int x;
    int y;
    if (aimBubble != null)
    {
      x = aimBubble.posX;
      y = aimBubble.posY;
      markUnitDirty(aimBubble);
      createUnit(Level.popSprite, 0, x, y - 26, 3, 0, 1, true, true, -1, -1, 0);
    }
    if (nextBubble != null)
    {
      x = nextBubble.posX;
      y = nextBubble.posY;
      markUnitDirty(nextBubble);
      createUnit(Level.popSprite, 0, x, y - 26, 3, 0, 1, true, true, -1, -1, 0);
    }
    markUnitDirty(shooterUnit);
    shooterState = 6;
  }
  public static Sprite guideSprite;
  int animPhase=0;
  private static void loadGuideSprite()
  {
    if (guideSprite == null)
    {
      guideSprite = getCachedImage(159, false);
      for (int i = 0; i < 9; i++) {
        guideSprite.buildImages(i, 0, -1, -1);
      }
      // Frames is set to null only after all 9 frames are set; a non-null guideSprite skips this
      // whole block.
      guideSprite.modulePixels = null;
    }
  }
  public static boolean bounceEnabled = false;
  private static void createGuideDots()
  {
    for (int i = 0; i < 10; i++)
    {
      guideDots[i] = createUnit(guideSprite, 0, 0, 0, 1, 1, 2, true, false, -1, -1, 0);
      setUnitVisible(guideDots[i], false);
      // stagger the animation phase of each dot
      int j = 10 - i;
      while (j-- > 0) {
        updateAnimation(guideDots[i]);
      }
    }
    bubbleIndex = 0;
    bounceEnabled = false;
  }

  public static int triggerTicks2;

  public static int scrollY;

  public static byte[][][] textGroups;

  public static int bestScore2;

  public static boolean paused2 = false;

  public static int symbolStep;
  
  static byte[][] overlapFlags = new byte[5][5];
  static byte[] colorWeights = new byte[21];
  public static short[] answerTable;
  public static int lineY;

  public static Sprite bubbleFrame;
  
  static AnimTask[] guideDots = new AnimTask[10];
  public static int bubbleIndex;

  public static AnimTask leftUnit;
  public static int leftFrame;

  public static int fireLockTimer;

  public static short[] candidateIds;
  public static short[] candidateSymbols;

  public static int aimDir;
  public static int spinDir;
  static byte[] bitQueue = new byte[20];
  public static int bitsLeft;
  public static int bitQueueSize;
  public static int bitRepeat;
  public static int weightedChance;
  public static byte[] bitLengths;
  public static int[] bitLimits;
  public static int currentLevel;
  public static int rowSpacing;
  public static int missionPhase;
  public static int bonusLevel;
  public static int ammoCount2;
  public static int slowTimer;
  public static int frameMask;

  public static int doubleBonus;
  
  public static int mapCursorY;
  public static int[] pixelBuffer;

  public static int enemyHealth;



	public static int screenMode;
	
	public static int tickCount;
	
	public static byte[] resourceData;

	public static int keyFlags;
	public static byte settingFlags;
	public static byte[] textData;
	public static Graphics offscreenGraphics;
	
	public static int lastDrawnState;
	
	public static int viewX;
	public static int viewY;
	public static int scrollX;
	
	public static int scrollSpeed;
	
	public static boolean initialized;
	public static int pointerX;
	public static int pointerY;
	public static Sprite menuImage;

	public static Sprite cursorImage;
	int instanceTicks = 0;
	public static int stageWidth;
	public static int stageHeight;
	public static int stageLeft;
	public static int stageTop;

	public static int topRow;
	public static int bottomRow;
	public static int shotsFired;
	public static int shotsLeft;
	public static int scoreValue;
	public static int bonusValue;

	public static int bubbleColor;
	public static AnimTask shooterAnim;

	public static short[] textOffsets;
	public static short[] textLengths;
	public static int guideAngle;
	public static int guideColor;
	
	public static int guideMode;

	public static Sprite leftImage;

	public static int leftPalette;
	public static boolean leftAltSheet;
	public static int leftX;
	public static int leftY;
	public static Sprite rightImage;
	public static AnimTask rightUnit;
	public static int rightFrame;
	public static int rightPalette;
	
	public static int rightX;
	public static int rightY;
	public static Sprite iconImage;
	public static AnimTask iconUnit;
	public static int iconPalette;
	public static int iconX;
	public static int iconY;
	public static Sprite helpImage;
	public static AnimTask helpUnit;
	public static int helpPalette;
	public static int helpX;
	public static int helpY;
	public static final int frameDelay = toFrames(6000);
	static Sprite[] imageCache = new Sprite[18];
	static int[] imageCacheKeys = new int[18];
	static short[] lineBreaks = new short[170];
	public static int clipX;
	public static int clipY;
	public static int clipW;
	public static int clipH;
	public static int progressDrawn;
	public static int musicVolume = 0;
	public static int exitCountdown = 90;
	static Image[] backImages = new Image[2];
	
	public static int gridHeight;
	public static int marginLeft;
	public static int marginRight;
	public static byte[] frameDelays;

	public static int levelEndStep;
	public static int fireX;

	private static void updateGuide() {
		if (consumeEvent(44)) {
			guideMode = 0;
			needsRedraw = true;
		}
		if (consumeEvent(45)) {
			guideMode = 1;
			needsRedraw = true;
		}
		// Angles are 16.16 fixed point; only the integer part is kept and turned by 512 so the
		// guide lines up with the sine/cosine table's zero direction.
		guideAngle = (aimAngle >> 16) + 512;
		if (guideColor != bubbleColor) {
			// Colours above 8 all share the guide look of colour 8, so one set of guide frames
			// covers every special bubble.
			guideColor = bubbleColor < 8 ? bubbleColor : 8;
		}
		int dirX = sinLookup(guideAngle);
		int dirY = cosLookup(guideAngle);
		int dotCount = (guideMode == 1) ? 10 : 5;
		// Pulse steps 0, 3, 6, 9, 12 over five ticks and then wraps, so the first dot creeps
		// outward and the line seems to move.
		int pulse = (guidePulse % 5 * 15) / 5;
		guidePulse++;
		// With a double bonus active the shooter sits at the bottom board edge, so the guide
		// starts from there and not from the top.
		int originY = (doubleBonus > 0) ? boardBottom : boardTop;
		// Positions stay in 16.16 fixed point until drawing; the first dot is placed 30 to 42
		// pixels out from the shooter.
		int x = (shooterCenterX << 16) + dirX * (30 + pulse);
		int y = (originY - 26 << 16) + dirY * (30 + pulse);
		int stepX = dirX * 15;
		int stepY = dirY * 15;
		boolean stopped = false;
		// All ten guide units are visited each call, so dots past the stop point or past dotCount
		// are hidden and none left from an earlier frame stays shown.
		for (int index = 0; index < 10; index = index + 1) {
			if (!stopped && bounceEnabled) {
				// mirror the guide at the side walls
				if (x < Level.leftEdge) {
					// Reflect the overshoot back inside the wall: x = limit + (limit - x), with
					// the step turned round for the rest of the line.
					x += (Level.leftEdge - x << 1);
					stepX *= -1;
				} else if (x > Level.rightEdge) {
					x -= (x - Level.rightEdge << 1);
					stepX *= -1;
				}
				// The guide ends at the first blocked cell, a nearby sprite, or the dot limit (5
				// short, 10 long), whichever comes first.
				if (Level.isBlocked(x, y) || isNearSprite(x, y) || index >= dotCount) {
					stopped = true;
				} else {
					setUnitPosition(guideDots[index], x >> 16, y >> 16);
					setUnitPalette(guideDots[index], guideColor);
					setUnitVisible(guideDots[index], true);
					x += stepX;
					y += stepY;
					continue;
				}
			}
			setUnitVisible(guideDots[index], false);
		}
	}

	private static void loadHudImages() {
		if (leftImage == null) {
			// Each image is loaded only when its slot is null; the palette and layout setters null
			// a slot to force a reload with new settings.
			leftImage = loadBoxedImage((leftAltSheet ? 170 : 167), leftPalette);
		}
		if (rightImage == null) {
			rightImage = loadBoxedImage((rightAltSheet ? 168 : 169), rightPalette);
		}
		if (iconImage == null) {
			if (gameMode == 3) {
				iconImage = loadBoxedImage(172, iconPalette);
			} else {
				iconImage = loadImage(172, iconPalette, false);
				// Outside mode 3 the icon sheet gets a box with a fixed 11 in place of the -1 that
				// loadImage passes, so it is set up by hand and not through loadBoxedImage.
				iconImage.buildImages(iconPalette, 0, 11, -1);
			}
		}
		if (helpImage == null) {
			helpImage = loadBoxedImage(173, helpPalette);
		}
		leftX = 120;
		leftY = 320;
		rightX = 120;
		rightY = 320;
		iconX = 120;
		iconY = 320;
		helpX = 120;
		helpY = 320;
	}

	private static void createHudUnits() {
		// The speed field is read as the start frame before it is zeroed, so the unit is built
		// with the old value and then reset to frame 0.
		leftUnit = createUnit(leftImage, leftPalette, 0, 0, leftFrame, 1, 2, true, false, -1, -1, 0);
		leftFrame = 0;
		setUnitFrame(leftUnit, leftFrame, 2);
		setUnitCooldown(leftUnit, 27);
		// As with the left unit, rightFrame is passed in and only then set to 2.
		rightUnit = createUnit(rightImage, rightPalette, 0, 0, rightFrame, 1, 2, true, false, -1, -1, 0);
		rightFrame = 2;
		setUnitFrame(rightUnit, rightFrame, 2);
		iconUnit = createUnit(iconImage, iconPalette, 0, 0, 0, 1, 2, true, false, -1, -1, 0);
		setUnitCooldown(iconUnit, 48);
		helpUnit = createUnit(helpImage, helpPalette, 0, 0, 0, 3, 2, true, false, -1, -1, 0);
		fireLockTimer = 0;
	}

	private static void releaseHudImages() {
		leftImage = null;
		rightImage = null;
		leftUnit = null;
		rightUnit = null;
		// In menu state 9 the icon font and cursor are kept so they can go on being used while the
		// rest is released.
		if (levelEndStep != 9) {
			iconImage = null;
			iconUnit = null;
		}
		helpImage = null;
		helpUnit = null;
	}

	private static void applyLayoutFlags(boolean leftAlt, boolean rightAlt) {
		// Changing a layout flag drops the matching sprite so the next loadHudImages picks the other
		// resource (170/167 or 168/169).
		if (leftAltSheet != leftAlt) {
			leftImage = null;
			leftAltSheet = leftAlt;
		}
		if (rightAltSheet != rightAlt) {
			rightImage = null;
			rightAltSheet = rightAlt;
		}
	}

	/**
	 * The left and right images each take the alt palette only while their own layout flag is set.
	 */
	private static void setPalettes(int normalPalette, int altPalette, int newIconPalette) {
		int palette = leftAltSheet ? altPalette : normalPalette;
		if (leftPalette != palette) {
			leftImage = null;
			leftPalette = palette;
		}
		palette = rightAltSheet ? altPalette : normalPalette;
		if (rightPalette != palette) {
			rightImage = null;
			rightPalette = palette;
		}
		if (iconPalette != newIconPalette) {
			iconImage = null;
		}
		iconPalette = newIconPalette;
	}

	private static void playFireAnimations() {
		playSound(194);
		resetUnitState(leftUnit, 1, 1, true, leftFrame, 2, 0);
		resetUnitState(rightUnit, 0, 1, true, rightFrame, 2, 0);
		int offset = 0;
		if (gameMode == 3) {
			// In mode 3 the cursor frame is moved by the board's rows times 4 over this level's frame
			// delay; a zero entry in frameDelays would throw here.
			offset = (Level.rowSpan * 4) / frameDelays[currentLevel];
		}
		resetUnitState(iconUnit, 4 + offset, 1, true, 0 + offset, 2, 0);
	}

	private static void updateHudUnits() {
		if (paused) {
			return;
		}
		if (fireLockTimer > 0 && isLeftIdle()) {
			resetUnitState(leftUnit, 8, 2, true, leftFrame, 2, 0);
		}
		if (Level.scoreChanged) {
			int combo = Level.dropCount;
			int streak = Level.streakCount;
			if (combo >= 2) {
				// Combos of 2, 3 and 4 or more show frames 8, 9 and 10; a streak is shown only
				// when no drops are pending and no combo is.
				int frame = (combo >= 4) ? 10 : ((combo >= 3) ? 9 : 8);
				resetUnitState(rightUnit, frame, 1, true, rightFrame, 2, 0);
			} else if (Level.pendingDrops == 0 && streak >= 4) {
				int frame = (streak >= 6) ? 6 : ((streak >= 5) ? 5 : 4);
				resetUnitState(rightUnit, frame, 1, true, rightFrame, 2, 0);
			}
		}
		// The idle face shows 3 while drops are pending, 1 after frameDelay has passed, otherwise
		// 2; the unit is switched only when this changes.
		int idleFrame = (Level.pendingDrops > 0) ? 3 : ((framesSinceShot > frameDelay) ? 1 : 2);
		if (idleFrame != rightFrame) {
			rightFrame = idleFrame;
			rightUnit.state = 1;
			setUnitSpeed(rightUnit, rightFrame, 2);
		}
		setUnitPosition(leftUnit, leftX, leftY);
		setUnitPosition(rightUnit, rightX, rightY);
		setUnitPosition(iconUnit, iconX, iconY);
		setUnitPosition(helpUnit, helpX, helpY);
	}

	private static void playEndAnimations(boolean won) {
		resetUnitState(rightUnit, won ? 11 : 7, 2, true, rightFrame, 2, 0);
		resetUnitState(leftUnit, won ? 6 : 4, 2, true, leftFrame, 2, 0);
		if (won) {
			resetUnitState(iconUnit, 9, 2, true, 0, 2, 0);
		}
	}

	private static boolean isLeftIdle() {
		// The left unit's animation falls back to 0 when its timed animation ends.
		return leftUnit != null && leftUnit.anim == 0;
	}

	private static boolean isRightIdle() {
		return rightUnit != null && rightUnit.anim == rightFrame;
	}

	private static void clearImageCache() {
		for (int slot = 0; slot < 18; slot++) {
			imageCache[slot] = null;
			imageCacheKeys[slot] = -1;
		}
		// Collect right away so the dropped sheets free memory before the next large load.
		System.gc();
	}

	private static Sprite getCachedImage(int resourceId, boolean boxed) {
		return fetchImage(resourceId, boxed, 0);
	}

	public static final Sprite getImage(int resourceId) {
		return fetchImage(resourceId, true, 0);
	}

	private static Sprite fetchImage(int resourceId, boolean boxed, int palette) {
		Sprite cached;
		if ((cached = findCachedImage(resourceId)) != null) {
			return cached;
		}
		Sprite loaded = loadImage(resourceId, palette, boxed);
		// store in the highest free cache slot, if any
		int slot = 17;
		// Walk down from slot 16 to slot 0; slot 17 is never filled. If no slot is free, the image
		// is returned uncached and gets loaded again on every call.
		do {
			int current = slot;
			slot = current - 1;
			if (current <= 0) {
				return loaded;
			}
		} while (imageCacheKeys[slot] != -1);
		imageCacheKeys[slot] = resourceId;
		imageCache[slot] = loaded;
		return loaded;
	}

	private static void evictImage(int resourceId) {
		for (int slot = 0; slot < 18; slot++) {
			if (imageCacheKeys[slot] == resourceId) {
				imageCache[slot] = null;
				imageCacheKeys[slot] = -1;
			}
		}
	}

	private static Sprite findCachedImage(int resourceId) {
		for (int slot = 0; slot < 18; slot++) {
			if (imageCacheKeys[slot] == resourceId) {
				return imageCache[slot];
			}
		}
		return null;
	}

	private static Sprite loadImageNoCache(int resourceId) {
		return loadImage(resourceId, 0, true);
	}

	private static Sprite loadBoxedImage(int resourceId, int palette) {
		return loadImage(resourceId, palette, true);
	}

	/**
	 * Returns null on any failure while opening or reading, so callers must check for null.
	 */
	private static Sprite loadImage(int resourceId, int palette, boolean boxed) {
		Sprite spriteSheet = new Sprite();
		try {
			InputStream inputStream = openResourceStream(resourceId);
			spriteSheet.load(inputStream, 0, bufferSize);
			inputStream.close();
			if (boxed) {
				spriteSheet.buildImages(palette, 0, -1, -1);
				// A boxed sheet drops its alternate image after buildImages, which frees that memory.
				spriteSheet.modulePixels = null;
			}
			spriteSheet.selectPalette(palette);
		} catch (Exception e) {
			spriteSheet = null;
		}
		return spriteSheet;
	}

	private static Sprite loadOptionalImage(int resourceId, boolean boxed) {
		return loadImage(resourceId, 0, boxed);
	}

	private static void drawCachedImage(int resourceId, Graphics g, int palette, int frame, int x, int y) {
		Sprite image;
		// A non-zero palette always loads a fresh copy, so the shared cached sheet is never
		// recoloured.
		if ((image = findCachedImage(resourceId)) == null || palette != 0) {
			(image = loadOptionalImage(resourceId, false)).keepImages = true;
			image.keepData = true;
			image.selectPalette(palette);
		}
		image.drawFrame(g, frame, x, y);
	}

	private static void drawScreenBelow(int amount) {
		dispatchState(screenTop - amount, 3);
	}

	private static void drawSoftKeys(Graphics graphics, int rightTextId, int leftTextId) {
		Sprite spriteSheet = sprites[0];
		spriteSheet.currentPalette = 0;
		if (rightTextId >= 0) {
			spriteSheet.drawText(graphics, getText((short) rightTextId), 238, 318, 40);
		}
		if (leftTextId >= 0) {
			spriteSheet.drawText(graphics, getText((short) leftTextId), 2, 318, 36);
		}
	}

	private static void openMenu(int recordId, int background) {
		clearUnits();
		loadRecord(0, recordId);
		drawBackground(background);
		backImages[0] = backgroundImage;
		needsRedraw = true;
	}

	private static void openMenuOnPanel(int recordId) {
		openMenu(recordId, 4);
	}

	private static void resetView() {
		handleKeyInput(0);
		updateAll();
	}

	private static void renderFrame(boolean withSoftKeys) {
		if (needsRedraw) {
			resetClipToScreen();
			if (withSoftKeys) {
				drawSoftKeys(graphics, 1846, 1844);
			}
		}
		flushAll();
		refreshAllLayers();
		setFullClip();
		drawRows(0, needsRedraw);
	}

	private static void drawPanel(Graphics graphics, int x, int y, int width, int height) {
		Sprite cornerSprite = getImage(157);
		drawFrameBar(graphics, x + 8, y, width - 16, height);
		int rightEdge = x + width - 8;
		int bottomEdge = y + height - 8;
		int innerHeight = height - 16;
		cornerSprite.drawFrame(graphics, 0, x, y);
		cornerSprite.drawFrame(graphics, 2, rightEdge, y);
		cornerSprite.drawFrame(graphics, 5, x, bottomEdge);
		cornerSprite.drawFrame(graphics, 7, rightEdge, y + height - 8);
		cornerSprite.drawFrame(graphics, 3, x, y + 8);
		cornerSprite.drawFrame(graphics, 4, rightEdge, y + 8);
		int tiles;
		if ((tiles = innerHeight / 8) > 0) {
			int tileY = y + 8 + innerHeight % 8;
			while (true) {
				// A post-decrement loop that runs exactly tiles times; the first tile is moved
				// down by the remainder so the column ends flush with the bottom corner.
				int remaining = tiles;
				tiles = remaining - 1;
				if (remaining <= 0) {
					break;
				}
				cornerSprite.drawFrame(graphics, 3, x, tileY);
				cornerSprite.drawFrame(graphics, 4, rightEdge, tileY);
				tileY += 8;
			}
		}
	}

	private static void drawFrameBar(Graphics graphics, int x, int y, int width, int height) {
		Sprite edgeSprite = getImage(157);
		int bottomEdge = y + height - 8;
		edgeSprite.drawFrame(graphics, 1, x, y);
		edgeSprite.drawFrame(graphics, 6, x, bottomEdge);
		int tiles;
		if ((tiles = width / 8) > 0) {
			// Shifting by width % 8 lets the last 8-pixel tile end exactly at the right edge.
			int tileX = x + width % 8;
			while (true) {
				int remaining = tiles;
				tiles = remaining - 1;
				if (remaining <= 0) {
					break;
				}
				edgeSprite.drawFrame(graphics, 1, tileX, y);
				edgeSprite.drawFrame(graphics, 6, tileX, bottomEdge);
				tileX += 8;
			}
		}
		graphics.setColor(16763194);
		graphics.fillRect(x, y + 8, width, height - 16);
	}

	private static void drawHorizontalLine(int y, int color) {
		graphics.setColor(color);
		graphics.drawLine(0, y, 240, y);
	}

	private static int drawWrappedText(Sprite font, Graphics graphics, byte[] text,
			int x, int anchorY, int flags, int startLine, int maxLines) {
		int lineCount = 0;
		short length = (short) text.length;
		short[] lineBreaks = GameCanvas.lineBreaks;
		for (short index = 0; index < length; index++) {
			if (text[index] == 10) {
				lineBreaks[lineCount++] = index;
			}
		}
		// The text end is stored as the last break, so line n runs from break n-1 plus 1 up to
		// break n. The table holds 170 entries, so text may have at most 169 newlines.
		lineBreaks[lineCount++] = length;
		int shownLines = lineCount < maxLines ? lineCount : maxLines;
		// The line step is the font height plus the spacing kept in the low byte of widths[0].
		int lineHeight = font.lineSpacing + (font.moduleHeights[0] & 255);
		// Flag 0x20 places the block by its bottom line and flag 2 by its middle, so anchorY is
		// moved up by all or half the block's height.
		if ((flags & 0x20) != 0) {
			anchorY -= lineHeight * (shownLines - 1);
		} else if ((flags & 2) != 0) {
			anchorY -= (lineHeight * (shownLines - 1)) >> 1;
		}
		int endLine;
		if ((endLine = startLine + maxLines) > lineCount) {
			endLine = lineCount;
		}
		// Lines more than one line height outside the clip are skipped, yet anchorY still
		// advances.
		int clipTop = graphics.getClipY() - lineHeight;
		int clipBottom = clipTop + graphics.getClipHeight() + (lineHeight << 1);
		for (int line = startLine; line < endLine; line++) {
			Sprite.textStart = line > 0 ? lineBreaks[line - 1] + 1 : 0;
			Sprite.textEnd = lineBreaks[line];
			if (anchorY > clipTop && anchorY < clipBottom) {
				font.drawText(graphics, text, x, anchorY, flags);
			}
			anchorY += lineHeight;
		}
		// Clear the slice bounds so later drawText calls draw whole strings again.
		Sprite.textStart = -1;
		Sprite.textEnd = -1;
		return lineCount;
	}

	private static int drawText(Sprite font, Graphics graphics, byte[] text,
			int x, int anchorY, int flags) {
		return drawWrappedText(font, graphics, text, x, anchorY, flags, 0, 99);
	}

	private static void setFullClip() {
		graphics.setClip(0, 0, 240, 320);
	}

	public static final void setPlayClip() {
		graphics.setClip(0, 25, 240, 320);
	}

	private static void saveClip() {
		clipX = graphics.getClipX();
		clipY = graphics.getClipY();
		clipW = graphics.getClipWidth();
		clipH = graphics.getClipHeight();
	}

	private static void restoreClip() {
		graphics.setClip(clipX, clipY, clipW, clipH);
	}

	private static void resetClipToScreen() {
		graphics.setClip(0, 0, 240, 320);
		drawBuffer();
	}

	public static final void setClipRect(int x, int y, int w, int h) {
		graphics.setClip(0, 25, 240, 320);
		graphics.clipRect(x, y, w, h);
		drawBuffer();
	}

	private static void drawStatusText(Graphics graphics, int textRef, int anchorY) {
		graphics.setClip(0, 0, 240, 320);
		Sprite spriteSheet = sprites[1];
		spriteSheet.currentPalette = 1;
		spriteSheet.drawText(graphics, getText(textRef), 120, anchorY, 3);
	}

	private static void drawCenteredText(Graphics graphics, int textRef) {
		drawStatusText(graphics, textRef, 22);
	}

	private static void drawProgressBar(Graphics graphics, int midX, int y, int length, int fill, boolean redraw) {
		Sprite progressSprite = getImage(158);
		// progressDrawn holds the fill already drawn; redraw resets it, and after that only the new
		// pixels are painted each call.
		if (fill > length) {
			fill = length;
		}
		int left = midX - (length >> 1);
		if (redraw) {
			progressSprite.drawFrame(graphics, 0, left, y);
			progressSprite.drawFrame(graphics, 1, left + length, y);
			for (int offset = 0; offset < length; offset++) {
				progressSprite.drawFrame(graphics, 4, left + offset, y);
			}
			progressDrawn = 0;
		}
		// only the part filled since the last call is drawn
		for (int offset = progressDrawn; offset < fill; offset++) {
			progressSprite.drawFrame(graphics, 3, left + offset, y);
		}
		progressSprite.drawFrame(graphics, 2, left + fill, y);
		progressDrawn = fill;
	}

	private static void drawGauge(int value, int max, boolean redraw, boolean raised) {
		int y = raised ? 270 : 306;
		// Example: value 50 of max 100 gives 216*50/100-2 = 106. max must be non-zero.
		int fill = (216 * value) / max - 2;
		drawProgressBar(graphics, 120, y, 216, fill, redraw);
	}

	private static void paintFrame() {
		if (!needsRedraw && lastDrawnState != 0) {
			Level.clearBoard();
			flushAll();
			redrawSprites();
			drawPopupSprite();
		} else {
			setPlayClip();
			drawBuffer();
		}
		if (soundOn && !paused) {
			setPlayClip();
			graphics.setColor(((frameCounter & 1) == 0) ? -16711936 : -1);
			graphics.drawLine(marginLeft + 1, lineY, 240 - marginRight - 1, lineY);
		}
		drawFooter();
		stepPopup();
		Level.drawCells();
		byte layer = 4;
		// Layers are drawn from 3 down to 0, so layer 0 ends up on top.
		while (layer > 0) {
			refreshLayerOnce(--layer);
			drawSprites(layer);
		}
		copyPopupPosition();
		redrawIfDirty();
		lastDrawnState = gameState;
		// A non-zero lastDrawnState lets the next frame do a partial redraw; pending animations
		// (outside state 3) or framePressed force a full one.
		if (Level.pendingAnims > 0 && lastDrawnState != 3) {
			lastDrawnState = 0;
		}
		if (framePressed > 0) {
			lastDrawnState = 0;
		}
		// Non-short-circuit &: exitCountdown drops on every frame where gridHeight is non-zero and
		// differs from the last value kept.
		if ((gridHeight != musicVolume) & (gridHeight != 0)) {
			exitCountdown--;
		}
		if (exitCountdown >= 0) {
			musicVolume = gridHeight;
		} else {
			// Once the countdown passes zero, sound is stopped and gameThread is cleared.
			SoundServer.stopAll();
			gameThread = null;
		}
	}

	private static void formatMinutes(int seconds, byte[] out) {
		if (out.length < 5) {
			return;
		}
		// Only two digits are kept for each field, so 6000 seconds shows as "00:00" (100 minutes).
		int min = seconds / 60;
		int sec = seconds % 60;
		out[0] = (byte) (48 + (min / 10) % 10);
		out[1] = (byte) (48 + min % 10);
		out[2] = 58;
		out[3] = (byte) (48 + (sec / 10) % 10);
		out[4] = (byte) (48 + sec % 10);
	}

	private static void formatHms(int seconds, byte[] out) {
		int h = seconds / 3600;
		// Example: 3725 seconds gives h=1, m=2, s=5, written as "01:02:05"; out must hold at least
		// 8 bytes.
		int m = (seconds - h * 3600) / 60;
		int s = seconds % 60;
		out[0] = (byte) (48 + (h / 10) % 10);
		out[1] = (byte) (48 + h % 10);
		out[2] = 58;
		out[3] = (byte) (48 + (m / 10) % 10);
		out[4] = (byte) (48 + m % 10);
		out[5] = 58;
		out[6] = (byte) (48 + (s / 10) % 10);
		out[7] = (byte) (48 + s % 10);
	}

	private static void shakeScreen() {
		if ((fireX & 1) == 0) {
			graphics.translate(-2, -2);
		} else {
			graphics.translate(0, 0);
		}
		needsRedraw = true;
	}

	private static int clampToScreen(Image image, int x, int margin) {
		int w = image.getWidth();
		// x is a centre point; the image is moved just far enough to sit inside margin on a
		// 240-pixel-wide screen.
		int left = x - (w >> 1);
		int right = left + w;
		if (left < margin) {
			x += (margin - left);
		} else if (right > 240 - margin) {
			x -= (right - (240 - margin));
		}
		return x;
	}



	public static int screenWidth;
    static boolean choiceMade=false;
    
    public static boolean firstDraw;
    private static final int yes = 2308;
    private static final int not = 2310;

	private static final int RECORDS = 2;
	private static final int MAX_DRAW_ROWS = 16;
	private static final int MAX_SPRITES = 9;

	public static int soundId;

	public static int winPoints;
	public static boolean repaintPending;
	public static boolean screenChanged;
	public static boolean inMenu;
	public static int currentState;
	
	public static int stateTime;
	public static int selectedIndex;

	public static short[] textBytes;
	
	static short[][] rowEvents = new short[RECORDS][MAX_DRAW_ROWS];
	static short[][] rowChoices = new short[RECORDS][MAX_DRAW_ROWS];
	static boolean[][] dirtyCells = new boolean[RECORDS][MAX_DRAW_ROWS];
	static short[][] cellTypes = new short[RECORDS][MAX_DRAW_ROWS];
	static short[][] cellFrame = new short[RECORDS][MAX_DRAW_ROWS];
	static byte[][] cellFrameCount = new byte[RECORDS][MAX_DRAW_ROWS];
	static short[][][] cellFrames = new short[RECORDS][MAX_DRAW_ROWS][];
	static short[][][] cellValues = new short[RECORDS][MAX_DRAW_ROWS][];
	
	static int[] bgColor = new int[RECORDS];
	static byte[] textAlign = new byte[RECORDS];
	static short[] textOffsetX = new short[RECORDS];
	static int[] itemCount = new int[RECORDS];
	static boolean[] wrapsAround = new boolean[RECORDS];
	static short[] baseX = new short[RECORDS];
	static short[] baseY = new short[RECORDS];
	static byte[] visibleRows = new byte[RECORDS];
	static byte[] rowHeight = new byte[RECORDS];
	static byte[] textStyle = new byte[RECORDS];
	static Sprite[] arrowSprites = new Sprite[RECORDS];
	static AnimTask[] upArrows = new AnimTask[RECORDS];
	static AnimTask[] downArrows = new AnimTask[RECORDS];
	static int[] upArrowFrame = new int[RECORDS];
	static int[] downArrowFrame = new int[RECORDS];
	static int[] fontIndex = new int[RECORDS];
    static byte[] rowPalette = new byte[RECORDS];
	static byte[] selectedPalette = new byte[RECORDS];
	static byte[] lockedPalette = new byte[RECORDS];
	static byte[] lockedSelectedPalette = new byte[RECORDS];
	static int[] titleTextIds = new int[RECORDS];
	static int[] animId = new int[RECORDS];
	static int[] spriteIds = new int[RECORDS];
    static short[] offsetX = new short[RECORDS];
	static short[] offsetY = new short[RECORDS];
	static byte[] flipMode = new byte[RECORDS];
	static int[] selectedRows = new int[RECORDS];
	static int[] firstVisibleRows = new int[RECORDS];
	static int[] pressRow = new int[RECORDS];
    static Sprite[] rowIcons = new Sprite[RECORDS];
	static byte[] selectedIconFrame = new byte[RECORDS];
	static byte[] iconFrame = new byte[RECORDS];
	public static int hiddenRowTextId = -1;
	static boolean[] redrawRows = new boolean[2];
	public static int spriteCount;
	static short[] spriteOrder = new short[MAX_SPRITES];
	static Image[] spriteImages = new Image[MAX_SPRITES];
	static byte[] spriteLayer = new byte[MAX_SPRITES];
	static short[] spriteDX = new short[MAX_SPRITES];
	static short[] spriteDY = new short[MAX_SPRITES];
	static short[] spriteDuration = new short[MAX_SPRITES];
	static byte[] spriteMoveType = new byte[MAX_SPRITES];
	static short[] spriteStartX = new short[MAX_SPRITES];
	static short[] spriteStartY = new short[MAX_SPRITES];
	static short[] spriteEndTime = new short[MAX_SPRITES];
	static byte[] spriteFrameA = new byte[MAX_SPRITES];
	static short[] spriteAccX = new short[MAX_SPRITES];
	static short[] spriteAccY = new short[MAX_SPRITES];
	static short[] spriteEndDuration = new short[MAX_SPRITES];
	static byte[] spriteFrameB = new byte[MAX_SPRITES];
	static short[] spriteDrawX = new short[MAX_SPRITES];
	static short[] spriteDrawY = new short[MAX_SPRITES];
	static short[] spriteW = new short[MAX_SPRITES];
	static short[] spriteH = new short[MAX_SPRITES];
	static short[] lastDrawX = new short[MAX_SPRITES];
	static short[] lastDrawY = new short[MAX_SPRITES];
	static short[] lastDrawW = new short[MAX_SPRITES];
	static short[] lastDrawH = new short[MAX_SPRITES];
	static byte[] spriteState = new byte[MAX_SPRITES];
	static byte[] spriteFrame = new byte[MAX_SPRITES];
	static short[] spriteTimer = new short[MAX_SPRITES];
	static short[] spriteX = new short[MAX_SPRITES];
	static short[] spriteY = new short[MAX_SPRITES];
	static boolean[] spriteSkipFirst = new boolean[MAX_SPRITES];
	static boolean[] spriteDirty = new boolean[MAX_SPRITES];
	static boolean[] spriteDone = new boolean[MAX_SPRITES];
	static boolean[] spriteLoop = new boolean[MAX_SPRITES];
	static int[] spriteSound = new int[MAX_SPRITES];
	
	static int[] slotValues = new int[4];
	static byte[] slotTypes = new byte[4];
	
	private static int getSelectedRow(int slot) {return selectedRows[slot];}
	private static int selectedChoice(int slot) {return rowChoices[slot][getSelectedRow(slot)];}
	private static int selectedEvent(int slot) {return rowEvents[slot][getSelectedRow(slot)];}

    /**
     * Reads menu record recordId into slot. It fills the per-row text ids, positions, cell types
     * and cycling values, then resets the cursor to the first row. Each slot holds at most
     * MAX_DRAW_ROWS items.
     */
    private static void loadRecord(int slot, int recordId)
	{
        try
		{
            DataInputStream dis = openResource(recordId);
            baseX[slot] = dis.readShort();
            short centerY = dis.readShort();
            byte rowsAbove = dis.readByte();
            byte rowsBelow = dis.readByte();
            rowHeight[slot] = dis.readByte();
            textStyle[slot] = dis.readByte();
            textOffsetX[slot] = dis.readShort();
            textAlign[slot] = dis.readByte();
            int arrowSpriteId = dis.readInt();
            short topOffsetX = dis.readShort();
            short topOffsetY = dis.readShort();
            short bottomOffsetX = dis.readShort();
            short bottomOffsetY = dis.readShort();
            fontIndex[slot] = dis.readInt();
            rowPalette[slot] = dis.readByte();
            selectedPalette[slot] = dis.readByte();
            lockedPalette[slot] = dis.readByte();
            lockedSelectedPalette[slot] = dis.readByte();
            titleTextIds[slot] = dis.readInt();
            animId[slot] = dis.readInt();
            spriteIds[slot] = dis.readInt();
            offsetX[slot] = dis.readShort();
            offsetY[slot] = dis.readShort();
            flipMode[slot] = dis.readByte();
            short iconSpriteId = dis.readShort();
            selectedIconFrame[slot] = dis.readByte();
            iconFrame[slot] = dis.readByte();
            wrapsAround[slot] = (dis.readByte() == 1);
            itemCount[slot] = dis.readInt();
			// Loading record 119 before isDone() is true drops its last item from the count, so
			// that entry is never read into the row buffers.
			if (!isDone())
				if (recordId == 119)
					itemCount[slot]--;

            for (int i = 0; i < itemCount[slot]; i++) {
                rowTextIds[slot][i] = dis.readShort();
                rowEvents[slot][i] = dis.readShort();
                rowChoices[slot][i] = dis.readShort();
                cellTypes[slot][i] = (short) dis.readByte();
                // The value count is read as an int but stored as a byte. Counts above 127 wrap to
                // zero or negative, and then no value or frame arrays are allocated for the cell.
                byte valueCount = (byte) dis.readInt();
                cellFrameCount[slot][i] = valueCount;
                if (valueCount > 0) {
                    cellValues[slot][i] = new short[valueCount];
                    cellFrames[slot][i] = new short[valueCount];
                    for (int j = 0; j < valueCount; j++)
                        cellValues[slot][i][j] = dis.readShort();
                    cellFrame[slot][i] = 0;
                }
                // Frame slots beyond frameCount are filled with 0. Frames in the stream beyond
                // valueCount are not read, so the stream stays in step only when frameCount is no
                // larger than valueCount.
                byte frameCount = (byte) dis.readInt();
                for (int j = 0; j < valueCount; j++)
                    cellFrames[slot][i][j] = j < frameCount ? dis.readShort() : (short) 0;
				// the hidden row is overwritten by the next one
				if (rowTextIds[slot][i] == hiddenRowTextId)
					i--;
            }
            // The window shows rowsAbove rows, the centre row and rowsBelow rows. For example, 2
            // above and 2 below give 5 visible rows.
            visibleRows[slot] = (byte) (rowsAbove + 1 + rowsBelow);
            // The top visible row is rowsAbove row heights above the centre. For example, centerY
            // 160 with 2 rows above and height 20 puts baseY at 120.
            baseY[slot] = (short) (centerY - (rowsAbove * rowHeight[slot]));
			if (hiddenRowTextId != -1)
				itemCount[slot]--;

            selectedRows[slot] = 0;
            firstVisibleRows[slot] = 0;
            pressRow[slot] = 0; 
            updateRowFlags(slot);
			upArrows[slot] = null;
			downArrows[slot] = null;
			if (arrowSpriteId >= 0) {
				arrowSprites[slot] = getImage(arrowSpriteId);
				// The header arrows are placed one row beyond the visible window, above its first
				// row and below its last row.
				upArrows[slot] = createUnit(arrowSprites[slot], 0, baseX[slot] + topOffsetX, centerY - ((rowsAbove + 1) * rowHeight[slot]) + topOffsetY, upArrowFrame[slot], 0, 2, true, false, -1, -1, 0);
				downArrows[slot] = createUnit(arrowSprites[slot], 0, baseX[slot] + bottomOffsetX, centerY + ((rowsBelow + 1) * rowHeight[slot]) + bottomOffsetY, downArrowFrame[slot], 0, 2, true, false, -1, -1, 0);
			}
            if (iconSpriteId >= 0)
                rowIcons[slot] = getImage(iconSpriteId);
			backImages[slot] = null;
			bgColor[slot] = 0;
			consumeAllEvents(14);
			firstDraw=false;
        }
        catch (Exception e)
		{
			itemCount[slot] = 0;
			arrowSprites[slot] = null;
			upArrows[slot] = null;
			downArrows[slot] = null;			
			rowIcons[slot] = null;
        }
    }

    /**
     * Wraps frame into the cell's value range. For example, frame 7 with 3 values selects value 1.
     * Cells with no values are left unchanged.
     */
    private static void setCellFrame(int slot, int row, int frame) {
        byte count = cellFrameCount[slot][row];
        if (count > 0)
           cellFrame[slot][row] = (short) (frame % count);
    }
    
    /**
     * Arrow frames show the disabled look at either end of the list. When wrapsAround is set, the
     * list wraps and the arrows always show as enabled.
     */
    private static void updateRowFlags(int index) {
        upArrowFrame[index] = selectedRows[index] <= 0 && !wrapsAround[index] ? 0 : 1;
        downArrowFrame[index] = selectedRows[index] >= itemCount[index] - 1 && !wrapsAround[index] ? 3 : 4;
    }

    /**
     * Empties slot index and marks its arrows dirty so their old area gets repainted. It also
     * clears hiddenRowTextId, so the next load hides no row.
     */
    private static void resetRow(int index) {
        itemCount[index] = 0;
		arrowSprites[index] = null;
        if (upArrows[index] != null)
			markUnitDirty(upArrows[index]);
        if (downArrows[index] != null)
			markUnitDirty(downArrows[index]);
        rowIcons[index] = null;

        hiddenRowTextId = -1;
	}
		
	private static void handleKeyInput(int index) 
	{
        // Either key cycles the selected cell's value forward and wraps to the first value. Its
        // frame entry is sent as an event, followed by event 15.
        if ((hasKey(8256) || hasKey(393248)) && cellFrameCount[index][selectedRows[index]] > 0) {
	    cellFrame[index][selectedRows[index]]++;

	    if (cellFrame[index][selectedRows[index]] >= cellFrameCount[index][selectedRows[index]])
			cellFrame[index][selectedRows[index]] = 0;

	    short cellId = cellFrame[index][selectedRows[index]];
            addEvent(cellFrames[index][selectedRows[index]][cellId]);
            addEvent(15);
            dirtyCells[index][selectedRows[index]] = true;
		}
		else if (hasKey(393248)) 
		{
            // Rows with value 0 and piece value -1 trigger nothing. Otherwise event 14 is sent
            // followed by the row's value.
            if (selectedEvent(index) != 0 || selectedChoice(index) != -1) 
			{
                addEvent(14);
                addEvent(selectedEvent(index));
            }
        } 
		else if (hasKey(1028)) 
		{
			boolean moved = false;
            if (selectedRows[index] > 0) 
			{
                selectedRows[index]--;
                // Moving above the scroll window scrolls it and repaints every row. Otherwise only
                // the old and new selected rows are repainted.
                if (selectedRows[index] < firstVisibleRows[index]) {
                    firstVisibleRows[index] = selectedRows[index];
                    redrawRows[index] = true;
                } else {
                    dirtyCells[index][selectedRows[index] + 1] = true;
                    dirtyCells[index][selectedRows[index]] = true;
                }
                moved = true;
            } 
			else if (wrapsAround[index]) 
			{
                // Wrapping from the top jumps to the last item. The window is scrolled so that
                // item becomes the bottom visible row, but only when the list is longer than the
                // window.
                selectedRows[index] = itemCount[index] - 1;
                if (visibleRows[index] < itemCount[index])
                    firstVisibleRows[index] = selectedRows[index] - visibleRows[index] + 1;
                redrawRows[index] = true;
                moved = true;
			}
            if (moved) {
				updateRowFlags(index);
                setUnitFrame(upArrows[index], 2, 1);
				setUnitSpeed(upArrows[index], upArrowFrame[index], 2);
                setUnitFrame(downArrows[index], downArrowFrame[index], 2);
            }
        } 
		else if (hasKey(4352)) 
		{
			boolean moved = false;
            if (selectedRows[index] < itemCount[index] - 1) {
                selectedRows[index]++;
                // Moving below the window scrolls it by one, so the new row is the last visible
                // one.
                if (selectedRows[index] - firstVisibleRows[index] >= visibleRows[index]) {
                    firstVisibleRows[index] = selectedRows[index] - visibleRows[index] + 1;
                    redrawRows[index] = true;
                } else {
                    dirtyCells[index][selectedRows[index] - 1] = true;
                    dirtyCells[index][selectedRows[index]] = true;
                }
                moved = true;
            } 
			else if (wrapsAround[index]) 
			{
                selectedRows[index] = 0;
                if (visibleRows[index] < itemCount[index])
                    firstVisibleRows[index] = 0;
                redrawRows[index] = true;
                moved = true;
            }
            if (moved) {
                updateRowFlags(index);
                setUnitFrame(downArrows[index], 5, 1);
		setUnitSpeed(downArrows[index], downArrowFrame[index], 2);
                setUnitFrame(upArrows[index], upArrowFrame[index], 2);
            }
        } 
		else if (hasKey(2064) && cellFrameCount[index][selectedRows[index]] > 0) 
		{
            cellFrame[index][selectedRows[index]]--;
			
			// Stepping back from the first value wraps to the last one.
			if (cellFrame[index][selectedRows[index]] < 0)	cellFrame[index][selectedRows[index]] = (short) (cellFrameCount[index][selectedRows[index]] - 1);
            short cellId = cellFrame[index][selectedRows[index]];
            addEvent(cellFrames[index][selectedRows[index]][cellId]);
            addEvent(15);
            dirtyCells[index][selectedRows[index]] = true;
		}
	}
	
    /**
     * Draws the rows in the scroll window. When redrawAll is set, or after scrolling, every visible row
     * is repainted; otherwise only rows marked dirty are. Each drawn row's dirty flag is cleared.
     */
    private static void drawRows(int slot, boolean redrawAll) 
	{
        if (redrawAll) 
		{
			if (titleTextIds[slot] != 1816) drawCenteredText(graphics, titleTextIds[slot]);
            redrawRows[slot] = true;
        }
        saveClip();
        boolean allRows = redrawRows[slot];
        for (int line = 0; line < visibleRows[slot]; line++) 
		{
            int i = line + firstVisibleRows[slot];
            if (i < itemCount[slot] && (dirtyCells[slot][i] || allRows)) 
			{
                // rowTop is half a row above the text baseline, so the background band is centred
                // on the row's text.
                int rowTop = baseY[slot] + line * rowHeight[slot] - (rowHeight[slot] >> 1);
                int rowY = baseY[slot] + line * rowHeight[slot];

                boolean selected = i == selectedRows[slot];
				boolean unlocked = false;
				short curCh;

				// Before a choice is made every row uses the primary colours. Afterwards only the
				// listed ids do, and the other rows get the alternate colours plus a lock icon.
				if (choiceMade)
				{
					curCh = rowTextIds[slot][i];
					if (curCh == 2317 || curCh == 2318 || curCh == 2320 || curCh == yes || curCh == not) 	unlocked = true;
				}
				if (!choiceMade) unlocked = true;

				if (backImages[slot] != null) 
				{
                    graphics.setClip(0, rowTop, 240, rowHeight[slot]);
                    graphics.drawImage(backImages[slot], 0, 0, 0);
                    restoreClip();
				} 
				else if (bgColor[slot] != 0) 
				{
                    graphics.setColor(bgColor[slot]);
                    graphics.fillRect(0, rowTop - 1, 240, rowHeight[slot] + 1);
                }
				byte palette, frame;
                if (selected && !firstDraw) 
				{
                    palette = unlocked ? selectedPalette[slot] : lockedSelectedPalette[slot];
                    frame = selectedIconFrame[slot];
                } 
				else 
				{
                    palette = unlocked ? rowPalette[slot] : lockedPalette[slot];
					frame = iconFrame[slot];
                }
                if (rowIcons[slot] != null)
                    rowIcons[slot].drawFrame(graphics, frame, baseX[slot], rowY);

				byte text[] = getText(rowTextIds[slot][i]);
                // The 'not' entry is always drawn with colour 5, whatever its selection state.
                if (rowTextIds[slot][i] == not) palette = 5;
                sprites[fontIndex[slot]].currentPalette = palette;
                sprites[fontIndex[slot]].drawText(graphics, text, baseX[slot], rowY, textStyle[slot]);

				if (!unlocked)
				{
					GloftGLMH.drawLock(graphics, 10, rowY - rowHeight[slot] / 2 + 3);
				}

                if (cellFrameCount[slot][i] > 0) 
				{
					int len = text.length - 1;
					sprites[fontIndex[slot]].measureText(text, 0, len);
                    drawCellValue(slot, i, textOffsetX[slot], rowY + 3, textAlign[slot], i == selectedRows[slot]);
                    needsRedraw = true;
                }
                dirtyCells[slot][i] = false;
            }
        }
        redrawRows[slot] = false;
        restoreClip();
    }

	/**
	 * Draws a cell's current value either as a text id (type 1) or as a decimal number (type 2).
	 * The selected cell is bracketed by arrow frames 6 and 7 placed using the anchor bits.
	 */
	private static void drawCellValue(int slot, int row, int x, int y, int anchor, boolean selected)
	{
        byte[] text;
        if (cellTypes[slot][row] == 1) {
            text = getText(cellValues[slot][row][cellFrame[slot][row]]);
        } else if (cellTypes[slot][row] == 2) {
            int digits = 1;
            int value = cellValues[slot][row][cellFrame[slot][row]];
            // Counts decimal digits to size the buffer. For example, 305 needs 3 bytes. Values
            // below 10, including negatives, get one digit.
            while (value >= 10) {
                value /= 10;
                digits++;
            }
            text = new byte[digits];
            writeDecimal(cellValues[slot][row][cellFrame[slot][row]], text, 0);
        } else
            return;
        sprites[fontIndex[slot]].drawText(graphics, text, x, y - 1, anchor);
        if (selected) {
            int width = sprites[fontIndex[slot]].measureText(text, 0, text.length - 1);
            int leftX = x - 9;
            if ((anchor & 1) != 0)
                leftX -= (width >> 1) + ((width & 1) != 0 ? 1 : 0);
            else if ((anchor & 8) != 0)
                leftX -= width;
            int rightX = leftX + 7 + 4 + width + 1;
            int arrowY = y;
            byte height = rowHeight[slot];
            if ((anchor & 2) != 0)
                arrowY -= 6;
            else if ((anchor & 32) != 0)
                arrowY -= height;
            arrowSprites[slot].drawFrame(graphics, 6, 0, leftX, arrowY, 0, 0, 0);
            arrowSprites[slot].drawFrame(graphics, 7, 0, rightX, arrowY, 0, 0, 0);
        }
    }

     /**
      * Resets the sprite pool so that slot order is the identity and no sprites are active.
      * spriteCount holds the active count.
      */
     private static void clearSprites()
	{
        spriteCount = 0;
        for (short slot = 0; slot < MAX_SPRITES; slot++) {
            spriteOrder[slot] = slot;
            spriteImages[slot] = null;
        }
    }

    /**
     * Takes the next free slot from spriteOrder. Returns -1 when all MAX_SPRITES slots are in use;
     * callers that index with the result must handle that.
     */
    private static short addSprite(Image image, int layer,
            int x, int y, int holdMs, int frameA) {
        if (spriteCount >= MAX_SPRITES)
            return -1;

        short id = spriteOrder[spriteCount];
        spriteCount++;

        spriteImages[id] = image;

        spriteLayer[id] = (byte) layer;
        spriteDX[id] = 0;
        spriteDY[id] = 0;
        spriteDuration[id] = 0;
        spriteMoveType[id] = 0;
        spriteStartX[id] = (short) x;
        spriteStartY[id] = (short) y;
        spriteEndTime[id] = (short) toFrames(holdMs);
        spriteFrameA[id] = (byte) frameA;
        spriteAccX[id] = 0;
        spriteAccY[id] = 0;
        spriteEndDuration[id] = 0;
        spriteFrameB[id] = 0;

        lastDrawX[id] = 0;
        lastDrawY[id] = 0;
        lastDrawW[id] = 0;
        lastDrawH[id] = 0;
        spriteState[id] = 0;
        spriteFrame[id] = 0;
        spriteTimer[id] = 0;
        // Positions start far off-screen, so nothing shows until the first update computes real
        // coordinates.
        spriteX[id] = -1000;
        spriteY[id] = -1000;
        spriteDrawX[id] = -1000;
        spriteDrawY[id] = -1000;

        spriteSkipFirst[id] = true;
        spriteDirty[id] = false;
        spriteDone[id] = false;
        spriteLoop[id] = false;
        spriteSound[id] = 0;
        return id;
    }

    private static void configureSprite(short id, int moveType, int dx, int dy, int duration, int frameB, int accX, int accY, int endDuration) {
        if (id < 0)
            return;
        spriteMoveType[id] = (byte) moveType;
        spriteDX[id] = (short) dx;
        spriteDY[id] = (short) dy;
        spriteDuration[id] = (short) toFrames(duration);
        spriteFrameB[id] = (byte) frameB;
        spriteAccX[id] = (short) accX;
        spriteAccY[id] = (short) accY;
        spriteEndDuration[id] = (short) toFrames(endDuration);

        spriteState[id] = 0;
        spriteFrame[id] = (byte) moveType;
        spriteTimer[id] = spriteDuration[id];
    }

    /**
     * Swaps the removed slot with the last active one, so the active slots stay packed at the
     * front of spriteOrder. Order among sprites is not preserved.
     */
    private static void removeSprite(int index) {
        spriteCount--;
        short removed = spriteOrder[index];
        spriteOrder[index] = spriteOrder[spriteCount];
        spriteOrder[spriteCount] = removed;
        spriteImages[removed] = null;
    }

    private static void showBanner(int index) {
        clearSprites();
        short bannerId = addSprite(effectImages[index], 0, 120, 160, 2000, 2);
        configureSprite(bannerId, 0, 0, 0, 0, 1, 0, 0, 500);
        spriteSound[bannerId] = 54;
    }

	private static void updateSprites() 
	    {
        if (consumeEvent(32)) 
		    {
            int yps = 252;
            if (levelKind == 3)
                yps += screenWidth - 320;
            short bannerId = addSprite(effectImages[2], 0, 50, yps, 2000, 2);
            configureSprite(bannerId, 0, 0, 0, 0, 1, 0, 0, 500);
		}
        // The index advances only when nothing was removed, because removal moves another sprite
        // into the current position.
        for (int pos = 0; pos < spriteCount; ) 
		{
            if (spriteDone[spriteOrder[pos]]) 
			{
                addEvent(spriteSound[spriteOrder[pos]]);
                removeSprite(pos);
            } else
                pos++;
        }
        for (int pos = 0; pos < spriteCount; pos++) 
		{
            short id = spriteOrder[pos];
            byte state = spriteState[id];
            short x = spriteStartX[id];
            short y = spriteStartY[id];
            short timer = spriteTimer[id];
            // State 0 is movement in, state 1 is a hold, and state 2 is movement out. Sprites
            // reach their start position as the timer counts down to 0. For example, dx 100 over
            // 10 frames begins 100 pixels off and closes 10 per frame.
            if (state == 0) 
			{
                short duration = spriteDuration[id];
                short dx = spriteDX[id];
                if (dx != 0)
                    x += dx * timer / duration;
                short dy = spriteDY[id];
                if (dy != 0)
                    y += dy * timer / duration;
            } else if (state == 2) 
			{
                short duration = spriteEndDuration[id];
                short dx = spriteAccX[id];
                if (dx != 0)
                    x += dx * (spriteEndDuration[id] - timer) / duration;
                short dy = spriteAccY[id];
                if (dy != 0)
                    y += dy * (spriteEndDuration[id] - timer) / duration;
            }
            spriteX[id] = x;
            spriteY[id] = y;
            // A sprite that finished state 2 on the previous update is flagged done here and
            // removed on the next one, with its sound event sent at that point.
            if (spriteLoop[id])
                spriteDone[id] = true;
            if (spriteTimer[id] == 0) 
			{
                switch (state) 
				{
                case 0:
                    spriteState[id] = 1;
                    spriteFrame[id] = spriteFrameA[id];
                    spriteTimer[id] = spriteEndTime[id];
                    break;
                case 1:
                    spriteState[id] = 2;
                    spriteFrame[id] = spriteFrameB[id];
                    spriteTimer[id] = spriteEndDuration[id];
                    break;
                case 2:
                    spriteLoop[id] = true;
                    break;
                default:
                    break;
                }
            } else
                spriteTimer[id]--;
            Image image = spriteImages[id];
            int width = image.getWidth();
            int height = image.getHeight();
            int left = spriteX[id] - (width >> 1);
            int top = spriteY[id] - (height >> 1);
            // Frame 0 hides the sprite. Frames 2 and 3 blink using bits of the timer, with frame 3
            // blinking twice as fast.
            switch (spriteFrame[id]) 
			{
            case 0:
                width = 0;
                break;
            case 2:
                if ((spriteTimer[id] & 4) != 0)
                    width = 0;
                break;
            case 3:
                if ((spriteTimer[id] & 2) != 0)
                    width = 0;
                break;
            default:
                break;
            }
            spriteDrawX[id] = (short) left;
            spriteDrawY[id] = (short) top;
            spriteW[id] = (short) width;
            spriteH[id] = (short) height;
            spriteDirty[id] |= width != lastDrawW[id] || height != lastDrawH[id] || left != lastDrawX[id] || top != lastDrawY[id];
        }
    }

    /**
     * Sets the clip over each moved sprite's previous area so it can be repainted before the
     * sprite is drawn in its new place.
     */
    private static void redrawSprites() {
        if (spriteCount == 0)
            return;
        for (int pos = 0; pos < spriteCount; pos++) {
            short id = spriteOrder[pos];
            if (spriteDirty[id]) {
                short width = lastDrawW[id];
                short height = lastDrawH[id];
                if (width != 0 && height != 0)
                    setClipRect(lastDrawX[id], lastDrawY[id],
                            width, height);
                spriteDirty[id] = false;
            }
        }
    }

    private static void drawSprites(byte layer) {
        if (spriteCount == 0)
            return;
        setPlayClip();
        for (int pos = 0; pos < spriteCount; pos++) {
            short id = spriteOrder[pos];
            // A newly added sprite is skipped on its first draw because its position has not yet
            // been computed by an update.
            if (spriteSkipFirst[id]) {
                spriteSkipFirst[id] = false;
                continue;
            }
            if (!spriteLoop[id] && spriteLayer[id] == layer) {
                short drawX = spriteDrawX[id];
                short drawY = spriteDrawY[id];
                short width = spriteW[id];
                short height = spriteH[id];
                if (width != 0 && height != 0) {
                    graphics.drawImage(spriteImages[id], drawX, drawY, 0);
                }
                lastDrawX[id] = drawX;
                lastDrawY[id] = drawY;
                lastDrawW[id] = width;
                lastDrawH[id] = height;
            }
        }
    }



	public static Sprite menuSprite;

	public static int levelFlags;

	public static int stepsNeeded;
	
	public static boolean levelWon;

	public static int counterA;
	public static int bestTime;
	public static int cameraX;
	public static int bonus;
	
	public static int counterF;
	public static int rightKeyLabel;

	public static int indexW;

	public static int cameraZ;
	public static int flagC;
	
	static byte[] loadedWeights = new byte[21];

	public static int bannerY;

	public static boolean hudDirty;
	public static boolean mirrored;
	static byte[] levelDigits = new byte[8];
	static byte[] timerDigits = new byte[5];
	static byte[] statDigitsA = new byte[2];
	static byte[] statDigitsB = new byte[2];
	public static int barPercent;
	public static byte[] infoText = new byte[8];

	public static Graphics hudGraphics;

	public static boolean soundBusy;
	public static short[] enemyTypes;

	static byte[] sectionData = new byte[6];
	public static int gridCells;
	public static int lastSlot;
	static short[] helpRowEvents = new short[30];
	static short[] helpRowTextIds = new short[30];
	public static int levelScore;
	public static int pointsEarned;
	public static byte[] bulletTypes;
	public static int baseBonus;
	public static int scoreBonusB;
	
	public static int pauseTimer;
	public static int fadeTimer;
	public static int blinkTimer;
	public static int highlightIndex;
	public static int endX;
	public static int endY;
	
	public static byte flagByteA;
	public static byte colorA;
	public static byte colorB;
	public static byte colorC;
	
	public static byte stateFlags;
	public static short stateShort;

	// one 4-bit value per nibble for each of the 11 rows
	static long[] cellBits = new long[11];

	static byte[] charTable = new byte[256];
	public static byte[] charBuffer = new byte[256];
	static short[] worldNameTable = new short[11];
	static short[] worldTitleTable = new short[11];
	static short[][] levelFiles = new short[11][15];
	static short[][] levelTextTable = new short[11][15];
	static short[][] levelIconTable = new short[11][15];
	public static int lastPlayedWorld;
	public static int lastPlayedLevel;

	public static int baseScore;
	public static int extraG;
	public static int thresholdD;
	public static int attemptCount;
	public static int hintTextId;
	public static int hintImageId;
	public static int hintFrame;
	public static byte hintPalette;
	public static byte hintVariants;
	public static int bgImageId;
	public static int bgFrame;
	public static int bgPalette;
	public static int overlayImageId;
	public static int overlayFrame;
	public static int overlayPalette;

	public static int baseHealth;
	public static int animSet;
	public static int spawnBudget;
	public static int headerFrame;
	
	public static AnimTask menuSprite2;
	public static int levelSlot;
	public static int missionStep;
	public static short[] tutorialFiles;
	public static boolean bonusReady;
	public static boolean bonusUsed;

	public static int introMessageCount;
	static int[] introTextIds = new int[4];
	static int[] introImageIds = new int[4];
	static int[] introFrames = new int[4];
	static byte[] introPalettes = new byte[4];
	static byte[] introCentred = new byte[4];
	static byte[] introEffects = new byte[4];
	public static int winMessageCount;
	static short[] winTextIds = new short[4];
	static short[] winImageIds = new short[4];
	static byte[] winFrames = new byte[4];
	static byte[] winPalettes = new byte[4];
	static byte[] winVariants = new byte[4];
	public static int loseMessageCount;
	static short[] loseTextIds = new short[4];
	static short[] loseImageIds = new short[4];
	static byte[] loseFrames = new byte[4];
	static byte[] losePalettes = new byte[4];
	static byte[] loseVariants = new byte[4];
	public static int bonusIndex;
	public static boolean bonusMode;

	private static void drawHeader() {
		backBuffer.setClip(0, 0, 240, 320);
		int index;
		if (gameMode != 4) {
			index = isTimedMode() ? 0 : 1;
			if (levelKind == 3) {
				index = !isTimedMode() && !bonusMode ? 3 : 2;
			} else if (gameMode == 3) {
				index = 4;
			} else if (levelKind == 1) {
				index = headerFrame;
			} else if (levelKind == 4) {
				index = 15;
			} else if (levelKind == 5) {
				index = 16;
			} else if (levelKind == 6) {
				index = 17;
			}
			sprites[0].buildImages(6, 27, 36, -1);
			sprites[0].buildImages(6, 47, 47, -1);
		} else {
			index = levelKind == 3 ? 19 : 18;
		} 
		// The header image is cut from cached sheet 174 by index and drawn centred at x 120.
		drawCachedImage(174, backBuffer, 0, index, 120, 0);
		buildInfoText();
	}

	private static void resetHud() {
		if (gameMode != 4) {
			shownScore = -1;
			setLevelDigits(levelScore);
			gridHeight = -1;
			setTimerDigits(0);
		}
		setProgress(100);
		drawHudBar();
	}
  
	private static void markDirty() {
		hudDirty = true;
	}

	private static void setLevelDigits(int value) {
		if (value != shownScore) {
			writeDecimal(value, levelDigits, 0);
			shownScore = value;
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
		byte[] bytes = getText(1792);
		infoText[0] = bytes[0];
		infoText[1] = bytes[1];
		// Bytes 0..1 come from text 1792, byte 2 is a space, the rest are digits; 0 bytes mark
		// unused positions.
		infoText[2] = 32;
		if (gameMode == 3) {
			infoText[3] = statDigitsA[0];
			infoText[4] = statDigitsA[1];
			infoText[5] = 0;
			infoText[6] = 0;
			infoText[7] = 0;
		} else {
			// Shown one-based as "W-L": world padded to two characters, level without padding.
			// Example: worldIndex 4, selectedLevel 11 gives " 5-12".
			int shownWorld = worldIndex + 1;
			int shownLevel = selectedLevel + 1;
			infoText[3] = shownWorld < 10 ? (byte) 32 : (byte) (shownWorld / 10 + 48);
			infoText[4] = (byte) (shownWorld % 10 + 48);
			infoText[5] = 45;
			if (shownLevel < 10) {
				infoText[6] = (byte) (shownLevel % 10 + 48);
				infoText[7] = 0;
			} else {
				infoText[6] = (byte) (shownLevel / 10 + 48);
				infoText[7] = (byte) (shownLevel % 10 + 48);
			} 
		}
	}

	public static final void setProgress(int progress) {
		barPercent = progress;
	} 
  
	private static void setSmallDigits(int value) {
		writeDecimal(value, statDigitsB, 0); 
	}

	private static void updateScoreBar() {
		if (!paused2) {
			setLevelDigits(levelScore);
			// Mirrored stages count down from statValues[6]. The divisor scales the raw value
			// before display.
			setTimerDigits(((mirrored ? itemCounts[6] - bestScore2 : bestScore2) / 13));
		} 
	} 
 
	private static void drawHudBar() {
		if (graphics == null) {
			return;
		}
		hudGraphics = graphics;
		graphics.setClip(0, 0, 240, 25); 
		drawBuffer();
		if (gameMode != 4) {
			sprites[0].selectPalette(6);
			if (levelKind != 1) {
				sprites[0].drawText(hudGraphics, levelDigits, 224, 9, 10);
			}
			sprites[0].drawText(hudGraphics, timerDigits, 119, 9, 3);
 
			if (levelKind == 1) {
				int[] colors = {9167709, -4557, -65536};
				hudGraphics.setColor(colors[animSet]);
				// Bars are 33 pixels at 100 percent; width scales linearly, for example 50 gives
				// 16.
				hudGraphics.fillRect(190, 8, 33 * baseHealth / 100, 4);
 
				hudGraphics.setColor(9167709);
				hudGraphics.fillRect(96, -10, 33 * spawnBudget / 100, 4);
			} else if (levelKind == 6) {
				hudGraphics.setColor(9167709);
				hudGraphics.fillRect(125, -10, 33 * spawnBudget / 100, 4);
			} 
			if (levelKind == 4 || levelKind == 5 || levelKind == 6) {
				sprites[0].drawText(hudGraphics, statDigitsB, 87, 9, 3);
			} 
			
			if (gameMode == 3) {
				hudGraphics.setColor(15258011);
				hudGraphics.fillRect(58, 7, 34 * barPercent / 100, 4);
			} 
			if (gameMode != 4) {
				sprites[0].drawText(hudGraphics, infoText, 7, 9, 6);
			}
		} 
		hudDirty = false;
	}
 
	private static void redrawIfDirty() {
		if (needsRedraw || hudDirty) {
			drawHudBar();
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
			pulseVibration();
			pulseVibration();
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
		// Cycles through enemyTypes, so any non-negative index is valid. Example: index 7 with 3
		// notes plays note 1.
		startSound(enemyTypes[index % enemyTypes.length], false); 
	}
 
	public static final void pulseVibration() {
		if (vibrateOn) {
			try {
				Display.getDisplay(GameScreen.mainMidlet).vibrate(500);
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
				helpRowEvents[i] = dis.readShort();
				helpRowTextIds[i] = dis.readShort();
			}
		} catch (Exception e) {
		}
	}
	
	private static void resetCounters() {
		levelScore = 0;
		pointsEarned = 0;
	} 
  
	private static void spawnEffect() {
		if (consumeEvent(38)) {
			levelScore = 0;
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
					configureSprite(addSprite(effectImages[effectIndex], 0, clampedX, centerY, 500, 3), 0, 0, 0, 100, 1, 0, -20, 500);
				} 
			}
		} 
	}

	public static final void addPoints(int points) {
		if (!paused2 || levelWon) {
			if (gameMode != 4) {
				levelScore += points;
				pointsEarned += points;
			}
		}
	} 

	private static void resetGameStats() {
		clearStats();
	}

	private static void clearStats() {
		levelScore = 0;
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
		unlockBits = 0;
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
		setPalettes(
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
			worldIndex = randomInt(10);
			selectedLevel = randomInt(11);
			return;
		}
		// Picks the first row whose nibble 10 is at most 1, then the first column in it at most 1.
		// If every column is above 1, selectedLevel keeps its previous value.
		worldIndex = findCurrentWorld();
		for (int i = 0; i < 10; i++) {
			if (getStatNibble(worldIndex, i) <= 1) {
				selectedLevel = i;
				return;
			}
		}
	} 
	
	private static int findCurrentWorld() {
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
	    (sprite = new Sprite()).load(loadResourceBytes(frame), 0);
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
	 
			int levels = 11;
			for (int i = 0; i < count; i++) {
				stream.readInt();
				worldNameTable[i] = stream.readShort();
				worldTitleTable[i] = stream.readShort();		
				// Only the last record carries 15 levels; earlier ones carry 11. At most
				// 11 records fit the arrays.
				if (i == count - 1) {
					levels = 15;
				} 
				for (int j = 0; j < levels; j++) {
					levelFiles[i][j] = stream.readShort();
					levelTextTable[i][j] = stream.readShort();
					levelIconTable[i][j] = stream.readShort();
				} 
			} 
		} catch (Exception exception) {
		} 
		lastPlayedLevel = -1;
		lastPlayedWorld = -1;
		bitsLeft = 0;
	}
  
	private static void loadChosenLevel() {
		bonus = 0;
		short file;
		if (gameMode == 4) {
			file = tutorialFiles[levelSlot];
			loadSpriteTable(levelSlot);
		} else if (gameMode == 3) {
			file = -1;
		} else {
			file = levelFiles[worldIndex][selectedLevel];
		} 
		scrollY = file;
		loadLevelFile(file);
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
			if (lastPlayedWorld == worldIndex && lastPlayedLevel == selectedLevel) {
				bannerY = bannerY == 2 ? 0 : (paused2 && !levelWon ? 1 : bannerY);
				attemptCount++;
			} else {
				bannerY = 0;
				attemptCount = 1;
			} 
			lastPlayedWorld = worldIndex;
			lastPlayedLevel = selectedLevel;
		} 
		bestScore2 = 0;
		levelShots = 0;
		cursorY3 = 0;
		paused2 = false;
		if (gameMode == 2) {
			levelScore = baseBonus;
		} else {
			levelScore = 0;
		} 
		menuSprite2 = null;
		doubleBonus = 0;
	}
  
	private static void loadLevelFile(int offset) {
		try {
			DataInputStream stream = openResource(offset);
			stepsDone = 0;
			stepsNeeded = 1;
			readLevelHeader(stream);
			Level.clear();
			gameState = 0;
			// The header read above sets levelKind, which chooses the body format; values outside
			// 0..6 read no body at all.
			switch (levelKind) {
			case 0:
				Level.load(stream);
				break;
			case 1:
				readLevelData(stream);
				break;
			case 2:
				loadLevelData(stream);
				break;
			case 3:
				restoreState(stream);
				break;
			case 4:
				readStageData(stream);
				break;
			case 5:
				readRotorData(stream);
				break;
			case 6:
				readSpawnData(stream);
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
			loadQueue(stream);
			if (levelKind == 1) {
				loadHero();
			}
			computeThresholds();
		} catch (Exception exception) {
		} 
	}  

	private static void scaleStats() {
		// Indices 2, 3, 6 and 7 are converted to frames; 4 and 5 are scaled by 240/1000, so 1000
		// becomes 240.
		itemCounts[2] = toFrames(itemCounts[2]);
		itemCounts[3] = toFrames(itemCounts[3]);
		itemCounts[4] = itemCounts[4] * 240 / 1000;
		itemCounts[5] = itemCounts[5] * 240 / 1000;
		itemCounts[6] = toFrames(itemCounts[6]);
		itemCounts[7] = toFrames(itemCounts[7]);
	}
	
	public static final void reloadLevel() {
		// Bank 28 is held only while the stage is re-read and released afterwards, even when the
		// read fails.
		loadDataFile(28);
		try {
			DataInputStream stream;
			readLevelHeader(stream = openResource(scrollY));
			if (levelKind == 0) {
				Level.load(stream);
			} else if (levelKind == 3) {
				restoreState(stream);
			} 
		} catch (Exception exception) {
		}
		releaseDataFile(28);
	} 
  
	private static void readLevelHeader(DataInputStream stream) {
		try {
			levelKind = stream.readByte();
			levelFlags = stream.readByte();
			bgImageId = stream.readShort();
			bgFrame = stream.readByte();
			bgPalette = stream.readByte();
			overlayImageId = stream.readShort();
			overlayFrame = stream.readByte();
			overlayPalette = stream.readByte();
			scrollStep = stream.readShort();
			weightedChance = stream.readByte();
			mirrored = stream.readByte() != 0;
			stream.readByte();
			bonusIndex = stream.readByte();
			winPoints = stream.readInt();
			baseScore = toFrames(stream.readInt());
			extraG = stream.readInt();
			// The second threshold is stored relative to the first, so both end up in frames and
			// thresholdD is never below baseScore for non-negative input.
			thresholdD = baseScore + toFrames(stream.readInt());
			ammoCount = stream.readByte();
			cameraZ = stream.readByte();
			flagC = stream.readByte();
			int i;
			// loadedWeights and colorWeights start identical; all 21 bytes are always read.
			for (i = 0; i < 21; i++) {
				byte value = stream.readByte();
				loadedWeights[i] = value;
				colorWeights[i] = value;
			} 
			int count = stream.readInt();
			// Exactly ten stat slots: extra values in the stream are not read, and missing ones
			// become 0.
			for (i = 0; i < 10; i++) {
				itemCounts[i] = i < count ? stream.readInt() : 0;
			} 
			scaleStats();
			groupPalette = itemCounts[9];
			introMessageCount = stream.readInt();
			// Counts above 4 overflow the intro, win and lose message arrays. Each record has padding
			// bytes that are read and skipped to keep the stream aligned.
			for (i = 0; i < introMessageCount; i++) {
				introTextIds[i] = stream.readShort();
				introImageIds[i] = stream.readShort();
				introFrames[i] = stream.readByte();
				introPalettes[i] = stream.readByte();
				introCentred[i] = stream.readByte();
				introEffects[i] = stream.readByte();
				stream.readByte();
			} 
			hintTextId = stream.readShort();
			hintImageId = stream.readShort();
			hintFrame = stream.readByte();
			hintPalette = stream.readByte();
			stream.readByte();
			stream.readByte();
			hintVariants = stream.readByte();
			winMessageCount = stream.readInt();
			for (i = 0; i < winMessageCount; i++) {
				winTextIds[i] = stream.readShort();
				winImageIds[i] = stream.readShort();
				winFrames[i] = stream.readByte();
				winPalettes[i] = stream.readByte();
				stream.readByte(); 
				stream.readByte();
				winVariants[i] = stream.readByte();
			} 
			loseMessageCount = stream.readInt();
			for (i = 0; i < loseMessageCount; i++) {
				loseTextIds[i] = stream.readShort();
				loseImageIds[i] = stream.readShort();
				loseFrames[i] = stream.readByte();
				losePalettes[i] = stream.readByte();
				stream.readByte(); 
				stream.readByte();
				loseVariants[i] = stream.readByte();
			} 
		} catch (Exception exception) {
		} 
	}



	//Variables

	public static int consumed_key;

	public static Sprite layerSprite;
	
	public static boolean shaking;

	public static int cursorY;

	public static int lastInput;

	public static int sY;

	public static int aimX;
	public static int bannerX;

	public static int drawnBgImageId;
	public static int drawnBgFrame;
	public static int drawnBgPalette;
	public static int drawnOverlayImageId;
	public static int drawnOverlayFrame;
	public static int drawnOverlayPalette;

	public static short[] imageIds;
	public static Image loadingImage;
	
	public static boolean imagesUnloaded;
	
	public static Sprite carrierSprite;
	public static AnimTask carrierUnit;
	public static AnimTask carriedBubble;
	public static int transitionState;
	public static int transitionSteps;
	public static int transitionTotal;
	public static int animX;
	public static int animY;
	public static int fromX;
	public static int fromY;
	public static int toX;
	public static int toY;
	public static Level targetCell;
	public static int targetSide;
	public static int targetType;
	public static boolean leftSide;
	public static int pendingTargets;
	public static Sprite heroSprite;
	public static AnimTask hero;
	public static int pathCount;                              // number of points in the path
	public static int heroBehavior;
	public static int lastBehavior;
	public static int heroX;
	public static int heroY;
	public static int heroSize;
	public static int savedMode;
	public static int targetGroup;
	public static int reactionChance;
	public static int heroHP;
	public static int damageStage;
	public static int trackPoint;
	public static int passTimer;
	public static int trackIndex;
	public static int trackLength;
	public static int trackCursor;
	public static int trackTarget;
	public static boolean targeted;
	public static int heroEnergy;
	public static int stunTimer;
	public static int actionTimer;
	public static int stunReturnBehavior;
	public static int returnMode;
	public static int hitReturnBehavior;

	static int[] trackX = new int[16];
	static int[] trackY = new int[16];

	static int[] frameCounts = new int[3];
	static byte[][] frameDurations = new byte[3][12];
	static short[][] frameXs = new short[3][12];
	static short[][] frameYs = new short[3][12];
	static byte[][] frameFlips = new byte[3][12];
	static byte[][] frameRotations = new byte[3][12];
	static byte[][] frameAlphas = new byte[3][12];
	static int[] stunDurations = new int[3];
	static int[] damageThresholds = new int[3];
	public static int introValue;
	public static int budgetCost;
	public static int spawnInterval;
	public static int unitCount;
	static int[] spawnX = new int[3];
	static int[] spawnY = new int[3];
	static int[] spawnTimers = new int[3];
	public static int lastUnit;
	public static int groupCount;
	static int[] groupSizes = new int[7];
	static byte[][] spawnOffsetX = new byte[7][20];
	static byte[][] spawnOffsetY = new byte[7][20];
	static byte[][] unitType = new byte[7][20];
	static short[][] unitFlags = new short[7][20];

	public static int typeMask;
	public static int typeCount;
	public static int swapMin;
	public static int swapMax;
	
	public static int heroImageId;
	public static int heroPalette;
	public static boolean allyMode;
	public static boolean savedAllyMode;
	public static boolean climbing;
	               // blocking objects to check
	public static int hitRangeX;
	public static int hitRangeY;

	public static Sprite bannerSprite;
	public static Sprite footerSprite;

	/**
	 * Draws one layer of the level background per call, for layer 0 to 6 in order. Odd layers load a
	 * sprite into layerSprite and the following even layer draws it, then releases it and clears
	 * layerSprite.
	 */
	private static void drawScreenLayer(int layer){
		// skip when the screen is already drawn with the same values
		if(bufferKind==6 && bgImageId==drawnBgImageId && bgFrame==drawnBgFrame && bgPalette==drawnBgPalette && overlayImageId==drawnOverlayImageId
				&& overlayFrame==drawnOverlayFrame && overlayPalette==drawnOverlayPalette && marginLeft==itemCounts[4]
				&& marginRight==itemCounts[5]){
			layerSprite=null;
			return;
		}
		switch(layer){
			case 0:
				return;
			case 1:
				if(bgImageId>=0){
					layerSprite=loadOptionalImage(bgImageId,false);
					// The keep flags stop the sprite from being freed before layer 2 draws it.
					layerSprite.keepImages=true;
					layerSprite.keepData=true;
					return;
				}
				break;
			case 2:
				if(layerSprite!=null){
					layerSprite.selectPalette(bgPalette);
					layerSprite.drawFrame(backBuffer,bgFrame,120,160);
					layerSprite.release();
				}
				layerSprite=null;
				return;
			case 3:
				if(overlayImageId>=0){
					layerSprite=loadOptionalImage(overlayImageId,false);
					layerSprite.keepImages=true;
					layerSprite.keepData=true;
					return;
				}
				break;
			case 4:
				if(layerSprite!=null){
					layerSprite.selectPalette(overlayPalette);
					layerSprite.drawFrame(backBuffer,overlayFrame,120,160);
					layerSprite.release();
				}
				layerSprite=null;
				return;
			case 5:
				// Level kind 3 skips this footer here; case 6 instead caches sprites 156 and 175
				// as footerSprite and bannerSprite.
				if(levelKind!=3){
					layerSprite=loadImageNoCache(156);
					layerSprite.drawFrame(backBuffer,0,120,268);
					layerSprite=null;
					return;
				}
				break;
			case 6:
				// side arrows
				if(itemCounts[4]>0 || itemCounts[5]>0){
					if(levelKind!=3){
						layerSprite=loadOptionalImage(179,false);
					}else{
						layerSprite=loadOptionalImage(180,false);
					}
					layerSprite.keepImages=true;
					layerSprite.keepData=true;
					layerSprite.drawFrame(backBuffer,0,8,160);
					layerSprite.drawFrame(backBuffer,1,232,160);
					layerSprite=null;
				}
				// This snapshot is what the early exit at the top compares against. bufferKind is
				// set to 6 only once the whole pass has run.
				drawnBgImageId=bgImageId;
				drawnBgFrame=bgFrame;
				drawnBgPalette=bgPalette;
				drawnOverlayImageId=overlayImageId;
				drawnOverlayFrame=overlayFrame;
				drawnOverlayPalette=overlayPalette;
				marginLeft=itemCounts[4];
				marginRight=itemCounts[5];
				bufferKind=6;
				if(levelKind==3){
					footerSprite=getImage(156);
					bannerSprite=getImage(175);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Builds the effect images one step per call, so the loading work can be spread over several
	 * frames. Steps 0 to 7 have to run in order. Step 0 allocates the scratch image and buffer
	 * that steps 1 to 6 need, and step 7 frees them and sets imagesUnloaded. Once that flag is
	 * set, later calls do nothing until clearEffectImages runs.
	 */
	private static void prepareEffectImages(int step){
		if(!imagesUnloaded){
			switch(step){
				case 0:
					loadingImage=ImageLoader.createBlankImage(240,18);
					// 4320 equals 240 times 18, the same size as loadingImage. createSpriteImage
					// rejects any frame that does not fit it.
					pixelBuffer=new int[4320];
					return;
				case 1:
					effectImages[0]=createSpriteImage(4106,1,0);
					effectImages[1]=createSpriteImage(4107,1,0);
					return;
				case 2:
					effectImages[2]=createSpriteImage(4097,0,0);
					return;
				case 3:
					return;
				case 4:
					effectImages[4]=createSpriteImage(4096,1,0);
					return;
				case 5:
					effectImages[3]=createSpriteImage(4099,1,0);
					return;
				case 6:
					for(int i=0;i<imageIds.length;i++){
						// The image ids fill slots from 6 upward, so imageIds may hold at most 12
						// entries before it overruns the 18 slots.
						effectImages[6+i]=createSpriteImage(imageIds[i],0,0);
					}
					break;
				case 7:
					loadingImage=null;
					pixelBuffer=null;
					imagesUnloaded=true;
					break;
				default:
					break;
			}
		}
	}

	private static void clearEffectImages(){
		for(int i=0;i<18;i++){
			effectImages[i]=null;
		}
		imagesUnloaded=false;
	}

	/**
	 * Paints one sequence of a sprite file onto a magenta background, reads back the pixels, and
	 * turns them into an image with alpha. It returns null when the scratch buffers are missing or
	 * when the frame does not fit the 240x18 scratch image.
	 */
	private static Image createSpriteImage(int textId,int fontSlot,int palette){
		if(loadingImage!=null && pixelBuffer!=null){
			byte[] source=getText(textId);
			Sprite font=sprites[fontSlot];
			font.measureLines(source,false);
			int width=Sprite.textWidth;
			int height=Sprite.textHeight;
			int pixelCount=width*height;
			if(pixelCount>4320 || width>loadingImage.getWidth() || height>loadingImage.getHeight()){
				return null;
			}
			// magenta marks the pixels that become transparent
			Graphics g=loadingImage.getGraphics();
			g.setColor(-65281);
			g.fillRect(0,0,width,height);
			font.selectPalette(palette);
			font.drawText(g,source,0,0,0);
			loadingImage.getRGB(pixelBuffer,0,width,0,0,width,height);
			// The colour is read back because a display with fewer colours may store magenta as a
			// nearby value. Comparing against the colour as the device stores it catches every
			// background pixel. Those pixels become fully transparent, and all others are forced
			// fully opaque.
			// The magenta the device stores is read back from a pixel painted with it
			// (getDisplayColor is not implemented for images in MicroEmulator: it answers -1).
			Image probe=ImageLoader.createBlankImage(1,1);
			g=probe.getGraphics();
			g.setColor(-65281);
			g.fillRect(0,0,1,1);
			int[] probePixel=new int[1];
			probe.getRGB(probePixel,0,1,0,0,1,1);
			int toBeReplaced=probePixel[0]|0xff000000;
			for(int i=0;i<pixelCount;i++){
				int pixel=pixelBuffer[i];
				pixelBuffer[i]=pixel==toBeReplaced?0:pixel|0xff000000;
			}
			if(width!=0 && height!=0){
				return Image.createRGBImage(pixelBuffer,width,height,true);
			}
			// A zero-sized frame returns a 1x1 blank image instead of null.
			return ImageLoader.createBlankImage(1,1);
		}
		return null;
	}

	private static void loadCarrierSprite(){
		if(carrierSprite==null) carrierSprite=getImage(164);
	}

	private static void initCarrier(){
		transitionState=0;
		pendingTargets=0;
		carrierUnit=createUnitSimple(carrierSprite,0,0,0,0,0,2,true);
		setUnitVisible(carrierUnit,false);
		carriedBubble=createUnitSimple(getImage(161),0,0,0,0,1,2,true);
		setUnitVisible(carriedBubble,false);
	}

	private static boolean canTarget(Level obj,int side){
		if(obj.groupIndex!=-1 && obj.neighbors[side]==null && obj.canAttach(side,false)) return true;
		return false;
	}

	/**
	 * Chooses a random Level that has a free side where a piece can attach, and starts the carrier
	 * sliding toward it. If a transition is already running, the request is only counted in
	 * pendingTargets, and updateTransition replays it later.
	 */
	private static void pickTarget(){
		if(transitionState!=0){pendingTargets++;return;}
		targetCell=null;
		Level available[]=new Level[Level.cellCount];
		int count=0;
		for(int i=0;i<Level.cellCount;i++){
			Level obj=Level.cells[i];
			if(canTarget(obj,1)||canTarget(obj,2)){available[count]=obj;count++;}
		}
		if(count>0){
			targetCell=available[randomInt(count)];
			targetSide=canTarget(targetCell,1)?1:2;
			targetType=Level.defaultType<0?decodeSymbol():Level.defaultType;
			leftSide=Level.mode==3;
			toX=leftSide?-25:265;
			toY=160;
			// Works out the screen x of the attach point on the given side. The offsets are scaled
			// in 16.16 fixed point, where 1245184 equals 19.0 and 655360 equals 10.0, and the sum
			// is shifted down by 16 to give pixels.
			int adjX=targetCell.posX+Level.xOffset(targetSide)*1245184+Level.yOffset(targetSide)*655360>>16;
			// The step count is the distance divided by 6, so the carrier moves about 6 pixels per
			// frame. For example, 120 pixels of distance gives 20 steps. The check below makes it
			// at least 1 step, which avoids dividing by zero in updateTransition.
			transitionSteps=transitionTotal=(toX-adjX<0?-(toX-adjX):toX-adjX)/6;
			if(transitionTotal==0){transitionTotal=1;transitionSteps=1;}
			transitionState=1;
			int frame=leftSide?1:0;
			setUnitFrame(carrierUnit,frame,2);
			setUnitPosition(carrierUnit,toX,toY);
			setUnitVisible(carrierUnit,true);
			setUnitFrame(carriedBubble,targetType,2);
			setUnitVisible(carriedBubble,true);
		}
	}

	/**
	 * Slides the carrier across the screen at a fixed height for 3000 ms. It does nothing while
	 * another transition is in progress.
	 */
	private static void startTransition(int targetY,boolean goLeft){
		if(transitionState!=0)return;
		transitionState=4;
		leftSide=goLeft;
		transitionSteps=transitionTotal=toFrames(3000);
		toX=!leftSide?-25:265;
		fromX=leftSide?-25:265;
		fromY=targetY;
		toY=targetY;
		int frame=leftSide?1:0;
		setUnitFrame(carrierUnit,frame,2);
		setUnitPosition(carrierUnit,toX,toY);
		setUnitVisible(carrierUnit,true);
	}

	/**
	 * Transition state machine. State 1 moves toward the target, state 2 is a 3-frame pause that
	 * attaches the new cell, state 3 moves back off screen, and state 4 is a timed pass across the
	 * screen. Each finished state 3 or 4 queues events 31 and 43.
	 */
	private static void updateTransition(){
		if(consumeEvent(30))pickTarget();
		if(transitionState==0&&pendingTargets>0){pendingTargets--;pickTarget();}
		if(transitionState!=0){
			int elapsed=0;
			if(transitionState==1){
				// In state 1 the start point follows the target every frame, because the target
				// can move. Since elapsed equals the remaining steps, progress runs toward the
				// target as the steps count down. If the target has been taken in the meantime,
				// the delivery is cancelled.
				if(targetCell.exitState<0 && targetCell.neighbors[targetSide]==null){
					fromX=targetCell.posX+Level.xOffset(targetSide)*1245184+Level.yOffset(targetSide)*655360>>16;
					// The y offset uses -1114112, which is -17.0 in 16.16 fixed point.
					fromY=targetCell.posY+Level.xOffset(targetSide)*0+Level.yOffset(targetSide)*-1114112>>16;
					elapsed=transitionSteps;
				}else cancelTarget();
			}
			if(transitionState==3||transitionState==4)elapsed=transitionTotal-transitionSteps;
			// eased progress in 16.16 fixed point
			int progress=65536-sinLookup(256-(elapsed<<8)/transitionTotal);
			animX=fromX-((fromX-toX)*progress>>16);
			animY=fromY-((fromY-toY)*progress>>16);
			setUnitPosition(carrierUnit,animX,animY);
			setUnitPosition(carriedBubble,animX,animY);
			transitionSteps--;
			if(transitionSteps<=0){
				switch(transitionState){
					case 1:
						transitionState=2;
						transitionTotal=3;
						transitionSteps=3;
						return;
					case 2:{
						transitionState=3;
						toX=!leftSide?-25:265;
						toY=160;
						transitionSteps=transitionTotal=(animX-toX<0?-(animX-toX):animX-toX)/6;
						Level v=Level.obtain();
						v.type=targetType;
						addNearCell(v,targetCell,targetSide);
						setUnitVisible(carriedBubble,false);
						return;
					}
					case 3:
					case 4:
						setUnitVisible(carrierUnit,false);
						transitionState=0;
						targetCell=null;
						addEvent(31);
						addEvent(43);
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * This only has an effect while the carrier is still moving in (state 1). It drops the carried
	 * piece as a free Level with group -2 at the current carrier position, then sends the carrier off
	 * screen.
	 */
	private static void cancelTarget(){
		if(transitionState==1){
			transitionState=3;
			fromX=animX;
			fromY=animY;
			toX=!leftSide?-25:265;
			toY=160;
			transitionSteps=transitionTotal=(animX-toX<0?-(animX-toX):animX-toX)/6;
			Level v=Level.obtain();
			v.type=targetType;
			v.groupIndex=-2;
			v.setPosition(animX,animY);
			v.flags|=0x100000;
			setUnitVisible(carriedBubble,false);
		}
	}

	/**
	 * A Level touched within the 40 by 20 box around the carrier knocks the carried piece loose and
	 * scores points.
	 */
	public static final void onTouchTarget(Level obj){
		if(transitionState!=0 && obj.intersects(animX-20,animY-10,40,20)){
			setUnitFrame(carrierUnit,leftSide?3:2,1);
			setUnitSpeed(carrierUnit,leftSide?1:0,2);
			cancelTarget();
			Level.touched=true;
			Level.pop(obj,0,false);
			addPoints(0);
		}
	}

	/**
	 * Reads the level file in a fixed field order, and that order must match the file exactly. Any
	 * read error is silently ignored, which leaves the state partly loaded.
	 */
	private static void readLevelData(DataInputStream data){
		try {
			heroImageId=data.readInt();
			heroPalette=data.readByte();

			// Stage 0 always applies at 100 HP or below, so applyDamage can always pick a stage.
			damageThresholds[0]=100;
			damageThresholds[1]=data.readByte();
			damageThresholds[2]=data.readByte();
			heroSize=data.readByte();

			for(int i=0;i<3;i++){
				stunDurations[i]=toFrames(data.readInt());
			}

			// This byte is read and thrown away, but it keeps the stream aligned.
			data.readByte();
			introValue=data.readByte();
			budgetCost=data.readByte();
			spawnInterval=toFrames(data.readInt());

			swapMin=data.readByte();
			swapMax=data.readByte();
			headerFrame=data.readByte();

			pathCount=data.readInt();
			// The file stores coordinates in thousandths of the screen size, which are scaled to
			// 240x320 pixels. For example, 500 becomes x 120 and y 160. pathCount must not exceed
			// 16.
			for(int i=0;i<pathCount;i++){
				trackX[i]=data.readShort()*240/1000;
				trackY[i]=data.readShort()*320/1000;
			}

			//animation data
			for(int j=0;j<3;j++){
				frameCounts[j]=data.readInt();
				// Each frame count must be 12 or fewer, and unitCount must be 3 or fewer, to fit
				// the arrays.
				for(int i=0;i<frameCounts[j];i++){
					frameDurations[j][i]=data.readByte();
					frameXs[j][i]=data.readShort();
					frameYs[j][i]=data.readShort();
					frameFlips[j][i]=data.readByte();
					frameRotations[j][i]=data.readByte();
					frameAlphas[j][i]=data.readByte();
				}
			}
			unitCount=data.readInt();
			for(int i=0;i<unitCount;i++){
				spawnX[i]=data.readShort()*240/1000;
				spawnY[i]=data.readShort()*320/1000;
			}

			readUnitGroups(data);

			// reset remaining global state
			savedMode=0;
			heroHP=100;
			heroEnergy=100;
			damageStage=0;
			trackPoint=-1;
			nextTrackSegment();
			passTimer+=toFrames(3500);
			lastUnit=-1;
			for(int i=0;i<unitCount;i++) spawnTimers[i]=8;
			climbing=false;

			// hitbox size depends on the hero image
			if(heroImageId==176){hitRangeX=20;hitRangeY=18;return;}
			if(heroImageId==177){hitRangeX=27;hitRangeY=19;return;}
			hitRangeX=15;hitRangeY=21;
		}catch(Exception e){
		}
	}

	/**
	 * Up to 7 groups of up to 20 units each. typeMask gets one bit for each unit type used, so
	 * typeCount is the number of distinct types.
	 */
	private static void readUnitGroups(DataInputStream data){
		try {
			groupCount=data.readByte();
			typeMask=0;
			for(int i=0;i<groupCount;i++){
				int z=data.readInt();
				groupSizes[i]=z;
				for(int j=0;j<z;j++){
					spawnOffsetX[i][j]=data.readByte();
					spawnOffsetY[i][j]=data.readByte();
					unitType[i][j]=data.readByte();
					unitFlags[i][j]=data.readShort();
					typeMask|=(1<<unitType[i][j]);
				}
			}
			typeCount=countBits(typeMask);
		} catch(Exception e) {
		}
	}

	/**
	 * Creates every unit of one group, placed relative to the first unit, which is put at the
	 * source point. The spawn delay rises by 2 per unit so the units enter one after another.
	 */
	private static void spawnWave(int groupIdx,int n,int srcX,int srcY){
		int partSize=groupSizes[groupIdx];
		for(int i=0;i<partSize;i++){
			Level obj=Level.obtain();
			if(i==0){
				obj.flags|=0x8000;
				obj.posX=srcX;
				obj.posY=srcY;
			}
			byte spawnDX=spawnOffsetX[groupIdx][i];
			byte spawnDY=spawnOffsetY[groupIdx][i];
			obj.type=unitType[groupIdx][i];
			obj.flags|=unitFlags[groupIdx][i];
			addCell(obj,n,spawnDX,spawnDY);
			obj.flags|=0x800000;
			obj.reset();
			obj.activate();
			obj.previousType=42;
			obj.setDelay(i*2);
		}
		CellGroup group=enemyGroups[n];
		group.next=group.cellCount;
		group.head=0;
		group.tail=0;
	}

	private static void loadHero(){
		if(heroSprite==null) heroSprite=loadBoxedImage(heroImageId,heroPalette);
		hero=createUnitSimple(heroSprite,heroPalette,120,160,0,3,2,false);
	}

	private static void releaseHero(){
		heroSprite=null;
		hero=null;
	}

	/**
	 * Runs only when levelKind is 1. Hero state machine: behaviour 0 waits at the track start, 1
	 * walks the track, 2 and 8 are stuns that return to a saved behaviour, 3 to 7 are timed
	 * actions, and 9 and 10 are final states (HP lost, energy lost).
	 */
	private static void updateHero(){
		if(levelKind!=1) return;
		// check losing conditions
		if(!paused2 && heroHP<=0){
			addEvent(52);
			heroBehavior=9;
		}else if(!paused2 && heroEnergy<=0){
			addEvent(53);
			heroBehavior=10;
		}

		// detect behavior change for animation reset
		boolean justChanged=(lastBehavior!=heroBehavior);
		lastBehavior=heroBehavior;

		switch(heroBehavior){
			case 0:{// entering the frame
				changeUnitState(hero,allyMode?11:0);
				heroX=trackX[trackCursor];
				heroY=trackY[trackCursor];
				if(passTimer--<=0)heroBehavior=1;
			}break;
			case 1:{// walking along the track
				changeUnitState(hero,allyMode?12:1);
				if(!targeted&&!Level.frozen){
					Level target=null;
					for(int i=0;i<unitCount;i++){
						Level current=enemyGroups[i].current;
						// A group whose current unit is within 3 pixels of heroX horizontally
						// becomes the target. If several match, the last one wins.
						if(current!=null && current.screenX>=heroX-3 && current.screenX<=heroX+3){
							target=current;
							targetGroup=current.groupIndex;
						}
					}
					if(target!=null){
						targeted=true;
						// reactionChance is compared with a roll of 0 to 99, so a value of 100 or
						// more always triggers a reaction.
						if(reactionChance>=randomInt(100)){
							returnMode=heroBehavior;
							actionTimer=12;
							heroBehavior=savedMode;
						}
					}
				}
				if(trackIndex>=trackLength){// reached the end of the segment
					nextTrackSegment();
					break;
				}
				// Linear interpolation: trackIndex goes from 0 to trackLength between the cursor
				// point and the target point.
				heroX=(trackX[trackTarget]-trackX[trackCursor])*trackIndex/trackLength;
				heroX+=trackX[trackCursor];
				heroY=(trackY[trackTarget]-trackY[trackCursor])*trackIndex/trackLength;
				heroY+=trackY[trackCursor];
				trackIndex++;
			}break;
			case 2:{// stunned after taking damage
				if(!climbing){
					changeUnitState(hero,7);
				}
				// The post-decrement means the stun lasts stunTimer+1 frames before the hero
				// recovers.
				if(stunTimer--<0){
					allyMode=savedAllyMode;
					heroBehavior=stunReturnBehavior;
					climbing=false;
				}
			}break;
			case 3:{
				changeUnitState(hero,2);
				if(justChanged){
					enemyGroups[targetGroup].marked=true;
				}
				if(actionTimer--<0){
					heroBehavior=returnMode;
				}
			}break;
			case 4:{
				changeUnitState(hero,3);
				if(justChanged){
					addEvent(30);
					break;
				}
				if(consumeEvent(31)) heroBehavior=returnMode;
			}break;
			case 5:{// swap the types of random units
				changeUnitState(hero,4);
				if(justChanged){
					int n=randomRange(swapMin,swapMax);
					while(n-->0){
						Level obj=Level.cells[randomInt(Level.cellCount)];
						if(obj!=null){
							obj.previousType=obj.type;
							int v=randomInt(typeCount);
							obj.type=findBit(typeMask,v+1);
							obj.setDelay(n<<2);
						}
					}
				}
				if(actionTimer--<0) heroBehavior=returnMode;
			}break;
			case 6:{// swap the types of the targeted group
				changeUnitState(hero,4);
				if(justChanged){
					int g=targetGroup;
					CellGroup e=enemyGroups[g];
					int n=randomRange(2,e.cellCount);
					for(int i=0;i<n;i++){
						Level o=e.cells[i];
						if(o!=null){
							o.previousType=o.type;
							int v=randomInt(typeCount);
							o.type=findBit(typeMask,v+1);
							o.setDelay(i<<2);
						}
					}
				}
				if(actionTimer--<0) heroBehavior=returnMode;
			}break;
			case 7:{
				changeUnitState(hero,5);
				if(justChanged) addEvent(46);
				if(actionTimer--<0){
					heroBehavior=returnMode;
				}
			}break;
			case 8:{// hit by a blocker
				changeUnitState(hero,13);
				if(stunTimer--<0){
					allyMode=savedAllyMode;
					heroBehavior=hitReturnBehavior;
				}
			}break;
			case 9:{
				changeUnitState(hero,10);
			}break;
			case 10:{
				changeUnitState(hero,9);
			}break;
			default:
				break;
		}

		setUnitPosition(hero,heroX,heroY);

		// When the timer reaches 0, a new wave spawns. At 0 the timer rearms only after that group
		// is no longer active.
		if(!paused2&&heroBehavior!=9){
			for(int i=0;i<unitCount;i++){
				if(spawnTimers[i]==0){
					if(!enemyGroups[i].active){
						spawnTimers[i]=spawnInterval;
					}
				}else if(spawnTimers[i]>0){
					spawnTimers[i]--;
					if(spawnTimers[i]==0){
						spawnSprite(i);
					}
				}
				// overlap test: blocker vs hero hitbox
				if(blockers[i]!=null && blockers[i].state==5 && (blockers[i].flags&8)==0 && heroBehavior!=8){
					AnimTask blocker=blockers[i];
					short top=blocker.drawnTop;
					int bottom=top+blocker.drawnHeight;
					int heroTop=heroY-hitRangeY;
					int heroBottom=heroY+hitRangeY;
					if(top<heroBottom && bottom>heroTop){
						short left=blocker.drawnLeft;
						int right=left+blocker.drawnWidth;
						int heroLeft=heroX-hitRangeX;
						int heroRight=heroX+hitRangeX;
						if(left<heroRight && right>heroLeft){
							blockers[i]=null;
							stunTimer=stunDurations[damageStage];
							hitReturnBehavior=heroBehavior;
							heroBehavior=8;
						}
					}
				}
			}
		}
	}

	/**
	 * HP thresholds are checked in rising order, so the last threshold met sets the stage.
	 */
	private static void applyDamage(int amount){
		heroHP-=amount;

		// update damage stage based on HP thresholds
		for(int i=0;i<3;i++){
			if(heroHP<=damageThresholds[i]) damageStage=i;
		}
		stunTimer=stunDurations[damageStage];

		// When the hero is already in a damage stun, or in a blocker stun that was itself
		// interrupting one, the earlier return behaviour is kept. This stops the hero from
		// returning into behaviour 2 forever.
		if(heroBehavior!=2 && (heroBehavior!=8 || hitReturnBehavior!=2)){
			stunReturnBehavior=heroBehavior==8?hitReturnBehavior:heroBehavior;
		}
		heroBehavior=2;

		savedAllyMode=allyMode;
		allyMode=false;

		hudDirty=true;
	}



    public static int[] workTable;
    
    public static byte[][][] tileData;
    
    public static int stateTimer;

    public static int[] digitValues;

    public static int initialCells;
    public static int bubblesLeft;
    
    public static short[] specialColors;

    public static Sprite panelSprite;

    public static int marginX;
    public static int marginY;

    public static int panelY;
    
    public static int panelX;
    public static int panelWidth;
    public static int headerY;
    
    public static int footerY;
    public static int overlayY;

    public static AnimTask heroUnit;
    public static int heroState;

    public static int animRow;
    public static int animColumn;
    
    public static int animIndex;
    public static int animDelay;
    public static int animOffset;
    public static int animDuration;
    public static int prevAnimCursor;
    public static int animCursor;
    public static boolean pendingHit;
    public static int oxygenLevel;
    public static int recoveryTime;
    public static int savedHeroState;
    
    static byte[][] frameCursors = new byte[3][12];
    static short[][] frameDelayTimes = new short[3][12];
    
    static byte[][] frameIndices = new byte[3][12];
    static byte[][] frameColumns = new byte[3][12];
    static byte[][] frameRows = new byte[3][12];
    static int[] recoveryTimes = new int[3];
    
    public static int drainRate;

    public static int spawnCount;
    public static boolean stationary;
    
    public static int heroOffsetY;
    
    public static byte[] colorCounts;
    public static byte[] shotsPerRow;
    public static byte[] maxSpecials;
    public static byte[] levelGoals;
    public static byte[] levelGravity;
    public static byte[] levelSpeed;
    public static int[] specialMasks;
    public static byte[] specialStart;
    public static byte[] specialReset;
    public static byte[] specialStep;
    public static byte[] levelFlagA;
    public static byte[] levelFlagB;
    public static byte[] levelFlagC;
    public static byte[][] levelNames;
    public static byte[][] tripleOdds;
    public static byte[][] pairOdds;
    public static int levelTicks;
    public static int levelProgress;
    public static int pendingRows;
    
    public static int stageCount;
    public static int specialChance;
    public static int[] rowPattern;
    public static AnimTask[] rowSprites;
    public static int rowStartX;
    public static int rowRevealStep;
    public static int revealedRows;
    public static short[] rowOffsets;
    public static byte[] rowStates;
    public static boolean rowDropping;
    public static int warningTimer;

    public static int lastScrollY;
    public static int groupIndex;
    public static boolean sliding;

    public static AnimTask bannerUnit;
    static int[] stepTextIds = new int[6];
    static int[] stepImageIds = new int[6];
    static int[] stepFrames = new int[6];
    static byte[] stepPalettes = new byte[6];
    static int[] doneTextIds = new int[6];
    static int[] doneImageIds = new int[6];
    static int[] doneFrames = new int[6];
    static byte[] donePalettes = new byte[6];
    static int[] failTextIds = new int[6];
    static int[] failImageIds = new int[6];
    static int[] failFrames = new int[6];
    static byte[] failPalettes = new byte[6];
    static int[] resumeInfo = new int[4];
    public static int dropFrame;

    // Tests a bubble against the hero's box; the hero either knocks it away or takes the hit.
    public static final void checkHeroHit(Level bubble) {
        if (heroState == 9) {
            return;
        }
        int size;
        int half = (size = heroSize) >> 1;
        // The hero box is heroSize square centered on the hero; a hit only counts below y 25 after
        // heroOffsetY.
        if (bubble.intersects(heroX - half, heroY - half, size, size) && heroY + heroOffsetY > 25) {
            // The bubble is knocked away when the hero is moving and not in state 8, or in state
            // 2; otherwise the hero takes the hit.
            boolean deflect = !stationary && heroState != 8 || heroState == 2;
            if (deflect) {
                byte variant;
                // Variant 7 is reset to 0 and starts the climbing recovery timer for the current
                // animation set.
                if ((variant = heroUnit.nextAnim) == 7) {
                    variant = 0;
                    climbing = true;
                    recoveryTime = recoveryTimes[animSet];
                }
                setUnitFrame(heroUnit, 6, 1);
                setUnitSpeed(heroUnit, variant, 2);
                // Group -2 detaches the deflected bubble from any group; its falling speed halves and its
                // sideways drift stops.
                bubble.groupIndex = -2;
                bubble.velocityY >>= 1;
                bubble.velocityX = 0;
                bubble.flags |= 0x100000;
                return;
            }
            if (hitDamage > 0) {
                applyDamage(hitDamage);
            } else {
                recoveryTime = recoveryTimes[animSet];
                savedHeroState = heroState;
                heroState = 8;
            }
            Level.heroHit = true;
            Level.pop(bubble, 0, false);
        }
    }

    public static final void handleGroupCleared(Level bubble) {
        breakUpGroup(bubble.groupIndex);
        oxygenLevel -= drainRate;
    }

    // Spawns a wave at the given spawn point, cycling through the wave slots.
    private static void spawnSprite(int slot) {
        spawnCount++;
        // groupCount (the wave templates of readUnitGroups) must be non-zero; the wave index runs
        // 0..groupCount-1 and the first spawn uses 1.
        spawnCount %= groupCount;
        int x = spawnX[slot];
        int y = spawnY[slot];
        // Spawn coordinates become 16.16 fixed point.
        spawnWave(spawnCount, slot, x << 16, y << 16);
    }

    // Advances to the next step of the current animation set.
    private static void nextAnimFrame() {
        int set = animSet;
        // prevAnimCursor is 0 on the first step, when animIndex is still -1.
        prevAnimCursor = animIndex == -1 ? 0 : animCursor;
        animIndex++;
        // Wraps within the set; frameCounts for the set must be at least 1.
        animIndex %= frameCounts[set];
        animCursor = frameCursors[set][animIndex];
        heroState = 0;
        animFrame = frameIndices[set][animIndex];
        animColumn = frameColumns[set][animIndex];
        animRow = frameRows[set][animIndex];
        animDelay = toFrames(frameDelayTimes[set][animIndex]);
        animOffset = 0;
        animDuration = toFrames(frameDurations[set][animIndex]);
        pendingHit = false;
        // Frame column 0 marks a step where the hero stands still, which blocks deflection above.
        stationary = animColumn == 0;
    }

    // Reads the level table from the stream and builds the first board.
    private static void loadLevelData(DataInputStream in) {
        try {
            byte initialRows = in.readByte();
            levelCount = in.readInt();
            colorCounts = new byte[20];
            shotsPerRow = new byte[20];
            maxSpecials = new byte[20];
            levelGoals = new byte[20];
            levelGravity = new byte[20];
            levelSpeed = new byte[20];
            specialMasks = new int[20];
            specialStart = new byte[20];
            specialReset = new byte[20];
            specialStep = new byte[20];
            levelFlagA = new byte[20];
            levelFlagB = new byte[20];
            levelFlagC = new byte[20];
            levelNames = new byte[20][];
            pairOdds = new byte[20][6];
            tripleOdds = new byte[20][4];
            for (int i = 0; i < levelCount; i++) {
                colorCounts[i] = in.readByte();
                shotsPerRow[i] = in.readByte();
                maxSpecials[i] = in.readByte();
                levelGoals[i] = in.readByte();
                levelGravity[i] = (byte) toFrames(in.readInt());
                levelSpeed[i] = (byte) toFrames(in.readInt());
                specialMasks[i] = in.readInt();
                specialStart[i] = in.readByte();
                specialReset[i] = in.readByte();
                specialStep[i] = in.readByte();
                levelFlagA[i] = in.readByte();
                levelFlagB[i] = in.readByte();
                levelFlagC[i] = in.readByte();
                int nameLen = in.readInt();
                levelNames[i] = new byte[nameLen];
                for (int j = 0; j < nameLen; j++) {
                    levelNames[i][j] = in.readByte();
                }
                tripleOdds[i][0] = in.readByte();
                tripleOdds[i][1] = in.readByte();
                tripleOdds[i][2] = in.readByte();
                tripleOdds[i][3] = in.readByte();
                pairOdds[i][0] = in.readByte();
                pairOdds[i][1] = in.readByte();
                pairOdds[i][2] = in.readByte();
                pairOdds[i][3] = in.readByte();
                pairOdds[i][4] = in.readByte();
                pairOdds[i][5] = in.readByte();
            }
            currentLevel = 0;
            stageCount = 0;
            pendingRows = 0;
            levelProgress = 0;
            // The row-0 anchor cell at (111, 17) with five cells each side makes the first 11-wide
            // row.
            createCell(42, 0, 0, 0, 8388864, 111, 17);
            for (int i = 1; i <= 5; i++) {
                createCell(42, 0, i, 0, 8388864, 0, 0);
                createCell(42, 0, -i, 0, 8388864, 0, 0);
            }
            levelTicks = 0;
            setLevel(0);
            // Each pushRow call pushes one more row, so the board starts with initialRows
            // extra rows.
            for (int i = 0; i < initialRows; i++) {
                pushRow();
            }
            Sprite rowSprite = getImage(161);
            rowPattern = new int[11];
            buildRowPattern();
            rowSprites = new AnimTask[11];
            rowStates = new byte[11];
            for (int i = 10; i >= 0; i--) {
                rowSprites[i] = createUnitSimple(rowSprite, 0, 150, 296, rowPattern[i], 2, 2, true);
                setUnitVisible(rowSprites[i], false);
                rowStates[i] = 0;
            }
            rowStartX = 13;
            // Integer division: with 4 shots per row, 11 / 4 + 1 = 3.
            rowRevealStep = 11 / shotsPerRow[currentLevel] + 1;
            // Starting negative delays the reveal by one step's worth.
            revealedRows = -rowRevealStep;
            gameState = 3;
            loadingImage = ImageLoader.createBlankImage(240, 18);
            // 4320 ints is one 240 x 18 image, matching the blank image size; both are dropped
            // right after the effect image is built.
            pixelBuffer = new int[4320];
            effectImages[5] = createSpriteImage(4108, 1, 0);
            loadingImage = null;
            pixelBuffer = null;
            return;
        } catch (Exception e) {
            return;
        }
    }

    // Searches the level's odds table for the slot that the roll falls into.
    private static int findIndex(int which, int roll) {
        byte[] odds;
        if (which == 0) {
            odds = tripleOdds[currentLevel];
        } else {
            odds = pairOdds[currentLevel];
        }
        int len = odds.length;
        int idx = len >> 1;
        while (true) {
            // Reaching either end of the odds table without a match yields 0, so a roll below the
            // first threshold or above the last means none of that group.
            if (idx == 0 || idx == len) {
                return 0;
            }
            // The odds bytes must ascend for this walk to end; it starts in the middle and moves
            // one slot toward the roll until the roll is at most odds[idx] and above odds[idx -
            // 1].
            if (roll < odds[idx]) {
                if (roll > odds[idx - 1]) {
                    return idx;
                }
                idx--;
            } else if (roll == odds[idx]) {
                return idx;
            } else {
                idx++;
            }
        }
    }

    // Randomly fills rowPattern with a mix of triples, pairs and singles.
    private static void buildRowPattern() {
        int triples = findIndex(0, randomInt(100));
        int pairs = findIndex(1, randomInt(100));
        // The search range grows by 3 after each triple, so with one triple start is drawn from
        // 0..8 and the run covers cells start..start+2, at most 8..10.
        int range = 12 - triples * 3;
        // Pairs are capped to what fits in the cells left after the triples; with 2 triples, 11 -
        // 6 = 5 cells remain, so at most 2 pairs.
        int pairCount = (pairs * 2) > (11 - triples * 3) ? (11 - triples * 3) >> 1 : pairs;
        int mask = 0;
        int start = 0;
        for (int i = 0; i < triples; i++) {
            int color = randomInt(colorCounts[currentLevel]);
            start += randomInt(range - start);
            start++;
            rowPattern[start - 1] = color;
            start++;
            rowPattern[start - 1] = color;
            start++;
            rowPattern[start - 1] = color;
            // Bit n of mask marks column n of the 11-column row as filled; three bits per triple,
            // two per pair.
            mask |= 7 << (start - 3);
            range += 3;
        }
        for (int i = 0; i < pairCount; i++) {
            int color = randomInt(colorCounts[currentLevel]);
            int pos = randomInt(11);
            // The probe wraps past column 10 and needs a free bit to exist; pairCount is capped so
            // the triples and pairs together stay within 11 cells.
            while ((mask & (1 << pos)) != 0) {
                pos = (pos + 1) % 11;
            }
            mask |= 1 << pos;
            rowPattern[pos] = color;
            // A pair started in column 10 wraps its second bubble into column 0; a second cell
            // already claimed keeps its colour.
            pos++;
            if (pos == 11) {
                pos = 0;
            }
            if ((mask & (1 << pos)) == 0) {
                mask |= 1 << pos;
                rowPattern[pos] = color;
            }
        }
        // 0x7FF has all 11 column bits set; any column still clear gets a random single color.
        if ((mask ^ 0x7FF) != 0) {
            for (int slot = 0; slot < 11; slot++) {
                if ((mask & (1 << slot)) == 0) {
                    rowPattern[slot] = randomInt(colorCounts[currentLevel]);
                }
            }
        }
    }

    // Rebuilds the pattern and resets the preview row sprites.
    private static void rebuildRows() {
        buildRowPattern();
        for (int i = 10; i >= 0; i--) {
            setUnitFrame(rowSprites[i], rowPattern[i], 2);
            setUnitPosition(rowSprites[i], shooterCenterX + 30, (boardTop + 2) - 26);
            setUnitVisible(rowSprites[i], false);
            rowStates[i] = 0;
        }
        // The preview start x alternates 13 and 22 with row parity, a half-cell offset of the
        // interlocking rows.
        rowStartX = (levelTicks & 1) != 0 ? 13 : 22;
    }

    private static Level createCell(int color, int layer, int column, int row, int flags, int x, int y) {
        Level cell = Level.obtain();
        if (column == 0 && row == 0) {
            cell.flags |= 0x8000;
            cell.posX = x << 16;
            cell.posY = y << 16;
        }
        cell.type = color;
        addCell(cell, layer, column, row);
        cell.flags |= flags;
        cell.activate();
        cell.updateBounds();
        return cell;
    }

    // Pushes a new top row onto the board and shifts every bubble one row down.
    private static void pushRow() {
        gameState = 3;
        needsRedraw = true;
        Level.boardChanged = true;
        boolean odd = (levelTicks & 1) != 0;
        Level prevAnchor = enemyGroups[0].anchor;
        int step = odd ? -1 : 0;
        Level newAnchor = createCell(42, 0, step, 1, 8388864, 120, 20);
        for (int i = 1; i <= 5; i++) {
            createCell(42, 0, step + i, 1, 8388864, 120, 20);
            createCell(42, 0, step - i, 1, 8388864, 120, 20);
        }
        enemyGroups[0].anchor = newAnchor;
        // Only one bubble carries the 0x8000 anchor flag; the old anchor drops it before the new
        // one takes it.
        prevAnchor.flags &= ~0x8000;
        newAnchor.flags |= 0x8000;
        newAnchor.posX = prevAnchor.posX;
        newAnchor.posY = prevAnchor.posY;
        // 589824 is 9 << 16, so the new anchor sits 9 pixels left or right of the old one in 16.16
        // fixed point, alternating with row parity so rows interlock.
        newAnchor.posX += odd ? -589824 : 589824;

        specialChance += specialStep[currentLevel];
        int specials = 0;
        if (specialChance > randomInt(100)) {
            specialChance = specialReset[currentLevel];
            int k;
            // Each extra special is added with a 1-in-4 chance, up to maxSpecials for the level,
            // and at least one is always placed once the chance roll succeeds.
            for (k = 1; k < maxSpecials[currentLevel] && randomInt(4) == 0; k++) {
            }
            int mask = 0x7FF;
            int idx = 0;
            while (k-- > 0) {
                // Each pass clears one random set bit of the remaining columns, so k distinct
                // columns are chosen; idx shrinks the pick range as bits are used up.
                mask ^= 1 << findBit(mask, randomInt(11 - idx) + 1);
                idx++;
            }
            // Inverting the mask turns the cleared bits into set bits, so specials has a 1 for
            // each chosen column, tested below as column + 5.
            specials = ~mask;
        }

        for (int i = 0; i < Level.cellCount; i++) {
            Level cell = Level.cells[i];
            // On even ticks the leftmost cell of row 0 is dropped, since the new row is shifted
            // half a cell and holds one fewer bubble.
            if (!odd && cell.row == 0 && cell.column == -5) {
                removeCell(cell);
                cell.flags |= 0x20000;
            } else {
                if (cell.row == 0) {
                    cell.flags &= ~0x100;
                    if ((1 << cell.column + 5 & specials) != 0) {
                        int allowed = specialMasks[currentLevel];
                        int n = randomInt(countBits(allowed)) + 1;
                        int slot = findBit(allowed, n);
                        cell.type = specialColors[slot];
                    } else if (pendingRows == 0) {
                        cell.type = randomInt(colorCounts[currentLevel]);
                    } else {
                        cell.type = rowPattern[cell.column + 5];
                    }
                }
                // Subtracting step, which is -1 on odd ticks, shifts columns right by one so
                // indices line up with the new anchor.
                cell.column -= step;
                cell.row--;
            }
        }

        levelTicks++;
    }

    // Selects the level (clamped to the last one) and resets the per-level state.
    private static void setLevel(int lvl) {
        setStatDigits(lvl);
        // setStatDigits receives the unclamped number, so the display keeps counting after the
        // last level while the data stays on the last entry.
        if (lvl >= levelCount) {
            lvl = levelCount - 1;
        }
        currentLevel = lvl;
        shooterCenterX = 0;
        Level.streakCount = 0;
        levelProgress = 0;
        specialChance = specialStart[currentLevel];
        ammoCount = levelFlagA[currentLevel];
        cameraZ = levelFlagB[currentLevel];
        flagC = levelFlagC[currentLevel];
    }

    // Main gameplay step: pending rows, shot limits, level progress and row reveal.
    private static void updateGameplay() {
        if (levelKind != 2 || paused) {
            return;
        }
        if (pendingRows > 0) {
            pushRow();
            pendingRows--;
            revealedRows = 0;
            rebuildRows();
        }
        // One shot before the limit the cursor switches to its warning animation, the warning
        // countdown starts and the device vibrates.
        if (Level.shotLanded && Level.shotCount == shotsPerRow[currentLevel] - 1) {
            resetUnitState(iconUnit, 10, 2, true, -1, -1, 0);
            warningTimer = 24;
            pulseVibration();
        } else if (Level.shotCount >= shotsPerRow[currentLevel]
                || (Level.cellCount == 11 && !rowDropping)) {
            gameState = 0;
            rowDropping = true;
            dropFrame = 0;
            setUnitVisible(nextBubble, false);
            resetUnitState(iconUnit, 8, 1, true, 0, 2, 0);
            Level.shotCount = 0;
        }
        if (levelProgress >= levelGoals[currentLevel]) {
            setLevel(++stageCount);
            configureSprite(addSprite(effectImages[5], 0, 120, 160, 2000, 2), 0, 0, 0, 0, 1, 0, 0, 500);
            rowRevealStep = (11 / shotsPerRow[currentLevel]) + 1;
        }
        for (int i = 0; i < revealedRows; i++) {
            byte state = rowStates[i];
            if (state < 3) {
                // rowOffsets holds 6 shorts per row, three (dx, dy) pairs, one for each of the
                // three reveal states.
                int o = (i * 6) + (state << 1);
                setUnitVisible(rowSprites[i], true);
                nudgeAnimation(rowSprites[i], rowOffsets[o], rowOffsets[o + 1]);
                rowStates[i]++;
            }
        }
        // levelGoals must be non-zero for this division; the percentage can pass 100 only on the
        // frame before the level advance above resets progress.
        int pct = levelProgress * 100 / levelGoals[currentLevel];
        setProgress(pct);
    }

    // Runs the warning countdown and slides the preview row onto the board.
    private static void updateRowDrop() {
        if (gameMode != 3) {
            return;
        }
        if (warningTimer > 0 && --warningTimer == 0) {
            resetUnitState(iconUnit, 3, 2, true, -1, -1, 0);
        }
        if (rowDropping) {
            // The drop lasts frames 0..7 and finishes on frame 8, which hands over to
            // updateGameplay through pendingRows.
            if (dropFrame == 8) {
                setUnitVisible(nextBubble, true);
                rowDropping = false;
                pendingRows++;
                return;
            }
            // On even ticks row sprite 0 is left out and the rest shift by one slot, matching the
            // cell dropped in pushRow.
            int parity = 1 - (levelTicks & 1);
            int startX = shooterCenterX + 30;
            int startY = boardTop + 2 - 26;
            // Linear interpolation over 7 steps: at dropFrame 0 the row is at the preview spot and
            // at 7 it sits at y = 17.
            int y = startY - (startY - 17) * dropFrame / 7;
            for (int i = 0; i < 11 - parity; i++) {
                // Target x is rowStartX plus 19 pixels per column, moved the same 7-step way.
                int x = startX + (rowStartX + i * 19 - startX) * dropFrame / 7;
                int slot = parity == 1 ? i + 1 : i;
                setUnitPosition(rowSprites[slot], x, y);
            }
            dropFrame++;
        }
    }

    // Frees all level data arrays.
    private static void releaseLevelData() {
        colorCounts = null;
        shotsPerRow = null;
        maxSpecials = null;
        levelGoals = null;
        levelGravity = null;
        levelSpeed = null;
        specialMasks = null;
        specialStart = null;
        specialReset = null;
        specialStep = null;
        levelFlagA = null;
        levelFlagB = null;
        levelFlagC = null;
        levelNames = null;
        pairOdds = null;
        tripleOdds = null;
        rowPattern = null;
        rowSprites = null;
        rowStates = null;
    }

    // Restores the board from a saved stream and resets the scroll state.
    private static void restoreState(DataInputStream in) {
        try {
            groupIndex = stepsDone;
            Level.load(in);
            // the HUD bar shows the cells above one row, 100 at the start
            initialCells = bubblesLeft - 11;
            Level.boardChanged = true;
            Level anchor;
            if ((anchor = enemyGroups[groupIndex].anchor) != null) {
                anchor.setPosition(120, 17);
            }
            scrollStep = 13;
            scrollY = 320;
            lastScrollY = 320;
            sliding = false;
            // The anchor is placed at (120, 17) before the state test, so it moves even when
            // gameState keeps its old value.
            if (resumeInfo[0] == 1026) {
                gameState = 3;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    // Scrolls the banner down as shots run out and applies the screen shake.
    private static void updateBoardScroll() {
        if (levelKind != 3 || paused) {
            return;
        }
        if (bannerUnit == null) {
            bannerUnit = createUnitSimple(bannerSprite, 0, 120, 320, 0, 3, 2, false);
        }
        if (Level.overflow && gameMode != 4) {
            addEvent(52);
        }
        if (sliding && !Level.isAnimating() && !paused) {
            scrollY -= scrollStep;
            sliding = false;
            Level.boardChanged = true;
        }
        if (Level.shotLanded && Level.shotCount == itemCounts[8] - 2) {
            beginShake(24, 1);
        }
        if (Level.shotLanded && Level.shotCount == itemCounts[8] - 1) {
            beginShake(36, 1);
        }
        if (Level.shotCount >= itemCounts[8]) {
            sliding = true;
            Level.shotCount = 0;
            shakeTimer = 0;
        }
        // initialCells must be non-zero; the 11 subtracted matches one full row of bubbles.
        setProgress((bubblesLeft - 11) * 100 / initialCells);
        bufferKind = -1;
        int y = scrollY;
        if (shakeTimer > 0) {
            // The shake flips between +amount and -amount on alternate frames.
            y += (shakeTimer & 1) == 0 ? shakeAmount : -shakeAmount;
            shakeTimer--;
        }
        boardTop = y;
        overlayY = y;
        footerY = y;
        headerY = y;
        panelY = y;
        setUnitPosition(bannerUnit, 120, y);
        // Redraw only when the shaken or scrolled y differs from last frame.
        needsRedraw |= y != lastScrollY;
        lastScrollY = y;
    }

    // Renders the footer.
    private static void drawFooter() {
        if (gameMode != 3) {
            return;
        }
        setPlayClip();
        footerSprite.drawFrame(graphics, 0, 120, lineY);
    }

    // Releases the banner and footer sprites.
    private static void releaseScrollImages() {
        if (levelKind != 3) {
            return;
        }
        evictImage(175);
        bannerSprite = null;
        bannerUnit = null;
        evictImage(156);
        footerSprite = null;
        shakeTimer = 0;
        backBuffer.setClip(0, 0, 240, 320);
    }

    // Starts the screen shake and vibration.
    private static void beginShake(int duration, int amount) {
        shakeTimer = duration;
        shakeAmount = amount;
        boardBottom = boardTop;
        pulseVibration();
    }

    // Reads the spawn table for the given entry, skipping the entries before it.
    private static void loadSpriteTable(int idx) {
        try {
            DataInputStream in;
            int entries = (in = openResource(127)).readInt();
            // An index past the table's entry count leaves the spawn arrays untouched.
            if (entries < idx) {
                return;
            }
            while (idx-- > 0) {
                int records = in.readInt() / 3;
                while (records-- > 0) {
                    // Each skipped record is 27 bytes, three 9-byte entries of short text, short
                    // image, frame byte, palette byte and three unused bytes; the stored count is in entries,
                    // so dividing by 3 gives records.
                    in.skip(27L);
                }
            }
            // Up to six records fit the step, done and fail message arrays; a larger count in the resource
            // throws out of bounds, the catch swallows it and the tables stay partly filled.
            int count = in.readInt() / 3;
            for (int k = 0; k < count; k++) {
                stepTextIds[k] = in.readShort();
                stepImageIds[k] = in.readShort();
                stepFrames[k] = in.readByte();
                stepPalettes[k] = in.readByte();
                in.readByte();
                in.readByte();
                in.readByte();

                doneTextIds[k] = in.readShort();
                doneImageIds[k] = in.readShort();
                doneFrames[k] = in.readByte();
                donePalettes[k] = in.readByte();
                in.readByte();
                in.readByte();
                in.readByte();

                failTextIds[k] = in.readShort();
                failImageIds[k] = in.readShort();
                failFrames[k] = in.readByte();
                failPalettes[k] = in.readByte();
                in.readByte();
                in.readByte();
                in.readByte();
            }
            return;
        } catch (Exception e) {
            return;
        }
    }



    public static int textLanguage;

    public static int cameraX3;

    public static boolean soundQuestionPending;
    public static boolean introPending;

    public static int rowOffset;

    public static int lastValue;
    public static int bubblesAtStart;

    public static int hiScore;
    
    public static int cameraY;
    public static int livesClipTop;
    public static int curSlot;
    public static int drawPopup;
    public static int helpClipTop;
    public static int gridVisible;
    
    public static int costLimit;
    public static int handleInput;
    public static int drawSelector;
    public static int initSelector;

    public static final int missionTimeout = toFrames(500);

    public static int missionDelay;
    public static boolean missionDone;

    public static int savedBudget;

    public static int popupX;
    public static int popupY;
    public static int popupDrawX;
    public static int popupDrawY;
    public static Sprite popupSprite;
    public static int popupFrame;
    public static boolean popupSlidesIn;

    public static AnimTask bannerSlot;

    static AnimTask[] enemyBodies = new AnimTask[4];
    static AnimTask[] enemyBars = new AnimTask[4];
    static int[] enemyPosX = new int[4];

    static int[] enemyPosY = new int[4];

    static byte[] enemyPath = new byte[4];
    
    static int[] enemySubStep = new int[4];
    static boolean[] enemyFacing = new boolean[4];
    static byte[] enemyTarget = new byte[4];
    static byte[] pathSteps = new byte[16];
    static byte[][] pathPoints = new byte[16][12];
    static byte[][] pathFrames = new byte[16][12];
    static byte[] pathData = new byte[48];
    public static int enemyCount;
    public static int pathLength;
    public static int pathDataLength;
    public static int pathCursor;

    public static int rotorSpin;
    public static int rotorStep;
    public static int rotorHalfSpan;
    public static int minSpawnDelay;
    public static int maxSpawnDelay;
    public static int spawnCooldown;
    static int[] rotorX = new int[7];
    static int[] rotorY = new int[7];
    
    public static int spawnIndex;
    public static int maxSpawnTick;
    static byte[] spawnType = new byte[20];
    static short[] spawnTick = new short[20];
    static short[] waveX = new short[20];
    static byte[] spawnSpeed = new byte[20];
    public static int recordCount;
    public static int recordIndex;
    public static int recordCapacity;
    public static int recordBackScreen;
    public static boolean singleTitle;
    public static short[] recordTitleIds;
    public static short[] recordHeadingIds;
    public static short[] recordTextIds;
    public static short[] recordImageIds;
    public static byte[] recordFrames;
    public static byte[] recordPalettes;
    public static Sprite recordImage;
    public static int loadedImageId;
    public static byte[] arrowGlyph = {'/'};
    public static byte[] numberBuffer = {0, 0};
    public static boolean logoShown = false;
    public static boolean keepBackground = false;
    public static int messageTextId;
    
    public static int messageFrame;
    public static byte messagePalette;

    // Steps through the tutorial mission: set up, wait for the goal, show the result, reload.
    private static void updateMission() {
        if (gameMode != 4) {
            return;
        }
        switch (missionPhase) {
            case 0:
                setUnitFrame(leftUnit, leftFrame, 2);
                setUnitFrame(rightUnit, rightFrame, 2);
                setUnitFrame(iconUnit, 0, 2);
                messageTextId = stepTextIds[missionStep];
                messageImageId = stepImageIds[missionStep];
                messageFrame = stepFrames[missionStep];
                messagePalette = stepPalettes[missionStep];
                pushScreen(22);
                levelShots = 0;
                missionDone = false;
                missionDelay = 0;
                pushedLeft = false;
                pushedRight = false;
                Level.enemyHit = false;
                Level.shotFired = false;
                shooterCenterX = 0;
                // bestTime is zeroed for the step and put back from savedBudget in phase 2, so the
                // step's own count does not persist.
                savedBudget = bestTime;
                bestTime = 0;
                missionPhase = 1;
                break;
            case 1: {
                boolean completed = false;
                // The step fails once levelShots passes the limit in itemCounts[6].
                boolean failed = (levelShots > itemCounts[6]);
                if (levelSlot == 0) {
                    switch (missionStep) {
                        case 0:
                            if (consumeEvent(27)) {
                                failed = true;
                                break;
                            }
                            // 4587520 is 70 in 16.16. The aim must be turned more than 70 one way
                            // (and in the next case, the other).
                            completed = aimAngle > 4587520;
                            break;
                        case 1:
                            if (consumeEvent(27)) {
                                failed = true;
                                break;
                            }
                            completed = aimAngle < -4587520;
                            break;
                        case 2:
                            completed = missionDone;
                            missionDelay = missionTimeout;
                            break;
                        default:
                            break;
                    }
                } else if (levelSlot == 1) {
                    completed = missionDone;
                    missionDelay = missionTimeout;
                } else if (levelSlot == 2) {
                    switch (missionStep) {
                        case 0:
                            completed = missionDone;
                            missionDelay = missionTimeout;
                            break;
                        case 1:
                            completed = (bubblesLeft > bubblesAtStart) && !Level.enemyHit;
                            missionDelay = missionTimeout;
                            break;
                        case 2:
                            completed = bubblesLeft > bubblesAtStart + 3;
                            missionDelay = missionTimeout;
                            break;
                        default:
                            break;
                    }
                    // For slot 2, any nonzero bestTime cancels success and counts as failure.
                    if (bestTime != 0) {
                        failed = true;
                        completed = false;
                    }
                } else if (levelSlot == 3) {
                    switch (missionStep) {
                        case 0:
                            completed = pushedRight;
                            missionDelay = missionTimeout;
                            break;
                        case 1:
                            completed = pushedLeft;
                            missionDelay = missionTimeout;
                            break;
                        case 2:
                            completed = missionDone;
                            missionDelay = missionTimeout;
                            break;
                        default:
                            break;
                    }
                } else if (levelSlot == 4) {
                    completed = bubblesLeft <= bubblesAtStart - 6;
                    missionDelay = missionTimeout;
                } else if (levelSlot == 5) {
                    completed = bestTime == 1;
                    missionDelay = missionTimeout;
                } else {
                    completed = consumeEvent(27);
                    missionDelay = missionTimeout;
                }
                // A shot that has stopped without hitting an enemy fails the step. The one step
                // that is exempt is slot 2, step 2.
                if (Level.shotFired
                        && !Level.isShotMoving()
                        && !Level.enemyHit
                        && !(levelSlot == 2 && missionStep == 2)) {
                    failed = true;
                }
                // On success, the message fields come from the done* tables. On failure,
                // setNextCommand loads them from the fail* tables instead.
                if (completed) {
                    messageTextId = doneTextIds[missionStep];
                    messageImageId = doneImageIds[missionStep];
                    messageFrame = doneFrames[missionStep];
                    messagePalette = donePalettes[missionStep];
                    missionStep++;
                    stepsDone++;
                    missionPhase = 2;
                } else if (failed) {
                    setNextCommand();
                }
                break;
            }
            case 2:
                // missionDelay goes below zero one decrement after reaching 0, so the screen is
                // pushed at 0 and the move to phase 3 happens on the next frame.
                if (missionDelay == 0 && stepsDone >= stepsNeeded) {
                    pushScreen(22);
                } else if (missionDelay < 0) {
                    // When stepsDone has reached stepsNeeded, the mission is finished and event 52 is
                    // raised. Otherwise, play moves to the next shot.
                    if (stepsDone >= stepsNeeded) {
                        pushScreen(22);
                        addEvent(52);
                    } else {
                        Level.nextShot();
                    }
                    addEvent(42);
                    missionPhase = 3;
                    bestTime = savedBudget;
                }
                missionDelay--;
                break;
            case 3:
                reloadLevel();
                shooterState = 0;
                framesSinceShot = 0;
                bitsLeft = bitRepeat;
                nextColor = nextSymbol();
                createGuideDots();
                pushScreen(22);
                missionPhase = 0;
                break;
            default:
                break;
        }
    }

    public static final void setNextCommand() {
        messageTextId = failTextIds[missionStep];
        messageImageId = failImageIds[missionStep];
        messageFrame = failFrames[missionStep];
        messagePalette = failPalettes[missionStep];
        // Goes straight to the wait phase. missionStep is not advanced, so the same step is
        // retried.
        missionPhase = 2;
    }

    private static void clearPopup() {

        popupSprite = null;
        bonusReady = false;
        bonusUsed = false;
        bannerSlot = null;

    }

    public static final void showPopup(int x, int y, Sprite sprite, int frame, boolean slidesIn) {
        popupX = x;
        popupY = y;
        popupSprite = sprite;
        popupFrame = frame;
        playSound(0xC1);
        popupSlidesIn = slidesIn;
        bonusReady = true;
    }

    private static void startPopupMove(int newX, int newY, boolean slidesIn) {
        // With no sprite the popup stops, so stepPopup and the draw calls skip it.
        if (popupSprite != null) {
            popupX = newX;
            popupY = newY;
            bonusReady = true;
            popupSlidesIn = slidesIn;
            return;
        }
        bonusReady = false;
    }

    // Slides the popup up to y = 160 or down until it leaves the screen.
    private static void stepPopup() {
        if (bonusReady) {
            if (popupSlidesIn) {
                popupY -= 12;
                if (popupY < 160) {
                    popupY = 160;
                    bonusReady = false;
                }
            } else {
                popupY += 12;
                if (popupY > 320) {
                    bonusReady = false;
                }
            }
        }
    }

    private static void drawPopupSprite() {
        if (bonusReady) {
            // Frame bounds are 8-bit fixed point, hence the >> 8. The area uses the last drawn
            // position so the previous image is cleared.
            popupSprite.getFrameBounds(gridCoords, popupFrame, 0, 0, 0, 0, 0);
            fillArea(popupDrawX + (gridCoords[0] >> 8), popupDrawY + (gridCoords[1] >> 8),
                    (gridCoords[2] - gridCoords[0]) >> 8, (gridCoords[3] - gridCoords[1]) >> 8, true);
        }
    }

    /**
     * Records where the panel was drawn, so drawPopupSprite can clear that exact area on the next
     * frame.
     */
    private static void copyPopupPosition() {
        if (bonusReady) {
            popupSprite.drawFrame(graphics, popupFrame, popupX, popupY);
            popupDrawX = popupX;
            popupDrawY = popupY;
        }
    }

    private static void readStageData(DataInputStream in) {
        try {
            pathCount = in.readInt();
            for (int i = 0; i < pathCount; i++) {
                // Coordinates are stored in thousandths of the 240×320 screen. For example, 500
                // becomes x 120 and y 160.
                trackX[i] = in.readShort() * 240 / 1000;
                trackY[i] = in.readShort() * 320 / 1000;
            }

            pathLength = in.readInt();
            for (int i = 0; i < pathLength; i++) {
                pathSteps[i] = (byte) in.readInt();
                for (int j = 0; j < pathSteps[i]; j++) {
                    pathPoints[i][j] = in.readByte();
                    // Segment durations are stored in the data and converted to frames. The result
                    // is kept in a byte, so it must stay below 128 to remain a positive duration.
                    pathFrames[i][j] = (byte) toFrames(in.readShort());
                }
            }

            enemyCount = in.readByte();
            bonus = in.readByte();
            bonusScore = bonus;
            pathDataLength = in.readInt();
            for (int i = 0; i < pathDataLength; i++) {
                pathData[i] = in.readByte();
            }
        } catch (Exception e) {

        }

        carrierSprite = getImage(164);
        // Mark every enemy as pathless so updateEnemies assigns its first path.
        for (int i = 0; i < enemyCount; i++) {
            enemyPath[i] = -1;
        }
        pathCursor = 0;
        setSmallDigits(bonusScore);

    }

    // Moves each enemy along its path, picking the next path from pathData when one ends.
    private static void updateEnemies() {
        if (levelKind != 4) {
            return;
        }
        if (bestScore2 == 0) {
            return;
        }
        // Units are created only on the tick where bestScore2 is 1, then reused every later tick.
        if (bestScore2 == 1) {
            for (int i = 0; i < enemyCount; i++) {
                enemyBodies[i] = createUnitSimple(carrierSprite, 0, 0, 0, 0, 2, 1, false);
                setUnitSpeed(enemyBodies[i], 0, 1);
                enemyBars[i] = createUnitSimple(getImage(161), 0, 0, 0, 0, 3, 2, true);
            }
        }
        for (int i = 0; i < enemyCount; i++) {
            if (enemyPath[i] < 0) {
                enemyPath[i] = pathData[pathCursor++];
                enemyTarget[i] = pathData[pathCursor++];
                if (enemyTarget[i] >= 0) {
                    setUnitFrame(enemyBars[i], enemyTarget[i], 2);
                }
                pathCursor %= pathDataLength;
                enemyPoint[i] = 0;
                enemySubStep[i] = 1;
            }
            // Point indices wrap with modulo, so the last segment of a path runs from its last
            // point back to its first.
            byte[] points = pathPoints[enemyPath[i]];
            byte fromPoint = points[enemyPoint[i]];
            byte toPoint = points[(enemyPoint[i] + 1) % pathSteps[enemyPath[i]]];
            byte frames = pathFrames[enemyPath[i]][enemyPoint[i]];
            // Facing picks sprite frame 1 for rightward motion and 0 for leftward. checkEnemyHits
            // uses the same flag to choose hit frames 3 and 2.
            enemyFacing[i] = trackX[fromPoint] < trackX[toPoint];
            setUnitSpeed(enemyBodies[i], enemyFacing[i] ? 1 : 0, 1);
            // frames is the number of frames for this segment; enemySubStep goes 1..frames. For
            // example, frames = 4 from x 20 to 60 gives 30, 40, 50, 60. When frames is 0 or less the
            // position is kept and the next point is taken at once.
            if (frames > 0) {
                enemyPosX[i] = trackX[fromPoint] + (trackX[toPoint] - trackX[fromPoint]) * enemySubStep[i] / frames;
                enemyPosY[i] = trackY[fromPoint] + (trackY[toPoint] - trackY[fromPoint]) * enemySubStep[i] / frames;
            }
            setUnitPosition(enemyBodies[i], enemyPosX[i], enemyPosY[i]);
            setUnitPosition(enemyBars[i], enemyPosX[i], enemyPosY[i]);
            setUnitVisible(enemyBars[i], enemyTarget[i] >= 0);
            enemySubStep[i]++;
            if (enemySubStep[i] > frames) {
                enemyPoint[i]++;
                enemySubStep[i] = 1;
                if (enemyPoint[i] >= pathSteps[enemyPath[i]]) {
                    enemyPath[i] = -1;
                }
            }
        }
    }

    public static final void checkEnemyHits(Level shot) {
        for (int i = 0; i < enemyCount; i++) {
            // The hit box is a 30×30 square centred on the enemy position.
            if (shot.intersects(enemyPosX[i] - 15, enemyPosY[i] - 15, 30, 30)) {
                setUnitFrame(enemyBodies[i], enemyFacing[i] ? 3 : 2, 1);
                Level.enemyHit = true;
                Level.pop(shot, 0, false);
                addPoints(0);
                // Only an enemy still carrying a color drops a bubble. Clearing enemyTarget to -1
                // afterwards means each enemy drops at most once per path.
                if (enemyTarget[i] >= 0) {
                    Level dropped = Level.obtain();
                    dropped.type = enemyTarget[i];
                    dropped.groupIndex = -2;
                    dropped.setPosition(enemyPosX[i], enemyPosY[i]);
                    dropped.flags |= 0x100000;
                    bonusScore--;
                    setSmallDigits(bonusScore);
                    // The event fires only on the exact step to zero, so it cannot fire twice for
                    // the same count.
                    if (bonusScore == 0) {
                        addEvent(52);
                    }
                }
                enemyTarget[i] = -1;
            }
        }
    }

    private static void readRotorData(DataInputStream in) {
        try {
            readUnitGroups(in);
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                // Row y values are read in thousandths of the 320 px height and stored as 16.16. For
                // example, 500 gives 160 << 16.
                rotorY[i] = in.readShort() * 320 / 1000 << 16;
            }
            bonus = in.readInt();
            bonusScore = bonus;
            // Read as units per 13 frames and turned into 16.16 per frame. For example, 26 gives 2
            // << 16.
            rotorSpin = (in.readInt() << 16) / 13;
            rotorStep = in.readInt() << 16;
            minSpawnDelay = toFrames(in.readInt());
            maxSpawnDelay = toFrames(in.readInt());
            // Half the total width covered by all groups, used both for the start slots and for
            // the wrap limits in updateRotors.
            rotorHalfSpan = groupCount * rotorStep >> 1;
            for (int i = 0; i < groupCount; i++) {
                // Slots are centred on x = 120. For example, with groupCount = 3 and rotorStep =
                // 40 << 16, the half span is 60 and the slots start at 80, 120 and 160.
                rotorX[i] = 7864320 + i * rotorStep - rotorHalfSpan + (rotorStep >> 1);
            }
            setSmallDigits(bonusScore);
            spawnCooldown = -1;
        } catch (Exception e) {
        }
    }

    // Positions are 16.16 fixed point; 7864320 is x = 120.
    private static void updateRotors() {
        if (levelKind != 5) {
            return;
        }
        int minX = 7864320 - rotorHalfSpan;
        int maxX = 7864320 + rotorHalfSpan;
        // Spawning is allowed only while the rotor sits more than half a step outside the 0..240
        // screen, so a new wave never pops into view.
        int disableMin = -(rotorStep >> 1);
        int disableMax = 15728640 + (rotorStep >> 1);
        for (int i = 0; i < groupCount; i++) {
            rotorX[i] += rotorSpin;
            if (rotorX[i] > maxX) {
                rotorX[i] = 7864320 - rotorHalfSpan;
            } else if (rotorX[i] < minX) {
                rotorX[i] = 7864320 + rotorHalfSpan;
            }
            CellGroup g = enemyGroups[i];
            if (g.cellCount == 0) {
                if (!paused2 && (rotorX[i] < disableMin || rotorX[i] > disableMax)) {
                    spawnWave(i, i, rotorX[i], rotorY[i]);
                }
            } else {
                g.anchor.posX = rotorX[i];
            }
        }
        // spawnCooldown runs -1 → picks a random delay → counts down → fires at 0 → -1 again.
        // readRotorData sets it to -1, so the first delay is drawn on the first update.
        if (spawnCooldown == 0) {
            int dist = randomRange(64, 256);
            startTransition(dist, (dist & 1) == 0);
        } else if (spawnCooldown < 0) {
            spawnCooldown = randomRange(minSpawnDelay, maxSpawnDelay);
        }
        spawnCooldown--;
    }

    private static void updateCountdown() {
        if (levelKind != 5 && levelKind != 6) {
            return;
        }
        // Counts down once per call while play is not paused. Reaching exactly 0 raises event 52.
        if (!paused2) {
            bonusScore--;
            if (bonusScore == 0) {
                addEvent(52);
            }
        }
        setSmallDigits(bonusScore);
    }

    private static void readSpawnData(DataInputStream in) {
        try {
            readUnitGroups(in);
            maxSpawnTick = 0;
            spawnCount = in.readInt();
            for (int idx = 0; idx < spawnCount; idx++) {
                spawnType[idx] = in.readByte();
                // The spawn frame gets +1. maxSpawnTick tracks the largest value read.
                spawnTick[idx] = (short) (toFrames(in.readInt()) + 1);
                if (spawnTick[idx] > maxSpawnTick) {
                    maxSpawnTick = spawnTick[idx];
                }
                // X is read in thousandths of the 240 px width. For example, 250 gives 60.
                waveX[idx] = (short) (in.readShort() * 240 / 1000);
                spawnSpeed[idx] = in.readByte();
            }
            budgetCost = in.readByte();
            bonus = in.readByte();
            bonusScore = bonus;
            spawnIndex = 0;
            spawnBudget = 100;
            setSmallDigits(bonusScore);
        } catch (Exception e) {
        }
    }

    private static void updateSpawns() {
        if (levelKind != 6) {
            return;
        }
        if (!paused2 && bonusScore != 0) {
            if (countActiveGroups() == 0) {
                int gi = findFreeGroup();
                spawnGroup(gi, spawnIndex);
            }
            int si = spawnIndex;
            // Every entry whose frame equals bestScore2 is spawned on this tick, if a free group
            // exists.
            for (; si < spawnCount; si++) {
                if (spawnTick[si] == bestScore2) {
                    int gi = findFreeGroup();
                    if (gi >= 0) {
                        spawnGroup(gi, si);
                    }
                }
            }
            // spawnBudget starts at 100 and each respawn costs budgetCost. Event 53 fires once it
            // reaches 0 or below.
            if (spawnBudget <= 0) {
                addEvent(53);
            }
        }
        setSmallDigits(bonusScore);
    }

    public static final void onRespawn(Level b) {
        bestTime--;
        bonusScore++;
        spawnBudget -= budgetCost;
        breakUpGroup(b.groupIndex);
    }

    private static void spawnGroup(int groupIdx, int dataIdx) {
        if (dataIdx >= spawnCount) {
            return;
        }
        enemyGroups[groupIdx].mode = 4;
        // Waves start at x given by the data and y = -14 (16.16), just above the top edge.
        spawnWave(spawnType[dataIdx], groupIdx, waveX[dataIdx] << 16, -917504);
        // Speed is units per 13 frames, converted to 16.16 per frame.
        enemyGroups[groupIdx].fixedY = (spawnSpeed[dataIdx] << 16) / 13;
        spawnIndex++;
    }

    private static void handleRecordKeys() {
        if (hasKey(65536)) {
            handleSoftKey(recordBackScreen);
            return;
        }
        if (hasKey(2064)) {
            // Wraps backward: from 0 it goes to recordCount - 1. recordCount must be positive
            // here.
            recordIndex = (recordIndex - 1 + recordCount) % recordCount;
            needsRedraw = true;
            return;
        }
        if (hasKey(8256)) {
            recordIndex = (recordIndex + 1) % recordCount;
            needsRedraw = true;
        }
    }

    private static void drawRecordPage() {
        if (needsRedraw) {
            resetClipToScreen();
            drawSoftKeys(graphics, 1846, -1);
            if (singleTitle) {
                drawCenteredText(graphics, recordTitleIds[0]);
            } else {
                drawCenteredText(graphics, recordTitleIds[recordIndex]);
            }
            Sprite fontSprite = sprites[0];
            // A negative image id means the entry has no image, so the text moves up to y = 111.
            if (recordImageIds[recordIndex] >= 0) {
                fontSprite.drawText(graphics, getText(recordHeadingIds[recordIndex]), 120, 78, 3);
                // The thumbnail image is loaded only when the entry changes. releaseRecordPages
                // sets loadedImageId to -1 so the next draw reloads it.
                if (recordImageIds[recordIndex] != loadedImageId) {
                    recordImage = loadOptionalImage(recordImageIds[recordIndex], false);
                    loadedImageId = recordImageIds[recordIndex];
                    recordImage.keepImages = true;
                    recordImage.keepData = true;
                }
                recordImage.selectPalette(recordPalettes[recordIndex]);
                recordImage.drawFrame(graphics, recordFrames[recordIndex], 120, 111);
                byte[] textBuf = getText(recordTextIds[recordIndex]);
                fontSprite.wrapText(textBuf, 220, false);
                fontSprite.currentPalette = 0;
                drawWrappedText(fontSprite, graphics, textBuf, 120, 141, 17, 0, 10);
            } else {
                fontSprite.drawText(graphics, getText(recordHeadingIds[recordIndex]), 120, 78, 3);
                byte[] textBuf = getText(recordTextIds[recordIndex]);
                fontSprite.wrapText(textBuf, 220, false);
                fontSprite.currentPalette = 0;
                drawWrappedText(fontSprite, graphics, textBuf, 120, 111, 17, 0, 10);
            }
            drawPanel(graphics, 0, 268, 240, 24);
            fontSprite.currentPalette = 0;
            fontSprite.drawText(graphics, arrowGlyph, 120, 280, 3);
            writeDecimal(recordIndex + 1, numberBuffer, 0);
            // Leading zeros are stripped for the current index but not for the total.
            stripLeadingZeros(numberBuffer, 1);
            fontSprite.drawText(graphics, numberBuffer, 100, 280, 3);
            writeDecimal(recordCount, numberBuffer, 0);
            fontSprite.drawText(graphics, numberBuffer, 140, 280, 3);
            menuSprite.drawFrame(graphics, 8, 0, 16, 280);
            menuSprite.drawFrame(graphics, 9, 0, 224, 280);
        }
    }

    private static void initRecordPages() {
        // The record arrays are sized by recordCapacity, so the count is clamped to keep recordIndex
        // in range.
        if (recordCount > recordCapacity) {
            recordCount = recordCapacity;
        }
        // In this mode only one title is kept, and drawRecordPage always shows recordTitleIds[0].
        if (singleTitle) {
            recordTitleIds = new short[1];
        } else {
            recordTitleIds = new short[recordCapacity];
        }
        recordHeadingIds = new short[recordCapacity];
        recordTextIds = new short[recordCapacity];
        recordImageIds = new short[recordCapacity];
        recordFrames = new byte[recordCapacity];
        recordPalettes = new byte[recordCapacity];
        recordIndex = 0;
        menuSprite = getImage(155);
        if (!keepBackground) {
            drawBackground(4);
        } else {
            keepBackground = false;
        }
    }

    private static void releaseRecordPages() {
        recordImage = null;
        // -1 never matches a record flag, so the first draw always loads an image.
        loadedImageId = -1;
        recordTitleIds = null;
        recordHeadingIds = null;
        recordTextIds = null;
        recordImageIds = null;
        recordFrames = null;
        recordPalettes = null;
    }

    private static void handleBootState(int action) {
        if (action == 2) {
            drawBackground(0);
            bufferedDraw = false;
            clearEvents();
            initUnits();
            initSprites();
            bubbleFrame = getImage(147);
            SoundServer.resetSlots();
            SoundServer.enabled = GloftGLMH.running;
            startSound(186, false);
            handleSoftKey(4);
            return;
        }
        if (action == 0) {
            loadTexts(textLanguage);
            clearImageCache();
            resetGameStats();
        }
    }

    private static void handleLoadState(int action) {
        if (action == 2) {
            updateAll();
            // Stays on the load screen until event 1 is consumed.
            if (!consumeEvent(1)) {
                return;
            }
            initSprites();
            clearUnits();
            logoShown = true;
            handleSoftKey(13);
            return;
        }
        if (action == 3) {
            if (needsRedraw) {
                resetClipToScreen();
            } else {
                flushTasks(0);
            }
            computeSpriteBounds(0, false);
            return;
        }
        if (action == 0) {
            drawBackground(0);
            clearEvents();
            initUnits();
            AnimTask sprDrawer = createUnitSimple(loadImageNoCache(132), 0, 120, 160, 0, 0, 1, true);
            setUnitTimer(sprDrawer, 1);
            bufferedDraw = true;
            // Only the top byte is set. This value is kept while the buffered intro draws.
            bufferFillColor = 0xFF000000;
            return;
        }
        if (action == 1) {
            bufferedDraw = false;
        }
    }

    private static void runSoundQuestion(int action) {
        if (action == 2) {
            resetView();
            if (hasKey(393248)) {
                // Sound is started only if the player chose the first option.
                if (selectedChoice(0) == 1) {
                    SoundServer.resetSlots();
                    SoundServer.enabled = true;
                    startSound(186, false);
                }
                soundQuestionPending = false;
                if (hasFlag(5)) {
                    handleSoftKey(4);
                } else {
                    handleSoftKey(43);
                }
            }
        } else if (action == 3) {
            renderFrame(false);
            if (needsRedraw) {
                Sprite fontSprite = sprites[0];
                fontSprite.currentPalette = 0;
                fontSprite.drawText(graphics, getText(2322), 120, 106, 3);
                drawSoftKeys(graphics, -1, 1844);
            }
        } else if (action == 0) {
            bubbleFrame = getImage(147);
            openMenu(121, 4);
        } else if (action == 1) {
            resetRow(0);
        } else if (action == 7) {
            handleSoftKey(2);
        }
    }

    // After the boot screen and the sound question: the logo (1) until it has been shown, then 13.
    private static void runLogoStep(int action) {
        if (action == 2) {
            if (logoShown) {
                handleSoftKey(13);
            } else {
                handleSoftKey(1);
            }
        }
    }

    private static void handleAccelState(int action) {
        if (action == 2) {
            if (hasKey(393248)) {
                drawBackground(3);
                handleSoftKey(10);
            }
        } else if (action == 3) {
            drawBackground(4);
            resetClipToScreen();
            Sprite fontSprite = sprites[0];
            byte[] textBuf = getText(2323);
            fontSprite.wrapText(textBuf, 220, false);
            fontSprite.currentPalette = 0;
            drawWrappedText(fontSprite, graphics, textBuf, 120, 140, 3, 0, 20);
            drawSoftKeys(graphics, -1, 1860);
            Image icon = null;
            try {
                icon = ImageLoader.loadImage("accel_icon.png");
            } catch (Exception e) {
            }
            // If the icon fails to load, icon is still null when it is drawn.
            graphics.drawImage(icon, 120, 218, 17);
        } else if (action == 0) {
            // Flag 5 records that this screen was shown. The options screen reads it to choose
            // softkey 4 instead of 43.
            setFlag(5, true);
        } else if (action == 1) {
            resetRow(0);
        } else if (action == 7) {
            handleSoftKey(43);
        }
    }



	public static GameScreen screen;

	public static int frameStart;
	public static long frameTime;
	public static int frameDelta;

	public static int menuItems;
	public static int gameScreen;

	public static int animAccum;
	public static boolean snapX;
	public static byte snapY;
	public static int textRow;
	public static Image gameImage;

	public static int bubbleCount;
	public static int soundTick;

	public static int logoScale;
	public static int xdir;
	public static int ydir;

	public static boolean isMoving;

	public static Image bg = null;
	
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

	public static short[] tileIds;

	public static int blinkCounter;
	public static int prevInput;

	public static int faceTimer;
	
	public static int statTimer;
	public static int animTimer;
	public static int flightX;
	public static int flightY;
	public static int animSpeed2;

	public static int bonusMultiplier;

	public static Sprite leftButton;
	public static Sprite rightButton;
	public static Sprite okButton;
	
	public static boolean confirmed;
	public static boolean hasItem;
	public static boolean showPanel;
	public static Sprite arrowSprite;
	public static int columnIndex;
	public static int columnRows;
	static byte[][] entryNames = new byte[3][6];
	static int[] entrySelections = new int[3];
	static Sprite[] entryWidgets = new Sprite[3];
	static boolean[] entryValid = new boolean[3];
	public static int[] columnX = {50, 120, 190};
	public static byte[] columnY = {30, 46, 38};
	public static int confirmAction;
	public static boolean restorePending = false;
	
	public static int savedRow;
	public static int savedFirstRow;
	public static Sprite messageImage;
	public static int messageFirstLine;
	public static int pageSize;
	public static int messageLineCount;

	public static byte messageCentred;
	public static byte messageEffect;
	public static byte messageVariants;
	public static boolean cancelRequested;
	public static boolean canExit;
	public static boolean confirmFlag;
	public static boolean needsScroll;
	public static byte[] levelTitle = new byte[25];
	public static boolean restartRequested;
	public static boolean upperSelected;
	public static int restoredChoice;
	public static int cursorLevel;
	public static short[] slotTextIds = new short[11];
	public static int[] slotNumbers = new int[11];
	public static int[] slotAmounts = new int[11];
	public static byte[] slotFlags = new byte[11];
	public static byte[] digitBuffer = new byte[8];
	public static byte[] labelBuffer = new byte[3];

	private static void drawStatRows() {
		drawCenteredText(graphics, 2352);
		for (int i = 0; i < 11; i++) {
			// Every slot starts at -1, so writeDecimal gets -1 for any row never given a slot.
			slotNumbers[i] = -1;
		}
		slotFlags[0] = 0;
		slotFlags[1] = 0;
		slotFlags[2] = 1;
		slotFlags[3] = 0;
		slotFlags[4] = 0;
		slotTextIds[0] = 2824;
		slotTextIds[1] = 2825;
		slotTextIds[2] = 2818;
		slotTextIds[3] = 2816;
		slotTextIds[4] = 2821;
		slotTextIds[5] = 2822;
		slotTextIds[6] = 2816;
		slotTextIds[7] = 2816;
		slotTextIds[8] = 2816;
		slotTextIds[9] = 2816;
		slotTextIds[10] = 2816;
		slotAmounts[0] = statTimer;
		slotAmounts[1] = animTimer + 1;
		slotAmounts[2] = flightX;
		slotAmounts[4] = flightY;
		slotAmounts[5] = animSpeed2;
		// 2816 marks an empty row
		for (int i = 0; i < slotTextIds.length; i++) {
			if (slotTextIds[i] != 2816) {
				// Rows are 22 pixels apart from y 58, so row 5 sits at 168; skipped rows still
				// keep their slot.
				int rowY = 58 + i * 22;
				Sprite sprite = sprites[0];
				sprite.selectPalette(0);
				byte[] text = getText(slotTextIds[i]);
				writeDecimal(slotNumbers[i], labelBuffer, 0);
				sprite.drawText(graphics, text, 10, rowY, 2);
				if ((slotFlags[i] & 2) != 0) {
					sprite.selectPalette(1);
				}
				if ((slotFlags[i] & 1) != 0) {
					// Flag bit 1 shows the value as a time; dividing by 13 turns ticks into
					// seconds before formatting.
					formatHms(slotAmounts[i] / 13, digitBuffer);
				} else {
					writeDecimal(slotAmounts[i], digitBuffer, 0);
					stripLeadingZeros(digitBuffer, 0);
				}
				sprite.drawText(graphics, digitBuffer, 230, rowY, 10);
			}
		}
	}

	/**
	 * Options menu (record 119): event 0 enters, 1 leaves, 2 handles input, 3 draws.
	 */
	private static void runOptionsMenu(int index, int event) {
		if (event == 2) {
			resetView();
			if (upperSelected) {
				clearStats();
				selectedLevel = 0;
				worldIndex = 0;
				upperSelected = false;
				handleSoftKey(10);
				return;
			}
			if (hasKey(65536)) {
				handleSoftKey(10);
				return;
			}
			// savedMenuRow is saved on selection and put back into selectedRows[0] when the scene is
			// entered again, so the cursor returns to the last pick.
			if (consumeEvent(14)) {
				savedMenuRow = selectedRows[0];
				int choice;
				// Choice 18 opens a message instead of switching; restoredChoice 0 gives the popup
				// its lower choice again when it resumes.
				if ((choice = selectedChoice(0)) == 18) {
					showMessageById(2367);
					restoredChoice = 0;
					return;
				}
				handleSoftKey(choice);
				return;
			}
		} else {
			if (event == 3) {
				// The top bit of the scene flag is passed as the render mode.
				renderFrame((screenStack[index] & 0x80000000) != 0);
				return;
			}
			if (event == 0) {
				openMenuOnPanel(119);
				upperSelected = false;
				selectedRows[0] = savedMenuRow;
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
					rightChosen = !rightChosen;
					needsRedraw = true;
				} else if (hasKey(8256)) {
					rightChosen = !rightChosen;
					needsRedraw = true;
				}
				if (hasKey(393248)) {
					Sprite okSprite = okButton;
					// The confirm animation starts over the chosen button: x 130 for the right choice,
					// 45 for the left, matching drawSelectionHighlight and drawModeButtons.
					int offsetX = rightChosen ? 130 : 45;
					setUnitTimer(createUnitSimple(okSprite, 0, offsetX, 117, 2, 0, 1, true), 2);
					playSound(193);
					confirmed = true;
					showPanel = true;
					return;
				}
				if (hasKey(65536)) {
					handleSoftKey(hasItem ? 10 : 18);
					return;
				}
			} else if (consumeEvent(2)) {
				setFlag(4, rightChosen);
				restartLevel();
				handleSoftKey(hasItem ? 32 : 18);
				confirmed = false;
				return;
			}
		} else {
			if (event == 3) {
				if (needsRedraw) {
					resetClipToScreen();
					drawSoftKeys(graphics, 1846, 1844);
					drawCenteredText(graphics, 2353);
					drawSelectionHighlight();
					leftButton.drawFrame(graphics, 1, 50, 124);
					rightButton.drawFrame(graphics, 1, 134, 122);
					drawModeButtons();
					drawFrameBar(graphics, 0, 268, 240, 24);
					Sprite sprite = sprites[0];
					sprite.currentPalette = 0;
					sprite.drawText(graphics, getText(3074), 120, 280, 3);
					leftButton.getFrameBounds(gridCoords, 1, 0, 0, 0, 0, 0, 0);
					// Bounds are fixed point; shifting width by 9 and height by 8 gives half the
					// width and the full height in pixels.
					int offX = gridCoords[2] >> 9;
					int offY = gridCoords[3] >> 8;
					// The label of the unselected option is drawn in colour mode 1 and the
					// selected one in mode 0.
					sprite.currentPalette = !rightChosen ? 1 : 0;
					sprite.drawText(graphics, getText(3072), 50 + offX, 124 + offY + 10, 3);
					sprite.currentPalette = !rightChosen ? 0 : 1;
					sprite.drawText(graphics, getText(3073), 134 + offX, 122 + offY + 12, 3);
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
				rightButton = loadBoxedImage(134, colorB);
				okButton = loadImageNoCache(150);
				rightChosen = hasFlag(4);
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
		graphics.fillRect((rightChosen ? 130 : 45) + 2, 119, 64, 68);
	}

	private static void drawModeButtons() {
		okButton.drawFrame(graphics, !rightChosen && !confirmed ? 1 : 0, 0, 45, 117);
		okButton.drawFrame(graphics, rightChosen && !confirmed ? 1 : 0, 0, 130, 117);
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
					needsRedraw = true;
				}
			} else if (hasKey(8256)) {
				if (columnIndex + 1 < 3) {
					columnIndex++;
					updateRowCount();
					needsRedraw = true;
				}
			} else if (hasKey(1028)) {
				// Selection stays in 0..columnRows-1 for the current column.
				if (entrySelections[columnIndex] + 1 < columnRows) {
					entrySelections[columnIndex]++;
					needsRedraw = true;
				}
			} else if (hasKey(4352)) {
				if (entrySelections[columnIndex] - 1 >= 0) {
					entrySelections[columnIndex]--;
					needsRedraw = true;
				}
			}
			// -1 disables confirmation while any column holds a locked entry
			rightKeyLabel = 1845;
			for (int i = 0; i < 3; i++) {
				int value;
				// Selection 0 is always allowed; selection n needs achievement n-1 plus the
				// column's columnY offset, e.g. column 1 row 2 checks 1 + 46 = 47.
				boolean valid = (value = entrySelections[i]) == 0 || isAchieved(value - 1 + columnY[i]);
				entryValid[i] = valid;
				if (!valid) {
					rightKeyLabel = -1;
				}
			}
			if (hasKey(65536)) {
				handleSoftKey(18);
			}
			if (hasKey(393248)) {
				if (rightKeyLabel != -1) {
					// Each of the three assignments is guarded by entryValid[0]; the whole block
					// runs only when rightKeyLabel shows that every column is valid.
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
					setPalettes(colorA, colorB, colorC);
					handleSoftKey(18);
				}
			}
			// Keeps the trailing digit in step with the selection: selection 0 shows '1', because
			// 48 is ASCII '0'.
			entryNames[columnIndex][5] = (byte) (entrySelections[columnIndex] + 1 + 48);
			return;
		}
		if (event == 3) {
			if (needsRedraw) {
				resetClipToScreen();
				drawCenteredText(graphics, 2358);
				drawFrameBar(graphics, 0, 268, 240, 24);
				Sprite sprite = sprites[0];
				sprite.currentPalette = 0;
				sprite.drawText(graphics, getText(2359), 120, 280, 3);
				drawArrowButtons(columnX[columnIndex], 197, columnIndex, entrySelections[columnIndex]);
				for (int i = 0; i < 3; i++) {
					sprites[0].drawText(graphics, entryNames[i], columnX[i], 197, 3);
					if (!entryValid[i]) {
						sprites[0].drawText(graphics, getText(2362), columnX[i], 224, 3);
					}
					entryWidgets[i].selectPalette(entrySelections[i]);
					entryWidgets[i].drawFrame(graphics, entryValid[i] ? 0 : 1, columnX[i], 172);
				}
				drawSoftKeys(graphics, 1846, rightKeyLabel);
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
				entryWidgets[0].keepImages = true;
				entryWidgets[1].keepImages = true;
				entryWidgets[2].keepImages = true;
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
		int length = (text = getText(resId)).length;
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
			arrowSprite.drawFrame(graphics, 8, 0, centerX - 25 - 2, centerY, 0, 0, 0);
		}
		if (col < 2) {
			arrowSprite.drawFrame(graphics, 9, 0, centerX + 25 + 1, centerY, 0, 0, 0);
		}
		if (row < columnRows - 1) {
			arrowSprite.drawFrame(graphics, 1, 0, centerX, centerY - 10 - 6, 0, 0, 0);
		}
		if (row > 0) {
			arrowSprite.drawFrame(graphics, 4, 0, centerX, centerY + 10 + 5, 0, 0, 0);
		}
	}

	private static void updateRowCount() {
		switch (columnIndex) {
			// Columns 0 and 2 have 9 entries and column 1 has 8; another column index leaves
			// columnRows unchanged.
			case 0:
				columnRows = 9;
				break;
			case 1:
				columnRows = 8;
				break;
			case 2:
				columnRows = 9;
				break;
		}
	}

	private static void runPauseMenu(int index, int event) {
		pauseTimer();
		if (event == 2) {
			handleKeyInput(0);
			int choice = selectedChoice(0);
			// confirmAction records which confirmation message was shown; once it returns, the stored
			// action runs a single time and is cleared to -1.
			if (upperSelected) {
				if (confirmAction == 0) {
					restartRequested = true;
					// bannerY becomes 2 from 0 and 1 from any other value.
					bannerY = bannerY == 0 ? 2 : 1;
					levelWon = false;
					switchScreen(8, true);
					confirmAction = -1;
				} else if (confirmAction == 1) {
					resetLevel();
					switchScreen(10, true);
					startSound(186, true);
					confirmAction = -1;
				} else if (confirmAction == 2) {
					resetLevel();
					switchScreen(34, true);
					confirmAction = -1;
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
					restoredChoice = 0;
					confirmAction = 0;
					return;
				}
				if (choice == 5) {
					showMessageById(2368);
					pauseTimer();
					restoredChoice = 0;
					confirmAction = 1;
					return;
				}
				if (choice == 7) {
					showMessageById(1863);
					restoredChoice = 0;
					confirmAction = 2;
					return;
				}
				if (choice == 6) {
					pushScreen(24);
					return;
				}
				if (choice == 28) {
					// Cursor position is saved so that the next entry (event 0) restores it,
					// through restorePending.
					savedRow = selectedRows[0];
					savedFirstRow = firstVisibleRows[0];
					restorePending = true;
					keepBackground = true;
					handleSoftKey(28);
					return;
				}
				if (choice == 12) {
					handleSoftKey(12);
					return;
				}
				if (choice == 40) {
					SoundServer.stopAll();
					gameThread = null;
					return;
				}
			}
		} else if (event == 3) {
			if (needsRedraw) {
				paintFrame();
			}
			if ((screenStack[index] & 0x80000000) != 0) {
				// Panel height grows 18 pixels per row plus 40 and is centred at y 160; for 3
				// items that gives 130 high at y 95.
				int panelH = (itemCount[0] + 2) * 18 + 40;
				int panelY = 160 - (panelH >> 1);
				if (needsRedraw) {
					setFullClip();
					drawFrameBar(graphics, 0, panelY, 240, panelH);
					drawStatusText(graphics, 1850, panelY + 20);
					Sprite sprite = sprites[0];
					sprite.currentPalette = 0;
					sprite.drawText(graphics, levelTitle, 120, panelY + 41, 3);
					drawSoftKeys(graphics, 2336, 1844);
				}
				baseY[0] = (short) (panelY + 70);
				drawRows(0, needsRedraw);
				return;
			}
		} else if (event == 0) {
			stopSound();
			if (gameMode == 4 || gameMode == 3 || gameMode == 1) {
				hiddenRowTextId = 2371;
			}
			loadRecord(0, 112);
			bgColor[0] = 16763194;
			if (restorePending) {
				selectedRows[0] = savedRow;
				firstVisibleRows[0] = savedFirstRow;
				restorePending = false;
				return;
			}
		} else {
			if (event == 1) {
				soundQuestionPending = true;
				resetRow(0);
				return;
			}
			if (event == 7) {
				soundQuestionPending = true;
				selectedRows[0] = 0;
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
			if (!hasKey(393248) && (messageFirstLine + pageSize >= messageLineCount || !hasKey(4352))) {
				if (hasKey(66564)) {
					if (messageFirstLine > 0) {
						// Back pages up; on the first page it closes only when canExit is set and
						// the key pressed is 65536, setting confirmFlag true.
						messageFirstLine -= pageSize;
						needsScroll = true;
					} else if (canExit) {
						if (hasKey(65536)) {
							confirmFlag = true;
							popScreen();
						}
					}
				}
			} else if (messageFirstLine + pageSize < messageLineCount) {
				messageFirstLine += pageSize;
				needsScroll = true;
			} else {
				confirmFlag = false;
				popScreen();
			}
			// Back on the first page a full redraw is forced so the header's soft key updates.
			if (messageFirstLine == 0) {
				needsRedraw = true;
				return;
			}
		} else if (event == 3) {
			if (needsRedraw) {
				drawScreenBelow(1);
				needsScroll = true;
			}
			if (needsScroll) {
				setFullClip();
				drawSoftKeys(graphics, !canExit && messageFirstLine == 0 ? -1 : 1846, 1860);
				if (messageTextId < 0) {
					messageLineCount = 0;
				} else {
					Sprite sprite;
					(sprite = sprites[0]).selectPalette(0);
					int charH = sprite.getLineHeight();
					byte[] processed = applyTextEffect(getText(messageTextId));
					messageLineCount = sprite.wrapText(processed, 208, false);
					int blockH, blockY;
					// Paged box at the bottom, or a centred dialog showing all lines
					if (messageCentred == 0) {
						// The paged box holds pageSize lines plus half a line of margin on each
						// side and ends 16 pixels above the bottom of the 320-pixel screen.
						blockH = charH * (pageSize + 1);
						blockY = 320 - blockH - 16;
						drawFrameBar(graphics, 0, blockY, 240, blockH);
						messageLineCount = drawWrappedText(sprite, graphics, processed, 8, blockY + (charH >> 1), 20, messageFirstLine, pageSize);
					} else {
						// The dialog shows every line, so pageSize is set to the total and no
						// scroll arrows appear.
						blockH = (messageLineCount + 1) * charH + 2;
						blockY = 160 - (blockH >> 1);
						drawFrameBar(graphics, 0, blockY, 240, blockH);
						graphics.setColor(16770926);
						graphics.fillRect(0, blockY + 3, 240, (charH << 1) - 3);
						drawHorizontalLine(blockY + (charH << 1), 5583633);
						drawText(sprite, graphics, processed, 120, blockY + (charH >> 1) + 2, 17);
						pageSize = messageLineCount;
					}
					Sprite arrow = getImage(155);
					if (messageFirstLine > 0) {
						arrow.drawFrame(graphics, 1, 0, 231, blockY + 10);
					}
					if (messageFirstLine + pageSize < messageLineCount) {
						arrow.drawFrame(graphics, 4, 0, 231, blockY + blockH - 10);
					}
					if (messageImage != null) {
						messageImage.drawFrame(graphics, messageFrame, 120, blockY);
					}
				}
				needsScroll = false;
				return;
			}
		} else {
			if (event == 0) {
				// A negative messageTextId or a pending cancel closes the scene at once, but the rest of
				// setup still runs.
				if (messageTextId < 0 || cancelRequested) {
					cancelRequested = false;
					popScreen();
				}
				if (messageImageId >= 0) {
					if (messageImageId == 134) {
						messagePalette = colorB;
					} else if (messageImageId == 135) {
						messagePalette = colorC;
					}
					messageImage = loadImage(messageImageId, messagePalette, false);
					messageImage.keepImages = true;
					messageImage.keepImages = true;
				} else {
					messageImage = null;
				}
				messageFirstLine = 0;
				pageSize = 3;
				messageLineCount = 0;
				// Adds a random offset drawn from messageVariants - 1, so that many variants of the
				// message can be picked; event 1 puts messageVariants back to 1.
				messageTextId = messageTextId + randomInt(messageVariants - 1);
				return;
			}
			// Leaving resets every message parameter, so each call must set messageTextId and the rest
			// again before entering.
			if (event == 1) {
				messageImage = null;
				messageTextId = -1;
				messageImageId = -1;
				messageFrame = 0;
				messageCentred = 0;
				messageEffect = 0;
				messageVariants = 1;
			}
		}
	}

	private static byte[] applyTextEffect(byte[] data) {
		switch (messageEffect) {
			case 0:
				return data;
			case 1:
				// Mode 1 fills the placeholders according to the level under the cursor;
				// itemCounts[6]/13 turns ticks into seconds.
				switch (levelTextTable[worldIndex][cursorLevel]) {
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
				if (needsRedraw) {
					setFullClip();
					drawPanel(graphics, 20, 53, 200, 244);
				}
				drawRows(1, needsRedraw);
				return;
			}
			if (event == 0) {
				loadRecord(1, 110);
				// Slot 0 of the help row tables is skipped, so the help list holds lastSlot-1 rows
				// taken from index 1 on.
				itemCount[1] = lastSlot - 1;
				for (int i = 0; i < lastSlot - 1; i++) {
					rowEvents[1][i] = helpRowEvents[i + 1];
					rowTextIds[1][i] = helpRowTextIds[i + 1];
				}
				bufferedDraw = true;
				bufferFillColor = 16763194;
				return;
			}
			if (event == 1) {
				resetRow(1);
				bufferedDraw = false;
			}
		}
	}

	private static void runExitQuestion(int event) {
		if (event == 2) {
			// When the popup's upper choice is taken, this scene stops the app instead of closing back
			// to the previous screen.
			if (upperSelected) {
				SoundServer.stopAll();
				gameThread = null;
				return;
			}
			firstDraw = false;
			popScreen();
			if (screenTop != 1) {
				startSound(186, false);
				return;
			}
		} else {
			if (event == 3) {
				drawScreenBelow(2);
				return;
			}
			if (event == 0) {
				showMessageById(1848);
				restoredChoice = 0;
			}
		}
	}



	public static int screenIndex;

	public static int menuIndex;

	public static int spareCount;

	public static int rowIndex;
	
	static byte[][] cellTable = new byte[5][5];

	public static int eventCount;

	public static AnimTask activeUnit;
	public static int selectIndex;
	public static int selectTop;
	public static int selectCount;
	public static int selectLimit;

	public static byte bonusScreensShown;

	public static Image scratchImage;
	public static int[] scratchPixels;
	
	public static AnimTask levelUnit;

	public static Sprite activePanel;

	public static int introStep;
	public static int titleTextId;
	
	public static int waitTimer;

	public static int queueIndex;
	public static boolean queueActive;

	public static int entryIndex;
	
	public static int resultTier;
	public static int bestTier;
	public static short[] resultEffects;
	public static boolean resultEffectsOn;
	public static int resultEffectsStart;
	public static int resultEffectIndex;
	public static int resultEffectsEnd;
	
	public static boolean showHighScore;
	public static boolean bonusUnlocked;
	public static boolean playAgain;
	public static int worldBefore;
	public static byte[] popupText;
	
	public static boolean preselectUpper;
	public static int popupLineCount;
	public static int upperScreen;
	public static int lowerScreen;
	
	public static Sprite bonusPanelA;
	public static Sprite bonusPanelB;
	
	public static int bonusTitleId;
	public static int bonusTextId;
	public static int bonusEndX;
	public static int bonusFrame;
	public static int pendingRange;
	public static int bonusTicks;
	public static boolean worldUnlocked;
	public static boolean hintMode;
	public static boolean demoteFlag;

	public static Sprite creditFont;
	public static AnimTask creditsBox;

	/* Events: 0 = enter, 1 = leave, 2 = update, 3 = paint, 7 = resume */
	private static void runLevelIntro(final int index, final int event) 
	{	
        if (event == 2) 
        {	
            initGame();
            
            updateFrame();
            
            // Step 4 is the earliest step at which this key lets the player leave.
            if(hasKey(131072) && introStep >= 4) 
            {
            	pushScreen(21);
            }
            else 
            	switch (introStep) 
            	{
            	case 0:
                    introStep = 2;
                    playMelodyNote(worldIndex);
                    
					return;          	
            	case 1:
                    if(queueActive && queueIndex < introMessageCount)
                    {
                        if(introCentred[queueIndex] == 1 || attemptCount == 1)
                        {
                        
                        	messageTextId = introTextIds[queueIndex];
                            messageImageId = introImageIds[queueIndex];
                            messageFrame = introFrames[queueIndex];
                            messagePalette = introPalettes[queueIndex];
                            messageCentred = introCentred[queueIndex];
                            messageEffect = introEffects[queueIndex];
                            pushScreen(22);
                            
                        }
                        queueIndex++;
                    } 
                    else
                    {
                        setUnitVisible(shooterUnit, true);
                        // Mode 4 skips the two timed steps and goes straight to step 6.
                        introStep = gameMode != 4 ? 4 : 6;
                    }
                    return;
            	case 2:
                    // The board entry is shown on attempts 3, 5, 7 and so on, and only when
                    // hintTextId is not negative.
                    if(hintTextId >= 0 && attemptCount > 2 && (attemptCount - 3) % 2 == 0)
                    {
                        messageTextId = hintTextId;
                        messageImageId = hintImageId;
                        messageFrame = hintFrame;
                        messagePalette = hintPalette;
                        messageVariants = hintVariants;
                        pushScreen(22);
                    }
                    introStep = 1;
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
	                    introStep = 5;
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
	                    introStep = 6;
	                    return;
	                }
				case 6:
	                keysReleased = 0;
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
            if(introStep == 4 || introStep == 5)
            {
                int dy = 0;
                if(gameMode != 3 && gameMode != 4) 
                {
                    sprites[1].currentPalette = 0;
                    drawText(sprites[1], graphics, levelTitle, 120, 145, 3);
                    dy = 15;
                }
                graphics.drawImage(effectImages[0], 120, 160 + dy, 3);
            }
            // Bit 31 of this screen's stack entry enables the soft-key bar. That bar is drawn only from
            // step 4 on.
            if((screenStack[index] & 0x80000000) != 0)
            {
            	setPlayClip();
            	if(introStep < 4) 
                	return;
            	
            	menuSprite.drawFrame(graphics, 9, 0, 320);
                
            }
        } 
		else if(event == 0) 
        {
            // Mode 4 starts at step 1, the queue, and never plays the opening note of step 0.
            resetAllState();
            setUnitVisible(shooterUnit, false);
            if(gameMode == 4) 
            	introStep = 1;
            else 
            	introStep = 0;
            
            addEvent(42);
            queueIndex = 0;
            waitTimer = toFrames(500);
            // The text template is copied into levelTitle before the %W and %L placeholders are
            // filled in.
            copyBytes(getText(titleTextId), levelTitle);
            queueActive = true;
                    
            int i = 0; 
            byte first, second;           
            // The loop stops one short of the end so that levelTitle[i + 1] stays in range. A
            // replaced pair no longer starts with '%', so it is not matched again on the next
            // index.
            for (; i < levelTitle.length - 1; i++) // Fill in the %W and %L placeholders
            {
                first = levelTitle[i];
                second = levelTitle[i + 1];
                if(first == '%' && second == 'W')
                {
                    int worldNumber = worldIndex + 1;
                    // %W becomes the 1-based world as two characters, with a leading space below
                    // 10. For example, world index 4 gives " 5" and world index 11 gives "12".
                    levelTitle[i] = worldNumber < 10 ? (byte) ' ' : (byte) (worldNumber / 10 + 48);
                    levelTitle[i + 1] = (byte) (worldNumber % 10 + 48);
                }
                if(first == '%' && second == 'L')
                {
                	// %L becomes selectedLevel + 1. Values 1..9 are a digit followed by a space, so
                	// the text keeps its width. For example, selectedLevel 9 gives "10".
                	if(selectedLevel < 9)
                	{
                		levelTitle[i] = (byte) ((selectedLevel + 1) % 10 + 48);
                		levelTitle[i + 1] = ' ';
                	}
                	else
                	{
                		levelTitle[i] = (byte) ((selectedLevel + 1) / 10 + 48);
                		levelTitle[i + 1] = (byte) ((selectedLevel + 1) % 10 + 48);
                	}
                	
                }
            }
            markDirty();
            bufferFillColor = 0;
            menuSprite = getImage(155);
            if(gameMode == 2) 
            	markDone();
            restartRequested = false;
        } 
		else if(event == 1) 
            return;
        else if(event == 7) 
        {
            pushScreen(21);
        }
    }
	
   private static final void runLevelEnd(final int event) {
		if(event == 2)
		{
			if(upperSelected) {
				restartRequested = true;
				upperSelected = false;
			}

			initGame();
			updateFrame();

			switch(levelEndStep) {
				case 0:
					// level just finished: store the result
					paused = true;
					updateMission();
					addEvent(42);
					clearBalls();
					if(gameMode != 4 && !restartRequested) {
						bestTier = getStatNibble(worldIndex, selectedLevel);
						resultTier = 1;
						if(levelWon) {
							bannerY = 2;
							resultTier = 2;
							// The tiers are 8 when spareCount < thresholdD, 4 when spareCount <
							// extraG, and 2 otherwise. A result without levelWon stays at 1.
							// thresholdD is tested first, so tier 4 can only be reached when
							// thresholdD is below extraG.
							if(spareCount < thresholdD) {
								resultTier = 8;
							}
							else if(spareCount < extraG) {
								resultTier = 4;
							}
							addPoints(winPoints);
							// The baseScore bonus is added only the first time tier 8 is reached
							// for this level.
							if(resultTier == 8 && bestTier != 8) {
								addPoints(baseScore);
							}
						}
						else if(gameMode == 3) 
						{
							for(int i = 0; i < 11; i++) {
								markUnitDirty(rowSprites[i]);
							}
						}
						// findCurrentWorld is called before and after the new nibble is stored. A rise
						// in its result, other than to 10, marks a newly unlocked world.
						worldBefore = findCurrentWorld();
						setStatNibble(worldIndex, selectedLevel, resultTier);
						int world = -1;
						if((world = findCurrentWorld()) > worldBefore && world != 10) {
							worldUnlocked = true;
						}
						playEndAnimations(levelWon);
						if(levelWon) {
							showBanner(3);
							resultEffectsOn = true;
							resultEffectsStart = frameCounter;
							markUnits();
							// range of the result effects to play for the reached result
							switch(resultTier) {
								case 2:
									resultEffectIndex = 150;
									resultEffectsEnd = resultEffectIndex + 30;
									break;
								case 4:
									resultEffectIndex = 108;
									resultEffectsEnd = resultEffectIndex + 42;
									break;
								case 8:
									resultEffectIndex = 0;
									resultEffectsEnd = resultEffectIndex + 108;
									break;
							}
						}
						else {
							showBanner(4);
						}
						levelEndStep = 1;
						break;
					}
					else {
						levelEndStep = 10;
						break;
					}

				case 1:
					SoundServer.stopAll();
					gameThread = null;
					// The result flow holds here until the result effects have finished and event
					// 54 has arrived.
					if(!resultEffectsOn && consumeEvent(54) ) {
						if(selectedLevel == 10) {
							if(worldIndex == 9 && levelWon)
							{
								showHighScore = true;
								playAgain = false;
							}
							levelEndStep = 5;
							markUnitDirty(levelUnit);
							releaseHero();
						} else {
							levelEndStep = 3;
						}
					}
					break;

				case 2:
					// When a final stage is won outside bonus mode, the flow goes to screen 37 and
					// then to step 4.
					if(levelWon && selectedLevel == 10 && !bonusMode) {
						queueActive = true;
						playAgain = true;
						pushScreen(37);
					}
					levelEndStep = 4;
					break;

				case 3:
					if(levelWon && popupSprite != null) 
					{
						bannerSlot = createUnit(Level.bannerAnimation, 0, 120, 320, 2, 0, 1, true, false, -1, -1, 0);
						startPopupMove(120, 320, true);
					}
					levelEndStep = 4;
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
						if(levelWon && !bonusMode) {
							pushScreen(27);
						}
						// A newly unlocked world goes to step 6 first, which pushes screen 36. Otherwise the
						// entry queue in step 5 runs.
						levelEndStep = worldUnlocked ? 6 : 5;
					}
					break;

				case 5:
					// entryIndex == -1 marks the first pass through step 5. Slot setup and the
					// result events happen only once.
					if(entryIndex == -1) {
						initSlots();
						if(levelWon) 
						{
							if(isAchieved(bonusIndex)) {
								bonusUnlocked = true;
							} else if(!worldUnlocked && !showHighScore) {
								bonusUnlocked = false;
								setAchievement(bonusIndex);
							}
							addEvent(67);
							if(bonusIndex >= 0 && !isAchieved(bonusIndex) && selectedLevel == 10) {
								addEvent(68);
							}
						} 
						else if(gameMode == 3) 
						{
							addEvent(67);
						}
						entryIndex = 0;
					}
					if(queueActive && levelWon && entryIndex < winMessageCount) 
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
						else if(levelKind == 1)
						{
							// Level kind 1 cancels at the second entry when the world equals
							// worldBefore, and skips the second entry when the world is below it.
							if(worldIndex == worldBefore && entryIndex == 1) {
								cancelRequested = true;
							} else if(worldIndex < worldBefore && entryIndex == 1) {
								entryIndex++;
							}
						}
						else if(bonusIndex >= 0 && winMessageCount > 1) {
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
						// The win and lose message arrays hold four items each, so
						// winMessageCount and loseMessageCount must stay at 4 or below.
						messageTextId = winTextIds[entryIndex];
						messageImageId = winImageIds[entryIndex];
						messageFrame = winFrames[entryIndex];
						messagePalette = winPalettes[entryIndex];
						messageVariants = winVariants[entryIndex];
						pushScreen(22);
						entryIndex++;
					}
					else if(queueActive && !levelWon && entryIndex < loseMessageCount) {
						messageTextId = loseTextIds[entryIndex];
						messageImageId = loseImageIds[entryIndex];
						messageFrame = loseFrames[entryIndex];
						messagePalette = losePalettes[entryIndex];
						messageVariants = loseVariants[entryIndex];
						pushScreen(22);
						entryIndex++;
					}
					else {
						if(showHighScore) 
						{
							levelEndStep = playAgain ? 7 : 2;
						} 
						else if(worldUnlocked) {
							popupSprite = bonusPanelA;
							popupFrame = bonusFrame;
							levelEndStep = 3;
						} 
						else {
							levelEndStep = 6;
						}
					}
					break;

				case 6:
					if(worldUnlocked) {
						pushScreen(36);
					}
					levelEndStep = 7;
					// Only a lost level that is not being restarted asks the retry question.
					// preselectUpper preselects its upper choice.
					if(!levelWon && !restartRequested) {
						preselectUpper = true;
						showMessageById(gameMode == 2 ? 1864 : 1865);
						break;
					}
					break;

				case 7:
					if(bonusIndex >= 0) {
						long bits = achievementBits;
						int unlocked = 0;
						fireLockTimer = 0;
						// each bit group of achievementBits grants one reward once it is complete
						if((unlockBits & 0x100000) == 0) {
							if((bits & 0xFFFL) == 0xFFFL) {
								unlockBits |= 0x100000;
								fireLockTimer = 1;
								unlocked = 1;
							}
						}
						else if((unlockBits & 0x200000) == 0) {
							if((bits & 0x1FF000L) == 0x1FF000L) {
								unlockBits |= 0x200000;
								fireLockTimer = 2;
								unlocked = 1;
							}
						}
						else if((unlockBits & 0x400000) == 0) {
							if((bits & 0x3FE00000L) == 0x3FE00000L) {
								unlockBits |= 0x400000;
								fireLockTimer = 3;
								unlocked = 1;
							}
						}
						if(unlocked != 0) {
							messageTextId = 1873;
							messageCentred = 1;
							pushScreen(22);
						}
					}
					levelEndStep = 9;
					break;

				case 9:
					if(levelWon && (isTimedMode() || bonusMode)) {
						if(creditsBox != null) {
							creditFont = null;
							creditsBox = null;
						}
						pushScreen(35);
					}
					levelEndStep = 10;
					break;

				case 10:
					// A won stage with selectedLevel 10 in mode 2 ends the run. Level 9 takes soft
					// key 31 and the others take 33.
					if(levelWon && gameMode == 2 && selectedLevel == 10) {
						if(worldIndex == 9) {
							handleSoftKey(31);
						}
						else {
							handleSoftKey(33);
						}
						break;
					}
					else if(restartRequested) {
						// restart: the same level again, on fresh groups, with the shooter that the
						// level's end took away (clearBalls)
						resetLevelState();
						Level.clear();
						initGroups();
						loadChosenLevel();
						initLevel();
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
					else if(levelWon) {
						// A best tier of 1 or lower turns on the hint. Beating the stored tier
						// sets demoteFlag.
						if(bestTier <= 1) {
							hintMode = true;
						} else if(resultTier > bestTier) {
							demoteFlag = true;
						}
					}
					handleSoftKey(32);
					break;
			}
		}
		else if(event == 3)
		{
			// The board is painted only before step 9. The result effects are still drawn after
			// that.
			if(levelEndStep < 9) {
				paintFrame();
				if(bonusReady) {
					drawSoftKeys(graphics, -1, 1857);
				}
			}
			if(resultEffectsOn) {
				drawResultEffects();
			}
		}
		else if(event == 0)
		{
			levelEndStep = 0;
			entryIndex = -1;
			resultEffectsOn = false;
			upperSelected = false;
			showHighScore = false;
		}
		else if(event == 1)
		{
			// Leaving keeps the level when input is locked, because step 10 has already reloaded
			// it.
			if(!restartRequested) {
				resetLevel();
			}
		}
	}
	
	/* Plays the result effect entries (time, x, y) whose time has come */
	private static final void drawResultEffects() 
	{
		if(resultEffectIndex >= resultEffectsEnd) 
		{
			resultEffectsOn = false;
			return;
		}
		// Only the entry at resultEffectIndex is checked each frame, so the table must be sorted by time.
		// Times are frame offsets from resultEffectsStart.
		if(frameCounter == resultEffectsStart + resultEffects[resultEffectIndex]) 
		{
			createUnit(Level.introAnimation, 0, resultEffects[resultEffectIndex + 1], resultEffects[resultEffectIndex + 2], 0, 1, 1, true, true, -1, -1, 0);
			resultEffectIndex += 3;
        }
	}

	private static final void enterMode(final int index, final int event) {
		gameMode = 3;
		activePanel = null;
        drawScreen(event);
	}
	
	/**Shows a message popup; the choices lead to the given screens when not negative*/
	private static final void showMessage(final int id, final int upperTarget, final int lowerTarget) {
		popupText = getText(id);
		upperScreen = upperTarget;
        lowerScreen = lowerTarget;
		restoredChoice = -1;
		pushScreen(26);
	}
	
	private static final void showMessageById(final int id) {
		showMessage(id, -1, -1);
	}
	
	/**Displays a popup with text and two choices*/
	private static final void runChoicePopup(final int index, final int event) {
		if(event == 2) {
			// upperSelected marks the upper choice as selected. These key masks move the
			// selection up or down and ask for a redraw.
			if(!upperSelected && hasKey(1028)) {
				upperSelected = true;
				needsRedraw = true;
			}
			else if(upperSelected && hasKey(4352)) {
				upperSelected = false;
				needsRedraw = true;
			}
			if( hasKey(393248)) {
				// closing popup
				if(upperSelected && upperScreen >= 0) {
					handleSoftKey(upperScreen);
				}
				else if(!upperSelected && lowerScreen >= 0){
					handleSoftKey(lowerScreen);
				}
				else {
					popScreen();
				}
				return;
			}
		}
		else if(event == 3) {
			if(needsRedraw) {
				drawScreenBelow(1);
				setFullClip();
				// The popup uses 16-pixel rows: the message lines, plus one blank row and two
				// choice rows, plus one spare row, all centred on y = 160. For example, 2 lines
				// gives 6 rows, 96 pixels high, starting at y = 112.
				int height = 4 + popupLineCount;
				int width = 240;
				int y = 160 - ((height * 16) >> 1);
				drawFrameBar(graphics, 0, y, width, height * 16);
				Sprite spr = sprites[0];
                spr.selectPalette(0);
				drawText(spr, graphics, popupText, width >> 1, y + (((height - 3) * 16) >> 1), Graphics.HCENTER | Graphics.VCENTER);
                // The marker sits beside whichever choice row is selected. The selected choice is
                // drawn with palette 1.
                bubbleFrame.drawFrame(graphics, 3, 120, upperSelected ? y + ((height - 2) * 16) : y + ((height - 1) * 16));
                spr.selectPalette(upperSelected ? 1 : 0);
                spr.drawText(graphics, getText(2324), width >> 1, y + ((height - 2) * 16), Graphics.HCENTER | Graphics.VCENTER);
                spr.selectPalette(upperSelected ? 0 : 1);
                spr.drawText(graphics, getText(2325), width >> 1, y + ((height - 1) * 16), Graphics.HCENTER | Graphics.VCENTER);
				if((screenStack[index] & 0x80000000) != 0) {
					drawSoftKeys(graphics, -1, 1844);
				}
			}
		}
		else if(event == 0) {
			menuSprite = getImage(155);
			popupLineCount = sprites[0].wrapText(popupText, 192);
			// The preselected choice comes from preselectUpper, which is cleared when the popup
			// closes.
			upperSelected = preselectUpper;
			needsRedraw = true;
		}
		else if(event == 1) {
			preselectUpper = false;
		}
		else if(event == 7) {
			// showMessage sets restoredChoice to -1, so on resume the selection is restored only when
			// restoredChoice has been set to 0 or 1.
			if(restoredChoice != -1) {
				upperSelected = restoredChoice == 1;
			}
		}
	}
	
	private static final void handleResultEvent(final int event) 
	{
		if (event == 2) {
	        bonusTicks++;
	        if(hasKey(393248)) {
	            popScreen();
	            return;
	        }
		}
		else if (event == 3) {
			if(needsRedraw) {
				drawScreenBelow(1);
				setFullClip();
				drawFrameBar(graphics, 0, 104, 240, 98);
				Sprite spr = sprites[0];
                spr.currentPalette = 0;
				spr.drawWrappedString(graphics, getText(bonusTitleId), 120, 111, Graphics.TOP | Graphics.HCENTER);
                spr.currentPalette = 0;
				spr.drawText(graphics, getText(bonusTextId), 120, 196, Graphics.BOTTOM | Graphics.HCENTER);
				drawSoftKeys(graphics, -1, 1860);
			}
			if ((bonusPanelA) != null) {
				graphics.setColor(0xFFC93A);
				graphics.fillRect(0, 141, 240, 38);
				bonusPanelA.drawFrame(graphics, bonusFrame, 120, 160);
				bonusPanelB.drawAnimation(graphics, 0, bonusTicks, 120, 160);
				return;
			}
		} 
		else if (event == 0) {
			bonusTicks = 0;
            // The result screen stays only for a bonus that is new or unlocks a new world, and each
            // stay counts in bonusScreensShown. Otherwise the screen pops immediately.
            if (bonusIndex >= 0 && (!isAchieved(bonusIndex) || worldUnlocked)) 
            {
                bonusScreensShown++;
                startSound(189, false);
            }
            else {
				popScreen();
			}
            // The credits box is replaced by a new unit drawn with creditFont.
            if (creditsBox != null) {
                markUnitDirty(creditsBox);
                createUnit(creditFont, 0, 120, 160, 4, 3, 2, true, false, -1, -1, 0);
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
				bonusTitleId = stream.readShort();
				bonusTextId = stream.readShort();
				stream.skip(2L);
				bonusEndX = stream.readShort();
				bonusFrame = stream.readByte();
				pendingRange = stream.readByte();
				stream.skip(1L);
			}
			scratchImage = ImageLoader.createBlankImage(240, 18);
			// This buffer matches the 240 x 18 scratch image. Both are dropped once the text image
			// has been built.
			scratchPixels = new int[4320]; // 240 * 18
			effectImages[17] = createSpriteImage(bonusTextId, 0, 0);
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
			handleRecordKeys();
			return;
		}
		if (event == 3) {
			drawRecordPage();
			return;
		}
		if (event == 0) {
			try {
				DataInputStream stream;
				recordCount = (stream = openResource(124)).readInt();
				recordCapacity = 25;
				recordBackScreen = gameMode == 0 ? 10 : 21;
				singleTitle = true;
				initRecordPages();
				recordTitleIds[0] = 2317;
				// Each list record is 8 bytes: three text ids followed by two flag bytes.
				for (int i = 0; i < recordCount; i++) {
					recordHeadingIds[i] = stream.readShort();
					recordTextIds[i] = stream.readShort();
					recordImageIds[i] = stream.readShort();
					recordFrames[i] = stream.readByte();
					recordPalettes[i] = stream.readByte();
				}
				return;
			} catch (Exception e) {
				return;
			}
		}
		if (event == 1) {
			releaseRecordPages();
		}
	}



    public static boolean enabled = true;
    public static long startTime;

    public static int stateDepth;

    public static int pendingState;
    public static int repeatKeys;
    
    public static int pressedKeys;
    public static int releasedKeys;
    public static Sprite commonSprite;
    
    public static boolean aboutPending;
    public static int leftSoftKey;
    public static int rightSoftKey;
    
    static boolean interrupted = false;
    public static byte[] textBuffer;
    public static boolean loading;
    
    static int[] rect = new int[4];

    static int[] eventTypes = new int[50];
    static int[] eventKeys = new int[50];

    public static int menuPrevious;
    public static AnimTask activeAnim;
    
    public static boolean textLoaded;
    public static boolean imagesLoaded;
    public static boolean soundsLoaded;
    public static AnimTask overlayAnim;
    public static boolean overlayVisible;
    public static int touchX;
    public static int touchY;
    public static int touchStartX;
    public static int touchStartY;
    public static int dragDistance;
    public static int touchTime;
    public static int touchPhase;
    public static short visitedWorlds;
    static short[] worldNames = new short[11];
    static short[] worldTitles = new short[11];
    static short[][] levelTextIds = new short[11][15];
    static short[][] levelIcons = new short[11][15];

    public static byte dialogY;
    public static byte dialogWidth;
    public static byte dialogHeight;
    public static boolean dialogActive;
    public static boolean dialogCancelled;
    
    public static Sprite bonusSprite;
    
    public static int scrollEnd;
    public static byte[] scrollText;
    public static boolean autoScroll = true;
    public static int textId;
    public static int titleId;
    
    public static int backState;
    public static boolean holdAtEnd;
    public static int lineCount = 0;
    public static Sprite mapSprite;
    public static AnimTask mapCursorAnim;
    
    public static int progressPercent;
    public static boolean worldChosen;
    public static boolean unlockAnimating;
    public static byte[] worldLinks;
    public static Sprite mapOverlay;
    public static int itemTotal;
    
    public static int cellTotal;
    public static Sprite cellSprite;
    
    public static int prevCursorLevel;
    public static boolean cursorMoved;
    public static boolean revealingLevels;
    public static int cursorLimit;
    public static int cursorMin = 0;
    public static int introTicks;
    public static int animSub;
    public static boolean iconsRevealing;
    public static int revealCount;
    public static boolean sparkleActive;
    public static boolean sparkleSecondPart;
    public static boolean flashing;
    public static int flashCount;
    public static boolean finished;
    public static int revealedIcons;
    public static boolean finalUnlock;
    
    public static int bonusHint;
    public static int flashFade;
    static int pendingScreen = 0;

    // phase: 0 enter, 1 leave, 2 update, 3 paint
    private static void updateTextScreen(int state, int phase) {
        if (phase == 2) {
            if (autoScroll) {
                scrollPos++;
                if (isKeyHeld(4352)) {
                    scrollPos += 4;
                }
            }
            // Scrolling text finishes once scrollPos reaches scrollEnd, unless holdAtEnd keeps it
            // up; a finished scroll then leaves through whichever soft key is active, as if that
            // key were pressed.
            int finished = !holdAtEnd && scrollPos >= scrollEnd ? 1 : 0;
            // A soft key set to -1 is disabled, so its press and the end of the scroll are both
            // ignored for that side.
            if ((hasKey(393248) || finished != 0) && rightSoftKey != -1) {
                // A negative nextState means return to the screen that pushed this one, not jump
                // to a fixed state.
                if (nextState >= 0) {
                    handleSoftKey(nextState);
                    return;
                }
                popScreen();
                return;
            }
            if ((hasKey(65536) || finished != 0) && leftSoftKey != -1) {
                handleSoftKey(backState);
                return;
            }
        } else {
            if (phase == 3) {
                if (needsRedraw) {
                    resetClipToScreen();
                    if ((screenStack[state] & 0x80000000) != 0) {
                        drawSoftKeys(graphics, leftSoftKey, rightSoftKey);
                    }
                    drawCenteredText(graphics, titleId);
                }
                // The clip limits scrolling text to the band from y 54 to y 278, so lines scrolled
                // past either edge are not drawn over the title or soft keys.
                graphics.setClip(0, 54, 240, 224);
                if (!needsRedraw) {
                    drawBuffer();
                }
                // Text starts at the bottom of the band (278) and moves up one pixel per scrollPos
                // step; lineCount includes two spare lines so the last line can scroll fully out.
                drawWrappedText(sprites[0], graphics, scrollText, 120, 278 - scrollPos, 17, 0, lineCount);
                return;
            }
            if (phase == 0) {
                scrollText = getText(textId);
                // Text 2363 is the about text, shown after the info screen has set aboutPending.
                if (textId == 2363) {
                    // the '%' placeholder takes the MIDlet version, the rest of its line is blanked
                    for (int i = 0; i < scrollText.length; i++) {
                        if (scrollText[i] == 37) {
                            String version = ((MIDlet) GameScreen.mainMidlet).getAppProperty("MIDlet-Version");
                            int k;
                            // The version overwrites the '%' and the bytes after it in place, so
                            // the line must have at least as many characters after the '%' as the
                            // version is long. The loop below then needs a newline after the
                            // version, or it runs off the array.
                            for (k = 0; k < version.length(); k++) {
                                scrollText[i + k] = (byte) version.charAt(k);
                            }
                            for (; scrollText[i + k] != 10; k++) {
                                scrollText[i + k] = 32;
                            }
                            break;
                        }
                    }
                }
                Sprite font = sprites[0];
                int lines = font.wrapText(scrollText, 220, false);
                lineCount = lines + 2;
                // Height of the wrapped text, line pitch times line count; for example a 4 px
                // spacing with 16 px glyphs and 10 lines gives 200 px, so scrollEnd is 424.
                int textHeight = (font.lineSpacing + (font.moduleHeights[0] & 0xff)) * lines;
                scrollEnd = textHeight + 224;
                font.currentPalette = 0;
                setFrameDelay(4);
                if (autoScroll) {
                    scrollPos = 0;
                    font.buildImages(0, 0, -1, -1);
                    return;
                }
                // Without auto scroll the text is placed so its middle sits at y 166. For example,
                // 200 px of text gives scrollPos 212, and the first line is drawn at 278 - 212 =
                // 66.
                scrollPos = 278 - (166 - (textHeight >> 1));
                return;
            }
            if (phase == 1) {
                scrollText = null;
                autoScroll = true;
                // The info screen sets aboutPending when it enters, so leaving the first text
                // screen chains straight into the about text. The font text is not released in
                // that case because the text screen runs again at once.
                if (aboutPending) {
                    aboutPending = false;
                    textId = 2363;
                    titleId = 2318;
                    nextState = -1;
                    leftSoftKey = -1;
                    rightSoftKey = 1857;
                    holdAtEnd = false;
                    pushScreen(29);
                    return;
                }
                sprites[0].releaseText();
            }
        }
    }

    private static void updateInfoScreen(int phase) {
        if (phase == 2) {
            // When the text screen pushed by this state returns, update goes straight on to state
            // 10.
            handleSoftKey(10);
            return;
        }
        if (phase == 3) {
            graphics.setClip(0, 305, 240, 15);
            drawBuffer();
            return;
        }
        if (phase == 0) {
            textId = 1869;
            titleId = 1874;
            nextState = -1;
            leftSoftKey = -1;
            rightSoftKey = 1857;
            holdAtEnd = false;
            pushScreen(29);
            // This is set after pushScreen, so the text screen's leave phase finds it and pushes
            // the about text in turn.
            aboutPending = true;
        }
    }

    private static void updateWorldMap(int state, int phase) {
        if (phase == 2) {
            updateAll();
            if (!unlockAnimating) {
                if (worldChosen) {
                    // worldChosen stays set while the world intro dialog is open; cancelling the
                    // dialog drops the choice, and closing it normally enters the level select
                    // (state 34).
                    if (dialogCancelled) {
                        worldChosen = false;
                        dialogCancelled = false;
                    } else {
                        // Each world has one bit in visitedWorlds, so the intro dialog shows only
                        // on the first entry; this needs selectedWorld to be at most 15.
                        visitedWorlds |= 1 << selectedWorld;
                        handleSoftKey(34);
                    }
                    dialogActive = false;
                } else if (hasKey(65536)) {
                    stopSound();
                    handleSoftKey(10);
                }
                int direction = -1;
                if (hasKey(1028)) {
                    direction = 0;
                } else if (hasKey(4352)) {
                    direction = 1;
                } else if (hasKey(8256)) {
                    direction = 2;
                } else if (hasKey(2064)) {
                    direction = 3;
                }
                if (direction >= 0) {
                    // four neighbour links per world
                    byte target = worldLinks[(selectedWorld << 2) + direction];
                    int lastWorld = findCurrentWorld();
                    // The cursor can move only up to the first locked world, one past the last
                    // unlocked one.
                    if (target >= 0 && target <= lastWorld + 1) {
                        selectedWorld = target;
                        needsRedraw = true;
                    }
                }
                if (hasKey(393248)) {
                    // selectedWorld counts from 1 and worldIndex from 0.
                    worldIndex = selectedWorld - 1;
                    selectedLevel = 0;
                    if ((visitedWorlds & 1 << selectedWorld) == 0) {
                        try {
                            DataInputStream stream;
                            (stream = openResource(126)).skip(4 + 9 * selectedWorld);
                            messageTextId = stream.readShort();
                            messageImageId = stream.readShort();
                            messageFrame = stream.readByte();
                            messagePalette = stream.readByte();
                            dialogY = stream.readByte();
                            dialogWidth = stream.readByte();
                            dialogHeight = stream.readByte();
                        } catch (Exception e) {}
                        dialogActive = true;
                        pushScreen(22);
                    }
                    worldChosen = true;
                }
                changeUnitState(mapCursorAnim, selectedWorld);
                return;
            }
            // While the unlock animation runs, update only counts steps; event 59
            // refers to the marker animation started at step 15.
            if (consumeEvent(59)) {
                introTicks++;
                return;
            }
            // At step 19 the new world's 16 colours are copied from palette 1 into palette 0, so
            // the map is repainted with it shown as reached and the cursor is moved onto it.
            if (introTicks == 19) {
                mapSprite.selectPalette(0);
                int world = findCurrentWorld() + 1;
                int[] target = mapSprite.palettes[0];
                int[] source = mapSprite.palettes[1];
                // Each world owns 16 palette entries, so world 3 starts at entry 48.
                int offset = world << 4;
                System.arraycopy(source, offset, target, offset, 16);
                mapSprite.drawFrame(backBuffer, 0, 120, 160);
                mapOverlay.drawFrame(backBuffer, 1, 120, 160);
                drawProgress();
                mapCursorAnim = createUnitSimple(mapSprite, 2, 120, 160, world, 0, 2, true);
                unlockAnimating = false;
                needsRedraw = true;
                return;
            }
        } else if (phase == 3) {
            if (needsRedraw) {
                resetClipToScreen();
                Sprite font;
                (font = sprites[0]).currentPalette = 0;
                short nameId = worldNames[selectedWorld - 1];
                font.drawText(graphics, getText(nameId), 120, 280, 3);
                if ((screenStack[state] & 0x80000000) != 0 && !unlockAnimating) {
                    drawSoftKeys(graphics, 1846, 1844);
                }
            }
            flushAll();
            refreshAllLayers();
            if (unlockAnimating) {
                drawUnlockAnimation();
                return;
            }
        } else {
            if (phase == 0) {
                clearUnits();
                int lastWorld;
                // During an unlock the newest world is held back one step, so its colours appear
                // only when the animation ends.
                int worldsShown = lastWorld = findCurrentWorld();
                mapSprite = loadOptionalImage(208, false);
                mapSprite.keepImages = true;
                mapSprite.keepData = true;
                mapOverlay = loadOptionalImage(146, false);
                mapOverlay.keepImages = true;
                mapOverlay.keepData = true;
                mapSprite.selectPalette(0);
                if (unlockAnimating) {
                    worldsShown--;
                    introTicks = 0;
                    animSub = 0;
                } else {
                    mapCursorAnim = createUnitSimple(mapSprite, 2, 120, 160, 0, 0, 2, true);
                }
                int[] target = mapSprite.palettes[0];
                int[] source = mapSprite.palettes[1];
                // Entry block 0 is left alone; the copy runs from world 1 up to the first locked
                // world. For example, worldsShown 2 copies the three blocks 16..63.
                int offset = 16;
                // reached worlds take their 16 colours from the second palette
                for (int world = 1; world <= worldsShown + 1; world++) {
                    System.arraycopy(source, offset, target, offset, 16);
                    offset += 16;
                }
                highlightIndex = -1;
                backBuffer.setColor(6732799);
                backBuffer.fillRect(0, 0, 240, 320);
                mapSprite.drawFrame(backBuffer, 0, 120, 160);
                mapOverlay.drawFrame(backBuffer, 1, 120, 160);
                drawFrameBar(backBuffer, 0, 268, 240, 24);
                // This keeps the cursor within reach and puts it on the newly opened world while
                // the unlock animation plays.
                if (selectedWorld > lastWorld + 1 || unlockAnimating) {
                    selectedWorld = lastWorld + 1;
                }
                worldChosen = false;
                // Completion over 110 levels, as a whole percentage; for example, 55 completed
                // gives 50.
                progressPercent = (countCompleted(8) + countCompleted(4) + countCompleted(2)) * 100 / 110;
                drawProgress();
                startSound(190, false);
                return;
            }
            if (phase == 1) {
                mapSprite = null;
                mapOverlay = null;
                mapCursorAnim = null;
            }
        }
    }

    private static void drawProgress() {
        drawCenteredText(backBuffer, 1858);
        Sprite font;
        (font = sprites[0]).currentPalette = 0;
        byte[][] parts;
        (parts = new byte[2][])[0] = getText(1880);
        // Five bytes: a leading space, three digits and a '%' sign, so values up to 999 fit.
        parts[1] = new byte[5];
        writeDecimal(progressPercent, parts[1], 1);
        stripLeadingZeros(parts[1], 1);
        parts[1][0] = 32;
        parts[1][4] = 37;
        font.drawText(backBuffer, concatBytes(parts), 120, 262, 3);
    }

    private static void drawUnlockAnimation() {
        boolean drawCursor = false;
        switch (introTicks) {
            case 0:
            case 16:
            case 17:
                drawCursor = true;
                break;
            case 15:
                {
                    // The centre of the last module of the frame for the next world, in the
                    // fixed-point rect units shifted down by 8, gives the point where the marker
                    // animation plays.
                    int module = mapSprite.moduleCount(findCurrentWorld() + 2) - 1;
                    mapSprite.getModuleRect(rect, findCurrentWorld() + 2, module, 0, 0, 0, 0, 0);
                    int x = 120 + (rect[0] >> 8) + (rect[2] - rect[0] >> 8 >> 1);
                    int y = 160 + (rect[1] >> 8) + (rect[3] - rect[1] >> 8 >> 1);
                    createUnit(mapSprite, 0, x, y, 0, 0, 1, true, false, -1, -1, 59);
                    break;
                }
            case 18:
                // The palette switches between 1 and 2 every three ticks to make the blink.
                mapSprite.selectPalette(1 + (animSub / 3 & 1));
                mapSprite.drawFrame(graphics, findCurrentWorld() + 22, 120, 160);
                animSub++;
                break;
            default:
                break;
        }
        if (drawCursor || needsRedraw) {
            mapSprite.selectPalette(2);
            mapSprite.drawFrame(graphics, selectedWorld, 120, 160);
        }
        // Steps up to 15 and step 17 advance on each frame; step 16 waits for update to advance
        // it, and step 18 lasts until animSub reaches 21.
        if (introTicks <= 15 || introTicks == 17 || animSub == 21) {
            introTicks++;
        }
    }

    private static void updateLevelSelect(int phase) {
        if (phase == 2) {
            updateAll();
            // Animation 65 plays in two parts: the first ending starts the difficulty frame, and
            // the second ends the sparkle and starts the white flash if this is the last unlock.
            if (consumeEvent(65)) {
                if (sparkleSecondPart) {
                    sparkleActive = false;
                    sparkleSecondPart = false;
                    if (finalUnlock) {
                        flashing = true;
                    }
                } else {
                    int level = selectedLevel;
                    // The frame chosen drops by one for every 4 difficulty steps.
                    createUnit(cellSprite, 0, cellX(level), cellY(level), 5 - (levelKind >> 2), 0, 1, true, false, -1, -1, 65);
                    sparkleSecondPart = true;
                }
            }
            if (revealingLevels) {
                // The first 15 frames of a reveal only count, so the screen can settle first.
                if (introTicks < 15) {
                    introTicks++;
                    return;
                }
                if (introTicks == 15) {
                    updateLevelReveal();
                    return;
                }
                if (animSub > 0 && animSub <= revealCount - 1) {
                    updateLevelReveal();
                }
                if (consumeEvent(64)) {
                    iconsRevealing = true;
                    return;
                }
                if (consumeEvent(59)) {
                    updateLevelReveal();
                    return;
                }
            } else {
                if (finished) {
                    needsRedraw = true;
                    return;
                }
                if (!finalUnlock) {
                    if (hasKey(1028)) {
                        moveCursor(0, -1);
                    } else if (hasKey(4352)) {
                        moveCursor(0, 1);
                    } else if (hasKey(2064)) {
                        moveCursor(-1, 0);
                    } else if (hasKey(8256)) {
                        moveCursor(1, 0);
                    }
                    // Selecting needs at least one unlocked level; level 0 goes to state 6, and
                    // others go through state 42, which returns to 34.
                    if (hasKey(393248) && cursorLimit != 0) {
                        selectedLevel = cursorLevel;
                        // Levels already unlocked count as revealed, so returning here animates
                        // only the new ones.
                        cursorMin = cursorLimit;
                        if (selectedLevel == 0) {
                            handleSoftKey(6);
                        } else {
                            pendingScreen = 34;
                            handleSoftKey(42);
                        }
                    }
                    if (hasKey(65536)) {
                        if (bonusMode) {
                            handleSoftKey(10);
                            return;
                        }
                        handleSoftKey(33);
                        return;
                    }
                }
            }
        } else {
            if (phase == 3) {
                if (needsRedraw) {
                    if (revealingLevels && revealCount == 1) {
                        setFullClip();
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                        drawPageFrame(graphics, 2);
                    } else {
                        resetClipToScreen();
                        for (int i = 0; i < cursorLimit; i++) {
                            drawLevelIcon(i);
                        }
                        for (int i = 0; i < cursorLimit; i++) {
                            drawStars(i);
                        }
                        drawGates();
                    }
                    cursorMoved = true;
                    needsRedraw = false;
                }
                if (flashing) {
                    int step;
                    if ((step = introTicks * 2) < 12) {
                        drawGrid();
                        introTicks++;
                    } else if (step == 12) {
                        flashCount = 6;
                        introTicks++;
                    } else if (flashCount == 0) {
                        flashFade = 15;
                    }
                    setFullClip();
                    // Six frames alternate white and black before the fade-back starts.
                    if (flashCount-- > 0) {
                        // alternate white and black frames
                        if ((flashCount & 1) == 0) {
                            graphics.setColor(16777215);
                            graphics.fillRect(0, 0, 240, 320);
                        } else {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 240, 320);
                            drawPageFrame(graphics, 2);
                            drawGates();
                        }
                    } else {
                        if (flashFade > 0) {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 240, 320);
                            drawWorldBackground();
                            flashFade--;
                            if (flashFade == 0) {
                                flashing = false;
                                finalUnlock = false;
                                revealingLevels = true;
                                introTicks = 15;
                                updateLevelReveal();
                            }
                        }
                        drawPageFrame(graphics, 2);
                        drawGates();
                    }
                }
                if (cursorMoved) {
                    if (cursorLimit != 0) {
                        drawLevelIcon(cursorLevel);
                        drawLevelIcon(prevCursorLevel);
                        drawStars(cursorLevel);
                        drawStars(prevCursorLevel);
                        if (!revealingLevels && !finalUnlock) {
                            drawFrameBar(graphics, 0, 268, 240, 24);
                            Sprite font;
                            (font = sprites[0]).currentPalette = 0;
                            byte[][] parts;
                            (parts = new byte[3][])[0] = getText(1829 + cursorLevel);
                            parts[1] = new byte[]{58, 32};
                            parts[2] = isBeyondLimit(cursorLevel) ? getText(2362) : getText(levelTextIds[worldIndex][cursorLevel]);
                            font.drawText(graphics, concatBytes(parts), 120, 280, 3);
                        }
                    }
                    cursorMoved = false;
                    if (finished) {
                        graphics.setColor(0);
                        drawGrid();
                        drawPageFrame(graphics, 2);
                        drawLevelIcon(cursorLevel);
                        if (--introTicks < 0) {
                            introTicks = 0;
                            finished = false;
                            drawLevelIcon(cursorLevel);
                        }
                    }
                }
                if (revealingLevels) {
                    if (animSub == 0) {
                        if (!sparkleSecondPart) {
                            drawSparkle(1);
                        }
                        if (revealCount == 1) {
                            setFullClip();
                            graphics.setColor(0);
                            int width = rowWidth(2) + 10 + 10;
                            int x = 120 - (width >> 1) - 3;
                            int y = rowY(2) - 5 - 5;
                            graphics.fillRect(x, y, width, 64);
                            drawPageFrame(graphics, 2);
                        }
                        if (introTicks == 16) {
                            drawBonusMarker();
                        }
                    } else if (revealingLevels) {
                        // Slots for every newly unlocked level are drawn, and icons appear one
                        // more per frame up to revealCount.
                        for (int level = cursorMin; level < cursorLimit; level++) {
                            drawLevelSlot(level, cellX(level), cellY(level));
                        }
                        if (iconsRevealing) {
                            for (int level = cursorMin; level <= cursorMin + revealedIcons; level++) {
                                int x = cellX(level);
                                int y = cellY(level);
                                short icon = levelIcons[worldIndex][level];
                                cellSprite.drawFrame(graphics, icon, x, y);
                            }
                            if (revealedIcons < revealCount - 1) {
                                revealedIcons++;
                            }
                        }
                    }
                }
                if (sparkleActive) {
                    drawSparkle(0);
                    // The sparkle redraws the level and its neighbours on either side, stopping at
                    // the end of the current 5-level page.
                    int first = selectedLevel == 0 ? 0 : selectedLevel - 1;
                    int size = rowCount(selectedLevel / 5);
                    int end = (selectedLevel + 1) % size == 0 ? selectedLevel + 1 : selectedLevel + 2;
                    for (int i = first; i < end; i++) {
                        drawLevelIcon(i);
                        drawStars(i);
                    }
                }
                refreshAllLayers();
                return;
            }
            if (phase == 0) {
                clearEvents();
                clearUnits();
                stopSound();
                startSound(191, false);
                setFrameDelay(4);
                highlightIndex = -1;
                if (bonusMode) {
                    cellTotal = 15;
                    itemTotal = 15;
                    worldIndex = 10;
                    drawCenteredText(backBuffer, 2313);
                } else {
                    cellTotal = 11;
                    itemTotal = 11;
                    drawCenteredText(backBuffer, worldTitles[worldIndex]);
                }
                // Levels are arranged in pages of 5, so 11 levels make 3 pages and 15 make 3.
                pageCount = itemTotal % 5 == 0 ? itemTotal / 5 : itemTotal / 5 + 1;
                for (int page = 0; page < pageCount; page++) {
                    drawPageFrame(backBuffer, page);
                }
                if (cellSprite == null) {
                    cellSprite = loadImageNoCache(148);
                }
                cursorLevel = 0;
                // The cursor starts on the first level whose state is 1 or less, and falls back to
                // 0 when all are past that.
                while (getStatNibble(worldIndex, cursorLevel) > 1 && cursorLevel < itemTotal) {
                    cursorLevel++;
                }
                if (cursorLevel >= itemTotal) {
                    cursorLevel = 0;
                }
                prevCursorLevel = cursorLevel;
                updateCursorLimits();
                introTicks = 0;
                animSub = 0;
                revealedIcons = 0;
                flashFade = 0;
                flashCount = 0;
                finished = false;
                finalUnlock = false;
                if (sparkleActive) {
                    int level = selectedLevel;
                    bonusSprite = loadImageNoCache(145);
                    createUnit(bonusSprite, 0, cellX(level), cellY(level), 0, 0, 1, true, false, -1, -1, 65);
                } else if (sparkleSecondPart) {
                    sparkleActive = true;
                    int level = selectedLevel;
                    createUnit(cellSprite, 0, cellX(level), cellY(level), 5 - (levelKind >> 2), 0, 1, true, false, -1, -1, 65);
                }
                if (cursorLimit > cursorMin) {
                    iconsRevealing = false;
                    revealCount = rowCount(rowOf(cursorMin));
                    // A reveal of a one-level page goes through the flash sequence instead of the
                    // normal reveal.
                    if (revealCount == 1) {
                        if (sparkleActive) {
                            finalUnlock = true;
                        }
                    } else {
                        flashing = false;
                        revealingLevels = true;
                        updateLevelReveal();
                    }
                }
                if (bonusMode) {
                    if (cursorLevel >= cursorLimit) {
                        cursorLevel = prevCursorLevel = cursorLimit - 1;
                    }
                    messageTextId = -1;
                    if (cursorLimit == 10 && bonusHint <= 2) {
                        messageTextId = 1872;
                    } else if (cursorLimit == 5 && bonusHint <= 1) {
                        messageTextId = 1871;
                        bonusHint = 2;
                    } else if (cursorLimit == 0) {
                        messageTextId = 1870;
                        bonusHint = 1;
                    }
                    if (messageTextId != -1) {
                        messageImageId = -1;
                        dialogY = 1;
                        pushScreen(22);
                        // bonusHint records the last hint shown (1, 2 or 3), so each hint appears
                        // only once.
                        bonusHint = messageTextId - 1870 + 1;
                        return;
                    }
                }
            } else {
                if (phase == 1) {
                    cellSprite = null;
                    bonusSprite = null;
                    sparkleActive = false;
                    sparkleSecondPart = false;
                    return;
                }
                if (phase == 5) {
                    // Phase 5 redraws the soft keys into the back buffer; the right key is hidden
                    // while no level is unlocked.
                    drawSoftKeys(backBuffer, 1846, cursorLimit == 0 ? -1 : 1844);
                }
            }
        }
    }

    private static void drawPageFrame(Graphics g, int page) {
        int width = rowWidth(page) + 10;
        drawPanel(g, 120 - width / 2, rowY(page) - 5, width, 54);
    }

    private static void drawBonusMarker() {
        int x = cellX(2);
        if (isInRange(10)) {
            int frame;
            if (rowCount(2) == 5) {
                frame = 26;
            } else {
                frame = 20;
            }
            int y = cellY(12);
            cellSprite.drawFrame(graphics, frame, x, y);
            return;
        }
        int y = cellY(2 + (isInRange(5) ? 5 : 0));
        cellSprite.drawFrame(graphics, 26, x, y);
    }

    private static void drawLevelIcon(int level) {
        int x = cellX(level);
        int y = cellY(level);
        if (!isInRange(level) && (!finalUnlock || level != itemTotal - 1)) {
            drawLevelSlot(level, x, y);
            short icon;
            // Only icon 3 is kept; every other icon shows as frame 18.
            if ((icon = levelIcons[worldIndex][level]) != 3) {
                icon = 18;
            }
            cellSprite.drawFrame(graphics, icon, x, y);
        }
    }

    private static void drawLevelSlot(int level, int x, int y) {
        int frame;
        // The cursor highlight is left out while revealing or fading, so the new slots do not
        // flash it.
        if (level == cursorLevel && !revealingLevels && !finished) {
            frame = 1;
        } else if (getStatNibble(worldIndex, level) > 1) {
            frame = 0;
        } else {
            frame = 20;
        }
        cellSprite.drawFrame(graphics, frame, x, y);
    }

    private static void drawGates() {
        int x = cellX(2);
        if (cursorLimit == 0 || isInRange(0)) {
            int y = cellY(2);
            cellSprite.drawFrame(graphics, 26, x, y);
            cellSprite.drawFrame(graphics, 18, x, y);
        }
        if (cursorLimit <= 5 || isInRange(5)) {
            int y = cellY(7);
            cellSprite.drawFrame(graphics, 26, x, y);
            cellSprite.drawFrame(graphics, 18, x, y);
        }
        // The third gate stays closed during the final unlock until the flash ends.
        if (cursorLimit <= 10 || isInRange(10) || finalUnlock) {
            int frame;
            if (rowCount(2) == 5) {
                frame = 26;
            } else {
                frame = 20;
            }
            int y = cellY(12);
            cellSprite.drawFrame(graphics, frame, x, y);
            cellSprite.drawFrame(graphics, 18, x, y);
        }
    }



	public static int cameraY2;

	static boolean paused3 = false;

	public static int remainingRows;

	public static int colOffset;

	public static Sprite tierBadges = null;

	public static int drawnSlots;

	public static int introDelay;

	public static boolean skipIntro;

	public static int shownSlots;

	public static byte[] scoreBytes = new byte[5];

	public static Sprite worldBadges;

	public static int worldBadgeCount;

	static long timerStart = -1L;

	static long timerPaused = 0L;

	static long timerPauseAt = -1L;

	private static void updateLevelReveal() {
		int x = cellX(2);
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
		// Reveal steps are driven by introTicks. 15 and 16 place the marker, step 17 spawns one
		// unit per revealed level along the cursor row, and 18 ends the reveal. When the row holds a
		// single level, it jumps to step 6 and marks the reveal finished.
		switch (introTicks) {
		case 15: {
			AnimTask unit = createUnit(getImage(165), 0, x, startY, 0, 1, 1, true, false, -1, -1, 59);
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
			int count = revealCount;
			// Only the last unit gets cooldown 59, and the first one is overridden to 64.
			int cooldown = animSub == count - 1 ? 59 : 0;
			int nextX = cellX(cursorLevel + animSub);
			AnimTask unit = createUnit(cellSprite, 0, nextX, startY, 0, 1, 1, true, false, -1, -1, cooldown);
			if (animSub == 0)
				setUnitCooldown(unit, 64);
			animSub++;
			if (animSub == count)
				introTicks++;
			break;
		case 18:
			revealingLevels = false;
			needsRedraw = true;
			if (revealCount == 1) {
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
		if ((count = getStatNibble(worldIndex, index)) > 1) {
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
		return 120 - rowWidth(rowOf(index)) / 2 + columnOf(index) * 44 + 21;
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
	 * mode. prevCursorLevel records the previous cell only when the cursor really moved.
	 */
	private static void moveCursor(int dx, int dy) {
		int prev = cursorLevel;
		if (dx > 0)
			cursorLevel++;
		else if (dx < 0)
			cursorLevel--;
		if (dy > 0)
			cursorLevel += 5;
		else if (dy < 0)
			if (cursorLevel == itemTotal - 1 && !bonusMode && cursorLevel != prevCursorLevel)
				cursorLevel = prevCursorLevel;
			else
				cursorLevel -= 5;
		// When every cell is unlocked (cursorLimit == itemTotal), only the bounds of the grid are
		// checked; otherwise any index at or beyond cursorLimit cancels the move.
		if (cursorLevel < cursorLimit || cursorLimit == itemTotal) {
			if (cursorLevel < 0)
				cursorLevel = prev;
			else if (cursorLevel >= itemTotal)
				if (!bonusMode)
					cursorLevel = itemTotal - 1;
				else
					cursorLevel = prev;
		} else {
			cursorLevel = prev;
		}
		if (cursorLevel != prev) {
			prevCursorLevel = prev;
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
	 * unlockBits, starting at bit 2*worldIndex, record which bands have been opened. Because the
	 * stride is 2 while three bits are read, one level's third bit overlaps the next level's first
	 * bit. Outside bonus mode, each cell of this level has a 4-bit field in cellBits; mask 0xe
	 * tests for a value of at least 2, and mask 0xf tests for an untouched zero field.
	 */
	private static void updateCursorLimits() {
		int bitBase = worldIndex << 1;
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
			if ((unlockBits & 1 << bitBase) == 0) {
				cursorLimit = 0;
			} else if ((unlockBits & 1 << bitBase + 1) == 0) {
				cursorLimit = 5;
			} else if ((unlockBits & 1 << bitBase + 2) == 0) {
				cursorLimit = 10;
			} else {
				cursorLimit = cellTotal;
			}
			cursorMin = cursorLimit;
			return;
		}
		long cells;
		// cellBits holds 11 longs, so worldIndex must stay between 0 and 10.
		if (((cells = cellBits[worldIndex]) >> 0 & 0xeL) != 0L && (cells >> 4 & 0xeL) != 0L
				&& (cells >> 8 & 0xeL) != 0L && (cells >> 12 & 0xeL) != 0L && (cells >> 16 & 0xeL) != 0L) {
			// When all of row 0 is at least 2 and row 1 is still untouched, row 1 opens once and
			// its bit is set so this happens only on first unlock. Row 2 follows the same rule.
			if ((cells >> 20 & 0xfL) == 0L && (cells >> 24 & 0xfL) == 0L && (cells >> 28 & 0xfL) == 0L
					&& (cells >> 32 & 0xfL) == 0L && (cells >> 36 & 0xfL) == 0L
					&& (unlockBits & 1 << bitBase) == 0) {
				cursorMin = 5;
				cursorLimit = 10;
				unlockBits |= 1 << bitBase;
			} else if ((cells >> 20 & 0xeL) != 0L && (cells >> 24 & 0xeL) != 0L && (cells >> 28 & 0xeL) != 0L
					&& (cells >> 32 & 0xeL) != 0L && (cells >> 36 & 0xeL) != 0L) {
				if ((cells >> 40 & 0xfL) == 0L && (cells >> 44 & 0xfL) == 0L && (cells >> 48 & 0xfL) == 0L
						&& (cells >> 52 & 0xfL) == 0L && (cells >> 56 & 0xfL) == 0L
						&& (unlockBits & 1 << bitBase + 1) == 0) {
					cursorMin = 10;
					cursorLimit = cellTotal;
					unlockBits |= 1 << bitBase + 1;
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
		if (index >= cursorMin && index < cursorLimit && revealingLevels)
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

	private static void runResultSlots(int event) {
		if (event == 2) {
			// A key press during the reveal skips straight to all 11 slots; once every slot is
			// shown, the same key leaves the screen.
			if (hasKey(393248))
				if (drawnSlots < 11) {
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
				drawSoftKeys(graphics, -1, !skipIntro && drawnSlots < 11 ? 1857 : 1860);
			}
			if (skipIntro) {
				// Skipping draws all remaining slots in one frame. Otherwise one slot is drawn
				// every 4 frames, since introDelay counts down from 3.
				while (drawnSlots < 11)
					drawSlot(drawnSlots++);
			} else if (drawnSlots < 11)
				if (introDelay == 0) {
					introDelay = 3;
					drawSlot(drawnSlots++);
					if (drawnSlots == 11) {
						if (resultTier > bestTier) {
							int index = 0;
							switch (resultTier) {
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
							createUnit(tierBadges, 0, 128, y, index, 1, 1, true, false, -1, -1, 0);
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
			drawnSlots = 0;
			shownSlots = 0;
			introDelay = 3;
			resetLevel();
			iconUnit = createUnit(iconImage, cameraY, 92, 305, 9, 1, 2, true, false, -1, -1, 0);
			if (cellSprite == null)
				cellSprite = loadImageNoCache(148);
			drawCachedImage(146, backBuffer, 0, 0, 120, 160);
			if (tierBadges == null) {
				tierBadges = loadOptionalImage(154, false);
				tierBadges.keepImages = true;
			}
		}
	}

	/**
	 * Fills the 11 result slots. An id of 2048 marks an empty slot that drawSlot skips. slotNumbers
	 * of -1 hides the number label. Flag bit 1 formats the value as time, and bit 2 switches the
	 * value's text style.
	 */
	private static void initSlots() {
		for (int i = 0; i < 11; i++)
			slotNumbers[i] = -1;
		slotFlags[0] = 0;
		slotFlags[1] = 0;
		slotFlags[2] = 0;
		slotFlags[4] = 1;
		slotFlags[5] = 0;
		slotFlags[7] = 2;
		slotFlags[8] = 2;
		if (levelKind == 4) {
			slotTextIds[0] = 2056;
			slotTextIds[1] = 2048;
			slotTextIds[2] = 2048;
			slotNumbers[0] = bonus;
			slotAmounts[0] = bonus * 500;
		} else {
			slotTextIds[0] = 2054;
			slotTextIds[1] = 2055;
			if (levelKind != 3)
				slotTextIds[2] = 2057;
			else
				slotTextIds[2] = 2048;
			int last;
			if (bonus == 0)
				last = bestTime;
			else
				last = bonus;
			slotNumbers[0] = cameraX;
			slotNumbers[1] = counterA;
			slotNumbers[2] = last;
			slotAmounts[0] = cameraX * 100;
			slotAmounts[1] = counterA * 200;
			slotAmounts[2] = last * 200;
		}
		slotTextIds[3] = 2048;
		slotTextIds[4] = mirrored ? (short) 2051 : (short) 2050;
		if (bestTier >= resultTier)
			slotTextIds[5] = 2053;
		else
			slotTextIds[5] = 2052;
		slotTextIds[6] = 2048;
		slotTextIds[7] = 2058;
		slotTextIds[8] = bonusMode ? (short) 2048 : (short) 2059;
		slotTextIds[9] = 2048;
		slotTextIds[10] = 2048;
		slotAmounts[4] = mirrored ? itemCounts[6] - bestScore2 : bestScore2;
		slotAmounts[5] = resultTier == 8 ? extraG : 0;
		slotAmounts[7] = pointsEarned;
		slotAmounts[8] = levelScore;
	}

	private static void drawSlot(int slot) {
		if (slotTextIds[slot] != 2048) {
			// shownSlots counts the empty slots seen so far, which moves later rows up by 22
			// pixels each.
			int y = 58 + (slot - shownSlots) * 22;
			Sprite font;
			(font = sprites[0]).selectPalette(0);
			byte[] text = getText(slotTextIds[slot]);
			writeDecimal(slotNumbers[slot], labelBuffer, 0);
			font.drawText(backBuffer, text, 10, y, 2);
			font.drawText(graphics, text, 10, y, 2);
			if (slotNumbers[slot] >= 0) {
				writeDecimal(slotNumbers[slot], labelBuffer, 0);
				stripZeros(labelBuffer, 0, 2);
				int textWidth = sprites[0].measureText(text, 0, text.length - 1);
				font.drawText(backBuffer, labelBuffer, 10 + textWidth, y, 2);
				font.drawText(graphics, labelBuffer, 10 + textWidth, y, 2);
			}
			if (slotTextIds[slot] == 2052 && resultTier > bestTier) {
				int frame = 39;
				switch (resultTier) {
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
				tierBadges.drawFrame(backBuffer, frame, 128, y - 2);
				tierBadges.drawFrame(graphics, frame, 128, y - 2);
			}
			if ((slotFlags[slot] & 0x2) != 0)
				font.selectPalette(1);
			if ((slotFlags[slot] & 0x1) != 0) {
				// The divide by 13 turns the stored value into the unit that formatMinutes
				// expects.
				formatMinutes(slotAmounts[slot] / 13, scoreBytes);
				font.drawText(backBuffer, scoreBytes, 230, y, 10);
				font.drawText(graphics, scoreBytes, 230, y, 10);
			} else if (slotTextIds[slot] != 2053) {
				writeDecimal(slotAmounts[slot], digitBuffer, 0);
				stripLeadingZeros(digitBuffer, 0);
				font.drawText(backBuffer, digitBuffer, 230, y, 10);
				font.drawText(graphics, digitBuffer, 230, y, 10);
			}
			if (!skipIntro && slotTextIds[slot] != 2053) {
				createUnit(Level.rowMarker, 0, 219, y, 0, 1, 1, true, false, -1, -1, 0);
			}
		} else if (slot > 0 && slot < 9 && slotTextIds[slot - 1] == 2048) {
			shownSlots++;
		}
	}

	private static void runWorldBadges(int event) {
		if (event == 2) {
			resetClipToScreen();
			if (hasKey(393248)) {
				popScreen();
			}
			// When flashCount reaches 0 it is decremented to -1 so the completion unit is spawned
			// only once.
			if (flashCount == 0) {
				flashCount--;
				if (worldBadgeCount == 10) {
					createUnit(worldBadges, 0, 120, 150, 0, 3, 2, true, false, -1, -1, 0);
				}
			}
		} else if (event == 3) {
			if (needsRedraw) {
				drawScreenBelow(1);
				drawScreenHud();
			} else if (flashCount > 0) {
				// Over 40 frames, every 10th frame restores the background and every other 5th
				// frame draws the new frame, which gives a blink. On reaching zero, the frame is
				// kept in the back buffer.
				if (flashCount % 5 == 0) {
					if (flashCount % 10 == 0) {
						graphics.setClip(0, 21, 240, 224);
						drawBuffer();
					} else {
						worldBadges.drawFrame(graphics, worldBadgeCount - 1, 120, 150);
					}
				}
				if (--flashCount == 0) {
					worldBadges.drawFrame(backBuffer, worldBadgeCount - 1, 120, 150);
				}
			}
			flushAll();
			refreshAllLayers();
		} else if (event == 0) {
			int currentWorld;
			// worldBadgeCount is one more than the larger of the current world and worldIndex+1. Frames 0
			// to worldBadgeCount-2, capped at 11, are pre-drawn as already earned.
			worldBadgeCount = ((currentWorld = findCurrentWorld()) > worldIndex + 1 ? currentWorld : worldIndex + 1) + 1;
			worldBadges = loadImageNoCache(128);
			drawFrameBar(backBuffer, 0, 21, 240, 224);
			Sprite font = sprites[0];
			byte[] text = getText(1876);
			font.selectPalette(1);
			font.drawText(backBuffer, text, 120, 29, 17);
			worldBadges.drawFrame(backBuffer, 16, 120, 150);
			for (int i = 0; i < worldBadgeCount - 1 && i < 11; i++)
				worldBadges.drawFrame(backBuffer, i, 120, 150);
			drawSoftKeys(backBuffer, -1, 1860);
			flashCount = 40;
		} else if (event == 1) {
			worldBadges = null;
			bannerSlot = null;
		}
	}

	private static void runCredits(int index, int event) {
		if (event == 2) {
			resetClipToScreen();
			updateCredits();
			if (consumeEvent(61)) {
				markUnitDirty(creditsBox);
				introTicks++;
			} else if (consumeEvent(62)) {
				popScreen();
			}
		} else if (event == 3) {
			if (shaking)
				shakeScreen();
			if (messageTextId == -1)
				drawScreenBelow(1);
			else
				drawScreenBelow(2);
			drawScreenHud();
			refreshAllLayers();
			if ((screenStack[index] & Integer.MIN_VALUE) != 0)
				drawSoftKeys(graphics, -1, 1860);
		} else if (event == 0) {
			introTicks = 0;
			shaking = true;
			shakeFrames = 15;
			resetUnitState(leftUnit, leftFrame, 2, true, -1, -1, 0);
			resetUnitState(rightUnit, rightFrame, 2, true, -1, -1, 0);
			resetUnitState(iconUnit, 0, 2, true, -1, -1, 0);
			creditFont = loadImageNoCache(129);
		}
	}

	private static void updateCredits() {
		if (shaking) {
			if (shakeFrames == 15 || shakeFrames == 14)
				pulseVibration();
			// The post-decrement means the timer runs shakeFrames+1 frames before shaking clears and
			// the sequence advances.
			if (shakeFrames-- <= 0) {
				shaking = false;
				introTicks++;
			}
		} else {
			// Steps 1 and 5 push screen 22 with opposite colour and score choices depending on
			// rightChosen. Steps 3 and 6 show the two credit boxes, whose events 61 and 62 drive
			// runCredits.
			switch (introTicks) {
			case 1:
				if (rightChosen) {
					messageImageId = 133;
					messagePalette = colorA;
				} else {
					messageImageId = 134;
					messagePalette = colorB;
				}
				messageTextId = 1881;
				messageFrame = 0;
				pushScreen(22);
				introTicks++;
				break;
			case 2:
				shakeFrames = 14;
				shaking = true;
				break;
			case 3:
				creditsBox = createUnit(creditFont, 0, 120, 160, 0, 3, 1, true, false, 2, 2, 61);
				introTicks++;
				break;
			case 5:
				introTicks++;
				if (rightChosen) {
					messageImageId = 134;
					messagePalette = colorB;
				} else {
					messageImageId = 133;
					messagePalette = colorA;
				}
				messageTextId = 1882;
				messageFrame = 0;
				pushScreen(22);
				break;
			case 6:
				markUnitDirty(creditsBox);
				creditsBox = createUnit(creditFont, 0, 120, 160, 1, 3, 1, true, false, 3, 2, 62);
				introTicks++;
				break;
			}
		}
	}

	private static void runAchievementList(int event) {
		if (event == 2) {
			handleRecordKeys();
		} else if (event == 3) {
			drawRecordPage();
		} else if (event == 0) {
			try {
				DataInputStream stream;
				recordCount = (stream = openResource(125)).readInt();
				recordCapacity = 30;
				recordBackScreen = 18;
				singleTitle = true;
				initRecordPages();
				recordTitleIds[0] = 2372;
				for (int i = 0; i < recordCount; i++) {
					boolean achieved;
					// Each record is 12 bytes. A record that has not been achieved skips its
					// coordinates, uses placeholder ids 3358 and 3359, and takes its extra byte
					// from the other of the last two bytes.
					if (achieved = isAchieved(i)) {
						stream.skip(2L);
						recordHeadingIds[i] = stream.readShort();
						recordTextIds[i] = stream.readShort();
					} else {
						stream.skip(6L);
						recordHeadingIds[i] = 3358;
						recordTextIds[i] = 3359;
					}
					recordImageIds[i] = stream.readShort();
					recordFrames[i] = stream.readByte();
					if (achieved) {
						recordPalettes[i] = stream.readByte();
						stream.skip(1L);
					} else {
						stream.skip(1L);
						recordPalettes[i] = stream.readByte();
					}
				}
			} catch (Exception ex) {
			}
		} else if (event == 1)
			releaseRecordPages();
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
			sprites[fontIndex[0]].currentPalette = 5;
		} else {
			sprites[fontIndex[0]].currentPalette = 1;
		}
		sprites[fontIndex[0]].drawText(graphics, new String(getText(textId)), x, y, anchor);
	}



    static int margin = 17;

		private static void drawScreen(int screen) {
	        if (screen == 2) {
	            // 65536 is the right soft key. 393248 combines the left soft key, fire and digit
	            // 5.
	            if (hasKey(65536)) {
	                SoundServer.stopAll();
	                gameThread = null;
	                return;
	            }
	            // Confirm keys leave this screen unchanged here.
	            if (hasKey(393248)) {
	                return;
	            }
	        } else {
	            switch (screen) {
	            	case 3:
	            		graphics.setClip(0, 0, 240, 320);
	            		graphics.setColor(0xffc02b);
	            		graphics.fillRect(0, 0, 240, 320);
	            		graphics.setColor(0xffe25d);
	            		// The fill and the three nested rectangles are each inset by margin plus
	            		// 0, 1 or 2 pixels, drawing a triple border on a 240x320 screen.
	            		graphics.fillRect(margin, margin, 240 - (margin * 2), 320 - (margin * 2));
	            		graphics.setColor(0xff);
	            		graphics.drawRect(margin, margin, 240 - (margin * 2), 320 - (margin * 2));

	            		graphics.setColor(0xc3e7db);
	            		graphics.drawRect(margin + 1, margin + 1, 240 - ((margin + 1) * 2), 320 - ((margin + 1) * 2));
	            		graphics.setColor(0xff);
	            		graphics.drawRect(margin + 2, margin + 2, 240 - ((margin + 2) * 2), 320 - ((margin + 2) * 2));
	            		sprites[0].currentPalette = 0;
	            		sprites[0].drawText(graphics, getText(256), 120, 140, 3);
	            		sprites[0].currentPalette = 5;
	            		sprites[0].drawText(graphics, getText(257), 120, 160, 3);
	            		sprites[0].currentPalette = 0;
	            		sprites[0].drawText(graphics, getText(258), 120, 180, 3);

	            		// The panel image is loaded on first use and kept afterwards.
	            		if (activePanel == null) {
	            			activePanel = loadImageNoCache(149);
	            		}
	            		activePanel.drawFrame(graphics, 0, -18, 118);
	            		
	            		drawSoftKeys(graphics, 260, 259);
	            		break;
	            		
	            	case 0:
	            		try {
	            			initScreen();
	            		} catch (Exception e) {
	            		}
	            		break;
	            }
	        }
		}

	    private static void drawOverlay(int screen) {
	        if (screen == 2) {
	            if (hasKey(65536)) {
	            	handleSoftKey(pendingScreen);
	                return;
	            }
	            if (hasKey(393248)) {
	            	SoundServer.stopAll();
	                gameThread = null;
	                return;
	            }
	        } 
	        else {
	        	if (screen == 3) {
	        		drawTextBox(graphics, 10, 40, 220, 240, 20, 80, 0x66bbff, 0);
	        		// the demo's lock, in the box under its title
	        		GloftGLMH.drawLock(graphics, 114, 90);
	        	}
	        }
		}

  protected final void keyPressed(int key) {
    int bit = keyToMask(key);
    synchronized (GameCanvas.class) {
      keysPressed |= bit;
      keysHeld |= bit;
    }
  }

  protected final void keyReleased(int key) {
    int bit = keyToMask(key);
    // Releases are recorded in keysReleased separately from keysHeld, so a press and release that both
    // fall between two frames are still seen.
    synchronized (GameCanvas.class) {
      keysReleased |= bit;
      keysHeld &= ~bit;
    }
  }

		private static boolean isKeyHeld(int keyMask) {
			return (frameHeld & keyMask) != 0;
		}

		private static boolean anyKeyDown() {
		return framePressed != 0;
		}

		private static boolean hasKey(int keyMask) {
		return  (framePressed & keyMask) != 0;
		}

		private static void clearKeys() {
		framePressed = frameHeld = keysHeld = keysPressed = keysReleased = 0;
		}

		private static int keyToMask(int key) {
		// Digit keys '0' to '9' map to bits 0 to 9. Arrows, fire, '*', '#' and the two soft keys
		// get the higher bits tested by hasKey().
		if (key >= 48 && key <= 57) {
		return 1 << key - 48;
		}
		if (key == (-1)) {
		return 1024;
		}
		if (key == (-3)) {
		return 2048;
		}
		if (key == (-2)) {
		return 4096;
		}
		if (key == (-4)) {
		return 8192;
		}
		if (key == (-5)) {
		return 262144;
		}

				if (key == '*') {
					return 32768;
				}
					if (key == '#') {
					return 16384;
					}

					// Soft key codes differ between handsets, so both signs are accepted.
					if (key==-6 || key==6){
					return 131072;
					}
					if (key==-7||key==7){
					return 65536;
					}

		return 0;
		}

		/* Sensor API */
		
	    private SensorConnection sensor;
	    // size in bytes of the resource last opened by openResourceStream()

	public static int accelX = 0;
	public static int accelY = 0;

	public int currentKey = 0;

	public int nextKey = 0;

	private void initSensor() {
	    // The Sensor API is only available when this property is set.
	    String version = System.getProperty("microedition.sensor.version");
	    // Without the Sensor API the game runs on keys only and dataReceived() is never called.
	    if (version == null) {
	      return;
	    }

	    try {

	      // Find the acceleration sensors
	      SensorInfo[] sensorInfo =
	          SensorManager.findSensors("acceleration", SensorInfo.CONTEXT_TYPE_USER);
	      for (int i = 0; i < sensorInfo.length; ++i) {
	        SensorInfo aSensor = sensorInfo[i];

	        sensorUrl = aSensor.getUrl();

	        aSensor.getPropertyNames();

	        ChannelInfo[] channelInfo = aSensor.getChannelInfos();
	        for (int j = 0; j < channelInfo.length; ++j) {
	          ChannelInfo aChannelInfo = channelInfo[j];

	          // Store the channel name. This is used by dataReceived().
	          channelNames[j] = aChannelInfo.getName();

	          channelInfo[j].getDataType();
	        }
	      }

	      // Connect to the sensor; without an acceleration sensor the game runs on keys only.
	      if (sensorUrl == null) {
	        return;
	      }
	      sensor = (SensorConnection)Connector.open(sensorUrl);

	      // Add this instance as a DataListener.
	      sensor.setDataListener(this, 1);
	    } catch (IOException e) {
	      e.printStackTrace();
	    }

	  }

	/*
	 * DataListener Interface methods
	 */

	public static int swipeThreshold = 20;
	public static int tiltRight = 10;
	public static int tiltLeft=-10;
	public static int tiltStrongRight = 30;
	public static int tiltStrongLeft=-30;
	public static boolean canAct = true;
    static int[] sampleRing = new int[20];
    static int ringSum = 0;
    static int average = 0;
    static int ringIndex = 0;
    static int oldSample = 0;
    static int sampleCount = 0;
	private String sensorUrl;
	private String[] channelNames = new String[3];
	
    static int cooldown = 0;

	    public final void dataReceived(SensorConnection sensor,
	                             Data[] data,
	                             boolean isDataLost)
	    {
         if(lightsEnabled){

	      System.currentTimeMillis();

	      try  {

	        // Loop through the data array
	        for (int i = 0; i < data.length; ++i) {

	          if (data[i].getChannelInfo().getName().compareTo(channelNames[0]) == 0) {
	        	  // Raw readings are divided by 10 before being compared with the tilt and swipe
	        	  // thresholds.
	        	  accelX = data[i].getIntValues()[0]/10;
	          }
	          else if (data[i].getChannelInfo().getName().compareTo(channelNames[1]) == 0) {
	        	  accelY = data[i].getIntValues()[0]/10;
	          }
	        }

	        pushSample(accelY);
	      }
	      catch (Exception e) {
	        e.toString();
	      }

	          // Tilt control only acts when the current level's flag value, with its top bit
	          // ignored, equals 9.
	          if ((screenStack[screenTop] & 0x7fffffff) == 9){
	        	  if(cooldown>0){
	        		  cooldown--;
	        	  }
	        	  // A strong tilt repeats the key on every sample. A light tilt fires once, then
	        	  // waits until cooldown, decremented on each sample, returns to zero.
	        	  if(accelX>=tiltStrongRight) { 	        		  
	        		  nextKey = '4';
	        		  cooldown = 0;
	        		 }
	        	  else if(accelX<=tiltStrongLeft){
	        		  nextKey = '6';
	        		  cooldown = 0;
	        	  }
	        	  else if (accelX>=tiltRight && cooldown == 0) {
	        		  nextKey = '4';
	        		  cooldown = 1;
	        	  }
	        	  
	        	  else if(accelX<=tiltLeft && cooldown==0){
	        		  nextKey = '6';
	        		  cooldown = 1;
	        	  }
	        	  // Detect a swipe against the running average
	        	 else  if(accelY <= average - swipeThreshold) {
	        		
	        		  if(canAct){
	        			  nextKey ='5';  
	        		  }else{	nextKey = -1;		        	 
	        		  }
	        		  canAct=false;
	        	  }
	        		  else{
        			  canAct=true;
	        		  nextKey = -1;}

	          	// Releasing the previous synthetic key before pressing the new one keeps keysHeld
	          	// from holding two tilt directions at once. A -1 pressed nothing, so it releases
	          	// nothing (keyToMask(-1) is the Up key).
	          	if(nextKey!=currentKey && currentKey!=-1){	
	        		 keyReleased(currentKey);
	        	 }
	        	currentKey = nextKey;

	        	// A -1 means no action, and keyReleased(0) releases nothing because keyToMask(0)
	        	// is 0.
	        	if(nextKey==-1) keyReleased(0);
	        	else{
	        		keyPressed(nextKey);
	        	}
	          }
	    }
	    }

  // Keeps a running average of the last 20 samples
  private static void pushSample(final int thisValue) {
    oldSample = sampleRing[ringIndex];
    sampleRing[ringIndex] = thisValue;

    ringSum += thisValue;
    ringSum -= oldSample;

    ringIndex++;
    ringIndex %= sampleRing.length;

    // The divisor is fixed at 20, so the average stays low until the ring has filled with real
    // samples.
    average = ringSum / 20;
    sampleCount++;
  }

    private static DataInputStream openFile(String name) {
        return new DataInputStream("".getClass()
                .getResourceAsStream(GameScreen.resourcePath(new StringBuffer().append("/").append(name).toString())));
    }

    // Reads the resource index: for each resource its data file and its position in that file
    private static void loadIndex() {
        try {
            DataInputStream stream;
            // Index format: a byte with the number of data files, an int with the resource count,
            // then one int per resource. On any read failure the method returns quietly and the
            // tables stay as far as they were filled.
            fileEntries = new byte[(stream = openFile("info.bar")).readUnsignedByte()][][];
            resourceFiles = new byte[stream.readInt()];
            resourceEntries = new int[resourceFiles.length];
            for (int i = 0; i < resourceFiles.length; i++) {
                int entry = stream.readInt();
                // The top byte, masked to 7 bits, is the data file number and the low 24 bits are
                // the entry's position in that file. For example 0x03000005 means file 3, entry 5.
                resourceFiles[i] = (byte) (entry >> 24 & 0x7f);
                resourceEntries[i] = entry & 0xffffff;
            }
            stream.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static DataInputStream openDataFile(int file) {
        // Zero-pads the number to three digits by keeping the last three characters, so 7 becomes
        // "007" and file 12 opens "data012.bar".
        String padded = new StringBuffer().append("00").append(file).toString();
        String number = padded.substring(padded.length() - 3, padded.length());
        return openFile(new StringBuffer().append("data").append(number).append(".bar").toString());
    }

    public static byte[] loadResourceBytes(int id) {
        byte file = resourceFiles[id];
        int entry = resourceEntries[id];
        byte[] bytes = null;
        // A file not yet cached by loadDataFile() is read from disk each time. Each entry is an
        // int length followed by that many bytes, so earlier entries are skipped by their lengths.
        if (fileEntries[file] == null) {
            DataInputStream stream = openDataFile(file);
            try {
                // Skips the entry count at the head of the data file.
                stream.readInt();
                // skip the entries stored before this one
                while (--entry >= 0) {
                    stream.skip(stream.readInt());
                }
                bytes = new byte[stream.readInt()];
                stream.readFully(bytes);
                stream.close();
            } catch (Exception e) {}
        } else {
            bytes = fileEntries[file][entry];
        }
        return bytes;
    }

    private static InputStream openResourceStream(int id) {
        byte file = resourceFiles[id];
        int entry = resourceEntries[id];
        int length = 0;
        InputStream resourceAsStream;
        if (fileEntries[file] == null) {
            String padded = new StringBuffer().append("00").append(file).toString();
            String number = padded.substring(padded.length() - 3, padded.length());
            resourceAsStream = "".getClass()
                    .getResourceAsStream(GameScreen.resourcePath(new StringBuffer().append("/data").append(number).append(".bar").toString()));
            try {
                // The same walk as in loadResourceBytes(), with the big-endian ints assembled by
                // hand because this is a plain InputStream. The stream is left open, positioned at
                // the entry's first data byte, for the caller to read bufferSize bytes.
                resourceAsStream.skip(4L);
                // skip the entries stored before this one
                while (--entry >= 0) {
                    resourceAsStream.skip((resourceAsStream.read() << 24) + (resourceAsStream.read() << 16)
                            + (resourceAsStream.read() << 8) + (resourceAsStream.read() << 0));
                }
                length = (resourceAsStream.read() << 24) + (resourceAsStream.read() << 16) + (resourceAsStream.read() << 8)
                        + (resourceAsStream.read() << 0);
            } catch (Exception e) {}
        } else {
            resourceAsStream = new ByteArrayInputStream(fileEntries[file][entry]);
            length = fileEntries[file][entry].length;
        }
        bufferSize = length;
        return resourceAsStream;
    }

    private static void loadDataFile(int file) {
        if (fileEntries[file] == null) {
            DataInputStream stream = openDataFile(file);
            try {
                // Caches every entry of the file, so later lookups index fileEntries instead of
                // rereading. On failure fileEntries[file] may hold a partly filled array.
                fileEntries[file] = new byte[stream.readInt()][];
                for (int i = 0; i < fileEntries[file].length; i++) {
                    fileEntries[file][i] = new byte[stream.readInt()];
                    stream.readFully(fileEntries[file][i]);
                }
                stream.close();
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    private static void loadTexts(int file) {
        textGroups = null;
        loadDataFile(file);
        // find the first resource stored in this data file
        int first;
        // Resources of one file are taken to be numbered consecutively from the first index mapped
        // to it. Group g of the file is resource first + g.
        for (first = 0; first < resourceFiles.length && resourceFiles[first] != file; first++) {}
        textGroups = new byte[fileEntries[file].length][][];
        for (int group = 0; group < fileEntries[file].length; group++) {
            loadTextGroup(group, first);
        }
        // The cached raw bytes are dropped once every group is decoded into textGroups.
        releaseDataFile(file);
    }

    private static void releaseDataFile(int file) {
        fileEntries[file] = null;
    }

    // high byte selects the text group, low byte the text in it
    private static byte[] getText(int id) {
        // For example, id 257 (0x101) is text 1 of group 1.
        return textGroups[id >> 8][id & 0xff];
    }

    private static byte[][] loadTextGroup(int group, int first) {
        if (textGroups[group] == null) {
            try {
                DataInputStream stream;
                // Group layout: an unsigned byte with the text count, then each text as a length
                // byte and its bytes. A length byte of 255 means the real length follows as an
                // unsigned short, for texts of 255 bytes or more.
                byte[][] texts = new byte[(stream = openResource(group + first)).readUnsignedByte()][];
                for (int i = 0; i < texts.length; i++) {
                    int length;
                    if ((length = stream.readUnsignedByte()) == 255) {
                        length = stream.readUnsignedShort();
                    }
                    texts[i] = new byte[length];
                    stream.readFully(texts[i]);
                }
                textGroups[group] = texts;
                stream.close();
            } catch (Exception e) {}
        }
        return textGroups[group];
    }

	// Table readers for resource 108 (loadTables): a count (int) followed by that many values.
	private static int[] readIntArray(DataInputStream in) {
		try {
			int[] values = new int[in.readInt()];
			for (int i = 0; i < values.length; i++) {
				values[i] = in.readInt();
			}
			return values;
		} catch (Exception e) {
			return null;
		}
	}

	private static byte[] readByteArray(DataInputStream in) {
		try {
			byte[] values = new byte[in.readInt()];
			in.readFully(values);
			return values;
		} catch (Exception e) {
			return null;
		}
	}

	// Levels of the 10 worlds of 11 whose result nibble equals tier (2, 4 or 8).
	private static int countCompleted(int tier) {
		int count = 0;
		for (int world = 0; world < 10; world++) {
			for (int i = 0; i < 11; i++) {
				if (getStatNibble(world, i) == tier) {
					count++;
				}
			}
		}
		return count;
	}

	// Screens and steps with no body: they do nothing.
	private static void onScreen5(int action) {
	}

	/**
	 * Level loader, one step a frame under a progress bar: the level chosen on the level select
	 * (table 183) with its groups and trigger queue, the shooter and HUD units, the back buffer
	 * layer by layer, the header, then the effect images; then the level intro (7).
	 */
	private static void runLevelLoader(int action) {
		if (action == 2) {
			int step = screenTicks;
			if (step == 0) {
				clearUnits();
				resetLevelState();
				resetQueue();
				initGroups();
				loadChosenLevel();
			} else if (step == 1) {
				initPlayer();
				initLevel();
			} else if (step == 2) {
				loadHudImages();
				createHudUnits();
				loadCarrierSprite();
				initCarrier();
				drawBackground(1);
			} else if (step < 10) {
				drawScreenLayer(step - 3);
			} else if (step == 10) {
				drawHeader();
				resetHud();
			} else if (step < 19) {
				prepareEffectImages(step - 11);
			} else {
				handleSoftKey(7);
			}
		} else if (action == 3) {
			drawGauge(screenTicks, 19, needsRedraw, false);
		}
	}

	/**
	 * Main menu: record 109 over the title background. A row's choice is the screen it opens;
	 * the exit question (41) is pushed and comes back here, the others replace this screen.
	 */
	private static void runMainMenu(int index, int action) {
		if (action == 2) {
			resetView();
			if (hasKey(65536)) {
				pushScreen(41);
				return;
			}
			if (consumeEvent(14)) {
				int choice = selectedChoice(0);
				if (choice == 41) {
					pushScreen(choice);
				} else {
					handleSoftKey(choice);
				}
			}
		} else if (action == 3) {
			renderFrame((screenStack[index] & 0x80000000) != 0);
		} else if (action == 0) {
			openMenu(109, 3);
		} else if (action == 1) {
			resetRow(0);
		}
	}

	private static void onScreen11(int action) {
	}

	/**
	 * After the logo: the sound question (2) while it is still to be asked, with the tilt info
	 * (43) after it only when a sensor is connected; then the title background and the main menu.
	 */
	private static void runAfterLogo(int action) {
		if (action == 2) {
			if (soundQuestionPending) {
				if (instance.sensor == null) {
					setFlag(5, true);
				}
				handleSoftKey(2);
			} else {
				drawBackground(3);
				handleSoftKey(10);
			}
		}
	}

	private static void onScreen15(int action) {
	}

	private static void onScreen16(int action) {
	}

	private static void onScreen17(int action) {
	}

	private static void onScreen23(int action) {
	}

	private static void onScreen31(int action) {
	}

	private static void onScreen32(int action) {
	}

	/**
	 * Gameplay: the level clock, the board and the shooter (aim, shot) and the level's triggers each
	 * frame; the left soft key pauses (21). Event 52, or a cleared board of kind 0, wins the level;
	 * event 53 or a cell at the line loses it; then the level end (8).
	 */
	private static void runGameState(int screen, int action) {
		if (action == 2) {
			if (!paused2) {
				bestScore2++;
			}
			initGame();
			updateFrame();
			processQueue();
			boolean lost = consumeEvent(53) || Level.isOver();
			if (lost || consumeEvent(52) || levelKind == 0 && Level.isDone()) {
				paused2 = true;
				levelWon = !lost;
				handleSoftKey(8);
			} else if (hasKey(131072)) {
				pushScreen(21);
			}
		} else if (action == 3) {
			paintFrame();
			if (needsRedraw && (screenStack[screen] & 0x80000000) != 0) {
				setPlayClip();
				menuSprite.drawFrame(graphics, 9, 0, 320);
			}
		} else if (action == 7) {
			pushScreen(21);
		}
	}

	private static void onScreen12(int screen, int action) {
	}

	// draw step of screens 36 and 37 after the screen below is drawn
	private static void drawScreenHud() {
	}

	private static void setFrameDelay(int frames) {
	}

	/**
	 * Hero track of level kind 1: the hero waits a second at the point it reached, then walks to
	 * the next at a pixel a frame. Each segment spends an equal share of its energy, so at the last
	 * point it has none left.
	 */
	private static void nextTrackSegment() {
		trackPoint++;
		heroEnergy = pathCount > 1 ? 100 * (pathCount - 1 - trackPoint) / (pathCount - 1) : 0;
		if (heroEnergy <= 0) {
			return;
		}
		trackCursor = trackPoint;
		trackTarget = trackPoint + 1;
		trackIndex = 0;
		trackLength = Math.max(1, Math.max(Math.abs(trackX[trackTarget] - trackX[trackCursor]),
				Math.abs(trackY[trackTarget] - trackY[trackCursor])));
		heroBehavior = 0;
		passTimer = toFrames(1000);
	}

	private static void drawSparkle(int phase) {
	}

	private static void drawWorldBackground() {
	}

	private static void setupBonusPanel() {
	}

	private static void resetDelay() {
	}

	private static void resetAllState() {
	}

	private static void initScreen() {
	}
}
