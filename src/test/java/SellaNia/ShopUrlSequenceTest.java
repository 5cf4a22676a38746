/*
 * Opens a demo's detail screen, keys the five-digit sequence and checks that the player index goes
 * from 0 to -1 and that white text is drawn in rows 0 to 119.
 */
package SellaNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import emulator.Emulator;
import emulator.Launcher;
import org.junit.Test;

/** Keys 4, 8, 3, 7, 8 on the detail screen stop the jingle and show the shop URL at the top. */
public class ShopUrlSequenceTest
{
  @Test
  public void keySequenceShowsTheUrl()
  {
    Emulator emu = Launcher.toMainMenu("memory");
    Launcher.toDetail(emu);
    assertEquals(0, Launcher.field(emu, "currentPlayer"));
    Launcher.keys(emu, 52, 56, 51, 55, 56);
    Launcher.waitField(emu, "cheatProgress", 5);
    assertEquals(-1, Launcher.field(emu, "currentPlayer"));
    // Gives the screen time to repaint before the last kept frame is read.
    Emulator.sleep(300);
    int white = 0;
    for (int x = 0; x < 240; x++) {
      for (int y = 0; y < 120; y++) {
        white += ((emu.frame.getRGB(x, y) & 0xffffff) == 0xffffff) ? 1 : 0;
      }
    }
    assertTrue("URL text at the top", white > 100);
  }
}
