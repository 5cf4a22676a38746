package BUBA;

import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.sensor.DataListener;

public final class GameCanvas extends Canvas implements Runnable, DataListener {

	public static GameScreen engine;
	public static Thread gameThread;
	public static Graphics graphics;
	public static boolean running = true;
	public static int frameCounter;
	public static int screenMode;
	public static int levelIndex;
	public static int tickCount;
	public static byte[][][] levelMap;
	public static byte[] resourceData;
	public static Sprite[] sprites = new Sprite[3];
	public static int menuSelection;
	public static int keyFlags;
	public static byte settingFlags;
	public static byte[] textData;
	public static Image offscreenImage;
	public static Graphics offscreenGraphics;
	public static boolean needsRedraw;
	public static int levelIndex2;
	public static int gameState;
	public static int viewX;
	public static int viewY;
	public static int scrollX;
	public static int scrollY;
	public static int scrollSpeed;
	public static boolean paused;
	public static boolean initialized;
	public static int pointerX;
	public static int pointerY;
	public static Sprite menuImage;
	public static int menuOffset;
	public static int gameMode;
	public static boolean soundOn;
	public static boolean vibrationEnabled;
	public static Sprite cursorImage;
	int instanceTicks = 0;
	public static int stageWidth;
	public static int stageHeight;
	public static int stageLeft;
	public static int stageTop;
	public static int rowCount;
	public static int columnCount;
	public static int topRow;
	public static int bottomRow;
	public static int shotsFired;
	public static int shotsLeft;
	public static int scoreValue;
	public static int bonusValue;
	public static int timeLeft;
	public static int timeLimit;
	public static int levelNumber;
	public static int boardX;
	public static int boardTop;
	public static int boardBottom;
	public static int aimAngle;
	public static int bubbleColor;
	public static AnimTask shooterAnim;
	public static int elapsedMs;
	public static int lineY;
	public static int dialogTimer;
	public static short[] textOffsets;
	public static short[] textLengths;
	public static int guideAngle;
	public static int guideColor;
	public static boolean bounceEnabled;
	public static int guideMode;
	public static int animTick;
	static AnimTask[] bubbles = new AnimTask[10];
	public static Sprite wideSprite;
	public static AnimTask ballTemplate;
	public static int ballTemplateSpeed;
	public static int leftPalette;
	public static boolean boardReady;
	public static int leftX;
	public static int leftY;
	public static Sprite rightImage;
	public static AnimTask centerSlot;
	public static int centerX;
	public static int rightPalette;
	public static boolean gameOver;
	public static int rightX;
	public static int rightY;
	public static Sprite iconFont;
	public static AnimTask cursorSprite;
	public static int iconPalette;
	public static int iconX;
	public static int iconY;
	public static Sprite helpImage;
	public static AnimTask helpPanel;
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
	public static int bossPhase;
	public static int musicVolume = 0;
	public static int exitCountdown = 90;
	static Image[] backImages = new Image[2];
	public static int frameCount2;
	public static int gridHeight;
	public static int marginLeft;
	public static int marginRight;
	public static byte[] frameDelays;
	public static int currentLevel;
	public static int doubleBonus;
	static byte[] bytePadding = new byte[4];
	public static int menuState2;
	public static int fireX;
	public static int bufferSize;

	private static void updateBubbles() {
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
		int pulse = (animTick % 5 * 15) / 5;
		animTick++;
		// With a double bonus active the shooter sits at the bottom board edge, so the guide
		// starts from there and not from the top.
		int originY = (doubleBonus > 0) ? boardBottom : boardTop;
		// Positions stay in 16.16 fixed point until drawing; the first dot is placed 30 to 42
		// pixels out from the shooter.
		int x = (boardX << 16) + dirX * (30 + pulse);
		int y = (originY - 26 << 16) + dirY * (30 + pulse);
		int stepX = dirX * 15;
		int stepY = dirY * 15;
		boolean stopped = false;
		// All ten guide units are visited each call, so dots past the stop point or past dotCount
		// are hidden and none left from an earlier frame stays shown.
		for (int index = 0; index < 10; index = index + 1) {
			if (!stopped && bounceEnabled) {
				// mirror the guide at the side walls
				if (x < Level.leftLimit) {
					// Reflect the overshoot back inside the wall: x = limit + (limit - x), with
					// the step turned round for the rest of the line.
					x += (Level.leftLimit - x << 1);
					stepX *= -1;
				} else if (x > Level.rightLimit) {
					x -= (x - Level.rightLimit << 1);
					stepX *= -1;
				}
				// The guide ends at the first blocked cell, a nearby sprite, or the dot limit (5
				// short, 10 long), whichever comes first.
				if (Level.isBlocked(x, y) || isNearSprite(x, y) || index >= dotCount) {
					stopped = true;
				} else {
					setUnitPosition(bubbles[index], x >> 16, y >> 16);
					setAnimPhase(bubbles[index], guideColor);
					setUnitVisible(bubbles[index], true);
					x += stepX;
					y += stepY;
					continue;
				}
			}
			setUnitVisible(bubbles[index], false);
		}
	}

	private static void loadSprites() {
		if (wideSprite == null) {
			// Each image is loaded only when its slot is null; the palette and layout setters null
			// a slot to force a reload with new settings.
			wideSprite = loadBoxedImage((boardReady ? 170 : 167), leftPalette);
		}
		if (rightImage == null) {
			rightImage = loadBoxedImage((gameOver ? 168 : 169), rightPalette);
		}
		if (iconFont == null) {
			if (gameMode == 3) {
				iconFont = loadBoxedImage(172, iconPalette);
			} else {
				iconFont = loadImage(172, iconPalette, false);
				// Outside mode 3 the icon sheet gets a box with a fixed 11 in place of the -1 that
				// loadImage passes, so it is set up by hand and not through loadBoxedImage.
				iconFont.setBox(iconPalette, 0, 11, -1);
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

	private static void createButtons() {
		// The speed field is read as the start frame before it is zeroed, so the unit is built
		// with the old value and then reset to frame 0.
		ballTemplate = createUnit(wideSprite, leftPalette, 0, 0, ballTemplateSpeed, 1, 2, true, false, -1, -1, 0);
		ballTemplateSpeed = 0;
		setUnitFrame(ballTemplate, ballTemplateSpeed, 2);
		setUnitCooldown(ballTemplate, 27);
		// As with the ball template, centerX is passed in and only then set to 2.
		centerSlot = createUnit(rightImage, rightPalette, 0, 0, centerX, 1, 2, true, false, -1, -1, 0);
		centerX = 2;
		setUnitFrame(centerSlot, centerX, 2);
		cursorSprite = createUnit(iconFont, iconPalette, 0, 0, 0, 1, 2, true, false, -1, -1, 0);
		setUnitCooldown(cursorSprite, 48);
		helpPanel = createUnit(helpImage, helpPalette, 0, 0, 0, 3, 2, true, false, -1, -1, 0);
		dialogTimer = 0;
	}

	private static void releaseSprites() {
		wideSprite = null;
		rightImage = null;
		ballTemplate = null;
		centerSlot = null;
		// In menu state 9 the icon font and cursor are kept so they can go on being used while the
		// rest is released.
		if (menuState2 != 9) {
			iconFont = null;
			cursorSprite = null;
		}
		helpImage = null;
		helpPanel = null;
	}

	private static void applyLayoutFlags(boolean leftAlt, boolean rightAlt) {
		// Changing a layout flag drops the matching sprite so the next loadSprites picks the other
		// resource (170/167 or 168/169).
		if (boardReady != leftAlt) {
			wideSprite = null;
			boardReady = leftAlt;
		}
		if (gameOver != rightAlt) {
			rightImage = null;
			gameOver = rightAlt;
		}
	}

	/**
	 * The left and right images each take the alt palette only while their own layout flag is set.
	 */
	private static void setSelection(int normalPalette, int altPalette, int newIconPalette) {
		int palette = boardReady ? altPalette : normalPalette;
		if (leftPalette != palette) {
			wideSprite = null;
			leftPalette = palette;
		}
		palette = gameOver ? altPalette : normalPalette;
		if (rightPalette != palette) {
			rightImage = null;
			rightPalette = palette;
		}
		if (iconPalette != newIconPalette) {
			iconFont = null;
		}
		iconPalette = newIconPalette;
	}

	private static void drawHud() {
		playSound(194);
		resetUnitState(ballTemplate, 1, 1, true, ballTemplateSpeed, 2, 0);
		resetUnitState(centerSlot, 0, 1, true, centerX, 2, 0);
		int offset = 0;
		if (gameMode == 3) {
			// In mode 3 the cursor frame is moved by level width times 4 over this level's frame
			// delay; a zero entry in frameDelays would throw here.
			offset = (Level.levelWidth * 4) / frameDelays[currentLevel];
		}
		resetUnitState(cursorSprite, 4 + offset, 1, true, 0 + offset, 2, 0);
	}

	private static void drawBoard() {
		if (paused) {
			return;
		}
		if (dialogTimer > 0 && isTimerExpired()) {
			resetUnitState(ballTemplate, 8, 2, true, ballTemplateSpeed, 2, 0);
		}
		if (Level.scoreChanged) {
			int combo = Level.comboCount;
			int streak = Level.streakCount;
			if (combo >= 2) {
				// Combos of 2, 3 and 4 or more show frames 8, 9 and 10; a streak is shown only
				// when no drops are pending and no combo is.
				int frame = (combo >= 4) ? 10 : ((combo >= 3) ? 9 : 8);
				resetUnitState(centerSlot, frame, 1, true, centerX, 2, 0);
			} else if (Level.pendingDrops == 0 && streak >= 4) {
				int frame = (streak >= 6) ? 6 : ((streak >= 5) ? 5 : 4);
				resetUnitState(centerSlot, frame, 1, true, centerX, 2, 0);
			}
		}
		// The idle face shows 3 while drops are pending, 1 after frameDelay has passed, otherwise
		// 2; the unit is switched only when this changes.
		int idleFrame = (Level.pendingDrops > 0) ? 3 : ((elapsedMs > frameDelay) ? 1 : 2);
		if (idleFrame != centerX) {
			centerX = idleFrame;
			centerSlot.state = 1;
			switchUnitFrame(centerSlot, centerX, 2);
		}
		setUnitPosition(ballTemplate, leftX, leftY);
		setUnitPosition(centerSlot, rightX, rightY);
		setUnitPosition(cursorSprite, iconX, iconY);
		setUnitPosition(helpPanel, helpX, helpY);
	}

	private static void drawMenuItems(boolean won) {
		resetUnitState(centerSlot, won ? 11 : 7, 2, true, centerX, 2, 0);
		resetUnitState(ballTemplate, won ? 6 : 4, 2, true, ballTemplateSpeed, 2, 0);
		if (won) {
			resetUnitState(cursorSprite, 9, 2, true, 0, 2, 0);
		}
	}

	private static boolean isTimerExpired() {
		// The ball template's direction falls to 0 when its timed animation ends, and this reads
		// that as the timer running out.
		return ballTemplate != null && ballTemplate.direction == 0;
	}

	private static boolean isScoreSelected() {
		return centerSlot != null && centerSlot.direction == centerX;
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
			InputStream inputStream = openChunkInput(resourceId);
			spriteSheet.load(inputStream, 0, bufferSize);
			inputStream.close();
			if (boxed) {
				spriteSheet.setBox(palette, 0, -1, -1);
				// A boxed sheet drops its alternate image after setBox, which frees that memory.
				spriteSheet.altImage = null;
			}
			spriteSheet.setMode(palette);
		} catch (Exception e1) {
			spriteSheet = null;
		}
		return spriteSheet;
	}

	private static Sprite loadOptionalImage(int resourceId, boolean boxed) {
		return loadImage(resourceId, 0, boxed);
	}

	private static void drawCachedImage(int resourceId, Graphics graphics1, int palette, int frame, int x, int y) {
		Sprite image;
		// A non-zero palette always loads a fresh copy, so the shared cached sheet is never
		// recoloured.
		if ((image = findCachedImage(resourceId)) == null || palette != 0) {
			(image = loadOptionalImage(resourceId, false)).persistent = true;
			image.dirty = true;
			image.setMode(palette);
		}
		image.drawFrame(graphics1, frame, x, y);
	}

	private static void setScoreBar(int amount) {
		dispatchState(levelIndex - amount, 3);
	}

	private static void drawLives(Graphics graphics, int rightTextId, int leftTextId) {
		Sprite spriteSheet = sprites[0];
		spriteSheet.frame = 0;
		if (rightTextId >= 0) {
			spriteSheet.drawText(graphics, tileAt((short) rightTextId), 238, 318, 40);
		}
		if (leftTextId >= 0) {
			spriteSheet.drawText(graphics, tileAt((short) leftTextId), 2, 318, 36);
		}
	}

	private static void startLevel(int level, int page) {
		clearUnits();
		loadRecord(0, level);
		drawBackground(page);
		backImages[0] = offscreenImage;
		needsRedraw = true;
	}

	private static void startLevelPage(int level) {
		startLevel(level, 4);
	}

	private static void resetView() {
		handleKeyInput(0);
		updateAll();
	}

	private static void renderFrame(boolean withSoftKeys) {
		if (needsRedraw) {
			resetClipToScreen();
			if (withSoftKeys) {
				drawLives(graphics, 1846, 1844);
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
		int lineHeight = font.lineHeight + (font.widths[0] & 255);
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
		spriteSheet.frame = 1;
		spriteSheet.drawText(graphics, tileAt(textRef), 120, anchorY, 3);
	}

	private static void drawCenteredText(Graphics graphics, int textRef) {
		drawStatusText(graphics, textRef, 22);
	}

	private static void drawProgressBar(Graphics graphics, int midX, int y, int length, int fill, boolean redraw) {
		Sprite progressSprite = getImage(158);
		// bossPhase holds the fill already drawn; redraw resets it, and after that only the new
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
			bossPhase = 0;
		}
		// only the part filled since the last call is drawn
		for (int offset = bossPhase; offset < fill; offset++) {
			progressSprite.drawFrame(graphics, 3, left + offset, y);
		}
		progressSprite.drawFrame(graphics, 2, left + fill, y);
		bossPhase = fill;
	}

	private static void drawGauge(int value, int max, boolean redraw, boolean raised) {
		int y = raised ? 270 : 306;
		// Example: value 50 of max 100 gives 216*50/100-2 = 106. max must be non-zero.
		int fill = (216 * value) / max - 2;
		drawProgressBar(graphics, 120, y, 216, fill, redraw);
	}

	private static void paintFrame() {
		if (!needsRedraw && levelIndex2 != 0) {
			Level.clearBoard();
			flushAll();
			redrawSprites();
			restoreLayers();
		} else {
			setPlayClip();
			drawBuffer();
		}
		if (soundOn && !paused) {
			setPlayClip();
			graphics.setColor(((frameCounter & 1) == 0) ? -16711936 : -1);
			graphics.drawLine(marginLeft + 1, lineY, 240 - marginRight - 1, lineY);
		}
		renderMenu();
		renderPopup();
		Level.stepBoard();
		byte layer = 4;
		// Layers are drawn from 3 down to 0, so layer 0 ends up on top.
		while (layer > 0) {
			sinLookup(--layer);
			drawLayer(layer);
		}
		renderOverlay();
		redrawIfDirty();
		levelIndex2 = gameState;
		// A non-zero levelIndex2 lets the next frame do a partial redraw; pending animations
		// (outside state 3) or frameCount2 force a full one.
		if (Level.pendingAnims > 0 && levelIndex2 != 3) {
			levelIndex2 = 0;
		}
		if (frameCount2 > 0) {
			levelIndex2 = 0;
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
}
