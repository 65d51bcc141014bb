/*
 * Drives the notes tab (tab 2) and the people tab (tab 3) through their screens and checks what
 * they show, what they store in a.d and which inputs they refuse. Each test works on its own
 * activity from Drive.start. The helper note opens the editor with the "+" button and saves. The
 * helper person only fills and saves a form that is already open, so callers open it first, either
 * with "+" or through "edit". Restarting with Drive.start shows that what was saved is loaded
 * again.
 */
package app.torteria;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The notes and people tabs. */
@RunWith(RobolectricTestRunner.class)
public class NotesPeopleTest {
    /**
     * JUnit builds a new instance for each test, so every test gets a fresh activity from this
     * initializer.
     */
    private MainActivity a = Drive.start();

    private void note(String title, String body) {
        a.showTab(2);
        // The full-width plus sign is the label of the add button.
        Drive.tap(a, "\uFF0B");
        Drive.field(a, a.getString(R.string.cal_title)).setText(title);
        Drive.field(a, a.getString(R.string.notes_text)).setText(body);
        Drive.tap(a, a.getString(R.string.save));
    }

    /**
     * After a refused save the form stays open, so a second call can retry without tapping "+"
     * again.
     */
    private void person(String name, String email, String group) {
        Drive.field(a, a.getString(R.string.name_hint)).setText(name);
        Drive.field(a, a.getString(R.string.people_email)).setText(email);
        Drive.field(a, a.getString(R.string.people_group)).setText(group);
        Drive.tap(a, a.getString(R.string.save));
    }

    @Test public void notesAndPostits() throws Exception {
        // A blank title and a body of spaces are refused with notes_empty; back then closes the
        // editor that is still open.
        note("", "  ");
        assertEquals(a.getString(R.string.notes_empty), Drive.toast());
        a.onBackPressed();
        // The body starts with two empty lines, and the list skips them: the check below expects
        // "line one" right under the title.
        note("First", "\n\nline one\nline two");
        // Waiting over a second gives Second a later stored time, so newest-first order puts it
        // above First.
        Thread.sleep(1100);
        note("Second", "b");
        String shown = Drive.screen(a);
        assertTrue(shown.indexOf("Second") < shown.indexOf("First"));
        // The list in a.d keeps insertion order, so index 0 is First. Its date is cut to 16
        // characters, which is date plus hours and minutes, with the T turned into a space.
        assertTrue(shown.contains("First\nline one\n" + a.d.notes.get(0).date.substring(0, 16).replace('T', ' ')));

        Drive.tap(a, "First");
        Drive.field(a, a.getString(R.string.cal_title)).setText("First, edited");
        Drive.tap(a, a.getString(R.string.save));
        assertTrue(Drive.shows(a, "First, edited"));
        Drive.tap(a, "Second");
        Drive.tap(a, a.getString(R.string.delete));
        // Deleting asks for confirmation first; pressing the positive button confirms it.
        assertEquals(a.getString(R.string.notes_delete_q), shadowOf(Drive.dialog()).getMessage().toString());
        Drive.press(BUTTON_POSITIVE);
        assertFalse(Drive.shows(a, "Second"));

        // From the computer: post-its on their cards, and a note that opens read-only.
        Data.Postit p = new Data.Postit();
        // Post-its are put straight into a.d and shown on cards; tapping one shows its body in a
        // dialog.
        p.rid = "p_1"; p.title = "Call mum"; p.body = "Sunday"; p.color = 7;
        a.d.postits.add(p);
        Data.Note pc = new Data.Note();
        // A note with this rid does not count as the phone's own, so it opens with the text field
        // disabled.
        pc.rid = "n_pc"; pc.title = "From PC"; pc.body = "read me"; pc.date = "2020-01-01T00:00:00";
        a.d.notes.add(pc);
        a.showTab(2);
        assertTrue(Drive.shows(a, a.getString(R.string.notes_postit) + "\nCall mum\nSunday"));
        Drive.tap(a, "Call mum");
        assertEquals("Sunday", shadowOf(Drive.dialog()).getMessage().toString());
        Drive.tap(a, "From PC");
        assertFalse(Drive.field(a, a.getString(R.string.notes_text)).isEnabled());
        Drive.tap(a, a.getString(R.string.notes_copy));
        // Three notes: First, the note from the computer and its copy, since Second was deleted.
        // Only the copy counts as the phone's own.
        assertEquals(3, a.d.notes.size());
        assertTrue(a.d.noteMine(a.d.notes.get(2)));
        assertEquals("read me", a.d.notes.get(2).body);
        assertFalse(a.d.noteMine(pc));

        // Kept across a restart.
        a = Drive.start();
        a.showTab(2);
        assertTrue(Drive.shows(a, "First, edited"));
    }

    /**
     * Ann and Cy share the group Work and are listed together; Bo, who has no group, comes under
     * the people_nogroup heading.
     */
    @Test public void peopleInGroupsWithFilterAndWrite() throws Exception {
        a.showTab(3);
        assertTrue(Drive.shows(a, a.getString(R.string.people_none)));
        Drive.tap(a, "\uFF0B");
        person("Ann", "not-an-address", "");
        assertEquals(a.getString(R.string.people_bad_email), Drive.toast());
        person("Ann", "ann@example.com", "Work");
        Drive.tap(a, "\uFF0B");
        person("Bo", "ANN@example.com", "");
        assertEquals(a.getString(R.string.people_exists), Drive.toast());
        person("Bo", "bo@example.com", "");
        Drive.tap(a, "\uFF0B");
        person("Cy", "cy@example.com", "Work");
        assertTrue(Drive.shows(a, "Work\nAnn\nann@example.com\nCy\ncy@example.com\n"
                + a.getString(R.string.people_nogroup) + "\nBo"));

        // Bo's address contains "com" but he has no "work", and he is hidden, so every word of the
        // filter has to match, with case ignored.
        Drive.field(a, a.getString(R.string.people_filter)).setText("COM work");
        assertFalse(Drive.shows(a, "Bo"));
        assertTrue(Drive.shows(a, "Ann"));
        assertTrue(Drive.shows(a, "Cy"));
        Drive.field(a, a.getString(R.string.people_filter)).setText("zzz");
        assertTrue(Drive.shows(a, a.getString(R.string.people_nomatch)));
        Drive.field(a, a.getString(R.string.people_filter)).setText("");

        Drive.tap(a, "Bo");
        // With no mail account yet, write only shows mail_no_account.
        Drive.choose(a.getString(R.string.people_write));
        assertEquals(a.getString(R.string.mail_no_account), Drive.toast());
        Drive.tap(a, "Bo");
        Drive.choose(a.getString(R.string.people_edit));
        person("Bo Berg", "bo@example.com", "Family");
        assertTrue(Drive.shows(a, "Family\nBo Berg"));
        Drive.tap(a, "Cy");
        Drive.choose(a.getString(R.string.people_edit));
        Drive.tap(a, a.getString(R.string.delete));
        Drive.press(BUTTON_POSITIVE);
        assertFalse(Drive.shows(a, "Cy"));

        // An account added straight to a.d is enough for write to open ComposeScreen, with Ann as
        // recipient and this account as sender.
        Data.Account me = new Data.Account();
        me.email = "me@example.com";
        a.d.accounts.add(me);
        Drive.tap(a, "Ann");
        Drive.choose(a.getString(R.string.people_write));
        assertTrue(Drive.top(a) instanceof ComposeScreen);
        assertEquals("ann@example.com", Drive.field(a, a.getString(R.string.mail_to_hint)).getText().toString());
        assertTrue(Drive.shows(a, a.getString(R.string.mail_from_prefix) + ": me@example.com"));
    }
}
