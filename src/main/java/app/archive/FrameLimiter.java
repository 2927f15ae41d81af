package app.archive;

import app.AppData;
import app.game.GameScreen;
import ralrarex.app.config.UrlConfig;
import ralrarex.android.scene.Scene;
import ralrarex.android.scene.SceneManager;
import ralrarex.android.ui.GameView;
import ralrarex.android.component.Screen;

/**
 * Singleton scene manager that caps the frame rate and tracks measured fps.
 */
public final class FrameLimiter extends SceneManager {
  private static FrameLimiter instance = null;

  public static FrameLimiter getInstance() {
    if (instance == null) {
      instance = new FrameLimiter();
    }
    return instance;
  }
  private long frameTime;
  private int fps;
  private int framesThisSecond;
  private boolean stopped;
  private long lastFrameTime;
  private long lastSecondMs;
  private int targetFps;
  protected FrameLimiter() {
    this.lastFrameTime = System.currentTimeMillis();
    // 21 fps gives a frame budget of 1000/21 = 47 ms (integer division).
    this.targetFps = 21;
    this.fps = 1;
  }

  /**
   * Starts the game: the frame timing, the portal addresses, the game screen, then the first scene
   * alone (a run that ended in an error leaves its scenes here).
   */
  public void init(Scene first) {
    lastFrameTime = lastSecondMs = System.currentTimeMillis();
    UrlConfig.init();
    GameScreen.init();
    stopped = false;
    scenes.clear();
    push(first);
  }

  @Override
  public void stop() {
    stopped = true;
    super.stop();
  }

  private int phase;
  private int countdown;

  private int prevState = -1;

  private int prevCode = -1;

  private int lastMode;

  @Override
  protected void onSceneStart() {
    super.onSceneStart();
    Scene el = top();
    // Scene id 4 is always a Dialog. prevState, prevCode and lastMode remember the last scene
    // started, so this dialog can be compared with the one before it.
    if (el.getSceneId() == 4) {
      Dialog splash = (Dialog) el;
      int lo = el.getSceneId();
      // Two dialogs in a row, both with code 0 but different modes: the new one starts in opening phase 5.
      if (lo == prevState
          && splash.code == 0
          && splash.code == prevCode
          && splash.mode != lastMode) {
        splash.openPhase = 5;
      }
      if (prevState == 2
          && splash.code == 0) {
        splash.openedAt = System.currentTimeMillis();
      }
      prevCode = splash.code;
      lastMode = splash.mode;
    }
    prevState = el.getSceneId();
  }

  @Override
  protected void cleanup() {
    AppData.getInstance();
    int fpsLimit = targetFps;
    long elapsed = System.currentTimeMillis() - lastFrameTime;
    int frameMs = 1000 / fpsLimit;
    // Sleeps until the frame budget is used up, updating the screen between sleeps, unless
    // stopped.
    while (elapsed < frameMs && !stopped) {
      try {
        Screen sleeper = GameView.getInstance().getScreen();
        Thread.sleep(frameMs - elapsed);
        Thread.sleep(0L);
        sleeper.update();
      } catch (Exception ex) {
      }
      elapsed = System.currentTimeMillis() - lastFrameTime;
      // the clock went backwards: restart the frame timing
      if (elapsed < 0L) {
        lastFrameTime = System.currentTimeMillis();
        elapsed = frameMs;
      }
    }
    lastFrameTime = System.currentTimeMillis();
    // Never reports a frame time of 0 to callers.
    if (elapsed == 0L) {
      elapsed = 1L;
    }
    frameTime = (int) elapsed;
    // Once per second the frame count becomes fps, with a floor of 1 so it never reaches zero.
    if (System.currentTimeMillis()
        - lastSecondMs >= 1000L) {
      fps = framesThisSecond;
      if (fps <= 0) {
        fps = 1;
      }
      // This frame opens the new second, so it is counted there.
      framesThisSecond = 1;
      lastSecondMs = System.currentTimeMillis();
    } else {
      framesThisSecond++;
    }
    // Phase 1 refreshes at once and moves to phase 2. Phase 2 refreshes again after countdown ms
    // of frame time has passed, then goes idle.
    if (phase == 1) {
      GameView.refresh();
      phase = 2;
    } else if (phase == 2) {
      countdown = (int) (countdown - elapsed);
      if (countdown <= 0) {
        GameView.refresh();
        phase = 0;
        countdown = 0;
      }
    }
    super.cleanup();
  }

  public int getFps() {
    return fps;
  }
}
