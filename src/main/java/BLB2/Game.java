package BLB2;

import SellaNia.GloftGLMH;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The BLB2 demo screen. Its thread repaints no sooner than every 76 ms, and each paint runs one
 * frame: the timers, the keys, the paddle (cars[0]) and its follower (cars[1]), their triggers,
 * the obstacles and the sounds, then the drawing. Things fall in the lanes of LaneTable, one row
 * after the other. Either soft key ends the demo, back in the launcher.
 */
final class Game extends Canvas implements Runnable, LaneTable
{
	static Thread gameThread;
	static boolean paused;
	static boolean ending;
	static long lastFrameTime;

	static Car[] cars;
	/** Paddle widths in pixels by level. */
	static int[] widths = { 24, 32, 40, 48, 56, 64 };
	static Sprite[] sprites;
	static Obstacle[] obstacles;
	static int obstacleCount;
	static int maxObstacles;
	/** ms until the next drop, and the drops left in the current row of the lane table. */
	static int[] queued;
	static int laneRow;

	static int mode;
	static int cameraOffset;
	static int stage;
	/** Held keys: bit 2 left, bit 3 right. */
	static int input;
	static boolean frozen;
	static boolean soundOn;
	static long frameMillis;
	static long clock;
	static long gameTime;
	/** Time left of the running timed effect. */
	static long effectTimer;
	static boolean active;
	static long lastEvent;
	static int shotCount;
	static int bonusCount;

	Game()
	{
		setFullScreenMode(true);

		// Sound follows the launcher's choice.
		soundOn = GloftGLMH.running;
		SoundManager.sfxEnabled = soundOn;
		SoundManager.musicEnabled = soundOn;
		SoundManager.init(26);
		SoundManager.load(readResource("0.mid"), 0, 2, true);

		// 91 and 92 have one frame per paddle width. 93 to 108 share one Sprite, so a setStatus on
		// any of them changes them all.
		sprites = new Sprite[109];
		sprites[91] = new Sprite(widths, 10);
		sprites[92] = new Sprite(widths, 10);
		Sprite effect = new Sprite(new int[] { 6, 6, 6, 6 }, 6);
		for (int id = 93; id < sprites.length; id++)
			sprites[id] = effect;

		obstacles = new Obstacle[12];
		for (int index = 0; index < obstacles.length; index++)
			obstacles[index] = new Obstacle();
		maxObstacles = obstacles.length;
		obstacleCount = 0;
		laneRow = 0;
		// The first drop comes after 1000 ms, with the drop count taken from the table's first
		// row.
		queued = new int[] { 1000, table[0].length };

		clock = 0L;
		gameTime = 0L;
		effectTimer = 0L;
		active = false;
		lastEvent = 0L;
		shotCount = 0;
		input = 0;
		ending = false;
		mode = 14;
		stage = 1;

		// The follower copies the paddle, so the paddle comes first.
		cars = new Car[2];
		cars[0] = new Car(false);
		cars[1] = new Car(true);
	}

	private static byte[] readResource(String name)
	{
		try {
			// A missing resource or any read failure returns null instead of throwing.
			InputStream stream = "".getClass().getResourceAsStream(GameHost.resourcePath(name));
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[512];
			int count;

			while ((count = stream.read(buffer)) > 0)
				bytes.write(buffer, 0, count);
			stream.close();

			return bytes.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The first call shows the screen and starts its thread; later calls restart the frames.
	 */
	final void resume()
	{
		if (gameThread == null) {
			// The screen is shown and the thread started only once.
			Display.getDisplay(GameHost.midlet).setCurrent(this);
			gameThread = new Thread(this);
			gameThread.start();
		}
		paused = false;
		// Without this reset, the first frame after a pause would be measured from before it.
		lastFrameTime = System.currentTimeMillis();
	}

	final void pause()
	{
		paused = true;
		SoundManager.stopAll();
	}

	/**
	 * Ends the loop and drops the game; GameHost.midlet is already gone when this runs.
	 */
	static void releaseAll()
	{
		gameThread = null;
		SoundManager.stopAll();
		cars = null;
		sprites = null;
		obstacles = null;
		Car.buffer = null;
		Car.bufferGraphics = null;
	}

	public final void run()
	{
		lastFrameTime = System.currentTimeMillis();

		// The loop ends when gameThread is cleared.
		while (gameThread != null) {
			try {
				// The short sleep keeps the loop from spinning between frames.
				Thread.sleep(5L);
			} catch (Exception e) {
			}

			// Paint resets lastFrameTime, so the 76 ms count starts at the last painted frame.
			if ((!paused) && (System.currentTimeMillis() - lastFrameTime >= 76)) {
				repaint();
				serviceRepaints();
			}
		}

		// Only a soft key sets ending. releaseAll clears gameThread with ending false, so the host
		// is not destroyed from here again.
		if (ending) {
			SoundManager.stopAll();
			GameHost.instance.destroy();
		}
	}

	protected final void keyPressed(int key)
	{
		if ((key == -6) || (key == -7)) {
			ending = true;
			// Clearing gameThread ends the loop in run, which then destroys the host.
			gameThread = null;
		}
		input |= keyToMask(key);
	}

	protected final void keyReleased(int key)
	{
		input &= ~keyToMask(key);
	}

	private static int keyToMask(int key)
	{
		if ((key == -3) || (key == '4'))
			return 4;
		if ((key == -4) || (key == '6'))
			return 8;
		return 0;
	}

	protected final void paint(Graphics graphics)
	{
		// A paint after the loop has ended draws nothing and advances no time.
		if (gameThread == null)
			return;

		long now = System.currentTimeMillis();
		frameMillis = now - lastFrameTime;
		// After a stall, one frame moves things by at most 200 ms, e.g. a 1000 ms gap counts as
		// 200.
		if (frameMillis > 200L)
			frameMillis = 200L;
		lastFrameTime = now;

		update();
		draw(graphics);
	}

	private static void update()
	{
		clock += frameMillis;
		gameTime += frameMillis;
		if (effectTimer > 0L)
			effectTimer -= frameMillis;
		queued[0] -= (int)frameMillis;
		if (queued[0] < 0)
			queued[0] = 0;

		// With both keys held, the paddle steers left and then right in the same frame.
		if ((input & 4) != 0)
			cars[0].steer(false);
		if ((input & 8) != 0)
			cars[0].steer(true);

		cars[0].update();
		cars[1].update();
		// Triggers run after both cars have moved.
		cars[0].checkTriggers();
		cars[1].checkTriggers();

		for (int index = 0; index < obstacleCount; index++)
			obstacles[index].update();

		SoundManager.update();
	}

	private static void draw(Graphics graphics)
	{
		// The field is fixed at 240x320, whatever the screen size.
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);

		// Blank placeholders: a falling thing is 16x8, a shot two 2x6 bolts at the paddle's ends.
		graphics.setColor(0xFFFFFF);
		for (int index = 0; index < obstacleCount; index++) {
			Obstacle obstacle = obstacles[index];

			if (!obstacle.active)
				continue;
			if (obstacle.kind == 0) {
				// Shift binds looser than minus, so each end is found in fixed point and then
				// turned into pixels.
				graphics.fillRect((obstacle.x - (obstacle.width >> 1) >> 8) - 1, obstacle.y >> 8, 2, 6);
				graphics.fillRect((obstacle.x + (obstacle.width >> 1) >> 8) - 1, obstacle.y >> 8, 2, 6);
			} else {
				graphics.fillRect((obstacle.x >> 8) - 8, obstacle.y >> 8, 16, 8);
			}
		}

		cars[0].render(graphics, false);
		cars[1].render(graphics, true);
	}

	/**
	 * Car calls this while it renders, so it draws only the side walls and leaves the rest of the
	 * field as it is.
	 */
	static void drawBackground(Graphics graphics)
	{
		graphics.setColor(0x808080);
		graphics.fillRect(0, 39, 5, 281);
		graphics.fillRect(235, 39, 5, 281);
	}

	/**
	 * Plays the given sound effect once.
	 */
	static void playSound(int sound)
	{
		SoundManager.play(sound, 1);
	}

	/**
	 * Sets off a thing of the given kind from the paddle, offset (fixed point) above its top.
	 */
	static void addEvent(int kind, int offset)
	{
		lastEvent = System.currentTimeMillis();

		// Only a shot that found a free slot is counted; Obstacle.destroy takes it off again.
		if ((spawn(kind, cars[0].x, cars[0].getTop() - offset) != null) && (kind == 0))
			shotCount++;
	}

	/**
	 * Drops a thing in the next lane of the current row, and moves to the next row after the last.
	 */
	static void advanceLane()
	{
		int[] row = table[laneRow];
		// queued[1] counts down, so this walks the row from index 0, e.g. row length 3 with 3 left
		// gives index 0.
		int lane = row[row.length - queued[1]];

		// Lane l is centred at 5 + (l + 0.5) * 230 / 7 pixels, e.g. lane 0 at 21 and lane 6 at
		// 218; the shift applies to the whole sum.
		spawn(1, 5 + (2 * lane + 1) * 230 / 14 << 8, 64 << 8);
		queued[0] = 1500;

		if (--queued[1] == 0) {
			// After the last row, the table starts over at row 0.
			laneRow = (laneRow + 1) % table.length;
			queued[1] = table[laneRow].length;
		}
	}

	/**
	 * While flag 8 is on, Car.checkTriggers moves the obstacles a second time each frame; nothing
	 * else changes here.
	 */
	static void updateRace()
	{
	}

	/**
	 * Steering is in pixels (fixed point) per 80 ms.
	 */
	static int offsetFor(int steer)
	{
		// For example, steer 512 over a 76 ms frame gives 486, since the division truncates.
		return (int)(steer * frameMillis / 80L);
	}

	private static Obstacle spawn(int kind, int x, int y)
	{
		// This takes the first free slot. When all 12 are active it returns null and nothing is
		// set off.
		for (int index = 0; index < maxObstacles; index++) {
			Obstacle obstacle = obstacles[index];

			if (!obstacle.active) {
				obstacle.active = true;
				obstacle.kind = kind;
				obstacle.x = x;
				obstacle.y = y;
				// The width is taken from the paddle at spawn time and does not follow later
				// changes.
				obstacle.width = cars[0].width;
				// obstacleCount is one past the highest slot ever used and never shrinks, so the
				// loops over it skip inactive slots.
				if (index >= obstacleCount)
					obstacleCount = index + 1;
				return obstacle;
			}
		}
		return null;
	}
}
