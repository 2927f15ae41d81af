package app.game;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.io.IOException;
import java.util.Vector;

import app.archive.FrameLimiter;
import ralrarex.android.component.Component;
import ralrarex.android.control.ControlStyle;
import ralrarex.android.scene.Scene;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.InputManager;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.util.DataReader;

/**
 * The game view: the scenes draw into its own picture, which stays from frame to frame, so a
 * scene drawn once stays under the ones above it. While drawing, the scenes mark touch controls
 * (hotspots); a tap on one hands its key to the top scene's setProperty.
 */
public final class Ticker extends Component {
    /** The colour a pressed control is tinted with, from system.dat. */
    private static int pressColor = 0x3060ff;
    /**
     * Hotspots of the last frame: left, top, right, bottom in view pixels, the key, and 1 when a
     * second tap on it presses select (a list row).
     */
    private static final Vector<int[]> hotspots = new Vector<int[]>();
    private static Ticker instance;
    private Image picture;
    private Canvas canvas;
    private int[] pressed;
    /** The pointer in design units, while it is down. */
    public int posX;
    public int posY;
    private int pointerFlags;
    /** The flags the pointer had when it was lifted off no hotspot, until taken. */
    private int released;

    private Ticker() {
    }

    /** Reads the press colour (hex RGB) from the first line of system.dat. */
    public static void load(DataReader reader) throws IOException {
        // Base 16 without a prefix, as in 3060ff.
        pressColor = Integer.parseInt(reader.readLine().trim(), 16);
    }

    public static Ticker create() {
        instance = new Ticker();
        return instance;
    }

    /** Sets the height. */
    public void setHeight(int height) {
        setSize(width, height);
    }

    /** The size of the view in design units. */
    public int width() {
        // scale is a percentage of the design, so 480 pixels at scale 200 are 240 design units.
        return width * 100 / scale;
    }

    public int height() {
        return height * 100 / scale;
    }

    /** 1 while the pointer is down, 0x10 once it moved since. */
    public boolean checkFlag(int mask) {
        return (pointerFlags & mask) != 0;
    }

    /** The flags of the last lift off no hotspot (1 down, 0x10 moved), or 0; taking clears it. */
    public int takeRelease() {
        int r = released;
        released = 0;
        return r;
    }

    public boolean isTouchMode() {
        return InputManager.getInstance().isTouchMode();
    }

    @Override
    public void refresh() {
        // A new size makes a new, empty picture, so a full redraw is requested to fill it.
        if (width > 0 && height > 0) {
            picture = Image.create(width, height);
            canvas = new Canvas(picture);
            FrameLimiter.getInstance().requestRedraw();
        }
        super.refresh();
    }

    @Override
    public void draw(Canvas g) {
        if (canvas == null) {
            refresh();
        }
        // Each frame's drawing rebuilds the hotspots, so only what is drawn now takes taps.
        hotspots.clear();
        canvas.setBase(0, 0, width, height, scale);
        FrameLimiter.getInstance().drawScenes(canvas);
        canvas.resetBase();
        // The picture is already in view pixels, so it is copied unscaled.
        g.setScale(100);
        g.drawImage(picture, 0, 0);
        if (pressed != null) {
            g.setBlend(1, 96, 159);
            g.setColor(pressColor);
            g.fillRect(pressed[0], pressed[1], pressed[2] - pressed[0], pressed[3] - pressed[1]);
            g.setBlend(0, 255, 0);
        }
    }

    /** Marks (x, y, w, h) of the canvas as a hotspot for key. */
    private static void mark(Canvas g, float x, float y, float w, float h, int key, int row) {
        RectF r = new RectF(x, y, x + w, y + h);
        // The canvas matrix carries the component base and any translation, so hotspots are stored
        // in the same view pixels that onTouch receives.
        Matrix m = g.getMatrix();
        m.mapRect(r);
        hotspots.add(new int[] { (int) r.left, (int) r.top, (int) r.right, (int) r.bottom, key, row });
    }

    /**
     * A touch control: type 11 a list row (the scene draws it; the row is marked), type 15 a
     * scroll bar over the values {count, visible, row key} of the style, drawn here. An inactive
     * style (flag 64) is drawn but takes no touch.
     */
    public static void drawControl(Canvas g, int type, int x, int y, int w, int h, int key, ControlStyle style) {
        boolean active = (style.flags & ControlStyle.INACTIVE) == 0;
        if (type == 15) {
            int count = style.values[0];
            int visible = style.values[1];
            // The scene's current top row, read from the top scene under the bar's key.
            int top = FrameLimiter.getInstance().top().getProperty(key, 0);
            g.setColor(active ? 0x404060 : 0x606060);
            g.fillRect(x, y, w, h);
            // When every item is visible, the bar is drawn empty and marks no hotspots.
            if (count > visible) {
                g.setColor(active ? 0xc0c0ff : 0xa0a0a0);
                // With count 10, visible 4, h 100 and top 3, the thumb starts at y + 30 and is 40
                // high.
                g.fillRect(x, y + h * top / count, w, h * visible / count);
                if (active) {
                    // There is one band per possible top row, count - visible + 1 in all (7 for 10
                    // and 4); a tap on band i sends key | i.
                    for (int i = 0; i <= count - visible; i++) {
                        mark(g, x, y + h * i / (count - visible + 1), w, h / (count - visible + 1), key | i, 0);
                    }
                }
            }
        } else if (active) {
            // Row 1 lets a second tap on the current row press select.
            mark(g, x, y, w, h, key, 1);
        }
    }

    /** A list row at (x, y, w, h), its touch area grown by the margins of pad. */
    public static void addHotspot(Canvas g, int type, int x, int y, int w, int h, int key, Rect pad) {
        mark(g, x - pad.left, y - pad.top, w + pad.left + pad.right, h + pad.top + pad.bottom, key, 1);
    }

    /** Frame `frame` of the animation, a hotspot for key bit `bit`. */
    public static void drawSprite(Canvas g, int x, int y, SpriteSet.Anim animation, int frame, int bit) {
        animation.draw(g, x, y, animation.sheet.images, frame);
        Rect r = animation.bounds(frame);
        // The high half 0x10000 carries a key bit number in the low half; drawFrame uses 20, the
        // same select that onTouch sends.
        mark(g, x + r.left, y + r.top, r.width(), r.height(), 0x10000 | bit, 0);
    }

    /** A frame round the whole view; a tap anywhere in it presses select. */
    public static void drawFrame(Canvas g) {
        g.setColor(0xffffff);
        g.drawRect(0, 0, instance.width(), instance.height());
        mark(g, 0, 0, instance.width(), instance.height(), 0x10000 | 20, 0);
    }

    private static int[] hotspotAt(int x, int y) {
        // The search runs from the last hotspot marked, so whatever was drawn on top wins.
        for (int i = hotspots.size() - 1; i >= 0; i--) {
            int[] h = hotspots.elementAt(i);
            if (x >= h[0] && y >= h[1] && x < h[2] && y < h[3]) {
                return h;
            }
        }
        return null;
    }

    /**
     * A tap on a hotspot gives its key to the top scene: setProperty(high half, low half). A tap
     * on a row that is already the scene's value for that key presses select instead.
     */
    @Override
    public boolean onTouch(int action, int x, int y) {
        posX = x * 100 / scale;
        posY = y * 100 / scale;
        if (action == MotionEvent.ACTION_DOWN) {
            pointerFlags = 1;
            // Remembers the hotspot under the press; the lift must land on a hotspot with the same
            // key.
            pressed = hotspotAt(x, y);
        } else if (action == MotionEvent.ACTION_MOVE) {
            pointerFlags |= 0x10;
        } else if (action == MotionEvent.ACTION_UP) {
            int[] h = hotspotAt(x, y);
            Scene top = FrameLimiter.getInstance().top();
            if (h == null) {
                // A lift off every hotspot keeps the pointer flags for takeRelease.
                released = pointerFlags;
            } else if (pressed != null && h[4] == pressed[4] && top != null) {
                int high = h[4] & 0xffff0000;
                int low = h[4] & 0xffff;
                // A row that is already the scene's current value acts as select instead of being
                // set again.
                if (h[5] == 1 && top.getProperty(high, 0) == low) {
                    top.setProperty(0x10000, 20);
                } else {
                    top.setProperty(high, low);
                }
            }
            pressed = null;
            pointerFlags = 0;
        }
        return true;
    }
}
