import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** A player who has played before: after the sound question and the splash, the main menu. */
public class LaterRunTest
{
    @Test
    public void laterRunShowsTheMainMenu()
    {
        Host.start(new byte[] {1, 24, 0, 1});
        Host.key(-6);
        Host.waitUntil(() -> !(Boolean) Host.get("inIntro"), "the end of the splash");
        assertFalse((Boolean) Host.get("inGameView"));
        assertEquals(0, ((int[]) Host.get("screenStack"))[Host.num("screenStackTop")]);
        // no game was started yet, so Continue is hidden: Normal game is the first row
        assertEquals(7, Host.num("listRowCount"));
        assertEquals(1, ((int[]) Host.get("itemSlots"))[Host.num("activeSlot")]);
        // yes to sound brings back the volume of the last run
        assertEquals(1, ((byte[]) Host.get("flagData"))[0]);
        assertEquals(24, ((byte[]) Host.get("flagData"))[1]);
    }
}
