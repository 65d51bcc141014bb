/*
 * Builds the calendar tab as a month grid of day cells above a scrolling agenda for one selected
 * date. Each refresh clears the view and rebuilds everything from the month and sel fields. The
 * header arrows, the title and the day cells change those fields and then call refresh again.
 * Occurrences for the whole visible grid are grouped by start date into one map, which feeds both
 * the dots in the cells and the agenda cards. The plus button and the agenda cards pass the
 * selected date to the activity's event editor.
 */
package app.torteria;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.TextStyle;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Calendar: month grid plus the selected day's agenda.
 * The first day of the week follows the locale.
 */
final class CalendarScreen extends LinearLayout implements MainActivity.Refreshable {
    /**
     * Hosting activity, used here for strings, the event list in a.d.events and the event editor.
     */
    private final MainActivity a;
    /**
     * The month shown and the selected date both start at the current date; the arrow buttons
     * reset sel to the 1st of the new month so the agenda stays inside it.
     */
    private YearMonth month = YearMonth.now();
    private LocalDate sel = LocalDate.now();

    CalendarScreen(MainActivity act) {
        super(act);
        a = act;
        setOrientation(VERTICAL);
        setBackgroundColor(Ui.BG);
    }

    /**
     * Comes from the default locale, so both the weekday header order and the leading-day count
     * follow the user's region.
     */
    static DayOfWeek firstDay() {
        return WeekFields.of(Locale.getDefault()).getFirstDayOfWeek();
    }

    @Override
    public void refresh() {
        // Needed because refresh builds every child anew; without it each tap would append another
        // full copy of the screen.
        removeAllViews();

        addView(Ui.header(a, a.getString(R.string.tab_calendar), false,
                        Ui.headButton(a,"‹", v -> { month = month.minusMonths(1); sel = month.atDay(1); refresh(); }),
                        Ui.headButton(a,"›", v -> { month = month.plusMonths(1); sel = month.atDay(1); refresh(); }),
                        Ui.headButton(a,"＋", v -> a.editEvent(null, sel))),
                new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView title = Ui.text(a,
                month.getMonth().getDisplayName(TextStyle.FULL_STANDALONE, Locale.getDefault()) + " " + month.getYear(),
                17, Ui.ACCENT, true);
        title.setPadding(Ui.dp(a,16), 0, Ui.dp(a,16), Ui.dp(a,4));
        // Tapping the month title jumps back to the current month with today selected.
        title.setOnClickListener(v -> { month = YearMonth.now(); sel = LocalDate.now(); refresh(); });
        addView(title, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        DayOfWeek fd = firstDay();
        LocalDate first = month.atDay(1);
        // Counts the days from the previous month shown before the 1st. With a Monday start (1)
        // and a month beginning on Thursday (4), (4-1+7)%7 = 3; the +7 keeps it non-negative, e.g.
        // Sunday start (7) and Monday the 1st (1) gives 1.
        int lead = (first.getDayOfWeek().getValue() - fd.getValue() + 7) % 7;
        LocalDate gridStart = first.minusDays(lead);
        // Rows needed to hold the leading days plus the month, e.g. lead 3 and 31 days gives
        // ceil(34/7) = 5 weeks.
        int weeks = (int) Math.ceil((lead + month.lengthOfMonth()) / 7.0);

        Map<LocalDate, List<Recur.Occ>> byDay = new HashMap<>();
        // The query spans from the grid's first cell to the start of the day after its last one,
        // so dimmed cells from adjacent months also get dots. Each occurrence is filed only under
        // its start date.
        for (Recur.Occ o : Recur.occurrences(a.d.events, gridStart.atStartOfDay(),
                gridStart.plusDays(weeks * 7L).atStartOfDay())) {
            byDay.computeIfAbsent(o.start.toLocalDate(), k -> new ArrayList<>()).add(o);
        }

        LinearLayout names = new LinearLayout(a);
        names.setPadding(Ui.dp(a,8), 0, Ui.dp(a,8), 0);
        for (int i = 0; i < 7; i++) {
            // DayOfWeek.plus wraps past Sunday, so the seven names run in locale order from fd.
            TextView t = Ui.text(a, fd.plus(i).getDisplayName(TextStyle.SHORT, Locale.getDefault()),
                    12, Ui.DIM, true);
            t.setGravity(Gravity.CENTER);
            t.setSingleLine(true);
            names.addView(t, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        addView(names, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout grid = new LinearLayout(a);
        grid.setOrientation(VERTICAL);
        grid.setPadding(Ui.dp(a,8), Ui.dp(a,2), Ui.dp(a,8), Ui.dp(a,6));
        LocalDate today = LocalDate.now();
        for (int w = 0; w < weeks; w++) {
            LinearLayout row = new LinearLayout(a);
            for (int i = 0; i < 7; i++) {
                LocalDate d = gridStart.plusDays(w * 7L + i);
                List<Recur.Occ> list = byDay.get(d);
                LinearLayout cell = new LinearLayout(a);
                cell.setOrientation(VERTICAL);
                cell.setGravity(Gravity.CENTER_HORIZONTAL);
                cell.setMinimumHeight(Ui.dp(a,46));
                // Days outside the month are dimmed. Today gets the accent color and bold, the
                // selected day is bold on a button-colored background.
                boolean inMonth = YearMonth.from(d).equals(month);
                boolean isSel = d.equals(sel);
                Ui.pressable(cell, isSel ? Ui.BTN : Color.TRANSPARENT, 10, a);

                TextView n = Ui.text(a, String.valueOf(d.getDayOfMonth()), 15,
                        d.equals(today) ? Ui.ACCENT : (inMonth ? Ui.TEXT : Ui.DIM),
                        d.equals(today) || isSel);
                n.setGravity(Gravity.CENTER);
                cell.addView(n);

                // Up to three colored dots for the day's events
                if (list != null) {
                    LinearLayout dots = new LinearLayout(a);
                    dots.setGravity(Gravity.CENTER);
                    // Shows at most three dots, taken in list order; a color string that fails to
                    // parse falls back to the accent color.
                    for (int k = 0; k < Math.min(3, list.size()); k++) {
                        View dot = new View(a);
                        String col = list.get(k).ev.color;
                        dot.setBackground(Ui.round(Ui.parseColor(col, Ui.ACCENT), 3, a));
                        dots.addView(dot, Ui.lpMargin(a, Ui.dp(a,6), Ui.dp(a,6), 0, 1, 2, 1, 0));
                    }
                    cell.addView(dots);
                }
                cell.setOnClickListener(v -> {
                    sel = d;
                    // Tapping a dimmed day from a neighboring month moves the view to that month
                    // and keeps the tapped day selected.
                    if (!YearMonth.from(d).equals(month)) month = YearMonth.from(d);
                    refresh();
                });
                row.addView(cell, Ui.lpMargin(a, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, 1, 1, 1, 1));
            }
            grid.addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        addView(grid, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout col = Ui.column(a);
        String shown = java.time.format.DateTimeFormatter.ofLocalizedDate(java.time.format.FormatStyle.FULL)
                .withLocale(Locale.getDefault()).format(sel);
        TextView dayTitle = Ui.text(a, shown, 15, Ui.TEXT, true);
        col.addView(dayTitle, Ui.lpMargin(a, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 4, 0, 4));

        // The map has keys only for days that have occurrences, so a miss asks Recur.day for just
        // this date before the empty note is chosen.
        List<Recur.Occ> todays = byDay.get(sel);
        if (todays == null) todays = Recur.day(a.d.events, sel);
        if (todays.isEmpty()) col.addView(Ui.note(a, a.getString(R.string.cal_nothing)));
        for (Recur.Occ o : todays) {
            LinearLayout card = Ui.card(a, Ui.CARD);
            card.setOrientation(HORIZONTAL);
            card.setGravity(Gravity.CENTER_VERTICAL);
            View bar = new View(a);
            bar.setBackground(Ui.round(Ui.parseColor(o.ev.color, Ui.ACCENT), 3, a));
            card.addView(bar, Ui.lpMargin(a, Ui.dp(a,5), Ui.dp(a,38), 0, 0, 0, 10, 0));
            LinearLayout mid = new LinearLayout(a);
            mid.setOrientation(VERTICAL);
            mid.addView(Ui.text(a, o.ev.title.isEmpty() ? a.getString(R.string.cal_untitled) : o.ev.title, 15, Ui.TEXT, true));
            String when = timeText(o) + (o.ev.location.isEmpty() ? "" : " · " + o.ev.location);
            mid.addView(Ui.note(a, when));
            card.addView(mid, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            card.setOnClickListener(v -> a.editEvent(o.ev, sel));
            col.addView(card, Ui.lpMargin(a, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 3, 0, 3));
        }
        ScrollView sv = Ui.scroll(a, col);
        // Zero height with weight 1 lets the agenda fill the space left under the grid and scroll
        // inside it.
        addView(sv, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

    }

    /**
     * Returns "" for all-day events, otherwise the occurrence's start as HH:mm with ROOT-locale
     * digits. An end is added only when the event's stored start and end both parse and the end is
     * later. An event stored as 09:00–10:30 whose occurrence starts at 14:00 gives "14:00 –
     * 15:30".
     */
    static String timeText(Recur.Occ o) {
        if (o.ev.allDay) return "";
        String t = String.format(Locale.ROOT, "%02d:%02d",
                o.start.getHour(), o.start.getMinute());
        LocalDateTime end = Recur.parse(o.ev.end), st = Recur.parse(o.ev.start);
        // The occurrence's end keeps the original event's duration
        if (end != null && st != null && end.isAfter(st)) {
            LocalDateTime eo = o.start.plus(java.time.Duration.between(st, end));
            t += " – " + String.format(Locale.ROOT, "%02d:%02d", eo.getHour(), eo.getMinute());
        }
        return t;
    }
}
