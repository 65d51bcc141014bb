/*
 * Stand-in for the sync helper that runs on the user's computer. The real helper is another
 * program that this project does not have; this small server speaks the same protocol, written
 * from the app's Net, Sync, SyncRunner and Pairing, so the app's sync runs against it here.
 *
 *   mvn -q test-compile exec:java -Dexec.args="<port> <key> [max-body-bytes]"
 *
 * It listens on 127.0.0.1 only and prints the pairing code to paste into the app. Each call is
 * POST /sync with the header X-Sync-Key and the body {"since": n, "recs": {rid: record}}. A pushed
 * record replaces the one held only when its u is newer, and every stored change takes the next
 * seq. The answer is {"seq": current seq, "recs": every record stored after since}, the caller's
 * own pushes included. A wrong key gets 401, a body over the size limit 413. It serves any
 * client, so the computer's side adds records of every kind through the same call.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class SyncHelper {
    private final String key;
    private final int maxBody;
    private final HttpServer server;
    private final Map<String, JSONObject> recs = new HashMap<>();
    private final Map<String, Long> storedAt = new HashMap<>();
    private long seq;

    SyncHelper(int port, String key, int maxBody) throws IOException {
        if (key.length() < 8) throw new IllegalArgumentException("the key needs at least 8 characters");
        this.key = key;
        this.maxBody = maxBody;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/sync", this::handle);
        server.start();
    }

    String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    /** The code the app's Pairing.parse reads: ISSUSYNC1: and base64url of {"a","u","k"}. */
    String pairingCode() {
        String json = new JSONObject(Map.of("a", "torteria", "u", url(), "k", key)).toString();
        return "ISSUSYNC1:" + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    private void handle(HttpExchange x) throws IOException {
        try (x) {
            if (!"POST".equals(x.getRequestMethod())) { reply(x, 405, ""); return; }
            if (!key.equals(x.getRequestHeaders().getFirst("X-Sync-Key"))) { reply(x, 401, ""); return; }
            byte[] body;
            try (InputStream in = x.getRequestBody()) { body = in.readNBytes(maxBody + 1); }
            if (body.length > maxBody) { reply(x, 413, ""); return; }
            JSONObject call = new JSONObject(new String(body, StandardCharsets.UTF_8));
            reply(x, 200, answer(call.optLong("since"), call.optJSONObject("recs")).toString());
        } catch (JSONException e) {
            reply(x, 400, "");
        }
    }

    private synchronized JSONObject answer(long since, JSONObject pushed) throws JSONException {
        if (pushed != null)
            for (Iterator<String> it = pushed.keys(); it.hasNext(); ) {
                String rid = it.next();
                JSONObject r = pushed.optJSONObject(rid);
                JSONObject held = recs.get(rid);
                if (r == null || (held != null && r.optLong("u") <= held.optLong("u"))) continue;
                recs.put(rid, r);
                storedAt.put(rid, ++seq);
            }
        JSONObject changed = new JSONObject();
        for (Map.Entry<String, Long> e : storedAt.entrySet())
            if (e.getValue() > since) changed.put(e.getKey(), recs.get(e.getKey()));
        return new JSONObject().put("seq", seq).put("recs", changed);
    }

    private static void reply(HttpExchange x, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: SyncHelper <port> <key> [max-body-bytes]");
            System.exit(2);
        }
        SyncHelper h = new SyncHelper(Integer.parseInt(args[0]), args[1],
                args.length > 2 ? Integer.parseInt(args[2]) : 4 << 20);
        System.out.println("Sync helper stand-in on " + h.url() + "/sync");
        System.out.println("Pairing code: " + h.pairingCode());
    }
}
