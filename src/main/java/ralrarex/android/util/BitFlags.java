/*
 * Pure helpers over int bit masks: set and add give the same result, as do clear and remove, and
 * isSet, has and contains. Those three are true when any bit of the mask is set, not only when all
 * are.
 */
package ralrarex.android.util;

/** Bit mask helpers; the second argument is always a mask, not a bit number. */
public final class BitFlags {
    private BitFlags() {
    }

    public static int set(int flags, int mask) {
        return flags | mask;
    }

    public static int add(int flags, int mask) {
        return flags | mask;
    }

    public static int clear(int flags, int mask) {
        return flags & ~mask;
    }

    public static int remove(int flags, int mask) {
        return flags & ~mask;
    }

    public static boolean isSet(int flags, int mask) {
        return (flags & mask) != 0;
    }

    public static boolean has(int flags, int mask) {
        return (flags & mask) != 0;
    }

    public static boolean contains(int flags, int mask) {
        return (flags & mask) != 0;
    }
}
