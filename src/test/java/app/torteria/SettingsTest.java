/*
 * Checks the Settings tab (tab 4) and its dialogs, plus the back key, on a fresh activity from
 * Drive.start. Dialog text is read by walking the newest dialog's view tree. started drains
 * Robolectric's queue of started activities, so each call consumes what it skips. down resets Cfg
 * after each test, because the tip-box test sets payment numbers through Cfg.setForTest. Settings
 * that must survive are checked by starting a new activity with Drive.start.
 */
package app.torteria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** Settings, help, terms, about and the back key. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private MainActivity a = Drive.start();

    @After public void down() { Cfg.setForTest(null, null, null, null, null); }

    /**
     * Joins every text in the dialog's views with newlines, so multi-line matches such as the
     * about header can be checked.
     */
    private String dialogText() {
        return String.join("\n", Drive.texts(Drive.dialog().getWindow().getDecorView()));
    }

    /** Taps a line of the latest dialog. */
    private void tapInDialog(String t) {
        // Idling after the click lets posted work finish before the test asserts on toasts,
        // dialogs or started activities.
        Drive.find(Drive.dialog().getWindow().getDecorView(), t).performClick();
        Drive.idle();
    }

    private Intent started(String action) {
        ShadowActivity sa = shadowOf((Activity) a);
        // Intents with other actions are taken off the queue and dropped; null means no matching
        // activity was started.
        for (Intent i; (i = sa.getNextStartedActivity()) != null; ) if (action.equals(i.getAction())) return i;
        return null;
    }

    @Test public void settingsAreKeptAndTheScreenSizeRebuilds() {
        a.showTab(4);
        // Turning mark-read on sets a.d.markRead at once.
        Drive.tapAfter(a, a.getString(R.string.set_mark_read), a.getString(R.string.on));
        assertTrue(a.d.markRead);
        Drive.tap(a, a.getString(R.string.screen_tablet));
        // The delta is 0, so the tablet size factor must be exactly 1.15; the screen rebuilds and
        // stays on tab 4.
        assertEquals(1.15f, Ui.k, 0);
        assertEquals(4, a.tab);
        assertTrue(Drive.shows(a, a.getString(R.string.screen_note)));

        // A new activity loads the saved settings, and Ui.k is restored to the tablet factor.
        a = Drive.start();
        assertTrue(a.d.markRead);
        assertEquals("tablet", a.d.screen);
        assertEquals(1.15f, Ui.k, 0);
        a.showTab(4);
        Drive.tap(a, a.getString(R.string.screen_phone));
        assertEquals(1f, Ui.k, 0);
        Drive.tapAfter(a, a.getString(R.string.set_mark_read), a.getString(R.string.off));
        a = Drive.start();
        assertFalse(a.d.markRead);
        assertEquals("phone", a.d.screen);
    }

    @Test public void blockedNotificationsCardOpensTheSystemScreen() {
        a.showTab(4);
        // With notifications not allowed, the card opens the system's notification settings for
        // this app's package.
        Drive.tap(a, a.getString(R.string.notify_allow));
        Intent i = started(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        assertEquals("app.torteria", i.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        // Once POST_NOTIFICATIONS is granted, redrawing tab 4 no longer shows the blocked card.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        a.showTab(4);
        assertFalse(Drive.shows(a, a.getString(R.string.notify_blocked)));
    }

    @Test public void helpTermsAndAbout() {
        a.showTab(4);
        Drive.tap(a, a.getString(R.string.help));
        assertTrue(dialogText().contains(a.getString(R.string.help_text)));
        Drive.tap(a, a.getString(R.string.terms));
        String terms = dialogText();
        assertTrue(terms.contains("non-commercial use"));
        assertTrue(terms.contains(a.getString(R.string.contact_email)));
        // The terms hold the contact address with no placeholder left in them.
        assertFalse(terms.contains("{CONTACT}"));

        Drive.tap(a, a.getString(R.string.about));
        String about = dialogText();
        assertTrue(about.contains(a.getString(R.string.app_name) + "\n" + a.getString(R.string.about_tagline)
                + "\nVersion 1.6 (7)"));
        assertTrue(about.contains("Revolut"));
        assertTrue(about.contains("Contact " + a.getString(R.string.contact_email)));
        // This copy carries no payment numbers, so Swish and Vipps stay hidden.
        assertFalse(about.contains("Swish"));
        assertFalse(about.contains("Vipps"));
        // The full-text line in the about dialog opens the terms again.
        tapInDialog("Terms of use (full text)");
        assertTrue(dialogText().contains(a.getString(R.string.contact_email)));
        Drive.tap(a, a.getString(R.string.about));
        tapInDialog("Check for updates");
        assertEquals("App updates", shadowOf(Drive.dialog()).getTitle().toString());
    }

    @Test public void tipBoxOpensThePaymentAppsWhenTheyAreThere() {
        // Both numbers are written differently but come down to the same digits: "070-123 45 67"
        // loses its dash and spaces and its leading 0 becomes 46, giving 46701234567.
        Cfg.setForTest(null, "070-123 45 67", "070 123 45 67", null, null);
        a.showTab(4);
        Drive.tap(a, a.getString(R.string.about));
        tapInDialog("Swish");
        // Before any payment app is installed, each tip line only shows a "not installed" toast.
        assertEquals("Swish is not installed on this phone.", ShadowToast.getTextOfLatestToast());
        tapInDialog("Vipps");
        assertEquals("Vipps is not installed on this phone.", ShadowToast.getTextOfLatestToast());

        // Swish only needs its package, because it is opened by an ACTION_VIEW intent addressed to
        // that package. Vipps also needs a MAIN/LAUNCHER activity, because it is started as its
        // launcher component.
        ShadowPackageManager pm = shadowOf(a.getPackageManager());
        for (String pkg : new String[]{Pay.SWISH_PKG, Pay.VIPPS_PKGS[0]}) {
            PackageInfo pi = new PackageInfo();
            pi.packageName = pkg;
            pm.installPackage(pi);
        }
        ComponentName vipps = new ComponentName(Pay.VIPPS_PKGS[0], "no.dnb.vipps.Main");
        pm.addActivityIfNotPresent(vipps);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(vipps, main);
        tapInDialog("Swish");
        Intent swish = started(Intent.ACTION_VIEW);
        assertEquals(Pay.SWISH_PKG, swish.getPackage());
        assertEquals("https://app.swish.nu/1/p/sw/?sw=46701234567&msg=Torteria", swish.getDataString());
        tapInDialog("Vipps");
        assertEquals(vipps, started(Intent.ACTION_MAIN).getComponent());
        // Vipps gets no number by intent; the number is copied to the clipboard in + form instead.
        assertEquals("+46701234567", a.getSystemService(ClipboardManager.class).getPrimaryClip()
                .getItemAt(0).getText().toString());
    }

    /**
     * Back first closes the open note page and then leaves tab 2 for tab 0. On the mail tab it
     * stops a running search, and only a further press finishes the activity.
     */
    @Test public void backClosesPagesStopsSearchThenGoesToMailThenLeaves() {
        Data.Account me = new Data.Account();
        me.email = "me@example.com";
        // An account is added so that the mail tab shows the search button tapped below.
        a.d.accounts.add(me);
        a.showTab(2);
        Drive.tap(a, "\uFF0B");
        assertTrue(Drive.top(a) instanceof NoteScreen);
        a.onBackPressed();
        assertEquals(2, a.tab);
        assertFalse(Drive.top(a) instanceof NoteScreen);
        a.onBackPressed();
        assertEquals(0, a.tab);
        Drive.tap(a, "\uD83D\uDD0D");
        assertTrue(a.mail.isSearching());
        a.onBackPressed();
        assertFalse(a.mail.isSearching());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
