/*
 * Plain data record. The default constructor marks type, target and group as -1 with zero count
 * and level and an empty label. The other constructor sets every field except target, which it
 * leaves at -1.
 */
package app.battle;

public final class SlotInfo
{

    public SlotInfo()
    {
        type = -1;
        count = 0;
        level = 0;
        target = -1;
        group = -1;
        label = "";
    }

    public SlotInfo(int type, int count, int level, int group, String label)
    {
        this.type = type;
        this.count = count;
        this.level = level;
        target = -1;
        this.group = group;
        this.label = label;
    }

    public int type;
    public int count;
    public int level;
    public int target;
    public int group;
    public String label;
}
