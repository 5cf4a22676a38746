/*
 * Thin static wrappers over the MIDP Image.createImage overloads that build an image from a byte
 * range, from an input stream, or as a blank image of a given size.
 */
package ASCR;

import javax.microedition.lcdui.Image;

public final class ImageFactory {

	public static Image createFromBytes(byte[] data, int offset, int length) {
		return Image.createImage(data, offset, length);
	}

	public static Image createFromStream(java.io.InputStream stream) throws java.io.IOException {
		return Image.createImage(stream);
	}

	public static Image createEmpty(int width, int height) {
		return Image.createImage(width, height);
	}
}
