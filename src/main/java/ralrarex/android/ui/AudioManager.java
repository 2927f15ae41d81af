package ralrarex.android.ui;

import android.media.AudioAttributes;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.io.IOException;

/**
 * Sound: channel 0 is the music, channel 1 the effects, each with a volume of 0 to 255 and a mute
 * switch that take effect on apply(). Effects are SoundPool sample ids.
 */
public final class AudioManager {
    private static AudioManager instance;
    private final int[] volume = { 255, 255 };
    private final boolean[] muted = new boolean[2];
    /**
     * The gains from the last apply(). Changes to volume and muted do nothing until apply().
     */
    private final float[] level = { 1f, 1f };
    private SoundPool pool;
    private MediaPlayer music;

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
        // Clamped: 300 becomes 255, and -5 becomes 0.
        volume[channel] = Math.max(0, Math.min(255, v));
    }

    public void setMuted(int channel, boolean on) {
        muted[channel] = on;
    }

    /** Makes the volumes and mute switches set since take effect. */
    public void apply() {
        for (int ch = 0; ch < 2; ch++) {
            // Volume 128 gives a gain of about 0.502; a muted channel gets 0.
            level[ch] = muted[ch] ? 0f : volume[ch] / 255f;
        }
        // Effects read level at each play, so only the running music needs its gain pushed.
        if (music != null) {
            music.setVolume(level[0], level[0]);
        }
    }

    /** Loops the music "bgm<track>.ogg" of the assets; without that asset the music stops. */
    public void playMusic(int track) {
        if (music != null) {
            // The old player is released before the new asset is tried, so a missing asset leaves
            // silence.
            music.release();
            music = null;
        }
        try {
            AssetFileDescriptor fd = IApplication.getInstance().getAssets().openFd("bgm" + track + ".ogg");
            music = new MediaPlayer();
            music.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            music.setLooping(true);
            // Starts at the current music gain, so muted music never sounds, even briefly.
            music.setVolume(level[0], level[0]);
            music.prepare();
            music.start();
        } catch (IOException e) {
            music = null;
        }
    }

    /** Plays effect sample id at the effect channel's level. */
    public void play(int id) {
        // At gain 0 the effect is skipped rather than played silently.
        if (level[1] > 0) {
            // Priority 1, no loop, normal rate.
            pool().play(id, level[1], level[1], 1, 0, 1f);
        }
    }

    public void pause() {
        // autoPause stops every active effect stream, and autoResume restarts only the streams it
        // stopped.
        pool().autoPause();
        if (music != null && music.isPlaying()) {
            music.pause();
        }
    }

    public void resume() {
        pool().autoResume();
        if (music != null && !music.isPlaying()) {
            music.start();
        }
    }
}
