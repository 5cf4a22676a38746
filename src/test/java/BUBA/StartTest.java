package BUBA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.util.MIDletSystemProperties;

import emulator.Emulator;
import emulator.Launcher;

/**
 * BUBA opened from the launcher (sound on) on a handset with an accelerometer: boot screens to the
 * main menu, each menu entry and back, a pause of the MIDlet, and leaving from the menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest
{
	static Emulator emu;
	static Class<?> game;
	/**
	 * Static, so the screens seen during boot stay recorded for later tests.
	 */
	static final List<Integer> seen = new ArrayList<Integer>();

	@BeforeClass
	public static void openDemo()
	{
		emu = Launcher.toMainMenu("memory");
		// Set before the demo opens. Without this property no accelerometer is connected (see
		// SoundTest).
		MIDletSystemProperties.setProperty("microedition.sensor.version", "1.0");
		Launcher.openDemo(emu, 1, "BUBA");
		game = emu.type("BUBA.GameCanvas");
	}

	@Test
	public void a_bootScreensToMainMenu()
	{
		Emulator.waitFor("sound question", Launcher.WAIT, new Emulator.Condition() {
			public boolean holds()
			{
				int top = top();
				// Records only changes of the top screen.
				if (seen.isEmpty() || seen.get(seen.size() - 1) != top) {
					seen.add(top);
				}
				return top == 2;
			}
		});
		// waitFor may return before screen 2 is set up. waitTop also waits for its first update,
		// so the next key counts.
		waitTop(2);
		assertTrue("logo before the question: " + seen, seen.contains(1));
		assertEquals(Boolean.TRUE, Emulator.get(emu.type("BUBA.SoundServer"), "enabled"));
		emu.key(-5);
		waitTop(43);
		emu.key(-5);
		waitTop(10);
		// the title background, and the selected row drawn in the highlight colour
		Launcher.waitPixel(emu, "title background", 4, 4, 0x1c3f7a);
		assertTrue("highlighted row", hasColour(164, 0xffe040));
	}

	@Test
	public void b_menuEntriesOpenAndGoBack()
	{
		// main menu rows: 0 play (33), 1 options (18), 2 how to play (28), 3 exit question (41, over 26)
		choose(2, 28);
		back(10);
		choose(3, 26);
		emu.key(-5);
		waitTop(10);
		// options rows 2-4: controls (19), colours (20), achievements (38); the cursor comes back on the row last chosen
		// back from the exit question the cursor is still on its row; the list wraps
		choose(2, 18);
		choose(2, 19);
		back(18);
		choose(1, 20);
		back(18);
		choose(1, 38);
		back(18);
		back(10);
		// play: the world map (its screen and data are the play side's)
		choose(0, 33);
		back(10);
	}

	@Test
	public void c_pauseAndResume() throws Exception
	{
		emu.access().pauseApp();
		assertEquals(Boolean.TRUE, Emulator.get(game, "running"));
		Emulator.sleep(300);
		int frames = frames();
		Emulator.sleep(1000);
		// No frame is drawn while the MIDlet is paused.
		assertEquals("frames while paused", frames, frames());
		emu.access().startApp();
		Emulator.waitFor("frames after resume", Launcher.WAIT, new Emulator.Condition() {
			// More than five new frames, so drawing has truly resumed rather than a single stray
			// frame.
			public boolean holds() { return frames() > frames + 5; }
		});
		assertFalse((Boolean) Emulator.get(game, "running"));
		waitTop(10);
		String log = (String) Emulator.get(game, "eventLog");
		assertTrue("one show for the resume: " + log, log.endsWith("hs"));
	}

	/**
	 * Sound slots. After every sound stopped (here the menu music, which has no end on this host), a
	 * chunk that is no sound (182, a text table) fails to load and the next sound still starts. Four
	 * more sounds, each over before the next, fill the slots round: the last takes the first one's
	 * slot and closes its player.
	 */
	@Test
	public void c_soundSlotsAfterStopAndWhenReused()
	{
		Class<?> sound = emu.type("BUBA.SoundServer");
		Emulator.call(sound, "stopAll");
		Emulator.call(sound, "play", 182, 1);
		Emulator.sleep(10);
		Emulator.call(sound, "play", 184, 1);
		Object[] players = (Object[]) Emulator.get(sound, "players");
		// The player of sound 184. Its slot is the one the last sound takes.
		Object first = players[(Integer) Emulator.get(sound, "activeIndex")];
		assertEquals(184, Emulator.get(sound, "lastResource"));
		// Sounds 185 to 188. The active player is stopped before each one, so every sound is over
		// before the next starts.
		for (int id = 185; id < 189; id++) {
			Emulator.call(players[(Integer) Emulator.get(sound, "activeIndex")], "stop");
			Emulator.sleep(10);
			Emulator.call(sound, "play", id, 1);
			assertEquals(id, Emulator.get(sound, "lastResource"));
		}
		// Player.CLOSED
		assertEquals(0, Emulator.call(first, "getState"));
	}

	@Test
	public void d_exitFromMenuBackToLauncher()
	{
		Object midlet = emu.midlet();
		choose(3, 26);
		// The exit question starts on "no" (in b_menuEntriesOpenAndGoBack -5 alone goes back to
		// the menu), so the cursor moves to "yes" first.
		emu.key(-1);
		emu.key(-5);
		Launcher.waitState(emu, 4);
		// The launcher's cursor is back on demo 1, the one that was opened.
		assertEquals(Integer.valueOf(1), Launcher.field(emu, "menuIndex"));
		assertEquals(null, Emulator.get(game, "gameThread"));
		// The launcher's MIDlet instance is unchanged: leaving BUBA did not start a new one.
		assertTrue(midlet == emu.midlet());
	}

	static int frames()
	{
		return (Integer) Emulator.get(game, "frameCounter");
	}

	static void choose(int down, int screen)
	{
		for (int i = 0; i < down; i++) {
			emu.key(-2);
		}
		emu.key(-5);
		waitTop(screen);
	}

	static void back(int screen)
	{
		emu.key(-7);
		waitTop(screen);
	}

	static int top()
	{
		int[] stack = (int[]) Emulator.get(game, "screenStack");
		int index = (Integer) Emulator.get(game, "screenTop");
		// Masks off the set-up bit. For example, 0x8000000A gives 10. An empty stack (index -1)
		// gives -1.
		return index < 0 ? -1 : stack[index] & 0x7fffffff;
	}

	/** Waits until the screen is on top and set up (its first update has run, keys count from then). */
	static void waitTop(final int screen)
	{
		Emulator.waitFor("screen " + screen, Launcher.WAIT, new Emulator.Condition() {
			public boolean holds()
			{
				int[] stack = (int[]) Emulator.get(game, "screenStack");
				int index = (Integer) Emulator.get(game, "screenTop");
				// Only the entry with the set-up bit counts, not a screen just pushed.
				return index >= 0 && stack[index] == (screen | 0x80000000);
			}
		});
	}

	static boolean hasColour(int y, int rgb)
	{
		// Scans all 240 pixels of the row.
		for (int x = 0; x < 240; x++) {
			if ((emu.frame.getRGB(x, y) & 0xffffff) == rgb) {
				return true;
			}
		}
		return false;
	}
}
