/*
 * Returns a pseudo-random index below bound from one shared Random, as the absolute value of
 * nextInt modulo bound.
 */
package unnamed;

import java.util.Random;

public final class RandomUtil {

    private static Random random = new Random();

    /** Returns a random number between [0, bound-1]. */
    public static final int nextBounded(int bound)
    {
        int number  = random.nextInt();
        number      = Math.abs(number);
        number      = number % bound;
                        
        return number;
    }

}
