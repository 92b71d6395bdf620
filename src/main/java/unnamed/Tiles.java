package unnamed;

/** Frame sequences: {current frame, frame count, updates per frame, updates counted}. */
public final class Tiles {
    /** The player riding */
    public static final int[] riderTiles = {
            0, 4, 4, 0
    };
    /** The flag */
    public static final int[] flagTiles = {
            0, 2, 8, 0
    };
    /** The player lost */
    public static final int[] lostTiles = {
            0, 2, 3, 0
    };

    /** Rewinds the sequence to frame */
    public static final void prepare(int[] sequence, int frame) {
        // These arrays are static, so every holder of one shares its frame and count. Zeroing the
        // count gives the frame its full time.
        sequence[0] = frame;
        sequence[3] = 0;
    }
}
