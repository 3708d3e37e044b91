/*
 * Plays a challenge game in four tests that run in name order on one game, which only a_ starts,
 * so each test begins in the turn state the test before it left. The tests step through the turn
 * states with OK presses and check the hint text, the win and loss counters and the level number.
 * They borrow NormalGameTest's helpers to tap cells, place an exit and trap the creature.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Challenge: after each block the second player chooses the creature's move. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChallengeTest
{
    private static String[] labels()
    {
        return (String[]) Host.get("labels");
    }

    /**
     * Presses the left soft key and waits, up to the poll's 15 seconds, until the turn state
     * reaches next, so the test fails if OK leads to any other state.
     */
    private static void ok(int next)
    {
        Host.key(Host.LEFT_SOFT);
        NormalGameTest.waitForTurn(next);
    }

    @Test
    public void a_theIntroComesOnceThenTheLevelMessageWithTheScore()
    {
        Host.startAtMainMenu();
        Host.tap(120, Host.rowY(1));
        Host.tap(120, Host.rowY(0));
        Host.key(Host.FIRE);
        // turn state 0 is also where it stands before any game
        Host.waitUntil(() -> (Boolean) Host.get("inGameView") && NormalGameTest.turn() == 0, "the challenge intro");
        assertEquals(labels()[23], Host.get("hintText"));
        ok(1);
        // The level message counts the blocker's and the mover's wins. Here both are zero before
        // any round.
        assertEquals("Level 1\nBlocker wins: 0\nMover wins: 0", Host.get("hintText"));
        ok(2);
        assertEquals(labels()[61], Host.get("hintText"));
        // OK from states 2 and 3 leads to 4, the state where a tap blocks a cell, as in
        // NormalGameTest.
        ok(3);
        ok(4);
    }

    @Test
    public void b_thePlayerChoosesAnOpenNeighbour()
    {
        // Blocking a cell away from the creature ends the blocker's turn. State 7 shows the
        // mover's hint, 8 another hint, and 9 is where the mover picks a direction.
        NormalGameTest.tapCell(NormalGameTest.farFreeCell());
        NormalGameTest.waitForTurn(7);
        assertEquals(labels()[62], Host.get("hintText"));
        ok(8);
        assertEquals(labels()[82], Host.get("hintText"));
        ok(9);
        Host.waitUntil(() -> Host.num("phase") == 2, "the end of the blinking");
        int creature = NormalGameTest.actor(0).cell;
        // directionOpen holds one flag for each direction 0 to 5. A direction is open just when
        // its neighbour exists and is free or an exit, that is, state below 2.
        boolean[] open = (boolean[]) Host.get("directionOpen");
        for (int d = 0; d < 6; d++)
        {
            int n = (Integer) Host.call("neighborCell", creature, d, false);
            assertEquals(open[d], n >= 0 && NormalGameTest.cells()[n].state < 2);
            if (open[d])
            {
                assertTrue("open cells are lit", NormalGameTest.cells()[n].lit);
            }
        }
        // Only a tap on an open neighbour moves the creature, so the turn stays at 9.
        NormalGameTest.tapCell(NormalGameTest.farFreeCell());
        assertEquals("a cell that is no neighbour is refused", 9, NormalGameTest.turn());
        int before = Host.num("selectedDirection");
        // Right moves the selection on to another open direction. Fire then moves the creature to
        // that neighbour.
        Host.key(Host.RIGHT);
        int chosen = Host.num("selectedDirection");
        assertTrue(chosen != before && open[chosen]);
        int target = (Integer) Host.call("neighborCell", creature, chosen, false);
        Host.key(Host.FIRE);
        Host.waitUntil(() -> NormalGameTest.actor(0).cell == target, "the move");
        NormalGameTest.waitForTurn(2);
        // the tutorial step was shown already
        ok(4);
    }

    @Test
    public void c_aTrappedCreatureIsAWinForTheBlocker()
    {
        // trap blocks the creature's last free neighbour by a tap, so the blocker wins. That gives
        // state 11, one win and one round, and OK then starts level 2 with the new score.
        NormalGameTest.trap();
        NormalGameTest.waitForTurn(11);
        assertEquals(1, Host.num("challengeWins"));
        assertEquals(1, Host.num("challengeRounds"));
        ok(1);
        assertEquals(2, Host.num("challengeLevel"));
        assertEquals("Level 2\nBlocker wins: 1\nMover wins: 0", Host.get("hintText"));
        ok(2);
        ok(4);
    }

    @Test
    public void d_aCreatureOnAnExitIsAWinForTheMover()
    {
        int exit = NormalGameTest.exitNextToCreature();
        NormalGameTest.tapCell(NormalGameTest.farFreeCell());
        NormalGameTest.waitForTurn(7);
        // Unlike in b_, OK at state 7 leads straight to 9 here.
        ok(9);
        Host.waitUntil(() -> Host.num("phase") == 2, "the end of the blinking");
        // The exit was set next to the creature before the block, so tapping it moves the creature
        // onto the exit and the mover wins in state 12.
        NormalGameTest.tapCell(exit);
        NormalGameTest.waitForTurn(12);
        assertEquals(1, Host.num("challengeLosses"));
        assertEquals(2, Host.num("challengeRounds"));
        // loadState reads the stored state back into the fields, so the loss count checked next is
        // the one that was saved.
        Host.call("loadState");
        assertEquals("saved", 1, Host.num("challengeLosses"));
        ok(1);
        assertEquals("Level 3\nBlocker wins: 1\nMover wins: 1", Host.get("hintText"));
    }
}
