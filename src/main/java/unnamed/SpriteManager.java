/*
 * Manages a pool of at most 280 Sprite objects in sprites, plus a separate list of up to 100
 * sprites that need updating. allocate reuses the object at slot spriteCount, initializes it by
 * type, and adds it to updateList when its flags include any of bits 0x2, 0x4 or 0x8. release
 * moves the freed object to the end of the used range by shifting the others down. render depends
 * on the array being sorted by pos[0], and sortRange and sortSprite restore that order. allocate,
 * release and sortRange lock on sprites; setUpdating and render do not.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SpriteManager {
    /** Max sprites. */
    private static final int MAX_SPRITES = 280;

    /** All allocated sprites. */
    public static final Sprite[] sprites = new Sprite[MAX_SPRITES];

    /** Number of allocated sprites. */
    public static int spriteCount;

    /** Max updating sprites. */
    private static final int MAX_UPDATING = 100;

    /** Updating sprites. */
    public static final Sprite[] updateList = new Sprite[MAX_UPDATING];

    /** Number of updating sprites. */
    public static int updateCount;

    /** Clears all sprites and update list. */
    public static final void reset() {
        // Nulling every slot makes later allocations create fresh Sprite objects rather than reuse
        // old ones.
        for (int i = 0; i < MAX_SPRITES; i++) sprites[i] = null;

        updateCount = spriteCount = 0;
    }

    /** Allocates sprite by type, appends to registry and applies initialization, returns null when pool full. */
    public static final Sprite allocate(int type) {
        Sprite sprite;

        if ((1 << type & 0L) == 0L) {
            synchronized (sprites) {
                // When all 280 slots are in use, the method falls through and returns null.
                if (spriteCount < MAX_SPRITES) {
                    // Allocate sprite
                    if (sprites[spriteCount] == null) sprites[spriteCount] = new Sprite();
                    sprite = sprites[spriteCount];
                    sprite.reset();

                    // The new sprite is appended at the end regardless of its x. It stays there
                    // until sortRange or sortSprite moves it into pos[0] order.
                    sprite.index = spriteCount++;
                    sprite.type = type;
                    sprite.flags = 0;
                    sprite.layer = 0;

                    // Initialize sprite based on type
                    switch (type) {
                        case 7:
                            sprite.tiles = null;
                            sprite.image = null;
                            sprite.setBounds(-0x200, -0x500, 0x200, 0x500);
                            // 0x12 includes 0x2, so this type joins the update list at the check
                            // below; 0x10 alone does not.
                            sprite.flags |= 0x12;
                            break;
                        case 10:
                            sprite.tiles = null;
                            sprite.image = null;
                            sprite.setBounds(-0x200, -0x800, 0x200, 0x800);
                            sprite.flags |= 0x10;
                            break;
                        case 21:
                            sprite.tiles = null;
                            sprite.image = Images.targetImage;
                            sprite.flags |= 0x10;
                            sprite.setBounds(-0x600, -0x600, 0x600, 0x600);
                            break;
                        case 14:
                            sprite.image = Images.coinImage;
                            sprite.flags |= 0x10;
                            sprite.setBounds(-0x100, -0x100, 0x100, 0x100);
                            break;
                        case 4:
                        case 5:
                        case 6:
                        case 9:
                        case 11:
                        case 12:
                            sprite.tiles = null;
                            sprite.image = null;
                            sprite.flags |= 0x10;
                            // Both arrays get the same value, so values[6] ends up equal to
                            // the updated newValues[6].
                            sprite.values[6] = (sprite.newValues[6] |= 0x20);
                            break;
                        case 0:
                            sprite.tiles = null;
                            sprite.image = Images.blockImage;
                            sprite.flags |= 0x10;
                            sprite.setBounds(-0x400, -0x400, 0x400, 0x400);
                            break;
                        case 20:
                        case 16:
                        case 29:
                        case 25:
                        case 26:
                        case 28:
                        case 30:
                        case 19:
                        case 33:
                            sprite.flags |= 0x10;
                            break;
                        case 13:
                            sprite.image = Images.ballImage;
                            sprite.flags |= 0x10;
                            sprite.setBounds(-0x400, -0x200, 0x400, 0x200);
                            break;
                        case 1000:
                            sprite.layer = 0;
                            sprite.tiles = Tiles.riderTiles;
                            Tiles.prepare(sprite.tiles, 0);
                            sprite.image = Images.riderImage;
                            sprite.setBounds(-0x100, -0x800, 0x100, 0);
                            sprite.flags |= 4;
                            sprite.ownerIndex = -1;
                            // layer is set twice for this type; the final value is 2. Flag 4 puts
                            // it on the update list.
                            sprite.layer = 2;
                            break;
                        case 15:
                            sprite.image = Images.bulletImage;
                            break;
                        case 1:
                            sprite.tiles = Tiles.flagTiles;
                            sprite.image = Images.flagImage;
                            sprite.setBounds(-0x400, -0x800, 0x400, 0);
                            sprite.flags |= 0x14;
                            sprite.layer = 1;
                            break;
                    }
                    // Among the shown types, only 7, 1000 and 1 set a bit in 0xe. Unlisted types
                    // keep flags 0 and layer 0.
                    if ((sprite.flags & 0xe) != 0) setUpdating(sprite, true);

                    return sprite;
                }
            }
        }
        return null;
    }

    public static final void setUpdating(Sprite sprite, boolean updating) {
        int pos;
        Sprite up = null;

        // A linear search. On a match, pos-- cancels the loop's pos++, so pos ends at the matching
        // slot: a match at 3 sets pos to 2, and the increment brings it back to 3 before the loop
        // exits.
        for (pos = 0; pos < updateCount && up == null; pos++)
            if (sprite == updateList[pos]) up = updateList[pos--];

        if (updating) {
            // A sprite that is already listed is not added a second time.
            if (up == null) updateList[updateCount++] = sprite;
        } else if (up != null) {
            // The last entry fills the gap, so the order of updateList is not kept.
            updateList[pos] = updateList[--updateCount];
            updateList[updateCount] = null;
        }
    }

    public static final void release(Sprite sprite) {
        // Clear the sprite ref
        synchronized (sprites) {
            setUpdating(sprite, false);

            for (int index = 0; index < spriteCount; index++) {
                Sprite up = null;

                if (sprites[index] == sprite) {
                    up = sprites[index];
                    up.reset();
                    // Shifting down rather than swapping keeps the array ordered by pos[0],
                    // which render relies on.
                    for (int k = index; k < spriteCount - 1; k++) {
                        sprites[k] = sprites[k + 1];
                        if (sprites[k] != null) sprites[k].index = k;
                    }
                    // The freed object is parked just past the used range, where allocate picks it
                    // up next.
                    sprites[--spriteCount] = up;
                    break;
                }
            }

            for (int k = 0; k < updateCount; k++)
                if (updateList[k] == sprite) {
                    updateList[k] = updateList[--updateCount];
                    break;
                }
            sprite.reset();
        }
    }

    public static final void render(Graphics g, int layer) {
        if (spriteCount > 0) {
            // The scan starts at the player's slot, so the player's index must be current;
            // sortRange and release keep it so.
            int left = Camera.cameraX, startIndex = LevelController.player.index, endIndex = LevelController.player.index + 1;

            // Widen the range around the player to the sprites close to the view
            for (; startIndex > 0 && sprites[startIndex].pos[0] > left - 3072; startIndex--) ;
            // + binds tighter than <<, so the limit is left + ((length + 10) << 10); a length of
            // 20 gives left + 30720.
            for (; endIndex < spriteCount && sprites[endIndex].pos[0] < left + (Level.extents[0].length + 10 << 10); endIndex++) ;

            for (int i = startIndex; i < endIndex; i++) {
                Sprite sprite = sprites[i];
                // Released slots with type -1 are skipped.
                if (sprite.type != -1 && sprite.layer == layer) sprite.draw(g);
            }
        }
    }

    /**
     * Insertion sort by pos[0]; each pass settles sprite i among slots 0..i.
     */
    public static final void sortSprite() {
        // Insertion sort
        for (int i = 0; i < spriteCount; i++) sortRange(i, 0, i);
    }

    /**
     * Moves the sprite at pos left while its neighbour has a larger x, then right while the next
     * one has a smaller x, and updates each moved sprite's index. The bounds test i > l stops it at
     * slot l, and i < r-1 keeps it short of r.
     */
    public static final void sortRange(int pos, int l, int r) {
        // Uses the same lock as allocate and release, so sprites cannot shift while one is being
        // moved.
        synchronized (sprites) {
            Sprite sprite = sprites[pos], row;
            int i;
            for (i = pos; i > l && (row = sprites[i - 1]).pos[0] > sprite.pos[0]; i--) {
                sprites[i] = row;
                row.index = i;
            }
            sprite.index = i;
            sprites[i] = sprite;

            // When the leftward pass left the sprite where it was, this pass moves it right past
            // neighbours with a smaller x.
            for (; i < r - 1 && (row = sprites[i + 1]).pos[0] < sprite.pos[0]; i++) {
                sprites[i] = row;
                row.index = i;
            }
            sprite.index = i;
            sprites[i] = sprite;
        }
    }
}
