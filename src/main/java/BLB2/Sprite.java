package BLB2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite of Game.sprites. The art is a blank placeholder: one empty image per frame, of that
 * frame's width and the sprite's height.
 */
final class Sprite
{
	Image[] frames;
	int status;

	Sprite(int[] widths, int height)
	{
		frames = new Image[widths.length];

		for (int index = 0; index < widths.length; index++)
			frames[index] = ImageLoader.createEmpty(widths[index], height);
	}

	/**
	 * 0 is plain; any other status outlines the frames in its colour.
	 */
	final void setStatus(int status)
	{
		this.status = status;
	}

	/**
	 * x is the centre of the frame and y its top, in pixels. The flags mirror the frame, which a
	 * blank frame does not show.
	 */
	final void drawFrame(Graphics graphics, int frame, int x, int y, int flags)
	{
		// The frame must be below frames.length; Animation stops on the last one.
		Image image = frames[frame];

		// The TOP | HCENTER anchor makes x the centre.
		graphics.drawImage(image, x, y, Graphics.TOP | Graphics.HCENTER);

		if (status != 0) {
			// Status 4 outlines in red, any other nonzero status in cyan. drawRect covers w + 1
			// pixels, hence the minus 1.
			graphics.setColor(status == 4 ? 0xFF0000 : 0x00FFFF);
			graphics.drawRect(x - (image.getWidth() >> 1), y, image.getWidth() - 1, image.getHeight() - 1);
		}
	}
}
