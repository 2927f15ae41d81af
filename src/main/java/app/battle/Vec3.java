/*
 * Mutable float triple. The two-argument constructor leaves z at 0, and set, copyFrom and add
 * overwrite this instance's fields in place rather than returning a new vector.
 */
package app.battle;

public final class Vec3
{

    public Vec3()
    {
        x = 0.0F;
        y = 0.0F;
        z = 0.0F;
    }

    public Vec3(float x, float y)
    {
        this.x = x;
        this.y = y;
        z = 0.0F;
    }

    public final void set(float x, float y, float z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final void copyFrom(Vec3 other)
    {
        x = other.x;
        y = other.y;
        z = other.z;
    }

    public final void add(Vec3 other)
    {
        x += other.x;
        y += other.y;
        z += other.z;
    }

    public float x;
    public float y;
    public float z;
}
