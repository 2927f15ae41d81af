package ralrarex.android.component;

import ralrarex.android.ui.Canvas;

/**
 * A rectangle of the screen that draws itself and takes the touches that fall in it. Sizes are
 * screen pixels; the scale is in percent of the 240-pixel design.
 */
public class Component {
    protected int x;
    protected int y;
    protected int width;
    protected int height;
    protected int scale = 100;
    protected boolean dirty = true;

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getScale() {
        return scale;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setSize(int width, int height) {
        // Only a real change marks the component dirty, so Screen.updateComponents refreshes it
        // just once.
        if (width != this.width || height != this.height) {
            dirty = true;
        }
        this.width = width;
        this.height = height;
    }

    public void setScale(int scale) {
        if (scale != this.scale) {
            dirty = true;
        }
        this.scale = scale;
    }

    public boolean isVisible() {
        // A zero or negative size hides the component from drawing and from touches.
        return width > 0 && height > 0;
    }

    public boolean contains(int px, int py) {
        // The right and bottom edges lie outside: a width of 10 at x 0 covers pixels 0 to 9.
        return isVisible() && px >= x && py >= y && px < x + width && py < y + height;
    }

    public boolean isDirty() {
        return dirty;
    }

    /** Brings what the component shows up to date with its new size or scale. */
    public void refresh() {
        // Subclasses call this last so the dirty mark is cleared.
        dirty = false;
    }

    public void draw(Canvas g) {
    }

    /** A touch in component pixels; action is a MotionEvent action. True when it was used. */
    public boolean onTouch(int action, int px, int py) {
        return false;
    }
}
