/*
 * Models one rented shop cell in a mall simulation: its level, visit progress, derived price,
 * reputation, appeal, upkeep and capacity, its sales and cost ledgers, and its item slots.
 * recalculate, reached through refresh, startRefresh and tickRefresh, rebuilds the derived values
 * from the tenant's ranges plus bonuses, and the clamped getters expose them capped at 999. tick
 * runs the open and busy cycle on tenant.progress and tenant.muted, while openShop, payUpkeep and
 * addIncome move stock and money through AppData and GameState. load and save must read and write
 * the same fields in the same order and widths. The static tables are shared by every Shop.
 */
package game;

import app.AppData;
import app.archive.Dialog;
import app.archive.MallScreen;
import app.battle.GameMap;
import app.battle.Human;
import app.battle.MathUtil;
import app.battle.UnitManager;
import app.battle.Vec3;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.BitFlags;
import ralrarex.android.util.Localizer;
import ralrarex.android.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Shop {
   /**
    * Levels run from 0 to maxLevel-1. addPurchase caps the level there, and recalculate
    * interpolates over the same span, so with 10 the top level is 9.
    */
   public static int maxLevel = 10;
   /**
    * Full value of tenant.progress. openShop jumps straight to it, while tick counts up to it and
    * then mutes the cell.
    */
   public static int cooldownTicks = 35;
   public static int minRestTicks = 10;
   /**
    * Number of tickRefresh calls that startRefresh waits before recalculating a second time.
    */
   public static int refreshDelay = 3;
   public static int maxGridCells = 20;
   public static final String[] statNames = new String[]{"品质", "口碑", "价格", "维持费", "库存", "加成", "MAX"};
   /**
    * Ticker goal per tier, indexed by tier in accumulate and canUpgrade, which both check tier <
    * slotCount first.
    */
   public static final int[] thresholds = new int[]{100, 200, 300, 400, 500};
   public static int[] slotSizes = new int[]{1, 3, 5, 7, 7};
   public static int[] slotCounts = new int[]{1, 2, 3, 4, 4};
   public static int[] baseCosts = new int[]{50, 50, 50, 50, 50};
   public static int[] baseRents = new int[]{80, 80, 80, 80, 80};
   public static int spareCounter = 0;
   public static int[][] typeParams = new int[][]{{1, 6, 1, 4}, {1, 6, 1, 1}, {1, 6, 1, 4}, {1, 6, 1, 1}, {1, 6, 1, 4}};
   /**
    * Reputation added per floor band in recalculate: columns 14 and up get [0], 9 to 13 get [1],
    * below 5 get [2], and 5 to 8 get nothing.
    */
   public static int[] tierBonus = new int[]{50, 30, 10};
   /**
    * Indexed by floor column (20 rows). [0] is added to price and [1] to reputation when the floor
    * is one of the tenant's preferred floors.
    */
   public static int[][] categoryBonus = new int[][]{{30, 30}, {30, 30}, {30, 30}, {20, 20}, {20, 20}, {10, 10}, {10, 10}, {10, 10}, {25, 25}, {25, 25}, {25, 25}, {40, 40}, {40, 40}, {40, 40}, {50, 50}, {50, 50}, {50, 50}, {50, 50}, {50, 50}, {50, 50}};
   public static final String[] categoryNames = new String[]{"饮食", "日用", "电器", "美容", "娱乐", "设备", "其他"};
   public int extraScore;
   /**
    * Derived values are rebuilt by recalculate and read through the clamped getters. recalculate
    * does not touch brand or stock; they change only through load and copyState.
    */
   private int price;
   private int brand;
   private int reputation;
   private int stock;
   private int appeal;
   private int upkeep;
   private int capacity;
   public int level;
   public int progress;
   /**
    * Refilled to capacity by openShop and payUpkeep. tick treats zero as sold out, and recalculate
    * keeps it within capacity and 999.
    */
   public int stockLeft;
   public int bonusCount;
   public int slotCount;
   /**
    * Bit i of decorMask enables game.shopTables[i]. Bit i of ownedMask selects state.getItem(i) as
    * a reputation source.
    */
   public int decorMask;
   public int ownedMask;
   public int refreshTimer;
   public int tier;
   public int itemMask;
   public int ticker;
   /**
    * Row 0 is the current period and row 1 the previous one (see shiftHistory). The column is
    * game.gameData.ints[2]; costTable has the same layout.
    */
   public int[][] salesTable = new int[2][12];
   public int[][] costTable = new int[2][12];
   public boolean[] slotActive = new boolean[5];
   public int[] dailySales = new int[7];
   public int[] dailyCosts = new int[7];
   public int[] history = new int[12];
   /**
    * Amount added to ticker on each accumulate call.
    */
   private int tickStep = 5;
   /**
    * Scratch vector that visit reuses for cellToLayoutPos.
    */
   private Vec3 anchor = new Vec3();
   public AppData game;
   public GameState world;
   public BattleGridCell tenant;
   public int storeNumber;
   /**
    * Item index per slot into game.serviceTypes, with -1 meaning empty. Only the first slotCount
    * entries are applied.
    */
   public int[] slotItems;
   /**
    * -1 means nothing is selected. While it is set, tick will not reopen a muted cell.
    */
   public int selectedIndex;
   /**
    * Six bonus counters. recalculate adds [0] to price, [1] to reputation and [4] to capacity;
    * addPurchase accumulates pay in [5].
    */
   public int[] stats;

   /**
    * Leaves stats, slotItems and the game, world and tenant references null. Methods that use them
    * need them assigned first.
    */
   public Shop() {
   }

   /**
    * Fills slots and daily costs with -1 and stats with zeros before calling refresh, because
    * recalculate reads all of them. storeNumber is drawn from GameState per tenant id.
    */
   public Shop(BattleGridCell cell) {
      this.game = AppData.getInstance();
      this.world = GameState.getInstance();
      this.tenant = cell;
      this.storeNumber = GameState.getInstance().nextStoreNumber(cell.target.id);
      this.slotItems = new int[5];

      for(int i = 0; i < this.slotItems.length; ++i) {
         this.slotItems[i] = -1;
      }

      this.selectedIndex = -1;

      for(int i = 0; i < this.dailyCosts.length; ++i) {
         this.dailyCosts[i] = -1;
      }

      this.stats = new int[6];
      this.refresh();
   }

   /**
    * Copies into arrays that `to` already owns, so `to` must have been built with the cell
    * constructor. decorMask and ownedMask are zeroed, and selectedIndex and dailyCosts are reset
    * instead of copied. The references are not copied, and no recalculation follows.
    */
   public static void copyState(Shop from, Shop to) {
      to.level = from.level;
      to.progress = from.progress;

      for(int i = 0; i < 6; ++i) {
         to.stats[i] = from.stats[i];
      }

      to.price = from.price;
      to.brand = from.brand;
      to.reputation = from.reputation;
      to.stock = from.stock;
      to.appeal = from.appeal;
      to.upkeep = from.upkeep;
      to.capacity = from.capacity;
      to.stockLeft = from.stockLeft;
      to.bonusCount = from.bonusCount;

      for(int i = 0; i < to.salesTable.length; ++i) {
         for(int j = 0; j < 12; ++j) {
            to.salesTable[i][j] = from.salesTable[i][j];
            to.costTable[i][j] = from.costTable[i][j];
         }
      }

      to.storeNumber = from.storeNumber;

      for(int i = 0; i < to.slotItems.length; ++i) {
         to.slotItems[i] = from.slotItems[i];
      }

      to.slotCount = from.slotCount;

      for(int i = 0; i < to.slotActive.length; ++i) {
         to.slotActive[i] = from.slotActive[i];
      }

      to.decorMask = 0;
      to.ownedMask = 0;
      to.refreshTimer = from.refreshTimer;
      to.tier = from.tier;
      to.itemMask = from.itemMask;
      to.ticker = from.ticker;
      to.extraScore = from.extraScore;
      to.selectedIndex = -1;

      for(int i = 0; i < to.dailyCosts.length; ++i) {
         to.dailyCosts[i] = -1;
      }

   }

   /**
    * True when bits 0..slotCount-1 of itemMask are all set. With slotCount 0 the loop is skipped
    * and the result is true.
    */
   private static boolean hasAllItems(Shop shop) {
      for(int i = 0; i < shop.slotCount; ++i) {
         if (!BitFlags.has(shop.itemMask, 1 << i)) {
            return false;
         }
      }

      return true;
   }

   /**
    * With clamp, values above 999 read as 999 (1200 gives 999). Without clamp, the raw total is
    * returned.
    */
   public final int getPrice(boolean clamp) {
      return !clamp || this.price <= 999 ? this.price : 999;
   }

   /**
    * Muting the cell with progress already at cooldownTicks puts it straight into the busy state
    * that tick releases once stock runs out.
    */
   public final void openShop() {
      this.tenant.muted = true;
      this.tenant.progress = cooldownTicks;
      this.stockLeft = this.capacity;
   }

   /**
    * Books the amount in the current period's column and also reports it to the world totals and
    * the money balance. The 500 and 5000 achievements test that single column, and flags 2 and 4
    * make each fire once.
    */
   public final void addIncome(int amount) {
      this.salesTable[0][this.game.gameData.ints[2]] += amount;
      this.world.addIncome(amount, 1, true);
      this.game.addMoney(amount);
      if (this.salesTable[0][this.game.gameData.ints[2]] >= 500 && !BitFlags.has(this.world.achievementFlagsD, 2)) {
         this.world.achievementFlagsD = BitFlags.set(this.world.achievementFlagsD, 2);
         // floors from 5 up are above ground ("1F"...), lower ones are basements ("B1F"...)
         int floor = this.tenant.col;
         // Columns 5 and up are above ground: column 7 gives 7-5+1, "3F". Lower columns are
         // basements: column 3 gives "B"+(5-3), "B2F", and column 4 gives "B1F".
         String floorLabel;
         if (floor >= 5) {
            floor -= 5;
            floorLabel = floor + 1 + "F";
         } else {
            floorLabel = "B" + (-floor + 5) + "F";
         }

         AppData.getInstance().runEvent(8, floorLabel + " " + this.tenant.target.displayName + "\t" + Dialog.formatMoney("万元", 500L));
      }

      if (this.salesTable[0][this.game.gameData.ints[2]] >= 5000 && !BitFlags.has(this.world.achievementFlagsD, 4)) {
         this.world.achievementFlagsD = BitFlags.set(this.world.achievementFlagsD, 4);
         int floor = this.tenant.col;
         String floorLabel;
         if (floor >= 5) {
            floor -= 5;
            floorLabel = floor + 1 + "F";
         } else {
            floorLabel = "B" + (-floor + 5) + "F";
         }

         AppData.getInstance().runEvent(9, floorLabel + " " + this.tenant.target.displayName + "\t" + Dialog.formatMoney("万元", 5000L));
      }

   }

   /**
    * Raises the level by one, capped at maxLevel-1. The first time the top level is reached, flag
    * 8192 fires event 20 once. Pay is payCurve[0] + (level-1)*payCurve[1], capped at payCurve[2].
    * With {10,5,30}, level 3 pays 20 and level 9 would be 50, capped to 30. The pay is added to
    * stats[5], which recalculate does not read.
    */
   public final void addPurchase(Customer customer) {
      this.level = AppData.min(this.level + 1, maxLevel - 1);
      if (this.level == maxLevel - 1 && !BitFlags.has(this.world.achievementFlagsD, 8192)) {
         this.world.achievementFlagsD = BitFlags.set(this.world.achievementFlagsD, 8192);
         AppData.getInstance().runEvent(20, AppData.getInstance().gameData.strings[0] + "\t" + this.tenant.target.displayName);
      }

      this.refresh();
      int currentLevel = this.level;
      int basePay = customer.payCurve[0];
      int pay = (currentLevel - 1) * customer.payCurve[1] + basePay;
      if (pay > customer.payCurve[2]) {
         pay = customer.payCurve[2];
      }

      int[] shopStats = this.stats;
      shopStats[5] += pay;
      Dialog dialog = new Dialog(34, customer.id);
      this.game.mallScreen.addDialog(dialog);
      Dialog.focusCell(this.tenant);
   }

   /**
    * Does nothing at the top level. Otherwise it counts a visit, and the level-up message fires
    * only on the exact visit where progress equals curveValue(level); later visits pass the value
    * without repeating it.
    */
   public final void visit(BattleGridCell cell) {
      if (this.level + 1 != maxLevel) {
         Customer customer = cell.target;
         ++this.progress;
         int required = customer.curveValue(this.level);
         if (this.progress == required) {
            if (cell.col >= 5) {
               String message = StringUtil.format(Localizer.text("<0> 的 <1> 可以升级了!"), StringUtil.format(Localizer.text("<0>F"), String.valueOf(cell.col - 5 + 1)) + "\t" + customer.displayName);
               this.game.mallScreen.showMessage(message);
            } else {
               String message = StringUtil.format(Localizer.text("<0> 的 <1> 可以升级了!"), StringUtil.format(Localizer.text("B<0>F"), String.valueOf(-cell.col + 5)) + "\t" + customer.displayName);
               this.game.mallScreen.showMessage(message);
            }

            if (!BitFlags.has(this.world.achievementFlagsC, 8)) {
               this.world.achievementFlagsC = BitFlags.set(this.world.achievementFlagsC, 8);
               this.game.mallScreen.addDialog(Dialog.create(84, null));
            }

            MallScreen.levelUpBlinkFrames = 80;
            GameMap.getInstance();
            Vec3 pos = GameMap.cellToLayoutPos(cell.row, cell.col, this.anchor);
            // Effects are centred at the cell's left edge plus 16 per width unit. The three sparks
            // sit at x offsets 0, -12 and +12, and their third argument is 10, 22 and 34.
            int baseX = (int)pos.x + cell.sizeW[0] * 16;
            int baseY = (int)pos.y + 18;
            int[] offsets = new int[]{0, -12, 12};

            for(int i = 0; i < 3; ++i) {
               this.world.addSmallEffect(offsets[i] + baseX, baseY, i * 12 + 10);
            }

         }
      }
   }

   /**
    * Must mirror save field for field. Most values are shorts; progress, the ledgers and both
    * masks are ints. stats, slotItems and the other arrays must already be allocated.
    */
   public final void load(InputStream stream) throws IOException {
      this.level = StreamUtil.readShort(stream);
      this.progress = StreamUtil.readInt(stream);

      for(int i = 0; i < 6; ++i) {
         this.stats[i] = StreamUtil.readShort(stream);
      }

      this.price = StreamUtil.readShort(stream);
      this.brand = StreamUtil.readShort(stream);
      this.reputation = StreamUtil.readShort(stream);
      this.stock = StreamUtil.readShort(stream);
      this.appeal = StreamUtil.readShort(stream);
      this.upkeep = StreamUtil.readShort(stream);
      this.capacity = StreamUtil.readShort(stream);
      this.stockLeft = StreamUtil.readShort(stream);
      this.bonusCount = StreamUtil.readShort(stream);

      for(int i = 0; i < this.salesTable.length; ++i) {
         for(int j = 0; j < 12; ++j) {
            this.salesTable[i][j] = StreamUtil.readInt(stream);
            this.costTable[i][j] = StreamUtil.readInt(stream);
         }
      }

      this.storeNumber = StreamUtil.readShort(stream);

      for(int i = 0; i < this.slotItems.length; ++i) {
         this.slotItems[i] = StreamUtil.readShort(stream);
      }

      this.slotCount = StreamUtil.readShort(stream);

      for(int i = 0; i < this.slotActive.length; ++i) {
         this.slotActive[i] = StreamUtil.readBoolean(stream);
      }

      this.decorMask = StreamUtil.readInt(stream);
      this.ownedMask = StreamUtil.readInt(stream);
      this.refreshTimer = StreamUtil.readShort(stream);
      this.tier = StreamUtil.readShort(stream);
      this.itemMask = StreamUtil.readShort(stream);
      this.ticker = StreamUtil.readShort(stream);
      this.extraScore = StreamUtil.readShort(stream);
      this.selectedIndex = StreamUtil.readShort(stream);

      for(int i = 0; i < this.dailyCosts.length; ++i) {
         this.dailyCosts[i] = StreamUtil.readShort(stream);
      }

   }

   /**
    * Most fields are cast to short, so only values in -32768..32767 come back unchanged after
    * load. progress, the ledger entries and the masks keep their full int range.
    */
   public final void save(OutputStream stream) throws IOException {
      StreamUtil.writeShort(stream, (short)this.level);
      StreamUtil.writeInt(stream, this.progress);

      for(int i = 0; i < 6; ++i) {
         StreamUtil.writeShort(stream, (short)this.stats[i]);
      }

      StreamUtil.writeShort(stream, (short)this.price);
      StreamUtil.writeShort(stream, (short)this.brand);
      StreamUtil.writeShort(stream, (short)this.reputation);
      StreamUtil.writeShort(stream, (short)this.stock);
      StreamUtil.writeShort(stream, (short)this.appeal);
      StreamUtil.writeShort(stream, (short)this.upkeep);
      StreamUtil.writeShort(stream, (short)this.capacity);
      StreamUtil.writeShort(stream, (short)this.stockLeft);
      StreamUtil.writeShort(stream, (short)this.bonusCount);

      for(int i = 0; i < this.salesTable.length; ++i) {
         for(int j = 0; j < 12; ++j) {
            StreamUtil.writeInt(stream, this.salesTable[i][j]);
            StreamUtil.writeInt(stream, this.costTable[i][j]);
         }
      }

      StreamUtil.writeShort(stream, (short)this.storeNumber);

      for(int i = 0; i < this.slotItems.length; ++i) {
         StreamUtil.writeShort(stream, (short)this.slotItems[i]);
      }

      StreamUtil.writeShort(stream, (short)this.slotCount);

      for(int i = 0; i < this.slotActive.length; ++i) {
         StreamUtil.writeBoolean(stream, this.slotActive[i]);
      }

      StreamUtil.writeInt(stream, this.decorMask);
      StreamUtil.writeInt(stream, this.ownedMask);
      StreamUtil.writeShort(stream, (short)this.refreshTimer);
      StreamUtil.writeShort(stream, (short)this.tier);
      StreamUtil.writeShort(stream, (short)this.itemMask);
      StreamUtil.writeShort(stream, (short)this.ticker);
      StreamUtil.writeShort(stream, (short)this.extraScore);
      StreamUtil.writeShort(stream, (short)this.selectedIndex);

      for(int i = 0; i < this.dailyCosts.length; ++i) {
         StreamUtil.writeShort(stream, (short)this.dailyCosts[i]);
      }

   }

   /**
    * Rebuilds all derived values in a fixed order. The base values are interpolated over levels
    * 0..maxLevel-1, then flat bonuses are added: stats, decor tables, the floor's staff, owned items,
    * preferred floor, floor tier and active slot items. stockLeft is clamped last, so it sees the
    * final capacity. bonusCount counts each bonus source applied.
    */
   public final void recalculate(boolean highlight, Shop source) {
      GameState state = GameState.getInstance();
      this.bonusCount = 0;
      // slotCount is re-read from the tenant on every recalculation, which limits both the slot
      // loop below and hasAllItems.
      this.slotCount = this.tenant.target.itemSlotCount;
      this.price = MathUtil.interpolateClampedInt(this.level, 0, maxLevel - 1, this.tenant.target.capacityRange[0], this.tenant.target.capacityRange[1], true);
      this.reputation = MathUtil.interpolateClampedInt(this.level, 0, maxLevel - 1, this.tenant.target.priceRange[0], this.tenant.target.priceRange[1], true);
      this.appeal = MathUtil.interpolateClampedInt(this.level, 0, maxLevel - 1, this.tenant.target.qualityRange[0], this.tenant.target.qualityRange[1], true);
      this.upkeep = MathUtil.interpolateClampedInt(this.level, 0, maxLevel - 1, this.tenant.target.upkeepRange[0], this.tenant.target.upkeepRange[1], true);
      this.capacity = MathUtil.interpolateClampedInt(this.level, 0, maxLevel - 1, this.tenant.target.timeRange[0], this.tenant.target.timeRange[1], true);
      this.price += this.stats[0];
      this.reputation += this.stats[1];
      this.capacity += this.stats[4];

      // Only positive table bonuses are added, but bonusCount counts every enabled table, even one
      // whose bonuses are all zero.
      for(int i = 0; i < this.game.shopTables.length; ++i) {
         if ((this.decorMask & 1 << i) != 0) {
            if (this.game.shopTables[i].priceBonus > 0) {
               this.price += this.game.shopTables[i].priceBonus;
            }

            if (this.game.shopTables[i].reputationBonus > 0) {
               this.reputation += this.game.shopTables[i].reputationBonus;
            }

            if (this.game.shopTables[i].appealBonus > 0) {
               this.appeal += this.game.shopTables[i].appealBonus;
            }

            ++this.bonusCount;
         }
      }

      // The floor's staff applies only when its category string equals the tenant's numeric
      // category turned into text.
      int staffIndex = state.getStaffForFloor(this.tenant.col);
      if (staffIndex != -1 && String.valueOf(this.tenant.target.category).equals(this.game.staffs[staffIndex].category)) {
         this.price += this.game.staffs[staffIndex].price;
         ++this.bonusCount;
      }

      if (this.ownedMask != 0) {
         int itemCount = state.itemList.size();

         // For each owned item, the bonus is the highest clamped reputation among shops on the
         // same floor whose tenant id matches the item. This shop can count itself if its id
         // matches. When none match, 0 is added but bonusCount still rises. highlight requires a
         // non-null source; refresh passes false and null.
         for(int i = 0; i < itemCount; ++i) {
            if ((this.ownedMask & 1 << i) != 0) {
               Customer item = state.getItem(i);
               // best reputation among shops of this item type on the same floor
               int best = 0;

               for(int j = 0; j < state.visitors.size(); ++j) {
                  Shop other = (Shop)state.visitors.elementAt(j);
                  if (other.tenant.col == this.tenant.col && other.tenant.target.id == item.id && other.getReputation(true) > best) {
                     best = other.getReputation(true);
                  }
               }

               this.reputation += best;
               ++this.bonusCount;
               if (highlight && source.getReputation(true) == best) {
                  GameMap.getInstance();
                  GameMap.cellToLayoutPos(this.tenant.row, this.tenant.col, this.tenant.mover);
                  this.tenant.bubbleEffect.start(0, 0, 1, 130000, 15, 0, 10, (int)this.tenant.mover.x, (int)this.tenant.mover.y);
               }
            }
         }
      }

      // Each matching entry adds the bonus, so a floor listed twice in preferredFloors is counted
      // twice.
      for(int i = 0; i < this.tenant.target.preferredFloors.length; ++i) {
         if (this.tenant.col == this.tenant.target.preferredFloors[i]) {
            this.price += categoryBonus[this.tenant.col][0];
            this.reputation += categoryBonus[this.tenant.col][1];
            ++this.bonusCount;
         }
      }

      // Category 5 tenants get no floor-band reputation.
      if (this.tenant.target.category != 5) {
         if (this.tenant.col >= 14) {
            this.reputation += tierBonus[0];
            ++this.bonusCount;
         } else if (this.tenant.col >= 9) {
            this.reputation += tierBonus[1];
            ++this.bonusCount;
         } else if (this.tenant.col < 5) {
            this.reputation += tierBonus[2];
            ++this.bonusCount;
         }
      }

      // A slot adds its service bonuses only if it holds an item and is active.
      for(int i = 0; i < this.slotCount; ++i) {
         int itemIndex = this.slotItems[i];
         if (itemIndex != -1 && this.slotActive[i]) {
            this.price += this.game.serviceTypes[itemIndex].priceBonus;
            this.reputation += this.game.serviceTypes[itemIndex].reputationBonus;
            this.appeal += this.game.serviceTypes[itemIndex].appealBonus;
            this.upkeep += this.game.serviceTypes[itemIndex].upkeepBonus;
            this.capacity += this.game.serviceTypes[itemIndex].capacity;
         }
      }

      // stockLeft never exceeds the recalculated capacity and is also held to 999 for display.
      if (this.stockLeft > this.capacity) {
         this.stockLeft = this.capacity;
      }

      if (this.stockLeft > 999) {
         this.stockLeft = 999;
      }

      // Both achievements compare clamped values and fire once, through flags 1024 and 2048.
      if (this.getPrice(true) >= 100 && !BitFlags.has(state.achievementFlagsD, 1024)) {
         state.achievementFlagsD = BitFlags.set(state.achievementFlagsD, 1024);
         AppData.getInstance().runEvent(17, AppData.getInstance().gameData.strings[0] + "\t" + this.tenant.target.displayName);
      }

      if (this.getReputation(true) >= 200 && !BitFlags.has(state.achievementFlagsD, 2048)) {
         state.achievementFlagsD = BitFlags.set(state.achievementFlagsD, 2048);
         AppData.getInstance().runEvent(18, AppData.getInstance().gameData.strings[0] + "\t" + this.tenant.target.displayName);
      }

   }

   /**
    * Period 0 is the current row and 1 the previous one. The result sums sales minus costs over
    * all 12 columns, so it can be negative.
    */
   public final int getNet(int period) {
      int total = 0;

      for(int i = 0; i < 12; ++i) {
         total += this.salesTable[period][i] - this.costTable[period][i];
      }

      return total;
   }

   public final int getCapacity(boolean clamp) {
      return !clamp || this.capacity <= 999 ? this.capacity : 999;
   }

   /**
    * A muted (busy) cell waits until stock is gone or it is closing time. It reopens only if
    * nothing is selected and no unit stands in its span, clearing the timer and counters; at
    * closing time the timer is set to 60 instead. Reopening with zero stock outside closing time
    * counts a store use. An open cell with stock counts progress up to cooldownTicks and then
    * mutes; otherwise progress counts down, and only at zero does the timer run.
    */
   public final void tick() {
      boolean lateGame = GameState.getInstance().isClosingTime();
      if (this.tenant.muted) {
         if (this.stockLeft != 0 && !lateGame) {
            return;
         }

         // a unit still standing on this cell keeps the shop from closing
         Human[] units = UnitManager.getInstance().units;
         boolean occupied = false;

         // Scans unit indices 4 through 299 for an active unit with used slots whose row lies
         // within the cell's width on the same column.
         for(int i = 4; i < 300; ++i) {
            if (units[i].state != 0 && units[i].usedSlots != 0 && units[i].tilePos[0] >= this.tenant.row && units[i].tilePos[0] < this.tenant.row + this.tenant.sizeW[0] && units[i].tilePos[1] == this.tenant.col) {
               occupied = true;
               break;
            }
         }

         if (this.selectedIndex != -1 || occupied) {
            return;
         }

         this.tenant.muted = false;
         this.tenant.timer = 0;

         for(int i = 0; i < this.tenant.counters.length; ++i) {
            this.tenant.counters[i] = -1;
         }

         if (lateGame) {
            this.tenant.timer = 60;
         }

         if (lateGame || this.stockLeft != 0) {
            return;
         }

         this.world.countStoreUse(this);
      } else if (this.stockLeft > 0 && !lateGame) {
         ++this.tenant.progress;
         if (this.tenant.progress == 1) {
            MallScreen.notifyChange();
         }

         if (this.tenant.progress >= cooldownTicks) {
            this.tenant.progress = cooldownTicks;
            this.tenant.timer = 0;
            this.tenant.muted = true;
         }
      } else {
         if (this.tenant.progress > 0) {
            --this.tenant.progress;
            if (this.tenant.progress == 0) {
               this.game.mallScreen.notifyChange();
            }
         }

         if (this.tenant.progress == 0) {
            // The modulo sends the timer to 0 when the next value would be Integer.MAX_VALUE, so
            // it wraps before it can overflow negative.
            this.tenant.timer = (this.tenant.timer + 1) % Integer.MAX_VALUE;
         }

      }
   }

   public final int getReputation(boolean clamp) {
      return !clamp || this.reputation <= 999 ? this.reputation : 999;
   }

   public final void refresh() {
      this.recalculate(false, null);
   }

   public final int getUpkeep(boolean clamp) {
      return !clamp || this.upkeep <= 999 ? this.upkeep : 999;
   }

   /**
    * Counts refreshTimer down and recalculates once, when it reaches 0. At 0 it does nothing.
    */
   public final void tickRefresh() {
      if (this.refreshTimer > 0) {
         --this.refreshTimer;
         if (this.refreshTimer == 0) {
            this.recalculate(false, null);
         }

      }
   }

   /**
    * Upkeep is clamped to 999 before being booked and charged. Paying also restocks stockLeft to
    * full capacity.
    */
   public final void payUpkeep() {
      this.costTable[0][this.game.gameData.ints[2]] += this.getUpkeep(true);
      int cost = 0 + this.getUpkeep(true);
      this.game.subtractMoney(cost);
      this.world.addExpense(cost, 1, true);
      this.stockLeft = this.capacity;
   }

   /**
    * Moves the current period into the previous row and zeroes the current one. The old previous
    * values are lost, so only two periods are kept.
    */
   public final void shiftHistory() {
      for(int i = 0; i < this.salesTable[0].length; ++i) {
         this.salesTable[1][i] = this.salesTable[0][i];
         this.costTable[1][i] = this.costTable[0][i];
      }

      for(int i = 0; i < this.salesTable[0].length; ++i) {
         this.salesTable[0][i] = 0;
         this.costTable[0][i] = 0;
      }

   }

   /**
    * Recalculates now and, through tickRefresh, again after refreshDelay ticks.
    */
   public final void startRefresh() {
      this.refreshTimer = refreshDelay;
      this.recalculate(false, null);
   }

   /**
    * Adds tickStep while tiers remain and some slot item is missing. Notification fires only on
    * the call that crosses the threshold: with threshold 100 and step 5, the step from 95 to 100
    * fires and the step from 100 to 105 does not. Flag 1 limits dialog 81 to the first crossing of
    * all.
    */
   public final void accumulate() {
      if (this.tier < this.slotCount && !hasAllItems(this)) {
         this.ticker += this.tickStep;
         if (this.ticker >= thresholds[this.tier] && this.ticker - this.tickStep < thresholds[this.tier]) {
            this.game.mallScreen.notifyChange();
            if (!BitFlags.has(this.world.achievementFlagsC, 1)) {
               this.world.achievementFlagsC = BitFlags.set(this.world.achievementFlagsC, 1);
               int floor = this.tenant.col;
               String floorLabel;
               if (floor >= 5) {
                  floor -= 5;
                  floorLabel = floor + 1 + "F";
               } else {
                  floorLabel = "B" + (-floor + 5) + "F";
               }

               this.game.mallScreen.addDialog(Dialog.create(81, floorLabel + "\t" + this.tenant.target.displayName));
            }
         }
      }

   }

   /**
    * Uses the same guards as accumulate and also requires the ticker to have reached the current
    * tier's threshold. It does not change tier.
    */
   public final boolean canUpgrade() {
      return this.tier < this.slotCount && !hasAllItems(this) && this.ticker >= thresholds[this.tier];
   }

   /**
    * Clears only the ticker; tier and itemMask stay unchanged here.
    */
   public final void collect() {
      this.ticker = 0;
      Dialog dialog = new Dialog(45);
      this.game.mallScreen.addDialog(dialog);
      Dialog.focusCell(this.tenant);
   }

   public final int getPrice() {
      return this.getPrice(true);
   }

   /**
    * Unlike price, capacity, reputation and upkeep, appeal, stock and brand have no unclamped form
    * and always read at most 999.
    */
   public final int getAppeal() {
      return this.appeal <= 999 ? this.appeal : 999;
   }

   public final int getStock() {
      return this.stock <= 999 ? this.stock : 999;
   }

   public final int getBrand() {
      return this.brand <= 999 ? this.brand : 999;
   }

   public final int getCapacity() {
      return this.getCapacity(true);
   }

   public final int getReputation() {
      return this.getReputation(true);
   }

   public final int getUpkeep() {
      return this.getUpkeep(true);
   }
}
