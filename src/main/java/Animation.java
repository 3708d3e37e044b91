/** A sprite animation: frames with their durations in ms, drawn with one anchor. */
final class Animation
{
    boolean loops;
    int anchor;
    short frameCount;
    short[] frames;
    short[] durations;
}
