import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Listener added to every sound player. A finished sound needs nothing: the next stopPlayer stops
 * and closes the player, so the listener must not close it itself.
 */
final class SoundListener implements PlayerListener
{
    public void playerUpdate(Player player, String event, Object eventData)
    {
    }
}
