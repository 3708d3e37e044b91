/*
 * Sets up progress as a played game would leave it, then resets that progress through its
 * confirmation dialog. It checks both the fields in memory and the bytes written to the "foo"
 * record. It then exits through the Exit dialog and checks that the settings were written to
 * "ropt" as the MIDlet ended.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Reset progress, then Exit, both after their confirmation. */
public class ResetAndExitTest
{
    @Test
    public void resetProgressThenExit() throws Exception
    {
        Host.startAtMainMenu();
        Host.set("gameStarted", true);
        Host.set("bestLevel1", 12);
        Host.set("normalWins", 11);
        // as a played game leaves the menu: Continue enabled
        ((short[]) Host.get("assetIndex"))[253] = 0;
        Host.tap(120, Host.rowY(2));
        Host.waitUntil(() -> Host.screen() == 1, "Options");
        Host.key(Host.RIGHT_SOFT);
        // Back on the main menu, eight rows means Continue is listed. After the reset there are
        // seven.
        assertEquals("Continue is offered", 8, Host.num("listRowCount"));
        Host.tap(120, Host.rowY(3));
        // Two DOWN presses from the tapped row reach item 7, the row whose Fire asks "Reset
        // progress?".
        Host.key(Host.DOWN);
        Host.key(Host.DOWN);
        assertEquals(7, Host.selectedItem());
        Host.key(Host.FIRE);
        assertEquals("Reset progress?", Host.get("currentItemText"));
        // LEFT_SOFT answers yes, so the dialog closes and the reset runs at once.
        Host.key(Host.LEFT_SOFT);
        assertFalse((Boolean) Host.get("isDialog"));
        assertEquals(1, Host.num("bestLevel1"));
        assertEquals(0, Host.num("normalWins"));
        assertFalse((Boolean) Host.get("gameStarted"));
        // The record holds two shorts that are both 1 after the reset, then a third short that is
        // skipped, then the started-game flag.
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(Host.record("foo")));
        assertEquals(1, saved.readShort());
        assertEquals(1, saved.readShort());
        saved.readShort();
        assertFalse("saved without a started game", saved.readBoolean());
        Host.key(Host.RIGHT_SOFT);
        assertEquals("Continue is hidden", 7, Host.num("listRowCount"));

        ((byte[]) Host.get("flagData"))[1] = 32;
        while (Host.selectedItem() != 4)
        {
            Host.key(Host.UP);
        }
        Host.key(Host.FIRE);
        assertEquals("Exit?", Host.get("currentItemText"));
        // yes ends the MIDlet on the press, so no release follows
        Host.display().keyPressed(Host.LEFT_SOFT);
        Host.waitUntil(() -> !(MIDletBridge.getCurrentMIDlet() instanceof S), "the end of the MIDlet");
        assertNull(Host.get("gameThread"));
        assertNotNull(Host.record("ropt"));
        assertEquals("destroyApp saved the settings", 32, Host.record("ropt")[1]);
    }
}
