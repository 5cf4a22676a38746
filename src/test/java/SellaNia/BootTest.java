package SellaNia;

import static org.junit.Assert.assertEquals;

import emulator.Emulator;
import emulator.Launcher;
import org.junit.Test;

/** Star intro with the title, the JAD carrier's logo, the brand logo, then the language prompt. */
public class BootTest
{
  @Test
  public void bootShowsIntroLogosAndLanguagePrompt()
  {
    Emulator emu = Emulator.start("memory");
    Launcher.waitPixel(emu, "title over the stars", 120, 160, 0x808080);
    // State 1 while the intro runs.
    assertEquals(1, Launcher.state(emu));
    Launcher.waitPixel(emu, "carrier logo on blue", 2, 2, 0x4444ff);
    Launcher.waitPixel(emu, "brand logo on white", 2, 2, 0xffffff);
    // State 14 is the language prompt, the last boot step.
    Launcher.waitState(emu, 14);
  }
}
