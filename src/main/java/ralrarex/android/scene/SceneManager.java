/*
 * Runs the scene stack that the game loop advances through tick. push, insertAfter, pop, keepOnly
 * and finishAll only reorder the list and set states and captions; tick then does the work one
 * step at a time. It disposes of one scene marked 4, or else initialises one scene at 0, or else
 * handles the exit prompt and input, steps the top scene, or lays out and draws a frame through
 * the current Screen. activeScene is set around each scene callback so that getCurrent reports
 * that scene. run is a separate drawing loop for loopScene that ends once tick clears it.
 */
package ralrarex.android.scene;

import android.app.KeyguardManager;

import java.io.IOException;
import java.util.Vector;

import ralrarex.android.component.Component;
import ralrarex.android.component.Screen;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.GameView;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.MessageDialog;
import ralrarex.android.ui.AudioManager;
import ralrarex.android.util.ObjectList;

public class SceneManager implements Runnable {
    protected ObjectList scenes = new ObjectList<Scene>();
    /**
     * Set by stop. While it is set, tick does nothing but wait for the top scene to report
     * isPausable.
     */
    protected boolean stopping = false;
    /**
     * When set, drawScenes draws every live scene instead of only the top one; it is cleared after
     * each drawScenes call.
     */
    protected boolean needsRedraw = true;
    /**
     * When set, the next frame pass skips layout and drawing; it is cleared after every frame
     * pass.
     */
    protected boolean skipFrame = false;
    protected Scene activeScene;
    protected boolean needsSync = true;
    protected boolean exitRequested;
    protected boolean paused;
    protected boolean resumeRequested;
    protected Scene hud;
    protected boolean disposed;
    protected Scene loopScene;
    protected long lastGcTime;
    protected int gcCount;
    protected int slowFrameCount;
    protected Thread thread;

    protected SceneManager() {
    }

    private void drawHud(Canvas g) {
        // Resets origin and clip so the dialog is drawn in screen coordinates, whatever the scenes
        // left set.
        g.setOrigin(0, 0);
        g.resetClip();

        try {
            MessageDialog.drawActive(g);
        } catch (Exception err) {
        }
    }

    public static boolean isActive(Scene scene) {
        // Only state 4 counts as inactive, so a scene still at 0 accepts captions.
        return scene.state != 4;
    }

    public final Scene get(int i) {
        return (Scene) scenes.items[i];
    }

    public final void drawScenes(Canvas g) {
        try {
            for (int i = 0; i < scenes.size; i++) {
                Scene scene = (Scene) scenes.items[i];
                // Lower scenes are drawn only on a full redraw, while the top scene is drawn on
                // every call unless it is new or removed. The continue still runs the finally, so
                // activeScene is always cleared. An exception ends the pass, but needsRedraw is
                // still cleared.
                if (needsRedraw || i == scenes.size - 1) {
                    try {
                        activeScene = scene;
                        if (scene.state == 0 || scene.state == 4) {
                            continue;
                        }

                        scene.draw(g);
                    } finally {
                        activeScene = null;
                    }
                }
            }
        } catch (Exception err) {
        }
        needsRedraw = false;
    }

    public final boolean keepOnly(Scene scene) {
        if (disposed) {
            return true;
        }

        // A scene already in the list keeps its state and moves to the top, above the scenes now
        // marked 4. A scene not in the list goes through insertAfter as a new state-0 scene.
        int idx = scenes.indexOf(scene);
        if (idx != -1) {
            scenes.removeAt(idx);
        }

        for (int i = 0; i < scenes.size; i++) {
            Scene s = (Scene) scenes.items[i];
            s.state = 4;
        }

        if (idx == -1) {
            insertAfter(null, scene);
            return true;
        }

        scenes.add(scene);

        GameView.getInstance().setCaption(scene.leftCaption, scene.rightCaption);

        return true;
    }

    public final boolean insertAfter(Scene a, Scene b) {
        if (disposed) {
            return true;
        }

        // Removing b first means that re-inserting it moves it and keeps its state, while a scene
        // not yet present starts at 0.
        int idx1 = scenes.indexOf(b);
        if (idx1 != -1) {
            scenes.removeAt(idx1);
        }

        int idx2 = -1;
        // a serves as the anchor only when it is live; otherwise b goes on top. For example, [A,
        // B] with A at state 2 and b = C gives [A, C, B].
        if (a != null && a.state != 0 && a.state != 4) {
            idx2 = scenes.indexOf(a);
        }

        if (idx1 == -1) {
            b.state = 0;
        }

        if (idx2 != -1) {
            scenes.insert(b, idx2 + 1);
        } else {
            scenes.add(b);
        }

        needsRedraw = true;

        // Captions are cleared when the list holds only b or its bottom scene is marked removed,
        // and then the top scene's captions are shown.
        if (scenes.size == 1 || ((Scene) scenes.items[0]).state == 4) {
            GameView.getInstance().setCaption("", "");
        }

        Scene top = top();
        GameView.getInstance().setCaption(top.leftCaption, top.rightCaption);
        b.manager = this;

        return true;
    }

    public void stop() {
        stopping = true;

        GameView canvas = GameView.getInstance();
        Screen listener = canvas.getScreen();
        if (listener != null) {
            listener.updateComponents();
        }
        canvas.requestRepaint();
    }

    public final boolean push(Scene scene) {
        return insertAfter(null, scene);
    }

    protected void onSceneStart() {
    }

    public final boolean pop(Scene scene) {
        if (scenes.size == 0) {
            return true;
        }

        if (scene == null) {
            scene = (Scene) scenes.getLast();
        }

        // The scene stays in the list as state 4 until tick disposes of it; with only one scene in
        // the list, nothing else changes.
        scene.state = 4;
        needsRedraw = true;
        if (scenes.size <= 1) {
            return true;
        }

        GameView canvas = GameView.getInstance();
        // The highest live scene gets its captions shown. If it had finished its step cycle (state
        // 3), it goes back to 1 so the cycle starts again.
        for (int i = scenes.size - 1; i >= 0; i--) {
            Scene s = (Scene) scenes.items[i];
            if (s.state == 4) {
                continue;
            }

            canvas.setCaption(s.leftCaption, s.rightCaption);
            if (s.state == 3) {
                s.state = 1;
            }

            return true;
        }

        return true;
    }

    protected void cleanup() {
        GameView screen = GameView.getInstance();
        // needsSync is reset on every call, so clearing it skips the sync for one call only.
        if (needsSync) {
            screen.sync();
        }

        needsSync = true;
        GameView.dropIfInputDisabled();
        screen.updateInput();
    }

    public final boolean popCurrent() {
        return pop(null);
    }

    /**
     * Returns false after disposing of or initialising a scene, after a step, or while waiting on
     * stop. Returns true when idle, quitting, confirming exit, or after a frame pass.
     */
    public final boolean tick() throws IOException, InterruptedException {
        GameView canvas = GameView.getInstance();
        IApplication app = IApplication.getInstance();

        if (scenes.size == 0) {
            return true;
        }

        if (app.isQuitting()) {
            scenes.clear();
            return true;
        }

        AudioManager android = AudioManager.getInstance();
        // A locked screen or a stopped app pauses audio and sleeps 100 ms; lost focus only sleeps
        // and leaves audio as it was.
        KeyguardManager km = (KeyguardManager) app.getSystemService("keyguard");
        if (km.inKeyguardRestrictedInputMode() || !app.isRunning()) {
            android.pause();
            IApplication.sleep(100);
            return true;
        }

        if (!app.hasWindowFocus()) {
            IApplication.sleep(100);
            return true;
        }
        android.resume();

        Screen listener = canvas.getScreen();
        if (!stopping) {
            Scene scene;
            int i;

            // Removed scenes are dropped one per tick
            for (i = scenes.size - 1; i >= 0; i--) {
                scene = (Scene) scenes.items[i];
                if (scene.state != 4) {
                    continue;
                }

                try {
                    activeScene = scene;
                    scene.dispose();
                    // The scene is removed only if dispose left it at state 4.
                    if (scene.state == 4) {
                        scenes.removeAt(i);
                    }
                } finally {
                    activeScene = null;
                }

                if (listener != null) {
                    Vector<Component> v = listener.getComponents();
                    for (int i2 = 0; i2 < v.size(); i2++) {
                        Component o = v.elementAt(i2);
                        if (o.isDirty()) {
                            o.refresh();
                        }
                    }
                }

                canvas.requestRepaint();
                return false;
            }

            // New scenes are initialised one per tick
            for (i = 0; i < scenes.size; i++) {
                scene = (Scene) scenes.items[i];
                if (scene.state != 0) {
                    continue;
                }

                // Input is disabled while a new scene initialises; it becomes ready only when
                // initialize returns true and state is still 0.
                app.setInputEnabled(false);
                try {
                    activeScene = scene;
                    // If initialize returns false, the scene stays at 0 and is tried again next
                    // tick. If it throws, input is still re-enabled and the exception leaves tick.
                    if (scene.initialize() && scene.state == 0) {
                        scene.state = 1;
                    }
                } finally {
                    app.setInputEnabled(true);
                    activeScene = null;
                }

                if (listener != null) {
                    Object v = listener.getComponents();
                    for (int i2 = 0; i2 < ((Vector) v).size(); i2++) {
                        Component a = (Component) ((Vector) v).elementAt(i2);
                        if (a.isDirty()) {
                            a.refresh();
                        }
                    }
                }

                canvas.requestRepaint();
                return false;
            }

            // A pending loop scene is disposed of here only when no run thread holds it. It is
            // then cleared, which also ends the loop in run, whose exit disposes of its own copy.
            if (loopScene != null) {
                if (thread == null && loopScene != null) {
                    try {
                        loopScene.dispose();
                    } catch (Exception err) {
                    }
                }
                loopScene = null;

                if (loopScene != null) {
                    try {
                        loopScene.initialize();
                    } catch (Exception err) {
                    }
                }
            }

            if (app.isQuitting()) {
                scenes.clear();
                return true;
            }

            if (exitRequested) {
                // The dialog waits for an answer, and exitRequested is cleared either way. A yes
                // marks the manager as disposed, so later inserts are ignored, and marks every
                // scene for removal.
                MessageDialog dialog = new MessageDialog(3, "\u786e\u8ba4");
                dialog.setText("\u662f\u5426\u7ed3\u675f\u6e38\u620f");
                int result = dialog.show();
                exitRequested = false;
                if (result == MessageDialog.BUTTON_YES) {
                    disposed = true;
                    finishAll();
                    return true;
                }
            }

            if (listener != null) {
                listener.flushEvents();
            }

            if (listener != null) {
                listener.processInput();
            }

            if (listener != null) {
                listener.flushEvents();
            }

            if (!paused) {
                // Only the top scene keeps a running frame count.
                for (i = 0; i < scenes.size - 1; i++) {
                    ((Scene) scenes.items[i]).frameCount = 0;
                }

                scene = (Scene) scenes.getLast();
                // Cycle: state 1 calls onSceneStart and becomes 2. step then runs once per tick,
                // with no frame drawn, while it returns false. When it returns true the state
                // becomes 3, the next tick draws, and the state is then reset to 1.
                if (scene.state == 1) {
                    onSceneStart();
                    scene.state = 2;
                }

                if (scene.state == 2) {
                    try {
                        activeScene = scene;
                        if (scene.step() && scene.state == 2) {
                            scene.state = 3;
                        }
                    } finally {
                        activeScene = null;
                    }

                    scene.frameCount++;
                    return false;
                }
            }

            cleanup();

            if (listener != null) {
                listener.flushEvents();
            }

            if (listener != null) {
                listener.updateComponents();
            }

            if (!skipFrame) {
                if (listener != null) {
                    listener.layout();
                }

                long frameTimeBefore = System.currentTimeMillis();
                Canvas g = canvas.beginDraw();
                if (g != null) {
                    // A resume forces one full redraw of every scene.
                    if (resumeRequested) {
                        needsRedraw = true;
                        resumeRequested = false;
                    }

                    if (listener != null) {
                        listener.drawBackground(g);
                    }

                    if (listener != null) {
                        listener.draw(g);
                    }

                    if (hud != null) {
                        drawHud(g);
                    }

                    if (listener != null) {
                        listener.drawForeground(g);
                    }

                    if (listener != null) {
                        listener.drawOverlay(g);
                    }

                    canvas.endDraw();

                    long frameTimeAfter = System.currentTimeMillis();
                    long frameTime = frameTimeAfter - frameTimeBefore;

                    if (frameTime < 100L) {
                        gcCount = 0;
                    }

                    // After repeated slow frames, drop the drawing cache and collect garbage
                    long interval = (gcCount < 2) ? 4000L : 60000L;
                    if (frameTimeAfter - lastGcTime > interval) {
                        // Slow frames are counted only once the interval has passed. Three frames
                        // of 100 ms or more, coming over 4 s after the last collection, rebuild
                        // and drop the cache and collect the heap. After two collections with no
                        // fast frame in between, the wait grows to 60 s, and any frame under 100
                        // ms resets it to 4 s.
                        if (frameTime >= 100L) {
                            slowFrameCount++;
                            if (slowFrameCount >= 3) {
                                try {
                                    canvas.setDrawingCacheEnabled(false);
                                    canvas.setDrawingCacheEnabled(true);
                                    canvas.buildDrawingCache();
                                    canvas.destroyDrawingCache();
                                    canvas.setDrawingCacheEnabled(false);

                                    System.gc();
                                    Thread.sleep(50L);
                                    Thread.yield();
                                } catch (Exception ex) {
                                }

                                lastGcTime = frameTimeAfter;
                                gcCount++;
                                slowFrameCount = 0;
                            }
                        } else {
                            slowFrameCount = 0;
                        }
                    }
                }
            }

            scene = (Scene) scenes.getLast();
            // The live top scene is set back to 1 so that the next tick calls onSceneStart and
            // steps it again.
            if (scene.state != 0 && scene.state != 4) {
                scene.state = 1;
            }

            skipFrame = false;

            if (app.isQuitting()) {
                scenes.clear();
            }

            if (listener != null) {
                listener.flushEvents();
            }

            return true;
        }

        Scene scene = (Scene) scenes.getLast();
        try {
            activeScene = scene;
            // stopping is cleared only once the top scene reports it can pause; until then, each
            // tick returns false here.
            if (scene.isPausable())
                stopping = false;
        } finally {
            activeScene = null;
        }

        return false;
    }

    public final void requestRedraw() {
        needsRedraw = true;
    }

    public final int size() {
        return this.scenes.size;
    }

    public final Scene top() {
        return this.scenes.size == 0 ? null : (Scene) this.scenes.getLast();
    }

    public final boolean finishAll() {
        for (int i = 0; i < scenes.size; i++) {
            Scene scene = (Scene) scenes.items[i];
            scene.state = 4;
        }
        return true;
    }

    public final Scene getCurrent() {
        // Inside a scene callback this returns that scene; otherwise it returns the top scene, or
        // null when there are no scenes.
        return activeScene == null ? top() : activeScene;
    }

    public final void requestExit() {
        exitRequested = true;
    }

    public final boolean isExitRequested() {
        return exitRequested;
    }

    public final boolean isPaused() {
        return paused;
    }

    public final void resume() {
        resumeRequested = true;
    }

    @Override
    public void run() {
        // Keeps the scene being drawn so it can be disposed of after tick clears loopScene.
        Scene currentLoopScene = loopScene;
        // Draws the loop scene every 50 ms, plus the dialog layer when a hud is set; errors are
        // swallowed so the loop keeps going.
        while (loopScene != null) {
            try {
                GameView screen = GameView.getInstance();
                Canvas g = screen.beginDraw();
                loopScene.draw(g);
                if (hud != null) {
                    drawHud(g);
                }
                screen.endDraw();

                Thread.sleep(50L);
            } catch (Exception ex) {
            }
        }

        if (currentLoopScene != null) {
            try {
                currentLoopScene.dispose();
            } catch (Exception ex) {
            }
        }
        thread = null;
    }
}
