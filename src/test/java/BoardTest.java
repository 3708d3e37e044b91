import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The hex board's rules, run on the board of the first level as the game built it. */
public class BoardTest
{
    @BeforeClass
    public static void startFirstLevel()
    {
        Host.start();
        Host.key(-6);
        Host.waitUntil(() -> Host.num("turnState") == 1, "the first level");
    }

    private static Cell[] cells()
    {
        return (Cell[]) Host.get("cells");
    }

    private static Actor creature()
    {
        return ((Actor[]) Host.get("actors"))[0];
    }

    /** Empties the board, then marks the exits and places the creature. */
    private static void board(int creatureCell, int[] exits, int[] blocked)
    {
        for (Cell cell : cells())
        {
            cell.state = 0;
        }
        for (int c : exits)
        {
            cells()[c].state = 1;
        }
        for (int c : blocked)
        {
            cells()[c].state = 2;
        }
        creature().cell = creatureCell;
    }

    @Test
    public void neighboursFollowTheShiftedColumns()
    {
        // cell, then its neighbours in directions 0 (up) to 5 (up-left)
        int[][] expected = {
            {0, -1, -1, 9, 1, -1, -1},
            {9, -1, 17, 18, 10, 1, 0},
            {30, 29, 38, 39, 31, 22, 21},
            {16, 15, 24, 25, -1, 8, 7},
            {59, 58, -1, -1, -1, -1, 50},
        };
        for (int[] row : expected)
        {
            for (int dir = 0; dir < 6; dir++)
            {
                assertEquals("cell " + row[0] + " direction " + dir, row[dir + 1], Host.call("neighborCell", row[0], dir, false));
            }
        }
        // the cursor wraps to the other side of the board
        assertEquals(8, Host.call("neighborCell", 0, 0, true));
        assertEquals(54, Host.call("neighborCell", 3, 5, true));
    }

    @Test
    public void creatureStepsTowardsTheNearestExit()
    {
        board(30, new int[] {33, 51}, new int[0]);
        assertEquals(31, Host.call("chooseNextCell", creature()));
        assertEquals(2, cells()[31].distance);
    }

    @Test
    public void anExitNextToTheCreatureIsTakenAtOnce()
    {
        board(30, new int[] {33, 22}, new int[0]);
        assertEquals(22, Host.call("chooseNextCell", creature()));
    }

    @Test
    public void aCreatureWithNoWayOutIsTrapped()
    {
        board(30, new int[] {33}, new int[] {29, 38, 39, 31, 22, 21});
        assertEquals(-1, Host.call("chooseNextCell", creature()));
        // free neighbours that lead to no exit trap it as well
        board(0, new int[] {59}, new int[] {17, 18, 10, 2});
        assertEquals(-1, Host.call("chooseNextCell", creature()));
    }
}
