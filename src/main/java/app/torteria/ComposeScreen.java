/*
 * Builds the new-message form as one vertical column and sends the result through Mail. The sender
 * line, the account chips (shown when more than one account exists), the To and Cc fields with
 * contact pickers, the subject and the body all start from the prefill passed in. The body holds
 * the sender's signature, which swapSignature rewrites when another chip is tapped. send() checks
 * the addresses, then go() calls Mail.send on Lib.BG and posts the outcome back to Lib.MAIN.
 * back() compares the fields with the prefill and with firstText to decide whether to ask before
 * discarding.
 */
package app.torteria;

import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** The new-message writer. */
final class ComposeScreen extends LinearLayout implements MainActivity.Backable {
  private final MainActivity activity;
  private final Mail.Out pre;
  /**
   * The account used for sending. It may be null, and both the sender editor and send() then do
   * nothing. The chips replace it.
   */
  private Data.Account from;

  private FixedCursorEditText to;
  private FixedCursorEditText cc;
  private FixedCursorEditText subject;
  private FixedCursorEditText text;
  private TextView fromLine;
  private TextView sendBtn;
  /**
   * sending blocks a second send while one is running. skipAsk lets back() pass without the
   * discard question after a successful send or a confirmed discard.
   */
  private boolean sending, skipAsk;
  /**
   * The body as first filled in. back() treats any difference as an edit, and swapSignature moves
   * this baseline along when the body was still untouched.
   */
  private String firstText;

  ComposeScreen(MainActivity act, Data.Account f, Mail.Out prefill) {
    super(act);
    activity = act; from = f; pre = prefill;
    setOrientation(VERTICAL);
    setBackgroundColor(Ui.BG);
    setClickable(true);
    addView(Ui.header(activity, activity.getString(R.string.mail_new), true),
        new LayoutParams(MATCH_PARENT, WRAP_CONTENT));

    LinearLayout b = Ui.column(activity);

    fromLine = Ui.text(activity, "", 15, Ui.TEXT, true);
    fromLine.setOnClickListener(v -> {
      if (from == null) return;
      SettingsScreen.editSender(activity, from, () -> showFrom(null));
    });
    b.addView(fromLine, Ui.lpMargin(activity, MATCH_PARENT, WRAP_CONTENT, 0, 0, 4, 0, 2));
    b.addView(Ui.note(activity, activity.getString(R.string.mail_from_tap)),
        Ui.lpMargin(activity, MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, 0, 2));

    if (activity.d.accounts.size() > 1) {
      HorizontalScrollView hs = new HorizontalScrollView(activity);
      hs.setHorizontalScrollBarEnabled(false);
      LinearLayout row = new LinearLayout(activity);
      for (Data.Account a : activity.d.accounts) {
        // A chip shows the account name, or the email when the name is empty, and starts selected
        // for the account that is already chosen.
        TextView c = Ui.chip(activity, a.name.isEmpty() ? a.email : a.name,
            a == from, v -> {
              // Runs before from changes because swapSignature needs the old account to find its
              // signature block.
              if (from != a) swapSignature(from, a);
              from = a;
              showFrom(row);
            });
        row.addView(c, Ui.lpMargin(activity, WRAP_CONTENT, WRAP_CONTENT, 0, 0, 0, 6, 0));
      }
      hs.addView(row);
      b.addView(hs, Ui.lpMargin(activity, MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, 0, 4));
    }
    // Passing null only sets the sender text, since each chip already took its selected state when
    // it was created.
    showFrom(null);

    to = Dlg.field(activity, activity.getString(R.string.mail_to_hint), pre.to, false);
    to.setInputType(InputType.TYPE_CLASS_TEXT
        | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    LinearLayout toRow = new LinearLayout(activity);
    toRow.setGravity(Gravity.CENTER_VERTICAL);
    toRow.addView(to, Ui.lp(0, WRAP_CONTENT, 1));
    toRow.addView(Ui.headButton(activity, "\uD83D\uDC65", v -> pickPerson(to)),
        Ui.lp(WRAP_CONTENT, WRAP_CONTENT, 0));
    b.addView(toRow, Ui.lpMargin(activity, MATCH_PARENT, WRAP_CONTENT, 0, 0, 4, 0, 0));

    cc = Dlg.field(activity, "Cc", pre.cc, false);
    cc.setInputType(InputType.TYPE_CLASS_TEXT
        | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    LinearLayout ccRow = new LinearLayout(activity);
    ccRow.setGravity(Gravity.CENTER_VERTICAL);
    ccRow.addView(cc, Ui.lp(0, WRAP_CONTENT, 1));
    ccRow.addView(Ui.headButton(activity, "\uD83D\uDC65", v -> pickPerson(cc)),
        Ui.lp(WRAP_CONTENT, WRAP_CONTENT, 0));
    b.addView(ccRow, Ui.lpMargin(activity, MATCH_PARENT, WRAP_CONTENT, 0, 0, 4, 0, 0));

    subject = Dlg.field(activity, activity.getString(R.string.mail_subject_hint),
        pre.subject, false);
    b.addView(subject, Ui.lpMargin(activity, MATCH_PARENT, WRAP_CONTENT, 0, 0, 4, 0, 0));

    // Signature with the dash-dash-space separator, below the caret and above the quoted text.
    String sig = (from == null || from.sig.isEmpty()) ? "" : "\n\n-- \n" + from.sig;
    // With no prefilled text the body is only the signature block. Otherwise a newline, the
    // signature and then the prefilled text follow in that order.
    String start = pre.text.isEmpty() ? sig
        : "\n" + sig + pre.text;
    firstText = start;
    text = Dlg.field(activity, activity.getString(R.string.mail_text_hint), start, true);
    text.setMinLines(8);
    text.setMaxLines(200);
    // Moves the caret to the start so typing begins above the signature and any quoted text.
    text.setSelection(0);
    b.addView(text, Ui.lpMargin(activity, MATCH_PARENT, WRAP_CONTENT, 0, 0, 4, 0, 0));

    LinearLayout tools = new LinearLayout(activity);
    tools.addView(Ui.button(activity, activity.getString(R.string.mail_template),
        Ui.BTN, Ui.TEXT, v -> pickTemplate()),
        Ui.lpMargin(activity, 0, WRAP_CONTENT, 1, 0, 0, 4, 0));
    tools.addView(Ui.button(activity, activity.getString(R.string.mail_signature),
        Ui.BTN, Ui.TEXT, v -> pickSignature()),
        Ui.lpMargin(activity, 0, WRAP_CONTENT, 1, 4, 0, 0, 0));
    b.addView(tools, Ui.lpMargin(activity, MATCH_PARENT, WRAP_CONTENT, 0, 0, 8, 0, 0));

    sendBtn = Ui.button(activity, activity.getString(R.string.mail_send),
        Ui.ACCENT, Color.BLACK, v -> send());
    b.addView(sendBtn, Ui.lpMargin(activity, MATCH_PARENT, WRAP_CONTENT, 0, 0, 10, 0, 0));
    addView(Ui.scroll(activity, b), new LayoutParams(MATCH_PARENT, 0, 1));
  }

  private void showFrom(LinearLayout chips) {
    fromLine.setText(activity.getString(R.string.mail_from_prefix) + ": "
        + (from == null ? "" : from.fromText()));
    if (chips == null) return;
    // Child i is matched to accounts.get(i) because the constructor added the chips in list order.
    for (int i = 0; i < chips.getChildCount(); i++) {
      TextView c = (TextView) chips.getChildAt(i);
      Data.Account a = activity.d.accounts.get(i);
      boolean on = a == from;
      c.setTextColor(on ? Color.BLACK : Ui.TEXT);
      Ui.pressable(c, on ? Ui.ACCENT : Ui.BTN, 20, activity);
    }
  }

  private void swapSignature(Data.Account a, Data.Account b) {
    String cur = text.getText().toString();
    // Searches for "-- \n" plus the signature without the blank lines before it, so the block is
    // found wherever it sits in the body.
    String old = a == null || a.sig.isEmpty() ? "" : "-- \n" + a.sig;
    String nxt = b.sig.isEmpty() ? "" : "-- \n" + b.sig;
    String swapped = null;
    // Every copy of the old block is replaced with the new one. If the new account has no
    // signature, the block is removed and its leading blank lines stay.
    if (!old.isEmpty() && cur.contains(old)) swapped = cur.replace(old, nxt);
    else if (old.isEmpty() && !nxt.isEmpty() && cur.trim().isEmpty())
      swapped = "\n\n" + nxt;
    // Nothing changes when no rule applied or the text would come out the same, so firstText keeps
    // its value.
    if (swapped == null || swapped.equals(cur)) return;
    // Checked before setText. If the body was untouched, the swapped text becomes the new
    // baseline, so switching accounts alone does not count as an edit in back(). For example,
    // "\n\n-- \nA" becomes "\n\n-- \nB" and firstText follows it.
    boolean pristine = cur.equals(firstText);
    text.setText(swapped);
    text.setSelection(0);
    if (pristine) firstText = swapped;
  }

  private void pickPerson(FixedCursorEditText target) {
    if (activity.d.contacts.isEmpty()) {
      activity.toast(activity.getString(R.string.people_none_short));
      return;
    }
    // The sort works on a copy, so index i from the dialog points into cs and the shared contact
    // list keeps its order.
    List<Data.Contact> cs = new ArrayList<>(activity.d.contacts);
    Collections.sort(cs, (x, y) ->
        (x.name.isEmpty() ? x.email : x.name).compareToIgnoreCase(
        y.name.isEmpty() ? y.email : y.name));
    List<String> names = new ArrayList<>();
    for (Data.Contact c : cs)
      names.add((c.name.isEmpty() ? "" : c.name + "  ") + "<" + c.email + ">");
    Dlg.choose(activity, activity.getString(R.string.tab_people), names, i -> {
      String cur = target.getText().toString().trim();
      String add = cs.get(i).email;
      if (!cur.isEmpty())
        add = cur + (cur.endsWith(",") ? " " : ", ") + add;
      target.setText(add);
      target.setSelection(target.getText().length());
    });
  }

  private void pickTemplate() {
    if (activity.d.tpls.isEmpty()) {
      activity.toast(activity.getString(R.string.mail_no_templates));
      return;
    }
    List<String> names = new ArrayList<>();
    for (Data.Tpl t : activity.d.tpls) names.add(t.name);
    Dlg.choose(activity, activity.getString(R.string.mail_template), names, i -> {
      // The dialog index maps straight into tpls because the names were built in the same order.
      Data.Tpl t = activity.d.tpls.get(i);
      // A template fills the subject only while it is blank. The template body goes in front of
      // any existing text, with a blank line between.
      if (subject.getText().toString().trim().isEmpty())
        subject.setText(t.subject);
      String cur = text.getText().toString();
      text.setText(t.body + (cur.trim().isEmpty() ? "" : "\n\n" + cur));
      text.setSelection(0);
    });
  }

  private void pickSignature() {
    if (activity.d.sigs.isEmpty()) {
      activity.toast(activity.getString(R.string.mail_no_signatures));
      return;
    }
    List<String> names = new ArrayList<>();
    for (Data.Sig s : activity.d.sigs) names.add(s.name);
    Dlg.choose(activity, activity.getString(R.string.mail_signature), names, i -> {
      String cur = text.getText().toString();
      // Appends the block after the current text and adds a newline first unless the text is empty
      // or already ends with one. "Hi" becomes "Hi\n\n-- \nSig".
      text.setText(cur + (cur.endsWith("\n") || cur.isEmpty() ? "" : "\n")
          + "\n-- \n" + activity.d.sigs.get(i).text);
      text.setSelection(0);
    });
  }

  private void send() {
    if (sending || from == null) return;
    Mail.Out o = new Mail.Out();
    o.to = to.getText().toString().trim();
    o.cc = cc.getText().toString().trim();
    o.subject = subject.getText().toString().trim();
    // The body is kept untrimmed. The address fields and the subject are trimmed.
    o.text = text.getText().toString();
    // The threading headers come unchanged from the prefill, so a reply keeps its place in the
    // thread.
    o.inReplyTo = pre.inReplyTo;
    o.references = pre.references;
    try {
      if (Mail.addresses(o.to).length == 0) {
        activity.toast(activity.getString(R.string.mail_err_address));
        return;
      }
      // The Cc result is discarded. The call is made only so that a malformed Cc throws Mail.Fail
      // before anything is sent.
      Mail.addresses(o.cc);
    } catch (Mail.Fail f) {
      activity.toast(MailScreen.errorText(activity, f) + " "
          + f.getMessage().replaceFirst("^address: ?", ""));
      return;
    }
    if (o.subject.isEmpty()) {
      // An empty subject needs confirmation, and go runs only from the dialog's confirm action.
      Dlg.confirm(activity, activity.getString(R.string.mail_send),
          activity.getString(R.string.mail_no_subject_q),
          activity.getString(R.string.mail_send), () -> go(o));
      return;
    }
    go(o);
  }

  private void go(Mail.Out o) {
    // Set on the main thread before the background work starts, so a second tap returns early in
    // send().
    sending = true;
    sendBtn.setText(R.string.mail_sending);
    // Captured so that tapping a different chip while the send is running does not change the
    // account being used.
    final Data.Account acct = from;
    Lib.BG.execute(() -> {
      String err = "";
      try { Mail.send(acct, o); }
      catch (Mail.Fail f) { err = MailScreen.errorText(activity, f); }
      final String e = err;
      // The result comes back on the main thread because it updates views. On an error the screen
      // stays open with its text.
      Lib.MAIN.post(() -> {
        sending = false;
        sendBtn.setText(R.string.mail_send);
        if (!e.isEmpty()) { activity.toast(e); return; }
        activity.toast(activity.getString(R.string.mail_sent));
        // Set before pop so that a later back() passes without the discard question.
        skipAsk = true;
        activity.pop();
      });
    });
  }

  @Override public boolean back() {
    if (skipAsk || sending) return true;
    // To is compared trimmed, while the subject and body are compared exactly. Cc does not take
    // part.
    boolean dirty = !to.getText().toString().trim().equals(pre.to.trim())
        || !subject.getText().toString().equals(pre.subject)
        || !text.getText().toString().equals(firstText);
    if (!dirty) return true;
    Dlg.confirm(activity, activity.getString(R.string.mail_new),
        activity.getString(R.string.mail_discard_q),
        activity.getString(R.string.mail_discard), () -> {
      skipAsk = true; activity.pop();
    });
    // Returning false keeps the screen open until the discard dialog is confirmed.
    return false;
  }
}
