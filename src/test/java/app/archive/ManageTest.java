/*
 * These tests drive the mall's management through the soft-left menu: hiring staff, adverts,
 * promotions, investments, saving to a slot and continuing from it, settings, and the end of the
 * final year. The helper menu opens the menu and uses choose to pick one entry from each list in
 * turn. nearWeekEnd sets the clock close to a week's end so that monthly and weekly effects happen
 * quickly. Game state is read from gameData, saveData and GameState.
 */
package app.archive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.AppData;
import game.ApartArea;
import game.GameState;
import net.pelratra.android.depart_ja.Game;
import ralrarex.android.io.SaveStore;
import ralrarex.android.util.BitFlags;

@RunWith(RobolectricTestRunner.class)
public class ManageTest {
    /** Waits for an open list other than the one before and chooses its entry. */
    static Dialog choose(Game g, Dialog before, int entry) {
        // The list shown before is excluded, so the wait ends only when a new list has come up and
        // fully opened. null is given for the first list.
        g.waitFor("a list", () -> g.top() instanceof Dialog && g.top() != before && ((Dialog) g.top()).openPhase == 4);
        Dialog list = (Dialog) g.top();
        g.idle(200);
        for (int i = 0; i < entry; i++) {
            g.key(KeyEvent.KEYCODE_DPAD_DOWN);
        }
        g.key(KeyEvent.KEYCODE_DPAD_CENTER);
        return list;
    }

    /** Opens the mall's menu and follows the entries given, one list after another. */
    static void menu(Game g, int... entries) {
        // Windows are closed first so the soft-left key opens the menu.
        g.closeWindows();
        g.key(KeyEvent.KEYCODE_SOFT_LEFT);
        Dialog list = null;
        for (int entry : entries) {
            // The list that was just used is passed on, so the next choose waits for the list
            // after it.
            list = choose(g, list, entry);
        }
    }

    /** Sets the clock ticks before the end of the week given (and its month). */
    static void nearWeekEnd(Game g, int month, int week) {
        g.closeWindows();
        // The date is written while the game is paused so no update runs partway through.
        g.pause();
        int[] date = g.data.gameData.ints;
        date[2] = month;
        date[3] = week;
        // 20 ticks short of a week's 10800.
        date[4] = 10780;
        g.resume();
    }

    @Test
    public void staffWorkTheirShiftAndArePaidAtTheMonthStart() {
        Game g = Game.inNewGame();
        GameState gs = GameState.getInstance();
        g.pause();
        // The staff member is unlocked so the hire entry in the menu can pick them.
        gs.unlockStaff(g.data.staffs[0]);
        g.resume();
        menu(g, 2, 0, 0);
        g.waitFor("the hire", () -> gs.hiredStaff[0] == 0);
        // The last week of month 0, so the month turns soon and the wages are charged.
        nearWeekEnd(g, 0, 3);
        // The wage must appear in the current year's ledger under month index 1 at exactly the
        // staff member's upkeep.
        g.waitFor("the month's wages", () -> gs.ledger[0][2][1][1] == g.data.staffs[0].upkeep);
        g.end();
    }

    @Test
    public void advertsArePaidAndWorkInTheSecondWeek() {
        Game g = Game.inNewGame();
        GameState gs = GameState.getInstance();
        menu(g, 3, 4);
        g.waitFor("the advert", () -> gs.adActive[4]);
        g.closeWindows();
        int popularity = GameState.popularity;
        // Ends week 0 soon, so the advert's second week begins.
        nearWeekEnd(g, 0, 0);
        g.waitFor("the second week", () -> g.data.gameData.ints[3] == 1);
        g.pause();
        // The charge booked for month 0 equals entry 5 of the advert's row in adTable.
        assertEquals(GameState.adTable[4][5], gs.ledger[0][4][0][1]);
        assertTrue(GameState.popularity > popularity);
        g.end();
    }

    @Test
    public void aPromotionRaisesPopularityThenWaits() {
        Game g = Game.inNewGame();
        GameState gs = GameState.getInstance();
        g.pause();
        // Menu flag 4 makes the promotion entry available.
        gs.menuFlags = BitFlags.set(gs.menuFlags, 4);
        int popularity = GameState.popularity;
        long money = g.data.gameData.longs[0];
        g.resume();
        menu(g, 4, 1);
        // The promotion sets a cooldown of 4, and the menu then reports a four-week wait.
        g.waitFor("the promotion", () -> gs.cooldown == 4);
        assertTrue(GameState.popularity > popularity);
        // The charge of 200 is checked within 100 to allow for income or costs during the wait.
        assertEquals(money - 200, g.data.gameData.longs[0], 100);
        menu(g, 4);
        g.waitFor("the wait", () -> g.top() instanceof Dialog && ((Dialog) g.top()).text.contains("4周"));
        g.end();
    }

    @Test
    public void anInvestmentRunsAndCompletes() {
        Game g = Game.inNewGame();
        GameState gs = GameState.getInstance();
        ApartArea area = g.data.areas[0];
        // Ends a week in month 5, after which the test waits for area 0 to offer a project.
        nearWeekEnd(g, 5, 0);
        g.waitFor("the project offered", () -> BitFlags.has(gs.menuFlags, 1) && area.state == 0);
        menu(g, 4, 0);
        g.waitFor("the project running", () -> area.state == 1);
        g.pause();
        // The timer is shortened so the project finishes soon after the game resumes.
        area.timer = 20;
        g.resume();
        g.waitFor("its message", () -> g.top() instanceof Dialog && ((Dialog) g.top()).code == 0
                && ((Dialog) g.top()).text.contains("社区公告栏"));
        // State 2 follows state 1 once the project is complete.
        assertEquals(2, area.state);
        g.end();
    }

    @Test
    public void theMenuSavesToASlotAndTheTitleContinuesIt() {
        Game g = Game.inNewGame();
        menu(g, 4, 0);
        // The slot's mall name is stored in saveData.strings[2].
        g.waitFor("the slot", () -> TitleForm.MALL_NAME.equals(g.data.saveData.strings[2]));
        assertEquals(0, g.data.saveData.ints[6]);
        g.end();
        Game again = Game.atTitle();
        // Continues from the title and picks the first slot, then waits for MallScreen to be the
        // scene at index 0.
        again.choose(1);
        choose(again, null, 0);
        again.waitFor("the mall", () -> FrameLimiter.getInstance().get(0) instanceof MallScreen);
        assertEquals(TitleForm.MALL_NAME, again.data.gameData.strings[0]);
        again.end();
    }

    @Test
    public void aContinuedGameIsTheOneSaved() throws Exception {
        Game g = Game.inNewGame();
        // The game runs for a while first, so its saved state differs from a fresh one.
        g.idle(3000);
        g.closeWindows();
        g.pause();
        MallScreen mall = g.mall();
        // The array is cloned because loading fills gameData.ints again.
        int[] date = g.data.gameData.ints.clone();
        long money = g.data.gameData.longs[0];
        int shops = GameState.getInstance().visitors.size();
        mall.saveTo(3);
        g.end();
        Game again = Game.atTitle();
        again.pause();
        again.mall().loadFrom(3);
        assertArrayEquals(date, again.data.gameData.ints);
        assertEquals(money, again.data.gameData.longs[0]);
        assertEquals(shops, GameState.getInstance().visitors.size());
        again.mall().saveTo(4);
        // Saving what was loaded gives the same bytes as the first save.
        assertArrayEquals(SaveStore.readRecord(0, 3), SaveStore.readRecord(0, 4));
        again.end();
    }

    @Test
    public void settingsStepAndAreKept() {
        Game g = Game.atTitle();
        int bgm = g.data.saveData.ints[3];
        g.choose(5);
        choose(g, null, 0);
        // The volume steps up by one and wraps after 5: a starting 5 becomes 0.
        g.waitFor("the new volume", () -> g.data.saveData.ints[3] == (bgm + 1) % 6);
        g.pause();
        // An invalid value is written so that loadSystemData has to bring back the saved one.
        AppData.getInstance().saveData.ints[3] = -1;
        assertTrue(g.data.loadSystemData());
        assertEquals((bgm + 1) % 6, g.data.saveData.ints[3]);
        // Setting 14 switches amounts to dollars: -198 becomes $-19,800, which is 100 times the
        // amount, with one minus sign.
        g.data.saveData.ints[14] = 1;
        assertEquals("dollars keep one sign", "$-19,800", BaseForm.formatMoney("万元", -198));
        assertEquals("$-500", BaseForm.formatMoney("万元", -5));
        g.data.saveData.ints[14] = 0;
        g.resume();
        g.closeWindow();
        g.end();
    }

    @Test
    public void theFifteenthYearEndsWithTheReportAndItsHighScores() {
        Game g = Game.inNewGame();
        g.closeWindows();
        g.pause();
        // Year index 15, with the saved high score cleared so the report has to write a new one.
        g.data.gameData.ints[1] = 15;
        g.data.saveData.longs[0] = 0;
        g.resume();
        nearWeekEnd(g, 2, 3);
        g.waitFor("the report", () -> {
            // Other windows are closed until the report, code 15, is on top.
            if (g.top() instanceof Dialog && ((Dialog) g.top()).code != 15) {
                g.closeWindow();
            }
            return g.top() instanceof Dialog && ((Dialog) g.top()).code == 15;
        });
        assertTrue(g.data.saveData.longs[0] > 0);
        assertEquals(TitleForm.MALL_NAME, g.data.saveData.strings[0]);
        g.end();
    }
}
