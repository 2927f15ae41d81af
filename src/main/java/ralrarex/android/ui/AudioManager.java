package ralrarex.android.ui;

import android.media.AudioAttributes;
import android.media.SoundPool;

/**
 * Sound: channel 0 is the music, channel 1 the effects, each with a volume of 0 to 255 and a mute
 * switch that take effect on apply(). Effects are SoundPool sample ids.
 */
public final class AudioManager {
    private static AudioManager instance;
    private final int[] volume = { 255, 255 };
    private final boolean[] muted = new boolean[2];
    private final float[] level = { 1f, 1f };
    private SoundPool pool;

    public static AudioManager getInstance() {
        if (instance == null) {
            instance = new AudioManager();
        }
        return instance;
    }

    private SoundPool pool() {
        if (pool == null) {
            pool = new SoundPool.Builder().setMaxStreams(4).setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME).build()).build();
        }
        return pool;
    }

    public void setVolume(int channel, int v) {
        volume[channel] = Math.max(0, Math.min(255, v));
    }

    public void setMuted(int channel, boolean on) {
        muted[channel] = on;
    }

    /** Makes the volumes and mute switches set since take effect. */
    public void apply() {
        for (int ch = 0; ch < 2; ch++) {
            level[ch] = muted[ch] ? 0f : volume[ch] / 255f;
        }
    }

    /** Plays effect sample id at the effect channel's level. */
    public void play(int id) {
        if (level[1] > 0) {
            pool().play(id, level[1], level[1], 1, 0, 1f);
        }
    }

    public void pause() {
        pool().autoPause();
    }

    public void resume() {
        pool().autoResume();
    }
}
