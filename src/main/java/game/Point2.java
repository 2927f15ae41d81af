package game;

import app.battle.BattleManager;

/** What happens when the construction of a tenant ends, on the cell that anchors it. */
public final class Point2 {
    private Point2() {
    }

    /**
     * A shop opens on the anchor cell, special floors are claimed, equipment reaches the shops
     * of its floor, and transport starts its vehicles (cell.row is the column, cell.col the floor).
     */
    public static void handle(BattleGridCell cell) {
        Customer tenant = cell.target;
        // Only a rentRate of 0 opens a shop; the flags below apply either way.
        if (tenant.rentRate == 0) {
            cell.holder = new Shop(cell);
            cell.holder.openShop();
            GameState.getInstance().addStore(cell.holder);
            GameState.getInstance().updateTotals();
            cell.progress = 0;
            cell.muted = false;
            Triangle.claimTriangles(cell);
            if (tenant.category == 5) {
                // Category 5 also spreads along its whole floor, which is cell.col.
                Triangle.propagateRow(cell.col, true);
            }
        }
        if (tenant.hasFlag(4)) {
            // Vehicles start at the anchor cell's column and floor.
            BattleManager.getInstance().spawnUnit(cell.row, cell.col);
        }
        if (tenant.hasFlag(16)) {
            BattleManager.getInstance().spawnFoe(cell.row, cell.col);
        }
        if (tenant.hasFlag(8)) {
            BattleManager.getInstance().spawnBall(cell.row, cell.col);
        }
    }
}
