/*
 * Holds one customer definition parsed from a 58-column tab-separated line, mostly index-0/index-1
 * pairs and small fixed arrays. The constructor walks the columns with a running position, turning
 * two comma-separated columns into int arrays and one column into an int grid through
 * AppData.parseIntGrid. curveValue turns a step count into a capped linear value from
 * upgradeCurve. The no-argument constructor parses nothing.
 */
package game;

import app.AppData;
import ralrarex.android.util.StringUtil;

public final class Customer extends FlagBase {
    public int index;
    public int category;
    public String displayName;
    public String description;
    public int rank;
    /**
     * Each pair comes from two consecutive columns, index 0 first; columns 5 through 18 fill these
     * seven pairs.
     */
    public int[] capacityRange = new int[2];
    public int[] priceRange = new int[2];
    public int[] sizeRange = new int[2];
    public int[] speedRange = new int[2];
    public int[] qualityRange = new int[2];
    public int[] upkeepRange = new int[2];
    public int[] timeRange = new int[2];
    public int goldMin;
    public int goldMax;
    /**
     * Columns 21 to 23, read by curveValue.
     */
    public int[] upgradeCurve = new int[3];
    public int[] payCurve = new int[3];
    public int itemSlotCount;
    /**
     * Columns 28 to 32.
     */
    public int[] scoreWeights = new int[5];
    public int patience;
    /**
     * Values from the route column: floor n maps to n + 4 and Bn to 5 - n, so B1 and 1 land on the
     * adjacent values 4 and 5.
     */
    public int[] preferredFloors;
    public int cost;
    public int initialLevel;
    public int queueMode;
    public int kind;
    public int rentRate;
    public int imageIndex;
    public String iconPath;
    public int frameIndex;
    public int itemIcon;
    public int effectIcon;
    public int[] linkedIds;
    public int lifetime;
    public int sequence;
    public int reward;
    public int mode;
    public int count;
    public int startDay;
    public int[] bonusWeights = new int[4];
    /**
     * Int grid from column 56.
     */
    public int[][] routeTable;

    /**
     * Leaves preferredFloors, linkedIds and routeTable null and every fixed-size array
     * zero-filled.
     */
    public Customer() {
    }

    /**
     * idx is stored as given, apart from the id in column 0. A line with fewer than 58 columns
     * throws ArrayIndexOutOfBoundsException, and a non-numeric int column throws
     * NumberFormatException.
     */
    public Customer(int idx, String line) {
        this.index = idx;
        String[] parts = StringUtil.split(line, "\t", true);
        this.id = Integer.parseInt(parts[0]);
        this.category = Integer.parseInt(parts[1]);
        this.displayName = parts[2];
        this.description = parts[3];
        this.rank = Integer.parseInt(parts[4]);
        this.capacityRange[0] = Integer.parseInt(parts[5]);
        this.capacityRange[1] = Integer.parseInt(parts[6]);
        this.priceRange[0] = Integer.parseInt(parts[7]);
        this.priceRange[1] = Integer.parseInt(parts[8]);
        this.sizeRange[0] = Integer.parseInt(parts[9]);
        this.sizeRange[1] = Integer.parseInt(parts[10]);
        this.speedRange[0] = Integer.parseInt(parts[11]);
        this.speedRange[1] = Integer.parseInt(parts[12]);
        this.qualityRange[0] = Integer.parseInt(parts[13]);
        this.qualityRange[1] = Integer.parseInt(parts[14]);
        this.upkeepRange[0] = Integer.parseInt(parts[15]);
        this.upkeepRange[1] = Integer.parseInt(parts[16]);
        this.timeRange[0] = Integer.parseInt(parts[17]);
        this.timeRange[1] = Integer.parseInt(parts[18]);
        this.goldMin = Integer.parseInt(parts[19]);
        this.goldMax = Integer.parseInt(parts[20]);
        // pos is the next unread column; the two curves take columns 21 to 26, leaving pos at 27
        // for itemSlotCount.
        int pos = 21;
        for (int s = 0; s < this.upgradeCurve.length; s++) {
            this.upgradeCurve[s] = Integer.parseInt(parts[pos]);
            pos++;
        }
        for (int s2 = 0; s2 < this.payCurve.length; s2++) {
            this.payCurve[s2] = Integer.parseInt(parts[pos]);
            pos++;
        }
        this.itemSlotCount = Integer.parseInt(parts[pos]);
        int pos2 = pos + 1;
        for (int s3 = 0; s3 < this.scoreWeights.length; s3++) {
            this.scoreWeights[s3] = Integer.parseInt(parts[pos2]);
            pos2++;
        }
        // From here each posN is one past the column read beside it, so patience is column 33, the
        // route column 34 and cost column 35.
        int pos3 = pos2 + 1;
        this.patience = Integer.parseInt(parts[pos2]);
        int pos4 = pos3 + 1;
        String routeRaw = parts[pos3];
        // An empty route gives an empty preferredFloors, as an empty links field below does.
        if (routeRaw.equals("")) {
            this.preferredFloors = new int[0];
        } else {
            String[] routeTokens = StringUtil.split(routeRaw, ",", true);
            this.preferredFloors = new int[routeTokens.length];
            for (int ri = 0; ri < routeTokens.length; ri++) {
                // a leading "B" counts the slot downward from 5 instead of upward
                if (routeTokens[ri].indexOf("B") != -1) {
                    String negStr = routeTokens[ri].substring(1);
                    // B2 gives -2 + 5 = 3.
                    this.preferredFloors[ri] = (-Integer.parseInt(negStr)) + 5;
                } else {
                    // 3 gives 3 + 5 - 1 = 7, and 1 gives 5.
                    this.preferredFloors[ri] = (Integer.parseInt(routeTokens[ri]) + 5) - 1;
                }
            }
        }
        int pos5 = pos4 + 1;
        this.cost = Integer.parseInt(parts[pos4]);
        int pos6 = pos5 + 1;
        this.initialLevel = Integer.parseInt(parts[pos5]);
        int pos7 = pos6 + 1;
        this.queueMode = Integer.parseInt(parts[pos6]);
        int pos8 = pos7 + 1;
        this.kind = Integer.parseInt(parts[pos7]);
        int pos9 = pos8 + 1;
        this.rentRate = Integer.parseInt(parts[pos8]);
        int pos10 = pos9 + 1;
        this.imageIndex = Integer.parseInt(parts[pos9]);
        int pos11 = pos10 + 1;
        this.iconPath = parts[pos10];
        int pos12 = pos11 + 1;
        this.frameIndex = Integer.parseInt(parts[pos11]);
        int pos13 = pos12 + 1;
        this.itemIcon = Integer.parseInt(parts[pos12]);
        int pos14 = pos13 + 1;
        this.effectIcon = Integer.parseInt(parts[pos13]);
        int pos15 = pos14 + 1;
        String linksRaw = parts[pos14];
        // Links come from column 45; each comma token becomes one id.
        if (linksRaw.equals("")) {
            this.linkedIds = new int[0];
        } else {
            String[] linkTokens = StringUtil.split(linksRaw, ",", true);
            this.linkedIds = new int[linkTokens.length];
            for (int li = 0; li < linkTokens.length; li++) {
                this.linkedIds[li] = Integer.parseInt(linkTokens[li]);
            }
        }
        int pos16 = pos15 + 1;
        // Columns 46 through 51 are single ints.
        this.lifetime = Integer.parseInt(parts[pos15]);
        int pos17 = pos16 + 1;
        this.sequence = Integer.parseInt(parts[pos16]);
        int pos18 = pos17 + 1;
        this.reward = Integer.parseInt(parts[pos17]);
        int pos19 = pos18 + 1;
        this.mode = Integer.parseInt(parts[pos18]);
        int pos20 = pos19 + 1;
        this.count = Integer.parseInt(parts[pos19]);
        int pos21 = pos20 + 1;
        this.startDay = Integer.parseInt(parts[pos20]);
        // bonusWeights fill from columns 52 to 55 in order.
        int[] iArr = this.bonusWeights;
        int pos22 = pos21 + 1;
        iArr[0] = Integer.parseInt(parts[pos21]);
        int[] iArr2 = this.bonusWeights;
        int pos23 = pos22 + 1;
        iArr2[1] = Integer.parseInt(parts[pos22]);
        int[] iArr3 = this.bonusWeights;
        int pos24 = pos23 + 1;
        iArr3[2] = Integer.parseInt(parts[pos23]);
        int[] iArr4 = this.bonusWeights;
        int pos25 = pos24 + 1;
        iArr4[3] = Integer.parseInt(parts[pos24]);
        this.routeTable = AppData.parseIntGrid(parts[pos25]);
        // The last column, 57, holds the flag bits tested by hasFlag.
        this.flagBits = Integer.parseInt(parts[pos25 + 1]);
    }

    /**
     * Linear growth from upgradeCurve[0] by upgradeCurve[1] per step, capped at upgradeCurve[2]. With 10,
     * 5, 30 and 3 steps the result is 25; with 5 steps it is capped at 30.
     */
    public final int curveValue(int steps) {
        // Only an upper cap applies; a negative step or step count can return less than
        // upgradeCurve[0].
        int result = this.upgradeCurve[0] + (this.upgradeCurve[1] * steps);
        return result > this.upgradeCurve[2] ? this.upgradeCurve[2] : result;
    }
}
