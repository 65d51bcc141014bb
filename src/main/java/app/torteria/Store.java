package app.torteria;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Keeps the app's data in one file. Read on first use, written on save or a few
 * seconds after a change.
 */
final class Store {
    static final String FILE = "torteria.json";
    private static Data data;
    private static boolean pending;
    private Store() {}

    static synchronized Data data(Context c) {
        if (data == null) {
            String s = "";
            boolean unread = false;
            try {
                File f = new File(c.getFilesDir(), FILE);
                // If the file is missing, s stays empty and fromJson builds the data from that.
                if (f.exists()) { s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8); }
            } catch (Exception e) { unread = true; }
            data = Data.fromJson(s);
            // A file that exists but cannot be read is kept aside like a damaged one.
            data.damaged |= unread;
            // The damaged file is copied under a timestamped name, so repeated failures do not
            // overwrite each other. Clearing the flag lets the next save replace the broken file.
            if (data.damaged) {
                // Keep the broken file so it can be read afterwards, then start fresh.
                try {
                    File f = new File(c.getFilesDir(), FILE);
                    Files.copy(f.toPath(),
                            new File(c.getFilesDir(), "torteria-damaged-"
                                    + System.currentTimeMillis() + ".json").toPath());
                } catch (Exception ignored) {}
                data.damaged = false;
            }
        }
        return data;
    }

    /** Writes the data now. */
    static synchronized void save(Context c) {
        // Nothing has been loaded yet, so there is nothing to write.
        if (data == null) { return; }
        // The flag is cleared before writing, so a touch that arrives during or after this save
        // schedules a fresh one instead of being dropped.
        pending = false;
        try {
            File dir = c.getFilesDir();
            File tmp = new File(dir, FILE + ".tmp");
            // The new JSON goes to a .tmp file first and is moved over the real file only after
            // the write succeeds, so a failed write leaves the previous file intact.
            Files.write(tmp.toPath(), data.toJson().getBytes(StandardCharsets.UTF_8));
            // Keep the previous copy as a backup.
            File cur = new File(dir, FILE);
            // Before the replace, the current file is copied to .bak, so one older save always
            // survives beside the new one.
            if (cur.exists()) {
                Files.copy(cur.toPath(), new File(dir, FILE + ".bak").toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
            // On a failure the in-memory data stays as it is, and another save is scheduled.
            Files.move(tmp.toPath(), cur.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) { touch(c); }
    }

    /** Schedules a save a few seconds later, unless one is already pending. */
    static void touch(Context c) {
        synchronized (Store.class) {
            // Touches arriving while a save is pending all share that one delayed save, so there
            // is at most one write per 3000 ms window.
            if (pending) { return; }
            pending = true;
        }
        // The application context is captured so the delayed task does not hold on to an Activity
        // for three seconds.
        Context app = c.getApplicationContext();
        Lib.MAIN.postDelayed(() -> save(app), 3000);
    }

    /** Tests only: forget the in-memory copy. */
    static synchronized void resetForTest() { data = null; pending = false; }
}
