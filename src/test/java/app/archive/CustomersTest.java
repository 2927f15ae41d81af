/*
 * This test lets the districts send customers at once, then runs the game until a shop records a
 * sale. Finally it checks that the mall's money, gameData.longs[0], has gone up. Windows are
 * closed on every poll so they do not hold up play.
 */
package app.archive;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.battle.UnitManager;
import game.GameState;
import game.Shop;
import net.pelratra.android.depart_ja.Game;

@RunWith(RobolectricTestRunner.class)
public class CustomersTest {
    @Test
    public void customersComeAndShopsSell() {
        Game g = Game.inNewGame();
        g.pause();
        // The districts send their first customers at once instead of after their first wait.
        for (game.ApartArea area : g.data.areas) {
            // One frame short of each area's interval, so the next update sends customers.
            // Math.max keeps the count at 0 when the interval is 0.
            area.frameCount = Math.max(area.interval - 1, 0);
        }
        long money = g.data.gameData.longs[0];
        g.resume();
        // Long timeouts are used because customers have to walk in before anything is sold.
        g.waitFor("customers in the mall", 30000, () -> {
            g.closeWindows();
            return UnitManager.getInstance().countActiveUnits() > 0;
        });
        g.waitFor("a sale", 60000, () -> {
            g.closeWindows();
            for (Object s : GameState.getInstance().visitors) {
                // Only row 0 of each shop's salesTable is searched for a sale.
                for (int sales : ((Shop) s).salesTable[0]) {
                    if (sales > 0) {
                        return true;
                    }
                }
            }
            return false;
        });
        assertTrue("sales came in as money", g.data.gameData.longs[0] > money);
        g.end();
    }
}
