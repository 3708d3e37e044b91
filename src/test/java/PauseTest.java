/*
 * Pauses the MIDlet in the middle of the first level and checks that the game view is dropped, the
 * in-game menu is shown and the loop idles. It then resumes the MIDlet and checks that the loop
 * runs again with the menu still up, so Fire goes back into level 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** A call or another app pauses the MIDlet: the game drops to its menu, and carries on after. */
public class PauseTest
{
    @Test
    public void pauseDropsTheGameToItsMenuAndStartCarriesOn() throws Exception
    {
        Host.start();
        Host.key(Host.LEFT_SOFT);
        Host.waitUntil(() -> Host.num("turnState") == 1, "the first level");
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue((Boolean) Host.get("paused"));
        assertFalse((Boolean) Host.get("inGameView"));
        assertNull(Host.get("player"));
        assertEquals("the in-game menu", 2, Host.screen());
        Thread loop = (Thread) Host.get("gameThread");
        // frameTick is read only once the loop thread sits in a timed wait, so a frame already in
        // flight cannot raise the count during the 300 ms check.
        Host.waitUntil(() -> loop.getState() == Thread.State.TIMED_WAITING, "the game loop to rest");
        int frames = Host.num("frameTick");
        Host.pause(300);
        assertEquals("the game loop rests", frames, Host.num("frameTick"));

        MIDletBridge.getMIDletAccess().startApp();
        Host.waitUntil(() -> Host.num("frameTick") > frames, "the game loop");
        // Resuming restarts the loop but keeps the menu, with item 8 selected.
        assertEquals(8, Host.selectedItem());
        Host.key(Host.FIRE);
        Host.waitUntil(() -> (Boolean) Host.get("inGameView"), "the game");
        assertEquals(1, Host.num("turnState"));
        assertEquals("Level 1 of 70", Host.get("hintText"));
    }
}
