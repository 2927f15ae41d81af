package ralrarex.android.geom;

import android.graphics.Rect;

/** Hands out rectangles from a ring that is reused, so a frame's drawing allocates none. */
public final class RectPool {
    private static RectPool instance;
    private final Rect[] rects = new Rect[64];
    private int next;

    public static RectPool getInstance() {
        if (instance == null) {
            instance = new RectPool();
        }
        return instance;
    }

    public Rect obtain(int x, int y, int w, int h) {
        if (rects[next] == null) {
            rects[next] = new Rect();
        }
        Rect r = rects[next];
        // The ring holds 64 rectangles. The one returned now is handed out again 64 calls later
        // and overwritten, so no caller may keep it longer than that.
        next = (next + 1) % rects.length;
        r.set(x, y, x + w, y + h);
        return r;
    }
}
