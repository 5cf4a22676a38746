package BLB2;

import javax.microedition.lcdui.Graphics;

/**
 * The Graphics that the car being rendered draws into.
 */
final class RenderState
{
	/**
	 * One static field serves every car, so it holds only the Graphics last set.
	 */
	static Graphics graphics;
}
