package LNUR;

/**
 * Stands in for the LNUR game, which is missing: the blank screen of ASCR's stand-in, whose soft
 * key ends this demo through its own host.
 */
public final class GameScreen extends ASCR.GameScreen
{
	protected final void keyPressed(int keyCode)
	{
		// Either soft key, -6 or -7, ends the demo.
		if (keyCode == -6 || keyCode == -7)
			EntryScreen.instance.destroy();
	}
}
