/*
 * Sends one sync request to a helper server over HTTP and returns its JSON reply. post writes
 * "since" and "recs" with the key header, maps HTTP status codes and read errors to a Fail with a
 * short code, and requires a "seq" field in the reply. Setting the static fake diverts every call
 * for tests.
 */
package app.torteria;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** Gespraech mit dem Abgleich-Helfer. Je Aufruf eine Verbindung. */
final class Net {
    private Net() {}

    /** Ersatz fuer Tests: ist er gesetzt, geht nichts ins Netz. */
    interface Fake {
        JSONObject post(String base, String key, long since, JSONObject recs) throws IOException;
    }

    /**
     * volatile, so a fake set on one thread is seen by the sync thread; post reads it once into a
     * local.
     */
    static volatile Fake fake;

    /** Fehler mit kurzem Code (key, many, big, http, answer, net). */
    static final class Fail extends IOException {
        final String code;
        Fail(String code, String detail) {
            // The message is the code alone, or code and detail, e.g. "http: 500".
            super(detail == null ? code : code + ": " + detail);
            this.code = code;
        }
    }

    static JSONObject post(String base, String key, long since,
                           JSONObject recs) throws IOException {
        Fake f = fake;
        if (f != null) return f.post(base, key, since, recs);
        HttpURLConnection c = (HttpURLConnection) new URL(
                Pairing.baseUrl(base) + "sync").openConnection();
        try {
            // 10 s to connect, 25 s to wait on each read.
            c.setConnectTimeout(10000);
            c.setReadTimeout(25000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("X-Sync-Key", key);
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("User-Agent", "Torteria-app-sync/1");
            byte[] body = new JSONObject().put("since", since).put("recs", recs)
                    .toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream o = c.getOutputStream()) { o.write(body); }
            int code = c.getResponseCode();
            // 401, 429 and 413 get their own codes; any other non-200 status becomes "http" with
            // the number as detail.
            if (code == 401) throw new Fail("key", null);
            if (code == 429) throw new Fail("many", null);
            if (code == 413) throw new Fail("big", null);
            if (code != 200) throw new Fail("http", String.valueOf(code));
            try (InputStream i = c.getInputStream()) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] buf = new byte[16384];
                int n;
                while ((n = i.read(buf)) > 0) {
                    bo.write(buf, 0, n);
                    // Checked after each chunk, so reading stops once more than 16 MiB (16777216
                    // bytes) have arrived.
                    if (bo.size() > 16 * 1024 * 1024) throw new Fail("answer", "too big");
                }
                JSONObject ans = new JSONObject(
                        new String(bo.toByteArray(), StandardCharsets.UTF_8));
                // A reply without "seq" counts as malformed.
                if (!ans.has("seq")) throw new Fail("answer", null);
                return ans;
            }
        } catch (Fail e) { throw e; }
          catch (JSONException e) { throw new Fail("answer", null); }
          catch (IOException e) { throw new Fail("net", e.getClass().getSimpleName()); }
        finally { c.disconnect(); }
    }
}
