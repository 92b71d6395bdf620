package unnamed;

import javax.microedition.lcdui.Graphics;

/** The in-game menu of gamePhase 5: Resume and Quit on the soft keys. */
public final class Dialog {
    public static final void render(Graphics g) {
        Viewport viewport = Screen.viewport;
        // The panel is three quarters of the game area wide and three lines tall, centred in the
        // game area.
        int width = viewport.clipWidth * 3 >> 2, height = LevelController.lineHeight * 3;
        // The clip is widened to the whole canvas before the panel is drawn.
        g.setClip(0, 0, viewport.width, viewport.height);
        Viewport.drawPanel(g, viewport.width - width >> 1, viewport.clipY + (viewport.clipHeight - height >> 1), width, height);
        TextRenderer.setFont(viewport.font);
        TextRenderer.drawText(Strings.getString(2), viewport.width >> 1, viewport.clipY + (viewport.clipHeight >> 1),
                Graphics.HCENTER | Graphics.VCENTER);
    }

    /** FIRE resumes, as the Resume command does */
    public static final void update(int delta) {
        if ((LevelController.inputKeys & KeyState.masks[4]) != 0L) {
            // FIRE runs the same path as the Resume soft key.
            Screen.midlet.commandAction(CommandBar.getCommand(7), Screen.viewport);
        }
    }
}
