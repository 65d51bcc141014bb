package app.torteria;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Recurrence expansion + RRULE helpers for Torteria calendar events. An event
 * stores its first ISO-8601 local start ("yyyy-MM-ddTHH:mm:ss",
 * "yyyy-MM-ddTHH:mm" or "yyyy-MM-dd") plus an optional rrule JSON
 * {"freq":"DAILY|WEEKLY|MONTHLY|YEARLY","interval":N,"count":N,"until":"...",
 * "byday":["MO","WE"]}. Occurrence lists are bounded so a never-ending rule
 * cannot run away.
 */
final class Recur {
    static final String[] DAY_CODES = {"MO", "TU", "WE", "TH", "FR", "SA", "SU"};

    private Recur() {}

    static LocalDateTime parse(String s) {
        if (s == null || s.length() < 10) return null;
        try {
            if (s.length() == 10) return LocalDate.parse(s).atStartOfDay();
            // Sixteen characters lack seconds. Longer input is cut to 19 characters.
            return LocalDateTime.parse(s.length() == 16 ? s + ":00" : s.substring(0, 19));
        } catch (Exception e) { return null; }
    }

    static String iso(LocalDateTime t) {
        // LocalDateTime.toString omits zero seconds, so "T09:00" is padded to "T09:00:00".
        return t.toString().length() == 16 ? t + ":00" : t.toString();
    }

    private static LocalDateTime addMonths(LocalDateTime t, long months) {
        return t.plusMonths(months);
    }

    /** All occurrence starts of {@code e} that fall within [from, to). */
    static List<LocalDateTime> between(Data.Event e, LocalDateTime from, LocalDateTime to, int limit) {
        List<LocalDateTime> out = new ArrayList<>();
        LocalDateTime start = parse(e.start);
        if (start == null) return out;
        String freq = e.rr.optString("freq").toUpperCase(Locale.ROOT);
        if (!freq.matches("DAILY|WEEKLY|MONTHLY|YEARLY")) {
            // Empty or unknown freq means a single occurrence at start.
            if (!start.isBefore(from) && start.isBefore(to)) out.add(start);
            return out;
        }
        int interval = Math.max(1, e.rr.optInt("interval", 1));
        // A count of 0 means unlimited.
        int count = Math.max(0, e.rr.optInt("count", 0));
        LocalDateTime until = e.rr.optString("until").isEmpty() ? null : parse(e.rr.optString("until"));
        // A date-only UNTIL covers that whole day, while parse() maps it to
        // the start of the day. Extend it to the end of that day.
        if (until != null && e.rr.optString("until").length() == 10) {
            until = until.plusDays(1).minusSeconds(1);
        }
        List<String> byday = new ArrayList<>();
        JSONArray bd = e.rr.optJSONArray("byday");
        for (int i = 0; bd != null && i < bd.length(); i++) {
            String c = bd.optString(i);
            // Codes not in DAY_CODES are dropped.
            for (String k : DAY_CODES) if (k.equals(c)) byday.add(c);
        }
        // Counts every occurrence from the series start, including those before from, so count
        // limits the whole series rather than the window.
        int produced = 0;
        // WEEKLY with BYDAY list: enumerate the chosen weekdays each week.
        if (freq.equals("WEEKLY") && !byday.isEmpty()) {
            Collections.sort(byday, (a, b) -> indexOf(a) - indexOf(b));
            // Moves back to the Monday of the start's week. Weekdays earlier than start in that
            // week are dropped below.
            LocalDateTime anchor = start.minusDays(start.getDayOfWeek().getValue() - 1); // Monday
            LocalDateTime cur = anchor;
            // Bounds the loop to limit * 7 weeks when the rule has no end.
            for (int guard = 0; guard < limit * 7; guard++) {
                for (String code : byday) {
                    // Each occurrence takes the start's hour and minute, with seconds cleared.
                    LocalDateTime dt = cur.plusDays(indexOf(code)).withHour(start.getHour())
                            .withMinute(start.getMinute()).withSecond(0).withNano(0);
                    if (dt.isBefore(start)) continue;
                    if (until != null && dt.isAfter(until)) return out;
                    if (count > 0 && produced >= count) return out;
                    produced++;
                    if (!dt.isBefore(from) && dt.isBefore(to)) out.add(dt);
                }
                // Stops once a whole week lies past to or until.
                if (cur.isAfter(to) || (until != null && cur.isAfter(until))) break;
                cur = cur.plusWeeks(interval);
            }
            return out;
        }
        LocalDateTime cur = start;
        // DAILY and WEEKLY: jump close to the first occurrence >= from instead of
        // stepping one occurrence at a time from the event's start. The
        // skipped occurrences still count towards count.
        if (freq.equals("DAILY") || freq.equals("WEEKLY")) {
            // Example: daily, start Jan 1, from Jan 11, interval 3 gives 10 / 3 - 1 = 2, so cur
            // becomes Jan 7 with two occurrences counted. The -1 keeps cur at or before from
            // despite time-of-day truncation. When from is before start, skip is not positive and
            // nothing is skipped. A week steps 7 days.
            long step = freq.equals("DAILY") ? interval : 7L * interval;
            long skip = ChronoUnit.DAYS.between(start, from) / step - 1;
            if (skip > 0) {
                cur = start.plusDays(step * skip);
                produced = (int) Math.min(skip, Integer.MAX_VALUE);
            }
        }
        for (int guard = 0; guard < limit; guard++) {
            if (until != null && cur.isAfter(until)) break;
            if (count > 0 && produced >= count) break;
            produced++;
            if (!cur.isBefore(from) && cur.isBefore(to)) out.add(cur);
            // Nothing at or after to can enter the window.
            if (!cur.isBefore(to)) break;
            switch (freq) {
                case "DAILY": cur = cur.plusDays(interval); break;
                case "WEEKLY": cur = cur.plusWeeks(interval); break;
                // Computed from the series start, not the previous occurrence, so clamping to a
                // shorter month does not carry forward: Jan 31 plus 2 months is Mar 31, not Mar
                // 28. produced is already incremented, so it is the index of the next
                // occurrence.
                case "MONTHLY": cur = addMonths(start, (long) interval * produced); break;
                default: cur = addMonths(start, (long) interval * 12 * produced);
            }
        }
        return out;
    }

    private static int indexOf(String code) {
        for (int i = 0; i < DAY_CODES.length; i++) if (DAY_CODES[i].equals(code)) return i;
        return 0;
    }

    /** A concrete occurrence. */
    static final class Occ implements Comparable<Occ> {
        final Data.Event ev; final LocalDateTime start;
        Occ(Data.Event ev, LocalDateTime start) { this.ev = ev; this.start = start; }
        @Override public int compareTo(Occ o) { return start.compareTo(o.start); }
    }

    /** Every occurrence of {@code events} inside [from, to). */
    static List<Occ> occurrences(List<Data.Event> events, LocalDateTime from, LocalDateTime to) {
        List<Occ> out = new ArrayList<>();
        for (Data.Event e : events)
            for (LocalDateTime t : between(e, from, to, 500)) out.add(new Occ(e, t));
        Collections.sort(out);
        return out;
    }

    /** Occurrences starting on {@code d}. */
    static List<Occ> day(List<Data.Event> events, LocalDate d) {
        return occurrences(events, d.atStartOfDay(), d.plusDays(1).atStartOfDay());
    }

    /** Build an RRULE object; an empty freq means "no repetition". */
    static JSONObject rule(String freq, int interval, int count, String until, List<String> byday) {
        JSONObject o = new JSONObject();
        try {
            if (freq.isEmpty()) return o;
            o.put("freq", freq).put("interval", Math.max(1, interval));
            if (count > 0) o.put("count", count);
            if (!until.isEmpty()) o.put("until", until);
            if (!byday.isEmpty()) o.put("byday", new JSONArray(byday));
            return o;
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** Map a day index (0=Mon) to its DayOfWeek. */
    static DayOfWeek dow(int i) { return DayOfWeek.of(i + 1); }
}
