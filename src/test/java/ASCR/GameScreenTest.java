package ASCR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import emulator.Emulator;
import emulator.Launcher;

/** ASCR from the launcher's play path: it opens, lives through a pause of the MIDlet, ends on a soft key. */
public class GameScreenTest
{
  @Test
  public void opensPausesAndEndsBackInLauncher() throws Exception
  {
    // Opens row 0 and ends the demo with soft key -6.
    final Emulator emu = playDemo(0, "ASCR", -6);
    // Back in the launcher, key -5 must lead to the shop URL being opened.
    Launcher.keys(emu, -5);
    Emulator.waitFor("shop URL", Launcher.WAIT, new Emulator.Condition() {
      public boolean holds() { return emu.urls.contains("http://shop.example.invalid/ascr"); }
    });
  }

  /**
   * Opens the demo on main-menu row `row` from the launcher, pauses and resumes the MIDlet, then
   * ends the demo with `softKey`: the launcher is back in state 4 on that row.
   */
  public static Emulator playDemo(int row, String code, int softKey) throws Exception
  {
    final Emulator emu = Launcher.toMainMenu("memory");
    Launcher.openDemo(emu, row, code);
    Object screen = emu.current();

    emu.access().pauseApp();
    // The first wait lets a frame in progress finish before frame is cleared; the screen must then
    // stay unpainted.
    Emulator.sleep(500);
    emu.frame = null;
    Emulator.sleep(1500);
    assertNull("repainted while paused", emu.frame);
    emu.access().startApp();
    Emulator.waitFor("frames after resume", 10000, new Emulator.Condition() {
      public boolean holds() { return emu.frame != null; }
    });
    // Resuming must keep the same screen object.
    assertTrue(screen == emu.current());

    emu.key(softKey);
    Launcher.waitState(emu, 4);
    // The launcher comes back on the row the demo was opened from.
    assertEquals(Integer.valueOf(row), Launcher.field(emu, "menuIndex"));
    return emu;
  }
}
