package unnamed;

import com.sorrent.game.GameMIDletIce2;

/** The running MIDlet and the game's one canvas, set when the MIDlet first starts. */
public final class Screen {
    /**
     * Both are set once in startApp and read everywhere without a null check.
     */
    public static GameMIDletIce2 midlet;
    public static Viewport viewport;
}
