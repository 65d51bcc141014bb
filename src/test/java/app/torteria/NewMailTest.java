/*
 * Runs MainActivity under Robolectric against a MailServer whose inbox holds one old mail, then
 * checks the new-mail job's schedule, its notices and the Settings "look now" button. up resets
 * Store before it builds the activity, and down stops the server. Each test logs in first, because
 * the job only exists once an account does. It then calls baseline before deliver, so the first
 * check has already recorded the inbox before any new mail arrives. JobScheduler and
 * NotificationManager are read through their Robolectric shadows.
 */
package app.torteria;

import static app.torteria.MailServer.ME;
import static app.torteria.MailServer.PW;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;

import java.lang.reflect.Constructor;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** New-mail alerts: the periodic job, Settings' "look now" and the notices. */
@RunWith(RobolectricTestRunner.class)
public class NewMailTest {
    private MailServer server;
    private ActivityController<MainActivity> app;
    private MainActivity a;

    @Before public void up() throws Exception {
        server = new MailServer();
        // The old mail has time 1000 and deliver uses 2001 and up, so every delivered mail is
        // later than what the baseline saw.
        server.put("INBOX", MailServer.mail("old@example.com", "Old", "x", 1000));
        // Runs before buildActivity, so the activity loads its state only after the reset.
        Store.resetForTest();
        app = Robolectric.buildActivity(MainActivity.class).setup();
        a = app.get();
    }

    /**
     * lookNowSaysWhatItFound stops the server itself, so in that test this is a second stop.
     */
    @After public void down() { server.stop(); }

    /**
     * Returns null when no job with MailWatch.JOB_ID is pending; jobFollowsTheSettings reads null
     * as the watch being off.
     */
    private JobInfo job() { return a.getSystemService(JobScheduler.class).getPendingJob(MailWatch.JOB_ID); }

    private List<Notification> notices() {
        return shadowOf(a.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** Waits for the first check of the account, which only notes where its inbox stands. */
    private void baseline() {
        // The preference defaults to -1, so any value of 0 or more means the first check has
        // stored where the inbox stands.
        Drive.until(() -> a.getSharedPreferences(MailWatch.PREFS, 0).getLong("u:" + ME, -1) >= 0);
    }

    /**
     * For n = 2 this adds senders new1 and new2, subjects "New 1" and "New 2", and times 2001 and
     * 2002.
     */
    private void deliver(int n) throws Exception {
        for (int i = 1; i <= n; i++)
            server.put("INBOX", MailServer.mail("new" + i + "@example.com", "New " + i, "x", 2000 + i));
    }

    /**
     * Login schedules the job every 30 minutes (1,800,000 ms). Picking 60 minutes reschedules it
     * at 3,600,000 ms, and switching it off cancels it.
     */
    @Test public void jobFollowsTheSettings() throws Exception {
        assertNull(job());
        MailServer.login(a, MailServer.loginCode(ME, PW, "Me"));
        assertEquals(30 * 60000L, job().getIntervalMillis());
        a.showTab(4);
        // The 60-minute choice is found by the label EventScreen uses for a 60-minute reminder.
        Drive.tapAfter(a, a.getString(R.string.set_newmail_every), EventScreen.remindLabel(a, 60));
        assertEquals(60 * 60000L, job().getIntervalMillis());
        Drive.tapAfter(a, a.getString(R.string.set_newmail_on), a.getString(R.string.off));
        assertNull(job());
    }

    @Test public void theJobPostsOneNoticeEachAndATapOpensTheAccount() throws Exception {
        MailServer.login(a, MailServer.loginCode(ME, PW, "Me"));
        baseline();
        assertTrue(notices().isEmpty());
        deliver(2);
        MailWatch job = Robolectric.buildService(MailWatch.class).create().bind().get();
        // onStartJob returning true means the work goes on in the background, so the test polls
        // for the notices instead of checking them at once.
        assertTrue(job.onStartJob(params()));
        Drive.until(() -> notices().size() == 2);
        Notification n = notices().get(0);
        // The title carries the sender's address and the text carries the subject.
        assertTrue(n.extras.getString(Notification.EXTRA_TITLE).startsWith("new"));
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT).startsWith("New "));

        // Moving to tab 3 first means the assertions below prove that the tap itself brings the
        // mail tab back.
        a.showTab(3);
        // The saved Intent is the one wrapped in the notice's PendingIntent; newIntent hands it to
        // the running activity.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        app.newIntent(tap);
        assertEquals(0, a.tab);
        assertEquals(ME, a.d.active);
    }

    @Test public void lookNowSaysWhatItFound() throws Exception {
        a.showTab(4);
        Drive.tap(a, a.getString(R.string.newmail_look));
        Drive.until(() -> a.getString(R.string.mail_err_nopw).equals(Drive.toast()));

        MailServer.login(a, MailServer.loginCode(ME, PW, "Me"));
        baseline();
        a.showTab(4);
        Drive.tap(a, a.getString(R.string.newmail_look));
        Drive.until(() -> a.getString(R.string.newmail_none).equals(Drive.toast()));
        // More than three new mails make one summary for the account.
        deliver(4);
        Drive.tap(a, a.getString(R.string.newmail_look));
        Drive.until(() -> a.getString(R.string.newmail_found, 4).equals(Drive.toast()));
        assertEquals(1, notices().size());
        assertEquals(a.getString(R.string.mail_new_count, 4), notices().get(0).extras.getString(Notification.EXTRA_TITLE));

        // With the server down, the next look fails on the network instead of finding nothing.
        server.stop();
        Drive.tap(a, a.getString(R.string.newmail_look));
        Drive.until(() -> a.getString(R.string.mail_err_net).equals(Drive.toast()));
    }

    /** Job parameters as the system hands them in, built through the framework's constructor. */
    private static JobParameters params() throws Exception {
        // JobParameters has no public constructor, so the first declared constructor with five or
        // more parameters is used. Every int gets JOB_ID, every boolean gets false and every other
        // argument gets null.
        for (Constructor<?> c : JobParameters.class.getDeclaredConstructors()) {
            Class<?>[] types = c.getParameterTypes();
            if (types.length < 5) continue;
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++)
                args[i] = types[i] == int.class ? (Object) MailWatch.JOB_ID
                        : types[i] == boolean.class ? (Object) false : null;
            c.setAccessible(true);
            return (JobParameters) c.newInstance(args);
        }
        // Reached only when no declared constructor takes five or more parameters.
        throw new AssertionError("no constructor");
    }
}
