package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A thing in the level. values (and newValues, their next state) are 0 x, 1 y, 2 speed x, 3 speed
 * y, 6 state bits (bit 0 grounded, bits 1-3 the state, 0x20 no collisions), 7 ground segment and
 * 8 the slice's time << 10. flags: 0xe the motion mode, 0x10 solid for the player.
 */
public final class Sprite {
    public int type, index, flags, layer, id, parentId, param0, param1, param2, param3, minBound, maxBound, ownerIndex;
    public Sprite next, linked;
    /** Frame sequence of image, or null for a single picture */
    public int[] tiles;
    public Image image;
    public final int[] pos = new int[2];
    /** left, top, right, bottom around pos; some loaders give bottom < top */
    public final int[] bounds = new int[4];
    public final int[] values = new int[9];
    public final int[] newValues = new int[9];

    public final void reset() {
        type = -1;
        index = flags = layer = param0 = param1 = param2 = param3 = minBound = maxBound = ownerIndex = 0;
        // -1 ids keep a reset sprite from matching any child's parentId
        id = parentId = -1;
        // Links are cleared so a reused sprite neither carries nor rides anything.
        next = linked = null;
        tiles = null;
        image = null;
        pos[0] = pos[1] = 0;
        setBounds(0, 0, 0, 0);
        for (int k = 0; k < 9; k++) values[k] = newValues[k] = 0;
    }

    public final void setBounds(int left, int top, int right, int bottom) {
        bounds[0] = left;
        bounds[1] = top;
        bounds[2] = right;
        bounds[3] = bottom;
    }

    public final void setPosition(int x, int y) {
        // All three copies are set so the next commit of newValues does not move it back.
        pos[0] = values[0] = newValues[0] = x;
        pos[1] = values[1] = newValues[1] = y;
    }

    /** Joins or leaves the update list */
    public final void setActive(boolean on) {
        SpriteManager.setUpdating(this, on);
    }

    /** True while it carries the player */
    public final boolean isAttached() {
        return linked == LevelController.player;
    }

    /** Commits newValues, steps the frame sequence, and releases a sprite that fell out of the world. */
    public final void update() {
        // Index 8, the slice time, is not copied: World and collide own it.
        for (int k = 0; k < 8; k++) values[k] = newValues[k];
        pos[0] = values[0];
        pos[1] = values[1];
        // The frame advances every tiles[2] updates and wraps at tiles[1]. riderTiles cycles in 16
        // updates.
        if (tiles != null && ++tiles[3] >= tiles[2]) {
            tiles[3] = 0;
            tiles[0] = (tiles[0] + 1) % tiles[1];
        }
        // The player is never released for falling here; other sprites are, once below groundY.
        if (this == LevelController.player) {
            // After a retry the avalanche starts by itself once the deadline passes
            if (LevelController.deadlineTime > -1 && LevelController.elapsedTime > LevelController.deadlineTime
                    && !LevelController.avalancheActive) startAvalanche();
        } else if (pos[1] > Camera.groundY) SpriteManager.release(this);
    }

    private static void startAvalanche() {
        LevelController.avalancheActive = true;
        // The alert runs 1500 time units after the start.
        LevelController.alertTime = LevelController.elapsedTime + 1500;
    }

    private static boolean isSolid(int type) {
        return type == 0 || type == 10 || type == 16 || type == 19 || type == 20;
    }

    /** Its image or current frame, centred on its box, or a plain box when it has no image. */
    public final void draw(Graphics g) {
        // min and max allow for loaders that give bottom < top.
        int left = Math.min(bounds[0], bounds[2]), top = Math.min(bounds[1], bounds[3]);
        int x = Camera.toScreenX(pos[0] + left), y = Camera.toScreenY(pos[1] + top, 0);
        int w = Math.max(bounds[0], bounds[2]) - left >> 6, h = Math.max(bounds[1], bounds[3]) - top >> 6;
        if (image == null) {
            // Solid types are grey, types 4 to 6 yellow, all others red.
            g.setColor(isSolid(type) ? 0x8090A0 : type == 4 || type == 5 || type == 6 ? 0xE0C020 : 0xD02020);
            g.fillRect(x, y, w, h);
        } else if (tiles == null) {
            g.drawImage(image, x + (w >> 1), y + (h >> 1), Graphics.HCENTER | Graphics.VCENTER);
        } else {
            // Frames sit side by side, so each is the image width over the frame count.
            int frameWidth = image.getWidth() / tiles[1];
            // The frame is anchored bottom-centre on the box's bottom edge.
            g.drawRegion(image, tiles[0] * frameWidth, 0, frameWidth, image.getHeight(), 0, x + (w >> 1), y + h,
                    Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    /** The rules of play when mover meets this sprite on side (World.collide). */
    public final void onCollision(Sprite mover, int side) {
        if (isSolid(type)) {
            // On side 2 the mover landed on top: both link to each other, the mover switches to
            // carried mode 8, is grounded, and loses its vertical speed.
            if (side == 2) {
                // Rides it
                linked = mover;
                mover.linked = this;
                mover.flags = mover.flags & ~0xe | 8;
                mover.newValues[6] |= 1;
                mover.newValues[3] = 0;
            } else if (side == 1) {
                // A side hit stops only horizontal motion.
                mover.newValues[2] = 0;
            } else {
                // A hit from below stops only vertical motion.
                mover.newValues[3] = 0;
            }
            return;
        }
        switch (type) {
            case 14:
                SpriteManager.release(this);
                LevelController.coinsCollected++;
                LevelController.setHudCollected(LevelController.coinsCollected);
                LevelController.hintTime = LevelController.elapsedTime + 750;
                break;
            case 21:
                LevelController.gamePhase = 3;
                break;
            case 4:
            case 5:
                // Types 4 and 5 need a linked sprite, which starts updating when they are touched.
                linked.setActive(true);
                SpriteManager.release(this);
                break;
            case 6:
                startAvalanche();
                SpriteManager.release(this);
                break;
            case 1:
                LevelController.checkpointTime = LevelController.elapsedTime + 2048;
                LevelController.flipped = param1 != 0;
                break;
            default:
                // Hazard
                LevelController.health -= 256;
                LevelController.setHudHealth(LevelController.health);
                LevelController.setHudPortrait(1, 1000);
                LevelController.hurtTime = LevelController.elapsedTime;
                SpriteManager.release(this);
                break;
        }
    }
}
