/*
 * Shows one note as an overlay for MainActivity, with title and body fields. A new note or one
 * that Data.noteMine accepts can be saved, and an existing one deleted. Any other note is shown
 * with disabled fields and can only be saved as a new own copy. Saving and deleting change
 * activity.d, store it, schedule a sync through syncSoon and close the overlay with pop.
 */
package app.torteria;

import android.graphics.Color;
import android.widget.LinearLayout;

import java.time.LocalDateTime;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Notiz-Maske: neu anlegen, bearbeiten, loeschen. Fremde Notizen sind nur
 * lesbar und lassen sich als eigene Kopie speichern.
 */
final class NoteScreen extends LinearLayout {

    private final MainActivity activity;
    private final Data.Note note;
    /**
     * True for a new note and for notes noteMine accepts; it picks edit buttons or the read-only
     * copy path.
     */
    private final boolean mine;
    private final FixedCursorEditText title, body;

    NoteScreen(MainActivity activity, Data.Note n) {
        super(activity);
        this.activity = activity;
        note = n;
        mine = n == null || activity.d.noteMine(n);
        setOrientation(VERTICAL);
        setBackgroundColor(Ui.BG);
        setClickable(true);     // darunter liegende Reiter nehmen keine Fingerdruecke

        addView(Ui.header(activity,
                activity.getString(n == null ? R.string.notes_new : R.string.notes_note), true),
                new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout col = Ui.column(activity);
        title = Dlg.field(activity, activity.getString(R.string.cal_title),
                n == null ? "" : n.title, false);
        body  = Dlg.field(activity, activity.getString(R.string.notes_text),
                n == null ? "" : n.body, true);
        // The body grows from 10 up to at most 300 lines.
        body.setMinLines(10);
        body.setMaxLines(300);
        col.addView(title, Ui.lpMargin(activity, MATCH_PARENT, WRAP_CONTENT, 0, 0, 6, 0, 0));
        col.addView(body, Ui.lpMargin(activity, MATCH_PARENT, WRAP_CONTENT, 0, 0, 6, 0, 0));

        if (mine) {
            // For a new note, note is null, so save creates one.
            col.addView(Ui.button(activity, activity.getString(R.string.save),
                            Ui.ACCENT, Color.BLACK, v -> save(note)),
                    Ui.lpMargin(activity, MATCH_PARENT, WRAP_CONTENT, 0, 0, 12, 0, 0));
            // Delete is offered only for an existing own note.
            if (n != null)
                col.addView(Ui.button(activity, activity.getString(R.string.delete),
                                Ui.BTN, Ui.BAD, v -> delete()),
                        Ui.lpMargin(activity, MATCH_PARENT, WRAP_CONTENT, 0, 0, 8, 0, 0));
        } else {     // fremde Notiz: nur lesen, als Kopie speichern moeglich
            title.setEnabled(false);
            body.setEnabled(false);
            col.addView(Ui.note(activity, activity.getString(R.string.notes_pc_readonly)),
                    Ui.lpMargin(activity, MATCH_PARENT, WRAP_CONTENT, 0, 0, 8, 0, 0));
            // save(null) stores the shown title and text as a new own note; the foreign note stays
            // unchanged.
            col.addView(Ui.button(activity, activity.getString(R.string.notes_copy),
                            Ui.BTN, Ui.TEXT, v -> save(null)),
                    Ui.lpMargin(activity, MATCH_PARENT, WRAP_CONTENT, 0, 0, 8, 0, 0));
        }
        addView(Ui.scroll(activity, col), new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    }

    private void save(Data.Note target) {
        String t = title.getText().toString().trim();
        String b = body.getText().toString();
        // Rejected only when both are blank; the title is trimmed, the body is kept as typed.
        if (t.isEmpty() && b.trim().isEmpty()) {
            activity.toast(activity.getString(R.string.notes_empty));
            return;
        }
        Data.Note n = target;
        if (n == null) {        // eigene Notizen bekommen einen n_-Schluessel
            n = new Data.Note();
            n.rid = "n_" + Data.newId();
            // The new id is registered in d.src as well as the note being added to d.notes.
            activity.d.src.add(n.rid);
            activity.d.notes.add(n);
        }
        n.title = t;
        n.body = b;
        // LocalDateTime.toString drops zero seconds, giving a 16-character yyyy-MM-ddTHH:mm value,
        // so ":00" is appended to keep every date at 19 characters with seconds.
        n.date = LocalDateTime.now().withNano(0).toString();
        if (n.date.length() == 16) n.date += ":00";
        // Stored before the sync is scheduled and before pop refreshes the tab screen below.
        Store.save(activity);
        activity.syncSoon();
        activity.pop();
    }

    private void delete() {
        // The note's title heads the confirmation; removal, saving, sync and pop run only in its
        // callback.
        Dlg.confirm(activity, note.title, activity.getString(R.string.notes_delete_q),
                activity.getString(R.string.delete), () -> {
                    activity.d.notes.remove(note);
                    Store.save(activity);
                    activity.syncSoon();
                    activity.pop();
                });
    }
}
