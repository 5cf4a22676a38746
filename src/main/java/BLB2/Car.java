/*
 * A car on the play field, held in fixed point (pixels times 256), with a width chosen by indexing
 * Game.widths with its level. It also carries a word of effect flag bits and several millisecond
 * countdown timers. update() runs the per-frame logic: it counts timers down by Game.frameMillis,
 * moves x by the steer value, and advances the slide, exhaust and jump effects. render() then
 * rebuilds y and draws the car and its effect sprites. A follower copies the lead car in
 * Game.cars[0], and levelUp/levelDown on the lead keep Game.cars[1] one level lower. Several
 * effects finish the same way: they clear flag mask 0x2B8E and set Game.active to false.
 */
package BLB2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Car
{
	/**
	 * Horizontal centre in 1/256 pixel units; updatePosition keeps the car's edges between 1280
	 * and 60160 (5 and 235 pixels) except in mode 17.
	 */
	int x;
	int y;
	/**
	 * Per-frame jump step while in states 8 and 9, and also the amount getTop and getBottom shift
	 * the car's edges.
	 */
	int bounceOffset;
	/**
	 * Signed steering value passed to Game.offsetFor; steer() keeps it within -3072..3072, and it
	 * is clamped to ±1536 while turnTimer runs.
	 */
	int steer;
	/**
	 * Cached getWidthShifted() result, refreshed at the start of update(), so it can lag a level
	 * change until the next update.
	 */
	int width;
	static int[] widthTable;
	/**
	 * Effect bits: 0x40 flicker, 2 exhaust sprite, 4 gun sprite and shot events, 8 obstacle
	 * updates, 0x80 bonus events, 0x200 jump, 0x800 skid slide, 0x2000 spin sprite.
	 */
	int flags;
	int blinkTimer;
	int stageCount;
	/**
	 * Values 6 to 9 run the crash sprite sequence, 8 and 9 are the rising and falling halves of a
	 * jump, and advanceStage moves 4 to 5.
	 */
	int state;
	int pos;
	int spriteIndex;
	
	Animation shieldSprite = null;
	Animation gunSprite = null;
	Animation spinSprite = null;
	Animation crashSprite = null;
	Animation skidLeftSprite = null;
	Animation skidRightSprite = null;
	Animation exhaustSprite = null;
	Animation smokeSprite = null;
	
	/**
	 * One-shot request: the next render applies lateralDelta once, and updateStatusIcons shows
	 * status 1 while it is set.
	 */
	boolean pendingShift;
	/**
	 * Once nonzero, render keeps adding lateralDelta every frame and lifts y by lateral pixels.
	 */
	int lateral;
	int lateralDelta;
	int level;
	long flashTimer;
	boolean isFollower;
	
	long jumpTimer;
	int jumpFrom;
	int jumpTo;
	boolean busy;
	boolean blinkOn;
	/**
	 * Game.clock value at the last flicker toggle, used by blink().
	 */
	long blinkTime;
	long boostTimer;
	long turnTimer;
	long reverseTimer;
	long stunTimer;
	boolean lanesBlocked;
	/**
	 * Half the gap between the two skid sprites, from 0 to getWidth() << 7; slideState is 0
	 * opening, 1 closing, 2 fully open, 3 closed.
	 */
	int slide;
	int slideState;
	int leftEdge;
	int rightEdge;
	Animation effect;
	boolean effectActive;
	/**
	 * Shared by all cars and created once, 10 pixels high and as wide as the last entry of
	 * Game.widths.
	 */
	static Image buffer;
	static Graphics bufferGraphics;

	/**
	 * Every field is reset here, so a new car starts with no flags set beyond the follower's bit 1
	 * and no running timers.
	 */
	Car(boolean follower)
	{
		stageCount = 0;
		state = 0;
		spriteIndex = 0;
		pendingShift = false;
		lateral = 0;
		lateralDelta = 0;
		isFollower = false;
		jumpTimer = 0;
		jumpFrom = 0;
		jumpTo = 0;
		busy = false;
		blinkOn = false;
		blinkTime = 0;
		lanesBlocked = false;
		slide = 0;
		slideState = 0;
		busy = false;
		// Widths are looked up by level in the shared width table, so level must stay a valid
		// index into it.
		widthTable = Game.widths;
		// 30720 >> 8 is pixel 120; 71680 >> 8 is pixel 280, the same base line render rebuilds y
		// from.
		x = 30720;
		y = 71680;
		bounceOffset = 0;
		pos = 0;
		level = 3;
		boostTimer = 0;
		turnTimer = 0;
		reverseTimer = 0;
		stunTimer = 0L;
		lanesBlocked = false;
		leftEdge = 0;
		rightEdge = 0;
		flashTimer = 0;
		effectActive = false;
		busy = false;

		if (follower) {
			isFollower = true;
			// The follower copies the lead car's x and sits one level below it, so this must run
			// after Game.cars[0] exists.
			x = Game.cars[0].x;
			// The follower sits at pixel 41 (10496 >> 8) and never gets effect sprites, so effect
			// code paths guarded by isFollower or null checks skip it.
			y = 10496;
			addFlag(1);
			level = Game.cars[0].level - 1;
			spriteIndex = 92;
		} else {
			spriteIndex = 91;
			shieldSprite = new Animation((byte)1, 0, 0, new int[] { 0, 0, 1 }, (short)94);
			gunSprite = new Animation((byte)1, 0, 0, new int[] { 0, 0, 1 }, (short)95);
			spinSprite = new Animation((byte)1, 0, 0, new int[] { 0, 0, 1 }, (short)97);
			crashSprite = new Animation((byte)1, 0, 0, new int[] { 0, 0, 1 }, (short)100);
			exhaustSprite = new Animation((byte)1, 0, 0, new int[] { 0, 0, 1 }, (short)101);
			exhaustSprite.setState((byte)6);
			smokeSprite = new Animation((byte)1, 0, 0, new int[] { 0, 0, 1 }, (short)102);
			smokeSprite.setState((byte)1);
			skidLeftSprite = new Animation((byte)1, 0, 0, new int[] { 0, 0, 1 }, (short)108);
			// Differs from the left skid sprite only in the first value of its parameter array.
			skidRightSprite = new Animation((byte)1, 0, 0, new int[] { 1, 0, 1 }, (short)108);
		}

		blinkTimer = 0;
		// Must run after the follower's level is set, because the width depends on the level.
		width = getWidthShifted();

		if (buffer == null) {
			buffer = ImageLoader.createEmpty(Game.widths[Game.widths.length - 1], 10);
			bufferGraphics = buffer.getGraphics();
		}
	}

	final void addFlag(int flag)
	{
		if ((flag & flags) != 0)
			return;
		flags |= flag;
	}

	/**
	 * During state 9 the bounce lifts the top edge by bounceOffset.
	 */
	public final int getTop()
	{
		int top = y;

		if (state == 9)
			top -= bounceOffset;

		return top;
	}

	/**
	 * The bottom edge sits 10 pixels (2560) below y and drops further by the bounce during state 8.
	 */
	public final int getBottom()
	{
		int bottom = y + 2560;

		if (state == 8)
			bottom += bounceOffset;

		return bottom;
	}

	public final int getLeft()
	{
		// Works in fixed point: with a 40-pixel width, width is 10240, so x 30720 gives left
		// 25600, which is pixel 100.
		return x - (width >> 1);
	}

	public final int getRight()
	{
		return x + (width >> 1);
	}

	public final int getWidth()
	{
		// Pixels, not fixed point; levelUp/levelDown keep the level in 1..5, so the table needs at
		// least six entries.
		return widthTable[level];
	}

	public final int getWidthShifted()
	{
		return widthTable[level] << 8;
	}

	/**
	 * Capped at 5; when this is the lead car, a follower in Game.cars[1] is set to level - 1.
	 */
	final void levelUp()
	{
		if (level < 5)
		{
			level++;

			if ((this == Game.cars[0]) && (Game.cars[1] != null))
				Game.cars[1].level = (level - 1);
		}
	}

	final void levelDown()
	{
		if (level > 1)
		{
			level--;

			if ((this == Game.cars[0]) && (Game.cars[1] != null))
				Game.cars[1].level = (level - 1);
		}
	}

	/**
	 * Clears state, position and timers only; flags, steer, level and x are left as they are.
	 */
	final void reset()
	{
		state = 0;
		pos = 0;
		boostTimer = 0L;
		turnTimer = 0L;
		flashTimer = 0L;
		reverseTimer = 0L;
		stunTimer = 0L;
	}

	/**
	 * Calls setStatus with 0, then with 2 (exhaust flag) or 1 (pending shift), then with 4 when
	 * busy, in that order.
	 */
	private void updateStatusIcons()
	{
		Game.sprites[91].setStatus(0);

		if ((flags & 2) != 0) {
			Game.sprites[91].setStatus(2);
		} else if (pendingShift) {
			Game.sprites[91].setStatus(1);
		}

		if (busy)
			Game.sprites[91].setStatus(4);
	}

	/**
	 * Flips blinkOn when more than interval milliseconds of Game.clock have passed since the last
	 * flip, so with 200 the phase changes about five times a second.
	 */
	private boolean blink(long interval)
	{
		if (Game.clock - blinkTime > interval) {
			blinkOn = !blinkOn;
			blinkTime = Game.clock;
		}

		return blinkOn;
	}

	final void render(Graphics graphics, boolean mirrored)
	{
		int blinkHidden = 0;

		if (isFollower) mirrored = true;

		// Flicker pattern over a 104-frame cycle while flag 0x40 is set
		if ((flags & 0x40) != 0) {
			if (Game.mode == 14) {
				blinkTimer++;
			}

			// Within each 104 frames: frames 0–11 hide every other group of 3, 12–51 stay hidden,
			// 52–63 hide every other group of 3, 64–103 stay visible.
			if (blinkTimer % 104 < 12) {
				if (blinkTimer % 6 < 3) blinkHidden = 1;
			} else if (blinkTimer % 104 < 52) {
				blinkHidden = 1;
			} else if ((blinkTimer % 104 < 64) && (blinkTimer % 6 < 3)) {
				blinkHidden = 1;
			}
		}

		int lateralOffset = 0;

		updateStatusIcons();
		// Example: lateral 4 gives lateralOffset 1024, so the rebuilt y sits 4 pixels higher.
		if (pendingShift) {
			pendingShift = false;
			lateral += lateralDelta;
			lateralOffset = lateral << 8;
		} else if (lateral != 0) {
			lateral += lateralDelta;
			lateralOffset = lateral << 8;
		}

		int offsetY = 0;
		int drawFlags = 0;

		// A mirrored draw leaves y unchanged and draws 10 pixels lower with draw flag 2.
		if (mirrored) {
			offsetY = 10;
			drawFlags = 2;
		} else if (Game.mode != 17) {
			// Unless mirrored or in mode 17, y is rebuilt from the base line, the jump position
			// and the lateral shift.
			y = 71680 + pos - lateralOffset;
		}
		RenderState.graphics = graphics;
		
		// Pixel coordinates; the effect sprites later get left, right and top shifted back by 8
		// bits.
		int left = (x >> 8) - (getWidth() >> 1);
		int right = (x >> 8) + (getWidth() >> 1);
		int top = y >> 8;

		RenderState.graphics = graphics;
		if ((flags & 0x800) != 0) {
			graphics.setClip(0, 39, 240, 320);

			// Thirteen skid rows 20 pixels (5120) apart, starting 8 pixels (2048) below y and
			// going up, clipped below screen row 39.
			int rowY = y + 2048;
			for (int row = 0; row < 13; row++) {
				skidRightSprite.setPosition(leftEdge, rowY);
				if (blinkHidden == 0) skidRightSprite.draw(graphics);
				skidLeftSprite.setPosition(rightEdge, rowY);
				if (blinkHidden == 0) skidLeftSprite.draw(graphics);
				rowY -= 5120;
			}
		}

		Game.drawBackground(graphics);
		if ((isFollower) && (blinkHidden == 0)) {
			Game.sprites[spriteIndex].drawFrame(graphics, level, x >> 8, (y >> 8) + offsetY, drawFlags);
		} else {
			if (((flags & 2) != 0) && (!exhaustSprite.isDone()) && (blinkHidden == 0)) {
				exhaustSprite.setPosition(x, y);
				exhaustSprite.draw(graphics);
			}

			// In mode 16 the car is drawn even during the hidden flicker phase, and it is shifted
			// by Game.cameraOffset.
			if (Game.mode == 16) {
				graphics.setClip(0, 0, 240, 320);
				Game.sprites[spriteIndex].drawFrame(graphics, level, x + Game.cameraOffset >> 8, (y >> 8) + offsetY, drawFlags);
			} else if (blinkHidden == 0) {
				Game.sprites[spriteIndex].drawFrame(graphics, level, x >> 8, (y >> 8) + offsetY, drawFlags);
			}

			// Crash sequence: a finished state 2 moves to 4, an expired effect timer in car state
			// 6 moves it to 3, and a finished 3 ends the effect.
			if (crashSprite != null) if (state >= 6 && state <= 9) {
				if (crashSprite.state == 2 && crashSprite.isDone()) crashSprite.setState((byte)4);
				if (Game.effectTimer <= 0L && state == 6) crashSprite.setState((byte)3);
				
				if ((crashSprite.state == 3) && (crashSprite.isDone())) {
					state = 0;
					Game.active = false;
					flags &= ~0x2B8E;
				} else {
					crashSprite.update();
					crashSprite.setPosition(left << 8, top << 8);
					
					if (blinkHidden == 0) crashSprite.draw(graphics);
					// The second copy is drawn at the right edge with bit 1 set, and the bit is
					// cleared again so the next frame starts from the left copy.
					crashSprite.setPosition(right << 8, top << 8);
					crashSprite.flags |= 1;
					
					if (blinkHidden == 0) crashSprite.draw(graphics);
					crashSprite.flags &= ~1;
				}
			}

			if (stunTimer > 0L) {
				smokeSprite.setPosition(x, y);
				if (blinkHidden == 0) smokeSprite.draw(graphics);
			}
		}
		
		if ((steer != 0) && (shieldSprite != null)) {
			// drawFlags is 2 or 0, so only bit 2 of the shield flags is toggled for this draw.
			shieldSprite.flags |= drawFlags;
			shieldSprite.setPosition(x, y);
			shieldSprite.update();
			if (blinkHidden == 0) shieldSprite.draw(graphics);
			shieldSprite.flags &= ~drawFlags;
		}

		// When the effect timer runs out, the gun sprite is put into state 2 with bit 0x10000
		// cleared, and the effect ends when that state finishes.
		if ((flags & 4) != 0) {
			if (Game.effectTimer <= 0L)
			{
				if (gunSprite.state == 0) {
					gunSprite.setState((byte)2);
					gunSprite.flags &= ~0x10000;
				}
				if (gunSprite.state == 2 && gunSprite.isDone())
				{
					Game.active = false;
					flags &= ~0x2B8E;
				}
			}
			gunSprite.update();
			gunSprite.setPosition(left << 8, top << 8);
			
			if (blinkHidden == 0) gunSprite.draw(graphics);
			gunSprite.setPosition(right << 8, top << 8);
			gunSprite.flags |= 1;
			
			if (blinkHidden == 0) gunSprite.draw(graphics);
			gunSprite.flags &= ~1;
		}

		// Same ending as the gun effect, but the spin sprite is drawn once at the car's centre.
		if ((flags & 8192) != 0) {
			if (Game.effectTimer <= 0L) {
				if (spinSprite.state == 0) {
					spinSprite.setState((byte)2);
					spinSprite.flags &= ~0x10000;
				}
				if (spinSprite.state == 2 && spinSprite.isDone()) {
					Game.active = false;
					flags &= ~0x2B8E;
				}
			}
			spinSprite.update();
			spinSprite.setPosition(x, top << 8);
			if (blinkHidden == 0) spinSprite.draw(graphics);
		}

	}

	final void drawBar()
	{
		// Fills the shared buffer with 0xFF00FF over the car's pixel width and all 10 rows.
		bufferGraphics.setColor(0xFF00FF);
		bufferGraphics.fillRect(0, 0, getWidth(), 10);
	}

	final void checkTriggers()
	{
		int count;
		int index;

		if ((flags & 8) != 0) {
			// Uses the smaller of obstacleCount and maxObstacles, so the loop stays within the
			// obstacle pool.
			count = (Game.obstacleCount < Game.maxObstacles) ? Game.obstacleCount : Game.maxObstacles;

			for (index = 0; index < count; index++)
				Game.obstacles[index].update();
		}

		if (stunTimer <= 0L) {
			// New shots need fewer than 3 active and at least 300 ms since the last event;
			// at 2 or more an extra pair is queued.
			if (((flags & 4) != 0) && (Game.shotCount < 3) && (System.currentTimeMillis() - Game.lastEvent > 300)) {
				Game.playSound(0);
				Game.addEvent(0, 3840);

				if (Game.shotCount >= 2) {
					Game.addEvent(0, 1);
					Game.addEvent(0, 3840);
				}

			}

			if ((flags & 0x2000) != 0) {
				Game.playSound(2);
			}

			// Starts a jump from the current pos toward a point 15 pixels (3840) higher, with
			// state 8 rising first.
			if (((flags & 0x200) != 0) && (state == 6) && (Game.effectTimer > 0L)) {
				jumpFrom = pos;
				jumpTimer = 0L;
				bounceOffset = 2048;
				jumpTo = (jumpFrom - 3840);
				state = 8;
				crashSprite.setState((byte)0);
			}

			if (((flags & 0x80) != 0) && (Game.bonusCount < 3)
					&& (System.currentTimeMillis() - Game.lastEvent > 300L)) {
				Game.addEvent(1, 0);

				// One event at offset 0 plus one per current bonus, 20 pixels apart: with
				// bonusCount 2, the offsets are 0, 5120 and 10240.
				for (index = 0; index < Game.bonusCount; index++) {
					Game.addEvent(1, (index + 1) * 20 << 8);
				}

			}

		}

		// Runs even while stunned.
		if ((Game.queued[0] == 0) && (Game.queued[1] > 0))
			Game.advanceLane();
	}

	final void checkSpawns()
	{
		int index;

		// Like the shot rule in checkTriggers, but it also needs gameTime to exceed effectTimer by
		// more than 500 and has no stun check.
		if (((flags & 4) != 0) && (Game.shotCount < 3)
				&& (Game.gameTime - Game.effectTimer > 500L) && (System.currentTimeMillis() - Game.lastEvent > 300L)) {
			Game.playSound(0);
			Game.addEvent(0, 3840);

			if (Game.shotCount >= 2) {
				Game.addEvent(0, 1);
				Game.addEvent(0, 3840);
			}

		}

		if (((flags & 0x80) != 0) && (Game.bonusCount < 3) && (System.currentTimeMillis() - Game.lastEvent > 300L)) {
			Game.addEvent(1, 0);

			for (index = 0; index < Game.bonusCount; index++)
				Game.addEvent(1, (index + 1) * 20 << 8);
		}
	}

	final void advanceStage()
	{
		if (state == 4)
		{
			stageCount += 1;
			state = 5;
		}
	}

	/**
	 * Moving right from 0 gives 512, 768, 1280, 1792, … capped at 3072; reversing direction jumps
	 * straight to ∓512. While reverseTimer runs, the directions are swapped.
	 */
	final void steer(boolean right)
	{
		if (Game.frozen)
			return;

		if (reverseTimer > 0L)
			right = !right;

		if (right)
		{
			if (steer <= 0) {
				steer = 512;
			} else if (steer < 768) {
				steer += 256;
			} else {
				steer += 512;
			}
			if (steer >= 3072) {
				steer = 3072;
				return;
			}

		} else {
			if (steer >= 0) {
				steer = -512;
			} else if (steer > -768) {
				steer -= 256;
			} else {
				steer -= 512;
			}
			if (steer <= -3072) steer = -3072;
		}
	}

	final void update()
	{
		width = getWidthShifted();
		busy = false;

		// Every running timer marks the car busy; busy then becomes the 200 ms blink phase, so it
		// toggles while any timer runs.
		if (turnTimer > 0L) {
			turnTimer -= Game.frameMillis;

			if (steer > 1536) steer = 1536;
			if (steer < -1536) steer = -1536;

			busy = true;
		}

		if (boostTimer > 0L) {
			boostTimer -= Game.frameMillis;
			busy = true;
		}

		if (reverseTimer > 0L) {
			busy = true;
			reverseTimer -= Game.frameMillis;
		}

		if (stunTimer > 0L) {
			busy = true;
			steer = 0;

			smokeSprite.update();
			stunTimer -= Game.frameMillis;
		}

		// Moves with this frame's steer before steer may be zeroed by the input check below.
		updatePosition();

		// In stage 0 the cars in Game.cars[2] and Game.cars[0] test different input masks; in
		// other stages every car tests 0x140C. Steer drops to 0 when no tested bit is set.
		if (Game.stage == 0) {
			if (this == Game.cars[2]) {
				if ((Game.input & 0x600280) == 0) steer = 0;
			}
			if (this == Game.cars[0]) {
				if ((Game.input & 0x60000) == 0) steer = 0;
			}
		} else if ((Game.input & 0x140C) == 0) {
			steer = 0;
		}
		if (flashTimer > 0L) {
			busy = true;
			flashTimer -= Game.frameMillis;
		} else {
			flags &= ~0x40;
		}

		if (busy) {
			busy = blink(200L);
		}

		updateSlide();
		updateExhaust();
		updateJump();

		if ((flags & 8) != 0) {
			if (Game.effectTimer <= 0L) {
				Game.active = false;
				flags &= ~0x2B8E;
			} else {
				Game.updateRace();
			}
		}

		if (effectActive) {
			effect.update();
			if (effect.isDone())
				effectActive = false;
		}
	}

	private void updateSlide()
	{
		if ((flags & 0x800) == 0) {
			lanesBlocked = false;

			return;
		}

		// Half the car width in fixed point; the opening and closing rates are maxSlide per 1000
		// ms, so each takes one second. For a 40-pixel car, maxSlide is 5120, and at 50 ms frames
		// the slide moves 256 per frame.
		int maxSlide = getWidth() << 7;

		if ((stunTimer <= 0L) && (Game.effectTimer > 0L)) {
			lanesBlocked = true;

			// While active, the slide reopens unless it is already fully open.
			if ((slideState != 2) || (slide < maxSlide)) {
				slideState = 0;
			}

			skidLeftSprite.paused = 0;
			skidRightSprite.paused = 0;
		} else {
			lanesBlocked = false;

			skidLeftSprite.paused = 1;
			skidRightSprite.paused = 1;

			if (slideState != 3) {
				slideState = 1;
			}
		}

		if (slideState == 0) {
			slide += (maxSlide * Game.frameMillis / 1000L);
		}

		if (slide > maxSlide) {
			slide = maxSlide;
			slideState = 2;
		}

		if (slideState == 1) {
			slide -= (maxSlide * Game.frameMillis / 1000L);
		}

		if (slide < 0) {
			slide = 0;
			slideState = 3;
		}

		leftEdge = (x - slide);
		rightEdge = (x + slide);

		skidLeftSprite.update();
		skidRightSprite.update();

		// The effect ends only after the effect timer runs out and the slide has fully closed.
		if ((Game.effectTimer <= 0L) && (slideState == 3)) {
			Game.active = false;
			flags &= ~0x2B8E;
		}
	}

	private void updateJump()
	{
		if (state == 8) {
			// Each leg takes about 150 ms: the 3840 span at 50 ms frames gives 1280 per frame,
			// three frames each way. Any overshoot is trimmed from both pos and bounceOffset.
			bounceOffset = (int)((jumpFrom - jumpTo) * Game.frameMillis / 150L);

			pos -= bounceOffset;

			if (pos <= jumpTo) {
				bounceOffset -= (jumpTo - pos);

				pos = jumpTo;
				state = 9;
			}
		} else if (state == 9) {
			bounceOffset = (int)((jumpFrom - jumpTo) * Game.frameMillis / 150L);

			pos += bounceOffset;

			if (pos >= jumpFrom) {
				bounceOffset -= (pos - jumpFrom);

				pos = jumpFrom;
				state = 6;

				// Landing returns the car to state 6 and puts the crash sprite back into state 4.
				crashSprite.setState((byte)4);
			}
		}
	}

	private void updateExhaust()
	{
		if ((flags & 0x2) != 0) {
			if (Game.effectTimer <= 0L) {
				Game.active = false;
				flags &= ~0x2B8E;

				// When the exhaust effect ends, it destroys every active obstacle up to
				// obstacleCount.
				for (int index = 0; index < Game.obstacleCount; index++) {
					if (Game.obstacles[index].active) {
						Game.obstacles[index].destroy();
					}
				}

			} else if (!exhaustSprite.isDone()) {
				exhaustSprite.update();
			}
		}
	}

	private void updatePosition()
	{
		// The follower eases a quarter of the remaining gap toward the lead car each update.
		if (isFollower) x += (Game.cars[0].x - x >> 2);
		else x += Game.offsetFor(steer);

		if (Game.mode != 17) {
			// Touching either edge clamps the car so it stays fully inside and cancels its
			// steering.
			if (x - (width >> 1) < 1280) {
				x = 1280 + (width >> 1);
				steer = 0;
			}
			if (x + (width >> 1) > 60160) {
				x = 60160 - (width >> 1);
				steer = 0;
			}
		}
	}

}
