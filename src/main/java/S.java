import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class S
  extends MIDlet
{
  private static GameScreen canvas;
  private static Display display;
  
  public final void startApp()
  {
    // The host tells a screen that is made current again that it is hidden, after telling it that
    // it is shown, which would keep the game paused; so it is set only when it is not current.
    if (display.getCurrent() != canvas) {
      display.setCurrent(canvas);
    }
    GameScreen.paused = false;
  }
  
  public final void pauseApp()
  {
    canvas.hideNotify();
    notifyPaused();
    GameScreen.paused = true;
  }
  
  public final void destroyApp(boolean unconditional)
  {
    // Shutdown runs only if the constructor managed to create the canvas.
    if (canvas != null) {
      GameScreen.shutdown();
    }
    canvas = null;
    if (display != null) {
      display.setCurrent(null);
    }
    display = null;
    // Static references are cleared first so they no longer hold the display or game.
    notifyDestroyed();
  }
  
  public S()
  {
    display = Display.getDisplay(this);
    try
    {
      canvas = new GameScreen(this);
      // The game thread starts here, before startApp makes the canvas current; it is skipped if
      // canvas construction throws.
      GameScreen.gameThread.start();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
