/*
 * Holds one short-lived visual effect bound to a component: its type, offset, velocity,
 * acceleration and payload. EffectManager keeps the live effects, and GameScreen.draw renders each
 * one by type and then calls update, which moves it by the time since the last call and reports
 * expiry after eight 50 ms frames.
 */
package app.game;

import ralrarex.android.ui.Animation;
import ralrarex.android.component.Component;

public final class Effect {
    public int type;
    public float x;
    public float y;
    public Object data;
    public float vx;
    public float vy;
    public float ax;
    public float ay;
    protected long lastUpdate;
    public Component target;
    public long startTime;
    public long duration;

    public Effect(Component target, int type, float x, float y, Animation animation, Object data) {
        this.target = target;
        this.type = type;
        this.x = x;
        this.y = y;
        this.startTime = lastUpdate = System.currentTimeMillis();
        this.data = data;
        if (animation != null) {
            this.duration = animation.getDuration();
        }
    }

    public final boolean update() {
        // The effect expires after 400 ms; for example, 420 ms gives frame 8, so update returns
        // true before any motion is applied.
        int frame = (int) (System.currentTimeMillis() - startTime) / 50;
        if (frame >= 8) {
            return true;
        }

        double oldVx = vx;
        double oldVy = vy;

        double elapsed = (System.currentTimeMillis() - lastUpdate) / 1000.0;

        x += vx * elapsed;
        y += vy * elapsed;

        vx += ax * elapsed;
        vy += ay * elapsed;

        // Acceleration can slow a velocity to rest, but a step that flips its sign leaves it at
        // zero.
        if ((oldVx >= 0 && vx < 0) || (vx >= 0 && oldVx < 0)) {
            vx = 0;
        }

        if ((oldVy >= 0 && vy < 0) || (vy >= 0 && oldVy < 0)) {
            vy = 0;
        }

        lastUpdate = System.currentTimeMillis();

        return false;
    }
}
