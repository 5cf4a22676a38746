package emulator;

/** Reads the launcher's state in the emulator and drives it from start to the main menu. */
public final class Launcher
{
  public static final long WAIT = 60000;

  /** GloftGLMH.currentScreen, or null once the MIDlet has ended (the emulator's own list is current then). */
  public static Object canvas(Emulator emu)
  {
    Object midlet = emu.midlet();
    return midlet.getClass().getName().equals("SellaNia.GloftGLMH") ? Emulator.get(midlet, "currentScreen") : null;
  }

  /** DemoCanvas.state, or -1 while no launcher canvas exists (a demo runs or the MIDlet ended). */
  public static int state(Emulator emu)
  {
    Object canvas = canvas(emu);
    return (canvas == null) ? -1 : ((Integer) Emulator.get(canvas, "state")).intValue();
  }

  public static void waitState(final Emulator emu, final int state)
  {
    Emulator.waitFor("state " + state, WAIT, new Emulator.Condition() {
      // Passing -1 waits until no launcher canvas is current.
      public boolean holds() { return state(emu) == state; }
    });
  }

  public static Object field(Emulator emu, String name)
  {
    return Emulator.get(canvas(emu), name);
  }

  public static void waitField(final Emulator emu, final String name, final Object value)
  {
    Emulator.waitFor(name + " = " + value, WAIT, new Emulator.Condition() {
      public boolean holds() { return value.equals(field(emu, name)); }
    });
  }

  /**
   * Presses and releases each key, then waits until a frame has seen the release: the launcher
   * tracks one key at a time and loses a press that comes before it has seen the last release.
   */
  public static void keys(final Emulator emu, int... codes)
  {
    for (int i = 0; i < codes.length; i++) {
      emu.key(codes[i]);
      Emulator.waitFor("key " + codes[i] + " taken", WAIT, new Emulator.Condition() {
        public boolean holds()
        {
          Object canvas = canvas(emu);
          // A press also counts as taken once no launcher canvas exists or it is exiting, since no
          // frame will clear the key fields then and the wait would run out.
          return canvas == null || Boolean.TRUE.equals(Emulator.get(canvas, "exiting"))
              || ((Integer) Emulator.get(canvas, "lastKeys") == 0 && (Integer) Emulator.get(canvas, "heldKeys") == 0);
        }
      });
    }
  }

  public static void waitPixel(final Emulator emu, String what, final int x, final int y, final int rgb)
  {
    Emulator.waitFor(what, WAIT, new Emulator.Condition() {
      // The mask drops alpha, so rgb is given as 0xRRGGBB; while no frame exists yet, the pixel
      // never matches.
      public boolean holds() { return emu.frame != null && (emu.frame.getRGB(x, y) & 0xffffff) == rgb; }
    });
  }

  /** Waits until the MIDlet has called notifyDestroyed. */
  public static void waitDestroyed(final Object midlet)
  {
    Emulator.waitFor("MIDlet ended", WAIT, new Emulator.Condition() {
      public boolean holds() { return Boolean.TRUE.equals(Emulator.get(midlet, "destroyed")); }
    });
  }

  /** Starts the MIDlet, takes the language offered, turns sound on and waits for the main menu. */
  public static Emulator toMainMenu(String rms)
  {
    Emulator emu = Emulator.start(rms);
    waitState(emu, 14);
    keys(emu, -5);
    waitState(emu, 0);
    keys(emu, -6);
    waitState(emu, 2);
    return emu;
  }

  /** From the main menu: menu row, carousel, then the detail screen of that demo. */
  public static void toDetail(Emulator emu)
  {
    keys(emu, -5);
    waitState(emu, 3);
    keys(emu, -5);
    waitState(emu, 9);
  }

  /**
   * From the main menu: "play demo" on the demo of menu row `row`, through the launch states 5 and
   * 8, until the demo's screen (a class of package `code`) is current.
   */
  public static void openDemo(final Emulator emu, int row, final String code)
  {
    for (int i = 0; i < row; i++) {
      keys(emu, -2);
    }
    // Checks that all row presses were taken before the detail screen is opened.
    waitField(emu, "menuIndex", Integer.valueOf(row));
    toDetail(emu);
    keys(emu, -2);
    // Choice 0 must be selected before -5 confirms it.
    waitField(emu, "choice", Integer.valueOf(0));
    keys(emu, -5);
    waitState(emu, 8);
    Emulator.waitFor(code + " on screen", WAIT, new Emulator.Condition() {
      // The trailing dot keeps a package whose name only begins with code from matching.
      public boolean holds() { return emu.current() != null && emu.current().getClass().getName().startsWith(code + "."); }
    });
  }
}
