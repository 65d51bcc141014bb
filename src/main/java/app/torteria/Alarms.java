/*
 * Works out the next reminder moment from the stored events, arms a single exact alarm for it, and
 * handles the alarm when it fires. next() scans every event's occurrences and keeps the earliest
 * reminder minute, together with every event that shares that minute. reschedule/rescheduleAfter
 * arm that moment, and onFire rings whatever is due and then chains the next alarm from the fire
 * minute. A loud ring stores its title and text in a private preferences file that
 * ringNotification, ringing and snooze read back, and stopRinging clears it. Registered listeners
 * hear of every change to that state.
 */
package app.torteria;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/** Event reminders: finding the next one, arming the exact alarm for it,
    and ringing or posting the notification when it fires. */
final class Alarms {
    private Alarms() {}

    /**
     * Notification channel ids: a loud channel with alarm sound, a silent one for the foreground
     * ring, and a quiet reminder channel.
     */
    static final String CH_ALARM = "cal_alarm_v1";
    static final String CH_RING = "cal_ring_v1";
    static final String CH_NOTE = "cal_note_v1";
    /**
     * Intent actions that AlarmReceiver is sent for firing, snooze request, snooze expiry and
     * dismissal.
     */
    static final String ACT_FIRE = "app.torteria.FIRE";
    static final String ACT_SNOOZE = "app.torteria.SNOOZE";
    static final String ACT_SNOOZED = "app.torteria.SNOOZED";
    static final String ACT_DISMISS = "app.torteria.DISMISS";
    /**
     * Fixed id, so a newly posted reminder replaces the previous one instead of stacking.
     */
    static final int NOTE_ID = 7001;
    static final int SNOOZE_MIN = 10;
    static final int ALL_DAY_HOUR = 9;

    /**
     * Occurrences are searched this many days past the starting moment, so a reminder further
     * ahead is not found.
     */
    private static final int LOOK_AHEAD_DAYS = 400;
    /**
     * Preferences file that holds the currently ringing "title" and "text"; an empty text means
     * nothing is ringing.
     */
    private static final String PREFS = "ring";

    /** An all-day event's reminders count from 09:00 on its date. */
    private static LocalDateTime anchor(Data.Event e, LocalDateTime occ) {
        return e.allDay ? occ.toLocalDate().atTime(ALL_DAY_HOUR, 0) : occ;
    }

    /** "09:30  Standup - Zoom" - what the notification shows for one
        firing reminder. */
    static String line(Data.Event e, LocalDateTime occ) {
        StringBuilder l = new StringBuilder();
        // All-day events get no time prefix; a timed one becomes e.g. "14:05  Review - Room 2",
        // with title and location trimmed and the " - " part omitted when the location is blank.
        if (!e.allDay)
            l.append(String.format(Locale.ROOT, "%02d:%02d  ",
                    occ.getHour(), occ.getMinute()));
        l.append(e.title.trim());
        if (!e.location.trim().isEmpty()) l.append(" - ").append(e.location.trim());
        return l.toString();
    }

    /** The next firing reminder strictly after the given moment: its
        clock time plus the lines the notification will show. */
    static final class Next {
        /**
         * Reminder minute, seconds and nanos zeroed; lines holds one entry per event occurrence
         * due at that minute, in the order they were found.
         */
        LocalDateTime at;
        final List<String> lines = new ArrayList<>();
    }

    /**
     * Returns null when no event has a reminder strictly after `after` within the look-ahead
     * window. Ties are kept: every occurrence whose reminder lands on the same minute contributes
     * a line.
     */
    static Next next(Data d, LocalDateTime after) {
        LocalDateTime best = null;
        List<LocalDateTime> bestOcc = new ArrayList<>();
        List<Data.Event> bestEv = new ArrayList<>();
        for (Data.Event e : d.events) {
            if (e.reminders.isEmpty()) continue;
            int max = 0;
            for (int m : e.reminders) max = Math.max(max, m);
            // Starting a day early keeps occurrences whose own time is past but whose all-day
            // 09:00 anchor may still be ahead. The end is stretched by the largest offset, because
            // an occurrence 30 minutes past the window end with a 60-minute reminder still reminds
            // inside it.
            for (LocalDateTime occ : Recur.between(e, after.minusDays(1),
                    after.plusDays(LOOK_AHEAD_DAYS).plusMinutes(max), 1000)) {
                LocalDateTime base = anchor(e, occ);
                for (int m : e.reminders) {
                    // Truncating to the minute makes reminders comparable with the
                    // minute-truncated fire time in onFire; an event at 09:30:45 with offset 0
                    // yields 09:30:00.
                    LocalDateTime at = base.minusMinutes(m)
                            .withSecond(0).withNano(0);
                    // Strictly after: a reminder exactly at `after` counts as already handled,
                    // which is what keeps onFire from re-arming the same minute.
                    if (!at.isAfter(after)) continue;
                    // An earlier minute discards everything collected so far, so the lists only
                    // ever hold entries for the current best minute.
                    if (best == null || at.isBefore(best)) {
                        best = at;
                        bestOcc.clear();
                        bestEv.clear();
                    }
                    // Guards against the same occurrence being added twice, as happens when one
                    // event lists the same offset twice.
                    if (at.equals(best) && !contains(bestEv, bestOcc, e, occ)) {
                        bestEv.add(e);
                        bestOcc.add(occ);
                    }
                }
            }
        }
        if (best == null) return null;
        Next n = new Next();
        n.at = best;
        for (int i = 0; i < bestEv.size(); i++)
            n.lines.add(line(bestEv.get(i), bestOcc.get(i)));
        return n;
    }

    /** Whether this event occurrence is already in the collected lists. */
    private static boolean contains(List<Data.Event> ev, List<LocalDateTime> occ,
                                    Data.Event e, LocalDateTime t) {
        // Events are matched by reference, occurrences by time, so two distinct events with equal
        // fields still both appear.
        for (int i = 0; i < ev.size(); i++)
            if (ev.get(i) == e && occ.get(i).equals(t)) return true;
        return false;
    }

    /** Arms the exact alarm for an absolute clock-epoch moment - the
        one scheduler for ring alarms and snoozes. Without the exact-alarm
        permission it falls back to an inexact fire. */
    static void armAt(AlarmManager am, long at, PendingIntent fire,
                      PendingIntent show) {
        try {
            // On API 31+ a missing exact-alarm permission is routed into the catch, so both that
            // case and a SecurityException from the calls below end in the inexact fallback.
            if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms())
                throw new SecurityException("no exact alarm permission");
            // With a show intent the alarm is an alarm clock, which the system displays in the
            // status bar; snoozes pass null and get a plain exact wake-up.
            if (show != null)
                am.setAlarmClock(new AlarmManager.AlarmClockInfo(at, show), fire);
            else
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, fire);
        } catch (SecurityException e) {
            // Inexact but still allowed to wake the device from idle, so the reminder may arrive
            // somewhat late rather than not at all.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, fire);
        }
    }

    /**
     * Below API 31 exact alarms need no runtime grant; a missing AlarmManager counts as not
     * allowed.
     */
    static boolean exactAllowed(Context c) {
        if (Build.VERSION.SDK_INT < 31) return true;
        AlarmManager am = c.getSystemService(AlarmManager.class);
        return am != null && am.canScheduleExactAlarms();
    }

    /**
     * Both conversions use the device's current zone, so a moment stored as epoch millis reads
     * back as the same local wall time unless the zone changes.
     */
    static long millis(LocalDateTime t) {
        return t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    static LocalDateTime time(long millis) {
        return Instant.ofEpochMilli(millis)
                .atZone(ZoneId.systemDefault()).toLocalDateTime();
    }

    private static PendingIntent fireIntent(Context c, long at) {
        Intent i = new Intent(c, AlarmReceiver.class)
                .setAction(ACT_FIRE).putExtra("at", at);
        // Request code 1 with no varying data means every call yields the same PendingIntent
        // identity (extras do not count). Arming therefore replaces the previous alarm, and
        // FLAG_UPDATE_CURRENT refreshes the "at" extra.
        return PendingIntent.getBroadcast(c, 1, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Taps open the app on its second tab. */
    private static PendingIntent openApp(Context c) {
        // SINGLE_TOP lets an already open MainActivity receive the tab extra instead of stacking a
        // second copy.
        Intent i = new Intent(c, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("tab", 1);
        return PendingIntent.getActivity(c, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Arms the next reminder alarm, or disarms. Returns the scheduled
        moment, null when nothing is armed. */
    static LocalDateTime reschedule(Context c) {
        return rescheduleAfter(c, LocalDateTime.now());
    }

    /** As reschedule, but from an explicit moment. */
    static LocalDateTime rescheduleAfter(Context c, LocalDateTime after) {
        // Reminders switched off behaves like no upcoming reminder, so the existing alarm is
        // cancelled.
        AlarmManager am = c.getSystemService(AlarmManager.class);
        Data d = Store.data(c);
        Next n = d.remindOn ? next(d, after) : null;
        // Without an AlarmManager nothing can be armed, but the computed moment is still returned.
        if (am == null) return n == null ? null : n.at;
        if (n == null) {
            // The "at" value is irrelevant here, since cancel matches the PendingIntent by its
            // identity, not its extras.
            am.cancel(fireIntent(c, 0));
            return null;
        }
        long at = millis(n.at);
        // Tapping the status-bar alarm chip opens the app.
        armAt(am, at, fireIntent(c, at), openApp(c));
        return n.at;
    }

    /** The reminder alarm fired: ring the lines due at this minute,
        then rechain from the fire time. */
    static void onFire(Context c, long at) {
        Data d = Store.data(c);
        // Seconds are dropped so the fire time compares equal with reminder minutes even when the
        // alarm is delivered a few seconds late.
        LocalDateTime t = time(at).withSecond(0).withNano(0);
        if (d.remindOn) {
            // Searching from one minute before finds reminders at or after t; a fire at 09:30:12
            // gives t = 09:30, and a 09:30 reminder matches. If the alarm came late or the events
            // changed, n.at differs and nothing rings.
            Next n = next(d, t.minusMinutes(1));
            if (n != null && n.at.equals(t))
                ring(c, c.getString(R.string.note_title),
                        String.join("\n", n.lines), d.remindLoud);
        }
        // Chaining from t rather than from now skips reminders already rung this minute, while one
        // due a moment after a late fire is still armed instead of lost.
        rescheduleAfter(c, t);
    }

    /**
     * Distinct from NOTE_ID so the ongoing ring notification and the heads-up reminder never
     * replace each other.
     */
    static final int RING_ID = 7002;

    /** Rings a loud reminder through the foreground AlarmService, keeping
        the stored text for the notification, the ring screen and snooze.
        Merges into a ring already ringing so two events at the same
        minute share one screen. A quiet reminder is only posted. */
    static void ring(Context c, String title, String text, boolean loud) {
        if (!loud) {
            post(c, title, text, false);
            return;
        }
        SharedPreferences sp = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The text must be stored before the service starts, because ringNotification builds the
        // notification from ringing().
        String old = sp.getString("text", "");
        // Text already in the ring as whole lines is not appended again. Old "09:30  Standup"
        // plus new "09:30  Review" gives two lines; a repeat of "09:30  Standup" gives one.
        String merged = old.isEmpty() ? text
                : (("\n" + old + "\n").contains("\n" + text + "\n") ? old : old + "\n" + text);
        // apply() writes asynchronously, but the in-memory preferences already hold the new
        // values, so the service's read sees them.
        sp.edit().putString("title", title).putString("text", merged).apply();
        try {
            c.getApplicationContext().startForegroundService(
                    new Intent(c, AlarmService.class));
        } catch (RuntimeException e) {
            // The service could not start: fall back to a loud notification.
            sp.edit().clear().apply();
            post(c, title, text, true);
        }
        // Called on both the success and fallback paths, so open screens refresh either way.
        notifyListeners();
    }

    /** (title, stored text) of a ringing alarm, or null. */
    static String[] ringing(Context c) {
        SharedPreferences sp = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String t = sp.getString("text", "");
        // Empty text doubles as the "not ringing" marker; the title defaults to "" if somehow
        // missing.
        return t.isEmpty() ? null
                : new String[]{sp.getString("title", ""), t};
    }

    static void stopRinging(Context c) {
        // Preferences are cleared first so that anything reacting to the service stopping already
        // sees ringing() return null.
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
        c.stopService(new Intent(c, AlarmService.class));
        NotificationManager nm =
                c.getSystemService(NotificationManager.class);
        if (nm != null) {
            nm.cancel(RING_ID);
            nm.cancel(NOTE_ID); // dismiss must clear the heads-up too
        }
        notifyListeners();
    }

    interface Listener { void ringingChanged(); }

    /**
     * Copy-on-write lets notifyListeners iterate while a listener adds or removes itself during
     * the callback.
     */
    private static final List<Listener> LISTENERS =
            new CopyOnWriteArrayList<>();

    static void addListener(Listener l) {
        // Registering the same listener twice is a no-op, so it is called at most once per change.
        if (!LISTENERS.contains(l)) LISTENERS.add(l);
    }

    static void removeListener(Listener l) {
        LISTENERS.remove(l);
    }

    private static void notifyListeners() {
        // Callbacks are posted through Lib.MAIN rather than called directly, so ring and
        // stopRinging never run listener code inline.
        for (Listener l : LISTENERS)
            Lib.MAIN.post(l::ringingChanged);
    }

    /** The ongoing ring notification with a full-screen intent to the
        alarm screen and Snooze/Dismiss actions. */
    static Notification ringNotification(Context c) {
        createChannels(c);
        String[] r = ringing(c);
        // Without stored state (for example the service started after a dismiss) the notification
        // falls back to the default title and empty text.
        String title = r == null ? c.getString(R.string.note_title) : r[0];
        String text = r == null ? "" : r[1];
        Intent sn = new Intent(c, AlarmReceiver.class).setAction(ACT_SNOOZE)
                .putExtra("title", title).putExtra("text", text)
                .putExtra("loud", true);
        // Request codes 2, 3 and 5 differ from post's 70012/70013, so the ring's actions and a
        // heads-up's actions do not overwrite each other's extras.
        PendingIntent snooze = PendingIntent.getBroadcast(c, 2, sn,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent dm = new Intent(c, AlarmReceiver.class).setAction(ACT_DISMISS);
        PendingIntent dismiss = PendingIntent.getBroadcast(c, 3, dm,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent full = new Intent(c, AlarmActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent fullPi = PendingIntent.getActivity(c, 5, full,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Public version for locked screens that hide sensitive content: title only, no event
        // lines.
        Notification.Builder pub = new Notification.Builder(c, CH_RING)
                .setSmallIcon(R.drawable.ic_bell)
                .setContentTitle(title);
        Notification.Builder b = new Notification.Builder(c, CH_RING)
                .setSmallIcon(R.drawable.ic_bell)
                .setContentTitle(title).setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setCategory(Notification.CATEGORY_ALARM)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(pub.build())
                .setOngoing(true)
                .setContentIntent(fullPi)
                .setFullScreenIntent(fullPi, true)
                .addAction(new Notification.Action.Builder(
                        Icon.createWithResource(c, R.drawable.ic_bell),
                        c.getString(R.string.note_snooze, SNOOZE_MIN),
                        snooze).build())
                .addAction(new Notification.Action.Builder(
                        Icon.createWithResource(c, R.drawable.ic_bell),
                        c.getString(R.string.note_dismiss),
                        dismiss).build());
        // On API 31+ this asks the system to show the foreground notification at once instead of
        // deferring it.
        if (Build.VERSION.SDK_INT >= 31)
            b.setForegroundServiceBehavior(
                    Notification.FOREGROUND_SERVICE_IMMEDIATE);
        return b.build();
    }

    static void createChannels(Context c) {
        NotificationManager nm =
                c.getSystemService(NotificationManager.class);
        if (nm == null) return;
        // Only missing channels are created; an existing channel keeps its settings, since the
        // system fixes a channel's sound and vibration once it exists.
        if (nm.getNotificationChannel(CH_ALARM) == null) {
            NotificationChannel ch = new NotificationChannel(CH_ALARM,
                    c.getString(R.string.chan_alarm),
                    NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription(c.getString(R.string.chan_alarm_desc));
            Uri snd = RingtoneManager.getDefaultUri(
                    RingtoneManager.TYPE_ALARM);
            // Falls back to the default notification sound when no default alarm sound is set.
            if (snd == null) snd = RingtoneManager.getDefaultUri(
                    RingtoneManager.TYPE_NOTIFICATION);
            ch.setSound(snd, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            ch.enableVibration(true);
            ch.setVibrationPattern(new long[]{0, 600, 300, 600, 300, 600});
            ch.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            nm.createNotificationChannel(ch);
        }
        // Silent: the ring sound comes from AlarmService, a channel
        // sound would double up.
        if (nm.getNotificationChannel(CH_RING) == null) {
            // Shares the loud channel's user-visible name and description but has no sound or
            // vibration.
            NotificationChannel ch = new NotificationChannel(CH_RING,
                    c.getString(R.string.chan_alarm),
                    NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription(c.getString(R.string.chan_alarm_desc));
            ch.setSound(null, null);
            ch.enableVibration(false);
            ch.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            nm.createNotificationChannel(ch);
        }
        // Quiet reminders: heads-up with the default sound.
        if (nm.getNotificationChannel(CH_NOTE) == null) {
            NotificationChannel ch = new NotificationChannel(CH_NOTE,
                    c.getString(R.string.chan_note),
                    NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription(c.getString(R.string.chan_note_desc));
            ch.enableVibration(true);
            ch.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            nm.createNotificationChannel(ch);
        }
    }

    /** Posts the reminder as a heads-up notification with Snooze and
        Dismiss actions; a tap opens the app. */
    static void post(Context c, String title, String text, boolean loud) {
        createChannels(c);
        NotificationManager nm =
                c.getSystemService(NotificationManager.class);
        if (nm == null) return;
        // Loud reminders use the alarm channel with its alarm-usage sound; quiet ones use the
        // reminder channel.
        String ch = loud ? CH_ALARM : CH_NOTE;
        // Shown on a locked screen that hides sensitive content.
        Notification.Builder pub = new Notification.Builder(c, ch)
                .setSmallIcon(R.drawable.ic_bell)
                .setContentTitle(title);
        Intent sn = new Intent(c, AlarmReceiver.class).setAction(ACT_SNOOZE)
                .putExtra("title", title).putExtra("text", text)
                .putExtra("loud", loud);
        // The snooze carries the same title, text and loudness, so snoozing a quiet reminder
        // brings it back quiet.
        PendingIntent snooze = PendingIntent.getBroadcast(c, 70012, sn,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent dm = new Intent(c, AlarmReceiver.class).setAction(ACT_DISMISS)
                .putExtra("loud", loud);
        PendingIntent dismiss = PendingIntent.getBroadcast(c, 70013, dm,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Auto-cancel removes it on tap, and the timeout removes it after 30 × 60 × 1000 =
        // 1,800,000 ms, i.e. 30 minutes.
        Notification.Builder b = new Notification.Builder(c, ch)
                .setSmallIcon(R.drawable.ic_bell)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setCategory(loud ? Notification.CATEGORY_ALARM
                        : Notification.CATEGORY_REMINDER)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(pub.build())
                .setAutoCancel(true)
                .setTimeoutAfter(30 * 60 * 1000L)
                .setContentIntent(openApp(c))
                .addAction(new Notification.Action.Builder(
                        Icon.createWithResource(c, R.drawable.ic_bell),
                        c.getString(R.string.note_snooze, SNOOZE_MIN), snooze)
                        .build())
                .addAction(new Notification.Action.Builder(
                        Icon.createWithResource(c, R.drawable.ic_bell),
                        c.getString(R.string.note_dismiss), dismiss)
                        .build());
        Notification n = b.build();
        // FLAG_INSISTENT repeats the sound until the notification is handled, making a loud
        // heads-up keep sounding like an alarm.
        if (loud)
            n.flags |= Notification.FLAG_INSISTENT;
        try {
            nm.notify(NOTE_ID, n);
        } catch (SecurityException e) {
            // POST_NOTIFICATIONS denied: nothing to show, fine.
        }
    }

    /** Stops the ring and rings the same text again after SNOOZE_MIN
        minutes. */
    static void snooze(Context c, String title, String text, boolean loud) {
        // Clears any ring and heads-up before scheduling, so the snoozed text is not still shown
        // during the wait.
        stopRinging(c);
        AlarmManager am = c.getSystemService(AlarmManager.class);
        if (am == null) return;
        Intent i = new Intent(c, AlarmReceiver.class).setAction(ACT_SNOOZED)
                .putExtra("title", title).putExtra("text", text)
                .putExtra("loud", loud);
        // Fixed request code 70014: snoozing again replaces the pending snooze and its text rather
        // than adding a second one.
        PendingIntent pi = PendingIntent.getBroadcast(c, 70014, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // 10 × 60,000 = 600,000 ms from now. With no show intent this is a plain exact alarm, with
        // no status-bar alarm chip.
        armAt(am, System.currentTimeMillis() + SNOOZE_MIN * 60_000L,
                pi, null);
    }

    static void snoozed(Context c, String title, String text, boolean loud) {
        // Goes through ring again, so a snooze that expires while another reminder is ringing
        // merges into that ring.
        ring(c, title, text, loud);
    }

    static void dismiss(Context c) {
        // Also cancels the heads-up reminder, since stopRinging clears both notification ids.
        stopRinging(c);
    }

    /** A test reminder through the real ring path. */
    static void test(Context c, boolean loud) {
        // Uses the same ring path as a real reminder, so a loud test exercises the service and its
        // fallback.
        ring(c, c.getString(R.string.note_title),
                c.getString(R.string.note_test), loud);
    }
}
