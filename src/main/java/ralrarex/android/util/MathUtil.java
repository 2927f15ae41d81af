package ralrarex.android.util;

import ralrarex.android.engine.geometry.Cell;

public final class MathUtil {
	
	private static int[] intPair = new int[2];

	private static float[] floatPair = new float[2];
	
	private static float[] floatTriple = new float[3];
	
	private static Cell cellDefault = new Cell((byte) 0);
	
	private static Cell cell = new Cell();
	
	private static Cell[] cellPair = {new Cell(), new Cell()};
	
	private static float[] floatPairB = new float[2];
	
	// Returns 2 raised to pow, or 1 when pow is not positive.
	public static final int powerOfTwo(int pow) {
		// Starts at 2 so the loop runs pow - 1 times; pow 3 gives 2 * 2 * 2 = 8.
		int result = pow > 0 ? 2 : 1;
		int i = 1;
		for (; i < pow; i++) {
			// Wraps silently: pow 31 gives Integer.MIN_VALUE, and pow 32 or more gives 0.
			result *= 2;
		}
		return result;
	}
	
	// True if (x, y) lies strictly inside the given rectangle.
	public static final boolean containsPoint(int x, int y, int rx, int ry, int rwidth, int rheight) {
		// Edge points count as outside.
		return rx < x && x < rx + rwidth && ry < y && y < ry + rheight;
	}
	
}
