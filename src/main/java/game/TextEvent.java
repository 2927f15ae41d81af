package game;

import ralrarex.android.util.StringUtil;

public final class TextEvent extends FlagBase {
   public int level;
   public String body;

   public TextEvent(String line) {
      String[] parts = StringUtil.split(line, "\t", true);
      this.id = Integer.parseInt(parts[0]);
      this.level = Integer.parseInt(parts[1]);
      this.body = parts[2];

      // the body may itself contain tabs, so rejoin the remaining columns
      for(int i = 3; i < parts.length; ++i) {
         this.body = this.body + "\t" + parts[i];
      }

   }
}
