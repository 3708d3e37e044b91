/*
 * Exercises the Sound toggle and the volume slider on the Options screen, opened once for the
 * whole class. Each test first moves the selection to its own row, so neither relies on where the
 * other left it. After each change the test compares the in-memory settings bytes with the "ropt"
 * record.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The Sound row and the volume slider of Options, by keys and by touch, kept in "ropt". */
public class SoundSettingsTest
{
    @BeforeClass
    public static void openOptions()
    {
        Host.startAtMainMenu();
        Host.tap(120, Host.rowY(2));
        Host.waitUntil(() -> Host.screen() == 1, "Options");
    }

    private static byte[] settings()
    {
        return (byte[]) Host.get("flagData");
    }

    @Test
    public void soundRowTogglesAndIsSaved()
    {
        while (Host.num("activeSlot") != 0)
        {
            Host.key(Host.UP);
        }
        int before = settings()[0];
        Host.key(Host.FIRE);
        // 1 - before assumes the sound flag is 0 or 1. Saving happens on each toggle, not later.
        assertEquals(1 - before, settings()[0]);
        assertEquals(1 - before, Host.record("ropt")[0]);
        Host.key(Host.FIRE);
        assertEquals(before, Host.record("ropt")[0]);
    }

    @Test
    public void volumeStepsWrapAndFollowTouches()
    {
        while (Host.selectedItem() != 5)
        {
            Host.key(Host.DOWN);
        }
        settings()[1] = 56;
        Host.key(Host.RIGHT);
        // One RIGHT step adds 8: 56 becomes 64.
        assertEquals(64, settings()[1]);
        Host.key(Host.RIGHT);
        assertEquals("past 64 it wraps to 0", 0, settings()[1]);
        assertEquals("volume 0 turns the sound off", 0, settings()[0]);
        Host.key(Host.LEFT);
        assertEquals("below 0 it wraps to 64", 64, settings()[1]);
        assertEquals(1, settings()[0]);
        assertEquals(64, Host.record("ropt")[1]);
        // the left arrow beside the slider, then the bars themselves
        Host.tap(20, Host.rowY(1));
        assertEquals(56, settings()[1]);
        assertEquals(56, Host.record("ropt")[1]);
        int labelWidth = (Integer) Host.call("measureText", 1024, "Volume : ");
        // Since + binds tighter than >>, this is (labelWidth + 60) / 2, so the label and the
        // 60-pixel bars sit centred on x = 120, and the bars start right after the label.
        int bars = 120 - (labelWidth + 60 >> 1) + labelWidth;
        // A tap 30 pixels into the bars sets the volume to 40.
        Host.tap(bars + 30, Host.rowY(1));
        assertEquals(40, settings()[1]);
        Host.tap(bars - 5, Host.rowY(1));
        assertEquals("a touch on the label silences", 0, settings()[1]);
    }
}
