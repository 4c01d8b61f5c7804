/**
 * Animation of the pieces on the 7 x 6 piece sheet, numbered down each column.
 */
public final class FrameTable
{
    /**
     * Number of frames in the animation that starts at each piece frame; 0 for a still piece.
     * The open exit flashes between frames 6 and 7, a diamond turns through 12 to 15, and the
     * two four-frame runs that ScreenRenderer names start at 18 and 26.
     */
    public static final byte[] cycleLengths = {
        0, 0, 0, 0, 0, 0,
        2, 0, 0, 0, 0, 0,
        4, 0, 0, 0, 0, 0,
        4, 0, 0, 0, 0, 0,
        0, 0, 4, 0, 0, 0,
        0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0
    };
}
