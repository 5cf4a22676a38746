package BUBA;

/**
 * An animated sprite instance from GameCanvas's pool of 60 (activeTasks). Positions are in pixels;
 * targetX2/targetY2/targetX/targetY hold the bounds last painted (left, top, width, height).
 */
final class AnimTask {
	Sprite map;
	// palette used while painting
	byte phase;
	// draw layer 0..3
	byte layer;
	short posX;
	short posY;
	// animation and frame inside it
	byte direction;
	byte subDirection;
	// ticks left in the current frame
	byte speedBonus;
	// 1 play once, 2 loop, 3 hold on the last frame
	byte state;
	// position last painted
	short hp;
	short maxHp;
	short targetX2;
	short targetY2;
	short targetX;
	short targetY;
	// queued follow-up animation and its state
	byte frameIndex;
	byte frameSpeed;
	// event ids: at the end, and on frame flags 0x10 / 0x20
	short timer;
	short cooldown;
	short stamina;
	// 1 dirty rect, 2 redraw board, 4 held, 8 finished, 0x10 remove, 0x20 frame changed, 0x40 visible
	byte flags;
}
