/*
 * Bridges the MIDlet's screen lifecycle to the static GameCanvas. On first use, show builds the
 * sound server and canvas; on later calls it renotifies the existing canvas, and it starts the
 * game thread only once. hide flags the pause for the next show, and destroy hands control back to
 * the MIDlet through rebuild. Each show appends "S" to eventLog and each hide appends "P".
 */
package BUBA;

import SellaNia.GloftGLMH;
import SellaNia.Screen;

import javax.microedition.lcdui.Display;

public final class GameScreen
  implements Screen
{
  boolean paused = false;
  public static GloftGLMH mainMidlet;
  public static String eventLog = "";
  

  public GameScreen(GloftGLMH midlet)
  {
    mainMidlet = midlet;
  }
  
  public final void show() {
    eventLog = new StringBuffer(eventLog).append("S").toString();
    GameCanvas.engine = this;
    // Resuming after hide: instance must already exist whenever paused is true, and showNotify
    // runs once for the resume.
    if (paused) {
      GameCanvas.instance.showNotify();
      GameCanvas.running = false;
      paused = false;
    } else if (GameCanvas.instance == null) {
      new SoundServer();
      new GameCanvas();
      Display.getDisplay(mainMidlet).setCurrent(GameCanvas.instance);
    } else {
      GameCanvas.instance.showNotify();
    }
    if (GameCanvas.gameThread == null) {
      GameCanvas.gameThread = new Thread(GameCanvas.instance);
      GameCanvas.gameThread.start();
      GameCanvas.running = false;
      GameCanvas.handleAction(GameCanvas.screenTop, 7);
    }
  }
  
  public final void hide() {
    paused = true;
    GameCanvas.instance.hideNotify();
    GameCanvas.running = true;
    eventLog = new StringBuffer(eventLog).append("P").toString();
  }
  
  public final void destroy() {
    GloftGLMH.mode = 2;
    mainMidlet.rebuild();
    // Cleared only after rebuild, which still runs on this midlet; mode 2 makes rebuild create a
    // DemoCanvas at state 4.
    mainMidlet = null;
    System.gc();
  }
  
  /**
   * Prefixes the game folder: "/a.png" and "a.png" both give "/BUBA/a.png".
   */
  public static String resourcePath(String path) {
    if (path.indexOf("/") == 0)
      return new StringBuffer("/BUBA").append(path).toString();
    return new StringBuffer("/BUBA/").append(path).toString();
  }
}
