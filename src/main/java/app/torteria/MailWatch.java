/*
 * Watches mail accounts for new messages in the background and turns them into notifications. The
 * entry points start, lookNow and the periodic job each take password-bearing account copies from
 * withLogin and run check on the Lib.WATCH executor. Except for the silent baseline in start, each
 * resulting Notice then goes to post. check keeps per-account state in the "mailwatch"
 * preferences: the highest seen UID under "u:" and the UIDVALIDITY under "v:", both keyed by the
 * lowercased address. schedule keeps one periodic job under JOB_ID in step with the notify setting
 * and its interval.
 */
package app.torteria;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Prueft periodisch auf neue Mails. Je Konto werden die hoechste bekannte UID
 * ("u:") und die UIDVALIDITY ("v:") gespeichert; Mails mit groesserer UID
 * gelten als neu und werden gemeldet.
 */
public class MailWatch extends JobService {

    static final String PREFS = "mailwatch";
    /**
     * Fixed job id; schedule, cancel and getPendingJob all address the single watch job through
     * it.
     */
    static final int JOB_ID = 4711;
    static final String CH_MAIL = "mail_new_v1";
    /**
     * Per-mail notification ids start here; summary ids are placed just below it, so the two
     * ranges never overlap.
     */
    static final int NOTE_BASE = 7100;

    /**
     * At most this many new mails get one notification each; more than this switches post to a
     * single summary.
     */
    static final int SUMMARY_MAX = 3;
    /**
     * Upper bound on the sender/subject lines shown inside a summary notification.
     */
    static final int LINES_MAX = 5;

    /**
     * Lowercasing with Locale.ROOT makes the preference keys independent of address case and
     * device language, so differently cased spellings of one address share one state.
     */
    private static String key(Data.Account a) { return a.email.toLowerCase(Locale.ROOT); }

    /** Kopien aller Konten mit Passwort. Schlaegt das Lesen fehl, bleibt es bei den bisher gesammelten. */
    static List<Data.Account> withLogin(Data d) {
        // The copies carry only email, name and password, so the background thread works on its
        // own objects rather than the live accounts.
        List<Data.Account> out = new ArrayList<>();
        try {
            // A snapshot of the list is walked instead of d.accounts itself.
            for (Data.Account a : new ArrayList<>(d.accounts)) {
                if (a.password.isEmpty()) continue;
                Data.Account b = new Data.Account();
                b.email = a.email; b.name = a.name;
                b.password = a.password;
                out.add(b);
            }
        } catch (RuntimeException ex) { /* Lesen fehlgeschlagen */ }
        return out;
    }

    /**
     * Prueft jedes Konto auf neue Mails und merkt sich hoechste UID und
     * UIDVALIDITY. Liefert die Meldungen sowie die Zahl der geprueften,
     * neu eingerichteten und fehlgeschlagenen Konten.
     *
     * baseline -> nur Konten ohne gespeicherte UID pruefen, nichts melden.
     */
    static Result check(SharedPreferences sp, List<Data.Account> accs, boolean baseline) {
        Result res = new Result();
        for (Data.Account a : accs) {
            // -1 means no UID stored yet, i.e. the account has no baseline; 0 is the validity
            // passed when none was stored.
            long have = sp.getLong("u:" + key(a), -1);
            long val = sp.getLong("v:" + key(a), 0);
            if (baseline && have >= 0) continue;        // Konto hat schon eine Ausgangslage
            // Counted before the network call, so checked also includes accounts that then fail.
            res.checked++;
            try {
                // Stored validity and UID go in; the returned Check tells whether this run only
                // set a baseline, and gives the highest UID, the current validity and the new
                // messages.
                Mail.Check ch = Mail.checkNew(a, val, have);
                // State is written only after checkNew returned, so a Mail.Fail leaves the
                // previous values untouched. On a baseline at least 0 is stored, so later baseline
                // runs skip the account even if maxUid is -1. Otherwise the stored UID never
                // drops: have 120 and maxUid 118 stores 120.
                sp.edit().putLong("u:" + key(a), Math.max(ch.maxUid, ch.baseline ? 0 : have))
                        .putLong("v:" + key(a), ch.validity).apply();
                if (ch.baseline) {
                    res.baselined++;
                    continue;
                }
                // In baseline mode new mails are not reported, and their UIDs were already stored
                // above, so they are not reported later either.
                if (!ch.fresh.isEmpty() && !baseline) {
                    Notice n = new Notice();
                    n.acct = a; n.fresh = ch.fresh; n.more = ch.more;
                    res.notices.add(n);
                }
            } catch (Mail.Fail ex) {
                // The failing account is counted and the loop goes on with the next one.
                res.failed++;
            }
        }
        return res;
    }

    /**
     * Display name first, then the bare address, then a localized placeholder when both are empty.
     */
    static String senderOf(Context ctx, Mail.Msg m) {
        return !m.from.isEmpty() ? m.from
                : (!m.fromAddr.isEmpty() ? m.fromAddr : ctx.getString(R.string.mail_nobody));
    }

    static String subjectOf(Context ctx, Mail.Msg m) {
        return !m.subject.isEmpty() ? m.subject : ctx.getString(R.string.mail_nosubject);
    }

    static void createChannel(Context ctx) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // Returns early when the channel already exists, so post can call this before every
        // notification.
        if (nm == null || nm.getNotificationChannel(CH_MAIL) != null) return;
        NotificationChannel ch = new NotificationChannel(CH_MAIL,
                ctx.getString(R.string.chan_mail), NotificationManager.IMPORTANCE_DEFAULT);
        ch.setDescription(ctx.getString(R.string.chan_mail_desc));
        // The lock screen gets only the redacted form of notifications on this channel.
        ch.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        nm.createNotificationChannel(ch);
    }

    static int idOf(Data.Account a, long uid) {
        // The hash remainder lies in -99999..99999, so its absolute value keeps ids in
        // 7100..107099, all at or above NOTE_BASE.
        return NOTE_BASE + Math.abs((key(a) + "|" + uid).hashCode() % 100000);
    }

    private static PendingIntent open(Context ctx, int req, String account) {
        // MainActivity.handleIntent reads "tab" and "account" to open the mail tab on this
        // account; SINGLE_TOP delivers the intent to an existing instance through onNewIntent.
        Intent i = new Intent(ctx, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("tab", 0).putExtra("account", account);
        // The notification id is the request code, so each notification gets its own
        // PendingIntent; FLAG_UPDATE_CURRENT refreshes the extras of a matching one.
        return PendingIntent.getActivity(ctx, req, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Wenige Mails: je Mail eine Meldung. Viele (oder mehr als geholt): eine Sammelmeldung. */
    static void post(Context ctx, Notice n) {
        createChannel(ctx);
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        try {
            // Public version shown in place of the full notification on a locked screen: icon and
            // generic title only, without sender or subject.
            Notification.Builder pub = new Notification.Builder(ctx, CH_MAIL)
                    .setSmallIcon(R.drawable.ic_bell)
                    .setContentTitle(ctx.getString(R.string.mail_new_title));
            // Example: 3 fresh mails with more false give three notifications; 4 fresh mails, or
            // any count with more set, give one summary.
            if (n.fresh.size() <= SUMMARY_MAX && !n.more) {
                // je Mail eigene Meldung
                for (Mail.Msg m : n.fresh) {
                    int id = idOf(n.acct, m.uid);
                    Notification note = new Notification.Builder(ctx, CH_MAIL)
                            .setSmallIcon(R.drawable.ic_bell)
                            .setContentTitle(senderOf(ctx, m))
                            .setContentText(subjectOf(ctx, m))
                            .setSubText(n.acct.email)
                            .setCategory(Notification.CATEGORY_EMAIL)
                            .setVisibility(Notification.VISIBILITY_PRIVATE)
                            .setPublicVersion(pub.build())
                            .setAutoCancel(true).setShowWhen(true)
                            .setWhen(m.time == 0 ? System.currentTimeMillis() : m.time)
                            .setContentIntent(open(ctx, id, n.acct.email))
                            .build();
                    nm.notify(id, note);
                }
            } else {
                // eine Sammelmeldung je Konto
                int id = NOTE_BASE - 1 - Math.abs(key(n.acct).hashCode() % 90);
                Notification.InboxStyle st = new Notification.InboxStyle();
                // Only the first LINES_MAX mails get a line: 8 mails show 5 lines while the title
                // still counts 8.
                for (int i = 0; i < n.fresh.size() && i < LINES_MAX; i++)
                    st.addLine(senderOf(ctx, n.fresh.get(i)) + ": "
                            + subjectOf(ctx, n.fresh.get(i)));
                // more means there were more new mails than fresh holds, so a different wording is
                // used for the count.
                String title = n.more
                        ? ctx.getString(R.string.mail_new_many, n.fresh.size())
                        : ctx.getString(R.string.mail_new_count, n.fresh.size());
                Notification note = new Notification.Builder(ctx, CH_MAIL)
                        .setSmallIcon(R.drawable.ic_bell)
                        .setContentTitle(title)
                        .setContentText(n.acct.email)
                        .setStyle(st)
                        .setCategory(Notification.CATEGORY_EMAIL)
                        .setVisibility(Notification.VISIBILITY_PRIVATE)
                        .setPublicVersion(pub.build())
                        .setAutoCancel(true)
                        .setContentIntent(open(ctx, id, n.acct.email))
                        .build();
                nm.notify(id, note);
            }
        } catch (SecurityException ex) { /* keine Berechtigung: still aufgeben */ }
    }

    /**
     * Stellt den periodischen Auftrag passend zur Einstellung. Ohne Schalter
     * oder ohne Konto mit Passwort wird er gestrichen.
     */
    static void schedule(Context ctx) {
        JobScheduler js = ctx.getSystemService(JobScheduler.class);
        if (js == null) return;
        Data d = Store.data(ctx);
        if (!d.notifyOn || withLogin(d).isEmpty()) {
            js.cancel(JOB_ID);
            return;
        }
        // Minutes from Data.normalMinutes times 60000, e.g. 15 gives 900000 ms.
        long ms = Data.normalMinutes(d.notifyMinutes) * 60000L;
        // schon ein passender Auftrag da? Dann stehen lassen
        JobInfo pending = js.getPendingJob(JOB_ID);
        // JobScheduler.schedule replaces a pending job with the same id, so a matching job is left
        // alone to keep its running period.
        if (pending != null && pending.isPeriodic()
                && pending.getIntervalMillis() == ms) return;
        // Runs only with some network and battery not low; setPersisted keeps the job across
        // reboots.
        js.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(ctx, MailWatch.class))
                .setPeriodic(ms)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setRequiresBatteryNotLow(true)
                .setPersisted(true)
                .build());
    }

    /**
     * Stellt den Auftrag und legt fuer Konten ohne gespeicherte UID still die
     * Ausgangslage fest.
     */
    static void start(Context ctx) {
        // Only the application context is captured by the background task, never the activity.
        Context app = ctx.getApplicationContext();
        schedule(app);
        Data d = Store.data(app);
        // When notifications are off schedule has already cancelled the job, and no baseline is
        // taken.
        if (!d.notifyOn) return;
        List<Data.Account> accs = withLogin(d);
        if (accs.isEmpty()) return;
        // Silent baseline: accounts without a stored UID get their current state saved, so mail
        // already present is not reported as new later; the Result is discarded.
        Lib.WATCH.execute(() -> check(app.getSharedPreferences(PREFS, MODE_PRIVATE), accs, true));
    }

    interface Done { void done(Result r); }

    /** Jetzt pruefen und neue Mails melden; das Ergebnis kommt auf dem Hauptfaden zurueck. */
    static void lookNow(Context ctx, Done done) {
        Context app = ctx.getApplicationContext();
        // Unlike start and onStartJob, notifyOn is not checked here, so a manual check runs
        // whenever accounts with passwords exist.
        List<Data.Account> accs = withLogin(Store.data(app));
        Lib.WATCH.execute(() -> {
            Result r = check(app.getSharedPreferences(PREFS, MODE_PRIVATE), accs, false);
            for (Notice n : r.notices) post(app, n);
            // done runs on the main thread, so it may touch views; it receives the counts and
            // notices of this run.
            Lib.MAIN.post(() -> done.done(r));
        });
    }

    /** Periodischer Lauf: pruefen und neue Mails melden. */
    @Override
    public boolean onStartJob(JobParameters p) {
        Context app = getApplicationContext();
        Data d = Store.data(app);
        // Returning false tells the scheduler no work is pending for this run.
        if (!d.notifyOn) return false;
        List<Data.Account> accs = withLogin(d);
        if (accs.isEmpty()) return false;
        Lib.WATCH.execute(() -> {
            try {
                Result r = check(app.getSharedPreferences(PREFS, MODE_PRIVATE), accs, false);
                for (Notice n : r.notices) post(app, n);
            } finally {
                // In finally, so the job is reported finished even if check or post throws; false
                // asks for no retry of this run.
                jobFinished(p, false);
            }
        });
        return true;       // Arbeit laeuft im Hintergrund weiter
    }

    /**
     * Returning false requests no retry of a stopped run; a task already queued on Lib.WATCH is
     * not cancelled here.
     */
    @Override public boolean onStopJob(JobParameters p) { return false; }

    /**
     * One account's new mails for post; more is set when that account had more new mails than
     * fresh holds.
     */
    static final class Notice {
        Data.Account acct;
        List<Mail.Msg> fresh = new ArrayList<>();
        boolean more;
    }

    /**
     * Outcome of check: notices plus counters for checked, baselined and failed accounts; total
     * sums the mails over all notices.
     */
    static final class Result {
        final List<Notice> notices = new ArrayList<>();
        int checked, baselined, failed;
        int total() { int n = 0; for (Notice x : notices) n += x.fresh.size(); return n; }
    }
}
