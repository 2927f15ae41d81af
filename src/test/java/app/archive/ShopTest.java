/*
 * Plays a new game in Robolectric and checks what a tap on the shop at map column 13, row 5 opens.
 * Each test pauses the game before changing shared game state, because a paused game thread only
 * waits, then resumes it and taps through tapCell, which turns a map cell into a screen point
 * using the camera's bounds and position.
 */
package app.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.battle.MapCameraController;
import game.Shop;
import net.pelratra.android.depart_ja.Game;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    /** Taps the middle of map cell (col, row) where the camera shows it. */
    static void tapCell(Game g, int col, int row) {
        // Cells are 32 by 48 pixels and half a cell is added to aim at the middle, so column 13,
        // row 5 gives boundsMinX + 432 and boundsMinY + 264.
        float x = MapCameraController.boundsMinX + 32 * col + 16;
        float y = MapCameraController.boundsMinY + 48 * row + 24;
        // Shifts by the camera position and by 120 on each axis, with y flipped, so map y grows as
        // screen y shrinks.
        g.tap(x + 120 - MapCameraController.cameraPos.x, 120 - y + MapCameraController.cameraPos.y);
    }

    @Test
    public void aTapLevelsUpAReadyShopAndThenAddsAService() {
        Game g = Game.inNewGame();
        g.closeWindow();
        g.pause();
        // cells is indexed [row][col], so this is the cell that tapCell(g, 13, 5) hits.
        Shop shop = g.data.mallScreen == null ? null : app.battle.GameMap.getInstance().cells[5][13].holder;
        // Setting progress to the curve value at the current level makes the shop ready, so the
        // next tap levels it up.
        shop.progress = shop.tenant.target.curveValue(shop.level);
        g.resume();
        tapCell(g, 13, 5);
        g.waitFor("the level-up window", () -> g.top() instanceof Dialog && ((Dialog) g.top()).code == 34);
        assertEquals(1, shop.level);
        g.closeWindow();

        g.pause();
        // A ticker at its tier's threshold readies a service for the next tap.
        shop.ticker = Shop.thresholds[shop.tier];
        g.resume();
        tapCell(g, 13, 5);
        g.waitFor("the services", () -> g.top() instanceof Dialog && ((Dialog) g.top()).code == 45);
        // The key is sent only once the list reaches openPhase 4, the same phase closeWindow waits
        // for before answering a window.
        g.waitFor("the list open", () -> ((Dialog) g.top()).openPhase == 4);
        g.idle(150);
        g.key(android.view.KeyEvent.KEYCODE_DPAD_CENTER);
        g.waitFor("the mall again", () -> g.top() instanceof MallScreen);
        assertNotEquals("the first slot holds a service", -1, shop.slotItems[0]);
        assertEquals(1, shop.tier);
        g.end();
    }

    @Test
    public void aTapOpensTheShopUnderItNotTheGuestTappedBefore() {
        Game g = Game.inNewGame();
        g.closeWindow();
        g.firstCustomer();
        // Picks the first unit from index 4 on whose state is 1; the loop stops as soon as
        // scopeTarget is set, or after index 299.
        for (int i = 4; i < 300 && MapCameraController.scopeTarget == null; i++) {
            if (app.battle.UnitManager.getInstance().units[i].state == 1) {
                // What a tap on the guest leaves: the guest picked, the highlight showing.
                MapCameraController.scopeTarget = app.battle.UnitManager.getInstance().units[i];
                MapCameraController.highlightTimer = MapCameraController.highlightDuration;
            }
        }
        g.resume();
        g.closeWindows();
        tapCell(g, 13, 5);
        g.waitFor("a window", () -> g.top() instanceof Dialog);
        // A window with code 0 may come first; it is closed and the next window is checked
        // instead.
        if (((Dialog) g.top()).code == 0) {
            // The first tap on a shop tells of its window first.
            g.closeWindow();
            g.waitFor("the next window", () -> g.top() instanceof Dialog);
        }
        assertEquals("the shop's window, not the guest's", 30, ((Dialog) g.top()).code);
        g.end();
    }
}
