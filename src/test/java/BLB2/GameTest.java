package BLB2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import emulator.Emulator;
import emulator.Launcher;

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
		emulator = Launcher.toMainMenu("memory");
		Launcher.openDemo(emulator, 2, "BLB2");
		game = emulator.type("BLB2.Game");
	}

	@Test
	public void a_effectRunsAndEndsOnItsTimer()
	{
		Emulator.waitFor("guns on", 30000, new Emulator.Condition() {
			// Bit 4 of the paddle's flags is the guns effect.
			public boolean holds() { return (carField(0, "flags") & 4) != 0; }
		});
		assertTrue((Boolean) Emulator.get(game, "active"));
		Emulator.waitFor("guns off", 30000, new Emulator.Condition() {
			public boolean holds() { return (carField(0, "flags") & 4) == 0; }
		});
		// The timer has run down to zero or below.
		assertTrue((Long) Emulator.get(game, "effectTimer") <= 0);
	}

	@Test
	public void b_paddleMovesAndFollowerFollows()
	{
		int start = carField(0, "x");
		// Holding -4 moves the paddle right, -3 left.
		hold(-4);
		int right = carField(0, "x");
		assertTrue(right > start);
		Emulator.sleep(1500);
		// Car 1, the follower, must end within 256 of the paddle's x.
		assertEquals(right, carField(1, "x"), 256);
		hold(-3);
		assertTrue(carField(0, "x") < right);
	}

	/** A sound that is not preloaded gets a player of its own, which is closed when its channel stops. */
	@Test
	public void b_soundPlayerClosedWhenStopped()
	{
		final Class<?> sound = emulator.type("BLB2.SoundManager");
		Emulator.call(sound, "load", Emulator.call(game, "readResource", "0.mid"), 3, 2, false);
		// Plays sound 3 on channel 1, the slot the condition checks.
		Emulator.call(sound, "play", 3, 1);
		Emulator.waitFor("sound 3 started", 30000, new Emulator.Condition() {
			public boolean holds()
			{
				// Waits until the request is no longer pending and channel 1 has its own player.
				return !((boolean[]) Emulator.get(sound, "pending"))[1] && ((int[]) Emulator.get(sound, "channelSound"))[1] == 3
						&& ((Object[]) Emulator.get(sound, "players"))[1] != null;
			}
		});
		Object player = ((Object[]) Emulator.get(sound, "players"))[1];
		Emulator.call(sound, "stopAll");
		// Stopping all channels must close that player.
		assertEquals(Player.CLOSED, Emulator.call(player, "getState"));
	}

	@Test
	public void c_softKeyEndsTheDemo()
	{
		emulator.key(-6);
		Launcher.waitState(emulator, 4);
		assertEquals(Integer.valueOf(2), Launcher.field(emulator, "menuIndex"));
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
}
