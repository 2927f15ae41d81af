/*
 * These tests walk two title-screen forms with keys: the high-score pages and the news list. In
 * the news list, choosing an entry first asks a question. Only after it is confirmed is a view
 * Intent for the page started, which Robolectric's shadow application records.
 */
package app.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import net.pelratra.android.depart_ja.Game;

@RunWith(RobolectricTestRunner.class)
public class FormsTest {
    @Test
    public void theHighScoresTurnBetweenTheirTwoPages() throws Exception {
        Game g = Game.atTitle();
        g.choose(2);
        g.waitFor("the high scores", () -> g.top() instanceof RankForm);
        RankForm form = (RankForm) g.top();
        // rankMode is private, so it is read through reflection.
        java.lang.reflect.Field page = RankForm.class.getDeclaredField("rankMode");
        page.setAccessible(true);
        // Two presses of right move to page 1 and back to page 0, so the two pages wrap around.
        g.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(1, page.getInt(form));
        g.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(0, page.getInt(form));
        g.key(KeyEvent.KEYCODE_SOFT_RIGHT);
        g.waitFor("the title", () -> g.top() instanceof TitleForm);
        g.end();
    }

    @Test
    public void aNewsEntryIsConfirmedBeforeItsPageOpens() {
        Game g = Game.atTitle();
        g.choose(3);
        g.waitFor("the news", () -> g.top() instanceof LineupForm);
        g.idle(200);
        g.key(KeyEvent.KEYCODE_DPAD_DOWN);
        g.key(KeyEvent.KEYCODE_DPAD_CENTER);
        // The form's toString ends with 1 while the question is shown and with 0 for the list.
        g.waitFor("the question", () -> g.top().toString().equals("LineupForm:1"));
        // No activity has started yet, because the question has not been confirmed.
        assertEquals(null, Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        g.key(KeyEvent.KEYCODE_DPAD_CENTER);
        g.waitFor("the list", () -> g.top().toString().equals("LineupForm:0"));
        // After the confirm, the started Intent is a VIEW whose data ends with the news page path.
        Intent page = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString(), page.getDataString().endsWith("/park/?pid=30"));
        g.key(KeyEvent.KEYCODE_SOFT_RIGHT);
        g.waitFor("the title", () -> g.top() instanceof TitleForm);
        g.end();
    }
}
