package unnamed;

import com.sorrent.game.GameMIDletIce2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Starts the real MIDlet headless once, with the soft keys swapped, and steps its play loop. */
public final class Game {
    /**
     * The MIDlet starts only on the first call. Every later call returns the same instance.
     */
    public static GameMIDletIce2 midlet() throws Exception {
        if (Screen.midlet == null) {
            Headless.main(new String[] {
                    "--usesystemclassloader", "--quiet", "--propertiesjad", "src/test/resources/swapped.jad", "com.sorrent.game.GameMIDletIce2"
            });
            // The tests step the loop themselves
            Screen.midlet.destroyApp(true);
            // The wait gives the destroy time to take effect before the tests drive the loop
            // themselves.
            Thread.sleep(200);
        }
        return Screen.midlet;
    }

    /** Presses and releases a key by its code */
    public static void key(int keyCode) {
        Screen.viewport.keyPressed(keyCode);
        Screen.viewport.keyReleased(keyCode);
    }

    /** Presses and releases a Canvas game action */
    public static void press(int action) {
        key(Screen.viewport.getKeyCode(action));
    }

    /** Steps the loop as GameMIDletIce2.run does, 40 ms a frame */
    public static void frames(int count) {
        for (int k = 0; k < count; k++) {
            LevelController.updateGame(40);
            // The MIDlet's state is synced after every update, so messages and state changes are
            // seen between frames, as the tests expect.
            Screen.midlet.syncState();
        }
    }

    /** A new game at level, past its intro message */
    public static void level(int level) throws Exception {
        midlet();
        // Clearing keys stops a key still held from an earlier test from carrying into the new
        // level.
        KeyState.keys = KeyState.keysAlt = 0L;
        LevelController.resume();
        // Clearing this flag makes the level start as a new game's would, not as a retry.
        LevelController.retrying = false;
        LevelController.resetGame();
        LevelController.startLevel(level);
        Screen.midlet.changeState(GameMIDletIce2.GAME);
        frames(2);
        // Not every level opens with a message, so command 3 dismisses one only if it is shown.
        if (Screen.midlet.state == GameMIDletIce2.MESSAGE) Screen.midlet.commandAction(CommandBar.getCommand(3), null);
        frames(2);
    }

    /** Puts the player on ground segment at x (pixels), grounded, with speed */
    public static void place(int segment, int x, int speed) {
        Sprite player = LevelController.player;
        // Positions are in 1/64 pixel. For example, x 290 becomes 18560, and the ground y found
        // there lands in lastResult.
        Level.computeBounds(World.layers[0][segment], x << 6);
        player.setPosition(x << 6, Level.lastResult);
        // Current and next values are both set, so the placement holds from the first frame.
        player.values[2] = player.newValues[2] = speed;
        player.values[3] = player.newValues[3] = 0;
        player.values[6] = player.newValues[6] = 1;
        player.values[7] = player.newValues[7] = segment;
        // This clears flag bits 1 to 3 and sets 4, the value a rider has after dropping off its
        // carrier.
        player.flags = player.flags & ~0xe | 4;
    }

    /** Steps frames while the player holds a key (a Canvas game action) */
    public static void hold(int action, int count) {
        Screen.viewport.keyPressed(Screen.viewport.getKeyCode(action));
        frames(count);
        // The key is released only after the frames, so it stays held for the whole count.
        Screen.viewport.keyReleased(Screen.viewport.getKeyCode(action));
    }

    public static Sprite find(int type) {
        for (int k = 0; k < SpriteManager.spriteCount; k++) if (SpriteManager.sprites[k].type == type) return SpriteManager.sprites[k];
        return null;
    }

    public static Image paint() {
        Image image = Image.createImage(Screen.viewport.width, Screen.viewport.height);
        Screen.viewport.paint(image.getGraphics());
        return image;
    }

    public static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is masked off so that colours compare as 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    /** Left and right x of the bright (text) pixels in the box, or null when there are none */
    public static int[] brightSpan(Image image, int x0, int y0, int x1, int y1) {
        int[] span = null;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                int rgb = pixel(image, x, y);
                // A pixel is bright only when all three channels exceed 0xC0, so white text counts
                // and darker HUD colours do not.
                if ((rgb >> 16) > 0xC0 && (rgb >> 8 & 0xFF) > 0xC0 && (rgb & 0xFF) > 0xC0) {
                    if (span == null) span = new int[] {x, x};
                    span[0] = Math.min(span[0], x);
                    span[1] = Math.max(span[1], x);
                }
            }
        }
        return span;
    }

    public static final int FIRE = Canvas.FIRE, UP = Canvas.UP, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT;
}
