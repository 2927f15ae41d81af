package net.pelratra.android.depart_ja;

import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.AppData;
import app.archive.Dialog;
import app.archive.FrameLimiter;
import app.archive.MallScreen;
import app.archive.TitleForm;
import ralrarex.android.scene.Scene;

/**
 * The game as the tests run it: Main started as the device starts it, keys pressed as the device
 * delivers them. While paused (the activity in the background) the game thread only waits, so a
 * test can look at and change the game's state.
 */
public final class Game {
    public final ActivityController<Main> controller;
    public final Main main;
    public final AppData data;

    private Game() {
        // setup() creates, starts and resumes Main. The window is then given focus, as on a
        // device.
        controller = Robolectric.buildActivity(Main.class).setup().windowFocusChanged(true);
        main = controller.get();
        data = AppData.getInstance();
    }

    /** Starts Main as the device does. */
    public static Game start() {
        return new Game();
    }

    /** Starts Main and waits for the title. */
    public static Game atTitle() {
        Game g = new Game();
        g.waitFor("the title", () -> g.top() instanceof TitleForm);
        // After the title shows, 300 ms more run before any input is sent.
        g.idle(300);
        return g;
    }

    /** Starts Main and a new game from the title's first entry. */
    public static Game inNewGame() {
        Game g = atTitle();
        g.choose(0);
        g.waitFor("the mall", () -> FrameLimiter.getInstance().get(0) instanceof MallScreen);
        g.idle(300);
        return g;
    }

    /** Chooses the title's entry i, as a tap on it and the confirm key do. */
    public void choose(int entry) {
        // Property 0x20000 holds the selected entry (TitleTest reads it back). Soft-left then
        // starts that entry.
        data.titleForm.setProperty(0x20000, entry);
        key(KeyEvent.KEYCODE_SOFT_LEFT);
    }

    public Scene top() {
        return FrameLimiter.getInstance().top();
    }

    public MallScreen mall() {
        return data.mallScreen;
    }

    /** Lets the game run until the condition holds; fails after 20 seconds. */
    public void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, 20000, condition);
    }

    /**
     * The condition is checked before each 10 ms of idling, so a condition that already holds
     * returns at once. The failure message names what was awaited.
     */
    public void waitFor(String what, long ms, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            assertTrue("waiting for " + what, System.currentTimeMillis() < end);
            idle(10);
        }
    }

    /**
     * The game thread runs on its own. This only runs the main looper's posted work, every 5 ms
     * and at least once even when ms is 0 or less.
     */
    public void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Interruption is rethrown unchecked so callers need no throws clause.
                throw new IllegalStateException(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Presses and releases a key, a few frames apart. */
    public void key(int code) {
        // Down and up are 100 ms apart and each is followed by idling, so the game sees them on
        // separate frames.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        idle(100);
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle(100);
    }

    /** A tap of the screen at (x, y). */
    public void tap(float x, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        for (int action : new int[] { android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP }) {
            // x and y are in the decor view's pixels, with down time equal to event time.
            android.view.MotionEvent e = android.view.MotionEvent.obtain(now, now, action, x, y, 0);
            main.getWindow().getDecorView().dispatchTouchEvent(e);
            e.recycle();
            idle(120);
        }
    }

    /**
     * Closes the window on top once it is open: a message with a tap (where the mall shows only
     * sky), a question with its cancel key.
     */
    public void closeWindow() {
        // Input is sent only once the window's openPhase is 4, plus 150 ms more.
        waitFor("a window", () -> top() instanceof Dialog && ((Dialog) top()).openPhase == 4);
        Dialog window = (Dialog) top();
        idle(150);
        if (window.mode == 0) {
            tap(120, 90);
        } else {
            key(KeyEvent.KEYCODE_SOFT_RIGHT);
        }
        // The wait compares identity, so a new window that opens right after still counts as this
        // one closed.
        waitFor("the window to close", () -> top() != window);
    }

    /** Closes whatever windows are open over the mall. */
    public void closeWindows() {
        // This ends only when the top scene is not a Dialog. Each closeWindow fails after 20 s.
        while (top() instanceof Dialog) {
            closeWindow();
        }
    }

    /** A drag from (x1, y1) to (x2, y2) in ten moves, a frame apart. */
    public void drag(float x1, float y1, float x2, float y2) {
        long now = android.os.SystemClock.uptimeMillis();
        android.view.View v = main.getWindow().getDecorView();
        // i = 0 is down, 1 to 10 are moves and 11 is up. t is capped at 1, so the up lands on (x2,
        // y2), and i = 5 is halfway.
        for (int i = 0; i <= 11; i++) {
            int action = i == 0 ? android.view.MotionEvent.ACTION_DOWN : i == 11 ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE;
            float t = Math.min(i, 10) / 10f;
            android.view.MotionEvent e = android.view.MotionEvent.obtain(now, now, action, x1 + (x2 - x1) * t, y1 + (y2 - y1) * t, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
            idle(50);
        }
    }

    /** The districts send their first customers at once; returns paused once one is in the mall. */
    public void firstCustomer() {
        // The areas are changed only while the game thread waits.
        pause();
        for (game.ApartArea area : data.areas) {
            // Each area is set one frame short of its interval; max keeps the count at 0 when the
            // interval is 0.
            area.frameCount = Math.max(area.interval - 1, 0);
        }
        resume();
        waitFor("a customer", () -> app.battle.UnitManager.getInstance().countActiveUnits() > 0);
        // The game is paused again so the caller finds the customer in place.
        pause();
    }

    /** Sends the game to the background: once the frame in hand ends, its thread only waits. */
    public void pause() {
        // The 300 ms give the frame in hand time to end.
        controller.pause();
        idle(300);
    }

    public void resume() {
        controller.resume();
        idle(100);
    }

    /** The message box the game waits on, answered with its first button. */
    public String answer() {
        waitFor("a message box", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        // The cast assumes the latest dialog is an AlertDialog.
        android.app.AlertDialog box = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        String text = org.robolectric.Shadows.shadowOf(box).getMessage().toString();
        box.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle(200);
        return text;
    }

    public void end() {
        // end() tears Main down fully; tests call it last.
        controller.pause().stop().destroy();
        idle(200);
    }
}
