package game;

import app.AppData;
import app.battle.GameMap;
import ralrarex.android.util.BitFlags;
import ralrarex.android.util.StringUtil;

/**
 * A group of three items that is formed when the matching items stand
 * side by side on a row of the map.
 */
public final class Triangle extends FlagBase {
    public int[] vertices = new int[3];
    public String label;
    public int priceBonus;
    public int reputationBonus;
    public int appealBonus;
    public int colorIndex;
    public int priority;
    public int state;
    public String tag;
    public int weight;
    public int count;

    /** Creates an empty entry. */
    public Triangle() {
    }

    /**
     * Parses a tab-separated data row of 15 columns.
     */
    public Triangle(String row) {
        // Columns 0 and 14 go to the inherited id and flagBits; columns 1 and 11 are kept as text.
        String[] p = StringUtil.split(row, "\t", true);
        id = Integer.parseInt(p[0]);
        label = p[1];
        vertices[0] = Integer.parseInt(p[2]);
        vertices[1] = Integer.parseInt(p[3]);
        vertices[2] = Integer.parseInt(p[4]);
        priceBonus = Integer.parseInt(p[5]);
        reputationBonus = Integer.parseInt(p[6]);
        appealBonus = Integer.parseInt(p[7]);
        colorIndex = Integer.parseInt(p[8]);
        priority = Integer.parseInt(p[9]);
        state = Integer.parseInt(p[10]);
        tag = p[11];
        weight = Integer.parseInt(p[12]);
        count = Integer.parseInt(p[13]);
        flagBits = Integer.parseInt(p[14]);
    }

    /**
     * Checks whether the items of three cells form one of the groups.
     * Tests both rotational orderings of the group's vertices, starting at the first cell.
     * Returns the group index, or -1 if none matches.
     */
    private static int findSharedTriangle(BattleGridCell a, BattleGridCell b, BattleGridCell c) {
        AppData mapGen = AppData.getInstance();
        int shopIdx;
        for (shopIdx = 0; shopIdx < mapGen.shopTables.length; shopIdx++) {
            for (int i = 0; i < 3; i++) {
                // Both orders match when the first cell's item sits at vertex i: b then c
                // clockwise, or c then b. The callers pass the anchor cell as c, so it may hold
                // any of the three vertices.
                if (a.target.id == mapGen.shopTables[shopIdx].vertices[i]) {
                    int j = (i + 1) % 3;
                    if (b.target.id == mapGen.shopTables[shopIdx].vertices[j]) {
                        int k = (i + 2) % 3;
                        if (c.target.id == mapGen.shopTables[shopIdx].vertices[k]) {
                            return shopIdx;
                        }
                    }
                    if (c.target.id == mapGen.shopTables[shopIdx].vertices[j]) {
                        int k = (i + 2) % 3;
                        if (b.target.id == mapGen.shopTables[shopIdx].vertices[k]) {
                            return shopIdx;
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Finds the adjacent cell in the given direction (1=right, -1=left).
     * Only returns cells that hold a target whose status is neither 4 nor 5.
     */
    private static BattleGridCell findNeighbour(BattleGridCell cell, int direction) {
        BattleGridCell result = null;
        BattleGridCell[][] cells = GameMap.getInstance().cells;
        int col = 0;
        int row = cell.targetY[0];

        if (direction == 1) {
            // The column just past the right edge of this target; may be 30, which the bounds
            // check below rejects.
            col = cell.targetX[0] + cell.sizeW[0];
        } else if (direction == -1) {
            // Step one column left, then jump to that target's leftmost column, so a multi-column
            // neighbour is addressed by its origin cell.
            col = cell.targetX[0] - 1;
            if (col < 0 || !cells[row][col].hasTarget
                    || cells[row][col].target == null
                    || cells[row][col].target.rentRate == 4 || cells[row][col].target.rentRate == 5) {
                return result;
            }
            col = cells[row][col].targetX[0];
        }

        // Columns are limited to 0..29; an out-of-range column yields null rather than an index
        // error.
        if (col <= 29 && col >= 0
                && cells[row][col].hasTarget
                && cells[row][col].target != null
                && cells[row][col].target.rentRate != 4 && cells[row][col].target.rentRate != 5) {
            result = cells[row][col];
        }
        return result;
    }

    /**
     * Marks each formed group whose three items are all unlocked.
     */

    public static void refreshTriangleFlags() {
        GameState gameState = GameState.getInstance();
        AppData test = AppData.getInstance();
        int i;
        // staffFlagsC is rebuilt from scratch on every call; a group loses its mark once any of
        // its three items is locked.
        for (i = 0; i < gameState.staffFlagsC.length; i++) {
            gameState.staffFlagsC[i] = false;
        }

        for (i = 0; i < gameState.staffFlagsA.length; i++) {
            if (gameState.staffFlagsA[i]) {
                Triangle shop = test.shopTables[i];
                if (gameState.itemUnlocked[shop.vertices[0]]
                        && gameState.itemUnlocked[shop.vertices[1]]
                        && gameState.itemUnlocked[shop.vertices[2]]) {
                    gameState.staffFlagsC[i] = true;
                }
            }
        }
    }

    /**
     * Scans all cells on the specified row for three-cell groups
     * and marks them as formed.
     */
    public static void updateRowGroups(int row) {
        BattleGridCell[][] baseGrid = GameMap.getInstance().cells;
        BattleGridCell[] currentRow = new BattleGridCell[2];
        GameState gs = GameState.getInstance();

        // Clear existing group masks of this row
        for (int i = 0; i < gs.visitors.size(); i++) {
            Shop store = (Shop) gs.visitors.elementAt(i);
            if (store.tenant.col == row) {
                store.decorMask = 0;
            }
        }

        // x is incremented before the body, so the loop visits columns 0 through 29 inclusive.
        for (int x = -1; ++x <= 29; ) {
            BattleGridCell cell = baseGrid[row][x];

            if (cell.hasTarget && cell.target != null
                    && cell.target.rentRate != 4 && cell.target.rentRate != 5
                    && cell.row == cell.targetX[0]) {

                currentRow[0] = findNeighbour(cell, 1);
                if (currentRow[0] != null) {
                    currentRow[1] = findNeighbour(currentRow[0], 1);
                    if (currentRow[1] != null) {
                        // The anchor cell is passed last; findSharedTriangle accepts either
                        // ordering of the other two around it.
                        int shopIdx = findSharedTriangle(currentRow[0], currentRow[1], cell);
                        if (shopIdx != -1) {
                            currentRow[0].markEvent(shopIdx, false);
                            currentRow[1].markEvent(shopIdx, false);
                            cell.markEvent(shopIdx, false);
                            GameState.getInstance().staffFlagsA[shopIdx] = true;
                        }
                    }
                }
            }
        }

        // Called after the scan so staffFlagsB reflects the cleared and reclaimed masks of this
        // row.
        refreshGroupFlags();
    }

    /**
     * Recomputes the owned masks of the stores in the given row from the
     * cells whose target has type 5.
     */
    public static void propagateRow(int row, boolean forceRecalc) {
        BattleGridCell[][] cells = GameMap.getInstance().cells;
        GameState gameState = GameState.getInstance();

        // Owned masks are reset first; the loop below sets bits only, so without this, stale bits
        // would remain.
        for (int x = 0; x < 30; x++) {
            if (cells[row][x].holder != null) {
                cells[row][x].holder.ownedMask = 0;
            }
        }

        for (int x = -1; ++x <= 29; ) {
            BattleGridCell cell = cells[row][x];
            if (cell.hasTarget && cell.holder != null
                    && cell.target != null
                    && cell.target.rentRate != 4 && cell.target.rentRate != 5
                    && cell.target.category == 5) {
                for (int i = 0; i < gameState.visitors.size(); i++) {
                    Shop store = (Shop) gameState.visitors.elementAt(i);
                    // A store gains the bit only from a type-5 cell on its column that is not its
                    // own target, and only when the store's own target is not type 5.
                    if (store.tenant.col == cell.col
                            && store.tenant.targetX[0] != cell.targetX[0]
                            && store.tenant.target.category != 5) {
                        int itemIdx = gameState.indexOfItem(cell.target);
                        // Each item occupies one bit, so itemIdx must stay below 32 for the mask
                        // to hold it.
                        store.ownedMask = BitFlags.set(store.ownedMask, 1 << itemIdx);
                        if (forceRecalc) {
                            store.recalculate(true, cell.holder);
                        }

                    }
                }

            }
        }
    }

    /**
     * Checks for groups formed by the given cell together with up to two
     * neighbouring cells on each side, and claims every group found.
     */
    public static void claimTriangles(BattleGridCell cell) {
                BattleGridCell[] adjacentCells = new BattleGridCell[4];

        adjacentCells[1] = findNeighbour(cell, -1);
        if (adjacentCells[1] != null) {
            adjacentCells[0] = findNeighbour(adjacentCells[1], -1);
        }
        adjacentCells[2] = findNeighbour(cell, 1);
        if (adjacentCells[2] != null) {
            adjacentCells[3] = findNeighbour(adjacentCells[2], 1);
        }
        boolean isNewTriangle = false;

        // Windows (0,1), (1,2), (2,3) cover the cell as rightmost, middle and leftmost member. For
        // the middle window the cell lies between the two neighbours; for the others it lies at
        // one end.
        for (int i = 0; i < 3; i++) {
            if (adjacentCells[i] != null && adjacentCells[i + 1] != null) {
                int shopIdx = findSharedTriangle(adjacentCells[i], adjacentCells[i + 1], cell);
                if (shopIdx != -1) {
                    adjacentCells[i].markEvent(shopIdx, true);
                    adjacentCells[i + 1].markEvent(shopIdx, true);
                    cell.markEvent(shopIdx, true);

                    // The event argument is 1 for a group not yet flagged in staffFlagsA and 0 for
                    // one already formed, so the flag must be read before it is set below.
                    if (!GameState.getInstance().staffFlagsA[shopIdx]) {
                        GameState.getInstance().addPopularity(4, 1);
                    } else {
                        GameState.getInstance().addPopularity(4, 0);
                    }
                    GameState.getInstance().staffFlagsA[shopIdx] = true;
                    isNewTriangle = true;
                }
            }
        }

        // Queue a one-time message the first time a group is formed
        if (isNewTriangle) {
            GameState gameState = GameState.getInstance();
            // Bit 1 of achievementFlagsD makes the message queue at most once for the whole game.
            if(! BitFlags.isSet(gameState.achievementFlagsD, 1)) {
                gameState.achievementFlagsD = BitFlags.set(gameState.achievementFlagsD, 1);
                AppData.getInstance().runEvent(7, AppData.getInstance().gameData.strings[0]);
            }
        }

                // Group appealBonus are rebuilt after claiming so staffFlagsB reflects the new decor
                // masks.
                refreshGroupFlags();
            }

    /**
     * Recalculates the group appealBonus from the stores' group masks.
     */
    private static void refreshGroupFlags() {
        AppData test = AppData.getInstance();
        GameState gs2 = GameState.getInstance();
        int i;
        // staffFlagsB is cleared and then set from every store, so a group counts as long as any
        // one store still carries its bit.
        for (i = 0; i < gs2.staffFlagsB.length; i++) {
            gs2.staffFlagsB[i] = false;
        }
        for (i = 0; i < gs2.visitors.size(); i++) {
            Shop store = (Shop) gs2.visitors.elementAt(i);
            for (int j = 0; j < test.shopTables.length; j++) {
                // One bit per group index, so only the first 32 entries of shopTables can be
                // represented.
                if ((store.decorMask & (1 << j)) != 0) {
                    gs2.staffFlagsB[j] = true;
                }
            }
        }
    }
}
