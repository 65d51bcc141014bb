/*
 * Drives the calendar tab and event page of a freshly started MainActivity and checks both what is
 * shown and what is stored in a.d. Helpers add events straight to the activity's data, reach a
 * day's grid cell through its number, and look up armed alarms in the shadow AlarmManager by
 * intent action. Because nothing fires alarms here, tests hand them to AlarmReceiver themselves.
 * The tests cover the month grid with its dots and agenda, and creating, editing and deleting
 * events through the pickers. They also cover repeating events and the reminder chain: boot, ring,
 * snooze, stop, quiet notices and switching reminders off. One test changes the default locale, so
 * it is restored after each test.
 */
package app.torteria;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.time.format.TextStyle;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** The month view, the event page and reminders, from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
    private MainActivity a;
    /**
     * Captured when the test instance is built, so down() can undo the switch to Locale.UK;
     * otherwise later tests would get Monday-first weeks.
     */
    private final Locale locale = Locale.getDefault();

    @Before public void up() { a = Drive.start(); }

    @After public void down() { Locale.setDefault(locale); }

    /**
     * Appends an event with location "Main St" that ends the given number of minutes after its
     * start, using the ISO strings from Recur.iso. This helper makes no save call, so the reminder
     * test saves explicitly before its boot step.
     */
    private Data.Event event(String title, LocalDateTime start, int minutes, String rr, int... remind) throws Exception {
        Data.Event e = new Data.Event();
        e.id = Data.newId();
        e.title = title;
        e.location = "Main St";
        e.start = Recur.iso(start);
        e.end = Recur.iso(start.plusMinutes(minutes));
        e.rr = new JSONObject(rr);
        for (int m : remind) e.reminders.add(m);
        a.d.events.add(e);
        return e;
    }

    /** The grid cell showing this day of the shown month. */
    private ViewGroup cell(int day) {
        // The first visible text equal to the number is taken. Its parent is treated as the cell,
        // whose child at index 1 the tests read as the dot row.
        TextView all = Drive.find(Drive.top(a), String.valueOf(day));
        return (ViewGroup) all.getParent();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(a.getSystemService(AlarmManager.class));
    }

    /** The armed alarm with this action, else null. */
    private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm s : alarms().getScheduledAlarms())
            if (action.equals(shadowOf(s.operation).getSavedIntent().getAction())) return s;
        return null;
    }

    /** The system delivers an armed alarm to its receiver. */
    private void fire(ShadowAlarmManager.ScheduledAlarm s) {
        // Called with the application context, as a system delivery would be. The idle afterwards
        // runs any work the receiver posted.
        new AlarmReceiver().onReceive(RuntimeEnvironment.getApplication(), shadowOf(s.operation).getSavedIntent());
        Drive.idle();
    }

    @Test public void monthViewShowsGridDotsAndAgenda() throws Exception {
        YearMonth now = YearMonth.now();
        // Four one-hour meetings on the 15th, starting at 10:00, 11:00, 12:00 and 13:00.
        for (int i = 0; i < 4; i++) event("Meeting " + i, now.atDay(15).atTime(10 + i, 0), 60, "{}");
        a.showTab(1);
        String title = now.getMonth().getDisplayName(TextStyle.FULL_STANDALONE, Locale.getDefault()) + " " + now.getYear();
        String shown = Drive.screen(a);
        // In the default test locale the weekday row follows the month title starting with Sun.
        assertTrue(shown.contains(title + "\nSun\nMon"));
        // Four events on the 15th yield a dot row of three children, so the row is expected to
        // stop at three.
        assertEquals(3, ((ViewGroup) cell(15).getChildAt(1)).getChildCount());
        // Today is marked in the accent colour, and no other day is.
        int marked = 0;
        // Counts digit-only texts drawn in Ui.ACCENT; the only one must be today's day number.
        for (TextView t : Drive.textViews(Drive.top(a)))
            if (t.getCurrentTextColor() == Ui.ACCENT && t.getText().toString().matches("\\d+")) {
                assertEquals(String.valueOf(LocalDate.now().getDayOfMonth()), t.getText().toString());
                marked++;
            }
        assertEquals(1, marked);

        Drive.tap(a, "15");
        // The agenda for the 15th lists the first meeting as title, then "start – end · location".
        assertTrue(Drive.shows(a, "Meeting 0\n10:00 – 11:00 · Main St"));
        Drive.tap(a, "16");
        assertTrue(Drive.shows(a, a.getString(R.string.cal_nothing)));
        // One month back the title is gone. Two steps forward reach next month, whose title is
        // tapped by prefix, since it also holds the year; that must bring the current month back.
        Drive.tap(a, "‹");
        assertFalse(Drive.shows(a, title));
        Drive.tap(a, "›");
        Drive.tap(a, "›");
        Drive.tap(a, now.plusMonths(1).getMonth().getDisplayName(TextStyle.FULL_STANDALONE, Locale.getDefault()));
        assertTrue(Drive.shows(a, title));

        // The week starts on the locale's first day.
        Locale.setDefault(Locale.UK);
        // Rebuilds the tab so the grid picks up the new default locale.
        a.showTab(1);
        assertTrue(Drive.screen(a).contains(title + "\nMon\nTue"));
    }

    @Test public void newEventWithTimesRepeatReminderAndColour() throws Exception {
        a.showTab(1);
        Drive.tap(a, "＋");
        // Saving without a title only shows a toast.
        Drive.tap(a, a.getString(R.string.save));
        assertEquals(a.getString(R.string.cal_need_title), Drive.toast());
        Drive.field(a, a.getString(R.string.cal_title)).setText("Yoga");
        Drive.field(a, a.getString(R.string.cal_place)).setText("Gym");
        Drive.field(a, a.getString(R.string.cal_notes)).setText("Bring a mat");
        // The date picker, then the start time; the end moves along.
        LocalDate day = LocalDate.now().plusDays(3);
        // The From row's date starts as today, found as the first text after the From label in
        // medium localized form. The picker is then the latest dialog.
        Drive.tapAfter(a, a.getString(R.string.cal_from),
                DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).format(LocalDate.now()));
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        date.getButton(BUTTON_POSITIVE).performClick();
        Drive.idle();
        // A new event's start time is expected as the next whole hour, capped at 23; at 23:40, for
        // example, the text looked for is "23:00".
        Drive.tapAfter(a, a.getString(R.string.cal_from), String.format("%02d:00", Math.min(23, LocalDateTime.now().getHour() + 1)));
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 30);
        time.getButton(BUTTON_POSITIVE).performClick();
        Drive.idle();
        // Setting the start to 09:30 moves the end to 10:30, keeping the one-hour length.
        assertTrue(Drive.shows(a, "09:30"));
        assertTrue(Drive.shows(a, "10:30"));

        Drive.tap(a, a.getString(R.string.cal_weekly));
        // Each choice is found after its row label: the W and F day toggles, "+" after the
        // interval label, the 15-minute reminder, and the first colour swatch, which has empty
        // text.
        Drive.tapAfter(a, a.getString(R.string.cal_on_days), "W");
        Drive.tapAfter(a, a.getString(R.string.cal_on_days), "F");
        Drive.tapAfter(a, a.getString(R.string.cal_every), "+");
        Drive.tapAfter(a, a.getString(R.string.cal_remind), EventScreen.remindLabel(a, 15));
        Drive.tapAfter(a, a.getString(R.string.cal_color), "");
        Drive.tap(a, a.getString(R.string.save));

        Data.Event e = a.d.events.get(0);
        assertEquals("Yoga", e.title);
        assertEquals("Gym", e.location);
        assertEquals("Bring a mat", e.description);
        assertEquals(day + "T09:30:00", e.start);
        assertEquals(day + "T10:30:00", e.end);
        // The stored rule lists WE before FR although F was tapped last, and "+" has raised the
        // interval from 1 to 2.
        assertEquals("{\"freq\":\"WEEKLY\",\"interval\":2,\"byday\":[\"WE\",\"FR\"]}", e.rr.toString());
        assertEquals("[15]", e.reminders.toString());
        // The first swatch after the colour label stores #51CF66.
        assertEquals("#51CF66", e.color);
        // Saving an event that has a reminder arms the ACT_FIRE alarm.
        assertNotNull(alarm(Alarms.ACT_FIRE));
        // Kept across a restart.
        a = Drive.start();
        assertEquals("Yoga", a.d.events.get(0).title);
    }

    /** Sets the time of the From or To row through its picker. */
    private void time(int row, int hour) {
        // find may match by prefix, so the label's full shown text is read first and then searched
        // for exactly. The first HH:MM text after it is that row's time.
        String shown = Drive.find(Drive.top(a), a.getString(row)).getText().toString();
        List<TextView> all = Drive.textViews(Drive.top(a));
        int i = 0;
        while (!all.get(i).getText().toString().equals(shown)) i++;
        while (!all.get(i).getText().toString().matches("\\d\\d:\\d\\d")) i++;
        all.get(i).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, 0);
        picker.getButton(BUTTON_POSITIVE).performClick();
        Drive.idle();
    }

    @Test public void savingKeepsAllDayEndsAndEmptiesAnEndAtTheStart() {
        a.showTab(1);
        Drive.tap(a, "＋");
        Drive.field(a, a.getString(R.string.cal_title)).setText("Quick");
        time(R.string.cal_from, 10);
        time(R.string.cal_to, 10);
        Drive.tap(a, a.getString(R.string.save));
        // From and To both at 10:00 give a zero-length event, which is stored with an empty end.
        assertEquals("", a.d.events.get(0).end);

        Drive.tap(a, "＋");
        Drive.field(a, a.getString(R.string.cal_title)).setText("Trip");
        time(R.string.cal_from, 10);
        Drive.tap(a, a.getString(R.string.cal_all_day));
        Drive.tap(a, a.getString(R.string.save));
        // Switching to all day stores both start and end as today at midnight, discarding the
        // 10:00 start.
        assertEquals(LocalDate.now() + "T00:00:00", a.d.events.get(1).start);
        assertEquals(LocalDate.now() + "T00:00:00", a.d.events.get(1).end);
    }

    @Test public void editAllDayKeepsASyncedEndAndDeletes() throws Exception {
        LocalDate today = LocalDate.now();
        // A daily series of three, starting 08:00 today, with a reminder 60 minutes before.
        event("Course", today.atTime(8, 0), 30, "{freq:'DAILY',count:3}", 60);
        a.showTab(1);
        Drive.tap(a, "Course");
        // Opening this counted series shows the cal_ends_kept notice.
        assertTrue(Drive.shows(a, a.getString(R.string.cal_ends_kept)));
        Drive.tap(a, a.getString(R.string.cal_all_day));
        Drive.tap(a, a.getString(R.string.save));
        Data.Event e = a.d.events.get(0);
        assertTrue(e.allDay);
        assertEquals(today + "T00:00:00", e.start);
        assertEquals(3, e.rr.getInt("count"));
        // An all-day event's agenda line has no times, leaving " · Main St" under the title.
        assertTrue(Drive.shows(a, "Course\n · Main St"));

        Drive.tap(a, "Course");
        Drive.tap(a, a.getString(R.string.delete));
        Drive.press(BUTTON_POSITIVE);
        assertTrue(a.d.events.isEmpty());
        assertTrue(Drive.shows(a, a.getString(R.string.cal_nothing)));
        // Deleting the only event with a reminder leaves no ACT_FIRE alarm armed.
        assertNull(alarm(Alarms.ACT_FIRE));
    }

    @Test public void repeatingEventsShowOnEveryOccurrence() throws Exception {
        YearMonth now = YearMonth.now();
        // Run repeats every second day from the 1st, so it falls on odd days: 13 gets one dot, and
        // 14's cell holds only its number.
        event("Run", now.atDay(1).atTime(7, 0), 30, "{freq:'DAILY',interval:2}");
        // Rent began two months back on the 5th, and monthly repetition brings it to this month's
        // 5th, which is also a Run day.
        event("Rent", now.minusMonths(2).atDay(5).atTime(9, 0), 10, "{freq:'MONTHLY'}");
        a.showTab(1);
        assertEquals(1, ((ViewGroup) cell(13).getChildAt(1)).getChildCount());
        assertEquals(1, cell(14).getChildCount());
        Drive.tap(a, "5");
        assertTrue(Drive.shows(a, "Rent\n09:00 – 09:10 · Main St"));
        assertTrue(Drive.shows(a, "Run\n07:00 – 07:30"));
    }

    @Test public void remindersRingSnoozeStopAndRearm() throws Exception {
        LocalDateTime at = LocalDate.now().plusDays(1).atTime(10, 0);
        // Tomorrow at 10:00, daily, with a reminder 30 minutes before, so the first alarm is due
        // at 09:30.
        event("Dentist", at, 60, "{freq:'DAILY'}", 30);
        // Saved first so the data is on file before the boot receiver runs with only a context.
        Store.save(a);
        // After a restart of the phone the reminder is armed again.
        new BootReceiver().onReceive(a, new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAlarmManager.ScheduledAlarm armed = alarm(Alarms.ACT_FIRE);
        assertEquals(Alarms.millis(at.minusMinutes(30)), armed.triggerAtTime);

        // Loud: the foreground service rings and shows the alarm screen.
        fire(armed);
        Context app = RuntimeEnvironment.getApplication();
        // Firing in loud mode starts AlarmService. Robolectric only records that start, so the
        // service is built from the recorded intent and given a start command by hand.
        Intent svc = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AlarmService.class.getName(), svc.getComponent().getClassName());
        AlarmService service = Robolectric.buildService(AlarmService.class, svc).create().startCommand(0, 1).get();
        Notification ring = shadowOf(service).getLastForegroundNotification();
        assertEquals("10:00  Dentist - Main St", ring.extras.getString(Notification.EXTRA_TEXT));
        ActivityController<AlarmActivity> screen = Robolectric.buildActivity(AlarmActivity.class,
                shadowOf(ring.fullScreenIntent).getSavedIntent()).setup();
        String shown = String.join("\n", Drive.texts(screen.get().getWindow().getDecorView()));
        assertTrue(shown.contains(a.getString(R.string.note_title) + "\n10:00  Dentist - Main St"));
        // The next day's reminder is armed after the fire.
        assertEquals(Alarms.millis(at.plusDays(1).minusMinutes(30)), alarm(Alarms.ACT_FIRE).triggerAtTime);

        // Snoozing for 10 minutes closes the screen, stops the ringing and arms an ACT_SNOOZED
        // alarm. That alarm is due 600000 ms from now, within a 5-second margin.
        Drive.find(screen.get().getWindow().getDecorView(), a.getString(R.string.note_snooze, 10)).performClick();
        Drive.idle();
        assertTrue(screen.get().isFinishing());
        assertNull(Alarms.ringing(app));
        ShadowAlarmManager.ScheduledAlarm snooze = alarm(Alarms.ACT_SNOOZED);
        assertTrue(Math.abs(snooze.triggerAtTime - System.currentTimeMillis() - 600000) < 5000);
        fire(snooze);
        // Firing the snooze rings again; the ringing state holds the event line at index 1.
        assertEquals("10:00  Dentist - Main St", Alarms.ringing(app)[1]);
        // Built without an intent, the alarm screen still offers Stop for the current ring.
        screen = Robolectric.buildActivity(AlarmActivity.class).setup();
        Drive.find(screen.get().getWindow().getDecorView(), a.getString(R.string.alarm_stop)).performClick();
        Drive.idle();
        assertNull(Alarms.ringing(app));
        assertTrue(screen.get().isFinishing());

        // Quiet: a notice with Snooze and Dismiss, chosen and tried in Settings.
        a.showTab(4);
        // Tab 4 holds the reminder settings; choosing quiet clears remindLoud.
        Drive.tap(a, a.getString(R.string.remind_quiet));
        assertFalse(a.d.remindLoud);
        Drive.tap(a, a.getString(R.string.remind_test_quiet));
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        Notification note = shadowOf(nm).getNotification(Alarms.NOTE_ID);
        assertEquals(a.getString(R.string.note_test), note.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(a.getString(R.string.note_dismiss), note.actions[1].title.toString());
        // The second action of the test notice is Dismiss. Delivering its intent to the receiver
        // removes the notice under Alarms.NOTE_ID.
        new AlarmReceiver().onReceive(app, shadowOf(note.actions[1].actionIntent).getSavedIntent());
        assertNull(shadowOf(nm).getNotification(Alarms.NOTE_ID));

        // Reminders off disarms.
        Drive.tapAfter(a, a.getString(R.string.set_remind_on), a.getString(R.string.off));
        // With reminders off, no ACT_FIRE alarm stays armed even though the daily event remains.
        assertNull(alarm(Alarms.ACT_FIRE));
    }
}
