/*
 * Walks the launcher's demo carousel by key codes, checking state and selection fields after each
 * step: the list, a demo's detail screen with a player in its first slot, and the version screen.
 */
package SellaNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import emulator.Emulator;
import emulator.Launcher;
import org.junit.Test;

/** Demo carousel with previous/next, the detail screen with its jingle, the version screen. */
public class CarouselTest
{
  @Test
  public void carouselDetailAndVersion()
  {
    Emulator emu = Launcher.toMainMenu("memory");
    Launcher.keys(emu, -5);
    Launcher.waitState(emu, 3);
    Launcher.keys(emu, -4);
    Launcher.waitField(emu, "menuIndex", 1);
    // From index 1, two presses of -3 end on 4 and one of -4 then gives 0, so the list wraps both
    // ways.
    Launcher.keys(emu, -3, -3);
    Launcher.waitField(emu, "menuIndex", 4);
    Launcher.keys(emu, -4);
    Launcher.waitField(emu, "menuIndex", 0);

    Launcher.keys(emu, -5);
    Launcher.waitState(emu, 9);
    assertEquals(1, Launcher.field(emu, "choice"));
    assertNotNull(((Object[]) Launcher.field(emu, "players"))[0]);
    Launcher.keys(emu, -11);
    Launcher.waitState(emu, 3);

    Launcher.keys(emu, -6, -2, -5);
    Launcher.waitState(emu, 12);
    Launcher.keys(emu, -4);
    Launcher.waitField(emu, "infoSelection", 1);
    Launcher.keys(emu, -7);
    Launcher.waitState(emu, 3);
  }
}
