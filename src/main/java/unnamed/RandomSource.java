package unnamed;

import java.util.Random;

public final class RandomSource {
    private static final Random random = new Random();

    /** Returns a number in [0, n) */
    public static final int nextInt(int n) {
        // n must be positive; Random.nextInt throws otherwise.
        return random.nextInt(n);
    }
}
