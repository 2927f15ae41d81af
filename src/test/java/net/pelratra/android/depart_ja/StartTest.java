/*
 * Starts Main under Robolectric and waits for BootForm to become the top scene. It then destroys
 * the activity and checks that the scene loop is left with no scenes.
 */
package net.pelratra.android.depart_ja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.archive.BootForm;
import app.archive.FrameLimiter;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void mainStartsWithTheBootSceneAndEndsWithTheActivity() throws Exception {
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup().windowFocusChanged(true);
        boolean booting = false;
        // Polls up to 200 times, 10 ms apart, running the main looper each time so work posted
        // there during start-up can run.
        for (int i = 0; i < 200 && !booting; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
            booting = FrameLimiter.getInstance().top() instanceof BootForm;
        }
        assertTrue("BootForm is the top scene", booting);
        main.pause().stop().destroy();
        // Waits up to 100 times 10 ms for the scene count to reach 0 after destroy, only sleeping
        // and not running the looper.
        for (int i = 0; i < 100 && FrameLimiter.getInstance().size() > 0; i++) {
            Thread.sleep(10);
        }
        assertEquals("the loop has no scene left", 0, FrameLimiter.getInstance().size());
    }
}
