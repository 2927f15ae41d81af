/*
 * Checks how tab-separated rows become Customer, RouteTable and Customer2 fields: comma lists,
 * grids whose rows are split by '&', empty columns, and line breaks in messages.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The parsing rules of the data tables' rows. */
public class RecordsTest {
    /** A stairs row of tenant.txt: its route grid, then the flags after it. */
    private static final String STAIRS = "1\t6\t楼梯\t上下楼\t0\t0\t0\t0\t0\t0\t0\t0\t0\t0\t0\t2\t2\t0\t0\t0\t0\t10\t5\t60\t5\t5\t40"
            + "\t0\t20\t20\t20\t20\t20\t50\t\t100\t0\t1\t0\t2\t51\tt01\t1\t0\t-1\t\t0\t0\t0\t0\t1\t1\t0\t0\t0\t0\t4,12&10,3\t1";

    @Test
    public void tenantRowReadsItsListsGridAndLastColumn() {
        Customer stairs = new Customer(0, STAIRS);
        assertEquals("an empty route leaves no floor", 0, stairs.preferredFloors.length);
        assertEquals(0, stairs.linkedIds.length);
        // '&' splits grid rows and ',' splits their cells, so "4,12&10,3" gives two rows of two.
        assertArrayEquals(new int[][] { { 4, 12 }, { 10, 3 } }, stairs.routeTable);
        assertEquals("flags come after the grid", 1, stairs.flagBits);
        assertEquals(2, stairs.rentRate);
        assertEquals(-1, stairs.effectIcon);

        // The same row with floors "1,B2" and linked ids "7,8", and with the grid column emptied
        // and the last column set to 0.
        Customer shop = new Customer(0, STAIRS.replace("\t50\t\t100\t", "\t50\t1,B2\t100\t").replace("\t-1\t\t0\t", "\t-1\t7,8\t0\t")
                .replace("4,12&10,3\t1", "\t0"));
        // 1 gives 1 + 4 = 5, and B2 gives 5 - 2 = 3.
        assertArrayEquals("floor N is row N + 4, BN is row 5 - N", new int[] { 5, 3 }, shop.preferredFloors);
        assertArrayEquals(new int[] { 7, 8 }, shop.linkedIds);
        assertEquals("an empty grid has no rows", 0, shop.routeTable.length);
        assertEquals(0, shop.flagBits);
    }

    @Test
    public void emptyTrailingGridColumnIsKept() {
        // The tab after the grid leaves an empty last column, which is read as no alternates.
        RouteTable t = new RouteTable("1\t新纪录\t2\t1,2&3\t");
        assertArrayEquals(new int[][] { { 1, 2 }, { 3 } }, t.routes);
        assertEquals(0, t.alternates.length);
    }

    @Test
    public void guestRowReadsRequestsAndNeedsAsLists() {
        Customer2 guest = new Customer2("1\t家庭主妇\t住宅街的客人\t0\t0\t0\t0\t1\t0\t3\t11,12\t20,30\ttag\t今天\\买菜\t0\t5\t\t1\t0\t1");
        assertArrayEquals(new int[] { 11, 12 }, guest.ids);
        assertArrayEquals(new int[] { 20, 30 }, guest.needs);
        assertEquals("an empty list column gives none", 0, guest.prices.length);
        assertEquals("'\\' is a line break", "今天<br>买菜", guest.message);
        assertEquals(1, guest.flags);
    }
}
