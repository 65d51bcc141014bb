package app.torteria;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.json.JSONObject;

/** The sync stand-in of stubs/, started as its own program, as the README starts it. */
final class SyncServer {
    final String code, url, key;
    private final Process p;

    SyncServer(String key, int maxBody) throws Exception {
        this.key = key;
        p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "SyncHelper", "0", key, String.valueOf(maxBody))
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line;
        while (!(line = out.readLine()).startsWith("Pairing code: ")) { }
        code = line.substring("Pairing code: ".length());
        url = Pairing.parse(code).url;
    }

    /** The computer's side: one call of the same protocol. */
    JSONObject call(long since, JSONObject recs) throws Exception { return Net.post(url, key, since, recs); }

    /** Everything the helper holds. */
    JSONObject held() throws Exception { return call(0, new JSONObject()).getJSONObject("recs"); }

    void stop() throws Exception { p.destroy(); p.waitFor(); }
}
