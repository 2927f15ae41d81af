/*
 * Runs a single visitor through a cycle of states: 0 after reset, 1 waiting on a countdown, 2
 * active, and 3 leaving on a countdown. tick counts timers down. When the wait ends it builds a
 * random name, stats and budget, queues dialogs and enters state 2; when the leave countdown ends
 * it returns to state 1. advanceDay runs only in state 2: it ages the history and recent arrays
 * and moves to state 3 once the recent average falls below 11. readState and writeState use one
 * fixed field order.
 */
package game;

import app.AppData;
import app.archive.Dialog;
import app.battle.MathUtil;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.util.Localizer;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;

public final class Visitor extends FlagBase {
   private static Visitor instance = null;
   /**
    * A name is one localized pick from row 0 followed by one from row 1.
    */
   public static final String[][] wordLists = new String[][]{
      {"\u9a6c\u8d6b", "\u56fd\u738b", "\u76ae\u5c24", "\u5927\u6c5f\u6237", "\u52a8\u7269", "\u68ee\u672c", "\u767e\u8d27", "\u53ef\u4e50\u997c", "\u9ed1\u6697", "\u5fb7\u65af\u9ad8", "\u69cc", "\u6ce2\u58eb\u987f", "\u9b54\u9b3c", "\u4e0d\u5b89", "\u98df\u54c1", "\u5bb6\u5ead", "\u8d85\u5e02"},
      {"\u516c\u56ed", "\u5730\u9762", "\u6c83\u5c14\u739b", "\u5e02\u573a", "\u7ad9", "\u5e1d\u56fd", "\u738b\u56fd", "\u72c2\u6b22", "\u5e7d\u4f1a", "\u51a0\u519b", "\u767e\u8d27\u5546\u53a6", "\u5371\u9669", "\u9053\u573a", "\u6c64\u738b", "\u6e38\u4fa0", "\u4f4f\u5b85"},
   };
   public String nameText;
   /**
    * 0 idle after reset, 1 waiting, 2 active, 3 leaving; isActive is true for 2 and 3.
    */
   public int state;
   /**
    * Counts down by tick's elapsed value in states 1 and 3 only, and is clamped to 0 when it runs
    * out.
    */
   public int timer;
   public int[] moodScores = new int[3];
   public int[] tierLevels = new int[3];
   public int balance;
   /**
    * Row 0 is the newest day; advanceDay copies each row one slot older and drops the last.
    * averaged over at most three days.
    */
   public int[][] history = new int[3][3];
   public int daysElapsed;
   public int baseBudget;
   /**
    * recent[0] is recomputed by rollHistory, and advanceDay shifts older values toward index 11.
    */
   public int[] recent = new int[12];
   public int roll;
   final int maxAge = 30;
   public AppData game = AppData.getInstance();
   public GameState world = GameState.getInstance();

   /**
    * Creates the instance on the first call and returns the same one afterwards.
    */
   public static Visitor getInstance() {
      if (instance == null) {
         instance = new Visitor();
      }

      return instance;
   }

   /**
    * Returns to waiting with a new timer, queues the leave text and three dialogs, and clears
    * wasShown on every guest slot.
    */
   private void handleLeave() {
      this.state = 1;
      this.rollTimer();
      String message = "<0>\u64a4\u9000\u4e86\uff01";
      message = Localizer.localize(message);
      // The template is localized first and then its <0> slot is filled with the name; a null name
      // is inserted as "null" by the string concatenation.
      message = StringUtil.format(message, "" + this.nameText);
      this.game.mallScreen.addDialog(Dialog.createText(message));
      this.game.mallScreen.addDialog(Dialog.create(14, null));
      this.game.mallScreen.addDialog(new Dialog(78));
      this.game.mallScreen.addDialog(Dialog.create(15, null));

      for(int i = 0; i < this.game.guestSlots.length; ++i) {
         this.game.guestSlots[i].wasShown = false;
      }

   }

   private void rollTimer() {
      // Draws randomBelow(500) + 900 and passes it with ranges 0..100 and 0..43200 to
      // interpolateClampedInt to get the wait countdown.
      this.timer = MathUtil.interpolateClampedInt(MathUtil.randomBelow(500) + 900, 0, 100, 0, 43200, false);
   }

   private void rollStats() {
      int[] scores = this.world.calcMarketInputs();

      int i;
      for(i = 0; i < this.moodScores.length; ++i) {
         if (this.moodScores[i] == 0) {
            this.moodScores[i] = scores[i];
         } else {
            // An existing score is blended as (old + 30 + new) / 2 with truncation; old 40 and new
            // 50 give 60. A zero score is simply replaced.
            this.moodScores[i] = (this.moodScores[i] + 30 + scores[i]) / 2;
         }
      }

      // The tier cap comes from ints[1] * 12 + ints[2], taken over 0..192 onto 0..100; each of the
      // three tiers is then an independent random draw mapped onto 0..maxTier.
      int maxTier = MathUtil.interpolateClampedInt(this.game.gameData.ints[1] * 12 + this.game.gameData.ints[2], 0, 192, 0, 100, true);
      this.tierLevels[0] = MathUtil.interpolateClampedInt(MathUtil.randomBelow(100), 0, 99, 0, maxTier, true);
      this.tierLevels[1] = MathUtil.interpolateClampedInt(MathUtil.randomBelow(100), 0, 99, 0, maxTier, true);
      this.tierLevels[2] = MathUtil.interpolateClampedInt(MathUtil.randomBelow(100), 0, 99, 0, maxTier, true);
      this.balance = 0;
   }

   private void rollHistory() {
      // Sums the three values of the newest history row over 0..150 onto -baseBudget/4 ..
      // baseBudget; with baseBudget 400 the target range is -100..400.
      this.recent[0] = MathUtil.interpolateClampedInt(this.history[0][0] + this.history[0][1] + this.history[0][2], 0, 150, -this.baseBudget / 4, this.baseBudget, true);
   }

   public final void tick(int elapsed) {
      // States 0 and 2 do nothing here; state 2 changes only through advanceDay.
      if (this.state == 1) {
         if (this.timer > 0) {
            this.timer -= elapsed;
            if (this.timer <= 0) {
               this.timer = 0;
               this.nameText = Localizer.localize(wordLists[0][MathUtil.randomBelow(wordLists[0].length)]);
               this.nameText = this.nameText + Localizer.localize(wordLists[1][MathUtil.randomBelow(wordLists[1].length)]);
               this.rollStats();

               // Cleared before rollHistory writes recent[0], so no values from the previous
               // visitor remain.
               for(int i = 0; i < this.recent.length; ++i) {
                  this.recent[i] = 0;
               }

               // A nonzero ints[2] uses sumSales for the previous index; zero falls back to
               // sumPreviousYearEnd.
               if (this.game.gameData.ints[2] != 0) {
                  this.baseBudget = this.world.sumSales(this.game.gameData.ints[2] - 1);
               } else {
                  this.baseBudget = this.world.sumPreviousYearEnd();
               }

               // A floor of 100 keeps the rollHistory target range from collapsing; at 100 it
               // spans -25..100.
               if (this.baseBudget < 100) {
                  this.baseBudget = 100;
               }

               this.world.updateMarketShare();
               this.rollHistory();
               this.roll = MathUtil.jitterClamped(this.world.stage, 0, 5);
               this.game.mallScreen.addDialog(Dialog.create(12, null));
               this.game.mallScreen.addDialog(new Dialog(77));
               this.game.mallScreen.addDialog(Dialog.create(13, null));
               // daysElapsed restarts so the first advanceDay averages a single day.
               this.state = 2;
               this.daysElapsed = 0;
            }
         }
      } else if (this.state != 2) {
         // When the leave countdown reaches zero, handleLeave moves the visitor back to waiting.
         if (this.state == 3 && this.timer > 0) {
            this.timer -= elapsed;
            if (this.timer <= 0) {
               this.timer = 0;
               this.handleLeave();
            }
         }
      }

   }

   /**
    * Reads one string and then 33 ints in exactly the order writeState writes them; all array
    * lengths are fixed by the field initializers.
    */
   public final void readState(InputStream in) throws IOException {
      this.nameText = StreamUtil.readString(in);
      this.state = StreamUtil.readInt(in);
      this.timer = StreamUtil.readInt(in);

      int i;
      for(i = 0; i < this.moodScores.length; ++i) {
         this.moodScores[i] = StreamUtil.readInt(in);
      }

      for(i = 0; i < this.tierLevels.length; ++i) {
         this.tierLevels[i] = StreamUtil.readInt(in);
      }

      this.balance = StreamUtil.readInt(in);

      for(i = 0; i < this.history.length; ++i) {
         this.history[i][0] = StreamUtil.readInt(in);
         this.history[i][1] = StreamUtil.readInt(in);
         this.history[i][2] = StreamUtil.readInt(in);
      }

      this.daysElapsed = StreamUtil.readInt(in);
      this.baseBudget = StreamUtil.readInt(in);

      for(i = 0; i < this.recent.length; ++i) {
         this.recent[i] = StreamUtil.readInt(in);
      }

      this.roll = StreamUtil.readInt(in);
   }

   public final void writeState(OutputStream out) throws IOException {
      StreamUtil.writeString(out, this.nameText);
      StreamUtil.writeInt(out, this.state);
      StreamUtil.writeInt(out, this.timer);

      int i;
      for(i = 0; i < this.moodScores.length; ++i) {
         StreamUtil.writeInt(out, this.moodScores[i]);
      }

      for(i = 0; i < this.tierLevels.length; ++i) {
         StreamUtil.writeInt(out, this.tierLevels[i]);
      }

      StreamUtil.writeInt(out, this.balance);

      for(i = 0; i < this.history.length; ++i) {
         StreamUtil.writeInt(out, this.history[i][0]);
         StreamUtil.writeInt(out, this.history[i][1]);
         StreamUtil.writeInt(out, this.history[i][2]);
      }

      StreamUtil.writeInt(out, this.daysElapsed);
      StreamUtil.writeInt(out, this.baseBudget);

      for(i = 0; i < this.recent.length; ++i) {
         StreamUtil.writeInt(out, this.recent[i]);
      }

      StreamUtil.writeInt(out, this.roll);
   }

   /**
    * Touches only the name and state; state 0 makes tick and advanceDay ignore the visitor until
    * resetToWaiting.
    */
   public final void reset() {
      this.nameText = "";
      this.state = 0;
   }

   /**
    * Has an effect only in the active state, 2.
    */
   public final void advanceDay() {
      if (this.state == 2) {
         // With gameData.ints[2] + 1 equal to 4 or 9, balance drops by 5.
         if (this.game.gameData.ints[2] + 1 == 4 || this.game.gameData.ints[2] + 1 == 9 || this.game.gameData.ints[2] + 1 == 0) {
            this.balance -= 5;
         }

         ++this.daysElapsed;

         // move each history entry one slot towards the end
         for(int i = this.history.length - 1; i > 0; --i) {
            // Copies from the end downward so each row is read before it is overwritten; row 0
            // keeps its values until changed elsewhere.
            this.history[i][0] = this.history[i - 1][0];
            this.history[i][1] = this.history[i - 1][1];
            this.history[i][2] = this.history[i - 1][2];
         }

         // recent[11] is dropped and recent[0] is then replaced by rollHistory.
         for(int i = this.recent.length - 1; i > 0; --i) {
            this.recent[i] = this.recent[i - 1];
         }

         this.rollHistory();
         // Capped at 3 so only days since activation count; on the first day only row 0 is
         // averaged.
         int days = this.daysElapsed;
         if (days > this.history.length) {
            days = this.history.length;
         }

         int average = 0;

         for(int day = 0; day < days; ++day) {
            average += this.history[day][0] + this.history[day][1] + this.history[day][2];
         }

         if (days != 0) {
            // The divisor counts all three values per day: days 2 with row sums 15 and 12 give 27
            // / 6 = 4, which is below 11.
            average /= days * 3;
         } else {
            average = 0;
         }

         if (average < 11) {
            this.state = 3;
            // The leave countdown uses a smaller draw, randomBelow(50) + 10, through the same
            // mapping as rollTimer.
            this.timer = MathUtil.interpolateClampedInt(MathUtil.randomBelow(50) + 10, 0, 100, 0, 43200, false);
         }
      }

   }

   public final boolean isActive() {
      return this.state == 2 || this.state == 3;
   }

   /**
    * From any state, starts a new wait countdown and enters state 1.
    */
   public final void resetToWaiting() {
      this.rollTimer();
      this.state = 1;
   }
}
