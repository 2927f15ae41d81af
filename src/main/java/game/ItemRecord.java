/*
 * Parses one tab-separated item definition of 15 columns into public fields. Column 13 goes into
 * the local `flags` field, and column 14 goes into the inherited `flagBits`.
 */
package game;

import ralrarex.android.util.StringUtil;

public final class ItemRecord extends FlagBase {
   public static int critChancePercent = 15;
   public String label;
   public int cost;
   public int sellPrice;
   public int capacity;
   public int priceBonus;
   public int reputationBonus;
   public int appealBonus;
   public int upkeepBonus;
   public int range;
   public int cooldown;
   public String description;
   public int icon;
   public int flags;

   /**
    * Any row shorter than 15 columns, or with a non-numeric value in a number column, throws
    * during parsing, so no half-filled record is returned.
    */
   public ItemRecord(String line) {
      String[] parts = StringUtil.split(line, "\t", true);
      this.id = Integer.parseInt(parts[0]);
      this.label = parts[1];
      this.cost = Integer.parseInt(parts[2]);
      this.sellPrice = Integer.parseInt(parts[3]);
      this.capacity = Integer.parseInt(parts[4]);
      this.priceBonus = Integer.parseInt(parts[5]);
      this.reputationBonus = Integer.parseInt(parts[6]);
      this.appealBonus = Integer.parseInt(parts[7]);
      this.upkeepBonus = Integer.parseInt(parts[8]);
      this.range = Integer.parseInt(parts[9]);
      this.cooldown = Integer.parseInt(parts[10]);
      this.description = parts[11];
      this.icon = Integer.parseInt(parts[12]);
      this.flags = Integer.parseInt(parts[13]);
      this.flagBits = Integer.parseInt(parts[14]);
   }
}
