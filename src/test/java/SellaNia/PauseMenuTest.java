package SellaNia;

import emulator.Emulator;
import emulator.Launcher;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import org.junit.Test;

/** Pause menu (continue, main menu, pause and resume of the MIDlet, exit with its confirm). */
public class PauseMenuTest
{
  @Test
  public void pauseMenuAndExitConfirm()
  {
    Emulator emu = Launcher.toMainMenu("memory");
    Launcher.keys(emu, -5);
    Launcher.waitState(emu, 3);
    Launcher.keys(emu, -6, -2, -2, -5);
    Launcher.waitState(emu, 2);

    // Another screen comes in front (a call, say), the MIDlet is paused, then started again; the
    // launcher shows its pause menu and goes on with "continue".
    Launcher.keys(emu, -5);
    Launcher.waitState(emu, 3);
    Display.getDisplay(emu.midlet()).setCurrent(new Form("call"));
    // Another Displayable in front brings up the launcher's pause menu, state 11.
    Launcher.waitState(emu, 11);
    emu.access().pauseApp();
    try {
      emu.access().startApp();
    } catch (Exception e) {
      // startApp declares a checked exception, so it is wrapped here.
      throw new AssertionError(e);
    }
    // Resuming clears paused, and the menu then waits for "continue".
    Launcher.waitField(emu, "paused", Boolean.FALSE);
    Launcher.keys(emu, -5);
    Launcher.waitState(emu, 3);

    Launcher.keys(emu, -6, -1, -5);
    Launcher.waitField(emu, "confirmOpen", Boolean.TRUE);
    Launcher.keys(emu, -5);
    Launcher.waitState(emu, 3);
    final Object midlet = emu.midlet();
    Launcher.keys(emu, -6, -1, -5, -2, -5);
    Launcher.waitDestroyed(midlet);
  }
}
