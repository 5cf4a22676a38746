package BUBA;

import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.sensor.DataListener;

public final class GameCanvas extends Canvas implements Runnable, DataListener {

	static public GameCanvas instance;
	static public GameScreen engine;
	static public Thread gameThread;

	static public byte[][][]	mapData;
	static public int[]			chunkOffsets;
	static public byte[]		dataBuffer;

	static public String eventLog = "";

	static public Graphics graphics;
	static public Image backgroundImage;
	static public Graphics backBuffer;
	static public int bufferKind;

	// top of the screen stack
	static public int levelIndex;
	static byte[] readBuffer = new byte[2048];
	static public int frameCounter;
	static public int frameCount2;
	static public long lastFrameTime = 0;
	static public boolean running = true;
	static public boolean soundEnabled = true;

	// seed of the pseudo random generator
	static public int frameCount;

	static public int timer;
	static public int[] pixelBuffer2;

	static public int combo;
	// screen stack; the high bit marks a screen that has been set up
	static public int[] flags;
	static public int menuItemCount;

	static public int keyMaskPrev;
	static public int keysHeld;
	static public int keysPressed;
	static public int keyRepeatTicks;
	static int[] keyBuffer = new int[20];

	static byte[] bytePadding = new byte[4];
	static int[] sensorData = new int[4];

	static short[][] charBuffers = new short[2][16];

	static Image[] effectImages = new Image[18];

	int idleTicks = 0;

	static public int level;

	static public long achievementBits;
	static public int lastSpawnTick;

	static public Sprite[] sprites = new Sprite[3];
	static public boolean paused;
	static public byte bannerAlpha;
	static public byte[] saveBuffer;
	static public byte[] bottomBanner;

	static public boolean needsRedraw;
	static public boolean soundOn;
	static public boolean musicOn;
	static public boolean vibrateOn;
	static public boolean hintsOn;
	static public boolean bufferedDraw;
	static public boolean lightsEnabled = true;

	// quarter-wave sine table and arctangent table
	static public int[] colorTable;
	static public byte[] arcTable;

	static public int loadStep;
	static public int menuCursor;
	static public int menuOffset;
	static public int menuSize;
	static public int menuTop;
	static public int scrollPos;
	static public int scrollMax;
	static public int scrollStep;
	static public int score;
	static public int bestScore;
	static public int gameMode;
	static public int lives;
	static public int bonusCount;
	static public int stageIndex;
	static public int worldIndex;
	static public int playerX;
	static public int playerY;
	static public int playerDir;
	static public Sprite activeMap;
	static public int cameraLeft;
	static public int cameraTop;
	static public int viewWidth;
	static public int viewHeight;
	static public int moveCount;
	static public int timeLeft;
	static public int timeLimit;
	static public int bonusTimer;
	static public int bonusScore;
	static public int itemCount;
	static public int itemIndex;
	static public int enemyCount;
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
	static public int selectedWorld;
	static public int pageIndex;
	static public int pageCount;
	static public int pageOffset;
	static public int pauseTicks;
	static public int resumeTicks;
	static public int sensorValue;
	static public int finishTimer;
	static public int bufferSize;

	static AnimTask[] activeTasks = new AnimTask[60];
	static public int activeCount;

	static final class AnimTask {
		Sprite map;
		byte layer;
		short posX;
		short posY;
		byte direction;
		byte subDirection;
		byte speedBonus;
		byte moveSpeed;
		byte state;
		short hp;
		short maxHp;
		short attack;
		short defense;
		short targetX;
		short targetY;
		byte frameIndex;
		byte frameSpeed;
		short timer;
		short cooldown;
		short stamina;
		byte flags;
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

		handleAction(levelIndex, 7);
	}
	static boolean resumeOnShow = false;
	/**
	 * soundEnabled doubles as a guard so repeated hide calls run only once until the next paint
	 * sets it again.
	 */
	public final void hideNotify() {
		if (!soundEnabled)
			return;
		soundEnabled = false;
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

		handleAction(levelIndex, 6);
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
		frameCount2 = keysPressed;
		keyMaskPrev = keysHeld;
		keysPressed = 0;
		timer = 0;
		// Graphics is null during the update action so screens cannot draw then; it is set only
		// for the draw action.
		graphics = null;
		handleAction(levelIndex, 2);
		graphics = canvasGraphics;
		handleAction(levelIndex, 3);
		if (paused) {
			drawBanners();
		}

		soundEnabled = true;

		frameCounter++;
	}
	private static void drawBanners() {
		graphics.setClip(0, 310, 240, 10);
		if (saveBuffer != null) {
			sprites[0].palette = bannerAlpha;

			sprites[0].drawText(graphics, saveBuffer, 0, 0, 36);
		}
		if (bottomBanner != null) {
			sprites[0].palette = (bannerAlpha);

			sprites[0].drawText(graphics, bottomBanner, 0, 0, 40);
		}
		paused = false;
	}

	/**
	 * Before covering the current top, its set-up bit is cleared and action 4 sent so it can
	 * release its state; the caller's level is saved one slot above the new index so popScreen can
	 * restore it.
	 */
	private static void pushScreen(int screen) {
		if (levelIndex >= 0 && (flags[levelIndex] & 0x80000000) != 0) {
			flags[levelIndex] &= 0x7FFFFFFF;
			handleAction(levelIndex, 4);
		}
		flags[++levelIndex] = screen;
		pixelBuffer2[levelIndex + 1] = level;
		handleAction(levelIndex, 0);
	}

	/**
	 * Sends action 4 if the screen was set up, then action 1, and only then clears the slot and
	 * restores the saved level.
	 */
	private static void popScreen() {
		if ((flags[levelIndex] & 0x80000000) != 0) {
			flags[levelIndex] &= 0x7FFFFFFF;
			handleAction(levelIndex, 4);
		}
		handleAction(levelIndex, 1);
		flags[levelIndex--] = -1;
		level = pixelBuffer2[levelIndex + 1];
	}

	/**
	 * Always replaces the top screen; clearAll also unwinds the whole stack down to empty before
	 * pushing.
	 */
	private static void switchScreen(int screen, boolean clearAll) {
		if (levelIndex >= 0) {
			popScreen();
		}
		if (clearAll) {
			while (levelIndex >= 0) {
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
				startAudio(186, false);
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
			if (action == 3 && 0 == (flags[levelIndex] & 0x80000000)) {
				return;
			}
			if (action == 5) {
				if ((flags[levelIndex] & 0x7FFFFFFF) != 9)
					clearKeys();
			} else if (action == 2) {
				if ((flags[levelIndex] & 0x80000000) == 0) {
					flags[levelIndex] |= 0x80000000;
					menuItemCount = 0;
					handleAction(screen, 5);
				}
				processPendingEvents();
			}
		}

		dispatchState(screen, action);

		if (action == 2) {
			menuItemCount++;
		}

		if (action == 6) {
			stopSound();
		}

		if (action == 7) {
			clearKeys();
			needsRedraw = true;
			combo = 1;
			GameScreen.eventLog += "R";

			if (resumeOnShow){
				SoundServer.playLoop(SoundServer.lastResource, 0);
				GameScreen.eventLog += "M";
			}
		}

		if (action == 3) {
			flushDisplay();

			// The combo counter allows a fixed number of extra draws after a redraw request; at
			// zero drawing stops flagging redraws.
			if (combo == 0) {
				needsRedraw = false;
				return;
			}
			combo--;
		}
	}

	private static void dispatchState(int screen, int action) {
		// A negative stack index falls back to slot 0 so the lookup never reads flags[-1].
		if (screen < 0) {
			screen = 0;
		}
		switch (flags[screen] & 0x7FFFFFFF) {
		case 0:
			onScreen0(action);
			break;
		case 1:
			onScreen1(action);
			break;
		case 2:
			onScreen2(action);
			break;
		case 3:
			break;
		case 4:
			onScreen4(action);
			break;
		case 5:
			onScreen5(action);
			break;
		case 6:
			onScreen6(action);
			break;
		case 7:
			handleMenuEvent(screen, action);
			break;
		case 8:
			onScreen8(action);
			break;
		case 9:
			runGameState(screen, action);
			break;
		case 10:
			onScreen10(action);
			break;
		case 11:
			onScreen11(action);
			break;
		case 12:
			handleItemEvent(screen, action);
			break;
		case 13:
			onScreen13(action);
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
			runSceneAction(screen, action);
			break;
		case 19:
			onScreen19(action);
			break;
		case 20:
			onScreen20(action);
			break;
		case 21:
			runMainMenu(screen, action);
			break;
		case 22:
			onScreen22(action);
			break;
		case 23:
			onScreen23(action);
			break;
		case 24:
			onScreen24(action);
			break;
		case 25:
			enterMode(screen, action);
			break;
		case 26:
			handleSettingsEvent(screen, action);
			break;
		case 27:
			onScreen27(action);
			break;
		case 28:
			onScreen28(action);
			break;
		case 29:
			handleStateEvent(screen, action);
			break;
		case 31:
			onScreen31(action);
			break;
		case 32:
			onScreen32(action);
			break;
		case 33:
			handleLevelSelectEvent(screen, action);
			break;
		case 34:
			onScreen34(action);
			break;
		case 35:
			onScreen35(action);
			break;
		case 36:
			onScreen36(action);
			break;
		case 37:
			handleState(screen, action);
			break;
		case 38:
			onScreen38(action);
			break;
		case 41:
			onScreen41(action);
			break;
		case 42:
			onScreen42(action);
			break;
		case 43:
			onScreen43(action);
			break;
		default:
			break;
		}
	}

	private static void loadTables() {
		DataInputStream resourceStream = openResource(108);
		colorTable = readIntArray(resourceStream);
		arcTable = readByteArray(resourceStream);
	}

	// angles run from 0 to 1023 for a full turn
	public static final int sinLookup(int angle) {
		int index;
		// Index is the angle reduced to one turn; colorTable covers only the first quarter
		// (0..255), so the other quarters mirror the index or negate the value. Example: angle 300
		// reads colorTable[211], angle 600 reads -colorTable[88].
		if ((index = angle & 1023) < 256) {
			return colorTable[index];
		}
		if (index < 512) {
			return colorTable[255 - (index & 255)];
		}
		if (index < 768) {
			return -colorTable[index & 255];
		}
		return -colorTable[255 - (index & 255)];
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
		int i3;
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
					i3 = (255 * x) / y;
					return arcTable[i3];
				}
				i3 = (255 * y) / x;
				return 256 - arcTable[i3];
			}
			int i = -x;
			if (y >= i) {
				i3 = (255 * i) / y;
				return 1024 - arcTable[i3];
			}
			i3 = (255 * y) / i;
			return 768 + arcTable[i3];
		}
		int i2 = -y;
		if (x >= 0) {
			if (i2 >= x) {
				i3 = (255 * x) / i2;
				return 512 - arcTable[i3];
			}
			i3 = (255 * i2) / x;
			return 256 + arcTable[i3];
		}
		int i = -x;
		if (i2 >= i) {
			i3 = (255 * i) / i2;
			return 512 + arcTable[i3];
		}
		i3 = (255 * i2) / i;
		return 768 - arcTable[i3];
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
			lastSpawnTick = -1;

		}

		handleInputKeys();
	}

	private static void initGame() {
		updateLevel();
		updateGameplay();
		updateMenu();
		updateHud();
		updateEffects();
		updateEnemies();
		drawBoard();
		LevelView.reset();
		LevelView.resetScroll();
		updateTransition();
		spawnEffect();
		updateItems();
		updateScoreBar();
		updateAll();
		updateCamera();
		updateSounds();
	}

	private static void flushDisplay() {
		restoreClip();
	}

	private static void fillArea(int x, int y, int width, int height, boolean useLevel) {
		if (bufferedDraw) {
			restoreClip();
			graphics.setColor(bonusCount);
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

		// dataBuffer picks the chunk file for a resource and chunkOffsets its position inside that
		// file.
		byte kind = dataBuffer[resourceId];
		int count = chunkOffsets[resourceId];

		int readSize = 0;
		byte[] buffer = readBuffer;

		// Without preloaded map data the chunk is read from the stream; each chunk is prefixed by
		// its length, so earlier chunks are skipped by reading and skipping those lengths.
		if (mapData[kind] == null) {
			stream = openChunkStream(kind);
			try {
				stream.readInt();
				// skip the chunks before the wanted one
				while (--count >= 0) {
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
			buffer = mapData[kind][count];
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
		frameCount = 1664525 * frameCount + 1013904223;
		// The unsigned shift keeps the result non-negative before the modulo; a negative bound
		// still yields values from 0 up to but not including |bound|.
		return ((frameCount >>> 16) % bound);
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
		activeMap = null;
		releaseLevelSprites();

		exitMenu();

		releaseLevelData();

		cameraY();

		releaseSprites();
		if (gameMode == 3)
			effectImages[5] = null;
		finishTimer = 0;
	}

	static private void clearEvents() {
		keyRepeatTicks = 0;
	}

	// bit 0x100 allows duplicates, bit 0x200 keeps the event when consumed
	static public final void addEvent(int event) {
		if (keyRepeatTicks >= 20) {
			return;
		}
		if ((event & 0xFF) == 0) {
			return;
		}
		if ((event & 256) == 0 && hasEvent(event)) {
			return;
		}
		keyBuffer[keyRepeatTicks] = event;
		keyRepeatTicks++;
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
		if ((keyBuffer[index] & 512) == 0) {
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
		for (int i = 0; i < keyRepeatTicks; i++) {
			if ((keyBuffer[i] & 255) == key) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Shifts later entries down so the queue stays packed in arrival order.
	 */
	private static void removeEvent(int index) {
		keyRepeatTicks--;
		for (; index < keyRepeatTicks; index++) {
			keyBuffer[index] = keyBuffer[index + 1];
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
			activeTasks[i].map = null;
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
	static public final AnimTask createUnit(Sprite sprite, int a, int x, int y, int b, int width, int height, boolean flag,
			boolean hidden, int t1, int t2, int t3) {
		if (activeCount >= 60) {
			return null;
		}
		AnimTask unit = activeTasks[activeCount];
		activeCount++;
		unit.hp = 0;
		unit.maxHp = 0;
		unit.attack = 0;
		unit.defense = 0;
		unit.targetX = 0;
		unit.targetY = 0;
		unit.cooldown = 0;
		unit.stamina = 0;
		unit.flags = 0;
		initUnit(unit, sprite, a, x, y, b, width, height, flag, hidden, t1, t2, t3);
		return unit;
	}

	public static final AnimTask createUnitSimple(Sprite sprite, int a, int x, int y, int b, int width, int height, boolean flag) {
		return createUnit(sprite, a, x, y, b, width, height, flag, false, -1, -1, 0);
	}

	private static void initUnit(AnimTask unit, Sprite sprite, int a, int x, int y, int b, int width, int height, boolean flag,
			boolean hidden, int t1, int t2, int t3) {
		if (unit == null) {
			return;
		}
		unit.map = sprite;
		unit.layer = (byte) a;
		unit.posX = (short) x;
		unit.posY = (short) y;
		setUnitTile(unit, b, 0);
		unit.moveSpeed = (byte) width;
		unit.state = (byte) height;
		unit.flags |= (flag ? 1 : 0);
		unit.flags |= (hidden ? 2 : 0);
		// Bit 64 marks a unit hidden; markUnits skips hidden units and sets bit 8 on the others.
		unit.flags |= 64;
		unit.frameIndex = (byte) t1;
		unit.frameSpeed = (byte) t2;
		unit.timer = (short) t3;
	}

	private static void setUnitFrame(AnimTask unit, int a, int b) {
		setUnitFrameForced(unit, a, b, true);
	}

	private static void setUnitFrameForced(AnimTask unit, int a, int b, boolean force) {
		if (unit == null) {
			return;
		}
		if (force || unit.direction != a) {
			setUnitTile(unit, a, 0);
		}
		unit.state = (byte) b;
		unit.frameIndex = (byte) -1;
		unit.frameSpeed = (byte) 0;
		unit.timer = (short) 0;
	}

	private static boolean changeUnitState(AnimTask unit, int b) {
		if (unit == null) {
			return false;
		}
		if (unit.direction != b && unit.state == 2) {
			setUnitTile(unit, b, 0);
			unit.frameIndex = (byte) -1;
			unit.frameSpeed = (byte) 0;
			unit.timer = (short) 0;
			return true;
		}
		return false;
	}

	private static void setUnitHidden(AnimTask unit, boolean hidden) {
		if (unit == null) {
			return;
		}
		if (hidden) {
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
		unit.timer = (short) t;
	}

	private static void setUnitSpeed(AnimTask unit, int s1, int s2) {
		if (unit == null) {
			return;
		}
		unit.frameIndex = (byte) s1;
		unit.frameSpeed = (byte) s2;
	}

	private static void setUnitCooldown(AnimTask unit, int cd) {
		if (unit == null) {
			return;
		}
		unit.cooldown = (short) cd;
	}

	private static void resetUnitState(AnimTask unit, int a, int b, boolean flag, int t1, int t2, int t3) {
		if (unit == null) {
			return;
		}
		setUnitTile(unit, a, 0);
		unit.state = (byte) b;
		unit.flags |= (flag ? 1 : 0);
		unit.frameIndex = (byte) t1;
		unit.frameSpeed = (byte) t2;
		unit.timer = (short) t3;
		// -5 clears bit 4, the static mark set by markUnitStatic.
		unit.flags &= -5;
	}

	/**
	 * Refreshes speedBonus from the sprite's frame info and sets bit 32 to mark the tile changed.
	 */
	private static void setUnitTile(AnimTask unit, int a, int r) {
		if (unit == null) {
			return;
		}
		unit.direction = (byte) a;
		unit.subDirection = (byte) r;
		unit.speedBonus = 0;
		if (unit.map != null) {
			unit.speedBonus = (byte) unit.map.getFrameInfo(a, r);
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
}
