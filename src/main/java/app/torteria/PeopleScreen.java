/*
 * Shows the contact list with a live filter. refresh rebuilds the header, the filter field and an
 * empty list column, then calls fill to populate the list. Each text change stores the text in
 * filter and calls fill again, which rebuilds only the list, so the field being typed in is kept.
 * fill filters without regard to case, sorts by group and then by name, inserts group headings,
 * and lets each card either compose a mail to the contact or open the contact editor.
 */
package app.torteria;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** "People" tab: contacts with groups and a filter, tap to write or edit. */
final class PeopleScreen extends LinearLayout implements MainActivity.Refreshable {
    private final MainActivity activity;
    /**
     * Kept across refreshes, so the rebuilt filter field starts with the previous text.
     */
    private String filter = "";
    /**
     * Assigned by refresh, so fill must not run before refresh has created it.
     */
    private LinearLayout list;

    PeopleScreen(MainActivity a) { super(a); activity = a; setOrientation(VERTICAL); setBackgroundColor(Ui.BG); }

    @Override public void refresh() {
        removeAllViews();
        addView(Ui.header(activity, activity.getString(R.string.tab_people), false,
                Ui.headButton(activity, "＋", v -> activity.editPerson(null))),
                new LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        FixedCursorEditText f = Dlg.field(activity, activity.getString(R.string.people_filter), filter, false);
        f.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int af) {}
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {
                filter = s.toString();
                fill();
            }
            @Override public void afterTextChanged(Editable e) {}
        });
        LinearLayout fb = new LinearLayout(activity);
        fb.setPadding(Ui.dp(activity, 16), 0, Ui.dp(activity, 16), Ui.dp(activity, 6));
        fb.addView(f, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        addView(fb, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        list = Ui.column(activity);
        addView(Ui.scroll(activity, list), new LayoutParams(MATCH_PARENT, 0, 1));
        fill();
    }

    private void fill() {
        list.removeAllViews();
        List<Data.Contact> cs = new ArrayList<>();
        // The query matches anywhere in the name, email and group joined by spaces, all lowercased
        // in the root locale. An empty query keeps every contact.
        String q = filter.trim().toLowerCase(Locale.ROOT);
        for (Data.Contact c : activity.d.contacts) {
            if (!q.isEmpty() && !(c.name + " " + c.email + " " + c.group).toLowerCase(Locale.ROOT).contains(q)) {
                continue;
            }
            cs.add(c);
        }
        // The sort key is the group, a bar, and then the name, or the email when the name is
        // empty, compared ignoring case. A contact Bo in group Family gets Family|Bo, so contacts
        // cluster by group.
        Collections.sort(cs, (a, b) ->
                (a.group + "|" + (a.name.isEmpty() ? a.email : a.name))
                        .compareToIgnoreCase(b.group + "|" + (b.name.isEmpty() ? b.email : b.name)));

        // Chooses between two texts: the no-contacts text when the stored list is empty, and the
        // no-match text when the filter hid every contact.
        if (cs.isEmpty()) {
            list.addView(Ui.note(activity, activity.getString(
                    activity.d.contacts.isEmpty() ? R.string.people_none : R.string.people_nomatch)),
                    Ui.lpMargin(activity, MATCH_PARENT, WRAP_CONTENT, 0, 0, 8, 0, 0));
        }
        // Starting at null forces a heading check for the first contact. After that, a heading
        // check happens only when the group changes, ignoring case.
        String lastGroup = null;
        for (Data.Contact c : cs) {
            if (lastGroup == null || !lastGroup.equalsIgnoreCase(c.group)) {
                lastGroup = c.group;
                // A named group always gets a heading. The no-group heading is skipped when the
                // first listed contact has no group, so a list where nobody has a group shows no
                // headings at all.
                if (!c.group.isEmpty() || !cs.get(0).group.isEmpty()) {
                    list.addView(Ui.heading(activity, c.group.isEmpty()
                            ? activity.getString(R.string.people_nogroup) : c.group));
                }
            }
            LinearLayout card = Ui.card(activity, Ui.CARD);
            card.addView(Ui.text(activity, c.name.isEmpty() ? c.email : c.name, 15, Ui.TEXT, true));
            if (!c.name.isEmpty()) card.addView(Ui.note(activity, c.email));
            card.setOnClickListener(v -> {
                List<String> choices = new ArrayList<>();
                choices.add(activity.getString(R.string.people_write));
                choices.add(activity.getString(R.string.people_edit));
                Dlg.choose(activity, c.name.isEmpty() ? c.email : c.name, choices, which -> {
                    // Choice 0 writes a mail. It needs a current account, otherwise it shows a
                    // toast and stops, and it opens the composer addressed to this contact. Any
                    // other choice opens the editor.
                    if (which == 0) {
                        Data.Account acct = activity.d.current();
                        if (acct == null) { activity.toast(activity.getString(R.string.mail_no_account)); return; }
                        Mail.Out out = new Mail.Out();
                        out.to = c.email;
                        activity.compose(acct, out);
                    } else {
                        activity.editPerson(c);
                    }
                });
            });
            list.addView(card, Ui.lpMargin(activity, MATCH_PARENT, WRAP_CONTENT, 0, 0, 3, 0, 3));
        }
    }
}
