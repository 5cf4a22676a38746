package SellaNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import emulator.Emulator;
import org.junit.Test;

/** Job 6: "play demo" on the detail screen runs state 5, then 8, and opens that demo's host. Needs the real hosts. */
public class PlayTest
{
  @Test
  public void playOpensTheDemo()
  {
    final Emulator emu = Launcher.toMainMenu("memory");
    Launcher.keys(emu, -2, -2);
    Launcher.toDetail(emu);
    Launcher.keys(emu, -2);
    Launcher.waitField(emu, "choice", 0);
    Launcher.keys(emu, -5);
    Launcher.waitState(emu, 8);
    Emulator.waitFor("BLB2 on screen", Launcher.WAIT, new Emulator.Condition() {
      public boolean holds() { return emu.current() != null && emu.current().getClass().getName().startsWith("BLB2."); }
    });
    assertNull(Launcher.canvas(emu));
    assertEquals(emu.type("BLB2.GameHost"), Emulator.get(emu.midlet(), "blbScreen").getClass());
  }
}
