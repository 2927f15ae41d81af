/*
 * Animates a two-axis offset over time. start sets a delay, a move phase of duration ticks and a
 * hold of length ticks. advance is then called once per tick until running turns false, and reset
 * stops it early. Mode 0 moves at a constant speed, while mode 1 starts fast and slows by a
 * constant deceleration. buildFrame separately fills a shared frame rectangle for a sprite kind.
 */
package app.battle;

public final class Animation
{

    public Animation()
    {
        running = false;
        pos = new int[2];
        vel = new int[2];
        accel = new int[2];
        origin = new int[2];
        target = new int[2];
    }

    // Kind 71 picks a 14x14 cell from a sheet 16 cells wide; the shared array is reused on every call.
    public static int[] buildFrame(int kind, int index)
    {
        if(kind == 71)
        {
            // Example: index 35 gives x = 3 * 14 = 42 and y = 2 * 14 = 28.
            frameRect[0] = index % 16 * 14;
            frameRect[1] = index / 16 * 14;
            frameRect[2] = 14;
            frameRect[3] = 14;
            frameRect[4] = 71;
        } else
        if(kind == 75)
        {
            // Kind 75 writes only entries 0 and 4, so entries 1 to 3 keep whatever the previous
            // call left.
            frameRect[0] = 7;
            frameRect[4] = 75;
        }
        return frameRect;
    }

    public final void advance()
    {
        if(!running)
            return;
        if(delay > 0)
        {
            delay--;
            return;
        }
        if(elapsed < duration)
        {
            // Velocity is updated before position, which is the order the mode 1 numbers from
            // start are built for.
            for(int i = 0; i < 2; i++)
            {
                vel[i] += accel[i];
                pos[i] += vel[i];
            }

        }
        elapsed++;
        // Delay ticks never count toward elapsed, so for duration 10 and length 5 running ends on
        // the 15th tick after the delay.
        if(elapsed >= duration + length)
            running = false;
    }

    public final void start(int column, int row, int mode, int offsetY, int duration, int delay, int length, int targetX, int targetY)
    {
        running = true;
        this.column = column;
        this.row = row;
        elapsed = 0;
        origin[0] = 0;
        origin[1] = offsetY;
        this.duration = duration;
        this.delay = delay;
        this.length = length;
        pos[0] = 0;
        pos[1] = 0;
        // A mode other than 0 or 1 leaves vel and accel as the previous start set them.
        if(mode == 0)
        {
            if(this.duration == 0)
            {
                vel[0] = 0;
                vel[1] = 0;
            } else
            {
                vel[0] = origin[0] / this.duration;
                vel[1] = origin[1] / this.duration;
            }
            accel[0] = 0;
            accel[1] = 0;
        } else
        if(mode == 1)
        {
            // Example: offsetY 90 and duration 10 give speed 20 and deceleration -2, so the speeds
            // 18, 16 ... 0 add up to 90 after ten advance calls.
            vel[0] = (int)MathUtil.stepSize(origin[0], this.duration);
            vel[1] = (int)MathUtil.stepSize(origin[1], this.duration);
            accel[0] = (int)MathUtil.decelStep(origin[0], this.duration);
            accel[1] = (int)MathUtil.decelStep(origin[1], this.duration);
        }
        target[0] = targetX;
        target[1] = targetY;
    }

    public final void reset()
    {
        running = false;
    }

    public boolean running;
    public int column;
    public int row;
    public int elapsed;
    public int duration;
    public int[] pos;
    public int[] vel;
    public int[] accel;
    public int[] origin;
    public int[] target;
    public int delay;
    public int length;
    static int frameRect[] = new int[5];

}
