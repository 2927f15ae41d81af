package ralrarex.android.io;

import java.io.IOException;

/** A record store failure; lastInfo tells which record the last one was about. */
public class StoreException extends IOException {
    private static String info = "";

    public StoreException(String info) {
        super(info);
        // The field is static, so lastInfo reports the most recently made exception from any
        // thread.
        StoreException.info = info;
    }

    public static String lastInfo() {
        return info;
    }
}
