/*
 * Hosts a DemoCanvas and four game screens in one MIDlet. The open methods drop the DemoCanvas and
 * the shared buffers before building a screen. rebuild recreates the buffers, clears every screen
 * field and then, depending on mode, builds a new DemoCanvas or exits. Lifecycle callbacks go to
 * the first non-null holder in a fixed order, with the DemoCanvas first. The 240x320 back buffer
 * and Sprite.pixelBuffer are allocated alongside the DemoCanvas and released when a screen opens.
 */
package SellaNia;

import ASCR.ScreenHost;

import BLB2.GameHost;

import BUBA.GameScreen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GloftGLMH extends MIDlet
{
  public static GloftGLMH instance;
  public DemoCanvas currentScreen;
  public static boolean running;
  public static String languageCode;
  public static int languageIndex;
  /**
   * Read by rebuild: 2 creates a DemoCanvas at state 4, 3 creates one at state 15, and any other
   * value exits.
   */
  public static int mode = 0;
  
  public Image backBuffer = null;
  public Graphics backGraphics = null;
  
  public static final String[] brandCodes = { "ASCR", "BLB2", "BUBA", "LNUR" };
  public static final int[] brandOrder = { 0, 2, 1, 3 };
  public static final String[] languages = { "BR", "SP" };
  /**
   * Inverse of brandOrder, filled in by the constructor: brandOrder[1] is 2, so reverseOrder[2] is
   * 1.
   */
  int[] reverseOrder = new int[4];
  
  public Screen ascrScreen = null;
  public Screen blbScreen = null;
  public Screen gameScreen = null;
  public Screen lnurScreen = null;
  
  public void startApp()
  {
    try
    {
      if (currentScreen != null) {
        currentScreen.refreshDisplay();
      } else if (ascrScreen != null) {
        ascrScreen.show();
      } else if (blbScreen != null) {
        blbScreen.show();
      } else if (gameScreen != null) {
        gameScreen.show();
      } else if (lnurScreen != null) {
        lnurScreen.show();
      }
    } catch (Exception ex) {
      System.out.println(new StringBuffer("Exception ").append(ex).append(" in startApp").toString());
    }
  }
  
  public void pauseApp() {
    try {
      if (currentScreen != null) {
        currentScreen.pauseGame();
      } else if (ascrScreen != null) {
        ascrScreen.hide();
      } else if (blbScreen != null) {
        blbScreen.hide();
      } else if (gameScreen != null) {
        gameScreen.hide();
      } else if (lnurScreen != null) {
        lnurScreen.hide();
      }
    } catch (Exception ex) {
      System.out.println(new StringBuffer("Exception ").append(ex).append(" in pauseApp").toString());
    }
  }
  
  /**
   * With the DemoCanvas current, the app exits; otherwise the screen's destroy runs, which for
   * GameScreen leads to a new DemoCanvas through rebuild.
   */
  public void destroyApp(boolean unconditional) {
    try {
      if (currentScreen != null) {
        exitApp();
      } else if (ascrScreen != null) {
        ascrScreen.destroy();
      } else if (blbScreen != null) {
        blbScreen.destroy();
      } else if (gameScreen != null) {
        gameScreen.destroy();
      } else if (lnurScreen != null) {
        lnurScreen.destroy();
      }
    } catch (Exception ex) {
      System.out.println(new StringBuffer("Exception ").append(ex).append(" in destroyApp").toString());
    }
  }
  
  public GloftGLMH()
  {
    for (int i = 0; i < 4; i++) {
      reverseOrder[brandOrder[i]] = i;
    }
    mode = 0;
    languageIndex = -1;
    // Matches the first two characters of the Language property case-insensitively; for example,
    // "sp-ES" picks SP at index 1. A missing, one-character or unmatched value falls back to the
    // last entry.
    if ((getAppProperty("Language") != null) && 
      (getAppProperty("Language").length() > 1)) {
      for (int i = 0; i < languages.length; i++) {
        if (getAppProperty("Language").substring(0, 2).toLowerCase().equals(languages[i].toLowerCase()))
        {

          languageIndex = i;
          languageCode = languages[i];
          break; }
      }
    }
    if (languageIndex == -1) {
      languageIndex = languages.length - 1;
      languageCode = languages[languageIndex];
    }
    instance = this;
    createBuffers();
    currentScreen = new DemoCanvas(this);
  }
  
  /**
   * The DemoCanvas and buffers are released before the screen is built, so their memory is free
   * when it allocates.
   */
  public final void openAscr() {
    releaseCurrent();
    ascrScreen = new ScreenHost(this);
    ascrScreen.show();
  }
  
  public final void openBlb() {
    releaseCurrent();
    blbScreen = new GameHost(this);
    blbScreen.show();
  }
  
  public final void openGame() {
    releaseCurrent();
    gameScreen = new GameScreen(this);
    gameScreen.show();
  }
  
  public final void openLnur() {
    releaseCurrent();
    lnurScreen = new LNUR.EntryScreen(this);
    lnurScreen.show();
  }
  
  public final void rebuild() {
    createBuffers();
    
    // Must be worked out before the screen fields are nulled below. For gameScreen (BUBA, index 2
    // in brandCodes) it gives 1, which equals reverseOrder[2].
    int menuIndex = -1;
    if (currentScreen != null) {
      menuIndex = -1;
    } else if (ascrScreen != null) {
      menuIndex = 0;
    } else if (blbScreen != null) {
      menuIndex = 2;
    } else if (gameScreen != null) {
      menuIndex = 1;
    } else if (lnurScreen != null) {
      menuIndex = 3;
    }
    ascrScreen = null;
    blbScreen = null;
    gameScreen = null;
    lnurScreen = null;
    System.gc();
    if (mode == 2) {
      currentScreen = new DemoCanvas(this);
      currentScreen.menuIndex = menuIndex;
      currentScreen.state = 4;
      return;
    }
    if (mode == 3) {
      currentScreen = new DemoCanvas(this);
      currentScreen.menuIndex = menuIndex;
      currentScreen.state = 15;
    } else {
      exitApp();
    }
  }
  
  final void releaseCurrent() {
    if (currentScreen != null) {
      currentScreen.exiting = true;
      currentScreen = null;
    }
    clearBuffers();
    System.gc();
  }
  
  final void exitApp() {
    releaseCurrent();
    notifyDestroyed();
  }
  
  /**
   * idx 0 to 3 selects Full-Version-URL-<code>; for example, 2 gives Full-Version-URL-BUBA. Larger
   * values use URL-OPERATOR. The app is destroyed afterwards whether or not a URL was found or the
   * request succeeded.
   */
  final void openShopUrl(int idx)
  {
    if (currentScreen != null) {
      currentScreen.shutdown();
      releaseCurrent();
    }
    // Buffers are released, and 200 ms pass before the platform request is made.
    backBuffer = null;backGraphics = null;
    Sprite.pixelBuffer = null;
    System.gc();
    try {
      Thread.sleep(200L);
    } catch (Exception ex) {}
    String url = null;
    if (idx < brandCodes.length) {
      url = getAppProperty(new StringBuffer("Full-Version-URL-").append(brandCodes[idx]).toString());
    } else
      url = getAppProperty("URL-OPERATOR");
    try {
      if (url != null) {
        System.out.println(new StringBuffer("browser -> ").append(url).toString());
        platformRequest(url);
        Thread.sleep(100L);
      }
    } catch (Exception ex) {
      System.out.println(new StringBuffer("Exception ").append(ex).append(" in cGame.Shop_Update").toString());
    }
    notifyDestroyed();
  }
  
  final void clearBuffers() {
    backBuffer = null;
    backGraphics = null;
    Sprite.pixelBuffer = null;
  }
  
  final void createBuffers() {
    try {
      System.gc();
      // Screen-sized 240x320 buffer; the pixel buffer holds 0x4000 = 16384 ints. A failure is only
      // logged, leaving the fields null or partly set.
      backBuffer = Image.createImage(240, 320);
      backGraphics = backBuffer.getGraphics();
      Sprite.pixelBuffer = new int[0x4000];
    } catch (Exception ex) {
      System.out.println(new StringBuffer("Exception ").append(ex).append(" in GloftGLMH()").toString());
    }
  }
  
  /**
   * Loaded on the first drawLock call and reused afterwards; a failed load leaves it null, so the
   * next call tries again.
   */
  private static Image lockImage;
  public static void drawLock(Graphics g, int x, int y)
  {
    try {
      if (lockImage == null) {
        lockImage = Image.createImage("/lock.png");
      }
      // Overwrites the caller's clip with the full 240x320 area and does not restore it.
      g.setClip(0, 0, 240, 320);
      g.drawImage(lockImage, x, y, Graphics.TOP | Graphics.LEFT);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
