package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Elements are int arrays. Type 0 (fill) is [type, y, height, color]. Type 1 (image) is [type, y,
 * height, scroll, width, imageId, pieces, columns, file].
 */
public final class LayoutElements {
    /** Creates a fill element */
    public static final int[] createFill(int color, int scrollY, int height) {
        int e[] = new int[4];
        e[0] = 0;
        e[1] = scrollY;
        e[2] = height;
        e[3] = color;
        return e;
    }

    /** Creates an image element */
    public static final int[] createImage(int yScrollOffset, int scrollOffset, int imageId, int pieces, int columns, int fileIndex) {
        int e[] = new int[9];
        e[0] = 1;
        e[1] = yScrollOffset;
        e[3] = scrollOffset;
        e[5] = imageId;
        e[6] = pieces;
        e[7] = columns;
        e[8] = fileIndex;
        Image img = ImageCache.get(imageId, fileIndex);
        e[4] = img.getWidth() * columns;
        // The total height is exact only when pieces is a multiple of columns; integer division
        // drops any remainder.
        e[2] = img.getHeight() * (pieces / columns);
        return e;
    }

    /** Draws element */
    public static final void drawElement(int[] element, Graphics g) {
        // Skips elements whose y lies at or below the level limit scaled by the camera's vertical
        // scroll.
        if (element[1] >= (Level.limits[0] - (Camera.cameraY * 16 >> 10))) return;
        int yPos = element[1] + Camera.offsetY;
        switch (element[0]) {
            case 0:
                g.setColor(element[3]);
                g.fillRect(Camera.left, yPos, Screen.viewport.width, element[2]);
                break;
            case 1:
                // The scroll factor is in 1/1024 units; for example, 512 moves the image at half
                // the parallax speed.
                int xPos = -(int) ((Camera.parallax(Camera.cameraX) * (long) element[3]) >> 10);
                // Wraps a negative offset into the range (-width, 0] so that tiling starts just
                // off the left edge.
                if (xPos < 0) xPos += (-xPos / element[4]) * element[4];
                int pieces, file = element[8],
                        width = element[4], columns = element[7], pieceWidth = width / columns, rowHeight = element[2] * columns / (pieces = element[6]), imageId = element[5];

                // Repeat the image pieces across the screen width
                for (; xPos < Screen.viewport.width; ) {
                    int p = yPos;
                    for (int h = 0; h < pieces; h++) {
                        // Each later row of columns goes one row down and x returns to the row
                        // start.
                        if (h > 0 && h % columns == 0) {
                            p += rowHeight;
                            xPos -= width;
                        }

                        g.drawImage(ImageCache.get(imageId + h, file), Screen.viewport.offsetX + xPos, p, Graphics.TOP | Graphics.LEFT);
                        xPos += pieceWidth;
                    }
                }
                return;
        }
    }
}
