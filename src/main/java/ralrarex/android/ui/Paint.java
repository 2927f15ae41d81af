package ralrarex.android.ui;

/** The text settings of a Canvas; a text size of 0 is the default size. */
public final class Paint {
    public static final int DEFAULT_SIZE = 12;
    final android.graphics.Paint paint = new android.graphics.Paint();
    /**
     * Holds the size as set, 0 included; the Android paint holds the size actually used.
     */
    private int textSize;

    Paint() {
        paint.setTextSize(DEFAULT_SIZE);
    }

    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int size) {
        textSize = size;
        // 0 selects DEFAULT_SIZE, 12.
        paint.setTextSize(size == 0 ? DEFAULT_SIZE : size);
    }

    public float measureText(String s) {
        return paint.measureText(s);
    }
}
