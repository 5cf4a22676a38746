package BLB2;

import javax.microedition.lcdui.Graphics;

/**
 * An animation of one of Game.sprites. Each state plays the sprite's frames once and stops on the
 * last one. Position is fixed point with 8 fraction bits, like Car's.
 */
final class Animation
{
	byte state;
	int flags;
	int paused;
	int x;
	int y;
	int frame;
	short sprite;

	/**
	 * data holds the flags and the first state.
	 */
	Animation(byte type, int x, int y, int[] data, short sprite)
	{
		this.x = x;
		this.y = y;
		flags = data[0];
		state = (byte)data[1];
		this.sprite = sprite;
	}

	/**
	 * Setting the state that is already on keeps it running.
	 */
	final void setState(byte state)
	{
		if (state == this.state)
			return;
		this.state = state;
		frame = 0;
	}

	final boolean isDone()
	{
		// Done on the last frame, so a one-frame sprite is done from the start.
		return frame >= Game.sprites[sprite].frames.length - 1;
	}

	final void update()
	{
		// A nonzero paused holds the current frame.
		if ((paused == 0) && (!isDone()))
			frame++;
	}

	final void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	final void draw(Graphics graphics)
	{
		// Shifting by 8 turns fixed point into pixels, e.g. x 2560 draws at 10.
		Game.sprites[sprite].drawFrame(graphics, frame, x >> 8, y >> 8, flags);
	}
}
