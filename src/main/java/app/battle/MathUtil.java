/*
 * Static numeric helpers used by the battle code: proportional shares, linear interpolation with
 * optional clamping, and per-tick speeds and decelerations. Also provides random jitter drawn from
 * one shared Random, a fixed-size box overlap test, and tables of grid direction offsets.
 */
package app.battle;

import java.util.Random;

public final class MathUtil
{

    /**
     * Returns the part of total proportional to a; for example, a 1, b 3 and total 100 give 25,
     * and a zero sum gives 0 instead of dividing.
     */
    public static float weightedShare(float a, float b, float total)
    {
        float share = 0.0F;
        if(a + b != 0.0F)
            share = total * a / (a + b);
        return share;
    }

    /**
     * Paired with decelStep: starting at this speed and adding that deceleration before each move
     * covers distance in steps ticks, so 90 over 10 gives 20 and -2.
     */
    public static float stepSize(float distance, int steps)
    {
        return 2.0F * distance / (float)(steps - 1);
    }

    /**
     * Two linear segments: 128 maps to 40, and 628 maps to 80 + 372 * 20 / 744 = 90. Values past
     * 1000 give 100 and negatives give 0.
     */
    public static int scaleToPercent(int value)
    {
        if(value < 256)
            return interpolateClampedInt(value, 0, 256, 0, 80, true);
        else
            return interpolateClampedInt(value, 256, 1000, 80, 100, true);
    }

    public static float easeOutStep(float distance, int steps)
    {
        return (2.0F * distance) / (float)(steps + 2);
    }

    // Moves the value randomly by -1, 0 or +1 and keeps it within [min, max].
    public static int jitterClamped(int value, int min, int max)
    {
        value += (randomBelow(3) - 1);
        if(value < min)
            return min;
        if(value > max)
            return max;
        else
            return value;
    }

    public static float interpolateClamped(float value, float from, float to, float start, float end, 
            boolean clamp)
    {
        // Clamping works for rising and falling ranges alike, and when from equals to, start is
        // returned.
        if(clamp)
        {
            if((value < from && from < to) || (value > from && from > to))
                return start;
            if((value > to && from < to) || (value < to && from > to))
                return end;
        }
        float span = to - from;
        if(span != 0.0F)
            start += ((value - from) * (end - start)) / span;
        return start;
    }

    public static int interpolateClampedInt(int value, int from, int to, int start, int end, 
            boolean clamp)
    {
        if(clamp)
        {
            if((value < from && from < to) || (value > from && from > to))
                return start;
            if((value > to && from < to) || (value < to && from > to))
                return end;
        }
        int span = to - from;
        // Multiplies before the integer division, which truncates toward zero.
        if(span != 0)
            start += ((value - from) * (end - start)) / span;
        return start;
    }

    public static boolean overlaps(float x, float y, float width, float height, 
            float px, float py)
    {
        // The fixed box is 14 wide from px and 23 tall ending at py. The other box spans y -
        // height to y, and touching edges count as overlap.
        if(x + width < px || x > px + 14F)
            return false;
        return !(y < py - 23F) && !(y - height > py);
    }

    public static float perStep(float value, int steps)
    {
        return value / (float)steps;
    }

    public static float decelStep(float distance, int steps)
    {
        return (-2.0F * distance) / (float)((steps - 1) * steps);
    }

    public static float zero()
    {
        return 0.0F;
    }

    public static float easeInStep(float distance, int steps)
    {
        return (-4F * distance) / (float)((steps + 2) * steps);
    }

    public static int randomBelow(int bound)
    {
        // The remainder lies between -(bound - 1) and bound - 1, so its absolute value falls in 0
        // to bound - 1.
        return Math.abs(rng.nextInt() % bound);
    }

    public static float inverseShare(float a, float b, float total)
    {
        float share = 0.0F;
        if(a + b != 0.0F)
            share = total * b / (a + b);
        return share;
    }

    public static final int directions[][] = {
        {
            0, 1
        }, {
            0, -1
        }, {
            -1, 0
        }, {
            1, 0
        }
    };
    /**
     * Holds the same four offsets as directions with the first two swapped, plus a zero offset as
     * a fifth choice.
     */
    public static final int directionsWithStay[][] = {
        {
            0, -1
        }, {
            0, 1
        }, {
            -1, 0
        }, {
            1, 0
        }, {
            0, 0
        }
    };
    private static Random rng = new Random();

}
