package ralrarex.android.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import java.util.Vector;

/**
 * Key and touch input. Keys are bits: 0-9 the digits, 10 '*', 11 '#', 16 left, 17 up, 18 right,
 * 19 down, 20 select, 21 and 22 the soft keys. Events arrive from the UI thread and are taken in
 * at the end of each frame, so during a frame a key is down, triggered (it went down since the
 * frame before), repeated (triggered, or held long enough to repeat) or released.
 */
public final class InputManager {
    public static final int SOFT1 = 1 << 21;
    public static final int SOFT2 = 1 << 22;
    /**
     * A held key repeats in frames whose hold count is above 8 and a multiple of 3. Counting its
     * first frame as 1, it repeats in frames 9, 12, 15 and so on.
     */
    private static final int REPEAT_DELAY = 8;
    private static final int REPEAT_EVERY = 3;
    private static InputManager instance;

    private int held;
    private int wentDown;
    private int wentUp;
    private int down;
    private int triggered;
    private int repeated;
    private int released;
    /**
     * One frame counter per key bit, counting frames in a row that the key was down.
     */
    private final int[] heldFrames = new int[32];
    private final Vector<int[]> touches = new Vector<int[]>();
    private boolean touchMode;
    private boolean alternateMode;

    public static InputManager getInstance() {
        if (instance == null) {
            instance = new InputManager();
        }
        return instance;
    }

    /** The key bit of an Android key code, or 0 for a key the game doesn't use. */
    static int keyBit(int keyCode) {
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            // KEYCODE_0 to KEYCODE_9 are consecutive, so KEYCODE_5 gives 1 << 5.
            return 1 << (keyCode - KeyEvent.KEYCODE_0);
        }
        switch (keyCode) {
        case KeyEvent.KEYCODE_STAR:
            return 1 << 10;
        case KeyEvent.KEYCODE_POUND:
            return 1 << 11;
        case KeyEvent.KEYCODE_DPAD_LEFT:
            return 1 << 16;
        case KeyEvent.KEYCODE_DPAD_UP:
            return 1 << 17;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            return 1 << 18;
        case KeyEvent.KEYCODE_DPAD_DOWN:
            return 1 << 19;
        // Centre and Enter both act as select; Menu also acts as the first soft key.
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_ENTER:
            return 1 << 20;
        case KeyEvent.KEYCODE_SOFT_LEFT:
        case KeyEvent.KEYCODE_MENU:
            return SOFT1;
        case KeyEvent.KEYCODE_SOFT_RIGHT:
            return SOFT2;
        default:
            return 0;
        }
    }

    /** From the UI thread: a key bit went down or up. */
    public synchronized void keyEvent(int bit, boolean isDown) {
        if (isDown) {
            // wentDown is kept apart from held, so a key pressed and released within one frame is
            // still down and triggered in that frame.
            held |= bit;
            wentDown |= bit;
        } else {
            held &= ~bit;
            wentUp |= bit;
        }
        // Any key leaves touch mode, and any touch enters it.
        touchMode = false;
    }

    /** From the UI thread: a touch (a MotionEvent action) at screen pixels (x, y). */
    public synchronized void touchEvent(int action, int x, int y) {
        // Touches queue in arrival order, and nextTouch hands out the oldest first.
        touches.add(new int[] { action, x, y });
        touchMode = true;
    }

    /** The next touch not handled yet, or null. */
    public synchronized int[] nextTouch() {
        return touches.isEmpty() ? null : touches.remove(0);
    }

    /** Drops the key events and touches that came since the last frame while input is disabled. */
    public synchronized void dropIfInputDisabled() {
        // held is left as it is, so a key pressed while input was off still counts as down, but
        // never as triggered.
        if (!IApplication.getInstance().isInputEnabled()) {
            wentDown = 0;
            wentUp = 0;
            touches.clear();
        }
    }

    /** Ends a frame: the keys that changed since become this frame's edges. */
    public synchronized void updateInput() {
        // Adding wentDown keeps a tap that was already released down for this one frame.
        down = held | wentDown;
        triggered = wentDown;
        released = wentUp;
        // Triggered keys always count as repeated; held keys are added below at their repeat
        // frames.
        repeated = wentDown;
        for (int i = 0; i < 32; i++) {
            if ((down & (1 << i)) == 0) {
                // The count restarts once the key is up, so every new press waits the full delay
                // again.
                heldFrames[i] = 0;
            } else if (++heldFrames[i] > REPEAT_DELAY && heldFrames[i] % REPEAT_EVERY == 0) {
                repeated |= 1 << i;
            }
        }
        // Edges are cleared so each event counts in exactly one frame.
        wentDown = 0;
        wentUp = 0;
    }

    public synchronized void clear() {
        // heldFrames is not reset here; the next updateInput zeroes it because no key is down.
        held = wentDown = wentUp = 0;
        down = triggered = repeated = released = 0;
        touches.clear();
    }

    public synchronized void clearTouches() {
        touches.clear();
    }

    /** A key a touch control stands for: pressed and released, it is triggered in the next frame. */
    public synchronized void tapKeys(int mask) {
        // held is not changed, so the key is down, triggered and released in the same frame.
        wentDown |= mask;
        wentUp |= mask;
    }

    /**
     * These per-frame checks are true when any key of the mask qualifies.
     */
    public boolean isDown(int mask) {
        return (down & mask) != 0;
    }

    /**
     * Same as isTriggered.
     */
    public boolean isPressed(int mask) {
        return (triggered & mask) != 0;
    }

    public boolean isTriggered(int mask) {
        return (triggered & mask) != 0;
    }

    public boolean isRepeated(int mask) {
        return (repeated & mask) != 0;
    }

    public boolean isReleased(int mask) {
        return (released & mask) != 0;
    }

    /** The keys held now. */
    public synchronized int getKeyState() {
        return held;
    }

    public boolean isTouchMode() {
        return touchMode;
    }

    public void setAlternateMode(boolean on) {
        alternateMode = on;
    }

    public GameView getView() {
        return GameView.getInstance();
    }

    public static void openUrl(String url) {
        IApplication.getInstance().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Shows a text in a message box and waits until it is closed. */
    public void showText(String text) {
        // Type 0 shows only an OK button. Called on the UI thread, it returns without waiting.
        MessageDialog box = new MessageDialog(0, "");
        box.setText(text);
        box.show();
    }
}
