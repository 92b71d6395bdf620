/*
 * Builds and caches vertical background layouts for five layout indices and tracks which one is
 * current. For the chosen layout, selectLayout first adds up the image heights minus their
 * overlaps from ImageCache, which gives the element count and shows whether the stack falls short
 * of the screen. Only when no cached array exists does it create the image and fill elements with
 * LayoutElements. It then passes two extra image runs from layoutTable to ImageCache.fillRegion.
 * clearLayout releases the same image ids and runs with the file indices selectLayout used, but it
 * keeps the element arrays in layouts for reuse.
 */
package unnamed;

public final class HudLayout {
    /**
     * Maps each requested id to the same index, so only 0 to 4 are valid; other values throw
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[] layoutIndices = {
            0, 1, 2, 3, 4
    };

    /**
     * Each row holds: [0] the first id of a 26-image run, [1] that run's file index, [2] the first
     * id of a 9-image run, and [3] the file index clearLayout uses to release that run. A -1 in
     * [0] skips both runs.
     */
    public static final int[][] layoutTable = {
            {
                    42, 0, 6, 0
            },
            {
                    42, 2, 15, 0
            },
            {
                    69, 1, 24, 0
            },
            {
                    69, 0, 33, 0
            },
            {
                    -1, 0, -1, 0
            }
    };
    /**
     * Element arrays built on the first selection of a layout and reused on later selections.
     */
    public static final int[][][] layouts = new int[layoutIndices.length][][];
    /**
     * -1 means no layout is selected.
     */
    public static int currentLayout = -1;

    public static final void selectLayout(int layout) {
        // Map the requested id to a layout index
        layout = layoutIndices[layout];
        // The old layout's images are released only when switching to a different layout;
        // selecting the current one again does nothing.
        if (currentLayout != -1 && layout != currentLayout) clearLayout();
        if (layout != currentLayout) {
            currentLayout = layout;
            int[][] elements = layouts[layout];
            // Negative file indices are clamped to 0 before they are used and released.
            if (layoutTable[layout][1] < 0) layoutTable[layout][1] = 0;
            if (layoutTable[layout][3] < 0) layoutTable[layout][3] = 0;
            // yPos adds up the stacked height minus overlaps, index counts the element slots to
            // allocate, and rebuild marks that a filler must be added at the shortfall.
            int yPos = 0, index = 0;
            boolean rebuild = false;
            if (layout == 0) {
                index++;
                // In layout 0, images 97, 98 and 99 overlap the image above them by 48, 31 and 43
                // pixels. Example: heights 100, 80, 60 and 70 give yPos 100+32+29+27 = 188, so on
                // a 240-pixel screen a fifth slot is reserved for a 52-pixel fill.
                yPos += ImageCache.get(96, 0).getHeight();
                index++;
                yPos += ImageCache.get(97, 0).getHeight() - 48;
                index++;
                yPos += ImageCache.get(98, 0).getHeight() - 31;
                index++;
                yPos += ImageCache.get(99, 0).getHeight() - 43;
                if (yPos < Screen.viewport.height) {
                    rebuild = true;
                    index++;
                }

                // The measuring above runs on every selection; building happens only when no
                // cached array exists.
                if (elements == null) {
                    elements = new int[index][];
                    index = 0;

                    ImageCache.get(96, 0);
                    index++;
                    // The second argument is a horizontal scroll factor applied by drawElement to
                    // the camera parallax in 1/1024 units: 0x40 scrolls at 1/16 of that speed and
                    // 0x200 at half.
                    elements[0] = LayoutElements.createImage(0, 0x40, 96, 1, 1, 0);
                    // Slot [2] of an element is its height, so image 97 starts 48 pixels above the
                    // bottom of image 96.
                    int pos = elements[0][2] - 48;
                    ImageCache.get(97, 0);
                    index++;
                    elements[1] = LayoutElements.createImage(pos, 0x80, 97, 1, 1, 0);
                    if (rebuild) {
                        pos += elements[1][2];
                        index++;
                        // The fill sits flush below image 97 and is exactly as tall as the
                        // shortfall, so it pushes images 98 and 99 down until the stack reaches
                        // the screen height.
                        elements[2] = LayoutElements.createFill(0xFF837FA9, pos, Screen.viewport.height - yPos);
                    }
                    // elements[index - 1] is the fill if one was added and image 97 otherwise, so
                    // the 31-pixel overlap applies to whichever element comes before image 98.
                    pos += elements[index - 1][2] - 31;
                    ImageCache.get(98, 0);
                    elements[index++] = LayoutElements.createImage(pos, 0x100, 98, 1, 1, 0);
                    pos += elements[index - 1][2] - 43;
                    ImageCache.get(99, 0);
                    elements[index] = LayoutElements.createImage(pos, 0x200, 99, 1, 1, 0);
                }
            }
            if (layout == 1 || layout == 4) {
                // Layout 1 starts with image 100. Layout 4 starts with a solid fill instead and
                // uses file 3 for the header, file 4 for the rows, and different colors.
                int fillRows = 0, headerFile = 0, rowFile = 0, topColor = 0x7493E4, fillColor = 0x41777;
                if (layout == 4) {
                    headerFile = 3;
                    topColor = 0x516E9F;
                    rowFile = 4;
                    fillColor = 0x21756;
                }
                // Free space up to this size gets a single fill at the bottom
                int minGap = Screen.viewport.bottom >> 3;
                boolean isTransparent = layout == 1;

                if (isTransparent) {
                    index++;
                    yPos += ImageCache.get(100, 0).getHeight();
                } else index++;
                index++;
                yPos += ImageCache.get(101, headerFile).getHeight();
                index++;
                yPos += ImageCache.get(102, rowFile).getHeight();
                index++;
                yPos += ImageCache.get(103, rowFile).getHeight();
                // fillRows counts rows 103 to 106; the gap logic below uses it.
                fillRows++;
                index++;
                yPos += ImageCache.get(104, rowFile).getHeight();
                fillRows++;
                index++;
                yPos += ImageCache.get(105, rowFile).getHeight();
                fillRows++;
                index++;
                yPos += ImageCache.get(106, rowFile).getHeight();
                fillRows++;

                int topHeight = 0;
                int areaHeight = Screen.viewport.height;
                // In layout 4 the stack is measured against viewport.bottom, and the top fill
                // starts at topInset and grows by a quarter of the spare space plus 100. Example:
                // bottom 300, yPos 150 and topInset 20 give spare 130 and topHeight 20+32+100 =
                // 152, so yPos becomes 302 and no filler is added.
                if (!isTransparent) {
                    areaHeight = Screen.viewport.bottom;
                    topHeight = Screen.viewport.topInset + 0;
                    int spare = areaHeight - yPos - topHeight;
                    if (spare > 0) {
                        topHeight += (spare >> 2) + 100;
                    }
                    yPos += topHeight;
                }
                int gapHeight = 0;
                // When the stack falls short, free space above minGap reserves four fills: three
                // gaps of freeSpace/4 between the rows and one bottom fill. Otherwise only the
                // bottom fill is reserved. Example: area 320, yPos 200 and minGap 40 give three
                // 30-pixel gaps and a bottom fill of 320-290 = 30.
                if (yPos < areaHeight) {
                    int fillCount = 4;
                    int freeSpace = areaHeight - yPos;
                    if (freeSpace > minGap) gapHeight = freeSpace / 4;
                    else fillCount = 1;
                    index += fillCount;
                    rebuild = true;
                }
                if (elements == null) {
                    elements = new int[index][];
                    index = 0;
                    if (isTransparent) {
                        ImageCache.get(100, 0);
                        index++;
                        elements[0] = LayoutElements.createImage(0, 0x8, 100, 1, 1, 0);
                    } else {
                        index++;
                        elements[0] = LayoutElements.createFill(topColor, 0, topHeight);
                    }
                    // Slot 0 is image 100 or the top fill, so header 101 starts at its height.
                    int pos = elements[0][2] - 0;
                    ImageCache.get(101, headerFile);
                    index++;
                    elements[1] = LayoutElements.createImage(pos, 0x10, 101, 1, 1, headerFile);
                    pos += elements[1][2] - 0;
                    ImageCache.get(102, rowFile);
                    index++;
                    elements[2] = LayoutElements.createImage(pos, 0x20, 102, 1, 1, rowFile);
                    pos += elements[2][2] - 0;
                    ImageCache.get(103, rowFile);
                    index++;
                    elements[3] = LayoutElements.createImage(pos, 0x40, 103, 1, 1, rowFile);
                    // fillRows drops from 4 to 3 here, and the two later pre-decrements leave 2
                    // and 1. Both are above 0, so all three gaps are placed whenever gapHeight is
                    // positive.
                    if (gapHeight > 0) {
                        fillRows--;
                        pos += elements[3][2];
                        index++;
                        elements[4] = LayoutElements.createFill(fillColor, pos, gapHeight);
                        // yPos counts the gaps already placed, so the bottom fill covers exactly
                        // what is left.
                        yPos += gapHeight;
                    }
                    // The previous element is the gap fill when one was added and image 103
                    // otherwise.
                    pos += elements[index - 1][2] - 0;
                    ImageCache.get(104, rowFile);
                    elements[index++] = LayoutElements.createImage(pos, 0x80, 104, 1, 1, rowFile);
                    if (gapHeight > 0 && --fillRows > 0) {
                        pos += elements[index - 1][2];
                        elements[index++] = LayoutElements.createFill(fillColor, pos, gapHeight);
                        yPos += gapHeight;
                    }
                    pos += elements[index - 1][2] - 0;
                    ImageCache.get(105, rowFile);
                    elements[index++] = LayoutElements.createImage(pos, 0x100, 105, 1, 1, rowFile);
                    if (gapHeight > 0 && --fillRows > 0) {
                        pos += elements[index - 1][2];
                        elements[index++] = LayoutElements.createFill(fillColor, pos, gapHeight);
                        yPos += gapHeight;
                    }
                    pos += elements[index - 1][2] - 0;
                    ImageCache.get(106, rowFile);
                    elements[index++] = LayoutElements.createImage(pos, 0x200, 106, 1, 1, rowFile);
                    // With rebuild set, the last reserved slot gets a fill flush below image 106
                    // that covers the rest of the area.
                    if (rebuild) {
                        elements[index] = LayoutElements.createFill(fillColor, pos + elements[index - 1][2], areaHeight - yPos);
                    }
                }

            }
            // Layout 2 centres image 107 and mirrors pairs around it: 108 below and 109 above with
            // 48 pixels of overlap, then 110 below and 111 above with 49. Because - binds tighter
            // than <<, each pair counts as (height - overlap) * 2. Example: 100, 70 and 60 give
            // yPos 100+44+22 = 166, so a 240-pixel screen gets two black fills of (240-166+1)>>1 =
            // 37.
            if (layout == 2) {
                index++;
                yPos += ImageCache.get(107, 0).getHeight();
                index += 2;
                ImageCache.get(110, 0);
                yPos += ImageCache.get(111, 0).getHeight() - 49 << 1;
                index += 2;
                ImageCache.get(108, 0);
                yPos += ImageCache.get(109, 0).getHeight() - 48 << 1;
                if (yPos < Screen.viewport.height) {
                    rebuild = true;
                    index += 2;
                }
                if (elements == null) {
                    elements = new int[index][];
                    index = 0;

                    // The middle image is centered, the others grow upwards and downwards from it
                    ImageCache.get(107, 0);
                    elements[0] = LayoutElements.createImage(0, 0x80, 107, 1, 1, 0);
                    // The element is created at y 0, and the centred top is written into slot [1]
                    // afterwards.
                    int top = (Screen.viewport.height - elements[0][2]) >> 1;
                    int bottom = top + elements[0][2];
                    elements[0][1] = top;
                    index++;
                    if (rebuild) {
                        // The +1 rounds up, so together the two fills cover an odd shortfall. One
                        // fill goes flush below the centre image and one just above it.
                        int fillHeight = (Screen.viewport.height - yPos + 1) >> 1;
                        top -= fillHeight;
                        index++;
                        elements[1] = LayoutElements.createFill(0xFF000000, bottom, fillHeight);
                        index++;
                        elements[2] = LayoutElements.createFill(0xFF000000, top, fillHeight);
                        bottom += fillHeight;
                    }
                    // Image 108 starts 48 pixels above the current bottom. top then moves up by
                    // the measured height minus 48, which places image 109 as its mirror above.
                    bottom -= 48;
                    elements[index] = LayoutElements.createImage(bottom, 0x100, 108, 1, 1, 0);
                    top -= elements[index][2] - 48;
                    bottom += elements[index++][2];
                    elements[index++] = LayoutElements.createImage(top, 0x100, 109, 1, 1, 0);
                    bottom -= 49;
                    elements[index] = LayoutElements.createImage(bottom, 0x200, 110, 1, 1, 0);
                    // top moves by the height of element 110 minus 49, which mirrors 111 above it.
                    top -= elements[index][2] - 49;
                    index++;
                    elements[index] = LayoutElements.createImage(top, 0x200, 111, 1, 1, 0);

                }
            }

            // Layout 3 stacks images 112 to 118 from y 0, with 113 overlapping 112 by 17 pixels
            // and the rest flush. An orange fill covers any shortfall below 118.
            if (layout == 3) {
                index++;
                yPos += ImageCache.get(112, 0).getHeight();
                index++;
                yPos += ImageCache.get(113, 0).getHeight() - 17;
                index++;
                yPos += ImageCache.get(114, 0).getHeight() - 0;
                index++;
                yPos += ImageCache.get(115, 0).getHeight() - 0;
                index++;
                yPos += ImageCache.get(116, 0).getHeight() - 0;
                index++;
                yPos += ImageCache.get(117, 0).getHeight() - 0;
                index++;
                yPos += ImageCache.get(118, 0).getHeight() - 0;

                if (yPos < Screen.viewport.height) {
                    rebuild = true;
                    index++;
                }

                if (elements == null) {
                    elements = new int[index][];
                    index = 0;

                    int pos = 0;
                    ImageCache.get(112, 0);
                    // A scroll factor of 0 keeps image 112 fixed horizontally.
                    elements[index] = LayoutElements.createImage(0, 0, 112, 1, 1, 0);
                    pos += elements[index][2] - 17;
                    index++;
                    ImageCache.get(113, 0);
                    elements[index] = LayoutElements.createImage(pos, 0x10, 113, 1, 1, 0);
                    pos += elements[index][2] - 0;
                    index++;
                    ImageCache.get(114, 0);
                    elements[index] = LayoutElements.createImage(pos, 0x20, 114, 1, 1, 0);
                    pos += elements[index][2] - 0;
                    index++;
                    ImageCache.get(115, 0);
                    elements[index] = LayoutElements.createImage(pos, 0x40, 115, 1, 1, 0);
                    pos += elements[index][2] - 0;
                    index++;
                    ImageCache.get(116, 0);
                    elements[index] = LayoutElements.createImage(pos, 0x80, 116, 1, 1, 0);
                    pos += elements[index][2] - 0;
                    index++;
                    ImageCache.get(117, 0);
                    elements[index] = LayoutElements.createImage(pos, 0x100, 117, 1, 1, 0);
                    pos += elements[index][2] - 0;
                    index++;
                    ImageCache.get(118, 0);
                    elements[index] = LayoutElements.createImage(pos, 0x200, 118, 1, 1, 0);
                    if (rebuild) {
                        pos += elements[index][2];
                        index++;
                        elements[index] = LayoutElements.createFill(0xFFFB9737, pos, Screen.viewport.height - yPos);
                    }
                }

            }

            // Stores a newly built array; a cached one was already taken from layouts.
            if (elements != null) layouts[layout] = elements;

            int first;
            // Hands the run of 26 images from [0] in file [1], and the run of 9 images from [2] in
            // file 0, to ImageCache.fillRegion. clearLayout releases the same counts.
            if ((first = layoutTable[layout][0]) > -1) {
                ImageCache.fillRegion(null, first, 26, layoutTable[layout][1]);
                ImageCache.fillRegion(null, layoutTable[layout][2], 9, 0);
            }
        }
    }

    /**
     * Releases the image ids that selectLayout fetched for currentLayout. The element arrays in
     * layouts stay cached.
     */
    public static final void clearLayout() {
        if (currentLayout != -1) {
            if (currentLayout == 0) {
                ImageCache.release(96, 0);
                ImageCache.release(97, 0);
                ImageCache.release(98, 0);
                ImageCache.release(99, 0);
            }
            if (currentLayout == 1 || currentLayout == 4) {
                // r and g match the header and row file indices that selectLayout uses for layout
                // 4.
                int r = 0, g = 0;
                if (currentLayout == 4) {
                    r = 3;
                    g = 4;
                }
                ImageCache.release(100, 0);
                ImageCache.release(101, r);
                ImageCache.release(102, g);
                ImageCache.release(103, g);
                ImageCache.release(104, g);
                ImageCache.release(105, g);
                ImageCache.release(106, g);
            }
            if (currentLayout == 2) {
                ImageCache.release(107, 0);
                ImageCache.release(110, 0);
                ImageCache.release(111, 0);
                ImageCache.release(108, 0);
                ImageCache.release(109, 0);
            }
            if (currentLayout == 3) {
                ImageCache.release(112, 0);
                ImageCache.release(113, 0);
                ImageCache.release(114, 0);
                ImageCache.release(115, 0);
                ImageCache.release(116, 0);
                ImageCache.release(117, 0);
                ImageCache.release(118, 0);
            }

            // Release other elements
            int index;
            // The 9-image run is released with file index [3].
            if ((index = layoutTable[currentLayout][0]) > -1) {
                int b = layoutTable[currentLayout][1];
                for (int k = 0; k < 26; k++)
                    ImageCache.release(index + k, b);
                b = layoutTable[currentLayout][3];
                index = layoutTable[currentLayout][2];
                for (int k = 0; k < 9; k++)
                    ImageCache.release(index + k, b);
            }

            // Marks no layout as current, so the next selectLayout always builds.
            currentLayout = -1;
        }
    }
}
