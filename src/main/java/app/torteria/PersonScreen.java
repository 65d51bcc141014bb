/*
 * Lets the user add a contact or edit an existing one. The fields start from the given contact, or
 * empty when it is null, and only an existing contact gets a delete button. Saving checks the
 * email, refuses an address already used by another contact, writes the fields, stores the data,
 * asks for a sync soon and closes the page. Deleting does the same after a confirmation.
 */
package app.torteria;

import android.graphics.Color;
import android.widget.LinearLayout;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** Page: add/edit one contact. */
final class PersonScreen extends LinearLayout {
    private final MainActivity activity;
    /**
     * Null when adding a new contact. Otherwise it is the edited object itself, changed in place
     * on save.
     */
    private final Data.Contact person;
    private final FixedCursorEditText name, email, group;

    PersonScreen(MainActivity a, Data.Contact c) {
        super(a); activity = a; person = c;
        // Being clickable makes this page consume taps on its empty areas, so they do not reach
        // the views behind it.
        setOrientation(VERTICAL); setBackgroundColor(Ui.BG); setClickable(true);
        addView(Ui.header(activity, activity.getString(c == null ? R.string.people_new : R.string.people_edit), true),
                new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        LinearLayout col = Ui.column(activity);
        name = Dlg.field(activity, activity.getString(R.string.name_hint), c == null ? "" : c.name, false);
        email = Dlg.field(activity, activity.getString(R.string.people_email), c == null ? "" : c.email, false);
        email.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        group = Dlg.field(activity, activity.getString(R.string.people_group), c != null ? c.group : "", false);
        col.addView(name, Ui.lpMargin(activity, MATCH_PARENT, WRAP_CONTENT, 0, 0, 6, 0, 0));
        col.addView(email, Ui.lpMargin(activity, MATCH_PARENT, WRAP_CONTENT, 0, 0, 6, 0, 0));
        col.addView(group, Ui.lpMargin(activity, MATCH_PARENT, WRAP_CONTENT, 0, 0, 6, 0, 0));
        col.addView(Ui.button(activity, activity.getString(R.string.save), Ui.ACCENT, Color.BLACK, v -> save()),
                Ui.lpMargin(activity, MATCH_PARENT, WRAP_CONTENT, 0, 0, 12, 0, 0));
        if (c != null) {
            col.addView(Ui.button(activity, activity.getString(R.string.delete), Ui.BTN, Ui.BAD, v -> delete()),
                    Ui.lpMargin(activity, MATCH_PARENT, WRAP_CONTENT, 0, 0, 8, 0, 0));
        }
        addView(Ui.scroll(activity, col), new LayoutParams(MATCH_PARENT, 0, 1));
    }

    private void save() {
        String em = email.getText().toString().trim();
        if (!Sync.validEmail(em)) { activity.toast(activity.getString(R.string.people_bad_email)); return; }
        for (Data.Contact x : activity.d.contacts) {
            // The identity check skips the contact being edited, so it may keep its own email. The
            // match ignores case.
            if (x != person && x.email.equalsIgnoreCase(em)) {
                activity.toast(activity.getString(R.string.people_exists));
                return;
            }
        }
        // A new contact joins the list only after both checks pass, so a rejected save leaves the
        // list untouched.
        Data.Contact c = person != null ? person : new Data.Contact();
        if (person == null) {
            activity.d.contacts.add(c);
        }
        c.name = name.getText().toString().trim();
        c.email = em;
        c.group = group.getText().toString().trim();
        // Stores the data before scheduling a sync and leaving the page.
        Store.save(activity);
        activity.syncSoon();
        activity.pop();
    }

    private void delete() {
        // The dialog title is the name, or the email when the name is empty. The removal runs only
        // when the user confirms.
        Dlg.confirm(activity, person.name.isEmpty() ? person.email : person.name,
                activity.getString(R.string.people_delete_q), activity.getString(R.string.delete), () -> {
            activity.d.contacts.remove(person);
            Store.save(activity);
            activity.syncSoon();
            activity.pop();
        });
    }
}
