/*
 * Stand-in for the Play licensing library's checker, which is not served here. It never asks a
 * licence server: every check ends in the callback's don't-allow.
 */
package com.android.vending.licensing;

import android.content.Context;

public class c_2 {
    /**
     * All three arguments are ignored here, while the library's checker decodes the public key and
     * throws on a malformed one.
     */
    public c_2(Context context, k policy, String publicKey) {
    }

    /** Checks access; the answer is always "don't allow". */
    public void a(f_2 callback) {
        callback.b();
    }
}
