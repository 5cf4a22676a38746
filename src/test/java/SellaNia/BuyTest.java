/*
 * Checks, in two fresh launcher runs, which URL each path hands to platformRequest, where the
 * emulator records it instead of opening it; the first run also waits until the MIDlet is
 * destroyed.
 */
package SellaNia;

import emulator.Emulator;
import emulator.Launcher;
import org.junit.Test;

/** A "buy" requests that demo's Full-Version-URL, "more games" the URL-OPERATOR; then the MIDlet ends. */
public class BuyTest
{
  /**
   * Matches the whole string, not a prefix, and fails once Launcher.WAIT passes without it.
   */
  static void waitUrl(final Emulator emu, final String url)
  {
    Emulator.waitFor(url, Launcher.WAIT, new Emulator.Condition() {
      public boolean holds() { return emu.urls.contains(url); }
    });
  }

  @Test
  public void buyRequestsTheShopUrl()
  {
    Emulator emu = Launcher.toMainMenu("memory");
    Object midlet = emu.midlet();
    Launcher.keys(emu, -2);
    Launcher.toDetail(emu);
    Launcher.keys(emu, -5);
    Launcher.waitState(emu, 15);
    waitUrl(emu, "http://shop.example.invalid/buba");
    Launcher.waitDestroyed(midlet);

    emu = Launcher.toMainMenu("memory");
    Launcher.keys(emu, -1);
    Launcher.waitField(emu, "menuIndex", 4);
    Launcher.keys(emu, -5);
    Launcher.waitState(emu, 3);
    Launcher.keys(emu, -5);
    waitUrl(emu, "http://portal.example.invalid/games");
  }
}
