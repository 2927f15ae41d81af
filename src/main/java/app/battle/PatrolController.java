/*
 * Runs a four-phase cycle once per tick for a group of up to four units whose indices sit in
 * slots, with -1 meaning empty. Phase 1 waits until slot 0 is filled or the world's first counter
 * is set, then phase 3 runs stepTicks and spreads reload counts over the slot units. Phase 0 waits
 * out delay and moveTicks, and phase 2 runs stepTicks back to phase 1 with restTicks of delay.
 * Each phase also sets animFrame from 1 to 4.
 */
package app.battle;

import game.BattleGridCell;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.util.StreamUtil;

public final class PatrolController
{

    public PatrolController(BattleGridCell world)
    {
        slots = new int[4];
        this.world = world;
        phase = 1;
        slots = new int[4];
        // Slots start empty, and the code treats them as filled from the front, since counting
        // stops at the first -1.
        for(int i = 0; i < slots.length; i++)
            slots[i] = -1;

    }

    public final void update()
    {
        frameCounter = (frameCounter + 1) % 1000;
        if(phase == 0)
        {
            if(delay > 0)
            {
                delay--;
            } else
            {
                tick++;
                if(tick >= moveTicks)
                {
                    tick = 0;
                    phase = 2;
                    phaseLength = shortPause;
                }
            }
        } else
        if(phase == 1)
        {
            if(delay > 0)
            {
                delay--;
            } else
            {
                boolean begin = false;
                if(delay > 0)
                {
                    delay--;
                } else
                if(slots[0] != -1)
                {
                    // This delay is not consumed in phase 3, so phase 0 later waits waitTicks
                    // before counting moveTicks.
                    delay = waitTicks;
                    begin = true;
                    phaseLength = shortPause;
                } else
                if(world.counters[0] != -1)
                {
                    begin = true;
                    phaseLength = shortPause;
                }
                if(begin)
                    phase = 3;
            }
        } else
        if(phase == 2)
        {
            tick++;
            if(tick == stepTicks)
            {
                tick = 0;
                phase = 1;
                delay = restTicks;
            }
        } else
        if(phase == 3)
        {
            tick++;
            if(tick == stepTicks)
            {
                tick = 0;
                phase = 0;
                int i = 0;
                int count;
                // count ends as the number of filled slots before the first -1.
                for(count = 0; i < slots.length; count++)
                {
                    if(slots[i] == -1)
                        break;
                    i++;
                }

                // Spread the reload counts over the filled slots, at most 10 apart from the previous one.
                for(int index = 0; index < count; index++)
                {
                    // Example: three slots with waitTicks 35 give 1, 18 and 35 before the gap
                    // limit, then 1, 11 and 21 after it; a single slot gets 1.
                    int reload = MathUtil.interpolateClampedInt(index, 0, count - 1, 1, waitTicks, true);
                    int slot = slots[index];
                    Human units[] = UnitManager.getInstance().units;
                    if(index > 0)
                    {
                        int gap = reload - units[slots[index - 1]].reloadCount;
                        if(gap > 10)
                            reload = 10 + units[slots[index - 1]].reloadCount;
                    }
                    units[slot].reloadCount = reload;
                }

            }
        }
        // Phase 2 animates from frame 4 down to 1, and phase 3 from 1 up to 4.
        if(phase == 0)
            animFrame = 4;
        else
        if(phase == 1)
            animFrame = 1;
        else
        if(phase == 2)
            animFrame = MathUtil.interpolateClampedInt(tick, 0, stepTicks - 1, 4, 1, true);
        else
        if(phase == 3)
            animFrame = MathUtil.interpolateClampedInt(tick, 0, stepTicks - 1, 1, 4, true);
    }

    public final void load(InputStream inputstream)
        throws IOException
    {
        // Fields are read as shorts in the order save writes them, with one entry per slot.
        phase = StreamUtil.readShort(inputstream);
        tick = StreamUtil.readShort(inputstream);
        delay = StreamUtil.readShort(inputstream);
        for(int i = 0; i < slots.length; i++)
            slots[i] = StreamUtil.readShort(inputstream);

    }

    public final void save(OutputStream outputstream)
        throws IOException
    {
        StreamUtil.writeShort(outputstream, (short)phase);
        StreamUtil.writeShort(outputstream, (short)tick);
        StreamUtil.writeShort(outputstream, (short)delay);
        for(int i = 0; i < slots.length; i++)
            StreamUtil.writeShort(outputstream, (short)slots[i]);

    }

    public static int stepTicks = 12;
    public static int waitTicks = 35;
    public static int moveTicks = 44;
    public static int shortPause = 12;
    public static int restTicks = 20;
    public int phase;
    public int tick;
    public int delay;
    public int[] slots;
    public BattleGridCell world;
    public int frameCounter;
    public int animFrame;
    /**
     * Set to shortPause on phase changes but not read in this class.
     */
    public int phaseLength;
}
