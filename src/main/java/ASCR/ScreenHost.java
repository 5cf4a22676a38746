package ASCR;

import SellaNia.GloftGLMH;

import javax.microedition.lcdui.Display;

public final class ScreenHost implements SellaNia.Screen
{
	static ScreenHost instance;
	static GameScreen gameScreen = null;
	static Display display = null;

	public static GloftGLMH midlet;

	public ScreenHost(GloftGLMH midlet)
	{
		ScreenHost.midlet = midlet;
		instance = this;
	}

	/**
	 * The first call creates the screen and starts its thread once; later calls only bring the
	 * existing screen back and resume it.
	 */
	public final void show()
	{
		if (display == null)
			display = Display.getDisplay(midlet);

		if (gameScreen == null)
		{
			gameScreen = new GameScreen();
			display.setCurrent(gameScreen);
			new Thread(gameScreen).start();
		}
		else
		{
			display.setCurrent(gameScreen);
			gameScreen.show();
		}
	}

	public final void hide()
	{
		GameScreen.hide();
	}

	/**
	 * The launcher is rebuilt and the MIDlet dropped before the game screen is torn down; the screen is only
	 * destroyed if it was ever created.
	 */
	public final void destroy()
	{
		GloftGLMH.mode = 2;
		midlet.rebuild();
		midlet = null;
		System.gc();

		if (gameScreen != null)
			GameScreen.destroy();
	}

	/**
	 * Prefixes the package resource folder, adding a separator only when the name lacks a leading
	 * slash.
	 */
	public static String resourcePath(String name)
	{
		if (name.indexOf("/") == 0)
			return "/ASCR"+name;
		return "/ASCR/"+name;
	}
}
