/*
 * These tests cover events in the mall: fever once popularity reaches its cap, rank-up with its
 * queue of windows and the wider lot, the rival store from rank 3, a guest's request being met,
 * and districts offering projects. Most of them pause the game, set GameState fields or call its
 * checks directly, then resume and wait for the window that the event queued. Several of the
 * values checked are static fields of GameState.
 */
package app.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import game.ApartArea;
import game.Customer2;
import game.GameState;
import game.Shop;
import game.Visitor;
import net.pelratra.android.depart_ja.Game;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    /**
     * True when the top window is a Dialog with the given code.
     */
    private static boolean queued(Game g, int code) {
        return g.top() instanceof Dialog && ((Dialog) g.top()).code == code;
    }

    @Test
    public void feverStartsAtThePopularityCap() {
        Game g = Game.inNewGame();
        g.closeWindow();
        g.pause();
        GameState gs = GameState.getInstance();
        // One below the cap, so adding popularity carries it to the cap and the phase turns to
        // fever.
        GameState.popularity = gs.getPopularityCap() - 1;
        gs.addPopularity(9, 10);
        assertEquals("fever", 1, GameState.phase);
        g.resume();
        g.waitFor("the fever's message", () -> g.top() instanceof Dialog);
        // The first fever adds a records line that starts with 15 and a tab.
        assertTrue("the first fever is recorded", g.data.records().contains("15\t" + TitleForm.MALL_NAME));
        g.end();
    }

    @Test
    public void meetingAllGoalsRanksUpAndGrowsTheLot() {
        Game g = Game.inNewGame();
        g.closeWindow();
        g.pause();
        GameState gs = GameState.getInstance();
        // Every goal is marked met, so checkRankUp raises the stage from 0 to 1.
        java.util.Arrays.fill(gs.goalFlags, true);
        g.mall().checkRankUp(gs, 0);
        assertEquals(1, gs.stage);
        // The record is keyed by the id of rooms[2], the mall's name and the new stage.
        assertTrue("the rank-up is recorded", g.data.records().contains(g.data.rooms[2].id + "\t" + TitleForm.MALL_NAME + "\t1"));
        g.resume();
        g.waitFor("the goals window", () -> queued(g, 82) && ((Dialog) g.top()).openPhase == 4);
        String goals = ((Dialog) g.top()).text;
        // The window must open with the all-goals-met text and show no × mark for any goal.
        assertTrue("the goals just met: " + goals, goals.startsWith("达成了全部目标") && !goals.contains("×"));
        // The windows rankUp queued come up in its order, each closed by its own tap.
        StringBuilder seen = new StringBuilder();
        // Each pass closes the top window and names the one that comes up next; their order must
        // be record, code 71, then the congratulations.
        for (int i = 0; i < 3; i++) {
            g.closeWindow();
            g.waitFor("the next window", () -> g.top() instanceof Dialog && ((Dialog) g.top()).openPhase == 4);
            Dialog next = (Dialog) g.top();
            seen.append(next.code == 71 ? "71 " : next.text.startsWith("恭喜") ? "恭喜 " : "record ");
        }
        assertEquals("record 71 恭喜 ", seen.toString());
        g.closeWindow();
        // The lot grows to 14 only after the last window of the rank-up is closed.
        assertEquals("the lot grew after its window", 14, GameState.seasonCount);
        g.end();
    }

    @Test
    public void rivalStoreOpensFromRankThree() {
        Game g = Game.inNewGame();
        g.closeWindow();
        g.pause();
        GameState.getInstance().stage = 3;
        GameState.getInstance().checkRankEvents();
        // A very large tick moves the rival past whatever wait it has, so it is active at once.
        Visitor.getInstance().tick(Integer.MAX_VALUE / 2);
        assertTrue("the rival is open", Visitor.getInstance().isActive());
        g.resume();
        // Accepts either the rival's own window, code 77, or a plain message window with code 0.
        g.waitFor("the rival's window", () -> queued(g, 77) || g.top() instanceof Dialog && ((Dialog) g.top()).code == 0);
        g.end();
    }

    @Test
    public void aGuestGetsWhatItAskedForAndDistrictsOfferProjects() {
        Game g = Game.inNewGame();
        g.closeWindow();
        g.pause();
        Customer2 guest = g.data.guestSlots[1];
        Shop shop = (Shop) GameState.getInstance().visitors.elementAt(0);
        // The guest wants only this shop's tenant id with a threshold of 0, so this one event
        // satisfies it.
        guest.ids = new int[] { shop.tenant.target.id };
        guest.thresholds = new int[] { 0 };
        guest.onEvent(shop.tenant.target.id, shop);
        assertEquals("satisfied", 1, guest.state);

        g.data.gameData.ints[2] = 6;
        // One step of TICKS before the end of a week in month 6, so the next advanceClock ends
        // that week.
        g.data.gameData.ints[4] = 10800 - MallScreen.TICKS;
        g.mall().advanceClock(MallScreen.TICKS);
        boolean offered = false;
        for (ApartArea area : g.data.areas) {
            // Area state 0 means a project is on offer, the same state ManageTest waits for.
            offered |= area.state == 0;
        }
        assertTrue("a district offers its first project", offered);
        assertTrue("the district's own name", new Dialog(74, 1).describe().startsWith("本店周边来了新的客人"));
        // Menu flag bit 1 opens the investment menu.
        assertTrue("the investment menu", ralrarex.android.util.BitFlags.has(GameState.getInstance().menuFlags, 1));
        g.end();
    }
}
