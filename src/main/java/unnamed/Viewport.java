/*
 * The one canvas: paint draws the title, the game, or the game under a message, chosen by the
 * MIDlet's state, and always finishes with the soft-key labels. Key presses either run a command
 * through the MIDlet's commandAction or become held-key bits in KeyState for the play loop. Hiding
 * and showing the canvas pause and resume the level.
 */
package unnamed;

import com.sorrent.game.GameMIDletIce2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's full-screen canvas: the HUD strip above clipY, the game area below it, and a line
 * for the soft-key labels at the bottom.
 */
public final class Viewport extends Canvas {
    public int width, height, clipX, clipY, clipWidth, clipHeight, bottom, topInset, offsetX;
    public final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public final Font accentFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    /** Time of the last loop step, 0 before the first */
    public long savedTime;

    private static final int[] ACTIONS = {
            UP, LEFT, DOWN, RIGHT, FIRE
    };
    private static final int[] NUMBERS = {
            KEY_NUM2, KEY_NUM4, KEY_NUM8, KEY_NUM6, KEY_NUM5
    };

    public Viewport() {
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        // The HUD strip is the top 40 pixels, and the game area starts below it.
        clipY = topInset = 40;
        // The soft-key line is one small-font line tall. With a 320-pixel canvas and a 14-pixel
        // font, bottom is 306 and clipHeight is 306 - 40 = 266.
        bottom = height - font.getHeight();
        clipWidth = width;
        clipHeight = bottom - clipY;
    }

    /** Repaints the whole canvas */
    public final void refresh() {
        repaint();
    }

    /** A plain framed box */
    public static final void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x203050);
        g.fillRect(x, y, w, h);
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, w - 1, h - 1);
    }

    protected void paint(Graphics g) {
        TextRenderer.graphics = g;
        GameMIDletIce2 midlet = Screen.midlet;
        // Starts each paint from the whole canvas, whatever clip an earlier paint left.
        g.setClip(0, 0, width, height);
        if (midlet.state == GameMIDletIce2.TITLE) {
            g.setColor(0x1E3C78);
            g.fillRect(0, 0, width, height);
            TextRenderer.setFont(accentFont);
            TextRenderer.drawText(Strings.getString(0), width >> 1, height / 3, Graphics.HCENTER | Graphics.VCENTER);
            TextRenderer.setFont(font);
            TextRenderer.drawText(Strings.getString(1), width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
        } else if (midlet.state != GameMIDletIce2.NONE) {
            LevelController.render(g);
            if (midlet.state == GameMIDletIce2.MESSAGE) {
                // Widened again before the panel, so the message is not cut by any clip left from
                // rendering the game.
                g.setClip(0, 0, width, height);
                int panelHeight = font.getHeight() * 3;
                // The panel is 4 pixels in from each side and three lines tall, centred in the
                // game area.
                drawPanel(g, 4, clipY + (clipHeight - panelHeight >> 1), width - 8, panelHeight);
                TextRenderer.setFont(font);
                TextRenderer.drawText(midlet.message, width >> 1, clipY + (clipHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        // Painted last in every state, so the labels sit over whatever the state drew.
        g.setClip(0, bottom, width, height - bottom);
        g.setColor(0);
        g.fillRect(0, bottom, width, height - bottom);
        drawLabel(g, CommandBar.leftCommand(), CommandBar.leftKeyCode);
        drawLabel(g, CommandBar.rightCommand(), CommandBar.rightKeyCode);
    }

    /** The label goes to the corner of the soft key that runs the command: -6 left, -7 right. */
    private void drawLabel(Graphics g, Command command, int keyCode) {
        if (command != null) {
            g.setFont(font);
            g.setColor(0xFFFFFF);
            boolean left = keyCode == -6;
            // The label sits 1 pixel in from its corner, on the canvas's bottom edge.
            g.drawString(command.getLabel(), left ? 1 : width - 1, height, Graphics.BOTTOM | (left ? Graphics.LEFT : Graphics.RIGHT));
        }
    }

    protected void keyPressed(int keyCode) {
        Command command;
        if (keyCode == CommandBar.leftKeyCode) command = CommandBar.leftCommand();
        else if (keyCode == CommandBar.rightKeyCode) command = CommandBar.rightCommand();
        else if (Screen.midlet.state != GameMIDletIce2.GAME && getGameAction(keyCode) == FIRE) command = CommandBar.leftCommand();
        else {
            setKey(keyCode, true);
            return;
        }
        // A soft key with no command does nothing. Keys routed to commands never reach setKey, so
        // they set no held bits.
        if (command != null) Screen.midlet.commandAction(command, this);
    }

    protected void keyReleased(int keyCode) {
        setKey(keyCode, false);
    }

    private void setKey(int keyCode, boolean down) {
        int action = getGameAction(keyCode);
        // The keyCode test comes first, so a number key whose game action is the same direction
        // only changes keysAlt. For example, KEY_NUM6 at k = 3 sets keysAlt bit 8, while a key
        // whose game action is RIGHT sets bit 8 of keys.
        for (int k = 0; k < 5; k++) {
            if (keyCode == NUMBERS[k]) {
                KeyState.keysAlt = down ? KeyState.keysAlt | KeyState.masks[k] : KeyState.keysAlt & ~KeyState.masks[k];
            } else if (action == ACTIONS[k]) {
                KeyState.keys = down ? KeyState.keys | KeyState.masks[k] : KeyState.keys & ~KeyState.masks[k];
            }
        }
    }

    protected void hideNotify() {
        // Stops the level while another screen covers the canvas.
        LevelController.pause();
    }

    protected void showNotify() {
        // Restarts the level when the canvas is visible again.
        LevelController.resume();
    }
}
