package BUBA;

/**
 * A group of up to 180 cells that move together (GameCanvas.enemyGroups, 5 of them).
 */
final class CellGroup {
	boolean active;
	Level[] cells;
	/**
	 * LevelView.pop disbands the group only while anchor is set and this count is above zero.
	 */
	short cellCount;
	short prevCellCount;
	/**
	 * Level.refresh places every other grouped cell from this cell's position; while it is null,
	 * the cells keep their last place.
	 */
	Level anchor;
	// cells that hang from the top (Level.isAnchored)
	short anchoredCount;
	// cells added since the group was released; addCount drives the walk cycle
	short cellsAdded;
	short addCount;
	short lastAddCount;
	int targetX;
	int targetY;
	int velocityX;
	int velocityY;
	AnimTask animTask;
	int animIndex;
	int fixedY;
	boolean pendingHit;
	boolean pendingMiss;
	int minX;
	int maxX;
	int minY;
	int maxY;
	int rectX;
	int rectY;
	int rectW;
	int rectH;
	// cells of this group popped so far
	int killCount;
	// queue of cells to hand out (kind 1 levels): next cell, ring head and tail
	Level current;
	int next;
	int head;
	int tail;
	boolean marked;
	int mode;
}
