package app.torteria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.time.LocalDateTime;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** Recurrence and the choice of the next reminder. */
public class CalendarRulesTest {
    private static final String FEB = "2026-02-01";

    private static Data.Event ev(String title, String start, boolean allDay, String rr, int... remind) throws Exception {
        Data.Event e = new Data.Event();
        e.title = title;
        e.start = start;
        e.allDay = allDay;
        e.rr = new JSONObject(rr);
        for (int m : remind) e.reminders.add(m);
        return e;
    }

    private static String days(String start, String rr, String from, String to) throws Exception {
        List<LocalDateTime> l = Recur.between(ev("x", start, false, rr), Recur.parse(from), Recur.parse(to), 500);
        StringBuilder s = new StringBuilder();
        for (LocalDateTime t : l) s.append(t.toLocalDate().getDayOfMonth()).append(' ');
        return s.toString().trim();
    }

    @Test public void everyFrequencyWithItsInterval() throws Exception {
        String jan = "2026-01-01", feb = FEB;
        assertEquals("1", days("2026-01-01T09:00", "{}", jan, feb));
        assertEquals("12 15 18", days("2025-12-01T09:00", "{freq:'DAILY',interval:3}", "2026-01-11", "2026-01-20"));
        assertEquals("5 19", days("2026-01-05T09:00", "{freq:'WEEKLY',interval:2}", jan, feb));
        assertEquals("5 12 19 26", days("2016-01-04T09:00", "{freq:'WEEKLY'}", jan, feb));
        // Weekly on chosen days; days before the start are left out.
        assertEquals("7 9 14 16 21 23 28 30", days("2026-01-07T18:00", "{freq:'WEEKLY',byday:['FR','WE']}", jan, feb));
        // Monthly from the 31st lands on each month's last day, never drifting.
        assertEquals("28", days("2026-01-31T09:00", "{freq:'MONTHLY'}", feb, "2026-03-01"));
        assertEquals("31", days("2026-01-31T09:00", "{freq:'MONTHLY',interval:2}", "2026-03-01", "2026-04-01"));
        assertEquals("1", days("2024-02-01T09:00", "{freq:'YEARLY',interval:2}", feb, "2026-03-01"));
        assertEquals("", days("2025-02-01T09:00", "{freq:'YEARLY',interval:2}", feb, "2026-03-01"));
    }

    @Test public void countAndUntilEndASeries() throws Exception {
        // The count runs from the series start, whatever the window.
        assertEquals("3", days("2026-01-01T09:00", "{freq:'DAILY',count:3}", "2026-01-03", FEB));
        assertEquals("", days("2026-01-01T09:00", "{freq:'DAILY',count:3}", "2026-01-04", FEB));
        assertEquals("7 9", days("2026-01-07T18:00", "{freq:'WEEKLY',byday:['WE','FR'],count:2}", "2026-01-01", FEB));
        // A date-only until covers that whole day.
        assertEquals("30 31", days("2026-01-30T23:00", "{freq:'DAILY',until:'2026-01-31'}", "2026-01-01", FEB));
        assertEquals("30", days("2026-01-30T23:00", "{freq:'DAILY',until:'2026-01-31T22:00'}", "2026-01-01", FEB));
    }

    @Test public void nextReminderIsStrictlyAfterAndMergesTheSameMinute() throws Exception {
        Data d = new Data();
        d.events.add(ev("Party", "2026-03-10", true, "{}", 60));
        d.events.add(ev("Call", "2026-03-10T08:30", false, "{}", 30));
        d.events.add(ev("Late", "2026-03-10T12:00", false, "{}", 10, 10));
        // An all-day event counts from 09:00, so its hour-before reminder is at 08:00 with the call's.
        Alarms.Next n = Alarms.next(d, LocalDateTime.parse("2026-03-10T07:00"));
        assertEquals(LocalDateTime.parse("2026-03-10T08:00"), n.at);
        assertEquals("[Party, 08:30  Call]", n.lines.toString());
        // Strictly after: from the fired minute the next one is the late event, listed once.
        n = Alarms.next(d, LocalDateTime.parse("2026-03-10T08:00"));
        assertEquals(LocalDateTime.parse("2026-03-10T11:50"), n.at);
        assertEquals("[12:00  Late]", n.lines.toString());
        assertNull(Alarms.next(d, LocalDateTime.parse("2026-03-10T11:50")));
    }
}
