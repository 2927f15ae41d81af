/*
 * These tests drive MapCameraController with real touch and key input and read its state from
 * static fields. A drag pans the camera and then springs back inside the lot. A drag that ends low
 * on the screen ends the pan and the recentering. A quick drag keeps gliding after the finger
 * lifts. Choosing follow in a guest's window makes the camera track that guest. Each test closes
 * the opening window before it starts.
 */
package app.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.battle.MapCameraController;
import app.battle.UnitManager;
import net.pelratra.android.depart_ja.Game;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    @Test
    public void dragPansThenTheMapSpringsBackInside() {
        Game g = Game.inNewGame();
        g.closeWindow();
        float start = MapCameraController.cameraPos.x;
        // A drag from x 200 to x 20 moves the finger 180 pixels left, and the camera's x must grow
        // by more than 60.
        g.drag(200, 200, 20, 200);
        float dragged = MapCameraController.cameraPos.x;
        assertTrue("the map moved with the finger", dragged > start + 60);
        // The lot's right edge allows the camera up to viewLeft + 152 less the view's width.
        int right = MapCameraController.viewLeft + 152 - MallScreen.getScaledWidth();
        // Windows are closed on each poll so the game keeps running until the camera is back
        // within the right bound.
        g.waitFor("the spring back", () -> {
            g.closeWindows();
            return MapCameraController.cameraPos.x <= right;
        });
        // The spring back stops at the bound, not at the starting place.
        assertTrue(MapCameraController.cameraPos.x > start);
        g.end();
    }

    @Test
    public void aDragEndedOnTheKeypadEndsAndTheMapComesBack() {
        Game g = Game.inNewGame();
        g.closeWindow();
        g.drag(120, 150, 120, 385);
        // Both panning and recentering must be false before the drag counts as ended.
        g.waitFor("the drag to end", () -> !MapCameraController.panning && !MapCameraController.recentering);
        g.end();
    }

    @Test
    public void aQuickDragGlidesOnAfterTheFingerLifts() {
        Game g = Game.inNewGame();
        g.closeWindow();
        g.pause();
        // Set while paused so the touches below start from a known camera place.
        MapCameraController.cameraPos.x = 60;
        g.resume();
        android.view.View v = g.main.getWindow().getDecorView();
        long now = android.os.SystemClock.uptimeMillis();
        // MotionEvent actions: 0 is down, 2 is move and 1 is up. The x values work out to 100,
        // 120, 140, 160 and 160, so the lift happens where the last move ended.
        int[] actions = { 0, 2, 2, 2, 1 };
        float lifted = 0;
        for (int i = 0; i < actions.length; i++) {
            // The camera's x is read just before the up event, so the glide is measured from where
            // the finger left.
            if (actions[i] == 1) {
                lifted = MapCameraController.cameraPos.x;
            }
            android.view.MotionEvent e = android.view.MotionEvent.obtain(now, now, actions[i], 100 + 20 * Math.min(i, 3), 150, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
            // There are 40 ms pauses after the first three events, but none between the last move
            // and the lift, so the drag still has speed when it ends.
            g.idle(i < 3 ? 40 : 0);
        }
        float from = lifted;
        // Within 2000 ms the camera must glide more than 30 further after the lift.
        g.waitFor("the glide", 2000, () -> MapCameraController.cameraPos.x < from - 30);
        g.end();
    }

    @Test
    public void followsAGuestChosenInItsWindow() {
        Game g = Game.inNewGame();
        g.closeWindow();
        g.firstCustomer();
        int id = -1;
        // Finds the first unit from slot 4 to 299 whose state is 1, the guest whose window is
        // opened.
        for (int i = 4; i < 300 && id < 0; i++) {
            if (UnitManager.getInstance().units[i].state == 1) {
                id = i;
            }
        }
        // Set before the window is queued, together with the guest's characterData id.
        Dialog.targetHumanId = id;
        g.mall().addDialog(new Dialog(55, UnitManager.getInstance().units[id].characterData.id));
        g.resume();
        // Closes whatever windows are above until the guest's window, code 55, is on top.
        while (!(g.top() instanceof Dialog && ((Dialog) g.top()).code == 55)) {
            g.closeWindow();
        }
        g.waitFor("the guest's window", () -> ((Dialog) g.top()).openPhase == 4);
        g.idle(150);
        // Confirms the window's choice. The camera then enters state 2 with this unit as
        // scopeTarget.
        g.key(android.view.KeyEvent.KEYCODE_DPAD_CENTER);
        g.waitFor("following", () -> MapCameraController.getInstance().state == 2);
        assertEquals(UnitManager.getInstance().units[id], MapCameraController.scopeTarget);
        g.end();
    }
}
