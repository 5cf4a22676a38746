/*
 * Hands the display to one game screen shared through statics, and hands it back to the launcher
 * on destroy. The first show creates the screen, makes it current and starts it on its own thread;
 * later shows make the same screen current and call its show.
 */
package LNUR;

import SellaNia.GloftGLMH;

import javax.microedition.lcdui.Display;

public final class EntryScreen implements SellaNia.Screen
{
	static EntryScreen instance;
	static GameScreen gameScreen = null;
	static Display display = null;

	public static GloftGLMH midlet;

	public EntryScreen(GloftGLMH midlet)
	{
		EntryScreen.midlet = midlet;
		instance = this;
	}

	public final void show()
	{
		if (display == null)
			display = Display.getDisplay(midlet);

		// Only the first show starts a thread, so the game loop never runs twice.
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
	 * The launcher is rebuilt and the MIDlet dropped before the game screen is torn down.
	 */
	public final void destroy()
	{
		GloftGLMH.mode = 2;
		midlet.rebuild();
		midlet = null;
		System.gc();

		// Guarded because destroy can come before any show has created the screen.
		if (gameScreen != null)
			GameScreen.destroy();
	}
}
