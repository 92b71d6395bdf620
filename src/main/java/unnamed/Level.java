package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Surface queries and drawing for World's segments. A segment is two header ints (its first and
 * last x) and 7-int pieces {x0, y0, factor, slope, length along the surface, x1, y1}.
 */
public final class Level {
    /**
     * Per column of the game area (1024 world units wide): the highest [0] and lowest [1] surface
     * in world pixels (y >> 6). A column that no segment covers counts the game area's bottom as
     * its highest surface, so the background stays drawn down a gap.
     */
    public static int[][] extents;
    /** The largest [0] and smallest [1] extents on screen, set by LevelController.render */
    public static final int[] limits = new int[2];
    /** Surface y found by computeBounds */
    public static int lastResult;

    /** Index of the piece whose x range holds x, clamped to the segment's pieces */
    public static final int findIndex(int[] segment, int x) {
        int index = 0;
        // Pieces start at int 2, so p = 9 is the second piece's x0. x left of the first piece
        // gives 0 and x right of the last gives the last. The pieces must be in order of x0.
        for (int p = 9; p < segment.length && segment[p] <= x; p += 7) index++;
        return index;
    }

    /** Sets lastResult to the surface y at x */
    public static final void computeBounds(int[] segment, int x) {
        int p = 2 + findIndex(segment, x) * 7;
        int x0 = segment[p], y0 = segment[p + 1], dx = segment[p + 5] - x0;
        // This interpolates along the piece, in long to keep the product from overflowing. From
        // (0, 640) to (1024, 1280), x = 512 gives 960. A vertical piece gives y0.
        lastResult = dx == 0 ? y0 : y0 + (int) ((long) (x - x0) * (segment[p + 6] - y0) / dx);
    }

    public static final void prepare() {
        // There is one column per 16 pixels (1024 world units), plus one for the right edge: 240
        // px gives 16.
        int columns = (Screen.viewport.clipWidth >> 4) + 1;
        // The arrays are reallocated only when the column count changes.
        if (extents == null || extents[0].length != columns) extents = new int[2][columns];
        for (int c = 0; c < columns; c++) {
            extents[0][c] = Integer.MAX_VALUE;
            // These start values let the first real surface win both the min and the max.
            extents[1][c] = -2147483647;
        }
    }

    private static boolean visible(int[] segment, int p) {
        // The piece's x range overlaps the camera's width.
        return segment[p + 5] >= Camera.cameraX && segment[p] <= Camera.cameraX + (Screen.viewport.clipWidth << 6);
    }

    /** Pass 0 records the segment's surface in each column; pass 2 draws its surface line. */
    public static final void drawLayer(Graphics g, int[] segment, int pass, int layer) {
        if (pass == 0) {
            int bottom = (Camera.cameraY >> 6) + Screen.viewport.clipHeight;
            for (int c = 0; c < extents[0].length; c++) {
                // Column c is c * 1024 world units right of the camera.
                int x = Camera.cameraX + (c << 10), y = bottom;
                if (x >= segment[0] && x <= segment[1]) {
                    computeBounds(segment, x);
                    // Only covered columns feed the lowest surface.
                    y = lastResult >> 6;
                    if (y > extents[1][c]) extents[1][c] = y;
                }
                if (y < extents[0][c]) extents[0][c] = y;
            }
            return;
        }
        g.setColor(layer == 0 ? 0xFFFFFF : 0x8090A0);
        for (int p = 2; p < segment.length; p += 7) {
            if (visible(segment, p)) {
                g.drawLine(Camera.toScreenX(segment[p]), Camera.toScreenY(segment[p + 1], 0), Camera.toScreenX(segment[p + 5]),
                        Camera.toScreenY(segment[p + 6], 0));
            }
        }
    }

    /** Fills the ground under every layer-0 surface on screen in the current colour. */
    public static final void drawAll(Graphics g) {
        int bottom = Screen.viewport.clipY + Screen.viewport.clipHeight;
        for (int n = 0; n < World.layers[0].length; n++) {
            int[] segment = World.layers[0][n];
            for (int p = 2; p < segment.length; p += 7) {
                if (visible(segment, p)) {
                    int x0 = Camera.toScreenX(segment[p]), y0 = Camera.toScreenY(segment[p + 1], 0);
                    int x1 = Camera.toScreenX(segment[p + 5]), y1 = Camera.toScreenY(segment[p + 6], 0);
                    // Two triangles fill the quad under the piece down to the game area's bottom.
                    g.fillTriangle(x0, y0, x1, y1, x1, bottom);
                    g.fillTriangle(x0, y0, x1, bottom, x0, bottom);
                }
            }
        }
    }
}
