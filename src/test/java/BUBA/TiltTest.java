package BUBA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.util.MIDletSystemProperties;

import emulator.Emulator;
import emulator.Launcher;

/** Tilt control: BUBA opened from the launcher on a handset with an accelerometer, fed through the stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TiltTest
{
	static Emulator emu;
	static Class<?> game;
	static Object canvas;

	@BeforeClass
	public static void openDemo()
	{
		emu = Launcher.toMainMenu("memory");
		// Set before the demo opens, so the canvas connects to the accelerometer.
		MIDletSystemProperties.setProperty("microedition.sensor.version", "1.0");
		Launcher.openDemo(emu, 1, "BUBA");
		StartTest.emu = emu;
		// The StartTest and PlayTest helpers read their own statics, so they are pointed at this
		// emulator.
		StartTest.game = game = emu.type("BUBA.GameCanvas");
		PlayTest.emu = emu;
		PlayTest.game = game;
		StartTest.waitTop(2);
		canvas = Emulator.get(game, "instance");
	}

	static void feed(int x, int y)
	{
		Emulator.call(emu.type("javax.microedition.sensor.SensorManager"), "feed", x, y, 0);
	}

	static int held()
	{
		return (Integer) Emulator.get(game, "keysHeld");
	}

	@Test
	public void a_connectsToTheAccelerometer()
	{
		Object sensor = Emulator.get(canvas, "sensor");
		assertSame("the canvas listens to the stand-in", canvas, Emulator.get(sensor, "listener"));
	}

	@Test
	public void b_samplesOutsidePlayPressNoKey()
	{
		emu.key(-5);
		StartTest.waitTop(43);
		// a strong tilt and a swipe reach dataReceived (readings are tenths) but press nothing
		feed(400, -300);
		// Readings are kept in tenths: 400 gives 40 and -300 gives -30.
		assertEquals(40, Emulator.get(game, "accelX"));
		assertEquals(-30, Emulator.get(game, "accelY"));
		assertEquals(0, held());
		emu.key(-5);
		StartTest.waitTop(10);
		feed(0, -300);
		assertEquals(0, held());
	}

	/** In play a light tilt, a strong tilt and a swipe act as the keys '4' (aim left), '6' (aim right) and '5' (shoot). */
	@Test
	public void c_tiltAimsAndSwipeShootsInPlay()
	{
		PlayTest.toPlay();
		feed(150, 0);
		// keysHeld has one bit per key digit. '4' is bit 4, so 1 << 4 = 16.
		assertEquals(1 << 4, held());
		Emulator.sleep(600);
		assertTrue("aimed left", PlayTest.get("aimAngle") > 0);
		// -400 is a strong tilt, which acts as '6'. The 150 above was a light tilt, which acted as
		// '4'.
		feed(-400, 0);
		assertEquals(1 << 6, held());
		Emulator.waitFor("aimed right", Launcher.WAIT, new Emulator.Condition() {
			public boolean holds() { return PlayTest.get("aimAngle") < 0; }
		});
		// The shooter must be ready first, or the swipe's shot would be lost.
		PlayTest.waitShooterReady();
		feed(0, -300);
		assertEquals(1 << 5, held());
		Emulator.waitFor("a shot", Launcher.WAIT, new Emulator.Condition() {
			public boolean holds() { return Boolean.TRUE.equals(Emulator.get(emu.type("BUBA.Level"), "shotFired")); }
		});
	}
}
