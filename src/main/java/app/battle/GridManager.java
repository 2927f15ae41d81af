/*
 * Keeps a weighted graph over the 20 by 30 battle grid, using one PathNode per cell taken from
 * each cell's renderer, and finds shortest paths in it. sealColumn, unsealRange, connectCells and
 * finalizeNode change node flags and then call rebuildGraph. rebuildGraph clears every edge,
 * relinks flagged cells and refills nodeList with every node whose flags are nonzero. findPath
 * runs Dijkstra over that list through the single shared instance, so it sees the graph from the
 * most recent rebuild.
 */
package app.battle;

import app.AppData;
import game.BattleGridCell;
import game.Customer;
import java.util.Vector;
import ralrarex.android.util.BitFlags;

public final class GridManager
{

    public GridManager()
    {
        nodeList = new Vector();
    }

    /**
     * Creates the instance on first use; rebuildGraph and findPath both go through it, so they
     * share one nodeList.
     */
    public static GridManager getInstance()
    {
        if(instance == null)
            instance = new GridManager();
        return instance;
    }

    // Sets flag 2 on every vertical run of type-4 targets in the column, then rebuilds the graph.
    public static void sealColumn(int column)
    {
        BattleGridCell cells[][] = GameMap.getInstance().cells;
        int j = 0;
        do
        {
            // Skips to the first row from j whose cell holds a type-4 target.
            for(; j < 20 && (!cells[j][column].hasTarget || cells[j][column].target == null || cells[j][column].target.rentRate != 4); j++);
            if(j >= 20)
            {
                rebuildGraph();
                return;
            }
            int k;
            // k ends one past the run, at the first row that breaks it or at 20.
            for(k = j + 1; k < 20 && cells[k][column].hasTarget && cells[k][column].target != null && cells[k][column].target.rentRate == 4; k++);
            for(; j < k; j++)
                cells[j][column].renderer.flags = BitFlags.set(cells[j][column].renderer.flags, 2);

            // Row k is not type 4 or is past the grid, so skipping it misses no run.
            j = k + 1;
        } while(true);
    }

    /**
     * Covers rows fromRow to toRow inclusive; if fromRow is above toRow, nothing changes but the
     * graph is still rebuilt.
     */
    public static void unsealRange(int column, int fromRow, int toRow)
    {
        BattleGridCell cells[][] = GameMap.getInstance().cells;
        for(; fromRow <= toRow; fromRow++)
            cells[fromRow][column].renderer.flags = BitFlags.clear(cells[fromRow][column].renderer.flags, 2);

        rebuildGraph();
    }

    public static void connectCells(Customer customer, int column, int row, int orientation)
    {
        BattleGridCell cells[][] = GameMap.getInstance().cells;
        // Entry and exit flags come in pairs: 4 and 32 by default, 8 and 64 for rent rate 2 with a
        // count other than 1, and 16 and 128 for rent rate 3.
        int entryFlag = 4;
        int exitFlag = 32;
        if(customer.rentRate == 2)
        {
            if(customer.count != 1)
            {
                entryFlag = 8;
                exitFlag = 64;
            }
        } else
        if(customer.rentRate == 3)
        {
            entryFlag = 16;
            exitFlag = 128;
        }
        // Example: count 2 at column 5 gives entry column 5 and exit column 6 with orientation 0,
        // and the reverse with orientation 1.
        int fromColumn = column + orientation * (customer.count - 1);
        int toColumn = column + (1 - orientation) * (customer.count - 1);
        cells[row][fromColumn].renderer.flags = BitFlags.set(cells[row][fromColumn].renderer.flags, entryFlag);
        cells[row + 1][toColumn].renderer.flags = BitFlags.set(cells[row + 1][toColumn].renderer.flags, exitFlag);
        cells[row][fromColumn].renderer.orientation = orientation;
        // Each end records the other's column and row, so finalizeNode can reach the exit cell
        // from the entry node.
        cells[row][fromColumn].renderer.linkTo[0] = toColumn;
        cells[row][fromColumn].renderer.linkTo[1] = row + 1;
        cells[row + 1][toColumn].renderer.linkFrom[0] = fromColumn;
        cells[row + 1][toColumn].renderer.linkFrom[1] = row;
        rebuildGraph();
    }

    public static void finalizeNode(PathNode node)
    {
        // Clears all three entry flags on node and all three exit flags on its linked cell,
        // whichever pair connectCells set. Flag 2 stays, so a sealed node keeps its place in
        // nodeList.
        node.flags = BitFlags.clear(node.flags, 16);
        node.flags = BitFlags.clear(node.flags, 4);
        node.flags = BitFlags.clear(node.flags, 8);
        PathNode linked = GameMap.getInstance().cells[node.linkTo[1]][node.linkTo[0]].renderer;
        linked.flags = BitFlags.clear(linked.flags, 128);
        linked.flags = BitFlags.clear(linked.flags, 32);
        linked.flags = BitFlags.clear(linked.flags, 64);
        rebuildGraph();
    }

    // Dijkstra over nodeList until the target is settled; returns the number of iterations.
    private int computeDistances(PathNode target)
    {
        // Uses a linear scan for the minimum on each pass. Nodes still at Integer.MAX_VALUE are never
        // picked, so unreachable nodes end the loop.
        int i = 0;
        do
        {
            // i counts every pass including the one that stops, so a search whose start is listed
            // and is the target returns 1.
            i++;
            try
            {
                int best = Integer.MAX_VALUE;
                int bestIndex = -1;
                for(int l = 0; l < nodeList.size(); l++)
                {
                    PathNode candidate = (PathNode)nodeList.elementAt(l);
                    if(!candidate.visited && candidate.distance < best)
                    {
                        best = candidate.distance;
                        bestIndex = l;
                    }
                }

                PathNode current = null;
                if(bestIndex != -1)
                    current = (PathNode)nodeList.elementAt(bestIndex);
                if(current == null)
                    break;
                current.visited = true;
                if(current.equals(target))
                    break;
                for(int n = 0; n < current.neighbors.size(); n++)
                {
                    PathNode neighbor = (PathNode)current.neighbors.elementAt(n);
                    int base = current.distance;
                    // Cost n belongs to neighbor n because rebuildGraph always appends a neighbor
                    // and its cost together.
                    int total = base + ((Integer)current.edgeCosts.elementAt(n)).intValue();
                    // The strict test keeps the first predecessor found when two routes tie.
                    if(total < neighbor.distance)
                    {
                        neighbor.distance = total;
                        neighbor.previous = current;
                    }
                }

            }
            catch(Exception exception)
            {
                // Any exception stops the search, leaving the distances reached so far.
                exception.printStackTrace();
                break;
            }
        } while(true);
        return i;
    }

    public static void rebuildGraph()
    {
        BattleGridCell cells[][] = GameMap.getInstance().cells;
        int cost = 0;
        int linkColumn = 0;
        int linkRow = 0;
        // Everything is cleared first, so calling this repeatedly never duplicates edges.
        getInstance().nodeList.removeAllElements();
        for(int row = 0; row < 20; row++)
        {
            for(int col = 0; col < 30; col++)
            {
                cells[row][col].renderer.neighbors.removeAllElements();
                cells[row][col].renderer.edgeCosts.removeAllElements();
            }

        }

        for(int row = 0; row < 20; row++)
        {
            for(int col = 0; col < 30; col++)
            {
                int flags = cells[row][col].renderer.flags;
                if(flags != 0)
                {
                    // Link to the next flagged cell to the right in the same row.
                    int next = col + 1;
                    // The scan stops at the first cell without a target, so a gap cuts the row.
                    // Flagged cells two apart get cost stepCost * 2 = 20.
                    while(next < 30 && cells[row][next].hasTarget) 
                    {
                        if(cells[row][next].renderer.flags == 0)
                        {
                            next++;
                            continue;
                        }
                        cells[row][col].renderer.neighbors.addElement(cells[row][next].renderer);
                        cells[row][next].renderer.neighbors.addElement(cells[row][col].renderer);
                        cost = stepCost * (next - col);
                        cells[row][col].renderer.edgeCosts.addElement(new Integer(cost));
                        cells[row][next].renderer.edgeCosts.addElement(new Integer(cost));
                        // Only the nearest flagged cell is linked; the mirror edge added here
                        // gives that cell its link to the left.
                        break;
                    }
                    // Link to the cell one row above.
                    if(BitFlags.has(flags, 4) || BitFlags.has(flags, 8) || BitFlags.has(flags, 16))
                    {
                        // Flag 4 is tested first and 16 last, so a cell with several entry flags
                        // links only once, by the first match.
                        if(BitFlags.has(flags, 4))
                        {
                            cost = jumpCost;
                            linkRow = row + 1;
                            linkColumn = col;
                        } else
                        if(BitFlags.has(flags, 8))
                        {
                            linkRow = row + 1;
                            // Orientation 0 links to the right-hand cell above, and orientation 1
                            // links to the left-hand one.
                            linkColumn = col + (1 - cells[row][col].renderer.orientation * 2);
                            cost = bridgeCost;
                        } else
                        if(BitFlags.has(flags, 16))
                        {
                            linkRow = row + 1;
                            linkColumn = col + (1 - cells[row][col].renderer.orientation * 2);
                            cost = dropCost;
                        }
                        // The vertical edge is added in both directions with the same cost.
                        cells[row][col].renderer.neighbors.addElement(cells[linkRow][linkColumn].renderer);
                        cells[linkRow][linkColumn].renderer.neighbors.addElement(cells[row][col].renderer);
                        cells[row][col].renderer.edgeCosts.addElement(new Integer(cost));
                        cells[linkRow][linkColumn].renderer.edgeCosts.addElement(new Integer(cost));
                    }
                }
            }

        }

        // Chain vertical runs of type-4 targets in both directions.
        for(int col = 0; col < 30; col++)
        {
            int row = 0;
            while(row < 20) 
                if(cells[row][col].hasTarget && cells[row][col].target != null && cells[row][col].target.rentRate == 4)
                {
                    int end = row + 1;
                    while(end < 20 && cells[end][col].hasTarget && cells[end][col].target != null && cells[end][col].target.rentRate == 4) 
                        end++;
                    // Within a run covering rows row to end - 1, each cell links to row r + 1 here
                    // and to row r - 1 in the loop below, every edge costing turnCost.
                    for(int r = row; r < end - 1; r++)
                    {
                        cells[r][col].renderer.neighbors.addElement(cells[r + 1][col].renderer);
                        cells[r][col].renderer.edgeCosts.addElement(new Integer(turnCost));
                    }

                    for(int r = end - 1; r >= row + 1; r--)
                    {
                        cells[r][col].renderer.neighbors.addElement(cells[r - 1][col].renderer);
                        cells[r][col].renderer.edgeCosts.addElement(new Integer(turnCost));
                    }

                    // Row end is not type 4 or is 20, so skipping it misses no run.
                    row = end + 1;
                } else
                {
                    row++;
                }
        }

        Vector vector = getInstance().nodeList;
        // Only cells with nonzero flags can be picked by computeDistances, though unflagged cells
        // may still appear as neighbors of listed ones.
        for(int row = 0; row < 20; row++)
        {
            for(int col = 0; col < 30; col++)
                if(cells[row][col].renderer.flags != 0)
                    vector.addElement(cells[row][col].renderer);

        }

    }

    /**
     * Resets only the listed nodes, and only their distance and visited fields.
     */
    private void resetNodeDistances()
    {
        for(int i = 0; i < nodeList.size(); i++)
        {
            PathNode node = (PathNode)nodeList.elementAt(i);
            node.distance = Integer.MAX_VALUE;
            node.visited = false;
        }

    }

    // Returns the path from goal back to start as {x, y, flags} entries, or null if unreachable.
    public final Vector findPath(PathNode start, PathNode goal)
    {
        // Every call bumps pathSearchCount and records the iteration count and the elapsed
        // milliseconds in AppData.
        AppData.pathSearchCount++;
        Vector vector = new Vector();
        try
        {
            resetNodeDistances();
            // The start seeds the search only if it is in nodeList, that is, if its flags are
            // nonzero; otherwise no node is ever relaxed from it.
            start.distance = 0;
            long startTime = System.currentTimeMillis();
            AppData.pathSearchIterations = computeDistances(goal);
            AppData.pathSearchMs = System.currentTimeMillis() - startTime;
            // An unreachable goal yields null rather than an empty Vector, so callers must check
            // for null.
            if(goal.distance == Integer.MAX_VALUE)
                vector = null;
            else
                do
                {
                    // Each entry is a new array holding the node's x, y and flags, and following
                    // previous from the goal reaches the start last.
                    int step[] = {
                        goal.position[0], goal.position[1], goal.flags
                    };
                    vector.addElement(step);
                    if(goal.equals(start))
                        break;
                    goal = goal.previous;
                } while(true);
        }
        catch(Exception exception)
        {
            // On an exception, the entries collected so far are returned.
            exception.printStackTrace();
        }
        return vector;
    }

    public static GridManager instance = null;
    public Vector nodeList;
    /**
     * Costs are static and read only while rebuilding, so a change takes effect at the next
     * rebuildGraph call.
     */
    public static int stepCost = 10;
    public static int jumpCost = 5;
    public static int bridgeCost = 5;
    public static int dropCost = 4;
    public static int turnCost = 3;

}
