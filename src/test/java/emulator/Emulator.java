/*
 * Starts the launcher MIDlet in MicroEmulator with no window, through a context whose display
 * component hands each repainted image back as the current frame and whose platformRequest only
 * records the URL. Tests then press keys through the MIDlet's display access, read, change or call
 * any member of the MIDlet's classes by reflection, and poll with waitFor until a state is
 * reached. The accessors all go through MIDletBridge's current MIDlet, so they follow whichever
 * MIDlet the bridge holds.
 */
package emulator;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the MIDlet headless in MicroEmulator, as its Headless entry point does, with the project's
 * device and JAD. Keys go through the emulator's own event queue; the URLs given to
 * platformRequest are recorded; the last painted frame is kept.
 */
public class Emulator
{
  /**
   * Synchronized because the MIDlet adds to it while waitFor polls it from the test thread.
   */
  public final List<String> urls = Collections.synchronizedList(new ArrayList<String>());
  /**
   * Volatile: written by the repaint listener, read by tests; null until the first repaint.
   */
  public volatile BufferedImage frame;
  private final NoUiDisplayComponent display = new NoUiDisplayComponent();

  private final EmulatorContext context = new EmulatorContext() {
    private final InputMethod inputMethod = new J2SEInputMethod();
    private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
    private final FontManager fontManager = new J2SEFontManager();

    public DisplayComponent getDisplayComponent() { return display; }
    public InputMethod getDeviceInputMethod() { return inputMethod; }
    public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
    public FontManager getDeviceFontManager() { return fontManager; }
    public InputStream getResourceAsStream(String name)
    {
      return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
    }
    public boolean platformRequest(String url)
    {
      urls.add(url);
      // Nothing is opened; the URL is only recorded for tests to wait on.
      return false;
    }
  };

  /** Starts the launcher; rms is "memory" or "file" (file keeps records under user.home). */
  public static Emulator start(String rms) { return start(rms, "GloftGLMH.jad"); }

  public static Emulator start(String rms, String jad)
  {
    final Emulator emulator = new Emulator();
    emulator.display.addDisplayRepaintListener(new DisplayRepaintListener() {
      public void repaintInvoked(MutableImage image)
      {
        emulator.frame = (BufferedImage) ((J2SEMutableImage) image).getImage();
      }
    });
    Common common = new Common(emulator.context);
    List<String> args = new ArrayList<String>(Arrays.asList("--rms", rms, "--device", "sellania/device.xml",
        "SellaNia.GloftGLMH", "--propertiesjad", new File(jad).getAbsolutePath()));
    DeviceEntry device = new DeviceEntry("SellaNia", null, "sellania/device.xml", true, false);
    common.initParams(args, device, J2SEDevice.class);
    common.initMIDlet(true);
    return emulator;
  }

  public MIDlet midlet() { return MIDletBridge.getCurrentMIDlet(); }

  public MIDletAccess access() { return MIDletBridge.getMIDletAccess(midlet()); }

  public DisplayAccess displayAccess() { return access().getDisplayAccess(); }

  public Displayable current() { return displayAccess().getCurrent(); }

  /** Presses and releases a key, a frame or two apart, as a player does. */
  public void key(int code)
  {
    DisplayAccess display = displayAccess();
    display.keyPressed(code);
    sleep(150);
    display.keyReleased(code);
    sleep(150);
  }

  /**
   * Each key is a full press and release, about 300 ms apiece.
   */
  public void keys(int... codes)
  {
    for (int code : codes) {
      key(code);
    }
  }

  /** The class of that name as the MIDlet sees it (its own class loader). */
  public Class<?> type(String name)
  {
    try {
      // The MIDlet's own loader is needed because a class loaded by the test's loader would be a
      // separate class whose static fields are not the game's.
      return Class.forName(name, true, midlet().getClass().getClassLoader());
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
  }

  public static Object get(Object target, String name)
  {
    try {
      // A Class target reads a static field; any other object reads its instance field. Primitives
      // come back boxed, an int field as Integer.
      return field(target instanceof Class ? (Class<?>) target : target.getClass(), name).get(target);
    } catch (IllegalAccessException e) {
      throw new AssertionError(e);
    }
  }

  public static void set(Object target, String name, Object value)
  {
    try {
      // Field.set unboxes for primitive fields, so passing 1 stores int 1; a wrong type throws
      // IllegalArgumentException, which is not caught here.
      field(target instanceof Class ? (Class<?>) target : target.getClass(), name).set(target, value);
    } catch (IllegalAccessException e) {
      throw new AssertionError(e);
    }
  }

  private static Field field(Class<?> type, String name)
  {
    // The first class upward that declares the name wins, so a subclass field hides a same-named
    // superclass field.
    for (Class<?> c = type; c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    throw new AssertionError("no field " + name + " in " + type);
  }

  public static Object call(Object target, String name, Object... args)
  {
    Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
    for (Class<?> c = type; c != null; c = c.getSuperclass()) {
      for (Method m : c.getDeclaredMethods()) {
        // Matches by name and argument count only; among overloads of equal count, whichever
        // getDeclaredMethods lists first is invoked.
        if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
          try {
            m.setAccessible(true);
            return m.invoke(target, args);
          } catch (Exception e) {
            // Exceptions thrown by the method itself arrive wrapped in InvocationTargetException
            // and surface here as AssertionErrors too.
            throw new AssertionError(e);
          }
        }
      }
    }
    throw new AssertionError("no method " + name + " in " + type);
  }

  /** Waits until the condition holds, failing after timeoutMillis. */
  public static void waitFor(String what, long timeoutMillis, Condition condition)
  {
    // A condition that already holds returns without sleeping; otherwise it is rechecked every 50
    // ms, so failure comes up to about 50 ms past the timeout.
    long end = System.currentTimeMillis() + timeoutMillis;
    while (!condition.holds()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      sleep(50);
    }
  }

  public interface Condition
  {
    boolean holds();
  }

  public static void sleep(long millis)
  {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      // Restores the interrupt flag; the sleep just ends early.
      Thread.currentThread().interrupt();
    }
  }
}
