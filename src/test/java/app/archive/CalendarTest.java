/*
 * These tests check how MallScreen.advanceClock moves the date stored in gameData.ints. Index 1
 * holds the year counted from 0, index 2 the month, index 3 the week, and index 4 the tick within
 * the week, with 10800 ticks to a week. They also check that the ledger moves a year over when the
 * year ends.
 */
package app.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import game.GameState;
import net.pelratra.android.depart_ja.Game;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
    @Test
    public void yearEndRollsTheSalesOverBeforeTheMonthStarts() {
        Game g = Game.inNewGame();
        g.pause();
        GameState gs = GameState.getInstance();
        int[] date = g.data.gameData.ints;
        date[2] = 11;
        date[3] = 3;
        // Ten ticks short of the week's end. Adding 20 ends the last week of month 11, rolls into
        // a new year, and leaves 10 ticks in the first week.
        date[4] = 10790;
        // ledger[0] is the current year; December's figure must turn up in ledger[1] after the
        // roll.
        gs.ledger[0][1][11][0] = 777;
        long money = g.data.gameData.longs[0];
        g.mall().advanceClock(20);
        assertEquals("year 2", 1, date[1]);
        assertEquals(0, date[2]);
        assertEquals(0, date[3]);
        assertEquals(10, date[4]);
        assertEquals("December went to last year", 777, gs.ledger[1][1][11][0]);
        assertEquals("the new month saw last December's sales", 777, gs.bestCash);
        assertTrue("shops paid their upkeep", g.data.gameData.longs[0] < money);
        g.end();
    }

    @Test
    public void weeksAndMonthsPassWithTheClock() {
        Game g = Game.inNewGame();
        g.pause();
        int[] date = g.data.gameData.ints;
        int weeks = 0;
        // Steps of MallScreen.TICKS that add up to five weeks of ticks.
        for (int i = 0; i < 5 * 10800 / MallScreen.TICKS; i++) {
            g.mall().advanceClock(MallScreen.TICKS);
        }
        // Four weeks to a month: five weeks ends at month 1, week 1, and 1 * 4 + 1 = 5.
        weeks = date[2] * 4 + date[3];
        assertEquals("five weeks: month 2, week 2", 5, weeks);
        g.end();
    }
}
