/*
 * Builds a full-screen vertical view that shows one mail message and the actions on it. The
 * constructor draws a placeholder straight away and calls load(), which fetches the body on Lib.BG
 * and posts the result back to Lib.MAIN. There the body and error fields are set and draw()
 * rebuilds the whole view. draw() is the single rebuild path for the loaded body, a load error and
 * a toggled seen flag. Reply, reply-all and forward wait for the loaded body and hand a Mail.Out
 * to activity.compose, while mark read/unread and delete run their mail calls on the background
 * executor.
 */
package app.torteria;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

// One message open: header (who it's from, when), the attachments and the body text.
// Reply / reply-all / forward and mark read-unread / delete act on it.
final class ReadScreen extends LinearLayout {
    private final MainActivity activity;
    private final Data.Account acct;
    private final String kind;
    private final Mail.Msg msg;
    private final LinearLayout content;
    private Mail.Body body;
    /**
     * An empty string means no error. While body is null, draw() shows the loading text in that
     * case and otherwise this text in Ui.BAD.
     */
    private String error = "";

    ReadScreen(MainActivity act, Data.Account account, String folderKind, Mail.Msg message) {
        super(act);
        activity = act;
        acct = account;
        kind = folderKind;
        msg = message;
        setOrientation(VERTICAL);
        setBackgroundColor(Ui.BG);
        // A clickable view consumes the touches it receives instead of letting them pass on to
        // views beneath it.
        setClickable(true);

        // Created once and reused by every draw(), which empties and refills it rather than
        // replacing it.
        content = Ui.column(activity);
        draw();
        load();
    }

    private void draw() {
        removeAllViews();
        // content is wrapped in a new scroll view on each redraw, so it must first leave the old
        // one, because Android throws IllegalStateException when a view that still has a parent is
        // added again.
        if (content.getParent() instanceof ViewGroup) {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        addView(Ui.header(activity, msg.subject.isEmpty() ? activity.getString(R.string.mail_nosubject)
                : msg.subject, true), new LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        content.removeAllViews();
        content.addView(Ui.text(activity, msg.subject.isEmpty()
                ? activity.getString(R.string.mail_nosubject) : msg.subject, 18f, Ui.TEXT, true),
                Ui.lpMargin(activity, MATCH_PARENT, WRAP_CONTENT, 0, 0, 6, 0, 4));
        LinearLayout who = new LinearLayout(activity);
        who.addView(Ui.badge(activity, acct, 30), Ui.lpMargin(activity, WRAP_CONTENT, WRAP_CONTENT, 0, 0, 0, 10, 0));
        LinearLayout mid = new LinearLayout(activity);
        mid.setOrientation(VERTICAL);
        // The address is appended only when it is set and differs from the display name, so "Ann"
        // with "a@x" shows "Ann  <a@x>" and "a@x" with "a@x" shows just "a@x".
        mid.addView(Ui.text(activity, msg.from
                + (msg.fromAddr.isEmpty() || msg.fromAddr.equals(msg.from) ? ""
                : "  <" + msg.fromAddr + ">"), 14f, Ui.TEXT, true));
        if (body != null && !body.to.isEmpty())
            mid.addView(Ui.note(activity, activity.getString(R.string.mail_to_prefix) + " " + body.to));
        if (body != null && !body.cc.isEmpty()) mid.addView(Ui.note(activity, "Cc: " + body.cc));
        // Prefers the loaded body's time and falls back to the list entry's. Zero counts as
        // unknown, so when both are zero no date line is shown.
        long time = body != null && body.time != 0 ? body.time : msg.time;
        if (time != 0) mid.addView(Ui.note(activity,
                DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(time))));
        who.addView(mid, Ui.lp(0, WRAP_CONTENT, 1));
        content.addView(who, Ui.lpMargin(activity, MATCH_PARENT, WRAP_CONTENT, 0, 0, 6, 0, 8));

        if (body == null) {
            content.addView(Ui.text(activity, error.isEmpty()
                    ? activity.getString(R.string.mail_loading) : error, 14f,
                    error.isEmpty() ? Ui.DIM : Ui.BAD, false));
        } else {
            if (!body.files.isEmpty()) {
                // Attachments: installable packages can only be saved, the rest also opened.
                content.addView(Ui.text(activity, activity.getString(R.string.mail_attachments),
                        13f, Ui.WARN, true), Ui.lpMargin(activity, MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, 0, 4));
                for (Mail.Att att : body.files) content.addView(attachmentRow(att),
                        Ui.lpMargin(activity, MATCH_PARENT, WRAP_CONTENT, 0, 0, 3, 0, 3));
                content.addView(new View(activity), Ui.lpMargin(activity, MATCH_PARENT, Ui.dp(activity, 6), 0, 0, 0, 0, 0));
            }
            // This local shadows the field, which is why the field is reached through this.body
            // here.
            TextView body = Ui.text(activity, this.body.text.isEmpty()
                    ? activity.getString(R.string.mail_no_text) : this.body.text, 15f, Ui.TEXT, false);
            body.setTextIsSelectable(true);
            body.setLineSpacing(0, 1.1f);
            content.addView(body);
        }
        // A height of 0 with weight 1 makes the scroll area take all the space left between the
        // header and the two button rows.
        addView(Ui.scroll(activity, content), new LayoutParams(MATCH_PARENT, 0, 1));

        LinearLayout acts = new LinearLayout(activity);
        acts.setPadding(Ui.dp(activity, 8), Ui.dp(activity, 4), Ui.dp(activity, 8), Ui.dp(activity, 6));
        acts.addView(Ui.button(activity, activity.getString(R.string.mail_reply), Ui.ACCENT, Color.BLACK,
                v -> reply(false)), Ui.lpMargin(activity, 0, WRAP_CONTENT, 1, 3, 0, 3, 0));
        acts.addView(Ui.button(activity, activity.getString(R.string.mail_reply_all), Ui.BTN, Ui.TEXT,
                v -> reply(true)), Ui.lpMargin(activity, 0, WRAP_CONTENT, 1, 3, 0, 3, 0));
        acts.addView(Ui.button(activity, activity.getString(R.string.mail_forward), Ui.BTN, Ui.TEXT,
                v -> forward()), Ui.lpMargin(activity, 0, WRAP_CONTENT, 1, 3, 0, 3, 0));
        addView(acts, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        LinearLayout acts2 = new LinearLayout(activity);
        acts2.setPadding(Ui.dp(activity, 8), 0, Ui.dp(activity, 8), Ui.dp(activity, 6));
        // The label follows the current msg.seen. toggleSeen() flips that flag and redraws, so the
        // button always offers the opposite state.
        acts2.addView(Ui.button(activity, activity.getString(msg.seen
                        ? R.string.mail_mark_unread : R.string.mail_mark_read), Ui.BTN, Ui.TEXT,
                v -> toggleSeen()), Ui.lpMargin(activity, 0, WRAP_CONTENT, 1, 3, 0, 3, 0));
        acts2.addView(Ui.button(activity, activity.getString(R.string.delete), Ui.BTN, Ui.BAD,
                v -> delete()), Ui.lpMargin(activity, 0, WRAP_CONTENT, 1, 3, 0, 3, 0));
        addView(acts2, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    // One attachment: its name and size, with open (unless installable) and save buttons.
    private View attachmentRow(Mail.Att att) {
        LinearLayout row = Ui.card(activity, Ui.CARD_OFF);
        row.setClickable(false);
        // A negative size means the size is unknown, and the name is then shown without a size
        // suffix.
        TextView name = Ui.text(activity, "\uD83D\uDCCE " + att.name + (att.size >= 0
                ? "  (" + Attach.size(att.size) + ")" : ""), 14f, Ui.TEXT, true);
        row.addView(name);
        LinearLayout h = new LinearLayout(activity);
        if (!Mail.installable(att.name, att.mime)) {
            h.addView(Ui.button(activity, activity.getString(R.string.att_open), Ui.ACCENT, Color.BLACK,
                    v -> Attach.open(activity, acct, kind, msg.uid, att)), Ui.lpMargin(activity, 0, WRAP_CONTENT, 1, 0, 6, 3, 0));
        }
        h.addView(Ui.button(activity, activity.getString(R.string.att_save), Ui.BTN, Ui.TEXT,
                v -> Attach.save(activity, acct, kind, msg.uid, att)), Ui.lpMargin(activity, 0, WRAP_CONTENT, 1, 3, 6, 0, 0));
        row.addView(h);
        return row;
    }

    private void load() {
        // The setting is read on the calling thread before the task starts, so the worker keeps
        // the value that held when the message was opened.
        final boolean mark = activity.d.markRead;
        Lib.BG.execute(() -> {
            Mail.Body b = null;
            String err = "";
            try {
                b = Mail.read(acct, kind, msg.uid, mark);
            } catch (Mail.Fail f) {
                err = MailScreen.errorText(activity, f);
            }
            // b and err are reassigned above, so they are copied into final locals that the posted
            // lambda may capture.
            final Mail.Body done = b;
            final String ee = err;
            Lib.MAIN.post(() -> {
                body = done;
                error = ee;
                // The local seen flag is raised only when the read succeeded with marking
                // requested, which keeps the toggle label in step.
                if (done != null && mark) msg.seen = true;
                // If the screen was already closed, the fields are still updated but no views are
                // rebuilt for a detached screen.
                if (isAttachedToWindow() || getParent() != null) draw();
            });
        });
    }

    private void reply(boolean all) {
        // Recipients, quoted text and threading headers all come from the body, so replying does
        // nothing until it has loaded.
        if (body == null) return;
        Data.Account from = senderFor();
        Mail.Out out = new Mail.Out();
        // In the sent folder a reply goes to the original recipients. Elsewhere it goes to the
        // sender, using the list entry's address and falling back to the body's.
        out.to = kind.equals("sent") ? body.to : (msg.fromAddr.isEmpty() ? body.fromAddr : msg.fromAddr);
        if (all) {
            StringBuilder cc = new StringBuilder();
            // Reply-all merges To and Cc, drops blank entries, the sending account's own address
            // (bare or inside angle brackets) and any address already in the To line, compared as
            // whole addresses. For example, from me@y, replying to s@x, with To "me@y, b@z" and
            // Cc "s@x, as@x", gives Cc "b@z, as@x".
            for (String part : (body.to + "," + body.cc).split(",")) {
                String low = part.trim();
                if (low.isEmpty()) continue;
                if (low.equalsIgnoreCase(from.email)
                        || low.toLowerCase().contains("<" + from.email.toLowerCase() + ">")
                        || Arrays.asList(out.to.toLowerCase().split("\\s*,\\s*"))
                                .contains(low.toLowerCase())) continue;
                if (cc.length() > 0) cc.append(", ");
                cc.append(low);
            }
            out.cc = cc.toString();
        }
        out.subject = Mail.reSubject(msg.subject);
        // Quotes the body under the sender's display name, or under the bare address when no name
        // is set.
        out.text = Mail.quote(msg.from.isEmpty() ? msg.fromAddr : msg.from,
                body.time != 0 ? body.time : msg.time, body.text);
        // Copying Message-ID and References lets the reply thread with this message.
        out.inReplyTo = body.messageId;
        out.references = body.references;
        activity.compose(from, out);
    }

    /**
     * In the sent folder, and before the body loads, the viewing account is used. Otherwise
     * addressedTo chooses one from To and Cc, with acct given as its third argument.
     */
    private Data.Account senderFor() {
        // Outside the sent folder, answer from the account the mail was addressed to.
        return kind.equals("sent") || body == null
                ? acct : activity.d.addressedTo(body.to, body.cc, acct);
    }

    private void forward() {
        if (body == null) return;
        Mail.Out out = new Mail.Out();
        // Compares the first four characters ignoring case, so "FWD: x" and "fwd: x" are left as
        // they are, while "Fw: x" becomes "Fwd: Fw: x".
        out.subject = msg.subject.regionMatches(true, 0, "fwd:", 0, 4)
                ? msg.subject : "Fwd: " + msg.subject;
        // The two leading newlines leave blank lines above the forwarded block for the user's own
        // text.
        out.text = "\n\n---------- " + activity.getString(R.string.mail_forwarded) + " ----------\n"
                + activity.getString(R.string.mail_from_prefix) + ": " + msg.from + " <" + msg.fromAddr + ">\n"
                + activity.getString(R.string.mail_to_prefix) + ": " + body.to + "\n"
                + activity.getString(R.string.mail_subject_prefix) + ": " + msg.subject + "\n\n" + body.text;
        activity.compose(senderFor(), out);
    }

    private void toggleSeen() {
        final boolean now = !msg.seen;
        // The flag is flipped and the view redrawn before the server call. A Mail.Fail from
        // setSeen is dropped, and the local flag stays as set.
        msg.seen = now;
        draw();
        Lib.BG.execute(() -> {
            try {
                Mail.setSeen(acct, kind, msg.uid, now);
            } catch (Mail.Fail ignored) {
            }
        });
    }

    private void delete() {
        // In the trash folder the question uses the delete-forever wording, while other folders
        // get the plain delete question.
        Dlg.confirm(activity, activity.getString(R.string.delete),
                activity.getString(kind.equals("trash")
                        ? R.string.mail_delete_forever_q : R.string.mail_delete_q),
                activity.getString(R.string.delete), () -> Lib.BG.execute(() -> {
            String err = "";
            try {
                Mail.delete(acct, kind, msg.uid);
            } catch (Mail.Fail f) {
                err = MailScreen.errorText(activity, f);
            }
            final String ee = err;
            Lib.MAIN.post(() -> {
                // On failure the user sees a toast and the screen stays open. On success the
                // message is dropped from activity.mail by account email, folder kind and uid, and
                // then this screen is popped.
                if (!ee.isEmpty()) {
                    activity.toast(ee);
                    return;
                }
                activity.mail.removeMsg(acct.email, kind, msg.uid);
                activity.pop();
            });
        }));
    }

}
