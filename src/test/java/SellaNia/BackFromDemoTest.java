package SellaNia;

import static org.junit.Assert.assertEquals;

import emulator.Emulator;
import org.junit.Test;

/** Job 9: when a demo's host ends it, the launcher comes back in state 4, where "buy" requests its URL. Needs the real hosts. */
public class BackFromDemoTest
{
  @Test
  public void backFromDemoOffersBuy()
  {
    final Emulator emu = Launcher.toMainMenu("memory");
    Launcher.toDetail(emu);
    Launcher.keys(emu, -2, -5);
    Emulator.waitFor("ASCR host", Launcher.WAIT, new Emulator.Condition() {
      public boolean holds() { return Emulator.get(emu.midlet(), "ascrScreen") != null; }
    });
    Emulator.call(Emulator.get(emu.midlet(), "ascrScreen"), "destroy");
    Launcher.waitState(emu, 4);
    assertEquals(0, Launcher.field(emu, "menuIndex"));
    Emulator.waitFor("launcher on screen", Launcher.WAIT, new Emulator.Condition() {
      public boolean holds() { return emu.current() == Launcher.canvas(emu); }
    });
    Launcher.keys(emu, -5);
    Emulator.waitFor("shop URL", Launcher.WAIT, new Emulator.Condition() {
      public boolean holds() { return emu.urls.contains("http://shop.example.invalid/ascr"); }
    });
  }
}
