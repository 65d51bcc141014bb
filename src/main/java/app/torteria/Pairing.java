package app.torteria;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The sync pairing code and the login code. They look like
 *
 * <pre>  ISSUSYNC1:&lt;base64&gt;   and   ISSUMAIL1:&lt;base64&gt;</pre>
 *
 * possibly broken across lines. Scanning pulls the code out of wherever it appears.
 */
final class Pairing {
    static final String PREFIX = "ISSUSYNC1:";
    /** The login code: one document carrying accounts. */
    static final String LOGIN_PREFIX = "ISSUMAIL1:";

    private Pairing() {}

    /** The sync pairing code: {@code ISSUSYNC1:<base64url>}. */
    static String make(String serverUrl, String key, String appName) {
        // JSONObject.put declares a checked exception, so any failure is rethrown unchecked.
        try {
            String json = new JSONObject()
                    .put("a", appName)
                    .put("u", serverUrl)
                    .put("k", key)
                    .toString();
            // The URL-safe alphabet without padding is exactly the run that parse scans for after
            // the prefix.
            String b64 = Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(json.getBytes(StandardCharsets.UTF_8));
            return PREFIX + b64;
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** A pair code pulled out of free text. */
    static final class Code {
        String app = "";
        String url = "";
        String key = "";
    }

    /** Pull a sync pair code out of free text; null if there isn't one. */
    static Code parse(String text) {
        if (text == null) return null;
        // Line breaks and spaces may split the code:
        String t = text.replaceAll("\\s+", "");
        int at = t.indexOf(PREFIX);
        if (at < 0) return null;
        // The payload is the run of base64url characters right after the prefix; the first other
        // character ends it.
        Matcher m = Pattern.compile("^[A-Za-z0-9_\\-]+")
                .matcher(t.substring(at + PREFIX.length()));
        if (!m.find()) return null;
        String b64 = m.group();

        // Try the longest decodable prefix, trimming a character at a time so any
        // junk after the payload is ignored.
        for (int n = b64.length(), floor = Math.max(b64.length() - 400, 15); n > floor; n--) {
            try {
                String dec = new String(Base64.getUrlDecoder().decode(b64.substring(0, n)),
                        StandardCharsets.UTF_8);
                JSONObject j = new JSONObject(dec);
                Code c = new Code();
                c.app = j.optString("a");
                c.url = j.optString("u");
                c.key = j.optString("k");
                // The first slice that parses as JSON decides the result. A bad URL or a key under
                // 8 characters gives null without trying shorter slices.
                if (!Sync.validUrl(c.url) || c.key.length() < 8) return null;
                return c;
            } catch (Exception e) { /* try a shorter slice */ }
        }
        return null;
    }

    /** An account from a login code ({@code ISSUMAIL1:}). */
    static final class Login {
        String email = "";
        String password = "";
        String name = "";
    }

    /**
     * Pull a login code ({@code ISSUMAIL1:<base64url JSON>}) out of free text:
     * one envelope whose x lists the accounts.
     * Returns null when there is no parseable code, an empty list for a code
     * carrying no usable accounts.
     */
    static List<Login> parseLogins(String text) {
        if (text == null) return null;
        String t = text.replaceAll("\\s+", "");
        int at = t.indexOf(LOGIN_PREFIX);
        if (at < 0) return null;
        Matcher m = Pattern.compile("^[A-Za-z0-9_\\-]+")
                .matcher(t.substring(at + LOGIN_PREFIX.length()));
        if (!m.find()) return null;
        String b64 = m.group();

        for (int n = b64.length(), floor = Math.max(b64.length() - 400, 15); n > floor; n--) {
            try {
                String dec = new String(Base64.getUrlDecoder().decode(b64.substring(0, n)),
                        StandardCharsets.UTF_8);
                JSONObject env = new JSONObject(dec);
                // A wrong "a" or a missing "x" also ends the search with null.
                if (!"torteria".equals(env.optString("a"))) return null;
                JSONArray xs = env.optJSONArray("x");
                if (xs == null) return null;
                List<Login> out = new ArrayList<>();
                for (int i = 0; i < xs.length(); i++) {
                    JSONObject e = xs.optJSONObject(i);
                    if (e == null) continue;
                    Login l = new Login();
                    l.email = e.optString("e").trim();
                    l.password = e.optString("p");
                    l.name = e.optString("n");
                    // Entries that aren't objects or lack a valid email or a password are dropped,
                    // so a code can yield an empty list.
                    if (Sync.validEmail(l.email) && !l.password.isEmpty()) out.add(l);
                }
                return out;
            } catch (Exception e) { /* try a shorter slice */ }
        }
        return null;
    }

    /** The trimmed URL with a trailing slash. */
    static String baseUrl(String url) {
        String u = url == null ? "" : url.trim();
        return u.endsWith("/") ? u : u + "/";
    }
}
