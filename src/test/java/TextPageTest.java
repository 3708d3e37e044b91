/*
 * Reopens Help before every test from whatever screen the last one left. It then checks scrolling
 * by keys, by a drag, and by holding the down arrow zone, reading scroll positions only once any
 * timed scroll and any fling have stopped. A last test fills the counters and compares the
 * Statistics text with the layout string.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Help scrolls by keys, by dragging and by the arrow zones; Statistics shows the counters. */
public class TextPageTest
{
    @BeforeClass
    public static void startAtMainMenu()
    {
        Host.startAtMainMenu();
    }

    @Before
    public void openHelp()
    {
        // RIGHT_SOFT is pressed until the main menu shows, which undoes Help or Statistics left
        // open by an earlier test.
        while (Host.screen() != 0)
        {
            Host.key(Host.RIGHT_SOFT);
        }
        Host.tap(120, Host.rowY(4));
        Host.waitUntil(() -> Host.screen() == 6 && Host.num("scrollPos") == 0, "Help");
        // At least three scroll lines are needed, so lines[1] and lines[2] below are reachable and
        // not clamped.
        assertTrue("the help text is longer than the page", Host.num("lastScrollLine") > 2);
    }

    private static int scroll()
    {
        Host.waitUntil(() -> !(Boolean) Host.call("isTimedScrollRunning") && Host.num("scrollVelocity") == 0, "the scroll to stop");
        // scrollPos carries 10 fraction bits, so the shift turns it into whole pixels, which are
        // compared with lineOffsets.
        return Host.num("scrollPos") >> 10;
    }

    @Test
    public void keysScrollLineByLineAndStopAtBothEnds()
    {
        short[] lines = (short[]) Host.get("lineOffsets");
        Host.key(Host.UP);
        // UP at the top stays at 0.
        assertEquals(0, scroll());
        Host.key(Host.DOWN);
        assertEquals(lines[1], scroll());
        Host.key(Host.DOWN);
        assertEquals(lines[2], scroll());
        Host.key(Host.UP);
        assertEquals(lines[1], scroll());
        int last = Host.num("lastScrollLine");
        // Three extra DOWN presses past the last line show that scrolling stops at lastScrollLine.
        for (int i = 0; i < last + 3; i++)
        {
            Host.key(Host.DOWN);
        }
        assertEquals(last, Host.num("currentLine"));
        assertEquals(lines[last], scroll());
    }

    @Test
    public void draggingScrollsTheText()
    {
        Host.display().pointerPressed(120, 300);
        Host.settle();
        Host.display().pointerDragged(120, 260);
        Host.settle();
        // A 40-pixel drag upward, from y 300 to 260, moves the text by exactly 40 pixels.
        assertEquals(40, Host.num("scrollPos") >> 10);
        Host.display().pointerReleased(120, 260);
        Host.settle();
        // Any fling after the release can only move the text further down, never back.
        assertTrue(scroll() >= 40);
    }

    @Test
    public void holdingTheDownArrowScrolls()
    {
        Host.display().pointerPressed(120, 408);
        Host.waitUntil(() -> Host.num("scrollPos") > 0, "the text to scroll while the arrow is held");
        Host.display().pointerReleased(120, 408);
        Host.settle();
        // Holding the arrow scrolls the text without leaving Help.
        assertEquals(6, Host.screen());
    }

    @Test
    public void statisticsShowRankAndCounters()
    {
        Host.key(Host.RIGHT_SOFT);
        // The counters are set before Statistics opens so that its text is built from them.
        Host.set("totalBlocked", 40);
        Host.set("normalWins", 6);
        Host.set("normalLosses", 2);
        Host.set("challengeRounds", 3);
        Host.tap(120, Host.rowY(3));
        Host.waitUntil(() -> Host.screen() == 4, "Statistics");
        // The won share is 6 / (6 + 2) = 75%.
        assertEquals("Your rank:\nApprentice\n\nCells blocked: 40\nLevels won: 6\nLevels lost: 2\nWon: 75%\nChallenge rounds: 3\n",
                Host.get("layoutString"));
    }
}
