/*
 * Parses a tab-separated row into an id, a name, a priority and two integer grids, routes and
 * alternates, each built by the same grid parser.
 */
package game;

import ralrarex.android.util.StringUtil;

public final class RouteTable extends FlagBase {
   public String name;
   public int priority;
   public int[][] routes;
   public int[][] alternates;

   /**
    * Leaves both grids null, unlike the parsing constructor, which always assigns arrays.
    */
   public RouteTable() {
   }

   public RouteTable(String line) {
      String[] parts = StringUtil.split(line, "\t", true);
      this.id = Integer.parseInt(parts[0]);
      this.name = parts[1];
      this.priority = Integer.parseInt(parts[2]);
      // Column 3 must hold the grid text; an empty column yields a grid with zero rows.
      this.routes = parseGrid(parts[3]);
      this.alternates = parseGrid(parts[4]);
   }

   // rows are separated by '&', values within a row by ','
   private static int[][] parseGrid(String text) {
      if (text != null && text.length() != 0) {
         // Rows may differ in length, so "1,2&3" becomes {{1,2},{3}}.
         String[] rows = StringUtil.split(text, "&", true);
         int[][] grid = new int[rows.length][];

         for(int row = 0; row < rows.length; ++row) {
            String[] cells = StringUtil.split(rows[row], ",", true);
            grid[row] = new int[cells.length];

            for(int col = 0; col < cells.length; ++col) {
               grid[row][col] = Integer.parseInt(cells[col]);
            }
         }

         return grid;
      } else {
         return new int[0][];
      }
   }
}
