/*
 * Drives a SceneManager tick by tick with Probe scenes and checks each scene's state after every
 * tick, from push through initialize, step, draw and dispose. It also covers a scene whose dispose
 * returns false.
 */
package ralrarex.android.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ralrarex.android.TestApp;
import ralrarex.android.component.Screen;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.GameView;

@RunWith(RobolectricTestRunner.class)
public class SceneManagerTest {
    /** Records what the manager asks of it; its step is done on the second call. */
    static class Probe extends Scene {
        /**
         * Counters for each kind of call the manager makes; kept makes dispose return false.
         */
        int initializations, steps, draws, disposals;
        boolean kept;

        Probe() {
            super(1);
        }

        @Override
        public void draw(Canvas g) {
            draws++;
        }

        @Override
        public boolean initialize() {
            initializations++;
            return true;
        }

        @Override
        public boolean step() {
            // Returns false on the first call and true from the second on, so the manager sees
            // exactly one unfinished step.
            return ++steps >= 2;
        }

        @Override
        public boolean isPausable() {
            return true;
        }

        @Override
        public boolean dispose() {
            disposals++;
            return !kept;
        }

        @Override
        public int getProperty(int key, int arg) {
            return 0;
        }

        @Override
        public void setProperty(int key, int value) {
        }
    }

    @Test
    public void sceneLifeCycle() throws Exception {
        TestApp app = Robolectric.buildActivity(TestApp.class).setup().windowFocusChanged(true).get();
        GameView.getInstance().preparePanel();
        final SceneManager sm = app.scenes;
        // The game's view component draws the scenes, as the app's Ticker does.
        GameView.getInstance().setScreen(new Screen() {
            @Override
            public void draw(Canvas g) {
                sm.drawScenes(g);
            }
        });
        Probe scene = new Probe();
        sm.push(scene);
        // A pushed scene stays at state 0 until the first tick initializes it.
        assertEquals(0, scene.state);

        sm.tick();
        assertEquals(1, scene.initializations);
        assertEquals(1, scene.state);

        // The traced states are 1 after initialize, 2 while the first step is unfinished and 3
        // once a step returns true; the next tick draws the scene, returns true and sets its state
        // back to 1.
        sm.tick();
        assertEquals("first step not done: still running", 2, scene.state);
        sm.tick();
        assertEquals(3, scene.state);
        assertTrue(sm.tick());
        assertEquals("drawn once the step is done", 1, scene.draws);
        assertEquals(1, scene.state);
        assertEquals(1, scene.initializations);

        scene.finish();
        // finish puts the scene in state 4 at once, and the next tick disposes of it and removes
        // it.
        assertEquals(4, scene.state);
        sm.tick();
        assertEquals(1, scene.disposals);
        assertEquals(0, sm.size());

        // A scene whose dispose answers false goes too once finished, and the next one starts.
        Probe kept = new Probe();
        // Even though dispose returns false, the finished scene still leaves: after next is pushed
        // it is the only scene, and it is initialized on its first tick.
        kept.kept = true;
        sm.push(kept);
        sm.tick();
        kept.finish();
        sm.tick();
        Probe next = new Probe();
        sm.push(next);
        sm.tick();
        assertEquals(1, sm.size());
        assertEquals(1, next.initializations);
    }
}
