package BUBA;

/**
 * An animated sprite instance from GameCanvas's pool of 60 (activeTasks). Positions are in pixels;
 * drawnLeft/drawnTop/drawnWidth/drawnHeight hold the bounds last painted.
 */
final class AnimTask {
	Sprite sprite;
	byte palette;
	// draw layer 0..3
	byte layer;
	/**
	 * As shorts, positions outside -32768..32767 wrap.
	 */
	short posX;
	short posY;
	// animation, and frame inside it
	byte anim;
	byte aframe;
	byte frameTicks;
	// 1 play once, 2 loop, 3 hold on the last frame
	byte state;
	short drawnX;
	short drawnY;
	short drawnLeft;
	short drawnTop;
	short drawnWidth;
	short drawnHeight;
	// queued follow-up animation and its state
	byte nextAnim;
	byte nextState;
	// event ids: at the end, and on frame flags 0x10 / 0x20
	short endEvent;
	short frameEventA;
	short frameEventB;
	// 1 dirty rect, 2 redraw board, 4 held, 8 finished, 0x10 remove, 0x20 frame changed, 0x40 visible
	byte flags;
}
