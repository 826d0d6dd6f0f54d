import java.util.Random;

/**
 * The shared random source of the mini-game and the quiz. seedRandom() seeds it once, before
 * anything draws from it.
 */
public final class Sprites
{
    /**
     * Null until seedRandom runs.
     */
    public static Random random;

    public static final void seedRandom()
    {
        Sprites.random = new Random(System.currentTimeMillis());
    }

    public static final int randomValue()
    {
        return Sprites.random.nextInt();
    }

    /**
     * The absolute value, so a random int can index a table after a %; for example -7 gives 7.
     */
    public static final int toIndex(final int value)
    {
        // Integer.MIN_VALUE has no positive counterpart and comes back unchanged.
        return (value < 0) ? -value : value;
    }
}
