/*
 * Reaches the launcher's main menu, checks it runs, then moves the selection by key codes and
 * waits for each index.
 */
package SellaNia;

import static org.junit.Assert.assertEquals;

import emulator.Emulator;
import emulator.Launcher;
import org.junit.Test;

/** Sound question, loading, main menu of 4 demos and "more games". */
public class MainMenuTest
{
  @Test
  public void soundQuestionLeadsToMainMenu()
  {
    Emulator emu = Launcher.toMainMenu("memory");
    assertEquals(Boolean.TRUE, Emulator.get(emu.midlet().getClass(), "running"));
    // Rows start at y 106 and are 40 pixels apart, so the fifth row's pixel is at y 266.
    Launcher.waitPixel(emu, "fifth row", 120, 106 + 40 * 4, 0xffffff);
    Launcher.keys(emu, -1);
    Launcher.waitField(emu, "menuIndex", 4);
    Launcher.keys(emu, -2, 56);
    Launcher.waitField(emu, "menuIndex", 1);
  }
}
