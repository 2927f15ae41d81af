/*
 * Holds one customer definition parsed from a tab-separated row, plus the progress for the current
 * run that is saved and restored through a stream. resetState copies the `needs` column into
 * `thresholds`. onEvent then moves the customer to state 1 when a listed event id arrives and the
 * shop's price reaches the threshold at that index. On completion it queues dialogs and may fire a
 * one-time event once no guest slot is left in state 0. readState sizes `thresholds` from `needs`,
 * so it only works on an instance built by the parsing constructor. The static helpers compute
 * capped limits and refresh four indices into AppData.guestSlots.
 */
package game;

import app.AppData;
import app.archive.Dialog;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.util.BitFlags;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;

public final class Customer2 extends FlagBase {
   /**
    * Each row is {base, step per count, cap} for scaledLimit, indexed by level 0..4; any other
    * level throws ArrayIndexOutOfBoundsException.
    */
   public static final int[][] levelTable = new int[][]{{10, 5, 100}, {30, 10, 200}, {70, 20, 300}, {100, 30, 500}, {1000, 100, 5000}};
   public static int baseIndex = 1;
   /**
    * Default indices, replaced by assignSpecialCharaIds only when a guest slot of the matching
    * kind is found.
    */
   public static int ralrarexId = 69;
   public static int abufaraId = 57;
   public static int tinpangId = 84;
   public static int sofukoId = 83;
   public String title;
   public String description;
   public int kind;
   public int areaId;
   public int unlockProjectIndex;
   public int duration;
   public int[] rewards = new int[3];
   public int[] ids;
   public int[] needs;
   public String tags;
   public String message;
   public int minRank;
   public int maxRank;
   public int[] prices;
   public int gain;
   public int loss;
   public int flags;
   public boolean active;
   public boolean wasShown;
   /**
    * 1 means this customer is finished: onEvent and containsId ignore it, and resetState starts it
    * at 1 when `flags` has bit value 2 set.
    */
   public int state;
   public int score;
   public int bonus;
   public int waitTime;
   /**
    * Read by onEvent at the same index as `ids`, so a match at ids[i] needs at least i + 1 entries
    * here; it always has at least one.
    */
   public int[] thresholds;
   public int lastVisitorId;
   public int extra;

   public Customer2() {
   }

   /**
    * Expects at least 20 tab-separated columns; a shorter row throws
    * ArrayIndexOutOfBoundsException and a non-numeric number column throws NumberFormatException.
    */
   public Customer2(String line) {
      String[] parts = StringUtil.split(line, "\t", true);
      this.id = Integer.parseInt(parts[0]);
      this.title = parts[1];
      this.description = parts[2];
      this.kind = Integer.parseInt(parts[3]);
      this.areaId = Integer.parseInt(parts[4]);
      this.unlockProjectIndex = Integer.parseInt(parts[5]);
      this.duration = Integer.parseInt(parts[6]);
      this.rewards[0] = Integer.parseInt(parts[7]);
      this.rewards[1] = Integer.parseInt(parts[8]);
      this.rewards[2] = Integer.parseInt(parts[9]);
      this.ids = AppData.parseIntList(parts[10]);
      this.needs = AppData.parseIntList(parts[11]);
      this.tags = parts[12];
      this.message = parts[13];
      // Each backslash becomes a line-break tag, so "a\b" is stored as "a<br>b".
      this.message = StringUtil.replace(this.message, "\\", "<br>");
      this.minRank = Integer.parseInt(parts[14]);
      this.maxRank = Integer.parseInt(parts[15]);
      this.prices = AppData.parseIntList(parts[16]);
      this.gain = Integer.parseInt(parts[17]);
      this.loss = Integer.parseInt(parts[18]);
      this.flags = Integer.parseInt(parts[19]);
   }

   /**
    * Linear growth capped per level, with no lower bound. For level 1, count 5 gives 30 + 10*5 =
    * 80; count 30 gives 330, which is capped to 200.
    */
   public static int scaledLimit(int level, int count) {
      int limit = levelTable[level][0] + levelTable[level][1] * count;
      if (limit > levelTable[level][2]) {
         limit = levelTable[level][2];
      }

      return limit;
   }

   /**
    * Each of the four scans stops at the first slot whose kind matches; if no slot matches, the
    * previous static value stays. Run it after guestSlots is loaded.
    */
   public static void assignSpecialCharaIds() {
      int[] charaKinds = new int[]{86, 12, 78, 85};
      AppData data = AppData.getInstance();

      int i;
      for(i = 0; i < data.guestSlots.length; ++i) {
         if (charaKinds[0] == data.guestSlots[i].kind) {
            ralrarexId = i;
            break;
         }
      }

      for(i = 0; i < data.guestSlots.length; ++i) {
         if (charaKinds[1] == data.guestSlots[i].kind) {
            abufaraId = i;
            break;
         }
      }

      for(i = 0; i < data.guestSlots.length; ++i) {
         if (charaKinds[2] == data.guestSlots[i].kind) {
            tinpangId = i;
            break;
         }
      }

      for(i = 0; i < data.guestSlots.length; ++i) {
         if (charaKinds[3] == data.guestSlots[i].kind) {
            sofukoId = i;
            break;
         }
      }

      System.out.println("■Customer.java setSpecislCharaId() ID_RALRAREX = " + ralrarexId + ", ID_ABUFARA = " + abufaraId + ", ID_TINPANG = " + tinpangId + ", ID_SOFUKO = " + sofukoId);
   }

   public final void resetState() {
      this.active = false;
      if (BitFlags.has(this.flags, 2)) {
         this.state = 1;
      } else {
         this.state = 0;
      }

      // A fresh array, so later edits to thresholds leave the parsed needs untouched.
      this.thresholds = new int[this.needs.length];

      for(int i = 0; i < this.needs.length; ++i) {
         this.thresholds[i] = this.needs[i];
      }

      // An empty needs list still gets one zero threshold, which is the same length readState
      // expects, so save and load stay aligned.
      if (this.thresholds.length == 0) {
         this.thresholds = new int[1];
      }

   }

   /**
    * The scan goes on past an index whose id matches but whose price is too low. With ids {5,5},
    * thresholds {300,100} and price 150, index 0 fails and index 1 completes the customer.
    */
   public final void onEvent(int eventId, Shop shop) {
      if (this.state != 1) {
         for(int i = 0; i < this.ids.length; ++i) {
            if (this.ids[i] == eventId && shop.getPrice() >= this.thresholds[i]) {
               this.state = 1;
               GameState gameState = GameState.getInstance();
               // The flag is set before the dialog is queued, so only the first customer ever
               // completed shows this notice.
               if (!BitFlags.has(gameState.achievementFlagsC, 131072)) {
                  gameState.achievementFlagsC = BitFlags.set(gameState.achievementFlagsC, 131072);
                  Dialog noticeDialog = Dialog.create(117, AppData.getInstance().gameData.strings[0] + "\t" + shop.tenant.target.displayName);
                  AppData.getInstance().mallScreen.addDialog(noticeDialog);
                  noticeDialog.sourceId = this.id;
               }

               Dialog visitDialog = new Dialog(75, this.id);
               visitDialog.targetId = shop.tenant.target.id;
               AppData.getInstance().mallScreen.addDialog(visitDialog);
               this.lastVisitorId = shop.tenant.target.id;
               GameState.getInstance().addPopularity(2, 0);
               AppData data = AppData.getInstance();

               // true while any guest slot is still in state 0
               boolean hasPending;
               int slot;
               findPending: {
                  for(slot = 0; slot < data.guestSlots.length; ++slot) {
                     if (data.guestSlots[slot].state == 0) {
                        hasPending = true;
                        break findPending;
                     }
                  }

                  hasPending = false;
               }

               // This customer has just left state 0, so the event fires once, when this was the
               // last slot still pending.
               if (!hasPending && !BitFlags.has(gameState.achievementFlagsD, 2097152)) {
                  gameState.achievementFlagsD = BitFlags.set(gameState.achievementFlagsD, 2097152);
                  AppData.getInstance().runEvent(28, AppData.getInstance().gameData.strings[0]);
               }

               // Returns after the first matching index, so one call completes the customer and
               // queues its dialogs once.
               return;
            }
         }

      }
   }

   /**
    * Field order must mirror writeState. `needs` must already be set, and the number of threshold
    * ints read is max(needs.length, 1); a save written with a different needs length would shift
    * every later field.
    */
   public final void readState(InputStream in) throws IOException {
      this.active = StreamUtil.readBoolean(in);
      this.wasShown = StreamUtil.readBoolean(in);
      this.state = StreamUtil.readInt(in);
      this.score = StreamUtil.readInt(in);
      this.bonus = StreamUtil.readInt(in);
      this.waitTime = StreamUtil.readInt(in);
      this.thresholds = new int[this.needs.length];
      if (this.thresholds.length == 0) {
         this.thresholds = new int[1];
      }

      for(int i = 0; i < this.thresholds.length; ++i) {
         this.thresholds[i] = StreamUtil.readInt(in);
      }

      if (this.thresholds.length == 0) {
         this.thresholds = new int[1];
      }

      this.extra = StreamUtil.readInt(in);
   }

   /**
    * Writes thresholds.length ints. This matches readState only while thresholds was built from
    * the same needs column.
    */
   public final void writeState(OutputStream out) throws IOException {
      StreamUtil.writeBoolean(out, this.active);
      StreamUtil.writeBoolean(out, this.wasShown);
      StreamUtil.writeInt(out, this.state);
      StreamUtil.writeInt(out, this.score);
      StreamUtil.writeInt(out, this.bonus);
      StreamUtil.writeInt(out, this.waitTime);

      for(int i = 0; i < this.thresholds.length; ++i) {
         StreamUtil.writeInt(out, this.thresholds[i]);
      }

      StreamUtil.writeInt(out, this.extra);
   }

   /**
    * Same gate as onEvent but without the price test: true only while the customer is unfinished
    * and lists the id.
    */
   public final boolean containsId(int eventId) {
      if (this.state != 1) {
         for(int i = 0; i < this.ids.length; ++i) {
            if (this.ids[i] == eventId) {
               return true;
            }
         }

      }
      return false;
   }

   /**
    * Clears only the active flag and waitTime; state and thresholds keep their values.
    */
   public final void reset() {
      this.active = false;
      this.waitTime = 0;
   }
}
