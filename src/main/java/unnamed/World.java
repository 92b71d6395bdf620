package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The level's ground and the motion of sprites over it. Speeds are world units per 1024 time
 * units; values[8] holds the slice's time << 10, so a distance is speed * values[8] >> 20.
 */
public final class World {
    public static int width, halfWidth, height, minX, minY;
    /** Segments of layer 0 (ground) and layer 1 (scenery, null when the world has none) */
    public static int[][][] layers = new int[2][][];

    /**
     * World units per time unit squared; the time scale is the one values[8] uses.
     */
    private static final int GRAVITY = 65536;
    private static final int MAX_SPEED = 16384;
    private static final int ACCELERATION = 8192;
    private static final int BRAKE = 24576;
    private static final int LIFT_SPEED = 2048;

    public static final void reset() {
        layers[0] = layers[1] = null;
    }

    /** Reads world w's geometry, entry (5, 1 + 2w): per layer a segment count, each segment its length and ints. */
    public static final void load(int w) {
        try {
            // World w is entry 5 of file 1 + 2w: world 1 reads file 3.
            DataInputStream in = ImageCache.openStream(5, 1 + (w << 1));
            for (int layer = 0; layer < 2; layer++) {
                int count = in.readShort();
                // A count of 0 leaves the layer null, as for a world without scenery.
                int[][] segments = count > 0 ? new int[count][] : null;
                for (int n = 0; n < count; n++) {
                    // Lengths are signed 16-bit, so a segment holds at most 32767 ints.
                    int[] segment = segments[n] = new int[in.readShort()];
                    for (int k = 0; k < segment.length; k++) segment[k] = in.readInt();
                }
                layers[layer] = segments;
            }
            in.close();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Computes newValues from values over values[8] by the sprite's motion mode: 4 ground physics,
     * 2 free flight, 8 carried by linked. Without a mode only a type-10 lift moves.
     */
    public static final void update(Sprite sprite) {
        int[] values = sprite.values, next = sprite.newValues;
        long time = values[8];
        // next starts as a copy, so each mode writes only what changes. next[8] is never touched
        // here.
        for (int k = 0; k < 8; k++) next[k] = values[k];
        switch (sprite.flags & 0xe) {
            case 4:
                if ((values[6] & 1) != 0) {
                    ride(sprite, time);
                } else {
                    // A grounded sprite follows its segment; otherwise it flies and may land.
                    fly(sprite, values[0], values[1], values[2], values[3], time, 0L, true);
                }
                break;
            case 2:
                // Mode 2 never lands.
                fly(sprite, values[0], values[1], values[2], values[3], time, 0L, false);
                break;
            case 8:
                Sprite carrier = sprite.linked;
                // A carried sprite accelerates as on flat ground.
                int speed = accelerate(sprite, 0, time);
                // >> 21 averages the old and new speeds over the slice, and the carrier's own step
                // is added.
                int x = values[0] + (int) ((long) (values[2] + speed) * time >> 21) + carrier.newValues[0] - carrier.values[0];
                next[0] = x;
                // The sprite's box bottom sits on the carrier's box top.
                next[1] = carrier.newValues[1] + Math.min(carrier.bounds[1], carrier.bounds[3]) - Math.max(sprite.bounds[1], sprite.bounds[3]);
                next[2] = speed;
                next[3] = 0;
                x -= carrier.newValues[0];
                // The test is relative to the carrier's new position.
                if (x + Math.max(sprite.bounds[0], sprite.bounds[2]) <= Math.min(carrier.bounds[0], carrier.bounds[2])
                        || x + Math.min(sprite.bounds[0], sprite.bounds[2]) >= Math.max(carrier.bounds[0], carrier.bounds[2])) {
                    // Once its box is past the carrier's edge the sprite drops off
                    sprite.flags = sprite.flags & ~0xe | 4;
                    next[6] &= ~1;
                    carrier.linked = null;
                    sprite.linked = null;
                }
                break;
            default:
                if (sprite.type == 10) {
                    // A resting lift starts upward. maxBound is the upper (smaller y) limit and
                    // minBound the lower, with a bounce at each. Over a slice of 1 << 20 it moves
                    // 2048 units, 32 px.
                    int vy = values[3] == 0 ? -LIFT_SPEED : values[3];
                    int y = values[1] + (int) (vy * time >> 20);
                    if (y < sprite.maxBound) {
                        y = sprite.maxBound;
                        vy = LIFT_SPEED;
                    }
                    if (y > sprite.minBound) {
                        y = sprite.minBound;
                        vy = -LIFT_SPEED;
                    }
                    next[1] = y;
                    next[3] = vy;
                }
                break;
        }
    }

    /** The speed x after time: the slope pulls, and the player's RIGHT speeds up and LEFT slows down. */
    private static int accelerate(Sprite sprite, int slope, long time) {
        int speed = sprite.values[2];
        // The slope is in 1/1024ths. Slope 512 gives 65536 / 4 * 512 / 1024 = 8192.
        long acceleration = (long) (GRAVITY >> 2) * slope >> 10;
        boolean braking = false;
        if (sprite == LevelController.player) {
            if ((LevelController.inputKeys & KeyState.masks[3]) != 0L) acceleration += ACCELERATION;
            // Braking works only while moving forward, and stops at 0 instead of reversing.
            braking = (LevelController.inputKeys & KeyState.masks[1]) != 0L && speed > 0;
            if (braking) acceleration -= BRAKE;
        }
        speed += (int) (acceleration * time >> 20);
        if (braking && speed < 0) speed = 0;
        // The speed is clamped to ±16384.
        return speed > MAX_SPEED ? MAX_SPEED : speed < -MAX_SPEED ? -MAX_SPEED : speed;
    }

    /** Runs along the layer-0 segment values[7]; off either end the sprite flies on. */
    private static void ride(Sprite sprite, long time) {
        int[] values = sprite.values, next = sprite.newValues, segment = layers[0][values[7]];
        // The slope is that of the piece under the current x.
        int speed = accelerate(sprite, segment[2 + Level.findIndex(segment, values[0]) * 7 + 3], time);
        // Average of the old and new speeds, as in carried mode.
        int x = values[0] + (int) ((long) (values[2] + speed) * time >> 21);
        if (x > segment[1] || x < segment[0]) {
            int edge = x > segment[1] ? segment[1] : segment[0];
            // This is the share of the slice spent reaching the edge, in proportion to the
            // distance.
            long used = (long) (edge - values[0]) * time / (x - values[0]);
            Level.computeBounds(segment, edge);
            // The vertical speed follows the edge piece's slope: speed * slope / 1024.
            int vy = (int) ((long) speed * segment[2 + Level.findIndex(segment, edge) * 7 + 3] >> 10);
            next[6] &= ~1;
            // It flies for the rest of the slice; used carries the time already spent so a landing
            // counts from the slice start.
            fly(sprite, edge, Level.lastResult, speed, vy, time - used, used, true);
            return;
        }
        Level.computeBounds(segment, x);
        next[0] = x;
        next[1] = Level.lastResult;
        next[2] = speed;
        next[3] = 0;
    }

    /**
     * Flies from x, y with gravity for time; when it may land, the earliest crossing of a layer-0
     * surface from above ends the flight there, grounded, with values[8] cut to the contact.
     */
    private static void fly(Sprite sprite, int x, int y, int speedX, int speedY, long time, long used, boolean land) {
        int[] next = sprite.newValues;
        // The end point after the full time, before any landing cuts it short.
        next[0] = x + (int) (speedX * time >> 20);
        next[1] = y + depth(null, x, y, speedX, speedY, time);
        next[2] = speedX;
        // Vertical speed gains gravity over the time.
        next[3] = speedY + (int) (GRAVITY * time >> 20);
        if (!land) return;
        // time + 1 lies beyond any real contact.
        long contact = time + 1;
        int found = -1;
        for (int n = 0; n < layers[0].length; n++) {
            int[] segment = layers[0][n];
            // A candidate segment holds the end x, has the sprite at or above its surface at the
            // start, and at or below it at the end.
            if (next[0] >= segment[0] && next[0] <= segment[1] && depth(segment, x, y, speedX, speedY, 0L) <= 0
                    && depth(segment, x, y, speedX, speedY, time) >= 0) {
                // The first moment at or below the surface, to within time >> 16
                long low = 0L, high = time;
                // 16 halvings keep high the earliest moment found at or below the surface.
                for (int k = 0; k < 16; k++) {
                    long middle = low + high >> 1;
                    if (depth(segment, x, y, speedX, speedY, middle) >= 0) high = middle;
                    else low = middle;
                }
                // The earliest contact over all segments wins.
                if (high < contact) {
                    contact = high;
                    found = n;
                }
            }
        }
        if (found > -1) {
            int[] segment = layers[0][found];
            // The flight is recomputed up to the contact without landing, so the search does not
            // recurse.
            fly(sprite, x, y, speedX, speedY, contact, used, false);
            // x is clamped onto the segment before reading its surface.
            next[0] = Math.max(segment[0], Math.min(segment[1], next[0]));
            Level.computeBounds(segment, next[0]);
            next[1] = Level.lastResult;
            next[3] = 0;
            // The state bits 1 to 3 are cleared and the grounded bit is set.
            next[6] = next[6] & ~0xe | 1;
            next[7] = found;
            // The slice time becomes what was actually spent: the time before flying plus the
            // flight up to contact.
            sprite.values[8] = (int) (used + contact);
        }
    }

    /** How far the flight falls in time t; with a segment, how far below its surface it then is */
    private static int depth(int[] segment, int x, int y, int speedX, int speedY, long t) {
        // fall = vy * t + g * t² / 2, with the halving folded into >> 21.
        int fall = (int) ((speedY * 2L + (GRAVITY * t >> 20)) * t >> 21);
        if (segment == null) return fall;
        x += (int) (speedX * t >> 20);
        // Outside its ends a segment counts at its end height.
        Level.computeBounds(segment, Math.max(segment[0], Math.min(segment[1], x)));
        return y + fall - Level.lastResult;
    }

    /**
     * Swept test of a's box against b's over a.values[8]: 0 when they do not meet, else the side:
     * 1 from the side, 2 a landed on top of b, 3 a hit b from below. A meeting cuts a.values[8] to
     * the contact and moves a again over that time. a that starts the slice inside b, or against
     * its side, already touches it and gets 0: a hit at no time would stop the slice again.
     */
    public static final int collide(Sprite a, Sprite b) {
        // b's box is grown by a's, so a is tested as a point.
        int left = Math.min(b.bounds[0], b.bounds[2]) - Math.max(a.bounds[0], a.bounds[2]);
        int right = Math.max(b.bounds[0], b.bounds[2]) - Math.min(a.bounds[0], a.bounds[2]);
        int top = Math.min(b.bounds[1], b.bounds[3]) - Math.max(a.bounds[1], a.bounds[3]);
        int bottom = Math.max(b.bounds[1], b.bounds[3]) - Math.min(a.bounds[1], a.bounds[3]);
        // a's motion relative to b, against b's box grown by a's
        int x = a.values[0] - b.values[0], y = a.values[1] - b.values[1];
        int dx = a.newValues[0] - b.newValues[0] - x, dy = a.newValues[1] - b.newValues[1] - y;
        // A sprite already inside b counts as touching, not as a hit.
        if (x > left && x < right && y > top && y < bottom) return 0;
        // enter starts below 0 so an entry at time 0 counts; exit starts at the slice end, 1024.
        long enter = -1L, exit = 1024L;
        int side = 0;
        // With no x motion, or when a starts against the approach side within b's y range, x gives
        // no entry time and a must already lie inside b's x range.
        if (dx == 0 || x == (dx > 0 ? left : right) && y > top && y < bottom) {
            if (x <= left || x >= right) return 0;
        } else {
            // Entry and exit times are in 1/1024ths of the slice.
            long in = ((long) ((dx > 0 ? left : right) - x) << 10) / dx, out = ((long) ((dx > 0 ? right : left) - x) << 10) / dx;
            if (in > enter) {
                enter = in;
                side = 1;
            }
            if (out < exit) exit = out;
        }
        if (dy == 0) {
            if (y <= top || y >= bottom) return 0;
        } else {
            long in = ((long) ((dy > 0 ? top : bottom) - y) << 10) / dy, out = ((long) ((dy > 0 ? bottom : top) - y) << 10) / dy;
            if (in > enter) {
                enter = in;
                // Moving down means a lands on top (2); moving up means it hits from below (3).
                side = dy > 0 ? 2 : 3;
            }
            if (out < exit) exit = out;
        }
        // The boxes must meet within the slice and enter before they exit.
        if (enter < 0L || enter > 1024L || enter >= exit) return 0;
        // The slice is cut to the contact: 1048576 with enter 512 becomes 524288.
        a.values[8] = (int) (a.values[8] * enter >> 10);
        // a is moved again over the shortened time.
        update(a);
        return side;
    }
}
