/*
 * Keeps the installed app up to date from a JSON feed. check fetches the feed on a worker thread
 * and compares the entry under the app's package name with the running version code, then shows
 * newer versions through offer. Accepting an offer leads to download, which streams the APK into
 * the cache while hashing it with SHA-256. install then writes the file into a PackageInstaller
 * session and listens for the result broadcast. State lives in one SharedPreferences file (check
 * time, newest version, last error, skipped and offered versions, test code, reopen time) and in
 * static flags such as busy and again. afterReplaced can reopen the app once the package has been
 * replaced.
 */
package app.torteria;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/* Checks a small JSON feed, downloads a newer APK if there is one and asks
   Android's own installer (PackageInstaller session) to install it.
*/
public final class UpdateCheck {

    /** Overrides the feed URL from Cfg when set. */
    static String FEED = null;
    /** How often an automatic check may run (hours x minutes x ms). */
    static final long EVERY_MS = 24L * 60L * 60L * 1000L;

    /** Sets the feed URL used instead of Cfg.feed(). */
    public static void setFeedForTest(String url) { FEED = url; }

    /** Status-bar icon resource id for the reopen note.
        0 = use the app's own launcher icon. */
    public static int SMALL_ICON = 0;

    /**
     * Notification id that afterReplaced posts the reopen note under and clearReopenNote cancels,
     * so the two must stay equal.
     */
    private static final int REOPEN_NOTE_ID = 7351;

    /**
     * Name of the single preferences file; keys used in it are "last", "newest", "err", "skip",
     * "offered_vc", "offered_at", "testcode", "notif_asked" and "reopen".
     */
    private static final String PREFS = "updatecheck";
    /**
     * Action of the private broadcast that receives the installer session's status; install uses
     * it both for the receiver's IntentFilter and for the PendingIntent, so both sides always
     * match.
     */
    private static final String ACTION = "UpdateCheck.INSTALL_DONE";
    /**
     * Lets only one feed check run at a time; it is read and written only inside synchronized
     * (UpdateCheck.class).
     */
    private static boolean busy;

    /** Test code used to reach not-yet-released versions; it is put into
        the feed URL path. */
    static String testCode(Context c) {
        // An empty result means no test code, and feedUrl then returns the feed URL unchanged.
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("testcode", "");
    }

    /**
     * FEED wins whenever it is non-null, even when empty; an empty base makes feedUrl return ""
     * and every check stop early.
     */
    static String feedBase() { return FEED != null ? FEED : Cfg.feed(); }

    /** Feed URL with the test code in place of the last directory name:
        .../dir/feed.json -> .../CODE/feed.json. */
    static String feedUrl(Context c) {
        String f = feedBase();
        if (f.isEmpty()) return "";
        String code = testCode(c);
        // Example: base "a/b/feed.json" with code "X1" gives last 3 and prev 1, so the result is
        // "a/" + "X1" + "/feed.json" = "a/X1/feed.json".
        int last = f.lastIndexOf('/');
        // With no slash, a slash only at index 0, or no earlier slash, the base is returned as is
        // and the code has no effect.
        if (!code.isEmpty() && last > 0) {
            int prev = f.lastIndexOf('/', last - 1);
            if (prev >= 0) return f.substring(0, prev + 1) + code + f.substring(last);
        }
        return f;
    }

    private static String cleanCode(String s) {
        // Keeps only ASCII letters and digits, so " ab-12 " becomes "ab12"; the result is put into
        // the URL path as it stands.
        return s == null ? "" : s.replaceAll("[^A-Za-z0-9]", "");
    }

    /** The "Test versions" dialog: one box for the test code, hint explains it. */
    private static void testDialog(final Activity a) {
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        // 20 dp in pixels, for example 40 at density 2.0; the top padding is half of that.
        int p = (int) (a.getResources().getDisplayMetrics().density * 20);
        box.setPadding(p, p / 2, p, 0);
        TextView info = new TextView(a);
        info.setText(t(a, "tv_text"));
        info.setTextSize(15);
        box.addView(info);
        final FixedCursorEditText in = new FixedCursorEditText(a);
        in.setSingleLine(true);
        in.setText(testCode(a));
        in.setHint(t(a, "tv_hint"));
        box.addView(in);
        AlertDialog.Builder b = new AlertDialog.Builder(a)
            .setTitle(t(a, "tv_title"))
            .setView(box)
            .setPositiveButton(t(a, "tv_save"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int which) {
                    // A code that is empty after cleaning turns test versions off rather than
                    // counting as bad input.
                    final String code = UpdateCheck.cleanCode(in.getText().toString());
                    if (code.isEmpty()) {
                        a.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("testcode").apply();
                        UpdateCheck.say(a, UpdateCheck.t(a, "tv_off"));
                        return;
                    }
                    // Verify by fetching the feed with the code; on failure the
                    // old code is put back.
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                // The new code is stored before the URL is built because feedUrl
                                // reads it from preferences; apply updates the in-memory values at
                                // once, so the lookup sees it.
                                String old = testCode(a);
                                a.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                                    .putString("testcode", code).apply();
                                String url = UpdateCheck.feedUrl(a);
                                String ok = null;
                                try {
                                    // The verification fetch goes through get, so it is limited to
                                    // 512 KiB and to HTTP 200 replies.
                                    JSONObject j = new JSONObject(new String(UpdateCheck.get(url, 512 * 1024), "UTF-8"));
                                    // Any feed with its "apps" list counts as accepted.
                                    if (j.optJSONObject("apps") != null) ok = "y";
                                } catch (Exception e) { }
                                // Any failure restores the previous state: the old code, or no
                                // code if none was set, so a bad code changes nothing.
                                if (ok == null) {
                                    SharedPreferences.Editor ed = a.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
                                    if (old.isEmpty()) ed.remove("testcode"); else ed.putString("testcode", old);
                                    ed.apply();
                                    UpdateCheck.say(a, UpdateCheck.t(a, "tv_bad"));
                                    return;
                                }
                                UpdateCheck.say(a, UpdateCheck.t(a, "tv_on"));
                                // With the new code accepted, a normal manual check starts at once
                                // against the test feed.
                                a.runOnUiThread(new Runnable() {
                                    public void run() { UpdateCheck.manual(a); }
                                });
                            } catch (Exception e) { }
                        }
                    }).start();
                }
            })
            .setNegativeButton(t(a, "close"), null);
        // Remove is only offered while a code is stored.
        if (!testCode(a).isEmpty())
            b.setNeutralButton(t(a, "tv_remove"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    a.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("testcode").apply();
                    UpdateCheck.say(a, UpdateCheck.t(a, "tv_off"));
                }
            });
        b.show();
    }

    private UpdateCheck() {}

    /** On activity start: checks at once when we just came back from the
        install-permission screen, otherwise at most once a day (but always on
        the first call of this process). No-op on unconfigured copies. */
    public static void auto(Activity a) {
        // The reopen note is no longer needed once the app is on screen again.
        clearReopenNote(a);
        // Drop a leftover download that is no newer than the running app.
        cleanOld(a);
        SharedPreferences sp = a.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long last = sp.getLong("last", 0);
        long now = System.currentTimeMillis();
        // checkedThisRun is static, so it starts false in each new process and the first call per
        // process ignores the daily limit.
        boolean first = !checkedThisRun;
        checkedThisRun = true;
        // again is set by openAllowScreen; force=true lets check offer a version even if it was
        // skipped or offered within the last day.
        if (UpdateCheck.again) {
            // Back from the permission screen: offer the update again.
            UpdateCheck.again = false;
            check(a, false, true);
            return;
        }
        // Example: last check at 10:00 and now 15:00 the same day gives 5 h < 24 h, so nothing
        // runs; a last value of 0 or one in the future does not block the check.
        if (!first && last > 0 && now >= last && now - last < EVERY_MS) return;
        check(a, false, false);
    }
    private static boolean checkedThisRun;
    /** Set when the install-permission screen was opened, so the next
        auto() checks again at once. */
    private static boolean again;

    /** The button: no feed on an unconfigured copy -> say so plainly. */
    public static void manual(Activity a) { check(a, true, false); }

    /** The status screen's title, for use as a menu label. */
    public static String label(Context c) { return t(c, "s_title"); }

    /** "Version <name> (<code>)" - package info only, no storage, no network. */
    public static String versionLine(Context c) {
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            // A failure to read the package info yields "", so status then shows only the
            // remaining lines.
            return t(c, "version") + " " + pi.versionName + " (" + code(pi) + ")";
        } catch (Exception e) { return ""; }
    }

    /** The status screen. Only reads SharedPreferences and PackageManager -
        never waits on the network. */
    public static void status(final Activity a) {
        SharedPreferences sp = a.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        StringBuilder sb = new StringBuilder(versionLine(a)).append("\n\n");
        long last = sp.getLong("last", 0);
        // "last" is written only after a feed was fetched and parsed, so "never" means no
        // successful fetch so far.
        sb.append(t(a, "s_last")).append(": ")
          .append(last == 0 ? t(a, "s_never")
                            : new SimpleDateFormat("d MMM HH:mm", Locale.getDefault()).format(new Date(last)))
          .append("\n");
        // Shows "?" until a check has found this app's entry in the feed.
        sb.append(t(a, "s_newest")).append(": ").append(sp.getString("newest", "?")).append("\n");
        boolean may = a.getPackageManager().canRequestPackageInstalls();
        sb.append(t(a, "s_allowed")).append(": ").append(t(a, may ? "yes" : "no")).append("\n");
        sb.append(t(a, "tv_title")).append(": ").append(t(a, testCode(a).isEmpty() ? "tv_offs" : "tv_ons")).append("\n");
        String err = sp.getString("err", "");
        // err holds the latest failure text; check clears it only when the feed contains this
        // app's entry.
        if (!err.isEmpty()) sb.append("\n").append(t(a, "s_problem")).append(": ").append(err);
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        int p = (int) (a.getResources().getDisplayMetrics().density * 20);
        box.setPadding(p, p / 2, p, 0);
        TextView info = new TextView(a);
        info.setText(sb.toString());
        info.setTextSize(15);
        box.addView(info);
        Button tv = new Button(a);
        tv.setText(t(a, "tv_title") + "…");
        tv.setAllCaps(false);
        tv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { testDialog(a); }
        });
        box.addView(tv);
        AlertDialog.Builder b = new AlertDialog.Builder(a)
            .setTitle(t(a, "s_title"))
            .setView(box)
            .setPositiveButton(t(a, "check"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) { UpdateCheck.manual(a); }
            })
            .setNegativeButton(t(a, "close"), null);
        // Allow is offered only while installing packages is not permitted.
        if (!may) b.setNeutralButton(t(a, "allow"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int w) { openAllowScreen(a); }
        });
        b.show();
    }

    /** Deletes update.apk from our cache when it cannot be read or the
        running app is already at least that version. */
    public static void cleanOld(Context c) {
        try {
            File f = new File(c.getCacheDir(), "update.apk");
            if (!f.exists()) return;
            PackageInfo mine = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            // getPackageArchiveInfo yields null for a file it cannot parse, such as a partial
            // download, and that case is deleted too.
            PackageInfo got = c.getPackageManager().getPackageArchiveInfo(f.getAbsolutePath(), 0);
            // Example: running code 42 and file code 42 deletes the file; file code 43 keeps it.
            // An exception leaves the file in place.
            if (got == null || code(got) <= code(mine)) f.delete();
        } catch (Exception e) { }
    }

    /** Opens the system screen where the user allows this app to install
        packages. */
    private static void openAllowScreen(Activity a) {
        // Set before leaving so that auto, called when the activity starts again, checks at once
        // with force; it is reset if the screen cannot be opened.
        again = true;
        try {
            a.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                       Uri.parse("package:" + a.getPackageName())));
        } catch (Exception e) {
            again = false;
            Toast.makeText(a, t(a, "failed"), Toast.LENGTH_LONG).show();
        }
    }

    private static void remember(Context c, String key, String value) {
        // apply writes in the background; remember is called from worker threads and from the
        // install receiver.
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    /**
     * manual makes every outcome visible as a toast; force bypasses both the Skip choice and the
     * once-a-day limit for the same version.
     */
    private static void check(final Activity a, final boolean manual, final boolean force) {
        if (feedUrl(a).isEmpty()) {
            // No feed configured - only the manual button says why nothing happens.
            if (manual) say(a, t(a, "nofeed"));
            return;
        }
        // Test and set under the class lock so that two quick calls never start two threads; a
        // call that overlaps returns silently, even a manual one.
        synchronized (UpdateCheck.class) {
            if (busy) return;
            busy = true;
        }
        // Network access runs on a new thread because Android forbids it on the main thread;
        // results reach the UI through say and runOnUiThread.
        new Thread(new Runnable() { public void run() {
            try {
                String pkg = a.getPackageName();
                PackageInfo pi = a.getPackageManager().getPackageInfo(pkg, 0);
                // A non-200 reply, a body over 512 KiB or invalid JSON throws and ends in the
                // catch below.
                JSONObject feed = new JSONObject(new String(get(feedUrl(a), 512 * 1024), "UTF-8"));
                a.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putLong("last", System.currentTimeMillis()).apply();
                // A feed without "apps" throws and is reported as a server problem; a feed that
                // lacks only this package gives null.
                final JSONObject me = feed.getJSONObject("apps").optJSONObject(pkg);
                if (me == null) {
                    if (manual) say(a, t(a, "none"));
                    return;
                }
                final long have = code(pi);
                // getLong throws when the entry has no versionCode, which also ends in the catch.
                final long want = me.getLong("versionCode");
                remember(a, "newest", me.optString("versionName") + " (" + want + ")");
                remember(a, "err", ""); // we reached the server - earlier trouble is over
                // "skip" holds the version code chosen with Skip, so a later, higher code in the
                // feed differs and is offered again.
                boolean skipped = a.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("skip", 0) == want;
                // An offer needs a higher code, a minSdk no greater than the device's (a missing
                // minSdk counts as 0), and no Skip for that code unless manual or forced.
                if (want > have && me.optInt("minSdk", 0) <= Build.VERSION.SDK_INT && (!skipped || manual || force)) {
                    // The same version is offered automatically at most once
                    // every 24 hours; a manual press always asks. A last offer
                    // lying in the future does not hide it.
                    SharedPreferences sp = a.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                    long now = System.currentTimeMillis();
                    long at = sp.getLong("offered_at", 0);
                    // Example: code 43 offered at 09:00; an automatic check at 20:00 for 43 gives
                    // 11 h and stays quiet, while one at 09:30 the next day offers again. A
                    // different code, or now < at after a clock change, offers at once.
                    if (manual || force || sp.getLong("offered_vc", 0) != want || now < at
                            || now - at >= EVERY_MS) {
                        // Recorded before the dialog is posted, so a check that follows soon after
                        // sees this offer.
                        sp.edit().putLong("offered_vc", want).putLong("offered_at", now).apply();
                        final String haveName = pi.versionName;
                        a.runOnUiThread(new Runnable() { public void run() { offer(a, me, haveName); } });
                    }
                } else if (manual) {
                    // Reached when want <= have, or for a manual check when a newer version needs
                    // a higher minSdk, since manual bypasses Skip; hence the "skipped" text speaks
                    // of a newer Android.
                    say(a, t(a, want <= have ? "current" : "skipped"));
                }
            } catch (Exception e) {
                // Keep the latest failure for the status screen.
                remember(a, "err", t(a, "nonet") + " (" + e.getClass().getSimpleName() + ")");
                if (manual) say(a, t(a, "nonet"));
            } finally {
                // Runs on every path, including the early return when the app is missing from the
                // feed, so busy never stays set.
                synchronized (UpdateCheck.class) { busy = false; }
            }
        }}).start();
    }

    private static void offer(final Activity a, final JSONObject me, String haveName) {
        // The check runs on a worker thread, and the activity may have finished before this runs;
        // then no dialog is shown.
        if (a.isFinishing()) return;
        final long want = me.optLong("versionCode");
        String msg = me.optString("name") + " " + me.optString("versionName")
            + " " + t(a, "avail") + " (" + t(a, "have") + " " + haveName + ").\n\n"
            + String.format(Locale.US, "%.1f MB", me.optLong("size") / (1024.0 * 1024.0));
        new AlertDialog.Builder(a)
            .setTitle(t(a, "title"))
            .setMessage(msg)
            .setPositiveButton(t(a, "update"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    // Needed for the reopen note after the install.
                    askNotifications(a);
                    // Without install permission, ask for it before downloading.
                    if (!a.getPackageManager().canRequestPackageInstalls()) {
                        // No download starts here; after permission is granted, auto's forced
                        // check shows the offer again.
                        allowFirst(a);
                    } else {
                        download(a, me);
                    }
                }
            })
            // Remembers this version so automatic checks no longer offer it.
            .setNeutralButton(t(a, "skip"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    // Only the version code is stored; check compares it with the feed's
                    // versionCode.
                    a.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                        .edit().putLong("skip", want).apply();
                }
            })
            .setNegativeButton(t(a, "later"), null)
            .show();
    }

    /** Asks once (Android 13+) for the notification permission used by the
        reopen note; never again, whatever the answer. */
    private static void askNotifications(Activity a) {
        try {
            // The POST_NOTIFICATIONS runtime permission exists from API 33 on; older versions
            // return at once.
            if (Build.VERSION.SDK_INT < 33) return;
            SharedPreferences sp = a.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            if (sp.getBoolean("notif_asked", false)) return;
            // The flag is set before the request, so the question is asked only once, whatever the
            // user answers.
            sp.edit().putBoolean("notif_asked", true).apply();
            if (a.checkSelfPermission("android.permission.POST_NOTIFICATIONS")
                    != android.content.pm.PackageManager.PERMISSION_GRANTED)
                a.requestPermissions(new String[] {"android.permission.POST_NOTIFICATIONS"}, 7351);
        } catch (RuntimeException e) { }
    }

    private static void allowFirst(final Activity a) {
        new AlertDialog.Builder(a)
            .setTitle(t(a, "title"))
            .setMessage(t(a, "allow_text"))
            .setPositiveButton(t(a, "allow"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) { openAllowScreen(a); }
            })
            .setNegativeButton(t(a, "later"), null)
            .show();
    }

    private static void download(final Activity a, final JSONObject me) {
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        int p = (int) (a.getResources().getDisplayMetrics().density * 20);
        box.setPadding(p, p, p, p);
        final TextView tv = new TextView(a);
        tv.setText(t(a, "loading"));
        tv.setGravity(Gravity.START);
        final ProgressBar bar = new ProgressBar(a, null,
                                    android.R.attr.progressBarStyleHorizontal);
        // The bar runs from 0 to 1000, so each step is a tenth of a percent.
        bar.setMax(1000);
        box.addView(tv);
        box.addView(bar);
        // A one-element array lets the Cancel listener and the worker thread share a flag; it is
        // read only after each chunk arrives, so a stalled read ends only by timeout.
        final boolean[] cancel = new boolean[] { false };
        final AlertDialog dlg = new AlertDialog.Builder(a)
            .setTitle(t(a, "title"))
            .setView(box)
            .setCancelable(false)
            .setNegativeButton(t(a, "cancel"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) { cancel[0] = true; }
            })
            .show();
        new Thread(new Runnable() { public void run() {
            String err = null;
            // Same fixed name that cleanOld checks; a new download overwrites any earlier file.
            File apk = new File(a.getCacheDir(), "update.apk");
            try {
                // "file" is resolved against the feed URL, so a plain name like "app.apk" points
                // next to feed.json and a full URL is used as it is.
                URL url = new URL(new URL(feedUrl(a)), me.getString("file"));
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setConnectTimeout(15000);
                c.setReadTimeout(30000);
                // The feed's size wins; without it the server's Content-Length is used, and -1
                // (unknown) keeps the bar at 0.
                long len = me.optLong("size", c.getContentLength());
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                InputStream in = c.getInputStream();
                OutputStream out = new FileOutputStream(apk);
                byte[] buf = new byte[32 * 1024];
                long got = 0;
                int n, lastBar = -1;
                while ((n = in.read(buf)) > 0) {
                    if (cancel[0]) throw new Exception("cancel");
                    out.write(buf, 0, n);
                    md.update(buf, 0, n);
                    got += n;
                    // Progress in tenths of a percent; repaint only on change.
                    int pct = len > 0 ? (int) (got * 1000 / len) : 0;
                    if (pct != lastBar) {
                        lastBar = pct;
                        final int bp = pct;
                        a.runOnUiThread(new Runnable() {
                            public void run() { bar.setProgress(bp); }
                        });
                    }
                }
                out.close();
                in.close();
                // The SHA-256 of the whole body is compared with the feed's hex value, ignoring
                // case; a feed without "sha256" throws JSONException and is reported as a server
                // problem.
                if (!hex(md.digest()).equalsIgnoreCase(me.getString("sha256")))
                    throw new Exception("sha256");
            } catch (Exception e) {
                // Error text: "cancel" maps to "" (silent), "sha256" to the damaged-file text, and
                // anything else to the no-connection text.
                err = "cancel".equals(e.getMessage()) ? ""
                    : (("sha256".equals(e.getMessage()) ? t(a, "bad") : t(a, "nonet")));
            }
            // err stays null only when the download and hash check both succeeded.
            final String fail = err;
            final File f = apk;
            a.runOnUiThread(new Runnable() { public void run() {
                // Dismiss may throw if the activity has gone meanwhile; the result is still
                // handled.
                try { dlg.dismiss(); } catch (Exception e) { }
                if (fail == null) install(a, f);
                // Cancelled by hand (empty text): nothing to report.
                else if (!fail.isEmpty()) { remember(a, "err", fail); Toast.makeText(a, fail, Toast.LENGTH_LONG).show(); }
            }});
        }}).start();
    }

    // ---- after the update ---------------------------------------------------
    private static final String REOPEN_CHANNEL = "updatecheck_reopen";

    /** After an update: cleans up and, if the install was started here less
        than 15 minutes ago, opens the app again and posts a note to tap. */
    public static void afterReplaced(Context c) {
        cleanOld(c);
        try {
            SharedPreferences sp = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            long at = sp.getLong("reopen", 0);
            // commit removes the time at once, so the reopen happens only for the first call after
            // an install.
            sp.edit().remove("reopen").commit();
            // Example: install started at 10:00 and this runs at 10:20, which is over 15 minutes,
            // so nothing opens; 0 means no install was started here.
            if (at == 0 || System.currentTimeMillis() - at > 15L * 60L * 1000L) return;
            Intent i = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
            if (i == null) return;
            // NEW_TASK is needed because c need not be an Activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            try { c.startActivity(i); } catch (RuntimeException e) { }
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            nm.createNotificationChannel(new NotificationChannel(REOPEN_CHANNEL,
                t(c, "ro_channel"), NotificationManager.IMPORTANCE_HIGH));
            Notification.Builder n = new Notification.Builder(c, REOPEN_CHANNEL);
            PendingIntent pi = PendingIntent.getActivity(c, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            String label = String.valueOf(c.getPackageManager().getApplicationLabel(c.getApplicationInfo()));
            // A SMALL_ICON of 0 falls back to the app's own icon.
            n.setSmallIcon(SMALL_ICON != 0 ? SMALL_ICON : c.getApplicationInfo().icon)
             .setContentTitle(label).setContentText(t(c, "ro_text"))
             .setContentIntent(pi).setAutoCancel(true)
             .setTimeoutAfter(10L * 60L * 1000L);
            nm.notify(REOPEN_NOTE_ID, n.build());
        } catch (Exception e) { }
    }

    /** Removes the reopen note. */
    public static void clearReopenNote(Context c) {
        try {
            ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(REOPEN_NOTE_ID);
        } catch (Exception e) { }
    }

    private static void install(final Activity act, final File apk) {
        // A PackageInstaller session reports the reason when an install fails.
        try {
            // The receiver and PendingIntent use the application context rather than the activity.
            final Context c = act.getApplicationContext(); // survive our own update
            PackageInstaller pi = act.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams sp = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            sp.setAppPackageName(act.getPackageName());
            int id = pi.createSession(sp);
            PackageInstaller.Session s = pi.openSession(id);
            // The whole cached file is streamed into the session under the name "update.apk", with
            // its length declared up front.
            OutputStream os = s.openWrite("update.apk", 0, apk.length());
            InputStream in = new FileInputStream(apk);
            byte[] b = new byte[65536];
            int n;
            while ((n = in.read(b)) > 0) os.write(b, 0, n);
            in.close();
            // fsync flushes the written bytes before the stream closes and the session is
            // committed.
            s.fsync(os);
            os.close();
            BroadcastReceiver rcv = new BroadcastReceiver() {
                public void onReceive(Context ctx, Intent intent) {
                    // A missing status counts as pending user action.
                    int st = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION);
                    // The system wants the user to confirm: its confirmation screen comes in
                    // EXTRA_INTENT and is started here, and the receiver stays registered for the
                    // final result.
                    if (st == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                        Intent ask = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                        if (ask != null) { ask.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); ctx.startActivity(ask); }
                        return; // stay registered for the final status
                    }
                    // Any other status is final, so the receiver unregisters itself.
                    try { ctx.getApplicationContext().unregisterReceiver(this); } catch (Exception x) { }
                    if (st != PackageInstaller.STATUS_SUCCESS) {
                        // Plain words for the common failures, plus the system's message.
                        String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                        // Only these four codes get a plain-language reason; other failures show
                        // just the system message.
                        String why = st == PackageInstaller.STATUS_FAILURE_INCOMPATIBLE ? t(ctx, "f_key")
                                   : st == PackageInstaller.STATUS_FAILURE_STORAGE ? t(ctx, "f_space")
                                   : st == PackageInstaller.STATUS_FAILURE_ABORTED ? t(ctx, "f_aborted")
                                   : st == PackageInstaller.STATUS_FAILURE_BLOCKED ? t(ctx, "f_blocked") : "";
                        String text = t(ctx, "failed") + (why.isEmpty() ? "" : ": " + why)
                                    + (msg != null ? " [" + msg + "]" : "");
                        remember(ctx, "err", text);
                        Toast.makeText(ctx, text, Toast.LENGTH_LONG).show();
                    }
                }
            };
            IntentFilter f = new IntentFilter(ACTION);
            if (Build.VERSION.SDK_INT >= 33)
                c.registerReceiver(rcv, f, Context.RECEIVER_NOT_EXPORTED);
            else
                c.registerReceiver(rcv, f);
            Intent it = new Intent(ACTION).setPackage(act.getPackageName());
            // The session id is the request code, so each session gets its own PendingIntent;
            // FLAG_MUTABLE on API 31+ lets the installer add the status extras.
            PendingIntent pend = PendingIntent.getBroadcast(c, id, it,
                PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0));
            // commit(), not apply(): the time must be on disk before the
            // install replaces the app.
            c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putLong("reopen", System.currentTimeMillis()).commit();
            // Hands the session to the system; the result comes back as the ACTION broadcast
            // handled above.
            s.commit(pend.getIntentSender());
        } catch (Exception e) {
            // Failures while setting up the session are shown at once with the exception's
            // message.
            Toast.makeText(act, t(act, "failed") + ": " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    // The long version code where the platform has it.
    private static long code(PackageInfo pi) {
        // getLongVersionCode exists from API 28; older versions use the int versionCode.
        return Build.VERSION.SDK_INT >= 28 ? pi.getLongVersionCode() : pi.versionCode;
    }

    private static byte[] get(String u, int max) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
        c.setConnectTimeout(15000);
        c.setReadTimeout(20000);
        // Asks caches along the way to revalidate, so a newly published feed is seen.
        c.setRequestProperty("Cache-Control", "no-cache");
        int rc = c.getResponseCode();
        // Only 200 is accepted; any other code throws with the code in the message, such as "http
        // 404".
        if (rc != 200) { c.disconnect(); throw new Exception("http " + rc); }
        InputStream in = c.getInputStream();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0) {
            os.write(b, 0, n);
            // The size is checked after each 8 KiB write, so up to max plus one buffer is held
            // before "too big" is thrown.
            if (os.size() > max) { c.disconnect(); throw new Exception("too big"); }
        }
        in.close();
        return os.toByteArray();
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        // %02x formats each byte as two lowercase hex digits, 0x0a as "0a" and -1 as "ff"; a
        // SHA-256 digest gives 64 characters.
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static void say(final Activity a, final String m) {
        // Posts to the UI thread, so say may be called from worker threads.
        a.runOnUiThread(new Runnable() { public void run() { Toast.makeText(a, m, Toast.LENGTH_LONG).show(); } });
    }

    // ---- language -----------------------------------------------------------
    // en, sv, ru: one row per key, 3 strings per row, chosen by the phone's
    // language. An unknown key is shown as it is.
    private static String t(Context c, String key) {
        String lang = c.getResources().getConfiguration().locale.getLanguage();
        // Column 1 is English and the default for every other language; for example "de" gets
        // English.
        int col = "sv".equals(lang) ? 2 : ("ru".equals(lang) ? 3 : 1);
        // A linear scan; the first row with a matching key wins, and an unknown key such as "xyz"
        // is returned as "xyz".
        for (String[] r : TXT) if (r[0].equals(key)) return r[col];
        return key;
    }

    /**
     * Each row is a key followed by the English, Swedish and Russian text, which t reads as
     * columns 1 to 3.
     */
    private static final String[][] TXT = {
        {"title", "App update", "Appuppdatering", "Обновление приложения"},
        {"avail", "is available", "finns", "доступна"},
        {"have", "you have", "du har", "у вас"},
        {"update", "Update", "Uppdatera", "Обновить"},
        {"later", "Later", "Senare", "Позже"},
        {"skip", "Skip this version", "Hoppa över", "Пропустить"},
        {"cancel", "Cancel", "Avbryt", "Отмена"},
        {"loading", "Downloading ...", "Laddar ner ...", "Загрузка ..."},
        {"check", "Check for updates", "Sök efter uppdateringar", "Проверить обновления"},
        {"version", "Version", "Version", "Версия"},
        {"none", "This app is not in the update list.",
                 "Appen finns inte i uppdateringslistan.", "Приложения нет в списке обновлений."},
        {"current", "You have the newest version.", "Du har den senaste versionen.", "У вас последняя версия."},
        {"skipped", "A newer version needs a newer Android.",
                    "En nyare version kräver nyare Android.", "Новая версия требует более новый Android."},
        {"nonet", "Could not reach the update server.",
                  "Kunde inte nå uppdateringsservern.", "Нет связи с сервером обновлений."},
        {"bad", "The downloaded file is damaged - not installed.",
                "Filen är skadad - installeras inte.", "Файл повреждён - не установлен."},
        {"failed", "Install failed", "Installationen misslyckades", "Не удалось установить"},
        {"close", "Close", "Stäng", "Закрыть"},
        {"yes", "yes", "ja", "да"},
        {"no", "NO", "NEJ", "НЕТ"},
        {"allow", "Allow installing", "Tillåt installation", "Разрешить установку"},
        {"nofeed", "Update checking is not set up in this copy of the app.",
                   "Uppdateringskontroll är inte inställd i den här kopian av appen.",
                   "Проверка обновлений в этой копии приложения не настроена."},
        {"allow_text",
         "Android needs your OK once before this app may install its own update.\n\n"
         + "Press “Allow installing”, switch ON “Allow from this source”, then press Back - the update is offered again.",
         "Android behöver ditt OK en gång innan appen får installera sin egen uppdatering.\n\n"
         + "Tryck “Tillåt installation”, slå PÅ “Tillåt från den här källan” och tryck sedan Tillbaka - uppdateringen erbjuds igen.",
         "Android один раз просит вашего разрешения, прежде чем приложение сможет само установить обновление.\n\n"
         + "Нажмите «Разрешить установку», включите «Разрешить из этого источника», затем нажмите «Назад» - обновление предложат снова."},
        {"s_title", "App updates", "Appuppdateringar", "Обновления приложения"},
        {"s_last", "Last check", "Senaste kontroll", "Последняя проверка"},
        {"s_never", "never", "aldrig", "никогда"},
        {"s_newest", "Newest version", "Senaste versionen", "Новейшая версия"},
        {"s_allowed", "May install updates", "Får installera uppdateringar", "Может устанавливать обновления"},
        {"s_problem", "Last problem", "Senaste problem", "Последняя проблема"},
        {"tv_title", "Test versions", "Testversioner", "Тестовые версии"},
        {"tv_ons", "ON", "PÅ", "ВКЛ"}, {"tv_offs", "off", "av", "выкл"},
        {"tv_text",
         "Only for chosen testers: type the test code you were given to also get versions that are still being tested. Empty = normal updates only.",
         "Bara för utvalda testare: skriv den testkod du fått för att också få versioner som fortfarande testas. Tomt = bara vanliga uppdateringar.",
         "Только для избранных тестеров: введите полученный тестовый код, чтобы получать и версии, которые ещё тестируются. Пусто = только обычные обновления."},
        {"tv_hint", "Test code", "Testkod", "Тестовый код"},
        {"tv_save", "Save", "Spara", "Сохранить"},
        {"tv_remove", "Remove", "Ta bort", "Удалить"},
        {"tv_on", "Test versions are ON.", "Testversioner är PÅ.", "Тестовые версии включены."},
        {"tv_off", "Test versions are off.", "Testversioner är av.", "Тестовые версии выключены."},
        {"tv_bad", "That code does not work (or no connection). Nothing changed.",
         "Koden fungerar inte (eller ingen uppkoppling). Inget ändrades.",
         "Код не подходит (или нет связи). Ничего не изменено."},
        {"f_key", "this copy was made with another key - ask the developer (back up your data first)",
         "den här kopian är gjord med en annan nyckel - fråga utvecklaren (säkerhetskopiera först dina data)",
         "эта копия сделана с другим ключом - спросите разработчика (сначала сохраните резервную копию данных)"},
        {"ro_text", "Updated - tap to open.", "Uppdaterad - tryck för att öppna.",
         "Обновлено - нажмите, чтобы открыть."},
        {"ro_channel", "After an update", "Efter en uppdatering", "После обновления"},
        {"f_space", "not enough free space on the phone", "för lite ledigt utrymme på telefonen",
         "мало свободного места на телефоне"},
        {"f_aborted", "cancelled", "avbröts", "отменено"},
        {"f_blocked", "the phone blocked the install", "telefonen blockerade installationen", "телефон заблокировал установку"},
    };
}
