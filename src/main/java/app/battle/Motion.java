/*
 * Runs a one-axis motion that goes out and comes back. After delay ticks, speed starts at stepSize
 * and falls by decelStep each tick, so position reaches about distance after duration ticks. It
 * then heads back over the next duration ticks, when reset snaps it to origin. Callers set it up
 * through the three-argument constructor or configure, call step once per tick, and can persist
 * the state with save and load.
 */
package app.battle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.util.StreamUtil;

public final class Motion
{

    public Motion()
    {
    }

    public Motion(int distance, int duration, int delay)
    {
        origin = 0;
        this.distance = distance;
        this.duration = duration;
        this.delay = delay;
        reset();
    }

    private void reset()
    {
        position = origin;
        speed = (int)MathUtil.stepSize(distance, duration);
        accel = (int)MathUtil.decelStep(distance, duration);
        // Counting from -delay means step moves nothing until elapsed passes 0, so delay 3 leaves
        // the first three calls idle.
        elapsed = -delay;
    }

    public final void configure(int distance, int duration, int delay)
    {
        origin = 0;
        this.distance = distance;
        this.duration = duration;
        this.delay = delay;
        reset();
    }

    public final void load(InputStream inputstream)
        throws IOException
    {
        position = StreamUtil.readInt(inputstream);
        origin = StreamUtil.readInt(inputstream);
        speed = StreamUtil.readInt(inputstream);
        accel = StreamUtil.readInt(inputstream);
        distance = StreamUtil.readInt(inputstream);
        // Duration, elapsed and delay are stored as shorts, so values outside the short range do
        // not come back unchanged. Fields are read in the order save writes them.
        duration = StreamUtil.readShort(inputstream);
        elapsed = StreamUtil.readShort(inputstream);
        delay = StreamUtil.readShort(inputstream);
    }

    public final void save(OutputStream outputstream)
        throws IOException
    {
        StreamUtil.writeInt(outputstream, position);
        StreamUtil.writeInt(outputstream, origin);
        StreamUtil.writeInt(outputstream, speed);
        StreamUtil.writeInt(outputstream, accel);
        StreamUtil.writeInt(outputstream, distance);
        StreamUtil.writeShort(outputstream, (short)duration);
        StreamUtil.writeShort(outputstream, (short)elapsed);
        StreamUtil.writeShort(outputstream, (short)delay);
    }

    // Returns true once a full cycle has finished and the motion has been reset.
    public final boolean step()
    {
        boolean finished = false;
        elapsed++;
        if(elapsed > 0)
        {
            speed += accel;
            position += speed;
            // Example: distance 90 and duration 10 give position 90 at elapsed 10 and -20 at
            // elapsed 20, where reset returns it to 0.
            if(elapsed >= duration * 2)
            {
                reset();
                finished = true;
            }
        }
        return finished;
    }

    public int position;
    public int origin;
    public int speed;
    public int accel;
    public int distance;
    public int duration;
    public int elapsed;
    public int delay;
}
