package ASCR;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Stands in for the ASCR game, which is missing: a blank canvas whose thread repaints while it is
 * shown, waits while it is hidden and ends on destroy. A soft key ends the demo through its host.
 */
public class GameScreen extends Canvas implements Runnable
{
	/**
	 * destroy notifies through instance, so a GameScreen must exist before destroy is called.
	 */
	static GameScreen instance;
	static volatile boolean paused;
	static volatile boolean running;

	public GameScreen()
	{
		setFullScreenMode(true);
		instance = this;
		paused = false;
		running = true;
	}

	public final void run()
	{
		while (running)
		{
			synchronized (this)
			{
				// Running is checked here too, so destroy can wake a paused thread and let it end
				// instead of waiting again.
				while (paused && running)
				{
					try
					{
						wait();
					}
					catch (InterruptedException e)
					{
					}
				}
			}
			repaint();
			serviceRepaints();
			try
			{
				Thread.sleep(66L);
			}
			catch (Exception e)
			{
			}
		}
	}

	public final synchronized void show()
	{
		paused = false;
		notify();
	}

	public static void hide()
	{
		// The thread pauses at the top of its next loop, after any frame in progress.
		paused = true;
	}

	public static void destroy()
	{
		running = false;
		synchronized (instance)
		{
			instance.notify();
		}
	}

	protected final void paint(Graphics g)
	{
		g.setColor(0x000000);
		g.fillRect(0, 0, getWidth(), getHeight());
	}

	protected void keyPressed(int keyCode)
	{
		if (keyCode == -6 || keyCode == -7)
			ScreenHost.instance.destroy();
	}
}
