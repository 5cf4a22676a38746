package BUBA;

import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;

/**
 * One bubble cell, and the board: a pool of cells, the shot, the hex grid and the cells' states.
 * Cells of a board belong to the groups of GameCanvas.enemyGroups (grid position relative to the
 * group's anchor, six neighbour links); a fired shot attaches to the cell it touches, three or
 * more linked cells of one type pop, and cells no longer linked to their anchor fall off.
 * Positions are centres in 16.16 fixed point. The per-frame steps are in LevelView.
 *
 * Board body of level kinds 0 and 3 (read by load, big-endian):
 * <pre>
 * s8 mode, s8 defaultType (-1: random), u8 groupCount,
 * per group: s8 group, s16 anchorX, s16 anchorY (pixels), u8 cellCount,
 *   per cell: s8 column, s8 row, u8 type, s32 flags   (the first cell, at 0,0, is the anchor)
 * </pre>
 * Cells are drawn with sprite 161, animation = type (first frame) in a 22x22 box around the centre;
 * the class also loads sprites 162 (shooter reload), 163 (pop), 171 (banner), 178 (intro) and
 * 181 (row marker).
 *
 * flags: bits 0-5 link to the neighbour in that direction (matching does not pass a link),
 * 0x100 hangs from the top, 0x1000 shot in flight, 0x8000 group anchor, 0x10000 visited,
 * 0x20000 removed, 0x100000 falling, 0x400000 hit, 0x800000 spawned.
 */
final class Level {
	static final int SHOT = 0x1000;
	// Hex grid directions: right, up right, up left, left, down left, down right.
	private static final int[] DX = {1, 0, -1, -1, 0, 1};
	private static final int[] DY = {0, 1, 1, 0, -1, -1};
	// the slot on the neighbour that points back
	static int[] neighborDirs = {3, 4, 5, 0, 1, 2};

	/**
	 * cells[0..cellCount) are in use. The objects beyond are kept for reuse, and free reorders the
	 * array.
	 */
	static Level[] cells = new Level[300];
	static int cellCount;
	static Level lastShot;
	// walls for cell centres, 16.16
	static int leftEdge;
	static int rightEdge;
	// the whole board must be drawn again
	static boolean boardChanged;
	static int mode;
	static int defaultType = -1;
	// level flags (setFlags)
	static boolean frozen;
	static boolean pausedFlag;
	// no shot in flight
	static boolean allowMove = true;
	static boolean shotFired;
	static boolean shotLanded;
	static int shotCount;
	// set by the game
	static boolean touched;
	static boolean enemyHit;
	static boolean heroHit;
	// the last pop: cells popped, their bounds in pixels, cells it dropped, popping shots in a row
	static int hitCount;
	static int minX;
	static int maxX;
	static int minY;
	static int maxY;
	static int dropCount;
	static int streakCount;
	static boolean scoreChanged;
	// cells falling, and cells falling or changing type
	static int pendingDrops;
	static int pendingAnims;
	// a grouped cell reached the line
	static boolean overflow;
	static int rowSpan;

	static Sprite cellSprite;
	static Sprite reloadSprite;
	static Sprite popSprite;
	static Sprite bannerAnimation;
	static Sprite introAnimation;
	static Sprite rowMarker;

	// boxes (left, top) of freed cells still on screen, erased by clearBoard
	private static int[] erased = new int[64];
	private static int erasedCount;
	private static boolean partialDraw;

	int posX;
	int posY;
	int flags;
	int type;
	byte groupIndex;
	byte column;
	byte row;
	Level[] neighbors = new Level[6];
	// drift when the cell leaves its group, 16.16 per frame
	int offsetX;
	int offsetY;
	int order;
	// frames left showing previousType (setDelay); -1 when none
	int timeLeft;
	int previousType;
	int velocityX;
	int velocityY;
	int shotType;
	// -1 while the cell is in play, 0 once it has popped or fallen off
	int exitState;
	int screenX;
	private boolean drawn;
	private int drawnX;
	private int drawnY;
	private int drawnType;

	static Level obtain() {
		// With all 300 in use there is no cell to hand out.
		if (cellCount == cells.length) {
			return null;
		}
		Level c = cells[cellCount];
		if (c == null) {
			// Cells are created on first use and never dropped.
			c = cells[cellCount] = new Level();
		}
		cellCount++;
		c.posX = 0;
		c.posY = 0;
		c.flags = 0;
		c.type = 0;
		c.groupIndex = -1;
		c.column = 0;
		c.row = 0;
		for (int i = 0; i < 6; i++) {
			c.neighbors[i] = null;
		}
		c.offsetX = 0;
		c.offsetY = 0;
		c.order = 0;
		c.timeLeft = -1;
		c.previousType = 0;
		c.velocityX = 0;
		c.velocityY = 0;
		c.shotType = 0;
		c.exitState = -1;
		c.screenX = 0;
		c.drawn = false;
		return c;
	}

	/**
	 * A new shot, or null when the pool is full; the game sets its position, speed and shotType.
	 */
	static Level takeBall() {
		Level c = obtain();
		if (c != null) {
			c.flags |= SHOT;
			lastShot = c;
			shotFired = true;
			shotLanded = false;
		}
		return c;
	}

	static void free(int i) {
		Level c = cells[i];
		if (c.drawn) {
			// erased holds 32 boxes as x, y pairs. Past that, the whole board is redrawn instead.
			if (erasedCount < erased.length / 2) {
				erased[erasedCount * 2] = c.drawnX;
				erased[erasedCount * 2 + 1] = c.drawnY;
				erasedCount++;
			} else {
				boardChanged = true;
			}
		}
		// This keeps isShotMoving from reading a freed cell.
		if (c == lastShot) {
			lastShot = null;
		}
		// The last cell in use moves into slot i, so a loop that frees cells must run downward.
		cellCount--;
		cells[i] = cells[cellCount];
		cells[cellCount] = c;
	}

	static void clear() {
		cellCount = 0;
		lastShot = null;
		shotFired = false;
		shotLanded = false;
		shotCount = 0;
		allowMove = true;
		touched = false;
		enemyHit = false;
		heroHit = false;
		hitCount = 0;
		dropCount = 0;
		streakCount = 0;
		scoreChanged = false;
		pendingDrops = 0;
		pendingAnims = 0;
		overflow = false;
		frozen = false;
		pausedFlag = false;
		mode = 0;
		defaultType = -1;
		erasedCount = 0;
		// The pool objects stay; only the counts reset. boardChanged forces a full redraw.
		boardChanged = true;
	}

	static void load(DataInputStream in) throws IOException {
		mode = in.readByte();
		defaultType = in.readByte();
		// Counts are unsigned bytes, 0..255.
		int groups = in.readUnsignedByte();
		while (groups-- > 0) {
			int group = in.readByte();
			int anchorX = in.readShort();
			int anchorY = in.readShort();
			int count = in.readUnsignedByte();
			while (count-- > 0) {
				Level c = obtain();
				int gx = in.readByte();
				int gy = in.readByte();
				c.type = in.readUnsignedByte();
				int cellFlags = in.readInt();
				// The anchor takes its position from the group header; the other cells are placed
				// from it by refresh.
				if (gx == 0 && gy == 0) {
					c.flags |= 0x8000;
					c.setPosition(anchorX, anchorY);
				}
				GameCanvas.addCell(c, group, gx, gy);
				c.flags |= cellFlags;
				// activate clears the removed and falling bits, even if the file set them.
				c.activate();
			}
		}
		boardChanged = true;
	}

	static void setFlags(boolean frozenFlag, boolean paused) {
		frozen = frozenFlag;
		pausedFlag = paused;
	}

	/**
	 * Readies a loaded board for play: its sprites, walls and counters.
	 */
	static void prepare() {
		// These sprites load once and are kept across boards. release drops only cellSprite, so it
		// is checked on its own.
		if (cellSprite == null) {
			cellSprite = GameCanvas.getImage(161);
		}
		if (reloadSprite == null) {
			reloadSprite = GameCanvas.getImage(162);
			popSprite = GameCanvas.getImage(163);
			bannerAnimation = GameCanvas.getImage(171);
			introAnimation = GameCanvas.getImage(178);
			rowMarker = GameCanvas.getImage(181);
		}
		// 622592 is 9.5 in 16.16, half a cell
		leftEdge = (GameCanvas.itemCounts[4] << 16) + 622592;
		// The shift takes the whole difference, e.g. itemCounts[5] = 8 gives 232 px, then less
		// 9.5.
		rightEdge = (240 - GameCanvas.itemCounts[5] << 16) - 622592;
		shotCount = 0;
		streakCount = 0;
		for (int i = 0; i < cellCount; i++) {
			cells[i].refresh();
		}
		boardChanged = true;
	}

	static void clearTracked() {
		for (int i = 0; i < cellCount; i++) {
			cells[i].flags &= ~0x10000;
		}
	}

	static int xOffset(int dir) {
		return DX[dir];
	}

	static int yOffset(int dir) {
		return DY[dir];
	}

	/**
	 * The direction of grid offset dx, dy, or -1 when it is not a neighbour.
	 */
	static int neighborSlot(int dx, int dy) {
		for (int i = 0; i < 6; i++) {
			if (DX[i] == dx && DY[i] == dy) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Floor integer square root by bit pairs, e.g. 10 gives 3; v must not be negative.
	 */
	private static int sqrt(long v) {
		long r = 0;
		long bit = 1L << 62;
		while (bit > v) {
			bit >>= 2;
		}
		while (bit != 0) {
			if (v >= r + bit) {
				v -= r + bit;
				r = (r >> 1) + bit;
			} else {
				r >>= 1;
			}
			bit >>= 2;
		}
		return (int) r;
	}

	/**
	 * Distance between two points in 16.16.
	 */
	static int distanceTo(int x1, int y1, int x2, int y2) {
		// Shifting first keeps the squares within a long. dx and dy carry 8 fraction bits, their
		// root 8, and << 8 restores 16.16. For example, 3 px and 4 px give 5 << 16.
		long dx = x2 - x1 >> 8;
		long dy = y2 - y1 >> 8;
		return sqrt(dx * dx + dy * dy) << 8;
	}

	static int distance(Level a, Level b) {
		return distanceTo(a.posX, a.posY, b.posX, b.posY);
	}

	boolean onBoard() {
		// 0x120000 is the removed and falling bits.
		return groupIndex >= 0 && exitState < 0 && (flags & 0x120000) == 0;
	}

	/**
	 * Bit t is set when a cell of type t (below 32) is on the board.
	 */
	static int availableBits() {
		int bits = 0;
		for (int i = 0; i < cellCount; i++) {
			Level c = cells[i];
			// Types of 32 and above are left out, since 1 << type would wrap.
			if (c.onBoard() && c.type < 32) {
				bits |= 1 << c.type;
			}
		}
		return bits;
	}

	/**
	 * True when the point (16.16) is above the playfield or within a cell of a board cell.
	 */
	static boolean isBlocked(int x, int y) {
		if (y < GameCanvas.itemCounts[0] << 16) {
			return true;
		}
		// 19 px is one cell spacing.
		return boardCellNear(x, y, 19 << 16);
	}

	private static boolean boardCellNear(int x, int y, int range) {
		for (int i = 0; i < cellCount; i++) {
			Level c = cells[i];
			if (c.onBoard() && distanceTo(x, y, c.posX, c.posY) < range) {
				return true;
			}
		}
		return false;
	}

	static boolean isShotMoving() {
		return lastShot != null && (lastShot.flags & SHOT) != 0;
	}

	static boolean isAnimating() {
		return pendingAnims > 0;
	}

	static boolean isOver() {
		return overflow;
	}

	/**
	 * True when no cell of a colour (type below 32) is left on the board.
	 */
	static boolean isDone() {
		return availableBits() == 0;
	}

	/**
	 * Ends the current shot: one still in flight pops, and the shot flags are cleared.
	 */
	static void nextShot() {
		if (isShotMoving()) {
			// A shot still in flight pops without the pop animation.
			pop(lastShot, 0, true);
		}
		shotFired = false;
		shotLanded = false;
	}

	/**
	 * Takes a cell out of play: with lift 0, or when it is marked removed, it pops where it is
	 * (quietly: without the pop animation); otherwise it falls off, thrown up by lift pixels per
	 * frame and drifting by its offsets.
	 */
	static void pop(Level c, int lift, boolean quiet) {
		// A cell already out is left alone, so popping it again does nothing.
		if (c.exitState >= 0) {
			return;
		}
		boolean burst = lift == 0 || (c.flags & 0x20000) != 0;
		if (c.groupIndex >= 0) {
			// removeCell leaves the group and comes back here
			if (burst) {
				// The nested call works out burst again from lift and this flag, so the flag
				// carries the choice through removeCell.
				c.flags |= 0x20000;
			}
			GameCanvas.removeCell(c);
			return;
		}
		for (int i = 0; i < 6; i++) {
			Level n = c.neighbors[i];
			// The back link is cleared only if it still points to this cell.
			if (n != null && n.neighbors[neighborDirs[i]] == c) {
				n.neighbors[neighborDirs[i]] = null;
			}
			c.neighbors[i] = null;
		}
		c.flags &= ~SHOT;
		if (burst) {
			c.flags = c.flags & ~0x100000 | 0x20000;
			c.exitState = 0;
			if (!quiet) {
				GameCanvas.createUnit(popSprite, 0, c.posX >> 16, c.posY >> 16, 3, 0, 1, true, true, -1, -1, 0);
			}
		} else {
			c.flags |= 0x100000;
			// groupIndex -2 takes the cell out of every group; moveCells makes falling cells with
			// a negative groupIndex fall.
			c.groupIndex = -2;
			c.velocityX = c.offsetX;
			// Up is negative y, e.g. lift 3 starts the cell at 3 px a frame upward, plus its
			// offset.
			c.velocityY = c.offsetY - (lift << 16);
		}
	}

	boolean isAnchored() {
		return (flags & 0x100) != 0;
	}

	boolean isLinked(int dir) {
		return (flags & 1 << dir) != 0;
	}

	/**
	 * True when a cell could be added next to this one in direction side: the place is free and,
	 * unless anywhere, between the walls.
	 */
	boolean canAttach(int side, boolean anywhere) {
		int x = posX + gridOffsetX(DX[side], DY[side]);
		int y = posY + gridOffsetY(DY[side]);
		if (!anywhere && (x < leftEdge || x > rightEdge)) {
			return false;
		}
		// 15 px is under the 19 px spacing, so cells one grid step away do not block the place.
		return !boardCellNear(x, y, 15 << 16);
	}

	/**
	 * Offset in 16.16 of grid position dx, dy: 19 pixels a column, rows shifted half a cell and
	 * 19 * 0.866 (56755 in 16.16) pixels apart, upward.
	 */
	static int gridOffsetX(int dx, int dy) {
		// For example, dx 1, dy 0 gives 19 px, and dx 0, dy 1 gives 9.5 px (622592); the division
		// truncates toward zero.
		return (((dx << 1) + dy) * 19 << 16) / 2;
	}

	static int gridOffsetY(int dy) {
		// Negative because rows count upward, e.g. dy 1 gives -1078345 (about -16.45 px).
		return -dy * 19 * 56755;
	}

	/**
	 * Places a grouped cell at its grid position from the group's anchor.
	 */
	void refresh() {
		// The anchor keeps its own position.
		if (groupIndex >= 0 && (flags & 0x8000) == 0) {
			Level a = GameCanvas.enemyGroups[groupIndex].anchor;
			if (a != null) {
				posX = a.posX + gridOffsetX(column, row);
				posY = a.posY + gridOffsetY(row);
			}
		}
		updateBounds();
	}

	void updateBounds() {
		screenX = posX >> 16;
	}

	void reset() {
		velocityX = 0;
		velocityY = 0;
		timeLeft = -1;
		// This clears the visited and hit bits only.
		flags &= ~0x410000;
	}

	/**
	 * Puts the cell in play (again).
	 */
	void activate() {
		flags &= ~0x120000;
		exitState = -1;
		updateBounds();
	}

	/**
	 * Shows previousType for the next frames, then type again.
	 */
	void setDelay(int frames) {
		timeLeft = frames;
	}

	void setPosition(int x, int y) {
		posX = x << 16;
		posY = y << 16;
		updateBounds();
	}

	/**
	 * True when the cell's box (19 pixels wide) overlaps the rectangle, in pixels.
	 */
	boolean intersects(int x, int y, int w, int h) {
		int cx = posX >> 16;
		int cy = posY >> 16;
		// The box spans the centre -9..+9 inclusive, 19 px.
		return cx + 9 >= x && cx - 9 < x + w && cy + 9 >= y && cy - 9 < y + h;
	}

	// ---- drawing ----

	/**
	 * Erases the boxes of the cells that moved, changed or left since they were drawn (all of the
	 * playfield when the board changed), before drawCells draws them again.
	 */
	static void clearBoard() {
		Graphics g = GameCanvas.graphics;
		// drawCells reads this, so both must run in this order each frame.
		partialDraw = !boardChanged;
		if (boardChanged) {
			restore(g, 0, 25, 240, 295);
		} else {
			for (int i = 0; i < erasedCount; i++) {
				// The 22x22 boxes match draw's origin at the centre minus 11.
				restore(g, erased[i * 2], erased[i * 2 + 1], 22, 22);
			}
			for (int i = 0; i < cellCount; i++) {
				Level c = cells[i];
				if (c.drawn && c.changed()) {
					restore(g, c.drawnX, c.drawnY, 22, 22);
				}
			}
		}
		erasedCount = 0;
		// restore leaves the clip on its last box, so the play clip is set back.
		GameCanvas.setPlayClip();
	}

	private static void restore(Graphics g, int x, int y, int w, int h) {
		if (GameCanvas.backgroundImage != null) {
			// Drawing the whole background under a clip restores just that box. Without a
			// background image nothing is erased.
			g.setClip(x, y, w, h);
			g.drawImage(GameCanvas.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	private int shownType() {
		return timeLeft >= 0 ? previousType : type;
	}

	private boolean changed() {
		// A cell that left counts as changed, so clearBoard erases its box.
		return exitState >= 0 || (posX >> 16) - 11 != drawnX || (posY >> 16) - 11 != drawnY || shownType() != drawnType;
	}

	/**
	 * Draws the cells: after clearBoard only those that changed, otherwise all of them.
	 */
	static void drawCells() {
		Graphics g = GameCanvas.graphics;
		for (int i = 0; i < cellCount; i++) {
			Level c = cells[i];
			if (!partialDraw || !c.drawn || c.changed()) {
				c.draw(g);
			}
		}
		partialDraw = false;
		boardChanged = false;
		erasedCount = 0;
	}

	void draw(Graphics g) {
		// A cell that left was erased by clearBoard; marking it undrawn keeps free from queuing
		// its box again.
		drawn = false;
		if (exitState >= 0) {
			return;
		}
		paint(g);
		drawn = true;
		drawnX = (posX >> 16) - 11;
		drawnY = (posY >> 16) - 11;
		drawnType = shownType();
	}

	void paint(Graphics g) {
		int t = shownType();
		// Types beyond the sprite's animations are not drawn.
		if (cellSprite != null && t < cellSprite.frameOffsets.length - 1) {
			cellSprite.paint(g, t, 0, posX >> 16, posY >> 16, 0, 0, 0);
		}
	}
}
