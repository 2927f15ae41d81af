/*
 * Stand-in for the game's portal server (save.php), which can't be had here: a small HTTP server
 * on 127.0.0.1 for the launcher and the tests. It keeps what it is sent and answers from what it
 * holds: uploads by file and index (POST &file=<name>&index=<n>), the version check (GET
 * &file=-1, answered "OK" and the version it was given) and the error reports (POST &file=err).
 * Like a busy server it can refuse a number of requests (HTTP 503) before it serves again.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

public final class PortalStandIn {
    private final HttpServer server;
    /** The newest version of the game, as the version check answers it. */
    public int version;
    /** How many requests to refuse before serving again. */
    public int refuse;
    /** What was uploaded, by "file/index". */
    public final Map<String, byte[]> uploads = new TreeMap<String, byte[]>();
    /** The error reports sent. */
    public final java.util.List<String> reports = new java.util.Vector<String>();

    /** Starts a portal on a free port of 127.0.0.1 that calls version the newest. */
    public PortalStandIn(int version) throws IOException {
        this.version = version;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address the game's portal setting takes. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The uploaded blocks of file, joined in index order. */
    public synchronized byte[] joined(String file) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (int i = 0; uploads.containsKey(file + "/" + i); i++) {
            all.write(uploads.get(file + "/" + i), 0, uploads.get(file + "/" + i).length);
        }
        return all.toByteArray();
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new TreeMap<String, String>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        byte[] reply;
        if (refuse > 0) {
            refuse--;
            ex.sendResponseHeaders(503, -1);
            ex.close();
            return;
        } else if (ex.getRequestMethod().equals("POST")) {
            InputStream in = ex.getRequestBody();
            byte[] body = in.readAllBytes();
            if ("err".equals(q.get("file"))) {
                reports.add(new String(body, StandardCharsets.UTF_8));
            } else {
                uploads.put(q.get("file") + "/" + q.get("index"), body);
            }
            reply = "OK".getBytes(StandardCharsets.UTF_8);
        } else if ("-1".equals(q.get("file"))) {
            reply = ("OK\n" + version + "\n").getBytes(StandardCharsets.UTF_8);
        } else {
            reply = "NG".getBytes(StandardCharsets.UTF_8);
        }
        ex.sendResponseHeaders(200, reply.length);
        ex.getResponseBody().write(reply);
        ex.close();
    }
}
