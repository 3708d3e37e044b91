/*
 * Opens the challenge grid of world 1 with two taps on row 1 of the main menu, with levels up to 3
 * open. It then scrolls the grid by drags, moves the cursor by taps and starts a level with a tap
 * on the left soft key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The level grid by touch: a drag scrolls it, a tap moves the cursor, Select starts. */
public class GridTouchTest
{
    /**
     * Each event is settled before the next one is sent, so the game handles the press, the drag
     * and the release as separate steps.
     */
    private static void drag(int fromY, int toY)
    {
        Host.display().pointerPressed(120, fromY);
        Host.settle();
        Host.display().pointerDragged(120, toY);
        Host.settle();
        Host.display().pointerReleased(120, toY);
        Host.settle();
    }

    @Test
    public void challengeLevelChosenByTouch()
    {
        Host.startAtMainMenu();
        Host.set("bestLevel1", 3);
        Host.tap(120, Host.rowY(1));
        Host.tap(120, Host.rowY(1));
        assertEquals(5, Host.screen());
        assertEquals(1, Host.num("gridWorld"));
        // A drag up by 100 px scrolls by the same 100. The drag down by 130 would pass the top, so
        // the scroll stops at 0.
        drag(350, 250);
        assertEquals(100, Host.num("gridScrollY"));
        drag(250, 380);
        assertEquals("held at the top", 0, Host.num("gridScrollY"));
        assertEquals("a drag leaves the cursor", 1, Host.call("selectedLevel"));

        int top = (Integer) Host.call("getTopOffset");
        int rowHeight = (392 - top) / 7;
        // level 14 is locked: the cursor goes there, but a second tap starts nothing
        Host.tap(30 + 45 + 22, top + 3 * rowHeight + rowHeight / 2);
        assertEquals(14, Host.call("selectedLevel"));
        Host.tap(30 + 45 + 22, top + 3 * rowHeight + rowHeight / 2);
        assertFalse((Boolean) Host.get("inGameView"));
        Host.tap(30 + 2 * 45 + 22, top + rowHeight / 2 + 5);
        assertEquals(3, Host.call("selectedLevel"));
        // The point x 10, y 420 lies on the left soft key.
        Host.tap(10, 420);
        Host.waitUntil(() -> (Boolean) Host.get("inGameView"), "the game");
        assertEquals(1, Host.num("gameMode"));
        assertEquals(1, Host.num("challengeWorld"));
        assertEquals(3, Host.num("challengeLevel"));
        Host.waitUntil(() -> Host.num("turnState") == 0, "the challenge intro");
    }
}
