/*
 * Plays one normal game from a first run through seven tests that run in name order, each starting
 * in the turn state the last one left; only a_ starts the game. The helpers read cells and actors
 * by reflection, with actor 0 the creature and actor 1 the cursor. ChallengeTest reuses them,
 * above all farFreeCell, exitNextToCreature and trap, to set up a block, a loss and a win. The
 * turn states seen here are 1 the level message, 3 a tutorial step, 4 the player's block, 11 a
 * win, 12 a loss, and 13 and 14 the end messages.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A normal game from the first run: the level start, turns by touch and keys, win, loss, menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NormalGameTest
{
    static Cell[] cells()
    {
        return (Cell[]) Host.get("cells");
    }

    static Actor actor(int i)
    {
        return ((Actor[]) Host.get("actors"))[i];
    }

    static int turn()
    {
        return Host.num("turnState");
    }

    /**
     * Fails after the poll's 15 seconds if the turn state never reaches the given value, then
     * waits out the pass that set it.
     */
    static void waitForTurn(int state)
    {
        Host.waitUntil(() -> turn() == state, "turn state " + state);
    }

    /** Taps the centre of a cell. */
    static void tapCell(int c)
    {
        Host.tap(cells()[c].screenX, cells()[c].screenY);
    }

    /** Taps a message once it has slid into place. */
    static void tapMessage()
    {
        // The tap's y comes from boxY, so it first waits until the slide tween has stopped and the
        // box has stopped moving. The tap then lands 10 px below the box's top.
        Host.waitUntil(() -> ((Actor) Host.get("messageSlideTween")).moving == 0, "the message in place");
        Host.tap(120, Host.num("boxY") + 10);
    }

    /** A free cell away from the creature and its neighbours. */
    static int farFreeCell()
    {
        // Walks the 60 cells from the highest index down and returns the first free one that is
        // neither the creature's cell nor one of its neighbours. A neighbour off the board comes
        // back as -1 and matches no cell.
        for (int c = 59; c >= 0; c--)
        {
            boolean near = c == actor(0).cell;
            for (int d = 0; d < 6; d++)
            {
                near |= (Integer) Host.call("neighborCell", actor(0).cell, d, false) == c;
            }
            if (!near && cells()[c].state == 0)
            {
                return c;
            }
        }
        throw new AssertionError("no free cell");
    }

    @Test
    public void a_levelStartsWithItsLayoutAndMessages()
    {
        Host.start();
        Host.key(Host.LEFT_SOFT);
        waitForTurn(1);
        // Byte 0 of the first layout is the creature's cell, byte 1 the number of blocked cells
        // and byte 2 the number of exits, as the counts below check.
        byte[] layout = ((Pickup[]) Host.get("layoutsA"))[0].data;
        assertEquals(layout[0], actor(0).cell);
        int blocked = 0;
        int exits = 0;
        for (Cell cell : cells())
        {
            blocked += cell.state == 2 ? 1 : 0;
            exits += cell.state == 1 ? 1 : 0;
        }
        assertEquals(layout[1], blocked);
        assertEquals(layout[2], exits);
        Host.key(Host.LEFT_SOFT);
        waitForTurn(3);
        assertEquals("the first tutorial step", ((String[]) Host.get("labels"))[80], Host.get("hintText"));
        int height = Host.num("boxHeight");
        // The right soft key opens the game menu, and Up then Fire pick an item that asks a
        // question. No closes the question back to the menu on item 9, and Down then Fire return
        // to the game.
        Host.key(Host.RIGHT_SOFT);
        Host.key(Host.UP);
        Host.key(Host.FIRE);
        Host.key(Host.RIGHT_SOFT);
        assertEquals("No keeps the menu", 9, Host.selectedItem());
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        Host.waitUntil(() -> (Boolean) Host.get("inGameView"), "the game");
        // The message box comes back at the height it had before the menu.
        assertEquals("the message after a question", height, Host.num("boxHeight"));
        tapMessage();
        waitForTurn(4);
    }

    @Test
    public void b_aTapBlocksAFreeCellAndTheCreatureSteps()
    {
        // Leaves taken at the highest blocked cell, which a tap must not block again.
        int taken = -1;
        for (int c = 0; c < 60; c++)
        {
            taken = cells()[c].state == 2 ? c : taken;
        }
        tapCell(taken);
        assertEquals("a taken cell is refused", 4, turn());
        // below the lowest cell of a shifted column, still within the board
        Host.tap(cells()[33].screenX, cells()[33].screenY + 23);
        assertEquals("a tap under the board blocks no cell", 4, turn());
        int cell = farFreeCell();
        // Blocking the cell for a moment lets chooseNextCell predict the creature's step with that
        // block in place. Freeing the cell again leaves the real block to the tap.
        cells()[cell].state = 2;
        int expected = (Integer) Host.call("chooseNextCell", actor(0));
        cells()[cell].state = 0;
        tapCell(cell);
        // The block sound is one of entries 13 to 15, and a player exists while it plays.
        Host.waitUntil(() -> Host.num("playingSound") >= 13 && Host.num("playingSound") <= 15, "a block sound of entries 13 to 15");
        assertNotNull(Host.get("player"));
        waitForTurn(4);
        assertEquals(2, cells()[cell].state);
        assertEquals(expected, actor(0).cell);
        assertEquals(1, Host.num("totalBlocked"));
    }

    @Test
    public void c_keysMoveTheCursorAndFireBlocks()
    {
        int start = actor(1).cell;
        // Keypad 2 moves the cursor up (direction 0) and 9 down-right (direction 2). Both wrap at
        // the board's edges, as neighborCell does with its last argument true.
        Host.key('2');
        int up = (Integer) Host.call("neighborCell", start, 0, true);
        assertEquals(up, actor(1).cell);
        Host.key('9');
        int downRight = (Integer) Host.call("neighborCell", up, 2, true);
        assertEquals(downRight, actor(1).cell);
        Host.key('8');
        Host.key('7');
        Host.key(Host.RIGHT);
        int c = actor(1).cell;
        // The cell reached by the last keys may already be taken, so the test first reads whether
        // Fire will block it. Either way the turn ends back at 4.
        boolean free = (Boolean) Host.call("isFreeCell", cells()[c]);
        Host.key(Host.FIRE);
        if (free)
        {
            Host.waitUntil(() -> cells()[c].state == 2, "the block");
            waitForTurn(4);
        }
        else
        {
            assertEquals(4, turn());
        }
    }

    @Test
    public void d_aTrappedCreatureWinsTheLevel()
    {
        trap();
        waitForTurn(11);
        assertEquals(1, Host.num("normalWins"));
        // Winning level 1 raises the best level to 2. Clearing the field and calling loadState
        // shows that the value came back from the stored record.
        assertEquals(2, Host.num("bestLevel0"));
        Host.set("bestLevel0", 0);
        Host.call("loadState");
        assertEquals("the win was saved", 2, Host.num("bestLevel0"));
        Host.key(Host.LEFT_SOFT);
        waitForTurn(1);
        assertEquals(2, Host.num("normalLevel"));
        assertEquals("Level 2 of 70", Host.get("hintText"));
    }

    @Test
    public void e_aCreatureOnAnExitLosesTheLevel()
    {
        Host.key(Host.LEFT_SOFT);
        waitForTurn(4);
        // The exit is placed next to the creature before the block, so the creature's step after
        // the tap lands on it and the level is lost.
        int exit = exitNextToCreature();
        tapCell(farFreeCell());
        waitForTurn(12);
        assertEquals(exit, actor(0).cell);
        assertEquals(1, Host.num("normalLosses"));
        tapMessage();
        waitForTurn(1);
        assertEquals("the same level again", 2, Host.num("normalLevel"));
    }

    @Test
    public void f_menuResumesOrQuitsAndContinueComesBack()
    {
        Host.key(Host.RIGHT_SOFT);
        // The right soft key leaves the game for menu screen 2, and Fire resumes at the level
        // message. A tap on the right soft key later does the same as the key.
        assertEquals(2, Host.screen());
        assertFalse((Boolean) Host.get("inGameView"));
        Host.key(Host.FIRE);
        Host.waitUntil(() -> (Boolean) Host.get("inGameView"), "the game");
        assertEquals(1, turn());
        assertEquals("Level 2 of 70", Host.get("hintText"));
        Host.tap(220, 420);
        assertEquals(2, Host.screen());
        Host.key(Host.UP);
        // Item 9 quits after a question. Yes, the left soft key, returns to the main menu, clears
        // the session and leaves byte 3 of the stored settings at 1. Item 0, the Continue row that
        // LaterRunTest finds hidden before any game, is then selected and resumes level 2.
        assertEquals(9, Host.selectedItem());
        Host.key(Host.FIRE);
        Host.key(Host.LEFT_SOFT);
        Host.waitUntil(() -> !(Boolean) Host.get("inGameView") && Host.screen() == 0, "the main menu");
        assertFalse((Boolean) Host.get("sessionValid"));
        assertEquals(1, Host.record("ropt")[3]);
        assertEquals(0, Host.selectedItem());
        Host.key(Host.FIRE);
        Host.waitUntil(() -> (Boolean) Host.get("inGameView") && turn() == 1, "the continued game");
        assertEquals(0, Host.num("gameMode"));
        assertEquals(2, Host.num("normalLevel"));
    }

    @Test
    public void g_theLastLevelEndsInTheEndMessages()
    {
        Host.key(Host.LEFT_SOFT);
        waitForTurn(4);
        // Setting the level to 70 makes the next win the last level's. OK then leads through
        // states 14 and 13, the end messages, and only the right soft key leaves them.
        Host.set("normalLevel", 70);
        trap();
        waitForTurn(11);
        Host.key(Host.LEFT_SOFT);
        waitForTurn(14);
        Host.key(Host.LEFT_SOFT);
        waitForTurn(13);
        Host.key(Host.LEFT_SOFT);
        assertEquals("OK does not close the end", 13, turn());
        Host.key(Host.RIGHT_SOFT);
        assertEquals(2, Host.screen());
    }

    /** Turns the cell above the creature, or below it at the top edge, into an exit. */
    static int exitNextToCreature()
    {
        // Direction 0 is up. At the top edge it gives -1, and direction 3, down, is used instead.
        // The state is set directly, without a turn.
        int exit = (Integer) Host.call("neighborCell", actor(0).cell, 0, false);
        exit = exit < 0 ? (Integer) Host.call("neighborCell", actor(0).cell, 3, false) : exit;
        cells()[exit].state = 1;
        return exit;
    }

    /** Leaves the creature one free neighbour, and blocks it by a tap. */
    static void trap()
    {
        int creature = actor(0).cell;
        // The first neighbour that exists is left free and kept in last, and every later one is
        // blocked. The tap then blocks the kept cell, leaving the creature no free neighbour.
        int last = -1;
        for (int d = 0; d < 6; d++)
        {
            int n = (Integer) Host.call("neighborCell", creature, d, false);
            if (n >= 0)
            {
                cells()[n].state = last == -1 ? 0 : 2;
                last = last == -1 ? n : last;
            }
        }
        tapCell(last);
    }
}
