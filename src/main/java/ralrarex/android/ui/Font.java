package ralrarex.android.ui;

import android.graphics.Typeface;

/** A font: its face and the widths of strings drawn with it. */
public final class Font {
    private final android.graphics.Paint paint;

    Font(android.graphics.Paint paint) {
        this.paint = paint;
    }

    public static Font create(String name) {
        android.graphics.Paint p = new android.graphics.Paint();
        // A paint of its own at the default size, shared with no canvas.
        p.setTextSize(Paint.DEFAULT_SIZE);
        p.setTypeface(Typeface.create(name, Typeface.NORMAL));
        return new Font(p);
    }

    public int stringWidth(String s) {
        // Rounded up: a width of 10.2 pixels reports 11.
        return (int) Math.ceil(paint.measureText(s));
    }
}
