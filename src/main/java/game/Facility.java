/*
 * Holds one facility definition read from an 18-column tab-separated line, storing each column as
 * text or int with nothing derived.
 */
package game;

import ralrarex.android.util.StringUtil;

public final class Facility extends FlagBase {
    public String name;
    public int level;
    public int price;
    public int size;
    public String category;
    public String iconName;
    public int width;
    public int height;
    public int rate;
    public int capacity;
    public int upkeep;
    public int staffMax;
    public String note;
    public int lowCost;
    public int highCost;
    public int durability;
    public int unlockFlags;
    public static int instanceCount = 0;

    /**
     * Columns 0 to 17 fill the fields in declaration order; a shorter line throws
     * ArrayIndexOutOfBoundsException and a non-numeric int column NumberFormatException.
     */
    public Facility(String line) {
        String[] parts = StringUtil.split(line, "\t", true);
        this.id = Integer.parseInt(parts[0]);
        this.name = parts[1];
        this.level = Integer.parseInt(parts[2]);
        this.price = Integer.parseInt(parts[3]);
        this.size = Integer.parseInt(parts[4]);
        this.category = parts[5];
        this.iconName = parts[6];
        this.width = Integer.parseInt(parts[7]);
        this.height = Integer.parseInt(parts[8]);
        this.rate = Integer.parseInt(parts[9]);
        this.capacity = Integer.parseInt(parts[10]);
        this.upkeep = Integer.parseInt(parts[11]);
        this.staffMax = Integer.parseInt(parts[12]);
        this.note = parts[13];
        this.lowCost = Integer.parseInt(parts[14]);
        this.highCost = Integer.parseInt(parts[15]);
        this.durability = Integer.parseInt(parts[16]);
        this.unlockFlags = Integer.parseInt(parts[17]);
    }
}
