package BLB2;

import SellaNia.GloftGLMH;

public final class GameHost implements SellaNia.Screen
{
	public static GameHost instance;
	
	public static Game game;

	public static GloftGLMH glView;

	/**
	 * Each host construction replaces the shared static view, instance and game.
	 */
	public GameHost(GloftGLMH glView)
	{
		this.glView = glView;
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
	 * The game's resources are released only after the host view is rebuilt and dropped.
	 */
	public final void destroy()
	{
		GloftGLMH.mode = 2;
		glView.rebuild();
		glView = null;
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
