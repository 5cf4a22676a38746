/*
 * Static helpers that create MIDP images from a resource path resolved under the game's folder,
 * from a byte range, or as blank images.
 */
package BLB2;

import javax.microedition.lcdui.Image;

public final class ImageLoader
{
	public static Image loadFromResource(String path) throws java.io.IOException
	{
		return Image.createImage(GameHost.resourcePath(path));
	}

	public static Image createFromBytes(byte[] data, int offset, int length)
	{
		return Image.createImage(data, offset, length);
	}

	public static Image createEmpty(int width, int height)
	{
		return Image.createImage(width, height);
	}
}
