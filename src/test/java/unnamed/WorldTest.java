/*
 * Checks the world's motion and collision code: riding on slopes with the camera following, the
 * ground fill, jumping between segments, falling past the lowest ground, level loading, the
 * x-order sort, and World.collide and World.update with the time slice kept in values[8].
 * Positions are in 1/64-pixel units (Game.place shifts pixels left by 6), and the slice is stored
 * shifted left by 10. Some tests build bare Sprites with reset and setBounds and call
 * World.collide without a level.
 */
package unnamed;

import static org.junit.Assert.*;

import com.sorrent.game.GameMIDletIce2;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class WorldTest {
    /**
     * Scans SpriteManager.updateList up to updateCount, so the result shows whether the sprite is
     * in this frame's update list.
     */
    private static boolean updating(Sprite sprite) {
        for (int k = 0; k < SpriteManager.updateCount; k++) if (SpriteManager.updateList[k] == sprite) return true;
        return false;
    }

    @Test
    public void thePlayerRidesFasterDownhillAndWithRightSlowerWithLeftAndTheCameraFollows() throws Exception {
        Game.level(0);
        Sprite player = LevelController.player;
        Game.place(0, 20, 0);
        // At 20 px with no speed the player stays still for 10 frames. Holding RIGHT for 30 frames
        // builds speed, and LEFT for 5 frames lowers it.
        Game.frames(10);
        assertEquals(0, player.values[2]);
        int camera = Camera.cameraX;
        Game.hold(Game.RIGHT, 30);
        int fast = player.values[2];
        assertTrue(fast > 0);
        Game.hold(Game.LEFT, 5);
        assertTrue(player.values[2] < fast);
        // At 250 px, starting at speed 2048, ten frames of riding downhill raise the speed and
        // move the camera right.
        Game.place(0, 250, 2048);
        Game.frames(10);
        assertTrue(player.values[2] > 2048);
        assertTrue(Camera.cameraX > camera);
    }

    @Test
    public void theGroundIsFilledUnderItsSurfaceAndHidesTheBackgroundBelowIt() throws Exception {
        Game.level(0);
        Sprite player = LevelController.player;
        Game.place(0, 100, 0);
        Camera.follow(player.pos[0], player.pos[1]);
        Image image = Game.paint();
        // The sample point is 30 px right of the player; the ground colour must show 10 px below
        // the surface and not 10 px above it.
        int x = Camera.toScreenX(player.pos[0]) + 30, y = Camera.toScreenY(player.pos[1], 0);
        assertEquals(0x468FBA, Game.pixel(image, x, y + 10));
        assertNotEquals(0x468FBA, Game.pixel(image, x, y - 10));
        assertTrue(Level.limits[0] >= player.pos[1] >> 6);
        // limits[0] is a row in pixels and cameraY is in units, hence the shift. For example,
        // limits 500 and cameraY 19200 (300 px) give row 200. A fill starting at that row is not
        // drawn, while one starting a row higher is.
        int lowest = Level.limits[0] - (Camera.cameraY >> 6);
        javax.microedition.lcdui.Graphics g = image.getGraphics();
        LayoutElements.drawElement(LayoutElements.createFill(0xFF00FF, lowest, 4), g);
        assertNotEquals(0xFF00FF, Game.pixel(image, 5, lowest + Camera.offsetY + 1));
        LayoutElements.drawElement(LayoutElements.createFill(0xFF00FF, lowest - 1, 4), g);
        assertEquals(0xFF00FF, Game.pixel(image, 5, lowest + Camera.offsetY + 1));
        // Down a gap the background stays drawn
        Game.place(1, 2600, 0);
        Camera.follow(player.pos[0], player.pos[1]);
        Game.paint();
        // At 2600 px over the gap, the lowest ground is at or beyond the bottom of the clip area.
        assertTrue(Level.limits[0] - (Camera.cameraY >> 6) >= Screen.viewport.clipHeight);
    }

    @Test
    public void upJumpsFromTheGroundAndThePlayerLandsOnALaterSegment() throws Exception {
        Game.level(0);
        Sprite player = LevelController.player;
        // The jump at 2550 px on segment 1 at speed 12000 clears the grounded bit and gives a
        // negative vertical speed. Forty frames later the player is grounded again, on segment 2.
        Game.place(1, 2550, 12000);
        Game.hold(Game.UP, 1);
        assertEquals(0, player.values[6] & 1);
        assertTrue(player.values[3] < 0);
        Game.frames(40);
        assertEquals(1, player.values[6] & 1);
        assertEquals(2, player.values[7]);
    }

    @Test
    public void fallingPastTheLowestGroundLosesThePlayer() throws Exception {
        Game.level(0);
        Sprite player = LevelController.player;
        // At 1000, from 2598 px the player runs off segment 1 and falls past groundY within 25
        // frames, reaching state 12. After 40 more frames a life is gone and message 62 is shown.
        Game.place(1, 2598, 1000);
        Game.frames(25);
        assertTrue(player.pos[1] > Camera.groundY);
        assertEquals(12, player.values[6] & 0xe);
        Game.frames(40);
        assertEquals(2, LevelController.lives);
        assertEquals(GameMIDletIce2.MESSAGE, Screen.midlet.state);
        assertEquals(Strings.getString(62), Screen.midlet.message);
    }

    @Test
    public void everyLevelLoadsWithItsPlatformsSplitMarkersMergedAndChildrenJoined() throws Exception {
        // Levels load from last to first, so each loads over a different previous level, and every
        // level must have a type-21 sprite and no type-17 one.
        for (int n = Strings.levelTable.length - 1; n >= 0; n--) {
            Game.level(n);
            assertEquals(n, LevelController.levelIndex);
            assertNotNull(Game.find(21));
            assertNull(Game.find(17));
        }
        Game.level(1);
        Sprite first = null;
        for (int k = 0; k < SpriteManager.spriteCount && first == null; k++) {
            // The first type-20 sprite with an id above -1 heads a chain of three linked by next.
            if (SpriteManager.sprites[k].type == 20 && SpriteManager.sprites[k].id > -1) first = SpriteManager.sprites[k];
        }
        Sprite last = first.next.next;
        assertNull(last.next);
        // Each piece's right edge meets the next one's left edge, and the chain spans 400 px
        // (25600 units).
        assertEquals(first.pos[0] + first.bounds[2], first.next.pos[0] + first.next.bounds[0]);
        assertEquals(400 << 6, last.pos[0] + last.bounds[2] - first.pos[0] - first.bounds[0]);
        assertEquals(3, Game.find(16).id);
        Sprite lift = Game.find(10);
        assertSame(lift, Game.find(4).linked);
        // The lift is linked from the type-4 sprite but is not in the update list.
        assertFalse(updating(lift));
    }

    @Test
    public void theSortPutsEverySpriteInXOrderFromSlotZero() throws Exception {
        Game.level(0);
        Sprite last = SpriteManager.sprites[SpriteManager.spriteCount - 1];
        // The last sprite is moved one unit left of slot 0. The sort must bring it to slot 0, keep
        // x nondecreasing and make each sprite's index equal its slot.
        last.pos[0] = SpriteManager.sprites[0].pos[0] - 1;
        SpriteManager.sortSprite();
        assertSame(last, SpriteManager.sprites[0]);
        for (int k = 0; k < SpriteManager.spriteCount; k++) {
            assertEquals(k, SpriteManager.sprites[k].index);
            if (k > 0) assertTrue(SpriteManager.sprites[k - 1].pos[0] <= SpriteManager.sprites[k].pos[0]);
        }
    }

    @Test
    public void aLandingCutsTheSliceToTheContact() throws Exception {
        Game.level(0);
        Sprite player = LevelController.player;
        Game.place(0, 100, 0);
        int ground = player.pos[1];
        // The player starts 640 units (10 px) above the ground with state bits cleared and a slice
        // of 500.
        player.setPosition(player.pos[0], ground - 640);
        player.values[6] = 0;
        player.values[8] = 500 << 10;
        World.update(player);
        // 640 units fall in about 143 time units
        assertEquals(143, player.values[8] >> 10, 2);
        // The landing puts the next y exactly on the ground, sets the grounded bit and records
        // segment 0.
        assertEquals(ground, player.newValues[1]);
        assertEquals(1, player.newValues[6] & 1);
        assertEquals(0, player.newValues[7]);
    }

    /**
     * Builds a sprite whose box spans 256 units either side of x and 2048 units above y, heading
     * from (x, y) to (toX, toY) with a slice of 1000.
     */
    private static Sprite mover(int x, int y, int toX, int toY) {
        Sprite a = new Sprite();
        a.reset();
        a.setBounds(-256, -2048, 256, 0);
        a.setPosition(x, y);
        a.newValues[0] = toX;
        a.newValues[1] = toY;
        a.values[8] = 1000 << 10;
        return a;
    }

    @Test
    public void collideTellsTheSideOfAMeetingAndCutsTheSlice() {
        Sprite b = new Sprite();
        b.reset();
        // bottom < top, as some loaders give
        b.setBounds(-1024, 1024, 1024, -1024);
        Sprite a = mover(-4280, 512, 0, 512);
        // The mover's right edge goes from -4024 to 256 and meets b's left edge at -1024, after
        // 3000 of the 4280 units. That is 1000 × 3000 / 4280 ≈ 700 of the slice, on side 1.
        assertEquals(1, World.collide(a, b));
        assertEquals(700, a.values[8] >> 10, 1);
        // Falling from -2048 to 0 carries the mover's bottom across b's edge at -1024, giving side
        // 2. Rising from 4096 to 1024 carries its top, from 2048 to -1024, across 1024, giving
        // side 3. Stopping at -1100 falls short of -1024, giving 0.
        assertEquals(2, World.collide(mover(0, -2048, 0, 0), b));
        assertEquals(3, World.collide(mover(0, 4096, 0, 1024), b));
        assertEquals(0, World.collide(mover(0, -4096, 0, -1100), b));
    }

    @Test
    public void onlyAMeetingCounts() {
        Sprite b = new Sprite();
        b.reset();
        b.setBounds(-1024, -1024, 1024, 1024);
        Sprite inside = mover(0, 512, 4096, 512);
        // A mover that starts inside the box reports no meeting and keeps its full slice of 1000.
        assertEquals(0, World.collide(inside, b));
        assertEquals(1000, inside.values[8] >> 10);
        // Pushing against the side it already touches
        assertEquals(0, World.collide(mover(-1280, 512, 0, 512), b));
    }

    @Test
    public void aRiderStaysOnWhileItsBoxOverlapsTheCarrierAndThenDropsOff() throws Exception {
        Game.level(0);
        Sprite block = Game.find(0), player = LevelController.player;
        // After linking, the player is placed 200 units left of the block's pos[0] - 1024 with no
        // speed or slice; one update keeps the link.
        block.onCollision(player, 2);
        player.setPosition(block.pos[0] - 1024 - 200, block.pos[1] - 1024);
        player.values[2] = player.values[8] = 0;
        World.update(player);
        assertSame(block, player.linked);
        player.values[0] -= 100;
        // Moving 100 units further left ends the overlap. The update then clears both links and
        // sets flag bits to 4, the value Game.place gives a grounded player.
        World.update(player);
        assertNull(player.linked);
        assertNull(block.linked);
        assertEquals(4, player.flags & 0xe);
    }
}
