/*
 * Rebuilds the notes tab from the shared data each time refresh is called. It shows a header whose
 * plus button opens the note editor for a new note, a section of post-it cards when there are any,
 * and then the user's notes sorted newest first. Tapping a post-it shows its title and body in a
 * message dialog, while tapping a note opens the editor with that note. Everything below the
 * header sits in one scrolling column that fills the remaining height.
 */
package app.torteria;

import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * "Notes" tab. Shows any post-it notes and the user's own notes. Tapping a post-it
 * shows it, tapping a note or "+" opens the note editor.
 */
final class NotesScreen extends LinearLayout implements MainActivity.Refreshable {
    private final MainActivity activity;

    /**
     * Post-it backgrounds. A post-it's color number picks one entry by absolute value modulo six,
     * so color 7 gives index 1, the second entry.
     */
    private static final int[] PASTEL = {0xFFFFF59D, 0xFFA5D6A7, 0xFF90CAF9,
            0xFFF48FB1, 0xFFCE93D8, 0xFFFFCC80};

    NotesScreen(MainActivity a) { super(a); activity = a; setOrientation(VERTICAL); setBackgroundColor(Ui.BG); }

    @Override public void refresh() {
        // Clears the earlier views first, so repeated refreshes replace the content rather than
        // stacking it.
        removeAllViews();
        addView(Ui.header(activity, activity.getString(R.string.tab_notes), false,
                Ui.headButton(activity, "＋", v -> activity.editNote(null))),
                new LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout col = Ui.column(activity);
        Data d = activity.d;

        // -- post-it notes --
        if (!d.postits.isEmpty()) {
            col.addView(Ui.heading(activity, activity.getString(R.string.notes_postit)));
            for (Data.Postit p : d.postits) {
                LinearLayout card = Ui.card(activity, PASTEL[Math.abs(p.color) % PASTEL.length]);
                TextView title = Ui.text(activity, (p.pinned ? "📌 " : "")
                        + (p.title.isEmpty() ? activity.getString(R.string.notes_untitled) : p.title),
                        15, Color.BLACK, true);
                card.addView(title);
                if (!p.body.isEmpty()) {
                    TextView body = Ui.text(activity, p.body, 14, 0xFF222222, false);
                    // Long bodies are cut to four lines with an ellipsis, and the full text
                    // appears in the dialog on tap.
                    body.setMaxLines(4);
                    body.setEllipsize(android.text.TextUtils.TruncateAt.END);
                    card.addView(body);
                }
                card.setOnClickListener(v -> Dlg.message(activity, p.title, p.body));
                col.addView(card, Ui.lpMargin(activity, MATCH_PARENT, WRAP_CONTENT, 0, 0, 3, 0, 3));
            }
        }

        // -- own notes, newest first --
        col.addView(Ui.heading(activity, activity.getString(R.string.notes_notes)));
        // Sorts a copy, so the order of the stored notes list stays unchanged.
        List<Data.Note> sorted = new ArrayList<>(d.notes);
        // Compares the date strings in reverse order, which puts the newest first when all dates
        // share one sortable text format.
        Collections.sort(sorted, (a, b) -> b.date.compareTo(a.date));
        if (sorted.isEmpty()) {
            col.addView(Ui.note(activity, activity.getString(R.string.notes_none)));
        }
        for (Data.Note n : sorted) {
            LinearLayout card = Ui.card(activity, Ui.CARD);
            boolean mine = d.noteMine(n);
            card.addView(Ui.text(activity, n.title.isEmpty()
                    ? activity.getString(R.string.notes_untitled) : n.title, 15, Ui.TEXT, true));
            // The split limit of 2 keeps only the first line of the trimmed body. A blank body
            // yields an empty string, so no preview row is added.
            String firstLine = n.body.trim().split("\n", 2)[0];
            if (!firstLine.isEmpty()) {
                TextView preview = Ui.text(activity, firstLine, 13, Ui.DIM, false);
                preview.setSingleLine(true);
                preview.setEllipsize(android.text.TextUtils.TruncateAt.END);
                card.addView(preview);
            }
            // Dates of 16 characters or more are cut to their first 16, with the T separator
            // replaced by a space. Shorter dates are shown as they are, and notes that noteMine
            // rejects get the from-PC suffix.
            card.addView(Ui.note(activity, (n.date.length() >= 16
                    ? n.date.substring(0, 16).replace('T', ' ') : n.date)
                    + (mine ? "" : " · " + activity.getString(R.string.notes_from_pc))));
            card.setOnClickListener(v -> activity.editNote(n));
            col.addView(card, Ui.lpMargin(activity, MATCH_PARENT, WRAP_CONTENT, 0, 0, 3, 0, 3));
        }
        // Zero height with weight 1 lets the scroll take all the space left below the header.
        addView(Ui.scroll(activity, col), new LayoutParams(MATCH_PARENT, 0, 1));
    }
}
