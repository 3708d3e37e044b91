import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class S
  extends MIDlet
{
  private static GameCanvas canvas;
  private static Display display;
  
  public final void startApp()
  {
    display.setCurrent(canvas);
    GameCanvas.paused = false;
  }
  
  public final void pauseApp()
  {
    canvas.hideNotify();
    notifyPaused();
    GameCanvas.paused = true;
  }
  
  public final void destroyApp(boolean paramBoolean)
  {
    // Shutdown runs only if the constructor managed to create the canvas.
    if (canvas != null) {
      GameCanvas.shutdown();
    }
    canvas = null;
    if (display != null) {
      display.setCurrent(null);
    }
    display = null;
    notifyDestroyed();
  }
  
  public S()
  {
    display = Display.getDisplay(this);
    try
    {
      canvas = new GameCanvas(this);
      // The game thread starts here, before startApp makes the canvas current; it is skipped if
      // canvas construction throws.
      GameCanvas.gameThread.start();
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }
}
