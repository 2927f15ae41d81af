/*
 * Parses one tab-separated status row of 16 columns into an id, four two-entry ranges, goal and
 * requirement values, speed, exp and the inherited flagBits.
 */
package game;

import ralrarex.android.util.StringUtil;

public final class StatusRecord extends FlagBase {
   public static int debugAllGoalsMet = 0;
   public static int debugMaxRating = 0;
   public int[] salesRange = new int[2];
   public int[] priceRange = new int[2];
   public int[] reputationRange = new int[2];
   public int[] ratingRange = new int[2];
   public int salesGoal;
   public int storeGoal;
   public int recordGoal;
   public int requiredTenantId;
   public int speed;
   public int exp;

   /**
    * The four range loops read columns 1 to 8 through the running `index`, which ends at 9. The
    * remaining fields then use fixed positions 9 to 15, so the two schemes agree only while each
    * range keeps exactly two entries.
    */
   public StatusRecord(String line) {
      String[] parts = StringUtil.split(line, "\t", true);
      int index = 0;
      this.id = Integer.parseInt(parts[index++]);

      int i;
      for(i = 0; i < 2; ++i) {
         this.salesRange[i] = Integer.parseInt(parts[index++]);
      }

      for(i = 0; i < 2; ++i) {
         this.priceRange[i] = Integer.parseInt(parts[index++]);
      }

      for(i = 0; i < 2; ++i) {
         this.reputationRange[i] = Integer.parseInt(parts[index++]);
      }

      for(i = 0; i < 2; ++i) {
         this.ratingRange[i] = Integer.parseInt(parts[index++]);
      }

      // Equals parts[index] here because the loops consumed exactly eight columns.
      this.salesGoal = Integer.parseInt(parts[9]);
      this.storeGoal = Integer.parseInt(parts[10]);
      this.recordGoal = Integer.parseInt(parts[11]);
      this.requiredTenantId = Integer.parseInt(parts[12]);
      this.speed = Integer.parseInt(parts[13]);
      this.exp = Integer.parseInt(parts[14]);
      this.flagBits = Integer.parseInt(parts[15]);
   }
}
