/*
 * Checks the title menu's cursor under keys and taps, and that a tap on the selected entry opens
 * it.
 */
package net.pelratra.android.depart_ja;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.archive.RankForm;

@RunWith(RobolectricTestRunner.class)
public class TitleTest {
    @Test
    public void menuMovesWithKeysAndTapsAndStartsTheEntry() {
        Game g = Game.atTitle();
        g.key(KeyEvent.KEYCODE_DPAD_DOWN);
        // Property 0x20000 is the selected entry, the same key that Game.choose sets.
        assertEquals(1, g.top().getProperty(0x20000, 0));
        g.key(KeyEvent.KEYCODE_DPAD_UP);
        g.key(KeyEvent.KEYCODE_DPAD_UP);
        // From entry 1, pressing up twice passes entry 0 and wraps to the last entry, 5.
        assertEquals("the menu wraps", 5, g.top().getProperty(0x20000, 0));
        // Entry i is drawn 22 pixels apart from y 116 of the screen.
        g.tap(120, 125 + 22 * 2);
        assertEquals("a tap selects the entry", 2, g.top().getProperty(0x20000, 0));
        // A second tap on the entry already selected starts it, here the high-score screen.
        g.tap(120, 125 + 22 * 2);
        g.waitFor("the high score", () -> g.top() instanceof RankForm);
        g.end();
    }
}
