/*
 * Runs the game's level lifecycle as a phase machine over shared static state. startLevel requests
 * a level, a later updateGame call loads it, and each tick after that simulates play or moves
 * through the after-play phases, while render draws whichever phase is current. Loading builds
 * world bounds from geometry layer 0, spawns sprites from a binary record stream, then merges
 * markers and parent links. Simulation advances all updating sprites in fixed-point slices (1024
 * per time unit) that end at the first contact, and tracks an avalanche gap, a hurt window and a
 * loss timer that costs a life. HUD setters raise dirty bits on change, so drawHud can clip its
 * repaint to the sections that changed.
 */
package unnamed;

import com.sorrent.game.GameMIDletIce2;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelController {
    /**
     * Sprite of type 1000 allocated by loadLevel and set to null by unloadLevel; updateGame and
     * render only use it once levelIndex is above -1.
     */
    public static Sprite player = null;
    /**
     * Player health on a 0 to 1024 scale: loadLevel fills it to 1024 and resetPlayer drops it to
     * 0. The HUD bar is 78 * hudHealth >> 10 pixels wide, so 1024 draws 78 pixels and 512 draws
     * 39.
     */
    public static int health = 0;
    /**
     * Remaining lives, set to 3 by resetGame. A life is taken when the loss timer runs out; going
     * below 0 ends the game through phase 4, otherwise the level is reloaded as a retry.
     */
    public static int lives = 3;
    public static int coinsCollected = 0;
    /**
     * Game time in whole units. Phase 0 adds advanced >> 10 each update, so it grows only by the
     * time actually simulated; phase 6 reuses it as a 0 to 1023 animation clock.
     */
    public static int elapsedTime;
    /**
     * Target count drawn right-aligned in the bonus HUD section, taken from column 2 of the
     * level's row in Strings.levelTable.
     */
    public static int collectTarget = 0;
    /**
     * elapsedTime at which a 500-unit hurt window began, or -1 when none runs. While it is above 0
     * the world stands still and the camera shakes.
     */
    public static int hurtTime;
    /**
     * Countdown armed at 1000 by resetPlayer and set to -1 at each load. It is lowered by step on
     * each update, and the update on which it is no larger than step takes a life instead of
     * simulating.
     */
    public static int lossTimer;
    /**
     * When true, the gap in avalancheDistance follows the player's horizontal movement and is
     * drained on every slice; loadLevel clears it.
     */
    public static boolean avalancheActive = false;
    public static int avalancheDistance;
    /**
     * Time until which the blinking checkpoint icon is drawn; it is reset to -1 once elapsedTime
     * passes it.
     */
    public static int checkpointTime;
    /**
     * Mirrors the checkpoint icon to the right side of the viewport, using image 144 anchored
     * TOP|RIGHT instead of image 143 anchored TOP|LEFT.
     */
    public static boolean flipped;
    /**
     * Time at which the player marker animation ends; the marker plays while elapsedTime is below
     * it, and the field is reset to -1 afterward.
     */
    public static int hintTime;
    /**
     * Time until which text string 61 is drawn in the accent font; it is reset to -1 once passed.
     */
    public static int alertTime;
    /**
     * Set to -1 at the start of every load, and armed by a retry load as the restored elapsedTime
     * plus 10000.
     */
    public static int deadlineTime;
    /**
     * Draws the health bar in white instead of its normal color; loadLevel clears it.
     */
    public static boolean flashWhite;
    /**
     * Last sprite, of a type other than -1, that the player collided with. Until lastTargetTime it
     * is left out of collision checks, so the same contact is not handled again on the next
     * slices.
     */
    public static Sprite targetSprite = null;
    /**
     * Time after which targetSprite can be hit again: the time at the end of the colliding slice
     * plus 1, or plus 2 when the player's new state is 8.
     */
    public static int lastTargetTime = -1;
    /**
     * Side code that World.collide reported for targetSprite. While it equals 1 and lastTargetTime
     * still lies ahead, the key in KeyState.masks[3] is ignored.
     */
    public static int targetState = 0;
    /**
     * savedX, savedY, savedElapsed and savedCoinsCollected form the checkpoint that a fresh level
     * load records and a retry load restores.
     */
    public static int savedX;
    public static int savedY;
    public static int savedElapsed;
    public static int savedCoinsCollected;
    /**
     * While above 0, drawHud repaints the whole HUD strip. Each unpaused level frame lowers it by
     * 1 and raiseFadeTimer only increases it, so pause and resume set 2 to cover the next two
     * frames.
     */
    public static int fadeTimer = 1;
    /**
     * While true, updateGame returns before reading input or simulating (after it has handled
     * needsRedraw and any pending load), and render stops lowering fadeTimer.
     */
    public static boolean paused = false;
    /**
     * Makes the next updateGame call only request a repaint and return, which gives render one
     * frame before any further work such as a level load.
     */
    public static boolean needsRedraw = false;

    // -1: no level loaded, 0: gameplay, 1: level loading, 2-6: states after gameplay
    public static int gamePhase = -1;
    /**
     * Row of Strings.levelTable for the current level. Below 0 in phase 0 there is no level: fire
     * starts level 0, and render draws a plain debug screen.
     */
    public static int levelIndex;
    /**
     * Level stored by startLevel and read by loadLevel.
     */
    public static int requestedLevel;

    // Line height of the viewport font
    public static int lineHeight = 0;
    /**
     * Key bitmask for this update, taken from KeyState.keys or, when that is 0, from
     * KeyState.keysAlt. It is cleared while the player is in state 8 or 12.
     */
    public static long inputKeys;
    /**
     * Set when a life is lost with lives remaining. It makes the next loadLevel restore the
     * checkpoint instead of starting fresh, and loadLevel clears it.
     */
    public static boolean retrying = false;
    /**
     * cloudX and cloudY place the end-screen marker, chosen at random inside screenWidth by
     * screenHeight, which is the viewport minus image 155 and four text lines.
     */
    public static int cloudX = 0;
    public static int screenWidth = 0;
    public static int cloudY = 0;
    public static int screenHeight = 0;
    /**
     * Set on a lost life so that the load which follows puts command index 4 on the left of the
     * command bar.
     */
    public static boolean menuPending = false;

    // HUD sections to repaint: 1 score (the portrait), 2 health, 4 coins (the lives), 8 bonus
    // (coins collected and the target)
    public static int dirtyFlags;
    /**
     * hudPortrait, hudHealth, hudLives and hudCollected hold what the HUD shows; each setter
     * raises its dirty bit only when the value changes.
     */
    public static int hudPortrait;
    /**
     * Time at which checkHudTimer returns the portrait to 0, or -1 for no expiry.
     */
    public static int portraitTimer;
    public static int hudHealth;
    public static int hudLives;
    /**
     * Starts at 987654321 so that the first setHudCollected with an ordinary count differs from it
     * and marks bit 8.
     */
    public static int hudCollected = 987654321;
    /**
     * textMetrics through textY are scratch state shared by drawNumberText and the recursion in
     * drawDigits: metrics[4] is the digit step, metrics[5] the digit height, and textX moves as
     * digits are drawn.
     */
    public static int[] textMetrics = null;
    public static int textHeight = 0;
    public static int textStep = 0;
    public static int textX = 0;
    public static int textY = 0;

    /**
     * Only raises fadeTimer, so a longer full-HUD repaint that is already pending is kept.
     */
    public static final void raiseFadeTimer(int value) {
        if (value > fadeTimer) {
            fadeTimer = value;
        }
    }

    public static final void collectGarbage() {
        System.gc();
    }

    /**
     * Starts a new game: phase 0 with no input, three lives, the camera at the origin, and
     * lineHeight cached from the viewport font so the loading panel and end screen can size their
     * text. levelIndex is left unchanged, so with no level loaded phase 0 waits for fire to start
     * level 0.
     */
    public static final void resetGame() {
        gamePhase = 0;
        inputKeys = 0L;
        paused = false;
        Camera.setPosition(0, 0);
        lineHeight = TextRenderer.getLineHeight(Screen.viewport.font);
        lives = 3;
        raiseFadeTimer(1);
    }

    /**
     * Drops the level: the player reference, world and sprites are reset and the HUD layout
     * cleared, with garbage collection in between. Phase -1 leaves updateGame with no phase work
     * to run.
     */
    public static final void unloadLevel() {
        player = null;
        World.reset();
        SpriteManager.reset();
        System.gc();
        HudLayout.clearLayout();
        collectGarbage();
        System.gc();
        gamePhase = -1;
        Screen.viewport.savedTime = 0L;
    }

    /**
     * Requests a level. Phase 1 and needsRedraw make the next updateGame only repaint, so render
     * shows the loading panel, and the update after that calls loadLevel. The command bar is set
     * back to its default commands.
     */
    public static final void startLevel(int level) {
        LevelController.requestedLevel = level;
        gamePhase = 1;
        needsRedraw = true;
        CommandBar.setCommands(CommandBar.defaultLeftIndex, CommandBar.defaultRightIndex);
        Screen.viewport.refresh();
    }

    /**
     * Whether a spawn record of this type carries width and height shorts after its position;
     * types 0, 2, 8, 13, 14, 15, 21 and 34 do not. The loader applies this test after remapping 31
     * and 32 to 4 and 5.
     */
    public static final boolean hasExtraSize(int type) {
        boolean result = true;
        switch (type) {
            case 0:
            case 2:
            case 8:
            case 13:
            case 14:
            case 15:
            case 21:
            case 34:
                result = false;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Whether a spawn record of this type ends with four parameter shorts. The same types as in
     * hasExtraSize say no, except 2 and 8, which have parameters but no size.
     */
    public static final boolean hasBoundsData(int type) {
        boolean result = true;
        switch (type) {
            case 0:
            case 13:
            case 14:
            case 15:
            case 21:
            case 34:
                result = false;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Types 4 and 5, which include the remapped 31 and 32, read a parent id short between the size
     * and the parameters.
     */
    public static final boolean isPowerType(int type) {
        boolean result = false;
        switch (type) {
            case 4:
            case 5:
                result = true;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Builds the level named by requestedLevel. It resets per-level timers, world and sprites and
     * sets fixed world extents. For levelIndex above -1 it then reads the level row, places the
     * player, derives camera bounds from geometry layer 0, spawns sprites from the world's record
     * stream, merges markers and parent links, and finally either restores the checkpoint on a
     * retry or records a new one. Phase 0 reads the player and World.layers that this fills.
     */
    private static void loadLevel() {
        GameMIDletIce2 midlet;
        (midlet = Screen.midlet).syncState();
        flashWhite = false;
        avalancheActive = false;
        int level = LevelController.requestedLevel;
        LevelController.checkpointTime = -1;
        hintTime = -1;
        // The avalanche distance starts at 122880. The danger band and drain only act once it falls
        // below 30720.
        avalancheDistance = 122880;
        alertTime = -1;
        deadlineTime = -1;
        targetSprite = null;
        lastTargetTime = -1;
        targetState = 0;
        World.reset();
        SpriteManager.reset();
        System.gc();
        levelIndex = level;
        // All four HUD sections are marked dirty, so the first frame of the level draws the whole
        // HUD.
        dirtyFlags = 15;
        // Fixed world extents: width 19200 gives halfWidth 12800, height 9600, minX -19200 and
        // minY -12800.
        World.width = 19200;
        World.halfWidth = World.width * 2 / 3;
        World.height = World.width >> 1;
        World.minX = -World.width;
        World.minY = World.minX * 2 / 3;
        Camera.setPosition(0, 0);
        if (levelIndex > -1) {
            // Level row columns: 0 selects the HUD layout, 1 the world data index, and 2 the
            // collect target.
            int worldIndex = Strings.levelTable[levelIndex][1];
            collectTarget = Strings.levelTable[levelIndex][2];
            Camera.follow(0, 0);
            lossTimer = -1;
            hurtTime = -1;
            HudLayout.selectLayout(Strings.levelTable[levelIndex][0]);
            player = SpriteManager.allocate(1000);
            // hudHealth is zeroed first so that setHudHealth(1024) registers as a change.
            hudHealth = 0;
            health = 1024;
            setHudHealth(health);
            setHudPortrait(0, -1);
            setHudLives(lives);
            // Values 0 to 8 start at 0 in both arrays; each update copies values into newValues,
            // so the two arrays begin in step.
            for (int k = 0; k < 9; k++) {
                player.values[k] = player.newValues[k] = 0;
            }
            player.pos[0] = player.pos[1] = 0;
            // Bit 1 of value 6 is the bit a jump requires while the player has no 8 flag; a type
            // 27 record or a retry clears it again.
            player.values[6] = player.newValues[6] = 1;
            // Loads two consecutive world entries, 1 + 2 * worldIndex and the one after it, which
            // are released after spawning. For worldIndex 3 these are 7 and 8, and the spawn
            // stream is opened from 8.
            ImageCache.load(null, 5, 1 + (worldIndex << 1), 2);
            World.load(worldIndex);
            int maxX = 0;
            int maxY = 0;
            // Scans layer 0 for the largest end value and the largest point y, which together set
            // the camera bounds.
            for (int layer = 0; layer < World.layers[0].length; layer++) {
                int[] segment;
                // The value at index 2 is kept as kind; a segment where it is 0 is the one the
                // player is placed on.
                int kind = (segment = World.layers[0][layer])[2];
                int endX;
                if ((endX = segment[segment.length - 2]) > maxX) {
                    maxX = endX;
                }
                // Points are stored in groups of 7 values starting at index 2
                for (int point = 2; point < segment.length; point += 7) {
                    int pointY;
                    if ((pointY = segment[point + 1]) > maxY) {
                        maxY = pointY;
                    }
                }
                // Geometry lying wholly above 0 still leaves maxY at 0.
                if (0 > maxY) {
                    maxY = 0;
                }
                // The player starts at x 128 on this segment, at the height Level.computeBounds
                // leaves in Level.lastResult, and values[7] keeps the segment index that the slope
                // lookup uses later.
                if (kind == 0) {
                    Level.computeBounds(segment, 128);
                    player.setPosition(128, Level.lastResult);
                    player.values[7] = layer;
                }
            }
            // Leaves a 2048 margin below the lowest point.
            maxY += 2048;
            Camera.setBounds(maxX, maxY);
            try {
                DataInputStream stream;
                // The stream starts with a record count. Each record is a type byte and x and y
                // shorts, followed by size, parent and parameters as the three type tests allow.
                short count = (stream = ImageCache.openStream(5, 2 + (worldIndex << 1))).readShort();
                for (int k = 0; k < count; k++) {
                    byte type;
                    switch (type = stream.readByte()) {
                        case 31:
                            type = 4;
                            break;
                        case 32:
                            type = 5;
                            break;
                        default:
                            break;
                    }
                    // Positions and sizes are scaled by 64 (shift by 10, then divide by 16): a
                    // stored 100 becomes 6400.
                    int x = (stream.readShort() << 10) / 16;
                    int y = (stream.readShort() << 10) / 16;
                    int width = -1;
                    int height = -1;
                    if (hasExtraSize(type)) {
                        width = (stream.readShort() << 10) / 16;
                        height = (stream.readShort() << 10) / 16;
                    }
                    short parentId = -1;
                    if (isPowerType(type)) {
                        parentId = stream.readShort();
                    }
                    short param0 = -1;
                    short param1 = -1;
                    short param2 = -1;
                    short param3 = -1;
                    if (hasBoundsData(type)) {
                        param0 = stream.readShort();
                        param1 = stream.readShort();
                        param2 = stream.readShort();
                        param3 = stream.readShort();
                    }
                    Sprite spawned = null;
                    switch (type) {
                        // Type 10 keeps its top edge, y - height/2, in maxBound and moves its
                        // position to the bottom edge, which it also stores in minBound. Its box
                        // spans from 0 to minus 7/8 of the player's height, and it starts active.
                        case 10:
                            (spawned = SpriteManager.allocate(type)).maxBound = y - (height >> 1);
                            y += height >> 1;
                            spawned.minBound = y;
                            spawned.setBounds(-width >> 1, 0, width >> 1,
                                    -((player.bounds[3] - player.bounds[1]) * 7 >> 3));
                            spawned.setActive(true);
                            break;
                        // Type 16 gets a fixed 5120 by 1536 box centered on its position.
                        case 16:
                            (spawned = SpriteManager.allocate(type)).setBounds(-2560, -768, 2560, 768);
                            break;
                        // Types 19 and 20 are fully set up here, ids and parameters included, so
                        // spawned is left null to skip the shared tail.
                        case 19:
                        case 20:
                            {
                                // Long platforms are split into linked pieces of at most 10240 units
                                boolean first = true;
                                Sprite previous = null;
                                // Width is rounded up to a multiple of 1024 and cut into pieces of
                                // 10240. When param1 is 0 they are laid from the left end,
                                // otherwise from the right end. Width 25000 rounds to 25600 and
                                // gives pieces centered at x-7680, x+2560 and x+10240 (the last
                                // 5120 wide), covering x-12800 to x+12800.
                                int left = width + 1023 >> 10 << 10;
                                do {
                                    int pieceWidth = left;
                                    int pieceX = x;
                                    if (pieceWidth > 10240) {
                                        pieceWidth = 10240;
                                        if (param1 == 0) {
                                            pieceX -= left - 10240 >> 1;
                                        } else {
                                            pieceX += left - 10240 >> 1;
                                        }
                                    }
                                    Sprite piece;
                                    (piece = SpriteManager.allocate(type)).setPosition(pieceX, y);
                                    piece.setBounds(-pieceWidth >> 1, -height >> 1, pieceWidth >> 1,
                                            (-height >> 1) + (player.bounds[1] * 3 >> 2));
                                    piece.minBound = -pieceWidth >> 1;
                                    piece.maxBound = pieceWidth >> 1;
                                    piece.id = -1;
                                    piece.param0 = param0;
                                    piece.param1 = param1;
                                    piece.param2 = param2;
                                    piece.param3 = param3;
                                    if (first) {
                                        // Only the first piece carries the record index as its id;
                                        // the rest use -1 and are reached through next.
                                        piece.id = k;
                                    }
                                    if (previous != null) {
                                        previous.next = piece;
                                    }
                                    left -= pieceWidth;
                                    if (param1 == 0) {
                                        x += pieceWidth >> 1;
                                    } else {
                                        x -= pieceWidth >> 1;
                                    }
                                    first = false;
                                    previous = piece;
                                } while (left > 0);
                                spawned = null;
                                break;
                            }
                        // Type 21 gets a 1024 square box reaching from its position toward
                        // negative x and positive y.
                        case 21:
                            (spawned = SpriteManager.allocate(type)).setBounds(-1024, 0, 0, 1024);
                            break;
                        // Type 27 is a start point: it moves the player, spawns nothing, and
                        // clears value 6, dropping the bit set at load.
                        case 27:
                            player.setPosition(x, y);
                            player.values[6] = player.newValues[6] = 0;
                            break;
                        // Type 33 is moved to its bottom edge, and its box runs from -height to 0
                        // in y.
                        case 33:
                            spawned = SpriteManager.allocate(type);
                            y += height >> 1;
                            spawned.setBounds(-width >> 1, -height, width >> 1, 0);
                            break;
                        // Any other type is spawned with a centered box when its record had a
                        // size.
                        default:
                            if ((1 << type & 0L) == 0L) {
                                spawned = SpriteManager.allocate(type);
                                if (width > -1) {
                                    spawned.setBounds(-width >> 1, -height >> 1, width >> 1, height >> 1);
                                }
                            }
                            break;
                    }
                    // Shared tail: the record index becomes the id that parent links and type 17
                    // markers match against.
                    if (spawned != null) {
                        spawned.id = k;
                        spawned.parentId = parentId;
                        spawned.param0 = param0;
                        spawned.param1 = param1;
                        spawned.param2 = param2;
                        spawned.param3 = param3;
                        spawned.setPosition(x, y);
                    }
                }
                stream.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            for (int k = 0; k < 2; k++) {
                // Releases the two world entries loaded above, by the same worldIndex.
                ImageCache.release(5, 1 + (worldIndex << 1) + k);
            }
            // The scans below walk outward from a slot and stop at the first sprite past the x
            // range, so they find every neighbour only if the array is in pos[0] order.
            SpriteManager.sortSprite();
            // Type 17 markers pass their parameters to the nearest type 16 sprite above and are removed
            for (int k = 0; k < SpriteManager.spriteCount; k++) {
                Sprite marker;
                if ((marker = SpriteManager.sprites[k]).type == 17) {
                    Sprite platform = null;
                    // from and to bound the sprites whose x lies within 2560 of the marker's x.
                    int from = k;
                    int to = k;
                    for (; from > 0 && SpriteManager.sprites[from].pos[0] > SpriteManager.sprites[k].pos[0] - 2560; from--) {}
                    for (; to < SpriteManager.spriteCount && SpriteManager.sprites[to].pos[0] < SpriteManager.sprites[k].pos[0] + 2560; to++) {}
                    for (int n = from; n < to; n++) {
                        Sprite candidate;
                        if ((candidate = SpriteManager.sprites[n]).type == 16) {
                            int candidateY = candidate.pos[1];
                            // The first type 16 found is taken. A later one replaces it only if
                            // its y is smaller than the current pick's and larger than the
                            // marker's.
                            if (platform == null || platform.pos[1] > candidateY && candidateY > marker.pos[1]) {
                                platform = candidate;
                            }
                        }
                    }
                    if (platform != null) {
                        platform.id = marker.id;
                        platform.param0 = marker.param0;
                        platform.param1 = marker.param1;
                        platform.param2 = marker.param2;
                        platform.param3 = marker.param3;
                    }
                    // The marker is released and k is stepped back, so slot k is examined again
                    // after the release.
                    SpriteManager.release(marker);
                    k--;
                }
            }
            // Each sprite with a parentId above -1 links to the first sprite whose id matches, and
            // that sprite is deactivated.
            for (int k = 0; k < SpriteManager.spriteCount; k++) {
                Sprite child;
                int parent;
                if ((parent = (child = SpriteManager.sprites[k]).parentId) > -1) {
                    for (int n = 0; n < SpriteManager.spriteCount; n++) {
                        Sprite candidate;
                        if (parent == (candidate = SpriteManager.sprites[n]).id) {
                            child.linked = candidate;
                            candidate.setActive(false);
                            break;
                        }
                    }
                }
            }
            // retrying is set after a lost life. The saved checkpoint position and time
            // are restored, and a 10000 deadline is armed from that point.
            if (retrying) {
                player.setPosition(savedX, savedY);
                player.values[6] = player.newValues[6] = 0;
                elapsedTime = savedElapsed;
                coinsCollected = savedCoinsCollected;
                retrying = false;
                deadlineTime = elapsedTime + 10000;
            } else {
                // Column 0 of the level values selects message 36 + index. Mode 0 resets the coin
                // count and shows that message; other modes keep the count.
                int messageIndex = Strings.getValue(levelIndex, 0);
                int mode;
                if ((mode = Strings.getValue(levelIndex, 1)) == 0) {
                    coinsCollected = 0;
                    midlet.showMessage(Strings.getString(36 + messageIndex));
                }
                // Records the checkpoint that a later retry restores.
                savedX = player.pos[0];
                savedY = player.pos[1];
                savedElapsed = elapsedTime;
                savedCoinsCollected = coinsCollected;
            }
            // Pushes the coin count to the HUD and centers the camera on the player for the first
            // frame.
            setHudCollected(coinsCollected);
            Camera.follow(player.pos[0], player.pos[1]);
        }
    }

    /**
     * Pauses only once; repeated calls do nothing. fadeTimer 2 makes the HUD repaint in full, and
     * needsRedraw turns the next update into a repaint.
     */
    public static final void pause() {
        if (!paused) {
            needsRedraw = true;
            paused = true;
            fadeTimer = 2;
        }
    }

    public static final boolean isPaused() {
        return paused;
    }

    /**
     * Undoes pause and returns true whether or not the game was paused.
     */
    public static final boolean resume() {
        if (paused) {
            paused = false;
            needsRedraw = true;
            fadeTimer = 2;
        }
        return true;
    }

    /**
     * Syncs MIDlet state, then returns a fixed 25.
     */
    public static final int getTargetFps() {
        Screen.midlet.syncState();
        return 25;
    }

    /**
     * A reset takes the player into the state set by 0x2c, clamps the horizontal speed to between
     * -2048 and 8192, and zeroes vertical speed. It also arms a 1000 loss timer, and when that
     * timer runs out a life is lost.
     */
    public static final void resetPlayer() {
        // The 0xe flag bits are cleared and 2 is set.
        player.flags &= ~0xe;
        player.flags |= 2;
        // 0x2c puts the state (values[6] & 0xe) at 12 and sets 0x20, which removes the player from
        // the collision pass. State 12 also blocks repeat resets and camera follow.
        player.values[6] &= ~0xe;
        player.values[6] |= 0x2c;
        player.newValues[6] = player.values[6];
        int speed;
        if ((speed = player.values[2]) > 8192) {
            speed = 8192;
        }
        if (speed < -2048) {
            speed = -2048;
        }
        player.values[2] = player.newValues[2] = speed;
        player.values[3] = player.newValues[3] = 0;
        // The player switches to the lost tiles and image, prepared at 0.
        player.tiles = Tiles.lostTiles;
        player.image = Images.lostImage;
        Tiles.prepare(player.tiles, 0);
        lossTimer = 1000;
        health = 0;
        setHudHealth(health);
        Screen.midlet.postEvent(131075, 0);
    }

    /**
     * Runs one tick: a pending repaint first, then a pending load, and otherwise the work of the
     * current phase, ending with a repaint request unless paused.
     */
    public static final void updateGame(int delta) {
        if (needsRedraw) {
            needsRedraw = false;
            Screen.midlet.requestRepaint();
            return;
        }
        // Loading is deferred one update after startLevel so the loading panel can be drawn first.
        // retrying is read before loadLevel, because loadLevel clears it.
        if (gamePhase == 1) {
            boolean restarting = retrying;
            loadLevel();
            gamePhase = 0;
            raiseFadeTimer(1);
            Screen.viewport.repaint();
            needsRedraw = true;
            Screen.midlet.requestRepaint();
            // A fresh load of a level whose mode value is not 0 puts command index 4 on the left;
            // a retry does the same through menuPending.
            if (!restarting && Strings.getValue(levelIndex, 1) != 0) {
                CommandBar.setCommands(4, CommandBar.defaultRightIndex);
            }
            if (menuPending) {
                CommandBar.setCommands(4, CommandBar.defaultRightIndex);
                menuPending = false;
            }
            Screen.midlet.postEvent(131074, 100);
            return;
        }
        if (paused) {
            return;
        }
        // The primary key state wins; the alternate state is used only when no primary key is
        // down.
        inputKeys = KeyState.keys;
        if (inputKeys == 0L) {
            inputKeys = KeyState.keysAlt;
        }
        boolean firePressed = (inputKeys & KeyState.masks[4]) != 0L;
        switch (gamePhase) {
            case 0:
                {
                    if (levelIndex < 0) {
                        if (firePressed) {
                            startLevel(0);
                        }
                        break;
                    }
                    int step;
                    // The tick is scaled by 7/10 and capped at 100 units: delta 100 gives 70, and
                    // delta 200 gives 140, capped to 100. remaining holds the same amount in
                    // 1024ths.
                    if ((step = delta * 7 / 10) > 100) {
                        step = 100;
                    }
                    checkHudTimer(step);
                    int remaining = step << 10;
                    // Every updating sprite starts the tick with newValues equal to values,
                    // copying as many entries as the player has values.
                    for (int k = 0; k < SpriteManager.updateCount; k++) {
                        for (int n = 0; n < player.values.length; n++) {
                            Sprite sprite;
                            (sprite = SpriteManager.updateList[k]).newValues[n] = sprite.values[n];
                        }
                    }
                    int advanced = 0;
                    // In the hurt branch no sprite moves: the whole step, or what is left of the
                    // window, is added to time only. With hurtTime 1000, elapsedTime 1450 and step
                    // 70, left is 50, so time advances 50 and the window closes.
                    if (hurtTime > 0) {
                        advanced = remaining;
                        int left;
                        // While the hurt window runs, advancement stops where the 500 window ends.
                        // The player is reset at that point only if health has already dropped
                        // below 1.
                        if ((left = 500 - (elapsedTime - hurtTime)) < remaining >> 10) {
                            advanced = left << 10;
                            hurtTime = -1;
                            if (health < 1) {
                                resetPlayer();
                            }
                        }
                    } else if (lossTimer > 0 && lossTimer <= step) {
                        lives--;
                        if (lives < 0) {
                            Screen.midlet.showMessage(Strings.getString(63));
                            gamePhase = 4;
                            needsRedraw = true;
                        } else {
                            Screen.midlet.showMessage(Strings.getString(62));
                            gamePhase = 2;
                            retrying = true;
                            needsRedraw = true;
                            // The retry's load gives the Menu command back
                            menuPending = true;
                        }
                    } else {
                        if (lossTimer > 0) {
                            lossTimer -= step;
                        }
                        int state;
                        if ((state = player.values[6] & 0xe) == 8 || state == 12) {
                            inputKeys = 0L;
                        }
                        // Right after a hit on side 1, the masks[3] key is ignored until the
                        // target time passes.
                        if (elapsedTime < lastTargetTime && targetState == 1) {
                            inputKeys &= ~KeyState.masks[3];
                        }
                        boolean jumpPressed = (inputKeys & KeyState.masks[0]) != 0L;
                        boolean jump;
                        // A jump needs bit 1 of value 6 when the player has no 8 flag, or an
                        // attached linked sprite when it has one.
                        if ((player.flags & 8) == 0) {
                            jump = jumpPressed & (player.values[6] & 1) != 0;
                        } else {
                            jump = jumpPressed & player.linked.isAttached();
                        }
                        // Advance in slices that end at the earliest collision
                        while (remaining > 0) {
                            // The hit exclusion lapses once the time reached in this tick passes
                            // lastTargetTime.
                            if (elapsedTime + (advanced >> 10) >= lastTargetTime) {
                                targetSprite = null;
                            }
                            int slice = remaining;
                            // A jump takes a zero-length slice: it sets vertical speed -24000,
                            // lifts the player by 256, sets the state bits to 2 and the flags to
                            // 4, detaches any link in both directions, and updates the player
                            // before real slices run.
                            if (jump) {
                                slice = 0;
                                jump = false;
                                player.newValues[3] = -24000;
                                player.newValues[6] &= ~1;
                                player.newValues[6] &= ~0xe;
                                player.newValues[6] |= 2;
                                player.flags &= ~0xe;
                                player.flags |= 4;
                                if (player.linked != null) {
                                    player.linked.linked = null;
                                    player.linked = null;
                                }
                                player.newValues[1] -= 256;
                                player.update();
                            } else {
                                // All updating sprites get the full slice, World.update then
                                // lowers values[8] to how far each one can go, and slice ends as
                                // the smallest of these.
                                for (int k = 0; k < SpriteManager.updateCount; k++) {
                                    SpriteManager.updateList[k].values[8] = slice;
                                }
                                for (int k = SpriteManager.updateCount - 1; k > -1; k--) {
                                    Sprite sprite;
                                    (sprite = SpriteManager.updateList[k]).values[8] = slice;
                                    World.update(sprite);
                                    if (sprite.values[8] < slice) {
                                        slice = sprite.values[8];
                                    }
                                }
                                // Collision pass for sprites without the 0x20 bit, against
                                // neighbours within 10240 in x of the sprite's own slot.
                                for (int k = SpriteManager.updateCount - 1; k > -1; k--) {
                                    Sprite sprite;
                                    if (((sprite = SpriteManager.updateList[k]).values[6] & 0x20) == 0) {
                                        Sprite hit = null;
                                        int hitSide = 0;
                                        int self;
                                        int from = self = sprite.index;
                                        int to = self + 1;
                                        int spriteX = sprite.pos[0];
                                        for (; from > 0 && SpriteManager.sprites[from].pos[0] > spriteX - 10240; from--) {}
                                        for (; to < SpriteManager.spriteCount && SpriteManager.sprites[to].pos[0] < spriteX + 10240; to++) {}
                                        for (int n = from; n < to; n++) {
                                            if (n != self) {
                                                Sprite other = SpriteManager.sprites[n];
                                                boolean check = false;
                                                // Type 1 tests only against type 3. The player tests
                                                // sprites with flag 0x10 other than the one it is
                                                // linked to, and tests a type 16 only when bit 1 of
                                                // its value 6 is clear and its value 3 is above 0.
                                                switch (sprite.type) {
                                                    case 1:
                                                        if (other.type == 3) {
                                                            check = true;
                                                        }
                                                        break;
                                                    case 1000:
                                                        if (other != sprite.linked && (other.flags & 0x10) != 0) {
                                                            check = true;
                                                            switch (other.type) {
                                                                case 16:
                                                                    if ((player.values[6] & 1) == 0) {
                                                                        check &= player.values[3] > 0;
                                                                    }
                                                                    break;
                                                                default:
                                                                    break;
                                                            }
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                if (other == targetSprite && elapsedTime + (advanced >> 10) < lastTargetTime) {
                                                    check = false;
                                                }
                                                if (check) {
                                                    // A sprite with none of the 0xe flags is given the
                                                    // mover's values[8] before World.collide compares
                                                    // the two.
                                                    if ((other.flags & 0xe) == 0) {
                                                        other.values[8] = sprite.values[8];
                                                    }
                                                    int side;
                                                    // A contact sets slice and remaining to the contact
                                                    // time in values[8], so this slice is the last of
                                                    // the tick: time after the contact is not simulated
                                                    // in this update, and the last hit found in the
                                                    // window is the one kept.
                                                    if ((side = World.collide(sprite, other)) != 0) {
                                                        hit = other;
                                                        hitSide = side;
                                                        slice = remaining = sprite.values[8];
                                                    }
                                                }
                                            }
                                        }
                                        // onCollision runs for the kept hit only, once per sprite
                                        // per slice.
                                        if (hit != null) {
                                            hit.onCollision(sprite, hitSide);
                                            if (sprite == player && hit.type != -1) {
                                                targetSprite = hit;
                                                targetState = hitSide;
                                                // Time in units at the end of this slice, plus 1.
                                                lastTargetTime = elapsedTime + (advanced + slice >> 10) + 1;
                                                if ((player.newValues[6] & 0xe) == 8) {
                                                    lastTargetTime++;
                                                }
                                            }
                                        }
                                    }
                                }
                                // Sprites that moved past the final slice are moved again with the
                                // shorter slice, so every sprite ends at the same time. A sprite
                                // that releases itself in update is swapped for the last entry,
                                // which the loop has already passed.
                                for (int k = SpriteManager.updateCount - 1; k > -1; k--) {
                                    Sprite sprite;
                                    if ((sprite = SpriteManager.updateList[k]).values[8] > slice) {
                                        sprite.values[8] = slice;
                                        World.update(sprite);
                                    }
                                    if (sprite == player) {
                                        // With World.height 9600, a 100-unit slice (102400) drains
                                        // 102400 * 1008000 >> 10 / 100000 = 1008.
                                        long drain = 0L;
                                        if (avalancheActive || avalancheDistance < 30720) {
                                            // The drain is proportional to the slice length scaled
                                            // by World.height*105/1e5. Distance only changes while
                                            // the avalanche runs, or when it is below 30720.
                                            drain = ((long) slice * (World.height * 105) >> 10) / 100000L;
                                        }
                                        // An increase in the player's x widens the gap. On a
                                        // sloped point while grounded, the drain is scaled by that
                                        // point's factor / 1024, with the factor moved halfway
                                        // toward 1024 for negative slopes, so 512 becomes 768.
                                        if (avalancheActive) {
                                            avalancheDistance += player.newValues[0];
                                            avalancheDistance -= player.values[0];
                                            if ((player.newValues[6] & 1) != 0) {
                                                int[] segment;
                                                // Reads the point group at the player's x on segment
                                                // values[7]; entry offset+2 is used as the factor
                                                // and offset+3 as the slope.
                                                int offset = 2 + Level.findIndex(segment = World.layers[0][player.newValues[7]], player.newValues[0]) * 7;
                                                int slope;
                                                if ((slope = segment[offset + 3]) != 0) {
                                                    int factor = segment[offset + 2];
                                                    if (slope < 0) {
                                                        factor = factor + 1024 >> 1;
                                                    }
                                                    drain = drain * factor >> 10;
                                                }
                                            }
                                            avalancheDistance -= (int) drain;
                                            if (avalancheDistance > 15360) {
                                                avalancheDistance = 15360;
                                            }
                                            // The player is reset when the avalanche distance goes
                                            // below -10240, unless the player is already in state
                                            // 12.
                                            if (avalancheDistance < -10240 && (player.values[6] & 0xe) != 12) {
                                                resetPlayer();
                                            }
                                        } else if (avalancheDistance < 30720) {
                                            avalancheDistance = (int) (avalancheDistance + (drain >> 1));
                                        }
                                    }
                                    // Each sprite's own update runs after its final move, in
                                    // reverse list order.
                                    sprite.update();
                                }
                            }
                            remaining -= slice;
                            advanced += slice;
                            // Going below Camera.groundY resets the player, except in state 12.
                            if (player.pos[1] > Camera.groundY && (player.values[6] & 0xe) != 12) {
                                resetPlayer();
                            }
                        }
                    }
                    // Only simulated time counts, so a step cut short by a contact advances
                    // elapsedTime by less than step.
                    elapsedTime += advanced >> 10;
                    Camera.cooldown -= step;
                    if (Camera.cooldown < 0) {
                        Camera.cooldown = 0;
                    }
                    if ((player.values[6] & 0xe) != 12) {
                        // The camera follows the player unless it is in state 12. During a hurt
                        // window the offset flips every 100 units: with 450 left it is -256, with
                        // 350 left +256.
                        int cameraX = player.pos[0];
                        int cameraY = player.pos[1];
                        if (hurtTime > 0) {
                            // Shake sideways while the hurt window runs
                            cameraX += 256 * (-1 + (((500 - (elapsedTime - hurtTime)) / 100 & 1) << 1));
                        }
                        Camera.follow(cameraX, cameraY);
                    }
                    // Expired timers are set to -1, so the time tests in render fail.
                    if (elapsedTime > LevelController.checkpointTime) {
                        LevelController.checkpointTime = -1;
                    }
                    if (elapsedTime > hintTime) {
                        hintTime = -1;
                    }
                    if (elapsedTime > alertTime) {
                        alertTime = -1;
                    }
                    break;
                }
            case 3:
                // Level cleared: advance to the next row. Past the last row the end screen starts;
                // otherwise control falls through to reload at the new index.
                if (++levelIndex >= Strings.levelTable.length) {
                    CommandBar.setCommands(CommandBar.defaultLeftIndex, CommandBar.defaultRightIndex);
                    gamePhase = 6;
                    elapsedTime = 0;
                    Viewport viewport;
                    screenWidth = (viewport = Screen.viewport).width;
                    screenHeight = viewport.height;
                    // The marker area leaves out image 155 at the bottom and the four lines of
                    // text.
                    Image image = ImageCache.get(155, 0);
                    screenHeight -= image.getHeight();
                    screenHeight -= lineHeight << 2;
                    // nextInt(1024) * width >> 10 scales a 0 to 1023 value onto the width: 512 on
                    // a width of 176 gives 88.
                    cloudX = RandomSource.nextInt(1024) * screenWidth >> 10;
                    cloudY = RandomSource.nextInt(1024) * screenHeight >> 10;
                    Screen.midlet.postEvent(131078, 0);
                    break;
                }
                // falls through
            case 2:
                setHudLives(lives);
                startLevel(levelIndex);
                break;
            case 6:
                // Without fire, the clock runs, and every 1024 units it wraps and picks a new
                // marker spot. Fire releases the image and falls through to leave the game.
                if (!firePressed) {
                    elapsedTime += delta;
                    if (elapsedTime >= 1024) {
                        elapsedTime &= 0x3ff;
                        cloudX = RandomSource.nextInt(1024) * screenWidth >> 10;
                        cloudY = RandomSource.nextInt(1024) * screenHeight >> 10;
                    }
                    break;
                }
                ImageCache.release(155, 0);
                gamePhase = 4;
                // falls through
            case 4:
                // Phase 4 leaves the game and switches the MIDlet to state 3.
                Screen.midlet.leaveGame();
                Screen.midlet.changeState(3);
                break;
            // Phase 5 hands the tick to Dialog.
            case 5:
                Dialog.update(delta);
                break;
            default:
                break;
        }
        if (!paused) {
            Screen.midlet.requestRepaint();
        }
    }

    /**
     * Draws the current phase: the loading panel in phase 1, the end screen in phase 6, the level
     * in layered passes with the avalanche band, overlays and HUD when levelIndex is above -1, and
     * a debug screen otherwise.
     */
    public static final void render(Graphics graphics) {
        Viewport viewport = Screen.viewport;
        if (gamePhase == 1) {
            graphics.setClip(0, 0, viewport.width, viewport.height);
            graphics.setColor(-16777216);
            graphics.fillRect(0, 0, viewport.width, viewport.height);
            // The panel is 7/8 of clipWidth wide and two lines tall, centered; text anchor 3 is
            // HCENTER|VCENTER.
            int panelWidth = viewport.clipWidth * 7 >> 3;
            int panelHeight = lineHeight << 1;
            Viewport.drawPanel(graphics, viewport.width - panelWidth >> 1, viewport.height - panelHeight >> 1, panelWidth, panelHeight);
            TextRenderer.setFont(viewport.font);
            TextRenderer.drawText(Strings.getString(7), viewport.width >> 1, viewport.height >> 1, 3);
            return;
        }
        if (gamePhase == 6) {
            int height = viewport.height;
            graphics.setClip(0, 0, viewport.width, height);
            graphics.setColor(-11105538);
            graphics.fillRect(0, 0, viewport.width, height);
            Image image = ImageCache.get(155, 0);
            // Anchor 33 is BOTTOM|HCENTER, so the image sits on the bottom edge.
            graphics.drawImage(image, viewport.width >> 1, height, 33);
            // The three lines span four line heights, with a blank line before the third, and are
            // centered in the space above the image.
            int firstLine = height - image.getHeight() - (lineHeight << 2) >> 1;
            int markerY;
            // cloudY was drawn from a range that leaves out the text block, so values below the
            // block's top are shifted down past it.
            if ((markerY = LevelController.cloudY) > firstLine) {
                markerY += lineHeight << 2;
            }
            TextRenderer.setFont(viewport.font);
            TextRenderer.drawText(Strings.getString(72), viewport.width >> 1, firstLine, 17);
            int secondLine = firstLine + lineHeight;
            TextRenderer.drawText(Strings.getString(73), viewport.width >> 1, secondLine, 17);
            int thirdLine = secondLine + (lineHeight << 1);
            TextRenderer.drawText(Strings.getString(74), viewport.width >> 1, thirdLine, 17);
            // The marker shows for the first 512 units of each 1024 cycle, growing and turning as
            // scale and angle run from 0 to 1024.
            if (elapsedTime <= 512) {
                drawTargetMarker(graphics, cloudX, markerY, elapsedTime << 1, elapsedTime << 1);
            }
            return;
        }
        if (levelIndex > -1) {
            graphics.setClip(Screen.viewport.clipX, Screen.viewport.clipY, Screen.viewport.clipWidth, Screen.viewport.clipHeight);
            // Draw order: terrain pass 0, the HUD layout, Level.drawAll, sprite pass 0, terrain
            // pass 2, sprite pass 1, the avalanche band, sprite pass 2, then overlays and the HUD.
            Level.prepare();
            for (int layer = 0; layer < 2; layer++) {
                if (World.layers[layer] != null) {
                    int count = World.layers[layer].length;
                    for (int n = 0; n < count; n++) {
                        Level.drawLayer(graphics, World.layers[layer][n], 0, layer);
                    }
                }
            }
            // Level.limits[0] becomes the largest extents[0] entry other than Integer.MAX_VALUE
            // (at least -1), and limits[1] the smallest extents[1] entry other than -2147483647
            // (at most 2147483646).
            for (int side = 0; side < 2; side++) {
                int limit = 2147483646;
                if (side == 0) {
                    limit = -1;
                }
                for (int n = 0; n < Level.extents[side].length; n++) {
                    int value = Level.extents[side][n];
                    if (side == 0) {
                        if (value != Integer.MAX_VALUE && limit < value) {
                            limit = value;
                        }
                    } else if (value != -2147483647 && limit > value) {
                        limit = value;
                    }
                }
                Level.limits[side] = limit;
            }
            int[][] elements = HudLayout.layouts[HudLayout.currentLayout];
            for (int k = 0; k < elements.length; k++) {
                LayoutElements.drawElement(elements[k], graphics);
            }
            graphics.setColor(-12152902);
            Level.drawAll(graphics);
            SpriteManager.render(graphics, 0);
            for (int layer = 0; layer < 2; layer++) {
                if (World.layers[layer] != null) {
                    int count = World.layers[layer].length;
                    for (int n = 0; n < count; n++) {
                        Level.drawLayer(graphics, World.layers[layer][n], 2, layer);
                    }
                }
            }
            SpriteManager.render(graphics, 1);
            if (avalancheDistance < 30720) {
                // Diagonal band that follows the player at the avalanche distance
                int edgeX;
                // The edge is clamped to the left of the screen only while the avalanche runs.
                if ((edgeX = Camera.toScreenX(player.pos[0] - avalancheDistance)) < 0 && avalancheActive) {
                    edgeX = 0;
                }
                // The band is made of diagonal tiles that scroll one tile size every 512 time
                // units. Everything to the left of each tile is filled white, so the area past the
                // avalanche edge is covered.
                int baseY = Screen.viewport.clipY + (3 * Screen.viewport.clipHeight >> 2);
                Image image;
                int size = (image = ImageCache.get(140, 0)).getHeight();
                int scroll = (elapsedTime & 0x1ff) * size >> 9;
                int startX = edgeX + scroll;
                int startY = baseY + scroll;
                // shift moves the start back along the diagonal by whole tiles so that x begins
                // left of clipX: with size 16, startX 100 and clipX 0, shift is 112 and x starts
                // at -12.
                int shift = (1 + (startX - Screen.viewport.clipX) / size) * size;
                int x = startX - shift;
                int y;
                if ((y = startY - shift) < Screen.viewport.clipY) {
                    // Rows above the clip are skipped by whole tiles along the same diagonal.
                    int skip = (Screen.viewport.clipY - y) / size * size;
                    x += skip;
                    y += skip;
                }
                int bottom = Screen.viewport.clipY + Screen.viewport.clipHeight;
                int right = Screen.viewport.clipX + Screen.viewport.clipWidth;
                graphics.setColor(-1);
                // Each row steps one tile right and one tile down, so the band forms a 45-degree
                // edge.
                for (; y < bottom; y += size) {
                    if (x < right) {
                        graphics.drawImage(image, x, y, 20);
                    }
                    graphics.fillRect(Screen.viewport.clipX, y, x - Screen.viewport.clipX, size);
                    x += size;
                }
            }
            SpriteManager.render(graphics, 2);
            if (elapsedTime < LevelController.checkpointTime && gamePhase == 0) {
                // Blinks with a 1024-unit period: the icon is visible while bit 0x200 of the
                // remaining time is 0.
                boolean visible = (LevelController.checkpointTime - elapsedTime & 0x200) == 0;
                int y = Screen.viewport.clipY + (Screen.viewport.clipHeight >> 3);
                if (visible) {
                    int x = Screen.viewport.clipWidth >> 3;
                    int imageId = 143;
                    int anchor = 20;
                    if (flipped) {
                        x = Screen.viewport.clipWidth - x;
                        imageId = 144;
                        anchor = 24;
                    }
                    graphics.drawImage(ImageCache.get(imageId, 0), Screen.viewport.clipX + x, y, anchor);
                }
            }
            if (elapsedTime < hintTime) {
                // phase is 750 at hintTime and 0 exactly 750 units before it. Over that span scale
                // falls from 1024 to 0 at 375 and climbs back to 1024, while angle makes two 1024
                // turns; at phase 375 both scale and angle are 0.
                int phase = 750 + elapsedTime - hintTime;
                int scale;
                if ((scale = 1024 - (phase << 11) / 750) < 0) {
                    scale = -scale;
                }
                int angle = (phase << 1) % 750 * 1024 / 750;
                drawTargetMarker(graphics, Camera.toScreenX(player.pos[0]),
                        Camera.toScreenY(player.pos[1] - (player.bounds[3] - player.bounds[1] >> 1), 0), scale, angle);
            }
            if (elapsedTime < alertTime) {
                TextRenderer.setFont(Screen.viewport.accentFont);
                TextRenderer.drawText(Strings.getString(61), Screen.viewport.clipX + (Screen.viewport.clipWidth >> 1),
                        Screen.viewport.clipY + (Screen.viewport.clipHeight >> 2), 17);
            }
            drawHud(graphics);
            if (gamePhase == 5) {
                Dialog.render(graphics);
            }
        } else {
            graphics.setClip(0, 0, Screen.viewport.width, Screen.viewport.height);
            graphics.setColor(-65536);
            graphics.fillRect(0, 0, Screen.viewport.width, Screen.viewport.height);
            graphics.setColor(-1);
            graphics.drawString("Loaded lvl " + levelIndex, 0, 0, 0);
        }
        // Phases 1 and 6 return earlier, so only level and debug frames lower fadeTimer.
        if (fadeTimer > 0 && !paused) {
            fadeTimer--;
        }
    }

    /**
     * Draws four 3-by-3 dots at quarter turns of one offset. Angle 0 gives (0, 24), clamped to (0,
     * 16); 512 gives (-12, 12); 1024 gives (-24, 0), clamped to (-16, 0). A scale below 1024 pulls
     * the dots toward the center.
     */
    public static final void drawTargetMarker(Graphics graphics, int x, int y, int scale, int angle) {
        int rawX = -(24 * angle);
        int rawY = 24576 - 24 * angle;
        int dx = rawX >> 10;
        int dy = rawY >> 10;
        if (dx < -16) {
            dx = -16;
        }
        if (dx > 16) {
            dx = 16;
        }
        if (dy < -16) {
            dy = -16;
        }
        if (dy > 16) {
            dy = 16;
        }
        if (scale < 1024) {
            dx = dx * scale >> 10;
            dy = dy * scale >> 10;
        }
        graphics.setColor(-1);
        graphics.fillRect(x + dx - 1, y + dy - 1, 3, 3);
        graphics.fillRect(x - dx - 1, y - dy - 1, 3, 3);
        graphics.fillRect(x + dy - 1, y - dx - 1, 3, 3);
        graphics.fillRect(x - dy - 1, y + dx - 1, 3, 3);
    }

    /**
     * Sets the portrait and when it reverts. duration is counted from elapsedTime, so 300 at time
     * 1000 expires once time passes 1300.
     */
    public static final void setHudPortrait(int value, int duration) {
        if (hudPortrait != value) {
            hudPortrait = value;
            // Dirty bits are set only on change. A duration of -1 leaves the portrait shown with
            // no expiry.
            dirtyFlags |= 1;
        }
        portraitTimer = duration;
        if (duration > -1) {
            portraitTimer += elapsedTime;
        }
    }

    public static final void setHudHealth(int value) {
        if (value != hudHealth) {
            hudHealth = value;
            dirtyFlags |= 2;
        }
    }

    public static final void setHudLives(int value) {
        if (value != hudLives) {
            hudLives = value;
            dirtyFlags |= 4;
        }
    }

    public static final void setHudCollected(int value) {
        if (hudCollected != value) {
            hudCollected = value;
            dirtyFlags |= 8;
        }
    }

    /**
     * Once elapsedTime passes portraitTimer, the portrait returns to 0 with no expiry; the phase 0
     * update calls this before simulating.
     */
    public static final void checkHudTimer(int step) {
        if (portraitTimer > -1 && elapsedTime > portraitTimer) {
            portraitTimer = -1;
            setHudPortrait(0, -1);
        }
    }

    /**
     * Draws a number using glyph metrics and a Graphics anchor. BOTTOM or VCENTER moves y up by
     * the glyph height or half of it; LEFT draws digits rightward from x, and RIGHT draws them
     * leftward so they end at x.
     */
    public static final void drawNumberText(Graphics graphics, int value, int[] metrics, int x, int y, int anchor) {
        textMetrics = metrics;
        textHeight = metrics[5];
        textStep = metrics[4];
        textX = x;
        textY = y;
        int align = Graphics.TOP;
        if ((anchor & Graphics.BOTTOM) != 0) {
            textY -= textHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            textY -= textHeight >> 1;
        }
        if ((anchor & Graphics.LEFT) != 0) {
            align = 20;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            align = 24;
        }
        drawDigits(graphics, value, align);
        textMetrics = null;
    }

    /**
     * LEFT recurses into the higher digits first, then steps textX; RIGHT steps textX back first
     * and draws the higher digits after. With step 8, 305 drawn LEFT at 10 puts 3, 0, 5 at 10, 18,
     * 26, and drawn RIGHT at 100 puts 5, 0, 3 at 92, 84, 76. A value of 0 draws a single 0.
     */
    private static void drawDigits(Graphics graphics, int value, int align) {
        int tens = value / 10;
        int digit = value - tens * 10;
        if ((align & Graphics.LEFT) != 0 && tens > 0) {
            drawDigits(graphics, tens, 20);
            textX += textStep;
        } else if ((align & Graphics.RIGHT) != 0) {
            textX -= textStep;
        }
        Images.drawNumber(graphics, textMetrics, digit, textX, textY);
        if ((align & Graphics.RIGHT) != 0 && tens > 0) {
            drawDigits(graphics, tens, 24);
        }
    }

    /**
     * Repaints only the HUD sections needed this frame, or the whole strip while fadeTimer runs,
     * then clears dirtyFlags.
     */
    public static final void drawHud(Graphics graphics) {
        int dirty = dirtyFlags;
        if (fadeTimer > 0) {
            dirty = 15;
        }
        if (dirty != 0) {
            int digitHeight = Images.hudSizes[5];
            int coinsDigitHeight = Images.hudSpacing[5];
            int bonusWidth = Images.hudSizes[4] * 7;
            int coinsWidth = ImageCache.get(149, 0).getWidth() + Images.hudSpacing[4] * 2;
            // The box starts inverted and empty, so each section's rectangle can be merged in by
            // min and max.
            int left = Screen.viewport.clipWidth + 1;
            int right = -1;
            int top = 41;
            int bottom = -1;
            // A full repaint covers the 40-pixel HUD strip. Otherwise the clip is the union of the
            // dirty sections: score at the top left, health bar at 43,12 to 121,17, coins from
            // 43,20, and the bonus at the right edge.
            if (dirty == 15) {
                left = 0;
                right = Screen.viewport.clipWidth;
                top = 0;
                bottom = 40;
            } else {
                int scoreRight = Images.hudOffsets[4];
                int scoreBottom = Images.hudOffsets[5];
                int coinsRight = 43 + coinsWidth;
                int coinsBottom = 20 + coinsDigitHeight;
                int bonusLeft = Screen.viewport.clipWidth - bonusWidth;
                int bonusBottom = 20 + digitHeight;
                if ((dirty & 1) != 0) {
                    left = 0;
                    right = scoreRight;
                    top = 0;
                    bottom = scoreBottom;
                }
                if ((dirty & 2) != 0) {
                    if (43 < left) {
                        left = 43;
                    }
                    if (121 > right) {
                        right = 121;
                    }
                    if (12 < top) {
                        top = 12;
                    }
                    if (17 > bottom) {
                        bottom = 17;
                    }
                }
                if ((dirty & 4) != 0) {
                    if (43 < left) {
                        left = 43;
                    }
                    if (coinsRight > right) {
                        right = coinsRight;
                    }
                    if (20 < top) {
                        top = 20;
                    }
                    if (coinsBottom > bottom) {
                        bottom = coinsBottom;
                    }
                }
                if ((dirty & 8) != 0) {
                    if (bonusLeft < left) {
                        left = bonusLeft;
                    }
                    if (Screen.viewport.clipWidth > right) {
                        right = Screen.viewport.clipWidth;
                    }
                    if (0 < top) {
                        top = 0;
                    }
                    if (bonusBottom > bottom) {
                        bottom = bonusBottom;
                    }
                }
                // Repaint every section that overlaps the combined clip area
                dirty = 15;
                if (left > scoreRight) {
                    dirty = 14;
                }
                if (left > coinsRight) {
                    dirty &= ~4;
                }
                if (left > 121) {
                    dirty &= ~2;
                }
                if (left > Screen.viewport.clipWidth) {
                    dirty &= ~8;
                }
                if (right < bonusLeft) {
                    dirty &= ~8;
                }
                if (right < 43) {
                    dirty &= ~6;
                }
                if (right < 0) {
                    dirty &= ~1;
                }
                if (top > scoreBottom) {
                    dirty &= ~1;
                }
                if (top > coinsBottom) {
                    dirty &= ~4;
                }
                if (top > 17) {
                    dirty &= ~2;
                }
                if (top > bonusBottom) {
                    dirty &= ~8;
                }
                if (bottom < 20) {
                    dirty &= ~4;
                }
                if (bottom < 12) {
                    dirty &= ~2;
                }
                if (bottom < 0) {
                    dirty &= ~9;
                }
            }
            // Image 145 is drawn across the whole clip first, which is why every section
            // overlapping the clip is drawn again on top of it.
            graphics.setClip(left, top, right - left, bottom - top);
            graphics.drawImage(ImageCache.get(145, 0), 0, 0, 20);
            if ((dirty & 2) != 0) {
                graphics.setColor(-16711936);
                if (flashWhite) {
                    graphics.setColor(-1);
                }
                graphics.fillRect(43, 12, 78 * hudHealth >> 10, 5);
            }
            if ((dirty & 1) != 0) {
                Images.drawNumber(graphics, Images.hudOffsets, hudPortrait, 0, 0);
            }
            if ((dirty & 8) != 0) {
                int x = Screen.viewport.clipWidth;
                int digitStep = Images.hudSizes[4];
                int target = collectTarget;
                // With target 25, step 6 and clipWidth 176, the target digits sit at 164 and 170,
                // the separator at 158, and hudCollected ends at 158.
                drawNumberText(graphics, target, Images.hudSizes, x, 10, 24);
                do {
                    x -= digitStep;
                } while ((target /= 10) > 0);
                // The separator glyph 11 goes a digit step left of collectTarget, and hudCollected
                // is right-aligned against it.
                int separatorX = x - digitStep;
                Images.drawNumber(graphics, Images.hudSizes, 11, separatorX, 10);
                drawNumberText(graphics, hudCollected, Images.hudSizes, separatorX, 10, 24);
            }
            if ((dirty & 4) != 0) {
                Image icon = ImageCache.get(149, 0);
                graphics.drawImage(icon, 43, 20, 20);
                // The lives count is left-aligned just right of the icon placed at 43.
                drawNumberText(graphics, hudLives, Images.hudSpacing, 43 + icon.getWidth(), 20, 20);
            }
        }
        // Cleared on every call, including calls where fadeTimer forced a full repaint.
        dirtyFlags = 0;
    }
}
