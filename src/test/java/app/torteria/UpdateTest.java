/*
 * Checks the app's update flow against a small HTTP server on loopback that serves a JSON feed and
 * a package file from the in-memory `files` map. Each test starts `MainActivity`, which runs an
 * automatic check, then drives the dialogs and the status screen and asserts on dialog messages,
 * toasts, shared preferences and package installer sessions. Waiting relies on `idle()`, which
 * reads the static `busy` flag of `UpdateCheck`. `down()` clears the feed override and waits for
 * any check still running, so the next test starts from the empty default feed.
 */
package app.torteria;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The update check against a feed served on loopback, as any plain HTTP server would serve it. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * The package body the server hands out; its SHA-256 goes into the default feed so the
     * checksum matches unless a test serves another hash.
     */
    private static final byte[] APK = "pretend package, version 8".getBytes();
    /**
     * Request path to response bytes; tests change it mid-test, and a path that is not here
     * answers 404.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    private HttpServer http;
    private String feed;
    private ActivityController<MainActivity> app;
    private MainActivity a;

    @Before public void up() throws Exception {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", x -> {
            byte[] b = files.get(x.getRequestURI().getPath());
            // A length of -1 tells the server to send no body, so a missing path gets a bare 404.
            x.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
            if (b != null) x.getResponseBody().write(b);
            x.close();
        });
        http.start();
        feed = "http://127.0.0.1:" + http.getAddress().getPort() + "/updates/feed.json";
        // The default feed offers code 8 for minSdk 26 with the real hash, so the automatic check
        // on start sees a version newer than the running 7.
        serve("/updates/feed.json", 8, 26, sha(APK));
        files.put("/updates/app.apk", APK);
        Store.resetForTest();
    }

    @After public void down() {
        http.stop(0);
        // Clears the feed override so the next test, such as the `feedUrl` test, sees the empty
        // default.
        UpdateCheck.setFeedForTest(null);
        // Waits for a check still in flight so it cannot finish inside the next test.
        Drive.until(this::idle);
    }

    private void serve(String path, long code, int minSdk, String sha) throws Exception {
        // The version name is derived from the code: 8 gives "1.7" and 9 gives "1.8", which the
        // offer texts assert. A size of 2097152 bytes is 2097152 / 1048576 = 2.0, shown as "2.0
        // MB".
        JSONObject me = new JSONObject().put("versionCode", code).put("versionName", "1." + (code - 1))
                .put("name", "Torteria").put("size", 2097152).put("file", "app.apk").put("sha256", sha)
                .put("minSdk", minSdk);
        // Wraps the entry as {"apps": {"app.torteria": {...}}}, so a feed whose `apps` object is
        // empty reports the app as not listed.
        files.put(path, new JSONObject().put("apps", new JSONObject().put("app.torteria", me)).toString().getBytes());
    }

    private static String sha(byte[] b) throws Exception {
        StringBuilder s = new StringBuilder();
        // Each digest byte becomes two lowercase hex digits, giving a 64-character string to
        // compare with the feed's `sha256`.
        for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) s.append(String.format("%02x", x));
        return s.toString();
    }

    /** No check is running. */
    private boolean idle() {
        try {
            java.lang.reflect.Field f = UpdateCheck.class.getDeclaredField("busy");
            f.setAccessible(true);
            // The field is static, so it is read with a null instance; a check is idle when `busy`
            // is false.
            return !f.getBoolean(null);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    private void start() {
        app = Robolectric.buildActivity(MainActivity.class).setup();
        a = app.get();
        Drive.until(this::idle);
    }

    private void installsAllowed(boolean yes) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(yes);
    }

    /** The status screen, from Settings' update button. */
    private String status() {
        a.showTab(4);
        Drive.tap(a, UpdateCheck.label(a));
        // Joins every text in the dialog's view tree with newlines, so callers can match whole
        // lines of the status screen.
        return String.join("\n", Drive.texts(Drive.dialog().getWindow().getDecorView()));
    }

    /** Check from the status screen; waits for its answer. */
    private void check() {
        status();
        Drive.press(BUTTON_POSITIVE);
        Drive.until(this::idle);
    }

    private String message() { return shadowOf(Drive.dialog()).getMessage().toString(); }

    @Test public void statusAndCheckOnThisCopy() {
        installsAllowed(false);
        start();
        String s = status();
        assertTrue(s.startsWith("App updates\nVersion 1.6 (7)\n\nLast check: never\nNewest version: ?\n"
                + "May install updates: NO\nTest versions: off"));
        AlertDialog d = Drive.dialog();
        assertEquals("Allow installing", d.getButton(BUTTON_NEUTRAL).getText().toString());
        assertEquals("Close", d.getButton(BUTTON_NEGATIVE).getText().toString());
        Drive.press(BUTTON_POSITIVE);
        assertEquals("Update checking is not set up in this copy of the app.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void checkOffersSkipsAndSaysWhy() throws Exception {
        UpdateCheck.setFeedForTest(feed);
        start();
        // The automatic check on start offers the newer version.
        assertEquals("Torteria 1.7 is available (you have 1.6).\n\n2.0 MB", message());
        Drive.press(BUTTON_NEUTRAL);
        app.pause().stop();
        // Sets the stored last-check time to an old value so the restart below counts as due for
        // an automatic check. The dialog then stays closed because the offered version was skipped
        // with the neutral button.
        a.getSharedPreferences("updatecheck", 0).edit().putLong("last", 1).apply();
        app.restart().resume();
        Drive.until(this::idle);
        assertFalse(Drive.dialog().isShowing());
        // At most once a day.
        long last = a.getSharedPreferences("updatecheck", 0).getLong("last", 0);
        // A second restart leaves `last` unchanged, which shows that no new automatic check ran.
        app.pause().stop().restart().resume();
        assertEquals(last, a.getSharedPreferences("updatecheck", 0).getLong("last", 0));
        // By hand the skipped version is offered again.
        check();
        assertTrue(message().startsWith("Torteria 1.7"));
        Drive.press(BUTTON_NEGATIVE);
        assertTrue(status().contains("Newest version: 1.7 (8)"));

        // Code 7 equals the running version; the empty hash is never checked because nothing is
        // downloaded.
        serve("/updates/feed.json", 7, 26, "");
        check();
        assertEquals("You have the newest version.", ShadowToast.getTextOfLatestToast());
        // No test SDK reaches minSdk 99, so the newer version cannot be offered.
        serve("/updates/feed.json", 8, 99, "");
        check();
        assertEquals("A newer version needs a newer Android.", ShadowToast.getTextOfLatestToast());
        files.put("/updates/feed.json", "{\"apps\":{}}".getBytes());
        check();
        assertEquals("This app is not in the update list.", ShadowToast.getTextOfLatestToast());
        // With the server stopped, the connection is refused, and the exception's class name shows
        // up in the status screen's last problem.
        http.stop(0);
        check();
        assertEquals("Could not reach the update server.", ShadowToast.getTextOfLatestToast());
        assertTrue(status().contains("Last problem: Could not reach the update server. (ConnectException)"));
    }

    @Test public void updateAsksForThePermissionThenDownloadsChecksAndInstalls() throws Exception {
        installsAllowed(false);
        UpdateCheck.setFeedForTest(feed);
        start();
        Drive.press(BUTTON_POSITIVE);
        assertTrue(message().startsWith("Android needs your OK once"));
        Drive.press(BUTTON_POSITIVE);
        Intent allow = shadowOf((Activity) a).getNextStartedActivity();
        // Skips any other activities started earlier until the system screen for unknown sources
        // is found.
        while (!Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(allow.getAction()))
            allow = shadowOf((Activity) a).getNextStartedActivity();
        assertEquals("package:app.torteria", allow.getDataString());
        // Back from the system screen, the update is offered again at once.
        installsAllowed(true);
        app.pause().stop().restart().resume();
        Drive.until(this::idle);
        assertTrue(message().startsWith("Torteria 1.7"));
        Drive.press(BUTTON_POSITIVE);
        PackageInstaller installer = a.getPackageManager().getPackageInstaller();
        // Committing the session comes after the download and the hash check, so the test waits
        // until a session exists.
        Drive.until(() -> !installer.getAllSessions().isEmpty());
        assertTrue(a.getSharedPreferences("updatecheck", 0).getLong("reopen", 0) > 0);
        assertTrue(Files.exists(new File(a.getCacheDir(), "update.apk").toPath()));

        // The session was committed with the app's own status receiver.
        shadowOf(installer).setSessionFails(installer.getAllSessions().get(0).getSessionId());
        Drive.idle();
        assertEquals("UpdateCheck.INSTALL_DONE",
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        // Its final answer is told in plain words and kept for the status screen.
        a.sendBroadcast(new Intent("UpdateCheck.INSTALL_DONE").setPackage(a.getPackageName())
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "disk full"));
        Drive.idle();
        String said = "Install failed: not enough free space on the phone [disk full]";
        assertEquals(said, ShadowToast.getTextOfLatestToast());
        assertTrue(status().contains("Last problem: " + said));

        // Once the package is replaced, the app opens again with a note.
        Context ctx = RuntimeEnvironment.getApplication();
        // Simulates the system's package-replaced broadcast. The receiver should then start
        // `MainActivity` and post notification 7351.
        new UpdateReceiver().onReceive(ctx, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        Intent reopened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), reopened.getComponent().getClassName());
        assertNotNull(shadowOf(ctx.getSystemService(NotificationManager.class)).getNotification(7351));
    }

    @Test public void aDamagedDownloadIsNotInstalled() throws Exception {
        installsAllowed(true);
        // The feed's hash belongs to other bytes, so the hash of the downloaded `APK` cannot match
        // it.
        serve("/updates/feed.json", 8, 26, sha("other bytes".getBytes()));
        UpdateCheck.setFeedForTest(feed);
        start();
        Drive.press(BUTTON_POSITIVE);
        Drive.until(() -> "The downloaded file is damaged - not installed.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(a.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
        assertTrue(status().contains("Last problem: The downloaded file is damaged"));
    }

    @Test public void testVersionsNeedACodeTheFeedAnswers() throws Exception {
        // `feedUrl` puts the test code in place of the feed's parent folder, so code "beta7" turns
        // "/updates/feed.json" into "/beta7/feed.json", which offers version 9 ("1.8").
        serve("/beta7/feed.json", 9, 26, sha(APK));
        UpdateCheck.setFeedForTest(feed);
        start();
        Drive.press(BUTTON_NEGATIVE);
        status();
        Drive.find(Drive.dialog().getWindow().getDecorView(), "Test versions").performClick();
        Drive.idle();
        // "nope" points at "/nope/feed.json", which is not in `files`, so the server answers 404
        // and the code is rejected without being stored.
        Drive.fill("nope");
        Drive.press(BUTTON_POSITIVE);
        Drive.until(() -> "That code does not work (or no connection). Nothing changed.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", UpdateCheck.testCode(a));

        status();
        Drive.find(Drive.dialog().getWindow().getDecorView(), "Test versions").performClick();
        Drive.idle();
        // Entered with a dash, but the assertion below expects it stored as "beta7".
        Drive.fill("beta-7");
        Drive.press(BUTTON_POSITIVE);
        Drive.until(() -> Drive.dialog().isShowing() && shadowOf(Drive.dialog()).getMessage() != null
                && message().startsWith("Torteria 1.8"));
        assertEquals("beta7", UpdateCheck.testCode(a));
        assertTrue(status().contains("Test versions: ON"));
        Drive.find(Drive.dialog().getWindow().getDecorView(), "Test versions").performClick();
        Drive.idle();
        Drive.press(BUTTON_NEUTRAL);
        assertEquals("Test versions are off.", ShadowToast.getTextOfLatestToast());
        assertEquals("", UpdateCheck.testCode(a));
    }

    @Test public void feedUrlTakesTheTestCodeAndOldDownloadsAreCleared() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        assertEquals("", UpdateCheck.feedUrl(c));
        UpdateCheck.setFeedForTest("http://127.0.0.1:8000/apps/stable/feed.json");
        assertEquals("http://127.0.0.1:8000/apps/stable/feed.json", UpdateCheck.feedUrl(c));
        c.getSharedPreferences("updatecheck", 0).edit().putString("testcode", "beta7").apply();
        assertEquals("http://127.0.0.1:8000/apps/beta7/feed.json", UpdateCheck.feedUrl(c));

        File apk = new File(c.getCacheDir(), "update.apk");
        // Codes 6 and 7 are not newer than the running 7, and 0 means the archive info is null, so
        // after `cleanOld` only the code-8 file is expected to remain.
        for (int code : new int[]{6, 7, 8, 0}) {
            Files.write(apk.toPath(), APK);
            if (code > 0) {
                PackageInfo pi = new PackageInfo();
                pi.packageName = "app.torteria";
                pi.setLongVersionCode(code);
                shadowOf(c.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), pi);
            } else {
                shadowOf(c.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), null);
            }
            UpdateCheck.cleanOld(c);
            // Only a download newer than the running version 7 stays.
            assertEquals(code == 8, apk.exists());
        }
    }
}
