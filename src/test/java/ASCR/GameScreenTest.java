package ASCR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import emulator.Emulator;

/** ASCR from the launcher's play path: it opens, lives through a pause of the MIDlet, ends on a soft key. */
public class GameScreenTest
{
  @Test
  public void opensPausesAndEndsBackInLauncher() throws Exception
  {
    playDemo(0, "ASCR.GameScreen", -6);
  }

  /**
   * Boots the launcher (first start: language, sound off), plays the demo on main-menu row `row`,
   * pauses and resumes the MIDlet, then ends the demo with `softKey`.
   */
  public static void playDemo(int row, String screenClass, int softKey) throws Exception
  {
    final Emulator emu = Emulator.start("memory");
    Emulator.waitFor("language screen", 90000, launcher(emu, "state", 14));
    press(emu, -5, launcher(emu, "state", 0));
    press(emu, -7, launcher(emu, "state", 2));
    for (int i = 1; i <= row; i++) {
      press(emu, -2, launcher(emu, "menuIndex", i));
    }
    press(emu, -5, launcher(emu, "state", 3));
    press(emu, -5, launcher(emu, "state", 9));
    press(emu, -2, launcher(emu, "choice", 0));
    final Class<?> screen = emu.type(screenClass);
    press(emu, -5, new Emulator.Condition() {
      public boolean holds() { return screen.isInstance(emu.current()); }
    });

    emu.access().pauseApp();
    Emulator.sleep(500);
    emu.frame = null;
    Emulator.sleep(1500);
    assertNull("repainted while paused", emu.frame);
    emu.access().startApp();
    Emulator.waitFor("frames after resume", 10000, new Emulator.Condition() {
      public boolean holds() { return emu.frame != null; }
    });
    assertTrue(screen.isInstance(emu.current()));

    emu.key(softKey);
    Emulator.waitFor("launcher state 4", 30000, launcher(emu, "state", 4));
    assertEquals(row, Emulator.get(emu.current(), "menuIndex"));
  }

  /** A press that falls between two launcher frames is lost: press again until `done` holds. */
  static void press(Emulator emu, int code, Emulator.Condition done)
  {
    for (int i = 0; i < 5 && !done.holds(); i++) {
      emu.key(code);
      long end = System.currentTimeMillis() + 5000;
      while (!done.holds() && System.currentTimeMillis() < end) {
        Emulator.sleep(50);
      }
    }
    assertTrue("key " + code, done.holds());
  }

  static Emulator.Condition launcher(final Emulator emu, final String field, final int value)
  {
    return new Emulator.Condition() {
      public boolean holds()
      {
        Object canvas = emu.current();
        return canvas != null && canvas.getClass().getName().equals("SellaNia.DemoCanvas")
            && ((Integer) Emulator.get(canvas, field)).intValue() == value;
      }
    };
  }
}
