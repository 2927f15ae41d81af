/*
 * Boots the game under Robolectric with the portal address taken from a PortalStandIn whose refuse
 * field is 1, after writing a save record. It then holds '#' while the first message box shows. It
 * checks that the box shows the network error and that BootForm records error code 1. After up and
 * select on the form that opens next, it checks that the text shown contains 503.
 */
package app.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.AppData;
import net.pelratra.android.depart_ja.Game;
import portal.PortalStandIn;

@RunWith(RobolectricTestRunner.class)
public class BootErrorTest {
    @Test
    public void aFailedVersionCheckWithPoundHeldOpensTheSendFormWithTheError() throws Exception {
        PortalStandIn portal = new PortalStandIn(109);
        System.setProperty("depart.portal", portal.address());
        portal.refuse = 1;
        // A device that has booted often enough for the version check.
        AppData data = AppData.getInstance();
        data.initSaveData();
        data.saveData.ints[0] = 109;
        data.saveData.ints[5] = 0;
        // The record goes to store0/0.rec under the app's files directory before Game.start, so it
        // exists when the game starts.
        File record = new File(RuntimeEnvironment.getApplication().getFilesDir(), "store0/0.rec");
        record.getParentFile().mkdirs();
        Files.write(record.toPath(), data.saveData.toBytes());
        Game g = Game.start();
        g.waitFor("the message box", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        g.main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POUND));
        assertEquals(AppData.getNetworkError(), g.answer());
        assertEquals(1, BootForm.errorCode);
        g.waitFor("the send form", () -> g.top() instanceof ArchiveSendForm);
        // '#' is released only after the send form is up, so it stays held the whole time the box
        // is showing.
        g.main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_POUND));
        g.idle(300);
        g.key(KeyEvent.KEYCODE_DPAD_UP);
        g.key(KeyEvent.KEYCODE_DPAD_CENTER);
        String shown = g.answer();
        assertTrue(shown, shown.contains("503"));
        g.end();
    }
}
