/** Holds the bytes of one level layout. */
final class Pickup
{
    byte[] data;
}
