package ralrarex.android.licensing;

import android.app.Activity;

import com.android.vending.licensing.c_2;
import com.android.vending.licensing.f_2;
import com.android.vending.licensing.k;

public final class LicenseCheck {
	// The callback called when the check is finished.
	private f_2 callback = new LicenseCallback();

	// Did the check finish yet?
	private int checked = 0;

	// Status reported by the callback: 0 comes with a reason, 1 and 2 without.
	private int status = 2;

	// The reason given along with status 0.
	private String reason;

	// The last error code reported by the callback.
	private int errorCode;
	// The LVL checker, which does the work.
	private c_2 checker;

	public LicenseCheck(Activity context) {
		final String base64 = "YOUR_BASE64_PUBLIC_KEY";
		checker = new c_2(context, new k(), base64);
	}

	// Step 1
	public final void check() {
		// Reset before each run, so the getters never report a previous check's outcome while this
		// one is pending.
		checked = 0;
		status = 2;
		// Integer.MAX_VALUE marks that no error code has arrived during this check.
		errorCode = Integer.MAX_VALUE;
		checker.a(callback);
	}

	// Step 2, this will be called after the license check response.
	private final class LicenseCallback implements f_2 {
		@Override
		public final void a() {
			checked = 1;
			status = 1;

		}

		@Override
		public final void b() {
			checked = 1;
			status = 2;
		}

		@Override
		public final void a(int errorcode) {
			errorCode = errorcode;
		}

		@Override
		public final void a(f_2.a_2 reaso) {
			checked = 1;
			status = 0;
			// The reason is kept as text; it stays null until a status 0 result arrives.
			reason = reaso.toString();
		}
	}

	public final int getChecked() {
		return checked;
	}

	public final int getStatus() {
		return status;
	}

	public final String getReason() {
		return reason;
	}

	public final int getErrorCode() {
		return errorCode;
	}

}
