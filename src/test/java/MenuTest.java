/*
 * All tests share one game started once at the main menu, and their order is not fixed. So each
 * test begins by backing out with the right soft key until the main menu shows with no dialog,
 * then moves up to the first row. Rows are checked by item id, which need not match the row
 * number.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu and its submenus, by keys and by touch. */
public class MenuTest
{
    @BeforeClass
    public static void startAtMainMenu()
    {
        Host.startAtMainMenu();
    }

    @Before
    public void backToTheTop()
    {
        while (Host.screen() != 0 || (Boolean) Host.get("isDialog"))
        {
            Host.key(Host.RIGHT_SOFT);
        }
        // Up from the first row would wrap to the last, so the loop stops at slot 0 instead of
        // pressing a fixed number of times.
        while (Host.num("activeSlot") != 0)
        {
            Host.key(Host.UP);
        }
    }

    @Test
    public void upAndDownWrapAndSkipGreyedRows()
    {
        assertEquals(1, Host.selectedItem());
        Host.key(Host.UP);
        assertEquals("wraps to the last row", 4, Host.selectedItem());
        Host.key(Host.DOWN);
        assertEquals(1, Host.selectedItem());
        // Setting this assetIndex entry greys the Challenge row. The finally block puts it back,
        // so later tests find the row open again.
        short[] index = (short[]) Host.get("assetIndex");
        index[251 + 14 * 4 + 2] = 1;
        try
        {
            Host.key(Host.DOWN);
            assertEquals("the greyed Challenge row is skipped", 2, Host.selectedItem());
        }
        finally
        {
            index[251 + 14 * 4 + 2] = 0;
        }
    }

    @Test
    public void selectOpensASubmenuAndBackReturns()
    {
        Host.key(Host.DOWN);
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        assertEquals("Options", 1, Host.screen());
        Host.key(Host.RIGHT_SOFT);
        assertEquals(0, Host.screen());
        assertEquals("the selection is kept", 2, Host.selectedItem());
        // The left soft key opens the selected row just as Fire does.
        Host.key(Host.LEFT_SOFT);
        assertEquals(1, Host.screen());
        Host.key(-8);
        assertEquals("Backspace is back as well", 0, Host.screen());
    }

    @Test
    public void aTapOnARowSelectsAndOpensIt()
    {
        Host.tap(120, Host.rowY(4));
        assertEquals("Help", 6, Host.screen());
        // The point x 220, y 420 lies on the right soft key, and a tap there goes back as the key
        // does.
        Host.tap(220, 420);
        assertEquals("a tap on the right soft key goes back", 0, Host.screen());
        assertEquals(3, Host.selectedItem());
    }

    @Test
    public void confirmationBoxByKeysAndByTouch()
    {
        // Up from the first row wraps to the last row, Exit, which asks before it acts. The right
        // soft key answers No.
        Host.key(Host.UP);
        Host.key(Host.FIRE);
        assertTrue("Exit asks first", (Boolean) Host.get("isDialog"));
        assertEquals("Exit?", Host.get("currentItemText"));
        Host.key(Host.RIGHT_SOFT);
        assertFalse((Boolean) Host.get("isDialog"));
        assertEquals(0, Host.screen());
        // Row 6, the last of the seven rows, opens the same question by touch.
        Host.tap(120, Host.rowY(6));
        assertTrue((Boolean) Host.get("isDialog"));
        Host.tap(220, 420);
        assertFalse("No by a tap", (Boolean) Host.get("isDialog"));
        assertEquals(0, Host.screen());
    }
}
