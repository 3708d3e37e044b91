import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class S
  extends MIDlet
{
  public final void startApp()
  {
    display.setCurrent(game);
    b.a_15 = false;
  }
  
  public final void pauseApp()
  {
    game.hideNotify();
    notifyPaused();
    b.a_15 = true;
  }
  
  public final void destroyApp(boolean unconditional)
  {
    // game stays null if its creation in the constructor threw, so skip the call then.
    if (game != null) {
      b.a_7();
    }
    game = null;
    if (display != null) {
      display.setCurrent(null);
    }
    display = null;
    
    // Static references are cleared first so they no longer hold the display or game.
    notifyDestroyed();
  }
  
  private static b game;
  private static Display display;
  
  public S()
  {
    display = Display.getDisplay(this);
    try
    {
      game = new b(this);
      b.a_17.start();
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
    }
  }
}
