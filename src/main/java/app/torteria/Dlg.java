/*
 * Builds the app's small modal dialogs from one builder and one styled text field. The entry
 * helpers stack fields in a padded vertical box and hand it to a shared show step. That step adds
 * OK and Cancel, raises the keyboard and focuses a field, and passes trimmed text to the caller's
 * callback only on OK. Choice, confirm and message dialogs use the same builder directly, and two
 * clipboard helpers read and write plain text while swallowing any failure.
 */
package app.torteria;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static app.torteria.Ui.button;
import static app.torteria.Ui.dp;
import static app.torteria.Ui.lpMargin;

/// Small themed dialog helpers (text entry, choice, confirm). All dialogs are styled by Ui colours.
final class Dlg {
  private Dlg() {}

  static AlertDialog.Builder builder(Activity a) { return new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK); }

  /**
   * Returns a styled field with suggestions turned off, and null init becomes empty text.
   * Multi-line fields start three lines tall, grow to six and keep their text at the top-left,
   * while single-line ones stay on one line.
   */
  static FixedCursorEditText field(Activity a, CharSequence hint, String init, boolean multi) {
    var e = new FixedCursorEditText(a);
    e.setHint(hint);
    e.setText(init == null ? "" : init);
    e.setTextColor(Ui.TEXT);
    e.setHintTextColor(Ui.DIM);
    e.setTextSize(16 * Ui.k);
    e.setBackground(Ui.round(Ui.CARD, 10, a));
    e.setPadding(dp(a, 12), dp(a, 10), dp(a, 12), dp(a, 10));
    if (multi) { e.setSingleLine(false); e.setMinLines(3); e.setMaxLines(6); e.setGravity(Gravity.TOP | Gravity.START);
      e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS); }
    else { e.setSingleLine(true); e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS); }
    // Puts the caret after the initial text, e.g. after all five characters of "hello", so typing
    // appends.
    e.setSelection(e.getText().length());
    return e;
  }

  private static LinearLayout box(Activity a) {
    var b = new LinearLayout(a); b.setOrientation(LinearLayout.VERTICAL);
    b.setPadding(dp(a, 20), dp(a, 8), dp(a, 20), 0); return b;
  }
  /**
   * Layout for each stacked child: full width with a 6 dp top margin.
   */
  private static LinearLayout.LayoutParams gap(Activity a) { return lpMargin(a, MATCH_PARENT, WRAP_CONTENT, 0, 0, 6, 0, 0); }

  /**
   * Calls ok with the trimmed text only when OK is pressed; Cancel calls nothing.
   */
  static void input(Activity a, CharSequence title, CharSequence hint, String init, Consumer<String> ok) {
    var b = box(a);
    var e = field(a, hint, init, false);
    b.addView(e, gap(a));
    show(a, title, b, e, () -> ok.accept(e.getText().toString().trim()));
  }

  static void input2(Activity a, CharSequence title, CharSequence h1, String i1, CharSequence h2, String i2,
                     BiConsumer<String, String> ok) {
    var b = box(a);
    var e1 = field(a, h1, i1, false);
    var e2 = field(a, h2, i2, false);
    b.addView(e1, gap(a)); b.addView(e2, gap(a));
    // Both values are read and trimmed when OK is pressed and passed in field order.
    show(a, title, b, e1, () -> ok.accept(e1.getText().toString().trim(), e2.getText().toString().trim()));
  }

  /// Multi-line entry with a button that pastes the clipboard into it.
  static void inputCode(Activity a, CharSequence title, CharSequence hint, Consumer<String> ok) {
    var b = box(a);
    var e = field(a, hint, "", true);
    b.addView(button(a, a.getString(R.string.paste_clip), Ui.BTN, Ui.TEXT, v -> {
      String clip = clipboard(a);
      // An empty or unreadable clipboard leaves the field unchanged.
      if (!clip.isEmpty()) { e.setText(clip); e.setSelection(e.getText().length()); }
    }), gap(a));
    b.addView(e, gap(a));
    show(a, title, b, e, () -> ok.accept(e.getText().toString().trim()));
  }

  /**
   * Returns the first clip item coerced to text, or an empty string when there is no service, no
   * clip, no items, null text or any exception, so callers need only an isEmpty check.
   */
  static String clipboard(Context a) {
    try {
      var cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
      ClipData clip = cm != null ? cm.getPrimaryClip() : null;
      if (clip == null || clip.getItemCount() == 0) return "";
      CharSequence s = clip.getItemAt(0).coerceToText(a);
      return s == null ? "" : s.toString();
    } catch (Exception e) { return ""; }   // clipboard query is best-effort
  }

  /// Copies plain text to the clipboard; failures are ignored.
  static void copy(Context a, String text) {
    try {
      var cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
      if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("text", text));
    } catch (Exception ignored) {}
  }

  private static void show(Activity a, CharSequence title, View body, FixedCursorEditText focus, Runnable ok) {
    var d = builder(a).setTitle(title).setView(body)
      .setPositiveButton(R.string.ok, (x, y) -> ok.run())
      .setNegativeButton(R.string.cancel, null).create();
    // Shows the keyboard on open and resizes the window so the fields stay visible above it.
    d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    d.show();
    // Focus is requested after show, once the body is inside the dialog's window.
    focus.requestFocus();
  }

  /**
   * pick receives the index of the tapped entry in items; Cancel calls nothing.
   */
  static void choose(Activity a, CharSequence title, List<String> items, IntConsumer pick) {
    builder(a).setTitle(title)
      .setItems(items.toArray(new String[0]), (x, which) -> pick.accept(which))
      .setNegativeButton(R.string.cancel, null)
      .show();
  }

  /**
   * The positive button carries the caller's action label and runs run; Cancel only closes the
   * dialog.
   */
  static void confirm(Activity a, CharSequence title, CharSequence msg, CharSequence action, Runnable run) {
    builder(a).setTitle(title).setMessage(msg)
      .setPositiveButton(action, (x, y) -> run.run())
      .setNegativeButton(R.string.cancel, null)
      .show();
  }

  static void message(Activity a, CharSequence title, CharSequence msg) {
    builder(a).setTitle(title).setMessage(msg).setPositiveButton(R.string.ok, null).show();
  }
}
