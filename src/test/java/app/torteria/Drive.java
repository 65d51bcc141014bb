package app.torteria;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Drives the app as a user does: taps views by their text, fills and answers dialogs. */
final class Drive {
    private Drive() {}

    /** Starts the real MainActivity with fresh app state. */
    static MainActivity start() {
        Store.resetForTest();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper until the condition holds; background threads work meanwhile. */
    static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out; toast " + toast());
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Every text shown in the tree, in order. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        for (TextView t : textViews(v)) if (t.getText().length() > 0) out.add(t.getText().toString());
        return out;
    }

    static String screen(MainActivity a) {
        return String.join("\n", texts(a.getWindow().getDecorView()));
    }

    static boolean shows(MainActivity a, String s) { return screen(a).contains(s); }

    /** The open page on top, else the current tab's screen. */
    static ViewGroup top(MainActivity a) {
        ViewGroup main = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup body = (ViewGroup) ((ViewGroup) main.getChildAt(0)).getChildAt(0);
        return (ViewGroup) body.getChildAt(body.getChildCount() - 1);
    }

    /** The first visible view whose text equals t, else the first that starts with it. */
    static TextView find(View root, String t) {
        TextView v = find(root, t, true);
        return v != null ? v : find(root, t, false);
    }

    private static TextView find(View root, String t, boolean exact) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView) {
            String x = ((TextView) root).getText().toString();
            if (exact ? x.equals(t) : x.startsWith(t)) return (TextView) root;
        }
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView f = find(((ViewGroup) root).getChildAt(i), t, exact);
                if (f != null) return f;
            }
        return null;
    }

    /** Taps the view on the top page showing t, or the nearest clickable parent of it. */
    static void tap(MainActivity a, String t) {
        TextView v = find(top(a), t);
        assertNotNull("no view shows " + t, v);
        View c = v;
        while (!c.hasOnClickListeners() && c.getParent() instanceof View) c = (View) c.getParent();
        c.performClick();
        idle();
    }

    /** Taps the first view showing t that comes after the view showing label, on the top page. */
    static void tapAfter(MainActivity a, String label, String t) {
        List<TextView> all = textViews(top(a));
        int i = 0;
        while (!all.get(i).getText().toString().equals(label)) i++;
        while (!all.get(i).getText().toString().equals(t)) i++;
        all.get(i).performClick();
        idle();
    }

    static List<TextView> textViews(View v) {
        List<TextView> out = new ArrayList<>();
        textViews(v, out);
        return out;
    }

    private static void textViews(View v, List<TextView> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) textViews(((ViewGroup) v).getChildAt(i), out);
    }

    /** The text field on the top page with the given hint. */
    static EditText field(MainActivity a, String hint) {
        List<EditText> all = new ArrayList<>();
        edits(top(a), all);
        for (EditText e : all) if (hint.contentEquals(e.getHint())) return e;
        throw new AssertionError("no field " + hint);
    }

    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    static AlertDialog dialog() {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        return d;
    }

    /** Fills the dialog's text fields in order. */
    static void fill(String... values) {
        List<EditText> fields = new ArrayList<>();
        edits(dialog().getWindow().getDecorView(), fields);
        for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
    }

    private static void edits(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                edits(((ViewGroup) v).getChildAt(i), out);
    }

    /** Presses a dialog button: BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL. */
    static void press(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    /** Picks an entry of the latest list dialog by its text. */
    static void choose(String item) {
        ListView l = dialog().getListView();
        for (int i = 0; i < l.getAdapter().getCount(); i++)
            if (l.getAdapter().getItem(i).toString().equals(item)) {
                shadowOf(l).performItemClick(i);
                idle();
                return;
            }
        fail("no item " + item);
    }
}
