package app.archive;

import app.battle.BattleManager;
import app.battle.GridManager;
import app.battle.UnitManager;
import game.Visitor;

/** Sets up the mall's parts once the data tables are loaded. */
public final class Point {
    private Point() {
    }

    /** Makes the people, the vehicles, the rival store and the path graph of the mall. */
    public static void initialize() {
        // Only the calls matter here; the returned instances are not kept.
        UnitManager.getInstance();
        BattleManager.getInstance();
        Visitor.getInstance();
        GridManager.getInstance();
    }
}
