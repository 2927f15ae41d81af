/*
 * Checks that records written to store 0 can be read back after the store is closed and opened
 * again, and that reading a never-written record throws.
 */
package ralrarex.android.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ralrarex.android.TestApp;

@RunWith(RobolectricTestRunner.class)
public class SaveStoreTest {
    @Test
    public void recordsSurviveANewInstance() throws Exception {
        // Each test starts a TestApp activity first, so the store has an application to run in.
        Robolectric.buildActivity(TestApp.class).setup();
        SaveStore.open(0).write(3, new byte[] { 1, 2, 3 });
        SaveStore.close();

        SaveStore again = SaveStore.open(0);
        assertArrayEquals(new byte[] { 1, 2, 3 }, again.read(3));
        assertEquals(3, again.sizeOf(3));
        // Writing record 3 makes the count 4, which includes records 0 to 2 even though they were
        // never written.
        assertEquals("records 0 to 3, written or not", 4, again.count());
    }

    @Test(expected = StoreException.class)
    public void missingRecordThrows() throws Exception {
        Robolectric.buildActivity(TestApp.class).setup();
        SaveStore.readRecord(0, 1);
    }
}
