package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The sprite images and the HUD's cell strips, all in file 0. */
public final class Images {
    /**
     * All of these load the first time Images is used; a missing one fails the class
     * initialization.
     */
    public static final Image targetImage = ImageCache.get(120, 0);
    public static final Image coinImage = ImageCache.get(121, 0);
    public static final Image blockImage = ImageCache.get(122, 0);
    public static final Image ballImage = ImageCache.get(123, 0);
    /** The riding player's frames (Tiles.riderTiles) */
    public static final Image riderImage = ImageCache.get(124, 0);
    public static final Image bulletImage = ImageCache.get(125, 0);
    /** The flag's frames (Tiles.flagTiles) */
    public static final Image flagImage = ImageCache.get(126, 0);
    /** The lost player's frames (Tiles.lostTiles) */
    public static final Image lostImage = ImageCache.get(127, 0);

    // Strip metrics: image id, file, cells per row, rows, cell width, cell height.
    /** Collect counter: digits 0-9 and the separator in cell 11 */
    public static final int[] hudSizes = {
            130, 0, 12, 1, 7, 10
    };
    /** Lives: digits 0-9 */
    public static final int[] hudSpacing = {
            131, 0, 12, 1, 7, 10
    };
    /** Portrait: cell 0 normal, 1 hurt */
    public static final int[] hudOffsets = {
            132, 0, 2, 1, 40, 40
    };

    /** Draws one cell of the strip the metrics describe, its top-left at x, y. */
    public static final void drawNumber(Graphics g, int[] metrics, int cell, int x, int y) {
        // Cell k sits at column k % cells per row and row k / cells per row. In hudSizes, cell 11
        // is at 77, 0.
        int w = metrics[4], h = metrics[5];
        // Transform 0 draws the region as it is.
        g.drawRegion(ImageCache.get(metrics[0], metrics[1]), cell % metrics[2] * w, cell / metrics[2] * h, w, h, 0, x, y,
                Graphics.TOP | Graphics.LEFT);
    }
}
