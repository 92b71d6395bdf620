/*
 * Paints into an off-screen image the size of the viewport and checks pixel colours: every HUD
 * layout's elements at several scroll positions, the HUD's full redraw and its dirty-only redraw,
 * and the centring of the loading and ending texts. Each test first starts a new game at level 0,
 * so Screen.viewport and the level state exist before anything is drawn.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class DrawingTest {
    private Viewport viewport;

    @Before
    public void start() throws Exception {
        Game.level(0);
        viewport = Screen.viewport;
    }

    @Test
    public void everyLayoutBuildsAndTilesAcrossTheScrollAndSwitchingFreesTheOldImages() {
        Image image = Image.createImage(viewport.width, viewport.height);
        Graphics g = image.getGraphics();
        // WorldTest shows that an element at or below limits[0] is not drawn; raising it as far as
        // it goes lets every element's row be checked.
        Level.limits[0] = Integer.MAX_VALUE;
        for (int n = 0; n < 5; n++) {
            // Each of the five layouts is selected before its element table is read, so the table
            // is built by the time it is checked.
            HudLayout.selectLayout(n);
            int[][] elements = HudLayout.layouts[n];
            for (int k = 0; k < elements.length; k++) {
                assertNotNull(elements[k]);
                for (int x = 0; x < 3; x++) {
                    // Any scroll leaves no gap in an element's row
                    Camera.cameraX = x * 40000;
                    // Magenta is painted first, so any pixel the element leaves undrawn still
                    // reads magenta.
                    g.setColor(0xFF00FF);
                    g.fillRect(0, 0, viewport.width, viewport.height);
                    LayoutElements.drawElement(elements[k], g);
                    // Element field 1 is the row in layout coordinates, moved by Camera.offsetY
                    // onto the screen; only elements with a positive field 2 whose row falls on
                    // screen are scanned. They are scanned at cameraX 0, 40000 and 80000.
                    int y = elements[k][1] + Camera.offsetY;
                    if (elements[k][2] > 0 && y >= 0 && y < viewport.height) {
                        for (int column = 0; column < viewport.width; column++) {
                            assertNotEquals(0xFF00FF, Game.pixel(image, column, y));
                        }
                    }
                }
            }
        }
        // Pieces in one column stack down, a row each
        Camera.cameraX = 0;
        g.setColor(0xFF00FF);
        g.fillRect(0, 0, viewport.width, viewport.height);
        int[] column = LayoutElements.createImage(0, 0, 42, 3, 1, 2);
        LayoutElements.drawElement(column, g);
        // The pixel on the stacked element's last row, offsetY + column[2] - 1, must be covered.
        assertNotEquals(0xFF00FF, Game.pixel(image, 1, Camera.offsetY + column[2] - 1));
        HudLayout.selectLayout(0);
        int[][] built = HudLayout.layouts[0];
        // Image 96 under layout 0 differs from the one after switching to layout 2, so the switch
        // drops the cached copy. Layout 0's table is the same array on return, so a built layout
        // is kept.
        Image sky = ImageCache.get(96, 0);
        HudLayout.selectLayout(2);
        assertNotSame(sky, ImageCache.get(96, 0));
        HudLayout.selectLayout(0);
        assertSame(built, HudLayout.layouts[0]);
    }

    @Test
    public void theHudDrawsEverySectionThenOnlyTheDirtyOnes() {
        Image image = Image.createImage(viewport.width, viewport.height);
        Graphics g = image.getGraphics();
        // fadeTimer 1 makes drawHud draw every section, so each sampled spot shows its section's
        // colour.
        LevelController.fadeTimer = 1;
        LevelController.drawHud(g);
        assertEquals(0xF0B48C, Game.pixel(image, 2, 2));
        assertEquals(0x00FF00, Game.pixel(image, 100, 14));
        assertEquals(0xFFD700, Game.pixel(image, 45, 22));
        assertEquals(0xFFF078, Game.pixel(image, 55, 22));
        assertEquals(0xFFFFFF, Game.pixel(image, viewport.clipWidth - 2, 12));
        LevelController.fadeTimer = 0;
        // The top 40 rows are blacked out and only the health is changed, so a second draw with
        // fadeTimer 0 repaints the health bar alone. The bar now ends before x 100, the portrait
        // and counter spots stay black, and the dirty flags are cleared afterwards.
        g.setClip(0, 0, viewport.width, viewport.height);
        g.setColor(0);
        g.fillRect(0, 0, viewport.width, 40);
        LevelController.setHudHealth(512);
        LevelController.drawHud(g);
        assertEquals(0x00FF00, Game.pixel(image, 60, 14));
        assertEquals(0x1E2846, Game.pixel(image, 100, 14));
        assertEquals(0, Game.pixel(image, 2, 2));
        assertEquals(0, Game.pixel(image, 45, 22));
        assertEquals(0, LevelController.dirtyFlags);
    }

    @Test
    public void theLoadingPanelAndTheEndingCentreTheirTexts() {
        // In phase 1 the bright text's midpoint must lie within 2 pixels of the viewport's centre.
        LevelController.gamePhase = 1;
        int[] span = Game.brightSpan(Game.paint(), 14, viewport.height / 2 - 4, viewport.width - 14, viewport.height / 2 + 4);
        assertEquals(viewport.width / 2, (span[0] + span[1]) / 2, 2);
        LevelController.gamePhase = 6;
        LevelController.elapsedTime = 600;
        Image ending = Game.paint();
        int line = LevelController.lineHeight;
        int first = viewport.height - ImageCache.get(155, 0).getHeight() - (line << 2) >> 1;
        int[] tops = {
                first, first + line, first + 3 * line
        };
        for (int k = 0; k < 3; k++) {
            span = Game.brightSpan(ending, 0, tops[k], viewport.width, tops[k] + line);
            assertEquals(viewport.width / 2, (span[0] + span[1]) / 2, 2);
        }
    }
}
