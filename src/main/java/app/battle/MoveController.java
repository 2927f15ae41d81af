/*
 * Drives a four-phase cycle once per tick and turns it into an animation frame from 1 to 4. Phase
 * 1 rests at frame 1 until restart sends it to phase 3, which counts tick down from stepTicks to
 * reach phase 0 at frame 4. Phase 0 holds for pauseTicks before phase 2 counts up back to phase 1.
 * Only phase and tick are saved and loaded.
 */
package app.battle;

import game.BattleGridCell;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.util.StreamUtil;

public final class MoveController
{

    public MoveController(BattleGridCell world)
    {
        this.world = world;
        phase = 1;
    }

    public final void update()
    {
        frameCounter = (frameCounter + 1) % 1000;
        if(phase == 0)
        {
            tick++;
            if(tick >= pauseTicks)
            {
                tick = 0;
                phase = 2;
            }
        } else
        if(phase == 2)
        {
            tick++;
            if(tick == stepTicks)
            {
                tick = 0;
                phase = 1;
            }
        } else
        if(phase == 3)
        {
            tick--;
            if(tick <= 0)
            {
                tick = 0;
                phase = 0;
            }
        }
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
            animFrame = MathUtil.interpolateClampedInt(tick, 0, stepTicks - 1, 4, 1, true);
    }

    public final void load(InputStream inputstream)
        throws IOException
    {
        phase = StreamUtil.readInt(inputstream);
        tick = StreamUtil.readInt(inputstream);
    }

    public final void save(OutputStream outputstream)
        throws IOException
    {
        StreamUtil.writeInt(outputstream, phase);
        StreamUtil.writeInt(outputstream, tick);
    }

    public final void restart()
    {
        // In phase 0 this restarts the pause; in phase 2 the count reverses from the current tick.
        if(phase == 0)
            tick = 0;
        else
        if(phase == 1)
        {
            tick = stepTicks;
            phase = 3;
        } else
        if(phase == 2)
            phase = 3;
        else
            phase = phase;
    }

    public static int stepTicks = 12;
    public static int pauseTicks = 44;
    public int phase;
    public int tick;
    public BattleGridCell world;
    public int frameCounter;
    public int animFrame;
}
