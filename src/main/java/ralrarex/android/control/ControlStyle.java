package ralrarex.android.control;

/**
 * How Ticker draws a touch control: for a row button the four configure values (highlight hue,
 * brightness change, inner margins x and y); for a scroll bar the item count, the visible count
 * and the key base of the rows. Flag 64 marks it inactive (drawn dimmed, not touchable).
 */
public final class ControlStyle {
    public static final int INACTIVE = 64;
    public int[] values = new int[4];
    public int flags;

    public static ControlStyle create() {
        return new ControlStyle();
    }

    public static ControlStyle create(int[] values) {
        ControlStyle style = new ControlStyle();
        // The array itself is kept, so later changes the caller makes to it show in the style.
        style.values = values;
        return style;
    }

    public ControlStyle configure(int a, int b, int c, int d) {
        // Replaces the array, so an array passed to create is left untouched.
        values = new int[] { a, b, c, d };
        return this;
    }

    public void addFlags(int f) {
        // Flags only accumulate; nothing here clears them.
        flags |= f;
    }
}
