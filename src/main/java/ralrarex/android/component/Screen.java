package ralrarex.android.component;

import java.util.Vector;

import android.view.MotionEvent;

import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.InputManager;

/**
 * The content of the game view: components laid out on it, drawn in order, each at its own
 * position and scale. Touches go to the topmost visible component under them.
 */
public class Screen {
    protected Vector<Component> components = new Vector<Component>();

    public Vector<Component> getComponents() {
        return components;
    }

    /** Places the components for the current size of the view. */
    public void layout() {
    }

    /** The component that took the touch under way, or null. */
    private Component held;

    /**
     * Hands the touches that came since the last call to the components; the moves and the lift of
     * a touch go to the component that took it, wherever they are.
     */
    public void processInput() {
        for (int[] t; (t = InputManager.getInstance().nextTouch()) != null;) {
            // Moves and lifts go to the component that took the press, in its own pixels, even
            // when they fall outside it.
            if (t[0] != MotionEvent.ACTION_DOWN && held != null) {
                held.onTouch(t[0], t[1] - held.getX(), t[2] - held.getY());
                continue;
            }
            // A new press, or a move with no holder, drops the old holder.
            held = null;
            // Searched from the last component, which is drawn on top.
            for (int i = components.size() - 1; i >= 0; i--) {
                Component c = components.elementAt(i);
                // A component that returns false lets the touch fall through to the ones below.
                if (c.contains(t[1], t[2]) && c.onTouch(t[0], t[1] - c.getX(), t[2] - c.getY())) {
                    // Only a press is held; a lift that is used here ends the touch.
                    held = t[0] == MotionEvent.ACTION_DOWN ? c : null;
                    break;
                }
            }
        }
    }

    /** Drops the input that came while input was disabled. */
    public void flushEvents() {
        InputManager.getInstance().dropIfInputDisabled();
    }

    /** Brings the components whose size or scale changed up to date. */
    public void updateComponents() {
        // Only dirty components are refreshed.
        for (int i = 0; i < components.size(); i++) {
            if (components.elementAt(i).isDirty()) {
                components.elementAt(i).refresh();
            }
        }
    }

    /** Called between the sleeps of a frame: touches are taken as they come. */
    public void update() {
        processInput();
    }

    public void drawBackground(Canvas g) {
    }

    public void draw(Canvas g) {
        for (int i = 0; i < components.size(); i++) {
            Component c = components.elementAt(i);
            if (c.isVisible()) {
                g.setBase(c.getX(), c.getY(), c.getWidth(), c.getHeight(), c.getScale());
                c.draw(g);
            }
        }
        // Clears the last component's base before the foreground and overlay are drawn.
        g.resetBase();
    }

    public void drawForeground(Canvas g) {
    }

    public void drawOverlay(Canvas g) {
    }
}
