/*
 * Graph node for one grid cell. neighbors and edgeCosts are parallel lists filled by GridManager,
 * and distance, visited and previous hold search state. flags, orientation and the link
 * coordinates describe the cell's connections.
 */
package app.battle;

import java.util.Vector;

public final class PathNode
{

    public PathNode(int x, int y)
    {
        position = new int[2];
        linkTo = new int[2];
        linkFrom = new int[2];
        neighbors = new Vector();
        edgeCosts = new Vector();
        flags = 0;
        position[0] = x;
        position[1] = y;
    }

    public int position[];
    public int linkTo[];
    public int linkFrom[];
    public int orientation;
    public Vector neighbors;
    public Vector edgeCosts;
    public PathNode previous;
    public int distance;
    public boolean visited;
    public int flags;
}
