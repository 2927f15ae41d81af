/*
 * Runs the license check in a bare Robolectric activity and expects it to have finished by the
 * time check returns, with checked 1 and status 2.
 */
package ralrarex.android.licensing;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckTest {
    @Test
    public void checkEndsRefused() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LicenseCheck check = new LicenseCheck(activity);
        check.check();
        assertEquals(1, check.getChecked());
        assertEquals(2, check.getStatus());
    }
}
