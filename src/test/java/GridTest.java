/*
 * Walks the level grid of world 0 by keys in four tests that run in name order on one game started
 * by a_, each picking up the cursor where the last left it. With bestLevel0 at 6, levels up to 6
 * are open and 7 is locked. The grid shows four levels to a row with seven rows in view, so its 70
 * levels take 18 rows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The grid of 70 levels of a world, by keys: cursor, wrap, scroll, blink, lock and start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GridTest
{
    /**
     * The level number under the cursor, from 1 to 70.
     */
    private static int level()
    {
        return (Integer) Host.call("selectedLevel");
    }

    @Test
    public void a_normalGameLeadsThroughTheWorldsToTheGrid()
    {
        Host.startAtMainMenu();
        Host.set("bestLevel0", 6);
        Host.key(Host.FIRE);
        assertEquals("Worlds", 7, Host.screen());
        Host.key(Host.FIRE);
        assertEquals("the level grid", 5, Host.screen());
        assertEquals(0, Host.num("gridWorld"));
        assertEquals(1, level());
        assertTrue((Boolean) Host.call("isLevelUnlocked", 6, 0));
        assertFalse("levels past the best one are locked", (Boolean) Host.call("isLevelUnlocked", 7, 0));
        Host.key(Host.RIGHT_SOFT);
        assertEquals("back to the worlds", 7, Host.screen());
        // Fire on the worlds screen reopens the grid for the next test, with the cursor on level
        // 1.
        Host.key(Host.FIRE);
    }

    @Test
    public void b_cursorWrapsAtRowEndsAndAtTheLastLevel()
    {
        for (int i = 0; i < 3; i++)
        {
            Host.key(Host.RIGHT);
        }
        assertEquals(4, level());
        Host.key(Host.RIGHT);
        assertEquals("right of the row end is the next row", 5, level());
        Host.key(Host.LEFT);
        assertEquals(4, level());
        // On the keypad, 8 moves the cursor a row down, from 4 to 8, and 2 a row up. Up on the
        // first row then wraps to level 70.
        Host.key('8');
        assertEquals(8, level());
        Host.key('2');
        Host.key(Host.UP);
        assertEquals("above the first row is the last level", 70, level());
        // Level 70 sits in row 17 (counting from 0), so the view scrolls to row 11 and the last of
        // the 18 rows ends up at the bottom of the seven in view.
        waitForScroll(11);
        Host.key(Host.RIGHT);
        assertEquals("after 70 comes 1", 1, level());
        waitForScroll(0);
        Host.key(Host.LEFT);
        assertEquals(70, level());
    }

    private static void waitForScroll(int rows)
    {
        // A visible row is a seventh of the height between the top offset and y 392. With a top
        // offset of 42 that is 50 px, so row 11 means a scroll of 550, and one pixel of rounding
        // is allowed.
        int rowHeight = (392 - (Integer) Host.call("getTopOffset")) / 7;
        Host.waitUntil(() -> Math.abs(Host.num("gridScrollY") - rows * rowHeight) <= 1, "the scroll to row " + rows);
    }

    @Test
    public void c_gridScrollsToTheCursorAndTheCursorBlinksAtRest()
    {
        waitForScroll(11);
        Host.key(Host.DOWN);
        assertEquals(2, level());
        // The cursor does not blink right after a move, only once the scroll back to row 0 has
        // ended.
        assertFalse((Boolean) Host.get("isBlinking"));
        waitForScroll(0);
        Host.waitUntil(() -> (Boolean) Host.get("isBlinking"), "the blink");
    }

    @Test
    public void d_aLockedLevelDoesNotStartAnOpenOneDoes()
    {
        for (int i = 0; i < 5; i++)
        {
            Host.key(Host.RIGHT);
        }
        // Level 7 lies past the best level 6, so neither Fire nor Select starts it. One step left,
        // level 6 starts in normal mode.
        assertEquals(7, level());
        Host.key(Host.FIRE);
        Host.key(Host.LEFT_SOFT);
        assertFalse((Boolean) Host.get("inGameView"));
        assertEquals(5, Host.screen());
        Host.key(Host.LEFT);
        Host.key(Host.LEFT_SOFT);
        Host.waitUntil(() -> (Boolean) Host.get("inGameView"), "the game");
        assertEquals(0, Host.num("gameMode"));
        assertEquals(0, Host.num("normalWorld"));
        assertEquals(6, Host.num("normalLevel"));
    }
}
