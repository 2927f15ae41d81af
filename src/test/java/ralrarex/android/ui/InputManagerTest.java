/*
 * Tests, under Robolectric, how the shared InputManager turns key events sent to a started TestApp
 * into per-frame states: each test clears the singleton, feeds key downs and ups through the
 * activity, then calls updateInput once per frame before reading the flags for one bit.
 */
package ralrarex.android.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ralrarex.android.TestApp;

@RunWith(RobolectricTestRunner.class)
public class InputManagerTest {
    /**
     * Bit 20 of the input mask, which the assertions read after DPAD_CENTER events.
     */
    private static final int SELECT = 1 << 20;

    @Test
    public void keyEdgesLastOneFrame() {
        TestApp app = Robolectric.buildActivity(TestApp.class).setup().get();
        InputManager in = InputManager.getInstance();
        // The singleton outlives each test, so earlier state must go first.
        in.clear();
        app.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, null);
        app.onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, null);
        in.updateInput();
        assertTrue("a press and release within one frame still triggers", in.isTriggered(SELECT));
        assertTrue(in.isReleased(SELECT));
        // A second frame with no new events clears both edge flags.
        in.updateInput();
        assertFalse(in.isTriggered(SELECT));
        assertFalse(in.isDown(SELECT));

        app.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, null);
        in.updateInput();
        // Two updates, so the check falls on a frame after the press.
        in.updateInput();
        assertTrue("held", in.isDown(SELECT));
        assertFalse("triggered only on the frame it went down", in.isTriggered(SELECT));
    }

    @Test
    public void inputTakenWhileDisabledIsDropped() {
        TestApp app = Robolectric.buildActivity(TestApp.class).setup().get();
        InputManager in = InputManager.getInstance();
        in.clear();
        app.setInputEnabled(false);
        app.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
        // Runs while input is off, so the queued press is discarded before updateInput sees it.
        in.dropIfInputDisabled();
        app.setInputEnabled(true);
        in.updateInput();
        assertFalse(in.isTriggered(1 << 16));
    }
}
