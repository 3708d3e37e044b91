/**
 * One cell of the hex board. state is 0 free, 1 exit and 2 blocked. Cells of odd columns are
 * shifted half a cell down.
 */
final class Cell
{
    short index;
    int state;
    boolean lit;
    int baseIcon;
    int altIcon;
    int overlayIcon;
    boolean shifted;
    int column;
    int row;
    short screenX;
    short screenY;
    // filled by computeCellCosts: steps to the nearest exit (666 unreached) and routes reaching it
    int distance;
    int pathCount;
    boolean queued;
}
