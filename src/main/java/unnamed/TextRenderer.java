package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Draws white text on the Graphics of the paint in progress. */
public final class TextRenderer {
    /** Set by Viewport.paint before anything is drawn */
    public static Graphics graphics;
    /**
     * The font persists between calls until the next setFont.
     */
    private static Font font = Font.getDefaultFont();

    public static final void setFont(Font f) {
        font = f;
    }

    /** MIDP anchors; VCENTER, which drawString does not take for text, centres the line on y. */
    public static final void drawText(String text, int x, int y, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            // The line moves up half a font height (7 px for a 14 px font) and is then drawn
            // TOP-anchored.
            y -= font.getHeight() >> 1;
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
        }
        // The Graphics is valid only during the paint that set it.
        graphics.setFont(font);
        graphics.setColor(0xFFFFFF);
        graphics.drawString(text, x, y, anchor);
    }

    public static final int getLineHeight(Font f) {
        return f.getHeight();
    }
}
