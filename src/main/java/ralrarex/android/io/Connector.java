/*
 * Sends one HTTP request and returns the whole reply body, remembering the address and status of
 * the last call in static fields so error reports can name them. The fields are shared by every
 * caller and keep only the latest request, so they are meaningful only right after the request
 * they describe.
 */
package ralrarex.android.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ralrarex.android.util.StreamUtil;

/** HTTP requests; the last address and status are kept for error reports. */
public final class Connector {
    private static String lastUrl;
    private static int lastStatus;

    private Connector() {
    }

    /** GET, or POST of body when post; the reply's bytes. A failure or a status other than 200 throws. */
    public static byte[] request(String url, byte[] body, boolean post) throws IOException {
        // The status is cleared before connecting, so a failure before any reply leaves
        // getLastStatus at 0 rather than the previous call's code.
        lastUrl = url;
        lastStatus = 0;
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            con.setConnectTimeout(10000);
            con.setReadTimeout(20000);
            if (post) {
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/octet-stream");
                OutputStream out = con.getOutputStream();
                // A null body on a POST is sent as an empty body.
                out.write(body == null ? new byte[0] : body);
                out.close();
            }
            // The status is recorded before the check, so after a non-200 reply getLastStatus
            // gives the failing code.
            lastStatus = con.getResponseCode();
            if (lastStatus != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + lastStatus);
            }
            InputStream in = con.getInputStream();
            try {
                return StreamUtil.readAll(in);
            } finally {
                in.close();
            }
        } finally {
            // The connection is released on success and on every thrown error.
            con.disconnect();
        }
    }

    public static String getLastUrl() {
        return lastUrl;
    }

    public static int getLastStatus() {
        return lastStatus;
    }
}
