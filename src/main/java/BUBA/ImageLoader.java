/*
 * Creates images for the game: loadImage reads a resource under /BUBA through
 * GameScreen.resourcePath, and createBlankImage makes a mutable image of the given size.
 */
package BUBA;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageLoader
{
  public static Image loadImage(String path)
    throws IOException
  {
    return Image.createImage(GameScreen.resourcePath(path));
  }
  
  public static Image createBlankImage(int width, int height) {
    return Image.createImage(width, height);
  }
}
