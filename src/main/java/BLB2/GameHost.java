package BLB2;

import SellaNia.GloftGLMH;

public final class GameHost implements SellaNia.Screen
{
	public static GameHost instance;
	
	public static Game game;

	public static GloftGLMH midlet;

	/**
	 * Each host construction replaces the shared static MIDlet, instance and game.
	 */
	public GameHost(GloftGLMH midlet)
	{
		GameHost.midlet = midlet;
		instance = this;
		game = new Game();
	}

	public final void show()
	{
		game.resume();
	}

	public final void hide()
	{
		game.pause();
	}

	/**
	 * The game's resources are released only after the launcher is rebuilt and the MIDlet dropped.
	 */
	public final void destroy()
	{
		GloftGLMH.mode = 2;
		midlet.rebuild();
		midlet = null;
		System.gc();

		Game.releaseAll();
	}

	public static String resourcePath(String name)
	{
		if (name.indexOf("/") == 0)
			return "/BLB2"+name;
		return "/BLB2/"+name;
	}
}
