/*
 * These Robolectric tests cover how the mall builds things: a shop chosen through the menu keys,
 * floors, stairs and elevators, a station train, a special floor, demolition, and the rules that
 * refuse a placement. Each test starts its own game with Game.inNewGame and most pause it. They
 * then call MallScreen's build, layLine and demolish directly and read back the GameMap cells,
 * GameState and BattleManager. Each test closes with g.end(). build and layLine return null when
 * they succeed and a message string when they refuse. They take a column and then a row, while
 * cells is indexed [row][column], so build(…, 16, 6) lands in cells[6][16].
 */
package app.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.battle.BattleManager;
import app.battle.GameMap;
import app.battle.GridManager;
import app.battle.Human;
import app.battle.PathNode;
import app.battle.UnitManager;
import game.BattleGridCell;
import game.Customer;
import game.GameState;
import net.pelratra.android.depart_ja.Game;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {
    /**
     * Indexes into g.data.tenantTypes: tenant(g, id) returns that entry, and the tests compare
     * these values with the id of a cell's target.
     */
    private static final int FLOOR = 0;
    private static final int STAIRS = 1;
    private static final int ELEVATOR = 4;
    private static final int TRAIN = 6;
    private static final int FLOWERS = 18;

    private static Customer tenant(Game g, int id) {
        return g.data.tenantTypes[id];
    }

    /** Lets the construction countdowns run out. */
    private static void build(int frames) {
        // Only GameMap.updateCells runs, not the rest of the game loop, so a paused test can
        // finish construction by passing MallScreen.CONSTRUCTION frames.
        for (int i = 0; i < frames; i++) {
            GameMap.getInstance().updateCells();
        }
    }

    @Test
    public void aShopChosenFromTheMenuIsBuiltAndOpens() {
        Game g = Game.inNewGame();
        // Clears the starting windows first so that the soft-left key reaches the mall and opens
        // its menu.
        g.closeWindows();
        g.key(KeyEvent.KEYCODE_SOFT_LEFT);
        // Keys are sent to a list only after its openPhase reaches 4, the same condition
        // ManageTest.choose waits for.
        g.waitFor("the menu", () -> g.top() instanceof Dialog && ((Dialog) g.top()).openPhase == 4);
        g.key(KeyEvent.KEYCODE_DPAD_CENTER);
        // The build list is told apart from the menu above it by having more than five buttons.
        g.waitFor("the build list", () -> g.top() instanceof Dialog && ((Dialog) g.top()).buttons.length > 5);
        Dialog list = (Dialog) g.top();
        int flowers = 0;
        // Button labels begin with the tenant's display name, so startsWith still matches when the
        // label carries more text after the name.
        while (!list.buttons[flowers].startsWith(tenant(g, FLOWERS).displayName)) {
            flowers++;
        }
        // Gives the list time before the cursor keys, the same wait ManageTest.choose makes.
        g.idle(200);
        for (int i = 0; i < flowers; i++) {
            g.key(KeyEvent.KEYCODE_DPAD_DOWN);
        }
        g.key(KeyEvent.KEYCODE_DPAD_CENTER);
        g.waitFor("placing", () -> MallScreen.mode == MallScreen.PLACE);
        // gameData.longs[0] is the mall's money, read here before the shop is placed.
        long money = g.data.gameData.longs[0];
        // Column 16, row 6, which is why the cell read next is cells[6][16].
        ShopTest.tapCell(g, 16, 6);
        BattleGridCell cell = GameMap.getInstance().cells[6][16];
        g.waitFor("the construction", () -> cell.target != null);
        // The extra 50 allows a little income to arrive between payment and this check: with 1000
        // and a cost of 300, the money must be at most 750.
        assertTrue("paid", g.data.gameData.longs[0] <= money - tenant(g, FLOWERS).cost + 50);
        // Windows that come up while construction runs are closed on each poll so the game keeps
        // going.
        g.waitFor("the shop to open", () -> {
            g.closeWindows();
            return cell.holder != null;
        });
        // A new game opens with four shops, so five means the new shop has joined the visitors.
        assertEquals(5, GameState.getInstance().visitors.size());
        g.end();
    }

    @Test
    public void floorStairsAndElevatorJoinTheFloors() {
        Game g = Game.inNewGame();
        // Paused so the game loop does not run while the test calls the mall directly.
        g.pause();
        MallScreen mall = g.mall();
        GameMap map = GameMap.getInstance();
        // Lays floor along row 7 from column 15 to column 17. The last cell then reports
        // hasTarget.
        assertNull(mall.layLine(tenant(g, FLOOR), 15, 7, 17, 7));
        assertTrue(map.cells[7][17].hasTarget);
        // The rotation is set before the stairs are placed; with rotation 0, flag bit 4 of the
        // cell's renderer shows that the stairs lead up.
        mall.buildRotation = 0;
        assertNull(mall.build(tenant(g, STAIRS), 16, 6));
        assertEquals(STAIRS, map.cells[6][16].secondaryTarget.id);
        assertTrue("the stairs lead up", (map.cells[6][16].renderer.flags & 4) != 0);
        // A vertical line in column 18 from row 5 to row 7. The loop below checks that each of the
        // three cells holds the elevator and has bit 2 of its renderer flags set.
        assertNull(mall.layLine(tenant(g, ELEVATOR), 18, 5, 18, 7));
        for (int row = 5; row <= 7; row++) {
            assertEquals(ELEVATOR, map.cells[row][18].target.id);
            assertTrue("the shaft is sealed", (map.cells[row][18].renderer.flags & 2) != 0);
        }
        // The floor cell laid first becomes active once the stairs and elevator connect it.
        assertTrue("every floor is reached", map.cells[7][17].active);
        g.end();
    }

    @Test
    public void threeShopsOfASpecialFloorSideBySideAreFound() {
        Game g = Game.inNewGame();
        g.pause();
        MallScreen mall = g.mall();
        // Enough money for all three shops and the floor.
        g.data.gameData.longs[0] = 100000;
        assertNull(mall.layLine(tenant(g, FLOOR), 15, 7, 17, 7));
        // Special floor 3: tenants 13, 9 and 19.
        assertNull(mall.build(tenant(g, 19), 12, 7));
        assertNull(mall.build(tenant(g, 9), 13, 7));
        assertNull(mall.build(tenant(g, 13), 15, 7));
        // Lets all three shops finish building before their bonus is checked.
        build(MallScreen.CONSTRUCTION);
        // The first special floor adds a records line that starts with 7 and a tab, followed by
        // the mall's name.
        assertTrue("the first special floor is recorded", g.data.records().contains("7\t" + TitleForm.MALL_NAME));
        // Bit 3 matches special floor 3: 1 << 3 is 8, so decorMask must contain 8.
        assertTrue("its shops carry the bonus", (GameMap.getInstance().cells[7][13].holder.decorMask & (1 << 3)) != 0);
        g.end();
    }

    @Test
    public void aStationSendsATrainThatBringsCustomers() {
        Game g = Game.inNewGame();
        g.pause();
        // Money for the station.
        g.data.gameData.longs[0] = 100000;
        assertNull(g.mall().build(tenant(g, TRAIN), 11, 5));
        build(MallScreen.CONSTRUCTION);
        // Slot 0 of unitActive is the one the station's train is expected to take.
        assertTrue("a train", BattleManager.getInstance().unitActive[0]);
        // The train brings the guests of district 2 who come to the mall.
        for (game.Customer2 guest : g.data.guestSlots) {
            if (guest.areaId == 2) {
                GameState.getInstance().unlockCustomer(guest);
            }
        }
        // The shops open their doors.
        for (int i = 0; i < 40; i++) {
            // Forty single-step updates of GameState before the units restart.
            GameState.getInstance().update(1);
        }
        // Units are restarted after the unlocks and updates so the train's run begins from that
        // state.
        BattleManager.getInstance().restartUnits();
        // The loop runs at most 2000 updates and stops as soon as the count of active units
        // changes from this value.
        int before = UnitManager.getInstance().countActiveUnits();
        for (int i = 0; i < 2000 && UnitManager.getInstance().countActiveUnits() == before; i++) {
            BattleManager.getInstance().update();
        }
        assertTrue("passengers got off", UnitManager.getInstance().countActiveUnits() > before);
        // Below the ground, the lane of the other line is marked by its own vehicle only.
        BattleManager.getInstance().spawnUnit(11, 2);
        BattleManager.getInstance().spawnFoe(11, 3);
        // Status 0 for lane 2 and 11 for lane 3 show that only the foe spawned on lane 3 is
        // reported.
        assertEquals(0, BattleManager.getInstance().getFoeStatus(2));
        assertEquals(11, BattleManager.getInstance().getFoeStatus(3));
        g.end();
    }

    @Test
    public void aGuestWithNoWayOutLeavesTheWaysAsTheyWere() {
        Game g = Game.inNewGame();
        g.pause();
        MallScreen mall = g.mall();
        // Money so that neither the floor nor the stairs is refused.
        g.data.gameData.longs[0] = 100000;
        // Stairs from floor 7 up to floor 8; nothing joins floor 7 to the ground.
        assertNull(mall.layLine(tenant(g, FLOOR), 12, 8, 14, 8));
        mall.buildRotation = 0;
        assertNull(mall.build(tenant(g, STAIRS), 13, 7));
        // Unit slot 4 is used as the guest; CameraTest also starts its search for guests at slot
        // 4.
        Human guest = UnitManager.getInstance().units[4];
        guest.characterData = g.data.guestSlots[0];
        // tilePos holds the column at index 0 and the row at index 1, so the guest stands at
        // column 14, row 7.
        guest.tilePos[0] = 14;
        guest.tilePos[1] = 7;
        // The total number of path links is counted before the failed route and again after it.
        // Equal totals show that the search left no extra neighbors behind.
        int links = links();
        // Action 2 fails because nothing joins row 7 to an entrance.
        assertFalse("no way to an entrance", UnitManager.getInstance().tryAction(guest, 2));
        assertEquals(links, links());
        g.end();
    }

    /**
     * Adds up the neighbor lists of every PathNode in GridManager's node list; each link is
     * counted once for every node that lists it.
     */
    private static int links() {
        int links = 0;
        for (Object node : GridManager.getInstance().nodeList) {
            links += ((PathNode) node).neighbors.size();
        }
        return links;
    }

    @Test
    public void demolishingRemovesAShopButNeverAnEntrance() {
        Game g = Game.inNewGame();
        g.pause();
        MallScreen mall = g.mall();
        GameMap map = GameMap.getInstance();
        // A new game has a shop at column 13, row 5.
        assertNotNull(map.cells[5][13].holder);
        mall.demolish(13, 5);
        assertNull(map.cells[5][13].target);
        // The shop count falls from four to three.
        assertEquals(3, GameState.getInstance().visitors.size());
        // Demolishing a shop leaves the floor under it.
        assertTrue("the floor stays", map.cells[5][13].hasTarget);
        mall.demolish(14, 5);
        // rentRate 5 marks an entrance in a new game, so the cell still holds its entrance after
        // the refused demolish.
        assertEquals("the entrance stays", 5, map.cells[5][14].target.rentRate);
        // The message is compared in full, including its trailing spaces.
        assertEquals("不能拆除出入口  ", map.message);
        g.end();
    }

    @Test
    public void placingRulesRefuseWhatCantStand() {
        Game g = Game.inNewGame();
        g.pause();
        MallScreen mall = g.mall();
        // Column 25 lies outside the lot.
        assertEquals("outside the lot", "区域之外啦", mall.build(tenant(g, FLOWERS), 25, 5));
        // Column 13, row 5 holds a starting shop.
        assertEquals("on a shop", "已经有租户了", mall.build(tenant(g, FLOWERS), 13, 5));
        // Column 17, row 8 has no floor under it.
        assertEquals("in the air", "没有地板", mall.build(tenant(g, FLOWERS), 17, 8));
        // With money at 0, the shop is refused for funds even though its cell is valid.
        g.data.gameData.longs[0] = 0;
        assertEquals("without money", "资金不足", mall.build(tenant(g, FLOWERS), 16, 6));
        // An elevator that starts and ends on the same row is refused.
        assertEquals("an elevator needs two floors", "电梯要跨两层以上", mall.layLine(tenant(g, ELEVATOR), 18, 5, 18, 5));
        // A shop in column 16 on rows 5 or 6 blocks the elevator there.
        assertEquals("an elevator through a shop", "已经有租户了", mall.layLine(tenant(g, ELEVATOR), 16, 5, 16, 6));
        // Money is restored so the last two lines can succeed.
        g.data.gameData.longs[0] = 3000;
        // A one-cell floor at column 18, row 6 is laid before the elevator covers that row, and
        // the elevator is still accepted.
        assertNull(mall.layLine(tenant(g, FLOOR), 18, 6, 18, 6));
        assertNull("an elevator up floor already laid", mall.layLine(tenant(g, ELEVATOR), 18, 5, 18, 6));
        g.end();
    }
}
