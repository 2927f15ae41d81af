/*
 * These tests cover the portal traffic: the version check at boot, the network error when there is
 * no answer, a save slot sent in 51200-byte blocks, a retry after a failed send, and the error
 * report sent while pound is held. The portal object is started once for the class, and its
 * address reaches the game through the depart.portal system property. Tests change its version,
 * refuse and uploads fields, and some set them back. checkDue sets the count of boots left to 0 so
 * that the next start runs the check.
 */
package app.archive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.io.IOException;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.AppData;
import net.pelratra.android.depart_ja.Game;
import portal.PortalStandIn;
import ralrarex.android.io.SaveStore;

@RunWith(RobolectricTestRunner.class)
public class PortalTest {
    /**
     * Shared by every test in the class; its fields carry over from one test to the next.
     */
    private static PortalStandIn portal;

    @BeforeClass
    public static void startPortal() throws IOException {
        portal = new PortalStandIn(109);
        // Set before any game starts, so every boot reads this address.
        System.setProperty("depart.portal", portal.address());
    }

    /** Boots once and spends the count of boots until the version check. */
    private static void checkDue() throws IOException {
        Game g = Game.atTitle();
        // saveData.ints[5] counts the boots left before a check; 0 makes the next boot check.
        g.data.saveData.ints[5] = 0;
        g.data.saveSystemData();
        g.end();
    }

    @Test
    public void theVersionCheckGoesOnToTheTitleAndCountsAgain() throws IOException {
        checkDue();
        Game g = Game.atTitle();
        // After a check, the count is set to 29.
        assertEquals(29, g.data.saveData.ints[5]);
        g.end();
    }

    @Test
    public void aNewerVersionAsksForTheUpdateAndEnds() throws IOException {
        checkDue();
        portal.version = 110;
        Game g = Game.start();
        g.waitFor("the message", () -> g.top() instanceof Dialog && ((Dialog) g.top()).text.equals("请前往更新应用"));
        g.closeWindow();
        g.waitFor("the end", () -> g.main.isFinishing());
        portal.version = 109;
        // After a newer version is found, the count is 1, and it is still 1 once the saved data is
        // loaded again.
        assertEquals(1, g.data.saveData.ints[5]);
        assertTrue(g.data.loadSystemData());
        assertEquals("the next boot checks again", 1, g.data.saveData.ints[5]);
    }

    @Test
    public void noAnswerShowsTheNetworkError() throws IOException {
        checkDue();
        // The code is reset so the assertion below sees only this boot's error.
        BootForm.errorCode = 0;
        portal.refuse = 1;
        Game g = Game.start();
        g.waitFor("the error", () -> g.top() instanceof Dialog && ((Dialog) g.top()).text.equals(AppData.getNetworkError()));
        assertEquals(1, BootForm.errorCode);
        g.end();
    }

    /** Sends save slot 1 from the title's send entry, answering the questions with confirm. */
    private static void sendSlot(Game g) {
        askToSend(g);
        // Soft-left confirms the send.
        g.key(KeyEvent.KEYCODE_SOFT_LEFT);
    }

    /** A new game saved to slot 1, then the title of the next start. */
    private static Game savedToSlot1() throws Exception {
        Game g = Game.inNewGame();
        g.pause();
        g.mall().saveTo(1);
        g.end();
        return Game.atTitle();
    }

    /**
     * Opens the send form from title entry 4, moves down to the entry for slot 1, and waits for
     * the question to open.
     */
    private static void askToSend(Game g) {
        g.choose(4);
        g.waitFor("the send list", () -> g.top() instanceof ArchiveSendForm);
        g.idle(200);
        g.key(KeyEvent.KEYCODE_DPAD_DOWN);
        g.key(KeyEvent.KEYCODE_DPAD_CENTER);
        g.waitFor("the question", () -> g.top() instanceof Dialog && ((Dialog) g.top()).openPhase == 4);
    }

    @Test
    public void cancelClosesTheQuestionAndTheListStays() throws Exception {
        Game g = savedToSlot1();
        askToSend(g);
        g.key(KeyEvent.KEYCODE_SOFT_RIGHT);
        g.idle(300);
        assertTrue(g.top() instanceof ArchiveSendForm);
        g.end();
    }

    @Test
    public void aSaveSlotGoesUpInBlocksOf50KiB() throws Exception {
        Game g = Game.inNewGame();
        g.pause();
        // A 60000-character name makes the record longer than one 51200-byte block, which is 50 ×
        // 1024.
        char[] name = new char[60000];
        Arrays.fill(name, 'x');
        g.data.gameData.strings[0] = new String(name);
        g.mall().saveTo(1);
        g.end();
        g = Game.atTitle();
        sendSlot(g);
        assertTrue(g.answer().startsWith("发送结束了"));
        byte[] record = SaveStore.readRecord(0, 1);
        // joined puts the uploaded save blocks back together in order.
        byte[] sent = portal.joined("save");
        assertEquals(51200, portal.uploads.get("save/0").length);
        // The data starts with four bytes of "save", byte 6 holds the slot id, and the record
        // itself begins at byte 11.
        assertEquals("save", new String(sent, 0, 4));
        assertEquals("the slot's id", 0, sent[6]);
        assertArrayEquals(record, Arrays.copyOfRange(sent, 11, sent.length));
        assertTrue(new String(portal.uploads.get("info/0")).contains("ver109"));
        g.end();
    }

    @Test
    public void aFailedSendIsRetriedWhereItStopped() throws Exception {
        // Uploads left by earlier tests are cleared so the isEmpty check sees only this send.
        portal.uploads.clear();
        Game g = savedToSlot1();
        // The first send is refused, so the retry question comes up with nothing uploaded.
        portal.refuse = 1;
        sendSlot(g);
        g.waitFor("the retry question", () -> g.top() instanceof Dialog && ((Dialog) g.top()).text.contains("重试"));
        assertTrue(portal.uploads.isEmpty());
        g.idle(200);
        // Soft-left answers the retry, and the whole record then arrives.
        g.key(KeyEvent.KEYCODE_SOFT_LEFT);
        assertTrue(g.answer().startsWith("发送结束了"));
        assertArrayEquals(SaveStore.readRecord(0, 1), Arrays.copyOfRange(portal.joined("save"), 11, portal.joined("save").length));
        g.end();
    }

    @Test
    public void anErrorInPlayIsReportedWhenPoundIsHeld() {
        Game g = Game.inNewGame();
        g.closeWindows();
        // Pound is pressed down and left held while the failure happens.
        g.main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POUND));
        g.pause();
        // Clearing the areas makes the next update throw a NullPointerException, which is shown
        // and then reported.
        g.data.areas = null;
        g.resume();
        assertTrue(g.answer().contains("NullPointerException"));
        g.waitFor("the report", () -> !portal.reports.isEmpty());
        assertTrue(portal.reports.get(0).contains("ERR[java.lang.NullPointerException"));
        g.end();
        Game next = Game.start();
        next.waitFor("the boot", () -> next.top() instanceof BootForm);
        // The next start must have only the boot scene in FrameLimiter.
        assertEquals("the next start boots with no scene left under it", 1, FrameLimiter.getInstance().size());
        next.end();
    }
}
