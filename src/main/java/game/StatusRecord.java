package game;

import ralrarex.android.util.StringUtil;

public final class StatusRecord extends FlagBase {
   public static int createdCount = 0;
   public static int totalCount = 0;
   public int[] primaryStats = new int[2];
   public int[] secondaryStats = new int[2];
   public int[] tertiaryStats = new int[2];
   public int[] quaternaryStats = new int[2];
   public int hp;
   public int mp;
   public int attack;
   public int defense;
   public int speed;
   public int exp;

   /**
    * Column 0 is the id and columns 1 to 8 fill the four stat pairs in order; the later fields are
    * read by fixed index, so index after the loops must equal 9.
    */
   public StatusRecord(String line) {
      String[] parts = StringUtil.split(line, "\t", true);
      int index = 0;
      this.id = Integer.parseInt(parts[index++]);

      int i;
      for(i = 0; i < 2; ++i) {
         this.primaryStats[i] = Integer.parseInt(parts[index++]);
      }

      for(i = 0; i < 2; ++i) {
         this.secondaryStats[i] = Integer.parseInt(parts[index++]);
      }

      for(i = 0; i < 2; ++i) {
         this.tertiaryStats[i] = Integer.parseInt(parts[index++]);
      }

      for(i = 0; i < 2; ++i) {
         this.quaternaryStats[i] = Integer.parseInt(parts[index++]);
      }

      // Fixed indices continue from column 9; the row needs at least 16 columns.
      this.hp = Integer.parseInt(parts[9]);
      this.mp = Integer.parseInt(parts[10]);
      this.attack = Integer.parseInt(parts[11]);
      this.defense = Integer.parseInt(parts[12]);
      this.speed = Integer.parseInt(parts[13]);
      this.exp = Integer.parseInt(parts[14]);
      this.flagBits = Integer.parseInt(parts[15]);
   }
}
