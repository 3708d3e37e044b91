/**
 * A drawn object of the game: the creature, the cursor, the icon sprites and the tweens that move
 * the message box and the level grid. drawMode 0 draws a rectangle, 1 the bobbing cursor, 2
 * nothing, 3 the sprite frame animState with anchor frameTimer, and 4 the animation whose id and
 * frame are packed in animState (id << 16 | frame), with frameTimer the time left in that frame.
 */
final class Actor
{
    int state;
    boolean visible;
    int cell;
    short x;
    short y;
    short drawMode;
    int animState;
    int frameTimer;
    // A move runs in 10-bit fixed point from startX/startY at velX/velY per ms.
    int moving;
    int moveTime;
    int moveDuration;
    int startX;
    int startY;
    int velX;
    int velY;
}
