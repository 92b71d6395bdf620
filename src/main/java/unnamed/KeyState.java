package unnamed;

/** Keys held down, one bit each, set and cleared by Viewport. */
public final class KeyState {
    /** Game-action keys held */
    public static long keys;
    /** Number keys 2, 4, 8, 6 and 5 held, with the bits of the matching game actions */
    public static long keysAlt;
    /** Bits of UP (jump), LEFT (brake), DOWN, RIGHT (accelerate) and FIRE */
    public static final long[] masks = {
            1L, 2L, 4L, 8L, 16L
    };
}
