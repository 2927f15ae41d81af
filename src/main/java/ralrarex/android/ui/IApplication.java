package ralrarex.android.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Surface;

import ralrarex.android.scene.SceneManager;

/**
 * The activity: it shows the GameView and runs runMainLoop on a game thread of its own. The back
 * key asks the scene manager to exit (it confirms first); other keys become key bits.
 */
public abstract class IApplication extends Activity implements Screen {
    private static IApplication instance;
    private volatile boolean quitting;
    private volatile boolean running;
    private volatile boolean inputEnabled = true;
    private Thread gameThread;

    public IApplication() {
        // The most recently made activity becomes the instance reached through getInstance.
        instance = this;
    }

    public static IApplication getInstance() {
        return instance;
    }

    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again so the game thread can still see it.
            Thread.currentThread().interrupt();
        }
    }

    protected abstract void runMainLoop();

    public abstract void shutdown();

    public abstract SceneManager getSceneManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view is made before the game thread starts, so the loop finds GameView.getInstance
        // already set.
        GameView.create(this);
        gameThread = new Thread(this::runMainLoop, "game");
        // One game thread for each onCreate.
        gameThread.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        running = true;
        getSceneManager().resume();
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause so the loop stops counting as running right away.
        running = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Set before shutdown, so the loop already sees isQuitting while shutdown runs.
        quitting = true;
        shutdown();
        super.onDestroy();
    }

    /** Ends the game: the loop sees isQuitting and the activity finishes. */
    public void quit() {
        quitting = true;
        runOnUiThread(this::finish);
    }

    public boolean isQuitting() {
        return quitting;
    }

    /** Between onResume and onPause. */
    public boolean isRunning() {
        return running;
    }

    public boolean isActive() {
        return running && !quitting;
    }

    public boolean isInputEnabled() {
        return inputEnabled;
    }

    public void setInputEnabled(boolean enabled) {
        inputEnabled = enabled;
    }

    /** 0 while the application runs, 1 while it is in the background. */
    @Override
    public int getState() {
        return running ? 0 : 1;
    }

    /**
     * The display's sides as the game's layout reads them: "width" is the metrics' height and
     * "height" their width, so an upright display takes the layout's branch with the keypad.
     */
    public int getDisplayWidth() {
        return getResources().getDisplayMetrics().heightPixels;
    }

    public int getDisplayHeight() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    /** Whether the device's natural orientation is landscape. */
    public boolean isLandscapeDefault() {
        DisplayMetrics m = getResources().getDisplayMetrics();
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        boolean turned = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
        // Landscape now and not turned, or portrait now and turned by 90 or 270 degrees: either
        // way the natural orientation is landscape.
        return (m.widthPixels > m.heightPixels) != turned;
    }

    /** The scale of the 240-pixel design that fills the display's shorter side, in percent. */
    public int getScalePercent() {
        // A display of 480 by 800 pixels gives 480 * 100 / 240 = 200.
        return Math.min(getDisplayWidth(), getDisplayHeight()) * 100 / 240;
    }

    /** An ActivityInfo orientation; -1 lets the system choose. */
    public void setScreenMode(final int mode) {
        // setRequestedOrientation must run on the UI thread.
        runOnUiThread(() -> setRequestedOrientation(mode));
    }

    public int getDefaultScreenMode() {
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back never reaches super, so the system doesn't close the activity. The scene
            // manager decides.
            getSceneManager().requestExit();
            return true;
        }
        int bit = InputManager.keyBit(keyCode);
        if (bit == 0) {
            // Keys that have no bit are left to the system.
            return super.onKeyDown(keyCode, event);
        }
        InputManager.getInstance().keyEvent(bit, true);
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        int bit = InputManager.keyBit(keyCode);
        if (bit == 0) {
            return super.onKeyUp(keyCode, event);
        }
        InputManager.getInstance().keyEvent(bit, false);
        return true;
    }
}
