/*
 * Saves one message list per account and folder as a small JSON file in the app's private files
 * directory, so the mail screen can show rows before a network sync ends. write turns a validity
 * number, a has-more flag and up to Mail.SYNC_MAX message headers into short-keyed JSON and swaps
 * it in through a temporary file. read parses the same keys back into an Entry. Both swallow every
 * exception, so a missing or broken cache reads as null and a failed write is silent.
 */
package app.torteria;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class MailCache {

    private MailCache() {}

    /**
     * Names the file from the hex hashCode of the lowercased email joined to the kind by "|", so
     * one account typed with different capitals shares a cache and each folder kind gets its own
     * file.
     */
    private static File file(Context c, String email, String kind) {
        return new File(c.getFilesDir(),
                "mailcache-" + Integer.toHexString((email.toLowerCase(Locale.ROOT) + "|" + kind).hashCode()) + ".json");
    }

    /**
     * Returns null when the file is absent or anything fails; missing keys fall back to 0, false
     * or an empty string through the opt getters.
     */
    static Entry read(Context c, String email, String kind) {
        try {
            File f = file(c, email, kind);
            if (!f.exists()) return null;
            JSONObject o = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            Entry e = new Entry();
            e.validity = o.optLong("v");
            e.more = o.optBoolean("more");
            JSONArray a = o.optJSONArray("m");
            if (a != null) for (int i = 0; i < a.length(); i++) {
                JSONObject j = a.getJSONObject(i);
                Mail.Msg m = new Mail.Msg();
                m.uid = j.optLong("u");
                m.from = j.optString("f");
                m.fromAddr = j.optString("fa");
                m.subject = j.optString("s");
                m.time = j.optLong("t");
                m.seen = j.optBoolean("r");
                e.msgs.add(m);
            }
            return e;
        } catch (Exception ignored) {
            return null;
        }
    }

    static void write(Context c, String email, String kind, long validity, boolean more, List<Mail.Msg> msgs) {
        try {
            JSONObject o = new JSONObject();
            o.put("v", validity);
            o.put("more", more);
            JSONArray a = new JSONArray();
            // Only the first Mail.SYNC_MAX messages are kept, so a longer on-screen list comes
            // back shorter after read.
            int n = Math.min(msgs.size(), Mail.SYNC_MAX);
            for (int i = 0; i < n; i++) {
                Mail.Msg m = msgs.get(i);
                JSONObject j = new JSONObject();
                j.put("u", m.uid);
                j.put("f", m.from);
                j.put("fa", m.fromAddr);
                j.put("s", m.subject);
                j.put("t", m.time);
                j.put("r", m.seen);
                a.put(j);
            }
            o.put("m", a);
            File f = file(c, email, kind);
            File tmp = new File(f.getPath() + ".tmp");
            // Written to a temporary file first so a crash never leaves a half-written cache
            Files.write(tmp.toPath(), o.toString().getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), f.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ignored) {
        }
    }

    static final class Entry {
        long validity;
        boolean more;
        List<Mail.Msg> msgs = new ArrayList<>();
    }
}
