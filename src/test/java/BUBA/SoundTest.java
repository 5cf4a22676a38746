package BUBA;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import emulator.Emulator;
import emulator.Launcher;

/**
 * BUBA takes the launcher's sound choice: with sound off there, it starts silent and stays so. It
 * runs without the sensor property, on keys alone.
 */
public class SoundTest
{
	@Test
	public void soundOffInLauncherStaysOff()
	{
		Emulator emu = Emulator.start("memory");
		Launcher.waitState(emu, 14);
		Launcher.keys(emu, -5);
		Launcher.waitState(emu, 0);
		// the right soft key answers the launcher's sound question with "no"
		Launcher.keys(emu, -7);
		Launcher.waitState(emu, 2);
		// The launcher's sound is off before BUBA opens.
		assertEquals(Boolean.FALSE, Emulator.get(emu.midlet().getClass(), "running"));
		Launcher.openDemo(emu, 1, "BUBA");
		StartTest.emu = emu;
		StartTest.game = emu.type("BUBA.GameCanvas");
		Class<?> sound = emu.type("BUBA.SoundServer");
		StartTest.waitTop(2);
		assertEquals(Boolean.FALSE, Emulator.get(sound, "enabled"));
		// "no" to BUBA's own question keeps it off on the way to the main menu
		StartTest.choose(1, 10);
		assertEquals(Boolean.FALSE, Emulator.get(sound, "enabled"));
		// -1 means no sound resource has been played yet.
		assertEquals(Integer.valueOf(-1), Emulator.get(sound, "lastResource"));
		// without the sensor property no accelerometer is connected (no tilt info above): samples reach nothing
		Emulator.call(emu.type("javax.microedition.sensor.SensorManager"), "feed", 400, 0, 0);
		assertEquals(0, Emulator.get(StartTest.game, "accelX"));
	}
}
