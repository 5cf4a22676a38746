package BUBA;

import javax.microedition.lcdui.Graphics;

/**
 * The board's steps run by the game every frame (moveCells, placeGroupedCells), its partial
 * redraw, and its release.
 */
final class LevelView {
	// gravity of falling cells, 0.5 pixel per frame per frame in 16.16
	private static final int GRAVITY = 32768;

	/**
	 * Moves the shot and the falling cells, counts down type changes and frees the cells that left.
	 */
	static void moveCells() {
		Level.shotLanded = false;
		Level.scoreChanged = false;
		// Downward, because free moves the last cell into slot i, and that cell was already
		// checked.
		for (int i = Level.cellCount - 1; i >= 0; i--) {
			Level c = Level.cells[i];
			// Only cells both removed and out of play are freed; free queues their boxes for
			// erasing.
			if ((c.flags & 0x20000) != 0 && c.exitState >= 0) {
				Level.free(i);
			}
		}
		int drops = 0;
		int anims = 0;
		for (int i = 0; i < Level.cellCount; i++) {
			Level c = Level.cells[i];
			if (c.exitState >= 0) {
				continue;
			}
			if (c.timeLeft >= 0) {
				c.timeLeft--;
				anims++;
			}
			if ((c.flags & Level.SHOT) != 0) {
				moveShot(c);
			} else if ((c.flags & 0x100000) != 0 && c.groupIndex < 0) {
				fall(c);
				drops++;
			}
		}
		Level.pendingDrops = drops;
		// Falling cells count as animating too, so isAnimating stays true until every drop ends.
		Level.pendingAnims = drops + anims;
	}

	/**
	 * Keeps every grouped cell at its place next to its group's anchor, and notes when one reaches
	 * the line.
	 */
	static void placeGroupedCells() {
		boolean over = false;
		int top = Integer.MAX_VALUE;
		int bottom = Integer.MIN_VALUE;
		for (int i = 0; i < Level.cellCount; i++) {
			Level c = Level.cells[i];
			if (c.groupIndex < 0 || c.exitState >= 0) {
				continue;
			}
			c.refresh();
			// 622592 is 9.5 in 16.16, half a cell
			if (GameCanvas.lineY > 0 && c.posY + 622592 >= GameCanvas.lineY << 16) {
				over = true;
			}
			top = Math.min(top, c.posY);
			bottom = Math.max(bottom, c.posY);
		}
		Level.overflow = over;
		// rows are 19 * 56755 (16.45 pixels in 16.16) apart
		Level.rowSpan = top > bottom ? 0 : (bottom - top) / (19 * 56755) + 1;
		Level.allowMove = !Level.isShotMoving();
	}

	private static void moveShot(Level c) {
		c.type = c.shotType;
		int vx = c.velocityX;
		int vy = c.velocityY;
		// steps of at most 6 pixels, so the shot cannot pass through a cell
		int steps = (Math.max(Math.abs(vx), Math.abs(vy)) >> 16) / 6 + 1;
		for (int s = 0; s < steps; s++) {
			c.posX += c.velocityX / steps;
			c.posY += c.velocityY / steps;
			if (c.posX < Level.leftEdge) {
				// The shot reflects about the wall, e.g. 2 px past it ends 2 px inside.
				c.posX = (Level.leftEdge << 1) - c.posX;
				c.velocityX = -c.velocityX;
			} else if (c.posX > Level.rightEdge) {
				c.posX = (Level.rightEdge << 1) - c.posX;
				c.velocityX = -c.velocityX;
			}
			c.updateBounds();
			if (c.posY < GameCanvas.itemCounts[0] << 16 || c.posY > 340 << 16) {
				// out of the playfield without touching a cell
				Level.pop(c, 0, false);
				return;
			}
			GameCanvas.onTouchTarget(c);
			GameCanvas.checkEnemyHits(c);
			// The hit checks may have taken the shot out of play.
			if (c.exitState >= 0) {
				return;
			}
			Level hit = null;
			// The nearest cell closer than 17 px counts as touched.
			int nearest = 17 << 16;
			for (int i = 0; i < Level.cellCount; i++) {
				Level o = Level.cells[i];
				int d;
				if (o != c && o.onBoard() && (d = Level.distance(c, o)) < nearest) {
					nearest = d;
					hit = o;
				}
			}
			if (hit != null) {
				land(c, hit);
				return;
			}
		}
	}

	/**
	 * Attaches the shot next to the cell it touched, on the free side nearest to it, then pops.
	 */
	private static void land(Level c, Level hit) {
		int side = -1;
		int nearest = Integer.MAX_VALUE;
		for (int s = 0; s < 6; s++) {
			if (hit.neighbors[s] != null) {
				continue;
			}
			int dx = Level.xOffset(s);
			int dy = Level.yOffset(s);
			int d = Level.distanceTo(c.posX, c.posY, hit.posX + Level.gridOffsetX(dx, dy),
					hit.posY + Level.gridOffsetY(dy));
			if (d < nearest) {
				nearest = d;
				side = s;
			}
		}
		// With all six sides taken, the shot pops instead.
		if (side < 0) {
			Level.pop(c, 0, false);
			return;
		}
		c.flags &= ~Level.SHOT;
		c.velocityX = 0;
		c.velocityY = 0;
		GameCanvas.addNearCell(c, hit, side);
		Level.shotLanded = true;
		Level.shotCount++;
		pop(c);
	}

	/**
	 * Pops the cells of the shot's type linked to it when they are three or more, then drops the
	 * cells of the group no longer linked to its anchor.
	 */
	private static void pop(Level c) {
		// The loop below takes every cell with the visited bit, so old marks are cleared before
		// countLinked.
		Level.clearTracked();
		int n = GameCanvas.countLinked(c, 1);
		if (n < 3) {
			Level.streakCount = 0;
			return;
		}
		// gi is read before the pops, which take the shot out of its group.
		int gi = c.groupIndex;
		Level[] popped = new Level[n];
		int k = 0;
		// Counted before the pop, so dropCount holds only the cells this pop sets falling.
		int fallingBefore = countFalling();
		Level.minX = Integer.MAX_VALUE;
		Level.minY = Integer.MAX_VALUE;
		Level.maxX = Integer.MIN_VALUE;
		Level.maxY = Integer.MIN_VALUE;
		for (int i = 0; i < Level.cellCount && k < n; i++) {
			Level o = Level.cells[i];
			if ((o.flags & 0x10000) != 0) {
				o.flags |= 0x20000;
				popped[k++] = o;
				Level.minX = Math.min(Level.minX, o.posX >> 16);
				Level.maxX = Math.max(Level.maxX, o.posX >> 16);
				Level.minY = Math.min(Level.minY, o.posY >> 16);
				Level.maxY = Math.max(Level.maxY, o.posY >> 16);
			}
		}
		CellGroup g = GameCanvas.enemyGroups[gi];
		g.killCount += k;
		for (int i = 0; i < k; i++) {
			Level.pop(popped[i], 0, false);
		}
		if (g.anchor != null && g.cellCount > 0) {
			GameCanvas.disbandGroup(gi);
		}
		Level.hitCount = k;
		Level.dropCount = countFalling() - fallingBefore;
		Level.streakCount++;
		Level.scoreChanged = true;
		GameCanvas.addEvent(33);
	}

	private static int countFalling() {
		int n = 0;
		for (int i = 0; i < Level.cellCount; i++) {
			Level c = Level.cells[i];
			if ((c.flags & 0x100000) != 0 && c.exitState < 0) {
				n++;
			}
		}
		return n;
	}

	private static void fall(Level c) {
		// Starting at rest, the cell moves 0.5, 1, 1.5 px in successive frames.
		c.velocityY += GRAVITY;
		c.posX += c.velocityX;
		c.posY += c.velocityY;
		c.updateBounds();
		if (GameCanvas.levelKind == 1) {
			GameCanvas.checkHeroHit(c);
		}
		// Below 340 px, past the 320 px screen, the cell leaves play; the next moveCells frees it.
		if (c.posY > 340 << 16) {
			c.flags |= 0x20000;
			c.exitState = 0;
		}
	}

	/**
	 * Draws again the cells inside a rectangle (pixels) whose background was just restored.
	 */
	static void redrawArea(int x, int y, int w, int h) {
		Graphics g = GameCanvas.graphics;
		for (int i = 0; i < Level.cellCount; i++) {
			Level c = Level.cells[i];
			// The box is widened by 2 px on each side.
			if (c.exitState < 0 && c.intersects(x - 2, y - 2, w + 4, h + 4)) {
				c.paint(g);
			}
		}
	}

	/**
	 * Frees the board and the cell sprite; the other sprites of Level stay for the result screens.
	 */
	static void release() {
		Level.clear();
		Level.cellSprite = null;
	}
}
