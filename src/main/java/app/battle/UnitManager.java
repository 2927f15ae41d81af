/*
 * Keeps a fixed pool of 300 Human units, where a state of 1 marks a slot as active, slots 0-3 hold
 * hired staff and slots 4-299 are reused for visitors. Each update advances the active units,
 * spawns visitors from the level's areas and respawns any idle staff every 100 ticks. To send a
 * unit somewhere, tryAction picks a destination kind, chooseCandidate gathers matching grid cells
 * into the shared buffer, either ranked by pickBestTarget or shuffled, and findMatchingPath tries
 * them in that order through GridManager's shared node graph. Drawing uses a queue: callers add
 * entries with enqueueAction, sortQueue orders them by distance, and render draws them and empties
 * the queue.
 */
package app.battle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import app.AppData;
import game.ApartArea;
import game.BattleGridCell;
import game.Facility;
import game.GameState;
import ralrarex.android.ui.Canvas;
import ralrarex.android.util.BitFlags;
import ralrarex.android.util.StreamUtil;

/**
 * 单位管理器：管理场上所有单位，
 * 处理单位的生成、路径寻路、目标选择以及绘制排序
 */
public final class UnitManager {

    /**
     * Created on the first getInstance call and returned by every later one.
     */
    public static UnitManager instance = null;

    public AppData level;
    public GameState state;

    public int tick;

    public static int maxWaves = 10;

    public static int[] hpRates = {25, 20, 25};

    public static int[] attackRates = {25, 20, 25};

    public static int[] defenseRates = {15, 15, 15};

    public static int[] speedRates = {5, 5, 5};

    public static int bubbleTimeMax = 80;

    public static int maxMoves = 10;

    public static int maxLevel = 6;

    public static int spawnDelay = 16;

    public static int rowCount = 20;

    public static int retreatLimit = 5;

    public static int columnCount = 7;

    public static float[] rangeBonus = {16.0f, 22.0f, 10.0f};

    public static float[] moveBonus = {10.0f, 15.0f, 8.0f};

    public static float[] healBonus = {11.0f, 15.0f, 8.0f};

    public static float[] critChance = {3.5f, 3.5f, 3.5f};

    public static int[] cooldowns = {6, 4, 6};

    public static int[] costs = {15, 50, 33};

    public static int bubbleDelayMin = 5;

    public static int bubbleDelayMax = 35;

    public static int bubbleTimeMin = 50;

    public static int exitHeight = 50;

    public static int difficulty = 1;

    /**
     * Indexed by characterData.state in tryAction. It is the percent chance, before the reputation
     * penalty, that a unit whose state is not 2 keeps its type-1 search instead of switching to
     * type 2.
     */
    public static int[] successRates = {75, 95, 100};

    public static int[] levelMax = new int[3];

    public static int[] levelMin = new int[3];

    public static int phase = 0;

    public static int turnOrder = 1;

    public static int[] lastActions = {0, 0, 0};

    public static float[] accumulators = {0, 0, 0};

    public static int[] climbFrames = {40, 27, 50};

    public static int[] targetIds = {0, 0, 0};

    public static int exitMode = 0;

    public static int[] thresholds = {10, 30, 70};

    public static int[] shotCounts = {0, 0, 0};

    /**
     * Percent chance that chooseCandidate ranks only the single priority cell instead of the whole
     * candidate list.
     */
    public static int groupChance = 40;

    /**
     * Upper bound on how many units one spawnFromBottom call takes from its area.
     */
    public static int maxCombat = 10;

    /**
     * Upper bound on how many units one spawnFromLeft call takes from its area.
     */
    public static int maxSpawnPerTurn = 5;

    /**
     * The index of each slot is also the number passed to its Human constructor. Slots 0-3 are
     * kept for staff, so findFreeUnit and countActiveUnits start at 4.
     */
    public Human[] units;

    /**
     * Upper bound on how many units one spawnFromTop call takes from its area.
     */
    public static int maxSpawnFromTop = 15;

    /**
     * Indexed by humanId for state-2 units. Each entry is an inclusive range {first row, last row}
     * that chooseCandidate scans, so such a unit needs a humanId from 0 to 3.
     */
    public static final int[][] spawnTable = {{0xD, 0x10}, {9, 0xC}, {5, 8}, {2, 4}};

    /**
     * pickBestTarget applies these factors by position in characterData.rewards. A match at
     * position 0 multiplies the score by 5, position 1 by 4 and position 2 by 3.
     */
    private static final float[] multipliers = {5.0F, 4.0F, 3.0F};

    /**
     * Scratch array that chooseCandidate and pickBestTarget fill and findMatchingPath reads. It
     * grows when needed and never shrinks, and entries past the current count are set to null.
     */
    private BattleGridCell[] buffer;

    /**
     * Scratch vector that spawnFromBottom passes to cellToPos. The result is copied into the
     * unit's position.
     */
    private Vec3 motionA;

    /**
     * Scratch vector that spawnFromLeft passes to cellToPos.
     */
    private Vec3 motionB;

    /**
     * Scratch vector that spawnFromTop passes to cellToPos.
     */
    private Vec3 motionC;

    private final int teamA;

    private final int teamB;

    private final int teamC;

    /**
     * Draw queue. Each entry is {unit index, distance}, only the first queueSize entries are in
     * use, and swapBuf is the temporary array sortQueue swaps through.
     */
    private int[][] queue;
    private int queueSize;
    private int[] swapBuf;

    /**
     * Reused across calls and cleared at the start of each chooseCandidate. priority holds at most
     * one cell.
     */
    Vector candidates;
    Vector priority;

    public static UnitManager getInstance() {
        if (instance == null) {
            instance = new UnitManager();
        }
        return instance;
    }

    /**
     * Every Human is built once here, so spawning reuses slots and allocates no units during play.
     */
    public UnitManager() {
        buffer = new BattleGridCell[0];
        motionA = new Vec3();
        motionB = new Vec3();
        motionC = new Vec3();
        teamA = 0;
        teamB = 1;
        teamC = 2;
        queue = new int[300][2];
        swapBuf = new int[2];
        candidates = new Vector();
        priority = new Vector();
        units = new Human[300];

        for (int i = 0; i < units.length; i++) {
            units[i] = new Human(i);
        }

        level = AppData.getInstance();
        state = GameState.getInstance();
    }

    /**
     * tick wraps at 1000, so the check tick % 100 == 0 below fires at 0, 100, ... 900, which is
     * once every 100 updates.
     */
    public final void update() {
        tick = (tick + 1) % 1000;

        for (int i = 0; i < 300; i++) {
            if (units[i].state == 1) {
                units[i].update();
            }
        }

        // While isLateTime is true, no visitors are spawned. Units that are already active still
        // update.
        if (!GameState.getInstance().isLateTime()) {
            // In phase 1, areas whose flagBits equal exactly 1 are skipped and the rest spawn by
            // rate. In any other phase every area spawns by interval. tryStartMove ignores a null
            // result.
            if (GameState.phase == 1) {
                for (int i = 0; i < level.areas.length; i++) {
                    if (level.areas[i].flagBits != 1) {
                        Human h = level.areas[i].spawnByRate();
                        tryStartMove(h);
                    }
                }
            } else {
                for (int i = 0; i < level.areas.length; i++) {
                    Human r = level.areas[i].spawnByInterval();
                    tryStartMove(r);
                }
            }
        }

        // A staff slot with a hired id that is still inactive is respawned. It becomes active only
        // if a type-0 path is found, so a failed try is repeated 100 ticks later.
        if (tick % 100 == 0) {
            for (int i = 0; i < 4; i++) {
                if (state.hiredStaff[i] != -1 && units[i].state == 0) {
                    units[i].spawn();
                    if (tryAction(units[i], 0)) {
                        GameMap.getInstance().cells[units[i].tilePos[1]][units[i].tilePos[0]].secondaryEffect.restart();
                        units[i].state = 1;
                    }
                }
            }
        }
    }

    /**
     * Returns the first visitor slot that is not active, or null if all 296 are active. The slot
     * isn't claimed here, so two calls with no state change between them return the same unit.
     */
    public final Human findFreeUnit() {
        Human result = null;
        int i = 4;

        while (i < 300) {
            if (units[i].state == 1) {
                i++;
            } else {
                result = units[i];
                break;
            }
        }

        return result != null ? result : result;
    }

    /**
     * The queue argument is the reserved slot index 0-3, and it is used directly as an index into
     * both hiredStaff and units.
     */
    public final void assignUnit(int queue, Facility facility) {
        // Setting hiredStaff before the path attempt means update keeps retrying this slot every
        // 100 ticks if no path is found now.
        state.hiredStaff[queue] = facility.id;
        units[queue].spawn();
        // The unit refers to the object in level.guestSlots[0] itself. The state change below is
        // therefore made on that shared object.
        units[queue].characterData = level.guestSlots[0];
        units[queue].skinIndex = facility.id;
        // State 2 makes the unit fixed. tryAction skips its random diversions, and chooseCandidate
        // limits its rows to the spawnTable range for its humanId.
        units[queue].characterData.state = 2;

        if (tryAction(units[queue], 0)) {
            GameMap.getInstance().cells[units[queue].tilePos[1]][units[queue].tilePos[0]].secondaryEffect.restart();
            units[queue].state = 1;
        }
    }

    /**
     * Staff slots 0-3 are not counted.
     */
    public final int countActiveUnits() {
        int result = 0;

        for (int i = 4; i < 300; i++) {
            if (units[i].state == 1) {
                result++;
            }
        }

        return result;
    }

    /**
     * Returns true only when findMatchingPath gives a non-null path. In that case history,
     * homeTile, homeTargetId, visitedMask and the queued moves are updated to match type. Type 0
     * and type 3 search every row. Type 1 searches near the unit's row. Type 2 searches row 5 for
     * cells whose target has rentRate 5. Type 3 searches like type 0 but is then finished as type
     * 1.
     */
    public final boolean tryAction(Human h, int type) {
        int countnum = 0;
        boolean result = false;

        // The loop repeats only through the continue statements, and each of those switches to
        // type 2. Type 2 always leaves by break or return, so there are at most two passes.
        while (true) {
            if (type == 0) {
                countnum = chooseCandidate(type, h);
                if (countnum == 0) {
                    return result;
                }

                h.history = findMatchingPath(h.tilePos[0], h.tilePos[1], buffer, countnum, h);
                break;
            }

            if (type != 1) {
                if (type == 2) {
                    countnum = chooseCandidate(type, h);
                    if (countnum == 0) {
                        return result;
                    }

                    h.history = findMatchingPath(h.tilePos[0], h.tilePos[1], buffer, countnum, h);
                } else if (type == 3) {
                    countnum = chooseCandidate(type, h);
                    if (countnum == 0) {
                        return result;
                    }

                    h.history = findMatchingPath(h.tilePos[0], h.tilePos[1], buffer, countnum, h);
                    type = 1;
                }
                break;
            }

            // 非固定客人按概率决定是继续移动还是改为前往第 5 行
            if (h.characterData.state != 2) {
                // On row 5, a roll of 15 or more (85 of 100) switches the unit to type 2.
                if (h.tilePos[1] == 5) {
                    int rnum = MathUtil.randomBelow(100);
                    if (rnum >= 15) {
                        type = 2;
                        continue;
                    }
                } else {
                    BattleGridCell av = GameMap.getInstance().cells[h.tilePos[1]][h.tilePos[0]];
                    // If the target under the unit has category 5, the roll is skipped and the
                    // unit keeps type 1.
                    if (av.target == null || av.target.category != 5) {
                        // reputation/20 < 2 means reputation below 40 when the value is
                        // non-negative, and that costs 10 points. For example, characterData.state
                        // 0 with reputation 30 keeps visiting on rolls under 75 - 10 = 65.
                        int reputationBonus = state.reputation / 20 < 2 ? -10 : 0;
                        int r = MathUtil.randomBelow(100);
                        if (r >= successRates[h.characterData.state] + reputationBonus) {
                            type = 2;
                            continue;
                        }
                    }
                }
            }

            // The type-1 search. An empty result sends a non-fixed unit to type 2, while a state-2
            // unit gives up and returns false.
            countnum = chooseCandidate(type, h);
            if (countnum == 0) {
                if (h.characterData.state != 2) {
                    type = 2;
                    continue;
                } else {
                    return result;
                }
            }

            h.history = findMatchingPath(h.tilePos[0], h.tilePos[1], buffer, countnum, h);
            break;
        }

        // The first path entry is read as an int[] of x then y and becomes homeTile. Cells are
        // indexed [y][x] everywhere below.
        if (h.history != null) {
            BattleGridCell com;
            BattleGridCell cell;
            if (type == 0) {
                h.queueTurn(h.tilePos[0], h.tilePos[1]);
                h.queueFollowPath(h.tilePos[0], h.tilePos[1]);
                int[] m = (int[]) h.history.elementAt(0);
                h.homeTile[0] = m[0];
                h.homeTile[1] = m[1];
            } else if (type == 1) {
                h.queueFollowPath(h.tilePos[0], h.tilePos[1]);
                int[] m = (int[]) h.history.elementAt(0);
                h.homeTile[0] = m[0];
                h.homeTile[1] = m[1];
                if (GameState.phase == 1) {
                    h.statusFlags = BitFlags.set(h.statusFlags, 1);
                }

                h.statusFlags = BitFlags.set(h.statusFlags, 2);
            } else if (type == 2) {
                h.queueFollowPath(h.tilePos[0], h.tilePos[1]);
                int[] m = (int[]) h.history.elementAt(0);
                h.homeTile[0] = m[0];
                h.homeTile[1] = m[1];
                h.queueMoveTo(m[0], m[1]);
                h.statusFlags = BitFlags.set(h.statusFlags, 1);
                h.statusFlags = BitFlags.clear(h.statusFlags, 2);
            }

            h.homeTargetId = GameMap.getInstance().cells[h.homeTile[1]][h.homeTile[0]].target.id;
            // Moving to another row clears visitedMask, so the mask only records visits on the
            // current row.
            if (h.homeTile[1] != h.tilePos[1]) {
                h.visitedMask = 0;
            }

            // The home cell's targetX[0] and targetY[0] point to its anchor cell. The bit for that
            // anchor's row field is added to visitedMask.
            com = GameMap.getInstance().cells[h.homeTile[1]][h.homeTile[0]];
            cell = GameMap.getInstance().cells[com.targetY[0]][com.targetX[0]];
            h.visitedMask = BitFlags.set(h.visitedMask, 1 << cell.row);
            result = true;
        }

        return result;
    }

    /**
     * Returns how many cells were placed in buffer, or 0 when none match. A cell is a candidate
     * only when targetX[0] and targetY[0] point back to the cell itself, so a target that covers
     * several cells is listed once. For type 1, the rows scanned run between the unit's row and
     * row 5, inclusive. A unit on row 8 scans rows 5-8, and one on row 2 scans rows 2-5.
     */
    private int chooseCandidate(int type, Human h) {
        int countnum = 0;
        BattleGridCell[][] cells;
        if (candidates.size() > 0) {
            candidates.removeAllElements();
        }

        int i;
        int j;
        BattleGridCell cell;
        int tx;
        int ty;
        cells = GameMap.getInstance().cells;
        if (type == 0 || type == 3) {
            int row = 0;
            i = 19;
            if (h.characterData.state == 2) {
                row = spawnTable[h.humanId][0];
                i = spawnTable[h.humanId][1];
            }

            for (; row <= i; ++row) {
                for (j = 0; j < 30; ++j) {
                    cell = cells[row][j];
                    if (cell.hasTarget && cell.muted && cell.target != null && cell.target.rentRate == 0 && cell.blocked
                            && cell.delayTicks <= 0) {
                        tx = cell.targetX[0];
                        ty = cell.targetY[0];
                        if (tx == j && ty == row) {
                            candidates.addElement(cell);
                        }
                    }
                }
            }

            if (type == 3) {
                type = 1;
            }
        } else if (type == 1) {
            // A state-2 unit scans its spawnTable range no matter which row it is on.
            i = 5;
            j = 5;
            if (h.characterData.state == 2) {
                i = spawnTable[h.humanId][0];
                j = spawnTable[h.humanId][1];
            } else if (h.tilePos[1] >= 5) {
                j = h.tilePos[1];
            } else {
                i = h.tilePos[1];
            }

            for (; i <= j; ++i) {
                for (int x = 0; x < 30; ++x) {
                    cell = cells[i][x];
                    if (cell.hasTarget && cell.muted && cell.target != null && cell.target.rentRate == 0 && cell.blocked
                            && cell.delayTicks <= 0) {
                        tx = cell.targetX[0];
                        ty = cell.targetY[0];
                        if (tx == x && ty == i) {
                            // On the unit's own row, an anchor whose x bit is already set in
                            // visitedMask is skipped. Anchors on other rows are always kept.
                            if (h.tilePos[1] != i || !BitFlags.has(h.visitedMask, 1 << tx)) {
                                candidates.addElement(cell);
                            }
                        }
                    }
                }
            }
        } else if (type == 2) {
            // Type 2 checks only the anchor and the target's rentRate. It does not check
            // hasTarget, muted, blocked or delayTicks.
            for (int x = 0; x < 30; ++x) {
                cell = cells[5][x];
                if (cell.target != null && cell.target.rentRate == 5) {
                    tx = cell.targetX[0];
                    ty = cell.targetY[0];
                    if (tx == x && ty == 5) {
                        candidates.addElement(cell);
                    }
                }
            }
        }

        // When a state-2 unit finds nothing, visitedMask is cleared so its next search may revisit
        // cells on its row.
        if (candidates.size() == 0) {
            if (h.characterData.state == 2) {
                h.visitedMask = 0;
            }
        } else if (type != 2) {
            if (priority.size() > 0) {
                priority.removeAllElements();
            }

            // Only the first candidate whose holder has refreshTimer > 0 joins priority, because
            // of the break. That single target is then chosen outright with a groupChance percent
            // chance.
            for (int k = 0; k < candidates.size(); ++k) {
                cell = (BattleGridCell) candidates.elementAt(k);
                if (cell.holder != null && cell.holder.refreshTimer > 0) {
                    priority.addElement(cell);
                    break;
                }
            }

            if (priority.size() > 0 && MathUtil.randomBelow(100) < groupChance) {
                countnum = pickBestTarget(priority, type, h);
            } else {
                countnum = pickBestTarget(candidates, type, h);
            }
        } else {
            // The first copy only sizes buffer and clears the unused tail. The loop below then
            // overwrites each position with a random remaining candidate, so buffer ends up as a
            // random ordering and candidates ends up empty.
            int size = candidates.size();
            if (buffer.length < size) {
                buffer = new BattleGridCell[size];
            }

            for (int k = 0; k < size; ++k) {
                buffer[k] = (BattleGridCell) candidates.elementAt(k);
            }

            for (int k = size; k < buffer.length; ++k) {
                buffer[k] = null;
            }

            countnum = size;

            // 随机打乱候选顺序
            for (int k = 0; k < size; ++k) {
                if (candidates.size() <= 0) {
                    break;
                }

                int pick = MathUtil.randomBelow(candidates.size());
                buffer[k] = (BattleGridCell) candidates.elementAt(pick);
                candidates.removeElementAt(pick);
            }
        }

        return countnum;
    }

    /**
     * Copies vec into buffer and gives each cell a score. It stores a random draw below that
     * score, negated, in level, then sorts ascending so the highest draws come first. vec is
     * emptied, and the return value is the number of cells.
     */
    private int pickBestTarget(Vector vec, int mode, Human p) {
        int numSuitable = vec.size();
        if (buffer.length < numSuitable) {
            buffer = new BattleGridCell[numSuitable];
        }

        for (int i = 0; i < numSuitable; ++i) {
            buffer[i] = (BattleGridCell) vec.elementAt(i);
        }

        for (int i = numSuitable; i < buffer.length; ++i) {
            buffer[i] = null;
        }

        // The unit's y. In this method a cell's col field is compared against it as the cell's
        // row.
        int sign = p.tilePos[1];

        for (int i = 0; i < numSuitable; ++i) {
            BattleGridCell prs = buffer[i];
            int resourceValue = MathUtil.scaleToPercent(prs.holder.getReputation());
            // Type 1 lowers scores by row distance. One row away keeps 75%, two rows keep 40%, and
            // more keep 20%. For example, a base of 80 two rows away becomes 80*40/100 = 32.
            if (mode == 1) {
                if (prs.col != sign) {
                    if (sign - prs.col == 1 || prs.col - sign == 1) {
                        resourceValue = resourceValue * 75 / 100;
                    } else if (sign - prs.col == 2 || prs.col - sign == 2) {
                        resourceValue = resourceValue * 40 / 100;
                    } else {
                        resourceValue = resourceValue * 20 / 100;
                    }
                }
            }

            // Every entry of ids that equals the target's id multiplies the score by 5. So two
            // matching entries give a factor of 25.
            for (int j = 0; j < p.characterData.ids.length; ++j) {
                if (prs.target == null || p.characterData.ids[j] == prs.target.id) {
                    resourceValue *= 5;
                }
            }

            for (int j = 0; j < p.characterData.rewards.length; ++j) {
                if (prs.target.category == p.characterData.rewards[j]) {
                    resourceValue = (int) ((float) resourceValue * multipliers[j]);
                }
            }

            // A score of zero or less skips the random draw and is only negated.
            prs.level = resourceValue;
            if (prs.level > 0) {
                prs.level = MathUtil.randomBelow(prs.level);
            }

            prs.level *= -1;
        }

        sortTiles(buffer, 0, numSuitable - 1);
        vec.removeAllElements();

        return numSuitable;
    }

    // 按 level 升序的快速排序
    private void sortTiles(BattleGridCell[] ary, int left, int right) {
        // The loop recurses into the lower part and continues with the upper part (left = pivotk).
        // An empty range with right = -1 ends at once because i already starts past right.
        int pivotk;
        for (; left != right; left = pivotk) {
            int i;
            // Finds the first element that differs from ary[left]. If none differs, the range is
            // sorted. The pivot is the larger of the two differing values.
            for (i = left + 1; i <= right && ary[left].level == ary[i].level; ++i) {
            }

            if (i > right) {
                i = -1;
            } else if (ary[left].level >= ary[i].level) {
                i = left;
            }

            if (i == -1) {
                break;
            }

            int pivot = ary[i].level;
            int l = right;

            // Moves values below the pivot to the front. Since the pivot is larger than at least
            // one value, both parts are non-empty and every pass makes progress.
            for (pivotk = left; pivotk <= l; ++pivotk, --l) {
                for (; pivotk <= right && ary[pivotk].level < pivot; ++pivotk) {
                }

                for (; l >= left && ary[l].level >= pivot; --l) {
                }

                if (pivotk > l) {
                    break;
                }

                BattleGridCell temp = ary[pivotk];
                ary[pivotk] = ary[l];
                ary[l] = temp;
            }

            sortTiles(ary, left, pivotk - 1);
        }
    }

    /**
     * Tries destinations in buffer order and returns the first reachable path, or null. The start
     * and end nodes are linked into the shared node list only for each search and removed
     * afterwards. Edge costs use only the x coordinate. sameRowPicks counts consecutive picks on the
     * unit's current row and resets on a row change.
     */
    private static Vector findMatchingPath(int x, int y, BattleGridCell[] cells, int countnum, Human human) {
        Vector lastPath = null;
        Vector nodeList = GridManager.getInstance().nodeList;
        // neighbors are the existing graph nodes on the start's run of hasTarget cells. When there
        // are none, only destinations on row y can be tried, each through a single direct edge.
        Vector neighbors = collectRow(x, y);
        PathNode startNode;
        if (neighbors.size() == 0) {
            startNode = new PathNode(x, y);

            for (int j = 0; j < countnum; ++j) {
                BattleGridCell cell = cells[j];
                // A cell's col field is compared with y here, and the cell's row field is used as
                // the x of the new PathNode.
                if (cell.col == y) {
                    PathNode endNode = new PathNode(cell.row, cell.col);
                    endNode.neighbors.addElement(startNode);
                    endNode.edgeCosts.addElement(new Integer(GameMap.distance(endNode.position[0], startNode.position[0])));
                    startNode.neighbors.addElement(endNode);
                    startNode.edgeCosts.addElement(new Integer(GameMap.distance(endNode.position[0], startNode.position[0])));
                    nodeList.addElement(startNode);
                    nodeList.addElement(endNode);
                    lastPath = GridManager.getInstance().findPath(startNode, endNode);
                    // The start node is new for this call. So only its entry in nodeList has to be
                    // undone here, and no shared node keeps a link to it.
                    nodeList.removeElement(startNode);
                    nodeList.removeElement(endNode);
                    if (lastPath != null) {
                        if (human.tilePos[1] == cell.col) {
                            ++human.sameRowPicks;
                        } else {
                            human.sameRowPicks = 0;
                        }
                        return lastPath;
                    }
                }
            }
        } else {
            startNode = new PathNode(x, y);

            int j;
            // The start node is linked both ways to every neighbor. Those back-links in shared
            // nodes must be removed before any return, which happens on success and in the final
            // loop after the search.
            for (j = 0; j < neighbors.size(); ++j) {
                PathNode endNode = (PathNode) neighbors.elementAt(j);
                startNode.neighbors.addElement(endNode);
                startNode.edgeCosts.addElement(new Integer(GameMap.distance(startNode.position[0], endNode.position[0])));
                endNode.neighbors.addElement(startNode);
                endNode.edgeCosts.addElement(new Integer(GameMap.distance(startNode.position[0], endNode.position[0])));
            }

            for (j = 0; j < countnum; ++j) {
                BattleGridCell cell = cells[j];
                // A destination reachable along the start row is joined to the start directly. Any
                // other destination needs graph nodes on its own row, and it is skipped when it
                // has none.
                if (sameRowAligned(x, y, cell.row, cell.col)) {
                    PathNode endNode = new PathNode(cell.row, cell.col);
                    endNode.neighbors.addElement(startNode);
                    endNode.edgeCosts.addElement(new Integer(GameMap.distance(endNode.position[0], startNode.position[0])));
                    startNode.neighbors.addElement(endNode);
                    startNode.edgeCosts.addElement(new Integer(GameMap.distance(endNode.position[0], startNode.position[0])));
                    nodeList.addElement(startNode);
                    nodeList.addElement(endNode);
                    lastPath = GridManager.getInstance().findPath(startNode, endNode);
                    nodeList.removeElement(startNode);
                    nodeList.removeElement(endNode);
                    if (lastPath != null) {
                        for (int k = 0; k < neighbors.size(); ++k) {
                            PathNode node = (PathNode) neighbors.elementAt(k);
                            int index = node.neighbors.indexOf(startNode);
                            if (index != -1) {
                                node.neighbors.removeElementAt(index);
                                node.edgeCosts.removeElementAt(index);
                            }
                        }

                        if (human.tilePos[1] == cell.col) {
                            ++human.sameRowPicks;
                        } else {
                            human.sameRowPicks = 0;
                        }

                        return lastPath;
                    }
                } else {
                    Vector endNeighbors = collectRow(cell.row, cell.col);
                    if (endNeighbors.size() != 0) {
                        PathNode endNode = new PathNode(cell.row, cell.col);

                        int k;
                        for (k = 0; k < endNeighbors.size(); ++k) {
                            PathNode node = (PathNode) endNeighbors.elementAt(k);
                            endNode.neighbors.addElement(node);
                            endNode.edgeCosts.addElement(new Integer(GameMap.distance(endNode.position[0], node.position[0])));
                            node.neighbors.addElement(endNode);
                            node.edgeCosts.addElement(new Integer(GameMap.distance(endNode.position[0], node.position[0])));
                        }

                        nodeList.addElement(startNode);
                        nodeList.addElement(endNode);
                        lastPath = GridManager.getInstance().findPath(startNode, endNode);
                        // The start node's links are removed only on success. On failure the loop
                        // goes on to the next destination and reuses them.
                        if (lastPath != null) {
                            for (k = 0; k < neighbors.size(); ++k) {
                                PathNode node = (PathNode) neighbors.elementAt(k);
                                int index = node.neighbors.indexOf(startNode);
                                if (index != -1) {
                                    node.neighbors.removeElementAt(index);
                                    node.edgeCosts.removeElementAt(index);
                                }
                            }
                        }

                        // The end node's links are removed whether or not a path was found,
                        // because each destination gets its own end node.
                        for (k = 0; k < endNeighbors.size(); ++k) {
                            PathNode node = (PathNode) endNeighbors.elementAt(k);
                            int index = node.neighbors.indexOf(endNode);
                            if (index != -1) {
                                node.neighbors.removeElementAt(index);
                                node.edgeCosts.removeElementAt(index);
                            }
                        }

                        nodeList.removeElement(startNode);
                        nodeList.removeElement(endNode);
                        if (lastPath != null) {
                            if (human.tilePos[1] == cell.col) {
                                ++human.sameRowPicks;
                            } else {
                                human.sameRowPicks = 0;
                            }
                            return lastPath;
                        }
                    }
                }
            }

            // No destination was reached: the start node's links leave the shared nodes too.
            for (j = 0; j < neighbors.size(); ++j) {
                PathNode node = (PathNode) neighbors.elementAt(j);
                int index = node.neighbors.indexOf(startNode);
                if (index != -1) {
                    node.neighbors.removeElementAt(index);
                    node.edgeCosts.removeElementAt(index);
                }
            }
        }

        return lastPath;
    }

    /**
     * Returns true only when both points share a y and one of three things holds: y is 5, x is the
     * same, or every cell from the one after ax up to bx inclusive has hasTarget. For example, ax
     * 3 and bx 6 checks cells 4, 5 and 6.
     */
    private static boolean sameRowAligned(int ax, int ay, int bx, int by) {
        boolean succ = false;
        if (ay == by) {
            if (ay == 5) {
                succ = true;
            } else if (ax == bx) {
                succ = true;
            } else {
                int direction = ax > bx ? -1 : 1;
                BattleGridCell[][] cells = GameMap.getInstance().cells;

                int x;
                for (x = ax + direction; true; x += direction) {
                    if (x < 0 || x > 29) {
                        return false;
                    }

                    BattleGridCell cell = cells[ay][x];
                    if (!cell.hasTarget) {
                        return false;
                    }

                    if (x == bx) {
                        break;
                    }
                }

                succ = true;
            }
        }

        return succ;
    }

    /**
     * Returns the path nodes on the run of consecutive hasTarget cells around x on row y. Row 5
     * uses the elevator span instead. An out-of-range x is clamped to 0-29. Only renderers with a
     * non-zero flags count as nodes.
     */
    private static Vector collectRow(int x, int y) {
        // The two walks step by directions[2][0] to set left and by directions[3][0] to set right.
        // Each stops at the grid edge or at the first cell without hasTarget, and the start cell
        // itself is not checked.
        if (x > 29) {
            x = 29;
        } else if (x < 0) {
            x = 0;
        }

        Vector result = new Vector();
        BattleGridCell[][] cells = GameMap.getInstance().cells;
        int i = x;

        int left = x;
        while (true) {
            i += MathUtil.directions[2][0];
            if (i < 0 || i > 29) {
                break;
            }

            if (!cells[y][i].hasTarget) {
                break;
            }

            left = i;
        }

        i = x;

        int right = x;
        while (true) {
            i += MathUtil.directions[3][0];
            if (i < 0 || i > 29) {
                break;
            }

            if (!cells[y][i].hasTarget) {
                break;
            }

            right = i;
        }

        // For row 5 the results of both walks are replaced by entries 2 and 3 of the elevator
        // span.
        if (y == 5) {
            GameMap.getInstance();
            int[] range = GameMap.getElevatorSpan();
            left = range[2];
            right = range[3];
        }

        for (i = left; i <= right; ++i) {
            if (cells[y][i].renderer.flags != 0) {
                result.addElement(cells[y][i].renderer);
            }
        }

        return result;
    }

    /**
     * Unlike the type-2 search, this scans all 20 rows and adds every marked cell of a target, not
     * only its anchor.
     */
    public static Vector collectMarkedCells() {
        Vector result = new Vector();
        BattleGridCell[][] cells = GameMap.getInstance().cells;
        for (int row = 0; row < 20; row++) {
            for (int col = 0; col < 30; col++) {
                if (cells[row][col].hasTarget && cells[row][col].target != null && cells[row][col].target.rentRate == 5) {
                    result.addElement(cells[row][col]);
                }
            }
        }
        return result;
    }

    /**
     * The unit is activated and counted only when a type-0 path is found. The popup and the single
     * unit of money are given only in phase 1 and only to units whose state is not 2.
     */
    private void tryStartMove(Human h) {
        if (h != null && tryAction(h, 0)) {
            GameMap.getInstance().cells[h.tilePos[1]][h.tilePos[0]].secondaryEffect.restart();
            h.state = 1;
            ++h.characterData.extra;
            h.characterData.active = true;
            h.skinIndex = -1;
            GameState stats = GameState.getInstance();
            ++stats.weekCounter;
            stats.countVisit();
            ++stats.monthValues[level.gameData.ints[2]];
            if (GameState.phase == 1 && h.characterData.state != 2) {
                stats.addMoney(1);
                h.showPopup(1);
            }
        }
    }

    /**
     * Places up to maxSpawnPerTurn units from areas[0] at the cell right of (x, y), raises them to
     * z 108 and hides them. Each one is started with a type-3 search. The random x offset lies in
     * stepX/2 plus or minus stepX*waveSizeA/100, so it is centered half a step to the side. The
     * delay grows with i from 1 toward spawnDelayC.
     */
    public final void spawnFromLeft(int x, int y) {
        ApartArea area = level.areas[0];
        int countnum = area.countAvailable();
        if (countnum > maxSpawnPerTurn) {
            countnum = maxSpawnPerTurn;
        }
        final int resourceId = BattleManager.waveSizeA;

        for (int i = 0; i < countnum; ++i) {
            Human h = area.pickCustomer();
            if (h == null) {
                break;
            }

            h.position.copyFrom(GameMap.getInstance().cellToPos(x + 1, y, motionB));
            h.position.z = 108.0F;
            h.position.x += MathUtil.interpolateClamped(MathUtil.randomBelow(101), 0.0F, 100.0F, MapCameraController.stepX / 2.0F - MapCameraController.stepX * resourceId / 100.0F, MapCameraController.stepX / 2.0F + MapCameraController.stepX * resourceId / 100.0F, true);
            h.tilePos = GameMap.getInstance().posToCell(h.position, h.tilePos);
            int delay = MathUtil.interpolateClampedInt(i, 0, countnum, 1, BattleManager.spawnDelayC, true);
            h.queueDelay(delay);
            h.visible = false;
            // A unit whose search fails was still taken from the area but stays inactive. Unlike
            // tryStartMove, success here gives no money or popup.
            if (tryAction(h, 3)) {
                h.state = 1;
                ++h.characterData.extra;
                h.characterData.active = true;
                h.skinIndex = -1;
                GameState stats = GameState.getInstance();
                ++stats.weekCounter;
                stats.countVisit();
                ++stats.monthValues[level.gameData.ints[2]];
            }
        }
    }

    /**
     * Does the same as spawnFromLeft with areas[2], the maxCombat cap, the cell left of the given
     * one, an offset centered on it with width fieldSpacing, and spawnDelayB for the delays.
     */
    public final void spawnFromBottom(int b_col, int b_row) {
        ApartArea area = level.areas[2];
        int countnum = area.countAvailable();
        if (countnum > maxCombat) {
            countnum = maxCombat;
        }

        final int k = BattleManager.fieldSpacing;

        for (int i = 0; i < countnum; ++i) {
            Human h = area.pickCustomer();
            if (h == null) {
                break;
            }

            h.position.copyFrom(GameMap.getInstance().cellToPos(b_col - 1, b_row, motionA));
            h.position.z = 108.0F;
            h.position.x += MathUtil.interpolateClamped(MathUtil.randomBelow(101), 0.0F, 100.0F, -MapCameraController.stepX * k / 100.0F, MapCameraController.stepX * k / 100.0F, true);
            h.tilePos = GameMap.getInstance().posToCell(h.position, h.tilePos);
            int delay = MathUtil.interpolateClampedInt(i, 0, countnum, 1, BattleManager.spawnDelayB, true);
            h.queueDelay(delay);
            h.visible = false;
            if (tryAction(h, 3)) {
                h.state = 1;
                ++h.characterData.extra;
                h.characterData.active = true;
                h.skinIndex = -1;
                GameState stats = GameState.getInstance();
                ++stats.weekCounter;
                stats.countVisit();
                ++stats.monthValues[level.gameData.ints[2]];
            }
        }
    }

    /**
     * Does the same as spawnFromLeft with areas[3], the maxSpawnFromTop cap, the cell right of the
     * given one, an offset centered on it with width waveSizeC, and spawnDelayD for the delays.
     */
    public final void spawnFromTop(int b_col, int b_row) {
        ApartArea area = level.areas[3];
        int countnum = area.countAvailable();
        if (countnum > maxSpawnFromTop) {
            countnum = maxSpawnFromTop;
        }

        final int k = BattleManager.waveSizeC;

        for (int i = 0; i < countnum; ++i) {
            Human h = area.pickCustomer();
            if (h == null) {
                break;
            }

            h.position.copyFrom(GameMap.getInstance().cellToPos(b_col + 1, b_row, motionC));
            h.position.z = 108.0F;
            h.position.x += MathUtil.interpolateClamped(MathUtil.randomBelow(101), 0.0F, 100.0F, -MapCameraController.stepX * k / 100.0F, MapCameraController.stepX * k / 100.0F, true);
            h.tilePos = GameMap.getInstance().posToCell(h.position, h.tilePos);
            int delay = MathUtil.interpolateClampedInt(i, 0, countnum, 1, BattleManager.spawnDelayD, true);
            h.queueDelay(delay);
            h.visible = false;
            if (tryAction(h, 3)) {
                h.state = 1;
                ++h.characterData.extra;
                h.characterData.active = true;
                h.skinIndex = -1;
                GameState stats = GameState.getInstance();
                ++stats.weekCounter;
                stats.countVisit();
                ++stats.monthValues[level.gameData.ints[2]];
            }
        }
    }

    /**
     * Writes the state of every slot. Only active slots and staff slots 0-3 also write their body,
     * so load must use exactly the same condition or later slots will be read at the wrong
     * positions.
     */
    public final void save(OutputStream writer) throws IOException {
        for (int i = 0; i < 300; ++i) {
            StreamUtil.writeInt(writer, units[i].state);
            if (units[i].state == 1 || i < 4) {
                units[i].save(writer);
            }
        }
    }

    /**
     * Reads the state first because that value decides whether a body follows, matching save.
     */
    public final void load(InputStream reader) throws IOException {
        for (int i = 0; i < 300; ++i) {
            units[i].state = StreamUtil.readInt(reader);
            if (units[i].state == 1 || i < 4) {
                units[i].load(reader);
            }
        }
    }

    /**
     * Only active units are asked to queue draw commands.
     */
    public final void tickUnits() {
        for (int i = 0; i < 300; ++i) {
            if (units[i].state == 1) {
                units[i].queueDrawCommands();
            }
        }
    }

    public final void renderUnits() {
        for (int i = 0; i < 300; ++i) {
            if (units[i].state == 1) {
                units[i].updateLabelScreen();
            }
        }
    }

    /**
     * Draws entries in their current queue order, so sortQueue has to run first for distance
     * order. Setting queueSize to 0 empties the queue for the next frame.
     */
    public final void render(Canvas canvas) {
        for (int i = 0; i < queueSize; ++i) {
            int u = queue[i][0];
            units[u].draw(canvas);
        }

        queueSize = 0;
    }

    public final void enqueueAction(int i, int distance) {
        // Entries past 300 are dropped without notice.
        if (queueSize < 300) {
            queue[queueSize][0] = i;
            queue[queueSize][1] = distance;
            ++queueSize;
        }
    }

    /**
     * Exchange sort by ascending distance. After pass i, position i holds the smallest remaining
     * distance, so {30, 10, 20} becomes {10, 20, 30}. Equal distances may change order. The pair
     * contents are swapped through swapBuf while the row arrays stay in place.
     */
    public final void sortQueue() {
        for (int i = 0; i < queueSize; ++i) {
            for (int j = queueSize - 1; j > i; --j) {
                if (queue[i][1] > queue[j][1]) {
                    final int[] pj = queue[j];
                    final int[] pi = queue[i];
                    for (int k = 0; k < swapBuf.length; ++k) {
                        swapBuf[k] = pi[k];
                        pi[k] = pj[k];
                        pj[k] = swapBuf[k];
                    }
                }
            }
        }
    }
}
