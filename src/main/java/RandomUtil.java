/*
 * Static helper returning a random int between two bounds inclusive, given in either order.
 */
import java.util.Random;

public final class RandomUtil {
	
    private static Random random;

    static{
        RandomUtil.random = new Random();
    }

    private RandomUtil() {
    }

    public static int randomBetween(final int num1, final int num2) {
        if (num1 == num2)
            return num1;
        final int max = (num1 > num2) ? num1 : num2;
        final int min = (num1 > num2) ? num2 : num1;
        // For example, randomBetween(5, 2): range 4, remainder 0..3 plus 2 gives 2..5.
        return Math.abs(RandomUtil.random.nextInt()) % ((max - min) + 1) + min;
    }
}
