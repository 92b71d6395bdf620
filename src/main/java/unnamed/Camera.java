package unnamed;

/** The view onto the world: 64 world units to a pixel. */
public final class Camera {
    /** World position of the game area's top-left corner */
    public static int cameraX, cameraY;
    /** Lowest point of the world: what falls past it is lost */
    public static int groundY;
    /**
     * The fields below read Screen.viewport when the class initializes, so Camera must not be used
     * before startApp creates the Viewport.
     */
    private static int maxX, maxY;
    /** Left edge of the game area on the canvas */
    public static int left = Screen.viewport.clipX;
    /** Canvas y of the background's top */
    public static int offsetY = Screen.viewport.clipY;
    /** Counted down by the play loop */
    public static int cooldown;

    public static final void setPosition(int x, int y) {
        cameraX = x;
        cameraY = y;
    }

    /** Keeps the point a third in from the left and two thirds down, within the bounds. */
    public static final void follow(int x, int y) {
        // Pixels become world units: a 240 px wide area is 15360.
        int width = Screen.viewport.clipWidth << 6, height = Screen.viewport.clipHeight << 6;
        x -= width / 3;
        y -= height * 2 / 3;
        // The upper clamp comes before the lower one, so a world narrower than the view pins x at
        // 0. y gets no lower clamp.
        if (x > maxX - width) x = maxX - width;
        if (x < 0) x = 0;
        if (y > maxY - height) y = maxY - height;
        setPosition(x, y);
    }

    public static final void setBounds(int x, int y) {
        maxX = x;
        groundY = maxY = y;
    }

    public static final int toScreenX(int x) {
        // The shift applies to the difference, and it rounds toward negative infinity, left of the
        // camera too.
        return left + (x - cameraX >> 6);
    }

    public static final int toScreenY(int y, int offset) {
        return offsetY + (y + offset - cameraY >> 6);
    }

    /** World x in pixels, for the background's scrolling */
    public static final int parallax(int x) {
        return x >> 6;
    }
}
