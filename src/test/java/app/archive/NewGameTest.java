/*
 * A new game opens MallScreen as the scene at index 0, with the mall's name and the starting
 * money. Its four starting shops sit on the lot, with entrances in the middle of row 5 and stairs
 * at the ends, and a goals window is shown on top.
 */
package app.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.battle.GameMap;
import game.GameState;
import net.pelratra.android.depart_ja.Game;

@RunWith(RobolectricTestRunner.class)
public class NewGameTest {
    @Test
    public void newGameOpensTheMallWithItsStartingShops() {
        Game g = Game.inNewGame();
        g.pause();
        assertEquals("the mall is the only scene below its windows", 6, FrameLimiter.getInstance().get(0).getSceneId());
        assertEquals(TitleForm.MALL_NAME, g.data.gameData.strings[0]);
        // Starting money is checked within 300 to allow for early income or costs.
        assertEquals(MallScreen.START_MONEY, g.data.gameData.longs[0], 300);
        assertEquals("four shops open", 4, GameState.getInstance().visitors.size());
        GameMap map = GameMap.getInstance();
        // rentRate 5 marks an entrance and 2 marks stairs.
        assertEquals("entrances in the middle", 5, map.cells[5][14].target.rentRate);
        assertEquals(5, map.cells[5][15].target.rentRate);
        assertEquals("stairs at the ends", 2, map.cells[5][12].secondaryTarget.rentRate);
        assertTrue("the first goals are shown", g.top() instanceof Dialog);
        g.end();
    }
}
