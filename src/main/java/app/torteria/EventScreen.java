/*
 * Edits one calendar entry in place or creates a new one. The constructor copies the entry's
 * times, colour, recurrence fields and reminders into screen fields, or fills in defaults. It
 * builds fixed title, place and notes fields plus a dynamic section that drawDynamic rebuilds from
 * those fields after every tap. Date and time pickers go through set, which keeps start and end
 * ordered. save writes the fields back into the entry, adds it to activity.d.events when new, then
 * stores, reschedules alarms, requests a sync and leaves the screen; delete does the same after a
 * confirmation.
 */
package app.torteria;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import app.torteria.Ui.Stepper;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static app.torteria.Ui.button;
import static app.torteria.Ui.chip;
import static app.torteria.Ui.column;
import static app.torteria.Ui.dp;
import static app.torteria.Ui.header;
import static app.torteria.Ui.heading;
import static app.torteria.Ui.lp;
import static app.torteria.Ui.lpMargin;
import static app.torteria.Ui.note;
import static app.torteria.Ui.parseColor;
import static app.torteria.Ui.pressable;
import static app.torteria.Ui.scroll;
import static app.torteria.Ui.text;

/// Add/edit a calendar entry: title, place and notes, then the sections When (with all-day), Repeat
/// (interval and, for weekly, which weekdays), Remind and Color.
final class EventScreen extends LinearLayout {
  /**
   * Reminder offsets in minutes; 1440 is one day, so the largest choice is two days.
   */
  private static final int[] REMIND_CHOICES = {0, 5, 15, 30, 60, 120, 1440, 2880};
  private static final String[] COLORS = {"#4DABF7", "#51CF66", "#FFD43B", "#FF8787", "#B197FC", "#FFA94D", "#868E96"};
  /**
   * Order matches the chip labels in drawDynamic: never, daily, weekly, monthly, yearly.
   */
  private static final String[] FREQ = {"", "DAILY", "WEEKLY", "MONTHLY", "YEARLY"}; // "" = never repeats
  private final MainActivity activity; private final Data.Event event;
  private LocalDateTime start, end;
  private boolean allDay;
  private String color = COLORS[0], freq = "";   // "" = doesn't repeat
  /**
   * keepCount comes from the loaded rule, is not editable here and is passed back unchanged on
   * save, like keepUntil.
   */
  private int interval = 1, keepCount = 0;
  private final List<String> byday = new ArrayList<>();  // weekdays repeat on (weekly); empty = same weekday as start
  private String keepUntil = "";                         /// recurrence end kept from the loaded rule, empty = none
  private final List<Integer> rem = new ArrayList<>();   /// minutes before start to remind
  private FixedCursorEditText title, place, notes;
  /**
   * Holds every section below the notes; drawDynamic empties and refills it, while the three text
   * fields sit outside it so typed text survives redraws.
   */
  private final LinearLayout dynamic;

  EventScreen(MainActivity a, Data.Event event, LocalDate day) {
    super(a); this.activity = a; this.event = event;
    setOrientation(VERTICAL); setBackgroundColor(Ui.BG); setClickable(true);
    if (event != null) {
      start = Recur.parse(event.start); end = Recur.parse(event.end); allDay = event.allDay;
      color = event.color;
      // Upper-cased with Locale.ROOT so it compares equal to FREQ entries; a value outside FREQ
      // selects no repeat chip.
      freq = event.rr.optString("freq").toUpperCase(Locale.ROOT);
      // A missing, zero or negative interval becomes 1.
      interval = Math.max(1, event.rr.optInt("interval", 1));
      keepCount = event.rr.optInt("count", 0);
      keepUntil = event.rr.optString("until");
      JSONArray bd = event.rr.optJSONArray("byday");
      for (int i = 0; bd != null && i < bd.length(); i++) byday.add(bd.optString(i));
      rem.addAll(event.reminders);
    }
    // Without a parsed start, the entry begins on the given day, or today, at the next full hour
    // capped at 23:00: at 14:37 it starts 15:00, and at 23:10 it starts 23:00.
    if (start == null) start = (day != null ? day : LocalDate.now())
        .atTime(LocalDateTime.now().getHour() + 1 <= 23 ? LocalDateTime.now().getHour() + 1 : 23, 0);
    // Default length is one hour, e.g. 15:00 to 16:00.
    if (end == null) end = start.plusHours(1);

    addView(header(a, a.getString(event == null ? R.string.cal_new : R.string.cal_edit), true),
        new LayoutParams(MATCH_PARENT, WRAP_CONTENT));

    var col = column(a);
    title = Dlg.field(a, a.getString(R.string.cal_title), event == null ? "" : event.title, false);
    place = Dlg.field(a, a.getString(R.string.cal_place), event == null ? "" : event.location, false);
    notes = Dlg.field(a, a.getString(R.string.cal_notes), event == null ? "" : event.description, true);
    col.addView(title, lpMargin(a, MATCH_PARENT, WRAP_CONTENT, 0, 0, 6, 0, 0));
    col.addView(place, lpMargin(a, MATCH_PARENT, WRAP_CONTENT, 0, 0, 6, 0, 0));
    col.addView(notes, lpMargin(a, MATCH_PARENT, WRAP_CONTENT, 0, 0, 6, 0, 0));

    dynamic = new LinearLayout(a); dynamic.setOrientation(VERTICAL);
    col.addView(dynamic, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    drawDynamic();

    col.addView(button(a, a.getString(R.string.save), Ui.ACCENT, Color.BLACK, v -> save()),
        lpMargin(a, MATCH_PARENT, WRAP_CONTENT, 0, 0, 14, 0, 0));
    // Delete is offered only for an existing entry, since delete reads event.title.
    if (event != null) col.addView(button(a, a.getString(R.string.delete), Ui.BTN, Ui.BAD, v -> delete()),
        lpMargin(a, MATCH_PARENT, WRAP_CONTENT, 0, 0, 8, 0, 0));
    addView(scroll(a, col), new LayoutParams(MATCH_PARENT, 0, 1f));
  }

  private static String dateText(LocalDateTime t) {
    return DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(Locale.getDefault()).format(t);
  }
  private static String timeText(LocalDateTime t) { return String.format(Locale.ROOT, "%02d:%02d", t.getHour(), t.getMinute()); }

  /**
   * Rebuilds the When, Repeat, Remind and Color sections from the current fields. Every chip and
   * picker handler changes a field and calls this again, so the screen always mirrors the fields.
   */
  private void drawDynamic() {
    dynamic.removeAllViews();

    dynamic.addView(heading(activity, activity.getString(R.string.cal_when)));
    var row = new LinearLayout(activity);
    row.addView(chip(activity, activity.getString(R.string.cal_all_day), allDay, v -> { allDay = !allDay; drawDynamic(); }), lp(WRAP_CONTENT, WRAP_CONTENT, 0));
    dynamic.addView(row, lpMargin(activity, MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, 0, 6));
    dynamic.addView(timeRow(activity.getString(R.string.cal_from), true));
    dynamic.addView(timeRow(activity.getString(R.string.cal_to), false));

    dynamic.addView(heading(activity, activity.getString(R.string.cal_repeat)));
    var rep = new HorizontalScrollView(activity); rep.setHorizontalScrollBarEnabled(false);
    var rrep = new LinearLayout(activity);
    int[] frnames = {R.string.cal_never, R.string.cal_daily, R.string.cal_weekly, R.string.cal_monthly, R.string.cal_yearly};
    for (int i = 0; i < FREQ.length; i++) {
      var v = FREQ[i];
      rrep.addView(chip(activity, activity.getString(frnames[i]), freq.equals(v), x -> { freq = v; drawDynamic(); }), lpMargin(activity, WRAP_CONTENT, WRAP_CONTENT, 0, 0, 0, 6, 0));
    }
    rep.addView(rrep); dynamic.addView(rep);
    // The interval stepper appears only once a frequency is chosen, and its callback writes
    // straight into interval.
    if (!freq.isEmpty()) {
      // One-element holder so the callback can read the stepper it belongs to.
      Stepper[] st = new Stepper[1];
      st[0] = new Stepper(activity, activity.getString(R.string.cal_every), interval, 1, 52, 1, "%d", () -> interval = st[0].value);
      dynamic.addView(st[0], lpMargin(activity, MATCH_PARENT, WRAP_CONTENT, 0, 0, 8, 0, 0));
    }
    if (freq.equals("WEEKLY")) {
      dynamic.addView(note(activity, activity.getString(R.string.cal_on_days)));
      var dr = new LinearLayout(activity);
      for (int i = 0; i < 7; i++) {
        var code = Recur.DAY_CODES[i];
        // Index i gives both the stored day code and its narrow localized name, keeping the two
        // paired.
        var label = Recur.dow(i).getDisplayName(TextStyle.NARROW, Locale.getDefault());
        // Tapping toggles the day: remove returns false when the code was absent, and then it is
        // added.
        dr.addView(chip(activity, label, byday.contains(code),
            x -> { if (!byday.remove(code)) byday.add(code); drawDynamic(); }), lpMargin(activity, 0, WRAP_CONTENT, 1, 2, 0, 2, 0));
      }
      dynamic.addView(dr, lpMargin(activity, MATCH_PARENT, WRAP_CONTENT, 0, 0, 4, 0, 0));
    }
    // Shown only when repeating and the loaded rule carried a count or end date, both of which are
    // kept on save.
    if (!freq.isEmpty() && (keepCount > 0 || !keepUntil.isEmpty()))
      dynamic.addView(note(activity, activity.getString(R.string.cal_ends_kept)),
        lpMargin(activity, MATCH_PARENT, WRAP_CONTENT, 0, 0, 6, 0, 0));

    dynamic.addView(heading(activity, activity.getString(R.string.cal_remind)));
    dynamic.addView(note(activity, activity.getString(allDay ? R.string.cal_remind_allday : R.string.cal_remind_note)));
    // Offers the fixed choices plus any loaded reminder not among them, sorted, so a stored 45
    // appears between 30 and 60.
    var shown = new ArrayList<Integer>();
    for (int m : REMIND_CHOICES) shown.add(m);
    for (int m : rem) if (!shown.contains(m)) shown.add(m);
    Collections.sort(shown);
    var rs = new HorizontalScrollView(activity); rs.setHorizontalScrollBarEnabled(false);
    var rr = new LinearLayout(activity);
    for (int m : shown) {
      // Integer.valueOf makes remove drop the value m rather than the element at index m.
      rr.addView(chip(activity, remindLabel(activity, m), rem.contains(m),
          v -> { if (!rem.remove(Integer.valueOf(m))) rem.add(m); drawDynamic(); }), lpMargin(activity, WRAP_CONTENT, WRAP_CONTENT, 0, 0, 4, 6, 0));
    }
    rs.addView(rr); dynamic.addView(rs);

    dynamic.addView(heading(activity, activity.getString(R.string.cal_color)));
    var cr = new LinearLayout(activity);
    for (var c : COLORS) {
      // The colour match ignores case, so a stored code in different case still gets the check
      // mark.
      var dot = text(activity, c.equalsIgnoreCase(color) ? "✓" : "", 16, Color.BLACK, true);
      dot.setGravity(Gravity.CENTER); pressable(dot, parseColor(c, Ui.ACCENT), 20, activity);
      dot.setOnClickListener(v -> { color = c; drawDynamic(); });
      cr.addView(dot, lpMargin(activity, 0, dp(activity, 40), 1, 3, 0, 3, 0));
    }
    dynamic.addView(cr);
  }

  /**
   * Picks the largest whole unit: 0 or less means at start, 2880 gives 2 days, 120 gives 2 hours
   * and 45 stays 45 minutes.
   */
  static String remindLabel(MainActivity a, int m) {
    if (m <= 0) return a.getString(R.string.cal_at_start);
    if (m % 1440 == 0) return a.getString(R.string.cal_unit_d, m / 1440);
    if (m % 60 == 0) return a.getString(R.string.cal_unit_h, m / 60);
    return a.getString(R.string.cal_unit_min, m);
  }

  private View timeRow(String label, boolean isStart) {
    var r = new LinearLayout(activity); r.setGravity(Gravity.CENTER_VERTICAL);
    r.addView(text(activity, label, 15, Ui.TEXT, false), lp(dp(activity, 60), WRAP_CONTENT, 0));
    // t is the value at draw time; every change redraws, so it is current whenever a picker opens.
    var t = isStart ? start : end;
    // DatePickerDialog months are 0-based, hence m + 1 in the callback and getMonthValue() - 1
    // when opening.
    r.addView(button(activity, dateText(t), Ui.BTN, Ui.TEXT, v ->
        new DatePickerDialog(activity, android.R.style.Theme_DeviceDefault_Dialog, (dp, y, m, d) -> {
          set(isStart, t.withYear(y).withMonth(m + 1).withDayOfMonth(d));
        }, t.getYear(), t.getMonthValue() - 1, t.getDayOfMonth()).show()), lpMargin(activity, 0, WRAP_CONTENT, 1, 0, 2, 4, 2));
    // All-day entries get no time button.
    if (!allDay) {
      r.addView(button(activity, timeText(t), Ui.BTN, Ui.TEXT, v ->
          new TimePickerDialog(activity, android.R.style.Theme_DeviceDefault_Dialog,
              (dp, h, min) -> set(isStart, t.withHour(h).withMinute(min)),
              t.getHour(), t.getMinute(), true).show()), lpMargin(activity, dp(activity, 84), WRAP_CONTENT, 0, 0, 2, 0, 2));
    }
    return r;
  }

  /**
   * Moving start shifts end by the same length, so 10:00–11:30 moved to 13:00 becomes 13:00–14:30;
   * a negative length becomes one hour. An end picked before start is clamped to start.
   */
  private void set(boolean isStart, LocalDateTime v) {
    if (isStart) {
      var len = Duration.between(start, end);
      start = v; end = v.plus(len.isNegative() ? Duration.ofHours(1) : len);
    } else end = v.isBefore(start) ? start : v;
    drawDynamic();
  }

  private void save() {
    var t = title.getText().toString().trim();
    // An empty or whitespace-only title stops with a toast and changes nothing.
    if (t.isEmpty()) { activity.toast(activity.getString(R.string.cal_need_title)); return; }
    var ev = event == null ? new Data.Event() : event;
    // A new entry gets an id and joins the list before its fields are filled; the same object is
    // updated next, so the list sees the final values.
    if (event == null) { ev.id = Data.newId(); activity.d.events.add(ev); }
    ev.title = t; ev.location = place.getText().toString().trim(); ev.description = notes.getText().toString();
    ev.allDay = allDay;
    // All-day entries are stored at midnight of their start and end dates.
    var s = allDay ? start.toLocalDate().atStartOfDay() : start;
    var e = allDay ? end.toLocalDate().atStartOfDay() : end;
    ev.start = Recur.iso(s);
    // A timed entry whose end is not after its start gets an empty end, e.g. 09:00 to 09:00 stores
    // "", while all-day entries always keep their end.
    ev.end = e.isAfter(s) || allDay ? Recur.iso(e) : "";
    ev.color = color;
    var bd = new ArrayList<>(byday);
    // DayOfWeek values start at 1 for Monday, so a Wednesday start (3) picks DAY_CODES[2].
    if (freq.equals("WEEKLY") && bd.isEmpty()) bd.add(Recur.DAY_CODES[s.getDayOfWeek().getValue() - 1]); // repeat on its own day
    // Non-weekly rules get an empty day list, so weekdays chosen before switching frequency are
    // dropped.
    ev.rr = freq.isEmpty() ? new JSONObject() : Recur.rule(freq, interval, keepCount, keepUntil, freq.equals("WEEKLY") ? bd : new ArrayList<String>());
    var rs = new ArrayList<>(rem);
    Collections.sort(rs);
    ev.reminders.clear();
    // Keep at most the ten earliest reminders.
    ev.reminders.addAll(rs.size() > 10 ? rs.subList(0, 10) : rs);
    // Persists first, then reschedules alarms, requests a sync and closes the screen.
    Store.save(activity); Alarms.reschedule(activity); activity.syncSoon(); activity.pop();
  }

  private void delete() {
    // The entry is removed only after confirmation; Cancel leaves everything untouched.
    Dlg.confirm(activity, event.title, activity.getString(R.string.cal_delete_q), activity.getString(R.string.delete), () -> {
      activity.d.events.remove(event);
      Store.save(activity); Alarms.reschedule(activity); activity.syncSoon(); activity.pop();
    });
  }
}
