package BLB2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import emulator.Emulator;

/**
 * BLB2 opened from the launcher as a player does (language, sound on, main menu row 2, carousel,
 * "play demo"), then played: the first thing falls onto the paddle where it starts, which turns
 * the paddle's guns on for five seconds.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest
{
	static Emulator emulator;
	static Class<?> game;

	@BeforeClass
	public static void openDemo()
	{
		emulator = Emulator.start("memory");
		waitState(14);
		press(-5, "state", 0);
		for (int tries = 0; (tries < 10) && (launcher("state") == 0); tries++)
			emulator.key(-6);
		waitState(2);
		press(-2, "menuIndex", 2);
		press(-5, "state", 3);
		press(-5, "state", 9);
		press(-2, "choice", 0);
		emulator.key(-5);
		Emulator.waitFor("BLB2 on screen", 60000, new Emulator.Condition() {
			public boolean holds() { return String.valueOf(emulator.current()).startsWith("BLB2.Game@"); }
		});
		game = emulator.type("BLB2.Game");
	}

	@Test
	public void a_effectRunsAndEndsOnItsTimer()
	{
		Emulator.waitFor("guns on", 30000, new Emulator.Condition() {
			public boolean holds() { return (carField(0, "flags") & 4) != 0; }
		});
		assertTrue((Boolean) Emulator.get(game, "active"));
		Emulator.waitFor("guns off", 30000, new Emulator.Condition() {
			public boolean holds() { return (carField(0, "flags") & 4) == 0; }
		});
		assertTrue((Long) Emulator.get(game, "raceTimer") <= 0);
	}

	@Test
	public void b_paddleMovesAndFollowerFollows()
	{
		int start = carField(0, "x");
		hold(-4);
		int right = carField(0, "x");
		assertTrue(right > start);
		Emulator.sleep(1500);
		assertEquals(right, carField(1, "x"), 256);
		hold(-3);
		assertTrue(carField(0, "x") < right);
	}

	@Test
	public void c_softKeyEndsTheDemo()
	{
		emulator.key(-6);
		Emulator.waitFor("launcher in state 4", 30000, new Emulator.Condition() {
			public boolean holds()
			{
				return launcher("state") == 4;
			}
		});
		assertEquals(2, launcher("menuIndex"));
	}

	static void hold(int key)
	{
		emulator.displayAccess().keyPressed(key);
		Emulator.sleep(1000);
		emulator.displayAccess().keyReleased(key);
		Emulator.sleep(200);
	}

	static int carField(int car, String name)
	{
		return (Integer) Emulator.get(((Object[]) Emulator.get(game, "cars"))[car], name);
	}

	static int launcher(String field)
	{
		Object screen = emulator.current();
		return String.valueOf(screen).startsWith("SellaNia.DemoCanvas@") ? (Integer) Emulator.get(screen, field) : -1;
	}

	static void waitState(final int state)
	{
		Emulator.waitFor("launcher state " + state, 60000, new Emulator.Condition() {
			public boolean holds() { return launcher("state") == state; }
		});
	}

	/** Presses the key until the launcher's field shows the value (a press can fall between frames). */
	static void press(int key, String field, int value)
	{
		for (int tries = 0; (tries < 10) && (launcher(field) != value); tries++) {
			emulator.key(key);
			for (int wait = 0; (wait < 20) && (launcher(field) != value); wait++)
				Emulator.sleep(100);
		}
		assertEquals(field, value, launcher(field));
	}
}
