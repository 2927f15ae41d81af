/*
 * Holds one project definition parsed from a 15-column tab-separated line. ApartArea groups these
 * by areaId, checks requiredTypes against requiredLevels before opening one, and applies
 * effectType and effectValue when it completes.
 */
package game;

import app.AppData;
import ralrarex.android.util.StringUtil;

public final class Project extends FlagBase {
    public String title;
    public int areaId;
    public int slot;
    public int customerType;
    public String note;
    public int imgId;
    public String iconName;
    public int cost;
    public int duration;
    public int[] requiredTypes;
    public int[] requiredLevels;
    public int effectType;
    public int effectValue;
    public int flags;

    public Project() {
    }

    /**
     * ApartArea reads requiredLevels at each requiredTypes index, so the levels list must be at
     * least as long as the types list.
     */
    public Project(String line) {
        String[] parts = StringUtil.split(line, "\t", true);
        this.id = Integer.parseInt(parts[0]);
        this.title = parts[1];
        this.areaId = Integer.parseInt(parts[2]);
        this.slot = Integer.parseInt(parts[3]);
        this.customerType = Integer.parseInt(parts[4]);
        this.note = parts[5];
        this.imgId = Integer.parseInt(parts[6]);
        this.iconName = parts[7];
        this.cost = Integer.parseInt(parts[8]);
        this.duration = Integer.parseInt(parts[9]);
        this.requiredTypes = AppData.parseIntList(parts[10]);
        this.requiredLevels = AppData.parseIntList(parts[11]);
        this.effectType = Integer.parseInt(parts[12]);
        this.effectValue = Integer.parseInt(parts[13]);
        this.flags = Integer.parseInt(parts[14]);
    }
}
