/*
 * Keeps the state of a mall-management game in one lazily created instance, and exposes static
 * tables that tune costs, advertising, weather, popularity and popups. Tick methods such as update
 * and updatePopups step timers, the fever phase and the popularity popups. Periodic methods such
 * as advanceTime, updateEconomy, startMonth, rollWeather and rollOverSales move reputation, money,
 * weather and the ledger, and they index months through gameContext.gameData.ints. addPopularity
 * fills a meter that starts phase 1 (fever) when it reaches getPopularityCap, and update ends that
 * phase. save and load handle the same fields in the same order, and initialize and load size
 * their arrays from the gameContext tables, so those tables must be loaded first.
 */
package game;

import app.AppData;
import app.archive.Dialog;
import app.archive.MessageWindow;
import app.battle.Animation;
import app.battle.BattleManager;
import app.battle.GameMap;
import app.battle.MapCameraController;
import app.battle.MathUtil;
import app.battle.Motion;
import ralrarex.android.ui.Canvas;
import ralrarex.android.util.BitFlags;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;
import ralrarex.android.util.Localizer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Central game state shared through a single instance, plus static tuning values read by other
 * classes. Methods that index the ledger by gameData.ints[2] treat that status entry as the
 * current month, 0 to 11.
 */
public final class GameState {
    /**
     * Shared meter that addPopularity adds to and clamps to the range 0 to getPopularityCap();
     * update resets it when the fever phase ends.
     */
    public static int popularity;

    /**
     * 0 is the normal phase and 1 is fever; addPopularity switches to 1 at the cap and adds
     * nothing while it stays 1, and update switches back after 1200 ticks.
     */
    public static int phase;

    /**
     * Counts update calls during phase 1; it is reset to 0 both when fever starts and when it
     * ends.
     */
    public static int phaseTimer;

    /**
     * Copied from nextWeather by startMonth; value 2 shows a rain message and value 3 a snow
     * message.
     */
    public static int currentWeather;
    /**
     * Chosen by rollWeather from weatherWeights, which can give 0, 1 or 2, and can then be turned
     * into 3 (snow) or forced to 1 in the first two years.
     */
    public static int nextWeather;

    /**
     * Created on the first getInstance call and reused by all later calls.
     */
    private static GameState instance = null;

    /**
     * Static, yet written by save and restored by load together with the instance fields.
     */
    public static int seasonCount = 10;

    public static int rank = 0;
    public static int level = 4;
    /**
     * Encoded as week * 100 + percent of the week: 325 means week index 3 once 25 percent of that
     * week's 10800 time units have passed; isClosingTime and advanceTime decode it this way.
     */
    public static int closingTime = 325;
    /**
     * Same encoding as closingTime: 260 is reached at week index 2 once 60 percent of the week has
     * passed, as checked by isLateTime.
     */
    public static int lateTime = 260;

    /**
     * Rows match addPopularity types 0 to 5 and columns match the economy index (100 - reputation)
     * / 20, capped at 4, so column 0 covers reputation 81 to 100 and column 4 covers 20 and below.
     */
    public static final int[][] costTable = {
        {1000, 800, 600, 400, 200},
        {-300, -300, -300, -300, -300},
        {500, 500, 500, 500, 500},
        {3000, 2500, 2000, 1500, 1000},
        {100, 100, 100, 100, 100},
        {300, 250, 200, 150, 100},
        {1000, 500, 100, -300, -500}
    };

    /**
     * Read only by addPopularity type 6 in bonus months: row 1 for the eighth month and row 2 for
     * the twelfth, with the column picked by the same economy index as costTable.
     */
    private static final int[][] subsidyTable = {
        {2000, 1500, 1000, 800, 600},
        {2500, 1850, 1200, 1000, 800},
        {3000, 2250, 1500, 1250, 1000}
    };

    /**
     * getPopularityCap starts from this value and adds capPerStep for each of capSteps.
     */
    public static int baseCap = 20000;

    public static int capPerStep = 0;

    /**
     * Upper limit for getPopularityCap; with the default values the cap is 20000.
     */
    public static int maxCap = 20000;

    /**
     * Five rows that run from the depression text in row 0 to the boom text in row 4, two lines of
     * text each, so a row can be picked by an economy level from 0 to 4.
     */
    public static final String[][] messageTable = {
        {"经济大萧条中…", "还要忍耐一阵。"},
        {"社会不太景气。", "似乎有所影响。"},
        {"还马马虎虎吧。", "很普通的样子。"},
        {"好景气的样子。", "很不错的样子。"},
        {"景气超级之好。", "泡沫经济氛围。"}
    };

    public static int heatDeviceCount = 16;
    public static int heatDeviceLimit = 20;
    public static int heatTarget = 6;
    public static int panelHeight = 20;

    /**
     * Each weather kind's weight changes by this step in rollWeather, in the same order as
     * weatherWeights.
     */
    public static final int[] weatherWeightSteps = {70, 20, 10};

    // Per advertisement: effect for each economy level (0-4), cost, id
    public static final int[][] adTable = {
        {500, 450, 400, 200, 70, 10, 0},
        {600, 500, 450, 200, 70, 45, 1},
        {700, 650, 500, 200, 200, 320, 2},
        {900, 700, 500, 500, 200, 500, 3},
        {1000, 1000, 1000, 1000, 1000, 1200, 4}
    };

    /**
     * Names and descriptions line up with the adTable rows and the adActive flags by index.
     */
    public static final String[] adNames = {"发小广告", "网络广告", "宣传汽车", "广告气球", "TVCM"};

    public static final String[] adDescriptions = {
        "利用小广告宣传",
        "利用网络宣传",
        "利用宣传汽车宣传",
        "利用广告气球宣传",
        "利用电视广告宣传"
    };

    /**
     * Rise distance for a popup's Motion in units of 1/10000 pixel, since drawPopularityPopups
     * divides the position by 10000; 80000 is 8 pixels.
     */
    public static int popupRiseDistance = 80000;

    /**
     * Frame thresholds on queueElapsed: before 5 the popup is hidden, from 5 to 8 it follows its
     * Motion, from 9 to 14 it stays at or above the base line, from 15 it sits on the base line,
     * and updatePopups turns it off at 31.
     */
    public static int[] popupFrames = {5, 9, 15, 31};

    /**
     * getLevelLabel picks an entry by value bands 0-29, 30-69, 70-99, 100-199, 200-299 and 300
     * upward.
     */
    public static final String[] reputationLabels = {"微妙", "低", "普通", "高", "很高", "极高"};

    public int dayTotal;
    /**
     * Rank progress from 0 to 5; rankUp stops at 5, and several methods treat stage 5 as having no
     * further goals or promotion countdown.
     */
    public int stage;
    public int storeLevel;
    public int bestCash;
    /**
     * Multiplied by capPerStep in getPopularityCap, so raising it raises the popularity cap until
     * maxCap.
     */
    public int capSteps;
    /**
     * Next slot of the three-slot popup ring; addPopularity advances it modulo 3, so the fourth
     * popup reuses the first slot.
     */
    public int queueIndex;
    /**
     * Economy value kept between bounds that widen with elapsed months (41-79, then 21-79, then
     * 0-100); reputation / 20 gives the economy level used for music, ads and dialogs.
     */
    public int reputation;
    /**
     * Goal that updateEconomy picks whenever reputationTimer runs out; reputation moves toward it
     * by levelReputationBonus per call.
     */
    public int targetReputation;
    /**
     * Counts updateEconomy calls until the next target is chosen; it is set to 2 or 3 when a
     * target is picked, so it is never zero when it divides there.
     */
    public int reputationTimer;
    /**
     * Cycles 0 to 4, advancing each time timer.step() reports true in update.
     */
    public int animFrame;
    public int rentDue;
    public int cooldown;
    public int reviewCount;
    public int achievementFlagsA;
    public int achievementFlagsB;
    public int achievementFlagsC;
    public int trophyFlags;
    public int menuFlags;
    public int achievementFlagsD;
    /**
     * Countdown set to 18360 by rankUp below stage 5 and reduced by update's delta; reaching 0
     * sets promoFlags and queues the promotion dialogs.
     */
    public int pendingDays;
    /**
     * False while a promotion countdown runs; update sets it once pendingDays runs out, and rankUp
     * clears it again.
     */
    public boolean promoFlags;
    public int countA;
    public int countB;
    public int countC;
    /**
     * Next slot of the 14-slot effects ring; each add*Effect call takes two slots and wraps modulo
     * effects.length.
     */
    public int effectIndex;
    public boolean pendingFlag;
    /**
     * Amount added to reputation on each updateEconomy call; updateEconomy zeroes it when
     * reputation hits a bound and recomputes it when a new target is picked.
     */
    public int levelReputationBonus;
    /**
     * Next month's reputation, estimated by rollWeather as reputation plus levelReputationBonus
     * and clamped with the same month bounds as updateEconomy.
     */
    public int forecastReputation;

    /**
     * One entry per gameContext.rooms entry; sized by initialize or load.
     */
    public int[] itemCounts;

    public boolean[] itemFlagsA;
    public boolean[] itemFlagsB;
    public boolean[] staffFlagsA;
    public boolean[] staffFlagsB;
    public boolean[] staffFlagsC;
    public boolean[] staffFlagsD;
    /**
     * Indexed like gameContext.guestSlots; startMonth and updateTotals only consider unlocked
     * slots.
     */
    public boolean[] guestUnlocked;
    public boolean[] staffUnlocked;
    public boolean middleWindowFlag;
    public int middleWindowCount;
    public int middleWindowMode;
    /**
     * Kept between 0 and 9999 by addMoney and spendMoney.
     */
    public int money;
    /**
     * Per-category share weight computed by calcWeights; calcMarketInputs reads it, so calcWeights
     * must run first.
     */
    public float[] weights;
    /**
     * Drift added into the economy roll in updateEconomy; it is not saved, so it restarts at 0 in
     * a new session.
     */
    private int moodBonus;
    /**
     * Session-only counter for countStoreUse; it is not saved.
     */
    private int servedCount;
    /**
     * Running sum of every addMoney amount without the 9999 cap applied to money; buildReport
     * scores it.
     */
    public int totalMoney;
    public int dayCounter;
    public int monthCounter;
    /**
     * The four item arrays are indexed like gameContext.tenantTypes and are recreated by
     * initialize and load.
     */
    public int[] itemLevels;

    public boolean[] itemUnlocked;

    public boolean[] itemOwned;

    public boolean[] itemSeen;
    public int weekCounter;
    public int visitCount;

    public int totalPrice;
    public int totalReputation;
    public int totalAppeal;
    public int totalUpkeep;
    public int totalCapacity;
    public int averageStock;
    public int eventCount;

    /**
     * Holds Shop instances; update, updateTotals and the sales methods all cast its elements to
     * Shop.
     */
    public Vector visitors = new Vector();
    /**
     * Tenant type ids wrapped as Integer; unlockEvent adds them, removeEvent removes them, and
     * isAvailable searches them.
     */
    public Vector queueList = new Vector();
    /**
     * Goal flags for the current stage: sales, store count, records and required tenant, set by
     * checkGoals.
     */
    public boolean[] goalFlags = new boolean[4];
    /**
     * One value per month index 0 to 11; startMonth zeroes the current month's entry.
     */
    public int[] monthValues = new int[12];
    // [current/previous][category][month][income/expense]
    public int[][][][] ledger = new int[2][6][12][2];
    /**
     * Per tenant category (0 to 6) weighted store size written by calcMarketInputs; monthSpendB
     * holds each category's percentage of the total.
     */
    public int[] monthSpendA = new int[7];
    public int[] monthSpendB = new int[7];
    /**
     * Share for the three areas other than area 1, each in the range 20 to 100, written by
     * updateMarketShare and read by startMonth.
     */
    public int[] marketShare = new int[3];

    /**
     * The four popup arrays form a ring of three popularity popups addressed by queueIndex.
     */
    public Motion[] queueEffects = new Motion[3];
    public boolean[] queueActive = new boolean[3];
    public int[] queueElapsed = new int[3];

    /**
     * Signed percent of the popularity cap shown by the popup in the same slot.
     */
    public int[] queueAmount = new int[3];

    /**
     * Cumulative roll limits for the five economy steps in updateEconomy; a roll below 7 gives
     * step 0, below 19 step 1, and so on up to 100.
     */
    private final int[] levelThresholds = {7, 19, 59, 84, 100};
    /**
     * Staff index per slot, or -1 when the slot is empty; getStaffForFloor maps floors onto these
     * slots.
     */
    public int[] hiredStaff = new int[4];
    public int[] adSlotCounts = new int[4];

    /**
     * Weights for the next month's weather: index 0, 1 and 2 match nextWeather. load replaces this
     * array.
     */
    public int[] weatherWeights = {2500, 100, 50};

    public final int[] dayCosts = {20, 50, 90, 100, 155, 10, 95};

    /**
     * update advances animFrame whenever this motion's step() returns true; save and load include
     * its state.
     */
    public Motion timer = new Motion(30000, 5, 8);

    /**
     * One flag per adTable row; updateEconomy charges and applies each active ad in the second
     * week.
     */
    public boolean[] adActive = new boolean[5];

    public int[][] bonusTable = new int[48][2];
    public int[] bonusCounts = new int[5];
    public int[] bonusFlags = new int[12];
    /**
     * Filled by collectItems with the tenant types of category 5 and read by getItem and
     * indexOfItem.
     */
    public Vector itemList = new Vector();

    /**
     * startMonth shows one of these at random when currentWeather is 2; weatherSnowTexts is used
     * for weather 3.
     */
    private final String[] weatherRainTexts = {
        "本月有雨。  ",
        "本月有小雨。  ",
        "本月有大雨。  "
    };

    private final String[] weatherSnowTexts = {
        "本月有雪。 ",
        "本月有暴风雪。  "
    };

    final int maxRecords = 22;

    /**
     * Five rows of raw value and derived score filled by buildReport.
     */
    public long[][] reportValues = new long[5][2];

    private final int monthA = 6;
    private final int monthB = 7;
    private final int hourA = 66;
    private final int hourB = 84;
    private final int hourC = 8;
    private final int hourD = 82;
    private final int hourE = 83;
    private final int hourF = 81;
    private final int hourG = 79;
    private final int hourH = 76;
    private final int hourI = 72;
    private final int hourJ = 85;
    private final int dayA = 17;
    private final int dayB = 33;
    private final int dayC = 38;
    private final int dayD = 46;
    private final int dayE = 47;

    /**
     * Shared application object that provides the data tables, the calendar values in
     * gameData.ints, the screens and the cost handling.
     */
    public AppData gameContext;
    /**
     * Ring of reusable effect animations written by addSmallEffect and addLaunchEffect and drawn
     * by drawEffects.
     */
    public Animation[] effects;

    /**
     * Creates only the effect ring; the arrays sized from game tables are created later by
     * initialize or load.
     */
    public GameState() {
        gameContext = AppData.getInstance();

        effects = new Animation[14];
        for (int i = 0; i < effects.length; i++)
            effects[i] = new Animation();
    }

    public static GameState getInstance() {
        if (instance == null)
            instance = new GameState();
        return instance;
    }

    /**
     * Draws a signed popup number with an icon to its left; gains use animation 43, image 21 and
     * number font 21, losses use 48, 25 and 25.
     */
    private void drawPopularityChange(Canvas canvas, int amount, int x, int y) {
        int abs = Math.abs(amount);
        String debugText = "temp_value : " + abs;
        if (amount >= 0) {
            int iconX = x - 8 - 10;
            // The icon sits 18 pixels left of x and moves 8 more for two-digit values: amount 7
            // puts it at x - 18, amount 12 at x - 26.
            int drawX = amount >= 10 ? iconX - 8 : iconX;
            AppData.drawFrameSpritesWithImage(canvas, drawX, y, gameContext.spriteSheet.animations[43], gameContext.spriteSheet.images[21], 10);
            gameContext.drawNumber(canvas, 21, "", abs, "", x, y, 0, 4);
        } else {
            int iconX = x - 8 - 10;
            int drawX = amount <= -10 ? iconX - 8 : iconX;
            AppData.drawFrameSpritesWithImage(canvas, drawX, y, gameContext.spriteSheet.animations[48], gameContext.spriteSheet.images[25], 11);
            gameContext.drawNumber(canvas, 25, "", abs, "", x, y, 0, 4);
        }
    }

    /**
     * Months are 0-based, so this is true for index 7 and index 11.
     */
    public static boolean isBonusMonth(int month) {
        return month + 1 == 8 || month + 1 == 12;
    }

    /**
     * Uses integer division: value 350 gives ((650 / 100) + 1) * 500 = 7 * 500 = 3500, and value
     * 1000 gives 500.
     */
    public static int calcCost(int value) {
        return ((1000 - value) / 100 + 1) * 100 * 5;
    }

    /**
     * Bands are checked in order; values from 300 upward get the last label.
     */
    public static String getLevelLabel(int value) {
        return value >= 0 && value < 30 ? reputationLabels[0]
                : value >= 30 && value < 70 ? reputationLabels[1]
                : value >= 70 && value < 100 ? reputationLabels[2]
                : value >= 100 && value < 200 ? reputationLabels[3]
                : value >= 200 && value < 300 ? reputationLabels[4] : reputationLabels[5];
    }

    // 0: spring, 1: summer, 2: autumn, 3: winter
    private static int getSeason(int month) {
        // Months are 0-based: 11, 0 and 1 give winter (3), 2 to 4 spring (0), 5 to 7 summer (1), 8
        // to 10 autumn (2), and any other value leaves 0.
        int season = 0;
        if (month != 11 && month != 0 && month != 1) {
            if (month != 2 && month != 3 && month != 4) {
                if (month != 5 && month != 6 && month != 7) {
                    if (month == 8 || month == 9 || month == 10) {
                        season = 2;
                    }
                } else {
                    season = 1;
                }
            }
        } else {
            season = 3;
        }
        return season;
    }

    /**
     * Computes a popularity change for an event type, adds it to popularity, possibly starts
     * fever, queues a popup and returns the amount. With reputation 50 the economy column is 2, so
     * type 0 gives 600, or 1100 when value equals the current season. Types 7, 8 and 10 read value
     * as a percent of the cap: 25 with a cap of 20000 gives 5000. Type 9 adds value unchanged.
     */
    public final int addPopularity(int type, int value) {
        int amount = 0;
        // During fever nothing is added, no popup is queued and 0 is returned.
        if (phase != 1) {
            // Higher reputation gives a lower column here: reputation 90 gives (100 - 90) / 20 =
            // 0, reputation 30 gives 3.
            int economy = (100 - reputation) / 20;
            int season = getSeason(gameContext.gameData.ints[2]);
            if (economy > 4) {
                economy = 4;
            }
            switch (type) {
                case 0:
                    amount = costTable[type][economy];
                    if (value == season) {
                        amount += 500;
                    }
                    break;
                case 1:
                    amount = costTable[type][economy];
                    break;
                case 2:
                    amount = costTable[type][economy];
                    break;
                case 3:
                    amount = costTable[type][economy];
                    if (value == season) {
                        amount += 500;
                    }
                    // Type 3 yields nothing outside the two bonus months, even when the season
                    // matches.
                    if (!isBonusMonth(gameContext.gameData.ints[2])) {
                        amount = 0;
                    }
                    break;
                case 4:
                    amount = costTable[type][economy];
                    if (value == 1) {
                        amount += 700;
                    }
                    break;
                case 5:
                    amount = costTable[type][economy];
                    break;
                case 6: {
                    int month = gameContext.gameData.ints[2];
                    if (isBonusMonth(month)) {
                        // The row is 1 for the eighth month and 2 for the twelfth; only those two
                        // months reach this line.
                        int row = month + 1 == 8 ? 1 : month + 1 == 12 ? 2 : 0;
                        amount = subsidyTable[row][economy];
                        break;
                    }
                    amount = 0;
                    break;
                }
                case 7:
                    amount = MathUtil.interpolateClampedInt(value, 0, 100, 0, getPopularityCap(), true);
                    break;
                case 8:
                    amount = MathUtil.interpolateClampedInt(value, 0, 100, 0, getPopularityCap(), true);
                    break;
                case 9:
                    amount = value;
                    break;
                case 10:
                    amount = MathUtil.interpolateClampedInt(value, 0, 100, 0, getPopularityCap(), true);
                    break;
                default:
                    amount = 0;
                    break;
            }
            // The change is applied before the cap check, so one large gain that crosses the cap
            // is trimmed to exactly the cap.
            if ((popularity += amount) >= getPopularityCap()) {
                // Popularity reached the cap: the fever phase starts
                popularity = getPopularityCap();
                phase = 1;
                phaseTimer = 0;
                MessageWindow.refresh();
                gameContext.mallScreen.closeAll();
                gameContext.playBgm(4);
                // Bit 8192 of achievementFlagsB makes dialog 60 appear only the first time fever
                // starts; later fevers get dialog 64.
                if (!BitFlags.has(achievementFlagsB, 8192)) {
                    achievementFlagsB = BitFlags.set(achievementFlagsB, 8192);
                    gameContext.mallScreen.addDialog(Dialog.create(60, gameContext.gameData.strings[0]));
                } else {
                    gameContext.mallScreen.addDialog(Dialog.create(64, null));
                }
                // Bit 512 of trophyFlags makes event 15 run only once.
                if (!BitFlags.has(trophyFlags, 512)) {
                    trophyFlags = BitFlags.set(trophyFlags, 512);
                    AppData.getInstance().runEvent(15, AppData.getInstance().gameData.strings[0]);
                }
            } else if (popularity < 0) {
                popularity = 0;
            }
            // The popup shows the change as a percent of the cap: with a cap of 20000 an amount of
            // 2000 shows 10 and a loss of 4000 shows -20; a percent of 0 queues nothing.
            int percent = MathUtil.interpolateClampedInt(Math.abs(amount), 0, getPopularityCap(), 0, 100, true);
            if (percent != 0) {
                int shown = amount < 0 ? percent * -1 : percent;
                // The slot at queueIndex is overwritten even if its popup is still showing.
                queueActive[queueIndex] = true;
                queueElapsed[queueIndex] = 0;
                queueAmount[queueIndex] = shown;
                queueEffects[queueIndex].configure(popupRiseDistance, popupFrames[1] - popupFrames[0], popupFrames[0]);
                // The ring index wraps after three entries.
                queueIndex = (queueIndex + 1) % 3;
            }
        }
        return amount;
    }

    /**
     * Runs the per-tick work: each store's tick, the animation frame, the end of fever and the
     * promotion countdown.
     */
    public final void update(int delta) {
        for (int i = 0; i < visitors.size(); i++) {
            ((Shop) visitors.elementAt(i)).tick();
        }
        if (timer.step()) {
            animFrame = (animFrame + 1) % 5;
        }
        // phaseTimer only counts in phase 1; fever ends once it reaches 1200.
        if (phase == 1 && ++phaseTimer >= 1200) {
            phase = 0;
            phaseTimer = 0;
            GameMap.getInstance();
            // An elevator area of 0 is replaced by 1 so the following division cannot divide by
            // zero.
            int roomCount = GameMap.getElevatorArea();
            int divisor = roomCount == 0 ? 1 : roomCount;
            // Reputation per area times 100 is mapped from 0-2000 onto 0-35, and stage 0-5 onto
            // 0-15; stage 5 with a base of 35 restarts popularity at (15 + 35) * 100 = 5000.
            int base = MathUtil.interpolateClampedInt(totalReputation * 100 / divisor, 0, 2000, 0, 35, true);
            popularity = (MathUtil.interpolateClampedInt(stage, 0, 5, 0, 15, true) + base) * 100;
            gameContext.mallScreen.showMessage("狂热期结束。 ", 15);
            gameContext.playBgm(3);
        }
        // The countdown only runs while promoFlags is false, days remain and the final stage has
        // not been reached.
        if (!promoFlags && pendingDays > 0 && stage != 5) {
            pendingDays -= delta;
            if (pendingDays <= 0) {
                promoFlags = true;
                pendingDays = 0;
                gameContext.mallScreen.addDialog(Dialog.create(106, null));
                gameContext.mallScreen.addDialog(new Dialog(82, 1));
            }
        }
    }

    /**
     * Takes two consecutive slots of the effects ring, so once all 14 are busy the oldest effects
     * are restarted.
     */
    public final void addSmallEffect(int x, int y, int delay) {
        effects[effectIndex].start(75, 2, 0, 0, 14, delay + 3, 0, x, y + 35);
        // Each slot advance wraps modulo 14.
        effectIndex = (effectIndex + 1) % effects.length;
        effects[effectIndex].start(75, 3, 0, -350000, delay, 0, 0, x, y);
        effectIndex = (effectIndex + 1) % effects.length;
    }

    /**
     * Adds to this year's income for the current month; category 5 is the running total, so
     * callers pass addToTotal only when the amount should also count there.
     */
    public final void addIncome(int amount, int category, boolean addToTotal) {
        ledger[0][category][gameContext.gameData.ints[2]][0] += amount;
        if (addToTotal) {
            ledger[0][5][gameContext.gameData.ints[2]][0] += amount;
        }
    }

    /**
     * Marks the tenant type unlocked, then queues it by queueMode: 0 appends even if it is already
     * queued, 1 puts it at the front only when absent, any other mode puts it at the front every
     * time.
     */
    public final void unlockEvent(Customer event) {
        if (!itemUnlocked[event.id]) {
            itemUnlocked[event.id] = true;
        }
        if (event.queueMode == 0) {
            queueList.addElement(new Integer(event.id));
        } else if (event.queueMode == 1) {
            if (queueList.indexOf(new Integer(event.id)) == -1) {
                queueList.insertElementAt(new Integer(event.id), 0);
            }
        } else {
            queueList.insertElementAt(new Integer(event.id), 0);
        }
    }

    public final void unlockStaff(Facility staff) {
        staffUnlocked[staff.id] = true;
    }

    public final void unlockCustomer(Customer2 customer) {
        guestUnlocked[customer.id] = true;
    }

    public final void addStore(Shop store) {
        visitors.addElement(store);
    }

    /**
     * Raises the stage by one (up to 5), adds the stage record, grants the promotion-menu unlock
     * at stage 2, queues the follow-up dialogs and restarts or ends the promotion countdown.
     */
    public final void rankUp(Dialog dialog) {
        stage++;
        // A call at stage 5 stays at 5 and falls through to the stage-5 record and dialog again.
        if (stage > 5) {
            stage = 5;
        } else if (stage <= 4) {
            achievementFlagsD = BitFlags.set(achievementFlagsD, 8);
        }
        if (stage == 1) {
            // The record for stage n comes from gameContext.rooms[n + 1], with the player name and
            // stage joined by a tab.
            gameContext.addRecord(gameContext.rooms[2].id, gameContext.gameData.strings[0] + "\t" + stage, dialog);
        }
        if (stage == 2) {
            gameContext.addRecord(gameContext.rooms[3].id, gameContext.gameData.strings[0] + "\t" + stage, dialog);
            if (!BitFlags.has(menuFlags, 4)) {
                menuFlags = BitFlags.set(menuFlags, 4);
                gameContext.mallScreen.showMessage("菜单追加了｢开始促销｣", 60);
                achievementFlagsD = BitFlags.set(achievementFlagsD, 16);
            }
        }
        if (stage == 3) {
            gameContext.addRecord(gameContext.rooms[4].id, gameContext.gameData.strings[0] + "\t" + stage, dialog);
        }
        if (stage == 4) {
            gameContext.addRecord(gameContext.rooms[5].id, gameContext.gameData.strings[0] + "\t" + stage, dialog);
        }
        if (stage == 5) {
            gameContext.addRecord(gameContext.rooms[6].id, gameContext.gameData.strings[0] + "\t" + stage, dialog);
        }
        // Dialog 71 is chained first; the stage-specific dialog follows it.
        dialog.addNext(new Dialog(71));
        if (stage < 5) {
            dialog.addNext(Dialog.create(25, gameContext.gameData.strings[0] + "\t" + stage));
            promoFlags = false;
            // Restarts the countdown that update uses to unlock the next promotion.
            pendingDays = 18360;
        } else {
            dialog.addNext(Dialog.create(97, gameContext.gameData.strings[0]));
            promoFlags = false;
            pendingDays = 0;
        }
    }

    /**
     * Reads fields in exactly the order save writes them; any exception is printed and stops the
     * read, so fields after the failure keep their earlier values.
     */
    public final void load(InputStream stream) {
        try {
            seasonCount = StreamUtil.readInt(stream);
            rank = StreamUtil.readInt(stream);
            level = StreamUtil.readInt(stream);
            money = StreamUtil.readInt(stream);
            totalMoney = StreamUtil.readInt(stream);
            dayCounter = StreamUtil.readInt(stream);
            monthCounter = StreamUtil.readInt(stream);
            // These arrays are replaced rather than filled, so gameContext.tenantTypes must already be
            // loaded.
            itemLevels = new int[gameContext.tenantTypes.length];
            itemUnlocked = new boolean[gameContext.tenantTypes.length];
            itemOwned = new boolean[gameContext.tenantTypes.length];
            itemSeen = new boolean[gameContext.tenantTypes.length];
            for (int i = 0; i < gameContext.tenantTypes.length; i++) {
                itemLevels[i] = StreamUtil.readInt(stream);
            }
            for (int i = 0; i < gameContext.tenantTypes.length; i++) {
                itemUnlocked[i] = StreamUtil.readBoolean(stream);
            }
            for (int i = 0; i < gameContext.tenantTypes.length; i++) {
                itemOwned[i] = StreamUtil.readBoolean(stream);
            }
            for (int i = 0; i < gameContext.tenantTypes.length; i++) {
                itemSeen[i] = StreamUtil.readBoolean(stream);
            }
            weekCounter = StreamUtil.readInt(stream);
            visitCount = StreamUtil.readInt(stream);
            for (int i = 0; i < goalFlags.length; i++) {
                goalFlags[i] = StreamUtil.readBoolean(stream);
            }
            stage = StreamUtil.readInt(stream);
            storeLevel = StreamUtil.readInt(stream);
            bestCash = StreamUtil.readInt(stream);
            for (int i = 0; i < 12; i++) {
                monthValues[i] = StreamUtil.readInt(stream);
            }
            for (int i = 0; i < ledger.length; i++) {
                for (int j = 0; j < ledger[i].length; j++) {
                    for (int k = 0; k < ledger[i][j].length; k++) {
                        ledger[i][j][k][0] = StreamUtil.readInt(stream);
                        ledger[i][j][k][1] = StreamUtil.readInt(stream);
                    }
                }
            }
            // popularity and phase are static, so loading also changes the values that other code
            // reads through the class.
            popularity = StreamUtil.readInt(stream);
            capSteps = StreamUtil.readInt(stream);
            for (int i = 0; i < monthSpendA.length; i++) {
                monthSpendA[i] = StreamUtil.readInt(stream);
            }
            for (int i = 0; i < monthSpendB.length; i++) {
                monthSpendB[i] = StreamUtil.readInt(stream);
            }
            for (int i = 0; i < marketShare.length; i++) {
                marketShare[i] = StreamUtil.readInt(stream);
            }
            phase = StreamUtil.readInt(stream);
            phaseTimer = StreamUtil.readInt(stream);
            reputation = StreamUtil.readInt(stream);
            targetReputation = StreamUtil.readInt(stream);
            reputationTimer = StreamUtil.readInt(stream);
            levelReputationBonus = StreamUtil.readInt(stream);
            forecastReputation = StreamUtil.readInt(stream);
            itemCounts = new int[gameContext.rooms.length];
            itemFlagsA = new boolean[gameContext.rooms.length];
            itemFlagsB = new boolean[gameContext.rooms.length];
            for (int i = 0; i < gameContext.rooms.length; i++) {
                itemCounts[i] = StreamUtil.readInt(stream);
            }
            for (int i = 0; i < gameContext.rooms.length; i++) {
                itemFlagsA[i] = StreamUtil.readBoolean(stream);
            }
            for (int i = 0; i < gameContext.rooms.length; i++) {
                itemFlagsB[i] = StreamUtil.readBoolean(stream);
            }
            staffFlagsA = new boolean[gameContext.shopTables.length];
            staffFlagsB = new boolean[gameContext.shopTables.length];
            staffFlagsC = new boolean[gameContext.shopTables.length];
            staffFlagsD = new boolean[gameContext.shopTables.length];
            for (int i = 0; i < gameContext.shopTables.length; i++) {
                staffFlagsA[i] = StreamUtil.readBoolean(stream);
            }
            for (int i = 0; i < gameContext.shopTables.length; i++) {
                staffFlagsB[i] = StreamUtil.readBoolean(stream);
            }
            for (int i = 0; i < gameContext.shopTables.length; i++) {
                staffFlagsC[i] = StreamUtil.readBoolean(stream);
            }
            for (int i = 0; i < gameContext.shopTables.length; i++) {
                staffFlagsD[i] = StreamUtil.readBoolean(stream);
            }
            guestUnlocked = new boolean[gameContext.guestSlots.length];
            for (int i = 0; i < gameContext.guestSlots.length; i++) {
                guestUnlocked[i] = StreamUtil.readBoolean(stream);
            }
            staffUnlocked = new boolean[gameContext.staffs.length];
            for (int i = 0; i < gameContext.staffs.length; i++) {
                staffUnlocked[i] = StreamUtil.readBoolean(stream);
            }
            for (int i = 0; i < hiredStaff.length; i++) {
                hiredStaff[i] = StreamUtil.readInt(stream);
            }
            currentWeather = StreamUtil.readInt(stream);
            nextWeather = StreamUtil.readInt(stream);
            // A fresh array replaces the default weights before the three saved values are read.
            weatherWeights = new int[3];
            for (int i = 0; i < weatherWeights.length; i++) {
                weatherWeights[i] = StreamUtil.readInt(stream);
            }
            middleWindowFlag = StreamUtil.readBoolean(stream);
            middleWindowCount = StreamUtil.readInt(stream);
            middleWindowMode = StreamUtil.readInt(stream);
            System.out.println("flg_middleWindow = " + middleWindowFlag + ", cnt_middleWindow = " + middleWindowCount + ", mode_middleWindow = " + middleWindowMode);
            // A count prefix comes first, then one tenant id per queued entry.
            int count = StreamUtil.readInt(stream);
            for (int i = 0; i < count; i++) {
                queueList.addElement(new Integer(StreamUtil.readInt(stream)));
            }
            timer.load(stream);
            animFrame = StreamUtil.readInt(stream);
            rentDue = StreamUtil.readInt(stream);
            cooldown = StreamUtil.readInt(stream);
            reviewCount = StreamUtil.readInt(stream);
            achievementFlagsA = StreamUtil.readInt(stream);
            achievementFlagsB = StreamUtil.readInt(stream);
            achievementFlagsC = StreamUtil.readInt(stream);
            trophyFlags = StreamUtil.readInt(stream);
            menuFlags = StreamUtil.readInt(stream);
            achievementFlagsD = StreamUtil.readInt(stream);
            for (int i = 0; i < adActive.length; i++) {
                adActive[i] = StreamUtil.readBoolean(stream);
            }
            promoFlags = StreamUtil.readBoolean(stream);
            pendingDays = StreamUtil.readInt(stream);
            // After all fields are read, the camera layout and the totals are rebuilt from the
            // restored state.
            MapCameraController.getInstance().initLayout();
            getInstance().updateTotals();
            // Popup motions are new objects rather than saved state, so popups start fresh after a
            // load.
            for (int i = 0; i < 3; i++) {
                queueEffects[i] = new Motion();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes every field in the order load reads it; a field added here must be added to load at
     * the same position.
     */
    public final void save(OutputStream stream) throws IOException {
        StreamUtil.writeInt(stream, seasonCount);
        StreamUtil.writeInt(stream, rank);
        StreamUtil.writeInt(stream, level);
        StreamUtil.writeInt(stream, money);
        StreamUtil.writeInt(stream, totalMoney);
        StreamUtil.writeInt(stream, dayCounter);
        StreamUtil.writeInt(stream, monthCounter);
        for (int i = 0; i < gameContext.tenantTypes.length; i++) {
            StreamUtil.writeInt(stream, itemLevels[i]);
        }
        for (int i = 0; i < gameContext.tenantTypes.length; i++) {
            StreamUtil.writeBoolean(stream, itemUnlocked[i]);
        }
        for (int i = 0; i < gameContext.tenantTypes.length; i++) {
            StreamUtil.writeBoolean(stream, itemOwned[i]);
        }
        for (int i = 0; i < gameContext.tenantTypes.length; i++) {
            StreamUtil.writeBoolean(stream, itemSeen[i]);
        }
        StreamUtil.writeInt(stream, weekCounter);
        StreamUtil.writeInt(stream, visitCount);
        for (int i = 0; i < goalFlags.length; i++) {
            StreamUtil.writeBoolean(stream, goalFlags[i]);
        }
        StreamUtil.writeInt(stream, stage);
        StreamUtil.writeInt(stream, storeLevel);
        StreamUtil.writeInt(stream, bestCash);
        for (int i = 0; i < monthValues.length; i++) {
            StreamUtil.writeInt(stream, monthValues[i]);
        }
        for (int i = 0; i < ledger.length; i++) {
            for (int j = 0; j < ledger[i].length; j++) {
                for (int k = 0; k < ledger[i][j].length; k++) {
                    StreamUtil.writeInt(stream, ledger[i][j][k][0]);
                    StreamUtil.writeInt(stream, ledger[i][j][k][1]);
                }
            }
        }
        StreamUtil.writeInt(stream, popularity);
        StreamUtil.writeInt(stream, capSteps);
        for (int i = 0; i < monthSpendA.length; i++) {
            StreamUtil.writeInt(stream, monthSpendA[i]);
        }
        for (int i = 0; i < monthSpendB.length; i++) {
            StreamUtil.writeInt(stream, monthSpendB[i]);
        }
        for (int i = 0; i < marketShare.length; i++) {
            StreamUtil.writeInt(stream, marketShare[i]);
        }
        StreamUtil.writeInt(stream, phase);
        StreamUtil.writeInt(stream, phaseTimer);
        StreamUtil.writeInt(stream, reputation);
        StreamUtil.writeInt(stream, targetReputation);
        StreamUtil.writeInt(stream, reputationTimer);
        StreamUtil.writeInt(stream, levelReputationBonus);
        StreamUtil.writeInt(stream, forecastReputation);
        for (int i = 0; i < gameContext.rooms.length; i++) {
            StreamUtil.writeInt(stream, itemCounts[i]);
        }
        for (int i = 0; i < gameContext.rooms.length; i++) {
            StreamUtil.writeBoolean(stream, itemFlagsA[i]);
        }
        for (int i = 0; i < gameContext.rooms.length; i++) {
            StreamUtil.writeBoolean(stream, itemFlagsB[i]);
        }
        for (int i = 0; i < gameContext.shopTables.length; i++) {
            StreamUtil.writeBoolean(stream, staffFlagsA[i]);
        }
        for (int i = 0; i < gameContext.shopTables.length; i++) {
            StreamUtil.writeBoolean(stream, staffFlagsB[i]);
        }
        for (int i = 0; i < gameContext.shopTables.length; i++) {
            StreamUtil.writeBoolean(stream, staffFlagsC[i]);
        }
        for (int i = 0; i < gameContext.shopTables.length; i++) {
            StreamUtil.writeBoolean(stream, staffFlagsD[i]);
        }
        for (int i = 0; i < gameContext.guestSlots.length; i++) {
            StreamUtil.writeBoolean(stream, guestUnlocked[i]);
        }
        for (int i = 0; i < gameContext.staffs.length; i++) {
            StreamUtil.writeBoolean(stream, staffUnlocked[i]);
        }
        for (int i = 0; i < hiredStaff.length; i++) {
            StreamUtil.writeInt(stream, hiredStaff[i]);
        }
        StreamUtil.writeInt(stream, currentWeather);
        StreamUtil.writeInt(stream, nextWeather);
        for (int i = 0; i < weatherWeights.length; i++) {
            StreamUtil.writeInt(stream, weatherWeights[i]);
        }
        StreamUtil.writeBoolean(stream, middleWindowFlag);
        StreamUtil.writeInt(stream, middleWindowCount);
        StreamUtil.writeInt(stream, middleWindowMode);
        // Writes the size first so load knows how many ids follow.
        StreamUtil.writeInt(stream, queueList.size());
        for (int i = 0; i < queueList.size(); i++) {
            StreamUtil.writeInt(stream, ((Integer) queueList.elementAt(i)).intValue());
        }
        // Delegates the timer's own state to the Motion object.
        timer.save(stream);
        StreamUtil.writeInt(stream, animFrame);
        StreamUtil.writeInt(stream, rentDue);
        StreamUtil.writeInt(stream, cooldown);
        StreamUtil.writeInt(stream, reviewCount);
        StreamUtil.writeInt(stream, achievementFlagsA);
        StreamUtil.writeInt(stream, achievementFlagsB);
        StreamUtil.writeInt(stream, achievementFlagsC);
        StreamUtil.writeInt(stream, trophyFlags);
        StreamUtil.writeInt(stream, menuFlags);
        StreamUtil.writeInt(stream, achievementFlagsD);
        for (int i = 0; i < adActive.length; i++) {
            StreamUtil.writeBoolean(stream, adActive[i]);
        }
        StreamUtil.writeBoolean(stream, promoFlags);
        StreamUtil.writeInt(stream, pendingDays);
    }

    /**
     * Draws each active popup at a fixed anchor 7 pixels from the right edge (after the display's
     * offset) and 29 pixels above the bottom.
     */
    public final void drawPopularityPopups(Canvas canvas) {
        int x = MessageWindow.display.getWidth() - 7 - MessageWindow.display.getOffsetX();
        int y = MessageWindow.display.getHeight() - 29;
        for (int i = 0; i < queueActive.length; i++) {
            // Popups in their first popupFrames[0] ticks are not drawn.
            if (queueActive[i] && queueElapsed[i] >= popupFrames[0]) {
                if (queueElapsed[i] < popupFrames[1]) {
                    drawPopularityChange(canvas, queueAmount[i], x, y + 2 - queueEffects[i].position / 10000);
                } else if (queueElapsed[i] < popupFrames[2]) {
                    // From frame 9 the popup is clamped so it never drops below the anchor line.
                    int popupY = y + 2 - queueEffects[i].position / 10000;
                    if (popupY > y) {
                        popupY = y;
                    }
                    drawPopularityChange(canvas, queueAmount[i], x, popupY);
                } else {
                    drawPopularityChange(canvas, queueAmount[i], x, y);
                }
            }
        }
    }

    /**
     * Sets up a new game from the gameContext tables, which must already be loaded because every
     * array is sized from them.
     */
    public final void initialize() {
        money = 10;
        dayCounter = 1000;
        monthCounter = 1000;
        // A new game starts halfway to the cap: 10000 with the default cap of 20000.
        popularity = getPopularityCap() / 2;

        itemLevels = new int[gameContext.tenantTypes.length];
        itemUnlocked = new boolean[gameContext.tenantTypes.length];
        itemOwned = new boolean[gameContext.tenantTypes.length];
        itemSeen = new boolean[gameContext.tenantTypes.length];
        for(int i = 0; i < gameContext.tenantTypes.length; i++) {
            if(gameContext.tenantTypes[i] != null) {
                // A tenant type starts unlocked and queued when it has flag 1 or an initial level
                // above 0.
                if(gameContext.tenantTypes[i].hasFlag(1) || gameContext.tenantTypes[i].initialLevel > 0) {
                    itemUnlocked[i] = true;
                    queueList.addElement(new Integer(i));
                }
                if(gameContext.tenantTypes[i].initialLevel > 0)
                    itemLevels[i] = gameContext.tenantTypes[i].initialLevel;
                // Tenant types that cost nothing start owned.
                if(gameContext.tenantTypes[i].cost == 0)
                    itemOwned[i] = true;
                itemSeen[i] = false;
            }
        }

        itemCounts = new int[gameContext.rooms.length];
        itemFlagsA = new boolean[gameContext.rooms.length];
        itemFlagsB = new boolean[gameContext.rooms.length];
        // Rooms with flag 1 start with itemFlagsA set; the other room arrays start false or 0.
        for(int i = 0; i < gameContext.rooms.length; i++)
            if(gameContext.rooms[i] != null)
                if(gameContext.rooms[i].hasFlag(1))
                    itemFlagsA[i] = true;

        staffFlagsA = new boolean[gameContext.shopTables.length];
        staffFlagsB = new boolean[gameContext.shopTables.length];
        staffFlagsC = new boolean[gameContext.shopTables.length];
        staffFlagsD = new boolean[gameContext.shopTables.length];
        for(int i = 0; i < gameContext.shopTables.length; i++)
            if(gameContext.shopTables[i] != null) {
                if(gameContext.shopTables[i].hasFlag(1))
                    staffFlagsA[i] = true;
                // Shop tables in state 0 start with staffFlagsD set.
                if(gameContext.shopTables[i].state == 0)
                    staffFlagsD[i] = true;
            }

        guestUnlocked = new boolean[gameContext.guestSlots.length];
        for(int i = 0; i < gameContext.guestSlots.length; i++) {
            guestUnlocked[i] = false;
            // Guest slots with flag 1 start unlocked.
            if(BitFlags.has(gameContext.guestSlots[i].flags, 1))
                unlockCustomer(gameContext.guestSlots[i]);
        }

        staffUnlocked = new boolean[gameContext.staffs.length];
        for(int i = 0; i < gameContext.staffs.length; i++) {
            staffUnlocked[i] = false;
            if(gameContext.staffs[i] != null && BitFlags.has(gameContext.staffs[i].unlockFlags, 1))
                unlockStaff(gameContext.staffs[i]);
        }

        // -1 marks an empty staff slot. startMonth skips those slots when charging.
        for(int i = 0; i < hiredStaff.length; i++)
            hiredStaff[i] = -1;

        currentWeather = 0;
        nextWeather = 0;
        stage = 0;
        reputationTimer = 4;
        reputation = 50;
        targetReputation = 50;
        levelReputationBonus = 0;

        queueEffects = new Motion[3];
        queueActive = new boolean[3];
        queueElapsed = new int[3];
        for(int i = 0; i < 3; i++)
            queueEffects[i] = new Motion();

        // Sets bit 0x4000000 of achievementFlagsB and clears bits 4 and 8 of achievementFlagsD for
        // the new game.
        achievementFlagsB = BitFlags.set(achievementFlagsB, 0x4000000);
        achievementFlagsD = BitFlags.clear(achievementFlagsD, 4);
        achievementFlagsD = BitFlags.clear(achievementFlagsD, 8);

        // No promotion countdown runs at the start.
        pendingDays = 0;
        promoFlags = false;
    }

    // Checks whether advancing the clock by the given amount reaches special moments
    public final void advanceTime(int delta) {
        // Works on local copies of time, year, month and week, so the calendar in gameData.ints is
        // not changed here.
        int time = gameContext.gameData.ints[4] + delta;
        int year = gameContext.gameData.ints[1];
        int month = gameContext.gameData.ints[2];
        int week = gameContext.gameData.ints[3];
        // Each 10800 units of time is one week and four weeks make a month: time 10000 plus delta
        // 1000 gives 11000, which moves one week on and leaves 200.
        while (time >= 10800) {
            week++;
            time -= 10800;
            if (week >= 4) {
                month++;
                if (month >= 12) {
                    month = 0;
                    year++;
                    week = 0;
                    continue;
                }
                week = 0;
            }
        }
        // Fires once, guarded by bit 1 of achievementFlagsB, when the advanced date reaches year
        // index 15, month index 3 and week 0.
        if (year + 1 == 16 && month + 1 == 4 && week + 1 == 1 && !BitFlags.has(achievementFlagsB, 1)) {
            achievementFlagsB = BitFlags.set(achievementFlagsB, 1);
            gameContext.mallScreen.addDialog(Dialog.create(1, "15"));
            gameContext.mallScreen.addDialog(new Dialog(15));
            // Merges flags into the two system save blobs: each blob is read back as booleans,
            // flags are OR-ed in, and the blob is rewritten before saveSystemData stores it.
            try {
                boolean[] unlockedEvents = new boolean[gameContext.tenantTypes.length];
                ByteArrayInputStream eventInput = new ByteArrayInputStream(gameContext.saveData.blobs[0]);
                for (int i = 0; i < unlockedEvents.length; i++) {
                    unlockedEvents[i] = StreamUtil.readBoolean(eventInput);
                }
                eventInput.close();
                for (int i = 0; i < gameContext.tenantTypes.length; i++) {
                    // Only unlocked tenant types with rentRate 0 and queueMode 1 are added to the
                    // first blob.
                    if (itemUnlocked[i] && gameContext.tenantTypes[i].rentRate == 0 && gameContext.tenantTypes[i].queueMode == 1) {
                        unlockedEvents[i] = true;
                    }
                }
                ByteArrayOutputStream eventOutput = new ByteArrayOutputStream();
                for (int i = 0; i < unlockedEvents.length; i++) {
                    StreamUtil.writeBoolean(eventOutput, unlockedEvents[i]);
                }
                gameContext.saveData.blobs[0] = eventOutput.toByteArray();
                eventOutput.close();
                boolean[] unlockedItems = new boolean[gameContext.shopTables.length];
                ByteArrayInputStream itemInput = new ByteArrayInputStream(gameContext.saveData.blobs[1]);
                for (int i = 0; i < unlockedItems.length; i++) {
                    unlockedItems[i] = StreamUtil.readBoolean(itemInput);
                }
                itemInput.close();
                for (int i = 0; i < gameContext.shopTables.length; i++) {
                    // The second blob gains every shop table with staffFlagsA set.
                    if (staffFlagsA[i]) {
                        unlockedItems[i] = true;
                    }
                }
                ByteArrayOutputStream itemOutput = new ByteArrayOutputStream();
                for (int i = 0; i < unlockedItems.length; i++) {
                    StreamUtil.writeBoolean(itemOutput, unlockedItems[i]);
                }
                gameContext.saveData.blobs[1] = itemOutput.toByteArray();
                itemOutput.close();
                gameContext.saveSystemData();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Both status entries are set after the blob work, even when it threw.
            gameContext.gameData.ints[12] = 1;
            gameContext.saveData.ints[11] = 1;
        }
        // Shows the closing message only when the current time is not yet closing but the advanced
        // time has reached closingTime: with 325 that is week 3 at 25 percent or later.
        if (!isClosingTime()) {
            int progress = MathUtil.interpolateClampedInt(time, 0, 10800, 0, 100, true);
            if (week >= closingTime / 100 && (week != closingTime / 100 || progress >= closingTime % 100)) {
                gameContext.mallScreen.showMessage("到打烊时间了。", 1);
            }
        }
    }

    /**
     * Takes two ring slots like addSmallEffect; the second one's start uses y scaled by 10000, the
     * fixed-point unit drawEffects divides by.
     */
    public final void addLaunchEffect(int x, int y, int delay) {
        effects[effectIndex].start(75, 0, 0, 0, 14, delay + 22, 0, x, y + 200);
        effectIndex = (effectIndex + 1) % effects.length;
        effects[effectIndex].start(75, 1, 0, y * 10000, 22, delay, 0, x, 200);
        effectIndex = (effectIndex + 1) % effects.length;
    }

    /**
     * Mirrors addIncome for the expense column of the current month.
     */
    public final void addExpense(int amount, int category, boolean addToTotal) {
        ledger[0][category][gameContext.gameData.ints[2]][1] += amount;
        if (addToTotal) {
            ledger[0][5][gameContext.gameData.ints[2]][1] += amount;
        }
    }

    /**
     * Only queueMode 2 entries leave the queue; other modes stay queued.
     */
    public final void removeEvent(Customer event) {
        if (event.queueMode == 2) {
            queueList.removeElement(new Integer(event.id));
        }
    }

    public final void removeStore(Shop store) {
        visitors.removeElement(store);
    }

    /**
     * Counts down the shared shake frames, then draws every running effect whose delay has passed.
     */
    public final void drawEffects(Canvas canvas) {
        if (MessageWindow.shakeFrames > 0) {
            MessageWindow.shaking = true;
            MessageWindow.shakeFrames--;
        } else {
            MessageWindow.shaking = false;
        }
        int offsetX;
        if (MessageWindow.shaking) {
            // While shaking, effects are shifted by half the width beyond 240: a 320-wide display
            // gives an offset of 40.
            offsetX = (MessageWindow.display.getWidth() - 240) / 2;
        } else {
            offsetX = 0;
        }
        for (int i = 0; i < effects.length; i++) {
            if (effects[i].running && effects[i].delay <= 0) {
                if (effects[i].row != 0 && effects[i].row != 2) {
                    if (effects[i].row == 1 || effects[i].row == 3) {
                        // Rows 1 and 3 get a horizontal jitter: rolls below 50 give +1 when even
                        // and -1 when odd, and higher rolls give 0.
                        int roll = MathUtil.randomBelow(100);
                        int jitter;
                        if (roll < 50) {
                            if (roll % 2 == 0) {
                                jitter = 1;
                            } else {
                                jitter = -1;
                            }
                        } else {
                            jitter = 0;
                        }
                        if (effects[i].row == 1) {
                            int drawX = jitter + effects[i].target[0] + offsetX;
                            int baseY = effects[i].target[1];
                            AppData.drawFrameSpritesWithImage(canvas, drawX, effects[i].pos[1] / 10000 + baseY, gameContext.spriteSheet.animations[75], gameContext.spriteSheet.images[39], 0);
                        } else if (effects[i].row == 3) {
                            int[] screen = MapCameraController.toCameraRelative(effects[i].target);
                            int drawX = jitter + screen[0] + offsetX;
                            int baseY = screen[1];
                            AppData.drawFrameSpritesWithImage(canvas, drawX, effects[i].pos[1] / 10000 + baseY, gameContext.spriteSheet.animations[75], gameContext.spriteSheet.images[39], 0);
                        }
                    }
                } else {
                    // Rows 0 and 2 play sprite frames 1 to 6 across the effect's duration; rows 2
                    // and 3 convert their target through the map camera, while rows 0 and 1 use it
                    // as a screen position.
                    int frame = MathUtil.interpolateClampedInt(effects[i].elapsed, 0, effects[i].duration - 1, 1, 6, true);
                    if (effects[i].row == 0) {
                        AppData.drawFrameSpritesWithImage(canvas, effects[i].target[0] + offsetX, effects[i].target[1], gameContext.spriteSheet.animations[75], gameContext.spriteSheet.images[39], frame);
                    } else if (effects[i].row == 2) {
                        int[] screen = MapCameraController.toCameraRelative(effects[i].target);
                        AppData.drawFrameSpritesWithImage(canvas, screen[0] + offsetX, screen[1], gameContext.spriteSheet.animations[75], gameContext.spriteSheet.images[39], frame);
                    }
                }
            }
        }
    }

    /**
     * Sets goal flags for the current stage's rule and returns the shared goalFlags array itself;
     * this method only sets flags, and at stage 5 it returns them unchanged.
     */
    public final boolean[] checkGoals(int period, int month) {
        if (stage != 5) {
            StatusRecord rule = gameContext.rooms[stage];
            // The sales goal compares the income of ledger category 1 for the given period and
            // month.
            if (ledger[period][1][month][0] >= rule.salesGoal) {
                goalFlags[0] = true;
            }
            if (visitors.size() >= rule.storeGoal) {
                goalFlags[1] = true;
            }
            Dialog.loadResults(2);
            // The record goal counts the results loaded by Dialog.loadResults(2).
            if (Dialog.results.size() >= rule.recordGoal) {
                goalFlags[2] = true;
            }
            for (int i = 0; i < visitors.size(); i++) {
                Shop store = (Shop) visitors.elementAt(i);
                // One store of the required tenant type is enough for the last goal.
                if (rule.requiredTenantId == store.tenant.target.id) {
                    goalFlags[3] = true;
                    break;
                }
            }
            // A debug switch in StatusRecord marks every goal met.
            if (StatusRecord.debugAllGoalsMet == 1) {
                for (int i = 0; i < goalFlags.length; i++) {
                    goalFlags[i] = true;
                }
            }
            return goalFlags;
        }
        return goalFlags;
    }

    // Returns the smallest store number not yet used by a store of the given type
    public final int nextStoreNumber(int typeId) {
        // With no store of that type the answer is 0; with numbers {0, 1, 3} in use the search
        // returns 2.
        int number = 0;
        Vector numbers = new Vector();
        for (int i = 0; i < visitors.size(); i++) {
            Shop store = (Shop) visitors.elementAt(i);
            if (store.tenant.target.id == typeId) {
                numbers.addElement(new Integer(store.storeNumber));
            }
        }
        if (numbers.size() != 0) {
            number = 0;
            while (true) {
                boolean free = true;
                for (int i = 0; i < numbers.size(); i++) {
                    if (number == ((Integer) numbers.elementAt(i)).intValue()) {
                        free = false;
                        break;
                    }
                }
                if (free) {
                    return number;
                }
                number++;
            }
        }
        return number;
    }

    public final int indexOfItem(Customer event) {
        return itemList.indexOf(event);
    }

    /**
     * The score weights popularity 20 percent, sales 60 percent and visitors 20 percent, each on a
     * 0-100 scale. At stage 4 a score of 93 already reaches the top of the rating range.
     */
    public final int calcRating(Shop store) {
        // Combines the scores below with the weights 0.2, 0.6 and 0.2, then maps the 0-100 total
        // onto the rule's rating range.
        int index = stage;
        // Stages beyond the rule table use the last rule.
        int ruleIndex = index > gameContext.rooms.length - 1 ? gameContext.rooms.length - 1 : index;
        StatusRecord rule = gameContext.rooms[ruleIndex];
        int totalSales = 0;
        for (int month = 0; month < 12; month++) {
            // Sums the store's current-year sales over all twelve months.
            totalSales = store.salesTable[0][month] + totalSales;
        }
        // Each part is mapped into 0-100 between the rule's range ends: reputation score 50, sales
        // score 80 and price score 60 give 10 + 48 + 12 = 70.
        int salesScore = MathUtil.interpolateClampedInt(totalSales, rule.salesRange[0], rule.salesRange[1], 0, 100, true);
        int visitorScore = MathUtil.interpolateClampedInt(MathUtil.scaleToPercent(store.getPrice()), rule.priceRange[0], rule.priceRange[1], 0, 100, true);
        int rating = MathUtil.interpolateClampedInt((int) ((MathUtil.interpolateClampedInt(MathUtil.scaleToPercent(store.getReputation()), rule.reputationRange[0], rule.reputationRange[1], 0, 100, true) * 0.2F
                + (0.6F * salesScore + visitorScore * 0.2F)) / 1.0F), 0, stage == 4 ? 93 : 100, rule.ratingRange[0], rule.ratingRange[1], true);
        // A debug switch returns the top of the rating range for every store.
        return StatusRecord.debugMaxRating == 1 ? rule.ratingRange[1] : rating;
    }

    /**
     * Resets every effect slot; effectIndex is not moved.
     */
    public final void clearEffects() {
        for (int i = 0; i < effects.length; i++) {
            effects[i].reset();
        }
    }

    /**
     * At stage 3 or above, bit 2 of achievementFlagsB makes the visitor reset happen once.
     */
    public final void checkRankEvents() {
        if (stage >= 3 && !BitFlags.has(achievementFlagsB, 2)) {
            achievementFlagsB = BitFlags.set(achievementFlagsB, 2);
            Visitor.getInstance().resetToWaiting();
        }
    }

    /**
     * money is capped at 9999 but totalMoney takes the full amount, so the two can differ.
     */
    public final void addMoney(int amount) {
        money = AppData.min(money + amount, 9999);
        totalMoney += amount;
    }

    /**
     * Runs event 14 once, on the tenth use in this session, guarded by bit 256 of trophyFlags.
     */
    public final void countStoreUse(Shop store) {
        servedCount++;
        if (servedCount == 10 && !BitFlags.has(trophyFlags, 256)) {
            trophyFlags = BitFlags.set(trophyFlags, 256);
            AppData.getInstance().runEvent(14, store.tenant.target.displayName);
        }
    }

    /**
     * Copies this year's ledger into the previous-year half, zeroes this year, shifts each store's
     * history, and resets weekCounter.
     */
    public final void rollOverSales()
    {
        for(int i1 = 0; i1 < ledger[0].length; i1++)
        {
            for(int k1 = 0; k1 < ledger[0][i1].length; k1++)
            {
                ledger[1][i1][k1][0] = ledger[0][i1][k1][0];
                ledger[1][i1][k1][1] = ledger[0][i1][k1][1];
                ledger[0][i1][k1][0] = 0;
                ledger[0][i1][k1][1] = 0;
            }

        }

        // Each store moves its own sales history; the salesTable readers assume row 0 is current
        // and row 1 previous.
        for(int l1 = 0; l1 < visitors.size(); l1++)
            ((Shop)visitors.elementAt(l1)).shiftHistory();

        weekCounter = 0;
    }

    /**
     * Never lets money go below 0; any shortfall is dropped.
     */
    public final void spendMoney(int amount) {
        money = AppData.max(money - amount, 0);
    }

    /**
     * Adds each store's current-year sales for one month.
     */
    public final int sumSales(int month)
    {
        int j1 = 0;
        for(int k1 = 0; k1 < visitors.size(); k1++)
            j1 += ((Shop)visitors.elementAt(k1)).salesTable[0][month];

        return j1;
    }

    /**
     * Runs the monthly start: applies the rolled weather, pays upkeep for stores, grid buildings
     * and staff, restarts units, picks shown guests and updates bestCash.
     */
    public final void startMonth()
    {
        // Bit 4096 of achievementFlagsB makes the first rainy month show dialog 59 once.
        if((currentWeather = nextWeather) == 2 && !BitFlags.has(achievementFlagsB, 4096))
        {
            achievementFlagsB = BitFlags.set(achievementFlagsB, 4096);
            gameContext.mallScreen.addDialog(Dialog.create(59, null));
        }
        // Weather message variations
        if(currentWeather == 2) {
            // The message index is drawn at random from the array length.
            gameContext.mallScreen.showMessage(weatherRainTexts[MathUtil.randomBelow(weatherRainTexts.length)], 120);
        } else if(currentWeather == 3) {
            gameContext.mallScreen.showMessage(weatherSnowTexts[MathUtil.randomBelow(weatherSnowTexts.length)], 120);
        }
        // The entry for the current month restarts at 0.
        monthValues[gameContext.gameData.ints[2]] = 0;
        for(int i1 = 0; i1 < visitors.size(); i1++)
            ((Shop)visitors.elementAt(i1)).payUpkeep();

        // Scans a 20-row by 30-column grid; rentRate 4 on the primary target and rentRate 2 or 3
        // on the secondary target charge upkeepRange[0], recorded in expense category 1.
        BattleGridCell aacell[][] = GameMap.getInstance().cells;
        for(int k1 = 0; k1 < 20; k1++)
        {
            for(int i2 = 0; i2 < 30; i2++)
                if(aacell[k1][i2].active)
                {
                    if(aacell[k1][i2].target != null && aacell[k1][i2].target.rentRate == 4)
                    {
                        addExpense(aacell[k1][i2].target.upkeepRange[0], 1, true);
                        gameContext.payCost(aacell[k1][i2].target.upkeepRange[0]);
                    }
                    if(aacell[k1][i2].secondaryTarget != null && (aacell[k1][i2].secondaryTarget.rentRate == 2 || aacell[k1][i2].secondaryTarget.rentRate == 3))
                    {
                        addExpense(aacell[k1][i2].secondaryTarget.upkeepRange[0], 1, true);
                        gameContext.payCost(aacell[k1][i2].secondaryTarget.upkeepRange[0]);
                    }
                }

        }

        gameContext.mallScreen.showMessage("支付了维持费，并补充了库存。 ", 60);
        // Empty staff slots hold -1 and are skipped; each hired staff member's upkeep is charged
        // and recorded in expense category 2.
        for(int j2 = 0; j2 < hiredStaff.length; j2++)
            if(hiredStaff[j2] != -1)
            {
                gameContext.payCost(gameContext.staffs[hiredStaff[j2]].upkeep);
                addExpense(gameContext.staffs[hiredStaff[j2]].upkeep, 2, true);
            }

        // Clears the shown mark of every guest slot before new ones are picked.
        BattleManager.getInstance().restartUnits();
        for(int l2 = 0; l2 < gameContext.guestSlots.length; l2++)
            gameContext.guestSlots[l2].wasShown = false;

        // For each area except area 1, a number of unlocked guests of that area are marked shown,
        // and fewer are marked as market share rises.
        if(Visitor.getInstance().isActive())
        {
            Vector vector = new Vector();
            for(int j3 = 0; j3 < gameContext.areas.length; j3++)
                if(j3 != 1)
                {
                    ApartArea area = gameContext.areas[j3];
                    if(vector.size() > 0)
                        vector.removeAllElements();
                    for(int l3 = 0; l3 < gameContext.guestSlots.length; l3++)
                        if(gameContext.guestSlots[l3].areaId == area.id && guestUnlocked[l3])
                            vector.addElement(gameContext.guestSlots[l3]);

                    if(vector.size() != 0)
                    {
                        // The count is (100 - share) / (100 / guests): with 4 guests and share 60
                        // that is 40 / 25 = 1; with share 20 it is 3.
                        int i4 = 100 / vector.size();
                        // Area indices 0, 2 and 3 map onto marketShare indices 0, 1 and 2.
                        int j4 = j3 > 1 ? j3 - 1 : j3;
                        int k4;
                        if(i4 != 0)
                            k4 = (100 - marketShare[j4]) / i4;
                        else
                            k4 = 0;
                        // Each pass draws from the guests still unshown and marks the chosen one
                        // by counting only unshown entries.
                        for(int l4 = 0; l4 < k4; l4++)
                        {
                            int i5 = MathUtil.randomBelow(vector.size() - l4);
                            int j5 = 0;
                            for(int k5 = 0; k5 < vector.size(); k5++)
                            {
                                Customer2 customer = (Customer2)vector.elementAt(k5);
                                if(customer.wasShown)
                                    continue;
                                if(i5 == j5)
                                {
                                    customer.wasShown = true;
                                    break;
                                }
                                j5++;
                            }

                        }

                    }
                }

        }
        // Last month's category-1 income: in month 0 it comes from month 11 of the previous-year
        // ledger.
        int i3;
        if(gameContext.gameData.ints[2] == 0)
            i3 = ledger[1][1][11][0];
        else
            i3 = ledger[0][1][gameContext.gameData.ints[2] - 1][0];
        if(bestCash < i3)
            bestCash = i3;
    }

    /**
     * Picks nextWeather by cumulative weights, shifts the weights, adjusts for season and the
     * first years, and forecasts next month's reputation.
     */
    public final void rollWeather() {
        int min = 0;
        // With weights {2500, 100, 50} a roll below 2500 gives 0, below 2600 gives 1, otherwise 2.
        int roll = MathUtil.randomBelow(weatherWeights[0] + weatherWeights[1] + weatherWeights[2]);
        int total = 0;
        for (int i = 0; i < weatherWeights.length; i++) {
            total += weatherWeights[i];
            if (roll < total) {
                nextWeather = i;
                break;
            }
        }
        // The chosen kind loses twice its step and the other two gain one step each: choosing 0
        // turns {2500, 100, 50} into {2360, 120, 60}.
        weatherWeights[nextWeather] += -weatherWeightSteps[nextWeather] * 2;
        weatherWeights[(nextWeather + 1) % 3] += weatherWeightSteps[(nextWeather + 1) % 3];
        weatherWeights[(nextWeather + 2) % 3] += weatherWeightSteps[(nextWeather + 2) % 3];
        // The chosen weight is floored at 1 so it can still be picked.
        if (weatherWeights[nextWeather] <= 0) {
            weatherWeights[nextWeather] = 1;
        }
        int nextMonth = (gameContext.gameData.ints[2] + 1) % 12;
        // Rain turns into snow in winter half of the time
        if (nextWeather == 2 && getSeason(nextMonth) == 3 && MathUtil.randomBelow(100) < 50) {
            nextWeather = 3;
        }
        // Year indices 0 and 1 turn rain and snow into weather 1.
        if (gameContext.gameData.ints[1] + 1 <= 2 && (nextWeather == 2 || nextWeather == 3)) {
            nextWeather = 1;
        }
        MessageWindow.refresh();
        // The forecast starts from the current reputation plus one step of levelReputationBonus.
        forecastReputation = reputation;
        forecastReputation += levelReputationBonus;
        int max = 100;
        int year = gameContext.gameData.ints[1];
        int month = (gameContext.gameData.ints[2] + 1) % 12;
        if (month == 0) {
            year++;
        }
        // Counts months from the start: year index 3 and month index 2 give 4 * 12 + 3 = 51, below
        // 52, so the bounds are 41 to 79.
        int months = (year + 1) * 12 + (month + 1);
        if (months < 52) {
            min = 41;
            max = 79;
        } else if (months < 100) {
            min = 21;
            max = 79;
        }
        if (forecastReputation < min) {
            forecastReputation = min;
        }
        if (forecastReputation > max) {
            forecastReputation = max;
        }
    }

    public final Customer getItem(int index) {
        return (Customer) itemList.elementAt(index);
    }

    /**
     * Moves reputation one step, keeps it inside bounds, picks a new target when the timer runs
     * out, then handles dialogs, music, store refresh, cooldown, market share and the second-week
     * advertising.
     */
    public final void updateEconomy() {
        // The step is applied before clamping; hitting a bound also zeroes the step.
        reputation += levelReputationBonus;
        // Same month count as rollWeather, using the current month: below 52 the bounds are 41 to
        // 79, below 100 they are 21 to 79, and after that 0 to 100.
        int months = (gameContext.gameData.ints[1] + 1) * 12 + (gameContext.gameData.ints[2] + 1);
        int min;
        int max;
        if (months < 52) {
            min = 41;
            max = 79;
        } else if (months < 100) {
            min = 21;
            max = 79;
        } else {
            max = 100;
            min = 0;
        }
        if (reputation < min) {
            reputation = min;
            levelReputationBonus = 0;
        }
        if (reputation > max) {
            reputation = max;
            levelReputationBonus = 0;
        }
        // Decrements once per call; a new target is chosen when it reaches 0.
        reputationTimer--;
        if (reputationTimer <= 0) {
            // Pick a new economy target and spread the change over the next weeks
            int economy = reputation / 20;
            if (economy > 4) {
                economy = 4;
            }
            if (economy == 0) {
                // Low economy levels raise moodBonus and high ones lower it, while level 2 resets
                // it; a positive bonus widens the roll and raises thresholds 3 and 4, which
                // favours upward steps.
                moodBonus += 15;
            } else if (economy == 1) {
                moodBonus += 10;
            } else if (economy == 3) {
                moodBonus--;
            } else if (economy == 4) {
                moodBonus -= 7;
            } else {
                moodBonus = 0;
            }
            // The timer becomes 2 plus randomBelow(2).
            reputationTimer = MathUtil.randomBelow(2) + 2;
            // The roll range grows with moodBonus, so the thresholds cover a different share of
            // it.
            int roll = MathUtil.randomBelow(moodBonus + 100);
            int step;
            // The first threshold above the roll gives a step from 0 to 4.
            for (step = 0; step < levelThresholds.length; step++) {
                int threshold = levelThresholds[step];
                if (step >= 3 && moodBonus > 0) {
                    threshold += moodBonus;
                }
                if (roll < threshold) {
                    break;
                }
            }
            // A roll that passes every threshold falls back to step 0, the largest downward band.
            if (step >= levelThresholds.length) {
                step = 0;
            }
            // Steps 0 to 4 become -2 to +2 bands of 20 around the current band: reputation 47
            // gives base 40, and step 3 gives +1 and the band 60 to 80.
            int base = reputation / 20 * 20;
            step -= 2;
            // Band ends are clamped to 0 to 100; the target is drawn from low up to below high, or
            // is low when the two are equal.
            int low = base + step * 20;
            int high = step * 20 + (base + 20);
            if (low < 0) {
                low = 0;
            }
            if (low > 100) {
                low = 100;
            }
            if (high < 0) {
                high = 0;
            }
            if (high > 100) {
                high = 100;
            }
            if (low == high) {
                targetReputation = low;
            } else {
                targetReputation = MathUtil.randomBelow(high - low) + low;
            }
            // The gap is spread across the timer's calls: target 70, reputation 47 and timer 3
            // give a step of 7 per call.
            levelReputationBonus = (targetReputation - reputation) / reputationTimer;
        }
        // The first time reputation is in the 20-39 band, dialog 58 appears once.
        if (reputation / 20 == 1 && !BitFlags.has(achievementFlagsB, 2048)) {
            achievementFlagsB = BitFlags.set(achievementFlagsB, 2048);
            gameContext.mallScreen.addDialog(Dialog.create(58, null));
        }
        if (reputation / 20 == 0 && !BitFlags.has(trophyFlags, 128)) {
            trophyFlags = BitFlags.set(trophyFlags, 128);
            AppData.getInstance().runEvent(16, AppData.getInstance().gameData.strings[0]);
        }
        // Music is chosen only in week 0 and outside fever: track 2 for reputation below 20,
        // otherwise track 3.
        if (gameContext.gameData.ints[3] == 0 && phase == 0) {
            if (reputation / 20 == 0) {
                gameContext.playBgm(2);
            } else {
                gameContext.playBgm(3);
            }
        }
        // Each store refreshes before market share is recomputed.
        for (int i = 0; i < visitors.size(); i++) {
            ((Shop) visitors.elementAt(i)).tickRefresh();
        }
        if (cooldown > 0) {
            cooldown--;
        }
        updateMarketShare();
        if (gameContext.gameData.ints[3] + 1 == 2) {
            // Running advertisements are paid and take effect in the second week
            int economy = reputation / 20;
            // The ad table columns run the same way as the cost table, so this column falls with
            // reputation.
            int column = 4 - (economy > 4 ? 4 : economy);
            int cost = 0;
            int effect = 0;
            // Sums cost and effect over active ads: with reputation 50 the column is 2, so ad 0
            // alone costs 10 and adds 400.
            for (int i = 0; i < adTable.length; i++) {
                if (adActive[i]) {
                    cost += adTable[i][5];
                    effect = adTable[i][column] + effect;
                }
            }
            // Ads are charged through payCost and recorded as expense category 4 without touching
            // the running total.
            if (cost != 0) {
                gameContext.payCost(cost);
                addExpense(cost, 4, false);
                // The message shows the effect as a percent of the cap; 0 percent shows the
                // poor-result text instead, plus dialog 90 once.
                int gain = MathUtil.interpolateClampedInt(effect, 0, getPopularityCap(), 0, 100, true);
                if (gain == 0) {
                    gameContext.mallScreen.showMessage("宣传的效果不尽人意", 15);
                    if (!BitFlags.has(achievementFlagsC, 512)) {
                        achievementFlagsC = BitFlags.set(achievementFlagsC, 512);
                        gameContext.mallScreen.addDialog(Dialog.create(90, null));
                    }
                } else {
                    String text = StringUtil.format(Localizer.translate("进行了宣传。人气提高了<0>!!"),
                            String.valueOf(gain));
                    gameContext.mallScreen.showMessage(text, 15);
                }
            }
            // The effect reaches popularity through addPopularity type 9, which adds it as given
            // and queues a popup.
            if (effect != 0) {
                addPopularity(9, effect);
            }
        }
    }

    /**
     * Floors 5-8 (1F to 4F) have the staff of slot 2, 9-12 slot 1, 13-16 slot 0, and every other
     * floor slot 3. The value returned can be -1 for an empty slot.
     */
    public final int getStaffForFloor(int floor) {
        return floor >= 5 && floor <= 8 ? hiredStaff[2] : floor >= 9 && floor <= 12 ? hiredStaff[1] : floor >= 13 && floor <= 16 ? hiredStaff[0] : hiredStaff[3];
    }

    /**
     * Recomputes the shop sums and the count of active guests from scratch; load calls it after
     * reading.
     */
    public final void updateTotals()
    {
        totalPrice = 0;
        totalReputation = 0;
        totalAppeal = 0;
        totalUpkeep = 0;
        totalCapacity = 0;
        averageStock = 0;
        if(visitors.size() > 0)
        {
            for(int i1 = 0; i1 < visitors.size(); i1++)
            {
                Shop store = (Shop)visitors.elementAt(i1);
                totalPrice += store.getPrice();
                totalReputation += store.getReputation();
                totalAppeal += store.getAppeal();
                totalUpkeep += store.getUpkeep();
                totalCapacity += store.getCapacity();
                averageStock = store.getStock() + averageStock;
            }

            // averageStock is an integer mean: stocks 5, 6 and 6 give 17 / 3 = 5.
            averageStock /= visitors.size();
        }
        // Counts unlocked guests in every area except area 1 whose unlock project is already
        // passed and whose state is 1.
        eventCount = 0;
        for(int j1 = 0; j1 < gameContext.areas.length; j1++)
            if(j1 != 1)
            {
                ApartArea area = gameContext.areas[j1];
                for(int j2 = 0; j2 < gameContext.guestSlots.length; j2++)
                    if(gameContext.guestSlots[j2].areaId == area.id && guestUnlocked[j2] && gameContext.guestSlots[j2].unlockProjectIndex < area.projectIndex && gameContext.guestSlots[j2].state == 1)
                        eventCount++;

            }

    }

    /**
     * Counts secondary buildings by rentRate (2 into countA, any other into countB) and primary
     * rentRate-4 buildings into countC.
     */
    public final void countBuildings()
    {
        countA = 0;
        countB = 0;
        countC = 0;
        // A secondary building is counted only at the cell matching its stored anchor coordinates,
        // so a multi-cell building counts once.
        BattleGridCell acell[][] = GameMap.getInstance().cells;
        for(int j1 = 0; j1 < 20; j1++)
        {
            for(int k1 = 0; k1 < 30; k1++)
                if(acell[j1][k1].secondaryTarget != null && acell[j1][k1].targetX[1] == k1 && acell[j1][k1].targetY[1] == j1)
                    if(acell[j1][k1].secondaryTarget.rentRate == 2)
                        countA++;
                    else
                        countB++;

        }

        // Walks column by column for countC.
        for(int l1 = 0; l1 < 30; l1++)
        {
            for(int i2 = 0; i2 < 20; i2++)
                if(acell[i2][l1].active && acell[i2][l1].target != null && acell[i2][l1].target.rentRate == 4)
                {
                    countC++;
                    // After a match the next row in the same column is skipped, so two vertically
                    // adjacent matching cells count once.
                    i2++;
                }

        }

    }

    /**
     * baseCap 20000, capPerStep 500 and 10 steps would give 25000, cut to maxCap when higher.
     */
    public final int getPopularityCap() {
        int cap = baseCap + capPerStep * capSteps;
        return cap > maxCap ? maxCap : cap;
    }

    /**
     * Returns true as soon as one store has the tenant type id.
     */
    public final boolean hasStoreType(int typeId) {
        boolean found = false;
        for (int i = 0; i < visitors.size(); i++) {
            if (((Shop) visitors.elementAt(i)).tenant.target.id == typeId) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Advances each active popup by one frame and turns it off once it reaches popupFrames[3].
     */
    public final void updatePopups() {
        for (int i = 0; i < queueActive.length; i++) {
            if (queueActive[i]) {
                queueEffects[i].step();
                queueElapsed[i]++;
                if (queueElapsed[i] >= popupFrames[3]) {
                    queueActive[i] = false;
                }
            }
        }
    }

    /**
     * Uses the calendar values themselves, unlike advanceTime: closingTime 325 is reached in week
     * 3 once progress is 25 percent or more, or in any later week.
     */
    public final boolean isClosingTime() {
        int progress = MathUtil.interpolateClampedInt(gameContext.gameData.ints[4], 0, 10800, 0, 100, true);
        return gameContext.gameData.ints[3] >= closingTime / 100 && (gameContext.gameData.ints[3] != closingTime / 100 || progress >= closingTime % 100);
    }

    /**
     * A tenant id counts as available when it is queued, when a store of that type exists, or for
     * ids 6, 7 and 8 when an active grid cell holds it.
     */
    public final boolean isAvailable(int id) {
        if (queueList.size() > 0) {
            for (int i = 0; i < queueList.size(); i++) {
                if (id == ((Integer) queueList.elementAt(i)).intValue()) {
                    return true;
                }
            }
        }
        for (int i = 0; i < visitors.size(); i++) {
            if (((Shop) visitors.elementAt(i)).tenant.target.id == id) {
                return true;
            }
        }
        if (id == 6 || id == 7 || id == 8) {
            BattleGridCell[][] cells = GameMap.getInstance().cells;
            for (int row = 0; row < 20; row++) {
                for (int col = 0; col < 30; col++) {
                    if (cells[row][col].active && cells[row][col].target != null && cells[row][col].target.id == id) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * lateTime 260 is reached in week 2 once progress is 60 percent or more, or in any later week.
     */
    public final boolean isLateTime() {
        int progress = MathUtil.interpolateClampedInt(gameContext.gameData.ints[4], 0, 10800, 0, 100, true);
        return gameContext.gameData.ints[3] >= lateTime / 100 && (gameContext.gameData.ints[3] != lateTime / 100 || progress >= lateTime % 100);
    }

    /**
     * Sums month 11 from the previous-year row of each store's sales table.
     */
    public final int sumPreviousYearEnd()
    {
        int i1 = 0;
        for(int j1 = 0; j1 < visitors.size(); j1++)
            i1 += ((Shop)visitors.elementAt(j1)).salesTable[1][11];

        return i1;
    }

    /**
     * Rebuilds itemList from scratch with every tenant type of category 5.
     */
    public final void collectItems() {
        if (itemList.size() > 0) {
            itemList.removeAllElements();
        }
        for (int i = 0; i < gameContext.tenantTypes.length; i++) {
            if (gameContext.tenantTypes[i].category == 5) {
                itemList.addElement(gameContext.tenantTypes[i]);
            }
        }
    }

    /**
     * Gives each category 100 divided by how many tenant types it has: 4 types in category 2 give
     * 25, and an empty category gives 0.
     */
    public final void calcWeights() {
        weights = new float[7];
        float[] counts = new float[7];
        for (int i = 0; i < gameContext.tenantTypes.length; i++) {
            counts[gameContext.tenantTypes[i].category] += 1.0F;
        }
        for (int i = 0; i < weights.length; i++) {
            if (counts[i] != 0.0F) {
                weights[i] = 100.0F / counts[i];
            } else {
                weights[i] = 0.0F;
            }
        }
    }

    /**
     * Builds three area scores and a spread from store sizes and area project progress; weights
     * must already be set by calcWeights.
     */
    public final int[] calcMarketInputs() {
        int ai[] = new int[4];
        for(int i1 = 0; i1 < 7; i1++) {
            monthSpendA[i1] = 0;
            monthSpendB[i1] = 0;
        }

        int j1 = 0;
        for(int k1 = 0; k1 < visitors.size(); k1++) {
            Shop store = (Shop)visitors.elementAt(k1);
            int l1 = store.tenant.target.category;
            if(l1 == 6)
                continue;
            // A store's size is (level + 8) times its category weight; category 6 is left out of
            // the totals.
            int i2 = (int)((store.level * 1 + 8) * weights[l1]);
            monthSpendA[l1] += i2;
            j1 += i2;
        }

        for(int j2 = 0; j2 < monthSpendB.length; j2++) {
            if(j2 == 6)
                continue;
            if(j1 == 0) {
                monthSpendB[j2] = 0;
            } else {
                // Each category's share of the total in percent, or 0 when no store has been
                // counted.
                monthSpendB[j2] = (monthSpendA[j2] * 100) / j1;
            }
        }

        int k2 = 0;
        for(int l2 = 0; l2 < monthSpendA.length; l2++)
            k2 = monthSpendA[l2] + k2;

        // Total store size 0-20000 is mapped onto 0-1000.
        int i3 = MathUtil.interpolateClampedInt(k2, 0, 20000, 0, 1000, true);

        // Project progress of areas 0, 2 and 3 is each mapped onto 0-1000 by the number of
        // projects.
        int j3 = MathUtil.interpolateClampedInt(gameContext.areas[0].projectIndex, 0, gameContext.areas[0].projects.size(), 0, 1000, true);
        int k3 = MathUtil.interpolateClampedInt(gameContext.areas[2].projectIndex, 0, gameContext.areas[2].projects.size(), 0, 1000, true);
        int l3 = MathUtil.interpolateClampedInt(gameContext.areas[3].projectIndex, 0, gameContext.areas[3].projects.size(), 0, 1000, true);

        // Each score is 60 percent store size and 40 percent area progress: size 500 and progress
        // 250 give (30000 + 10000) / 100 = 400.
        ai[0] = (i3 * 60 + j3 * 40) / 100;
        ai[1] = (i3 * 60 + k3 * 40) / 100;
        ai[2] = (l3 * 40 + i3 * 60) / 100;

        // The spread grows with store size, from 22 at 0 to 67 at 1000.
        ai[3] = MathUtil.interpolateClampedInt(i3, 0, 1000, 22, 67, true);
        return ai;
    }

    /**
     * Maps each area score onto a share from 20 to 100 around the visitor's baseline for that
     * area, then stores the complement in the visitor history.
     */
    public final void updateMarketShare() {
        int[] result = calcMarketInputs();
        int diff = result[3];

        Visitor visitor = Visitor.getInstance();
        // The baseline is the visitor's mood score plus tier level plus balance for the area.
        int i1 = visitor.moodScores[0] + visitor.tierLevels[0] + visitor.balance;
        int j1 = visitor.moodScores[1] + visitor.tierLevels[1] + visitor.balance;
        int k1 = visitor.moodScores[2] + visitor.tierLevels[2] + visitor.balance;

        // A score at baseline minus the spread gives 20, at baseline plus the spread gives 100;
        // baseline 500 with spread 50 puts a score of 500 at about 60.
        marketShare[0] = MathUtil.interpolateClampedInt(result[0], i1 - diff, i1 + diff, 20, 100, true);
        marketShare[1] = MathUtil.interpolateClampedInt(result[1], j1 - diff, j1 + diff, 20, 100, true);
        marketShare[2] = MathUtil.interpolateClampedInt(result[2], k1 - diff, k1 + diff, 20, 100, true);

        // The history holds 100 minus the share, so a share of 60 is recorded as 40.
        visitor.history[0][0] = 100 - marketShare[0];
        visitor.history[0][1] = 100 - marketShare[1];
        visitor.history[0][2] = 100 - marketShare[2];
    }

    /**
     * Returns null without stores; otherwise the first store with the highest yearly sales, or the
     * first store when every total is 0.
     */
    public final Shop getBestStore()
    {
        if(visitors.size() == 0)
            return null;
        int i1 = 0;
        int j1 = 0;
        for(int k1 = 0; k1 < visitors.size(); k1++)
        {
            Shop store = (Shop)visitors.elementAt(k1);
            int l1 = 0;
            for(int i2 = 0; i2 < 12; i2++)
                l1 = store.salesTable[0][i2] + l1;

            if(l1 > j1)
            {
                j1 = l1;
                i1 = k1;
            }
        }

        return (Shop)visitors.elementAt(i1);
    }

    /**
     * Fills each report row with a raw value and a score: the first stored long times 0.1, the
     * loaded results times 1000, visits times 10, total money times 10, and unlocked tenant types
     * times 1000.
     */
    public final void buildReport()
    {
        reportValues[0][0] = gameContext.gameData.longs[0];
        reportValues[0][1] = (long)(reportValues[0][0] * 0.1F);
        Dialog.loadResults(2);
        reportValues[1][0] = Dialog.results.size();
        reportValues[1][1] = (long)(reportValues[1][0] * 1000F);
        reportValues[2][0] = visitCount;
        reportValues[2][1] = (long)(reportValues[2][0] * 10F);
        reportValues[3][0] = totalMoney;
        reportValues[3][1] = (long)(reportValues[3][0] * 10F);
        int i1 = 0;
        // Only tenant types with rentRate 0, 6, 7 or 8 that are unlocked are counted.
        for(int j1 = 0; j1 < itemUnlocked.length; j1++)
            if((gameContext.tenantTypes[j1].rentRate == 0 || gameContext.tenantTypes[j1].rentRate == 6 || gameContext.tenantTypes[j1].rentRate == 8 || gameContext.tenantTypes[j1].rentRate == 7) && itemUnlocked[j1])
                i1++;

        reportValues[4][0] = i1;
        reportValues[4][1] = (long)(reportValues[4][0] * 1000F);
    }

    /**
     * The first visit shows dialog 66 once and visit 1000 runs event 10 once, each guarded by its
     * own flag bit.
     */
    public final void countVisit() {
        visitCount++;
        if (visitCount == 1 && !BitFlags.has(achievementFlagsB, 131072)) {
            achievementFlagsB = BitFlags.set(achievementFlagsB, 131072);
            gameContext.mallScreen.addDialog(Dialog.create(66, null));
        }
        if (visitCount == 1000 && !BitFlags.has(trophyFlags, 8)) {
            trophyFlags = BitFlags.set(trophyFlags, 8);
            AppData.getInstance().runEvent(10, AppData.getInstance().gameData.strings[0]);
        }
    }

    public final void checkUnlocks() {
        // Unlocks tenant types 6, 7, 66, 84 and 8 once area 1's project index reaches 2, 7, 9, 10
        // and 11, skipping any already available; exceptions are ignored.
        try {
            ApartArea area = gameContext.areas[1];
            if (area.projectIndex >= 2 && !isAvailable(6)) {
                unlockEvent(gameContext.tenantTypes[6]);
            }
            if (area.projectIndex >= 7 && !isAvailable(7)) {
                unlockEvent(gameContext.tenantTypes[7]);
            }
            if (area.projectIndex >= 9 && !isAvailable(66)) {
                unlockEvent(gameContext.tenantTypes[66]);
            }
            if (area.projectIndex >= 10 && !isAvailable(84)) {
                unlockEvent(gameContext.tenantTypes[84]);
            }
            if (area.projectIndex >= 11 && !isAvailable(8)) {
                unlockEvent(gameContext.tenantTypes[8]);
            }
        } catch (Exception e) {
        }
    }
}
