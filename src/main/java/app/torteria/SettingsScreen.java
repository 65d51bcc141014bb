/*
 * Builds the Settings tab as a column of views that refresh clears and rebuilds from the
 * activity's shared Data. Each control writes a field of that Data and saves it with Store.save.
 * Most controls then call refresh so the column shows the new state, and some also call
 * Alarms.reschedule or MailWatch.start, or rebuild the whole activity. Sync setup goes from a
 * pasted pairing code or a typed address and key into connect, which stores the server, turns on
 * auto sync and starts a sync. Account rows open a menu for the sender name, password or deletion.
 * editSender and pasteLogins are static and take the activity as a parameter.
 */
package app.torteria;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static app.torteria.Ui.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

/** The Settings tab. */
final class SettingsScreen extends LinearLayout implements MainActivity.Refreshable {
    /**
     * The owning activity, which supplies the live Data (a.d), strings, toasts and sync and
     * rebuild actions.
     */
    private final MainActivity a;
    /**
     * Every section method appends to this column, so the order of calls in refresh sets the order
     * of sections on screen.
     */
    private final LinearLayout col;

    SettingsScreen(MainActivity act) {
        super(act);
        a = act;
        setOrientation(VERTICAL);
        setBackgroundColor(BG);
        // The header sits outside the scroll view, so refresh, which only clears col, never
        // rebuilds it.
        addView(header(a, a.getString(R.string.settings), false),
                new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // The column starts empty, and its contents appear only once refresh runs.
        col = column(a);
        // A height of 0 with weight 1 makes the scroll view fill all space left below the header.
        addView(scroll(a, col), new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    }

    /**
     * Spacing shared by the rows added to col: an 8 dp top margin and no other margins.
     */
    private LinearLayout.LayoutParams gap() { return lpMargin(a, MATCH_PARENT, WRAP_CONTENT, 0, 0, 8, 0, 0); }

    private void btn(String t, int bg, int fg, View.OnClickListener l) {
        col.addView(button(a, t, bg, fg, l), gap());
    }

    /** On / Off toggle that applies its choice through {@code set}. */
    private void onOff(boolean now, Consumer<Boolean> set) {
        // Two chips of weight 1 split the row in half, and the chip that matches now is drawn
        // selected; 3 dp inner margins give a 6 dp gap between them.
        LinearLayout r = new LinearLayout(a);
        // The setter runs first and saves through its own lambda, then refresh redraws so the
        // selection moves to the tapped chip.
        r.addView(chip(a, a.getString(R.string.on), now, c -> { set.accept(true); refresh(); }),
                lpMargin(a, 0, WRAP_CONTENT, 1, 0, 0, 3, 0));
        r.addView(chip(a, a.getString(R.string.off), !now, c -> { set.accept(false); refresh(); }),
                lpMargin(a, 0, WRAP_CONTENT, 1, 3, 0, 0, 0));
        col.addView(r, gap());
    }

    @Override
    public void refresh() {
        // Clearing first matters because every section appends, so without it each refresh would
        // duplicate the whole screen.
        col.removeAllViews();
        // Lambdas below write straight into this live object, so the in-memory state changes
        // before Store.save writes it.
        Data d = a.d;

        syncSection(d);
        accountSection(d);

        // Mail
        col.addView(heading(a, a.getString(R.string.set_mail)));
        col.addView(text(a, a.getString(R.string.set_mark_read), 15, TEXT, false));
        col.addView(note(a, a.getString(R.string.set_mark_read_note)));
        onOff(d.markRead, v -> { d.markRead = v; Store.save(a); });

        // Comes before the reminder and new-mail sections because it warns about both, and it adds
        // nothing when no warning applies.
        notifyWarning(d);
        remindSection(d);
        newMailSection(d);

        // screen
        col.addView(heading(a, a.getString(R.string.screen_title)));
        col.addView(note(a, a.getString(R.string.screen_note)));
        LinearLayout sc = new LinearLayout(a);
        // vals and labs are parallel arrays, and the loop bound of 3 matches both of them.
        String[] vals = {"auto", "phone", "tablet"};
        int[] labs = {R.string.screen_auto, R.string.screen_phone, R.string.screen_tablet};
        for (int i = 0; i < 3; i++) {
            final String v = vals[i];
            // A chip is selected only when d.screen equals its value exactly, so a stored value
            // outside the three shows none selected.
            sc.addView(chip(a, a.getString(labs[i]), d.screen.equals(v), c -> {
                // A layout change rebuilds the whole activity with a.build instead of calling
                // refresh, and a.tab is set to 4 before that rebuild.
                d.screen = v; Store.save(a); a.tab = 4; a.build();
            }), lpMargin(a, 0, WRAP_CONTENT, 1, i == 0 ? 0 : 3, 0, i == 2 ? 0 : 3, 0));
        }
        col.addView(sc, gap());

        // updates
        col.addView(heading(a, a.getString(R.string.set_update_title)));
        col.addView(note(a, a.getString(R.string.set_update_note)));
        // The button text joins the update label and version line with a middle dot, and a tap
        // shows UpdateCheck's status.
        btn(UpdateCheck.label(a) + " · " + UpdateCheck.versionLine(a), BTN, TEXT,
                c -> UpdateCheck.status(a));

        // help
        col.addView(heading(a, a.getString(R.string.help_title)));
        LinearLayout hb = new LinearLayout(a);
        // Three equal-weight buttons with 4 dp margins on their inner sides.
        hb.addView(button(a, a.getString(R.string.help), BTN, TEXT, c -> helpDialog()),
                lpMargin(a, 0, WRAP_CONTENT, 1, 0, 0, 4, 0));
        hb.addView(button(a, a.getString(R.string.terms), BTN, TEXT, c -> License.show(a)),
                lpMargin(a, 0, WRAP_CONTENT, 1, 4, 0, 4, 0));
        hb.addView(button(a, a.getString(R.string.about), BTN, TEXT,
                c -> About.show(a, "\u2709", a.getString(R.string.app_name),
                        UpdateCheck.versionLine(a),
                        a.getString(R.string.about_tagline))), lpMargin(a, 0, WRAP_CONTENT, 1, 4, 0, 0, 0));
        col.addView(hb, gap());
    }

    /** Warning card shown when notifications are off while a feature needs them. */
    private void notifyWarning(Data d) {
        // Adds nothing unless reminders or new-mail alerts are on and notifications are blocked;
        // for example, remindOn true with notifications not allowed shows the card.
        if (!(d.remindOn || d.notifyOn) || a.notificationsAllowed()) { return; }
        LinearLayout card = card(a, CARD);
        card.addView(text(a, a.getString(R.string.notify_blocked), 14, WARN, true));
        card.addView(button(a, a.getString(R.string.notify_allow), BTN, TEXT, c -> {
            // Opens the system notification settings for this app's package.
            Intent i = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, a.getPackageName());
            // startActivity throws a RuntimeException when no activity can handle the intent, and
            // that case is caught here and shown as a generic error toast.
            try { a.startActivity(i); }
            catch (RuntimeException e) { a.toast(a.getString(R.string.mail_err_other)); }
        }), lpMargin(a, MATCH_PARENT, WRAP_CONTENT, 0, 0, 8, 0, 0));
        col.addView(card, lpMargin(a, MATCH_PARENT, WRAP_CONTENT, 0, 0, 12, 0, 0));
    }

    /** Event reminders. */
    private void remindSection(Data d) {
        col.addView(heading(a, a.getString(R.string.set_remind)));
        col.addView(text(a, a.getString(R.string.set_remind_on), 15, TEXT, false));
        col.addView(note(a, a.getString(R.string.set_remind_note)));
        // The toggle saves before rescheduling, so Alarms.reschedule reads the new remindOn value.
        onOff(d.remindOn, v -> { d.remindOn = v; Store.save(a); Alarms.reschedule(a); });
        // The style, inexact-alarm warning and test controls appear only while reminders are on;
        // onOff's refresh adds or removes them.
        if (!d.remindOn) { return; }

        // Warns when exact alarms are not permitted.
        if (!Alarms.exactAllowed(a)) {
            col.addView(text(a, a.getString(R.string.remind_inexact), 13, WARN, false),
                    lpMargin(a, MATCH_PARENT, WRAP_CONTENT, 0, 0, 6, 0, 0));
        }

        col.addView(text(a, a.getString(R.string.set_remind_style), 15, TEXT, false),
                lpMargin(a, MATCH_PARENT, WRAP_CONTENT, 0, 0, 10, 0, 0));
        LinearLayout st = new LinearLayout(a);
        // Works like onOff but writes remindLoud, and the two chips always show opposite
        // selection.
        st.addView(chip(a, a.getString(R.string.remind_loud), d.remindLoud, c -> {
            d.remindLoud = true; Store.save(a); refresh();
        }), lpMargin(a, 0, WRAP_CONTENT, 1, 0, 0, 3, 0));
        st.addView(chip(a, a.getString(R.string.remind_quiet), !d.remindLoud, c -> {
            d.remindLoud = false; Store.save(a); refresh();
        }), lpMargin(a, 0, WRAP_CONTENT, 1, 3, 0, 0, 0));
        col.addView(st, gap());

        // The test button's label and the style it tests both follow the current remindLoud, which
        // stays current because each style chip calls refresh.
        btn(a.getString(d.remindLoud ? R.string.remind_test_loud : R.string.remind_test_quiet),
                BTN, TEXT, c -> Alarms.test(a, d.remindLoud));
    }

    /** Background new-mail alerts. */
    private void newMailSection(Data d) {
        col.addView(heading(a, a.getString(R.string.set_newmail)));
        col.addView(text(a, a.getString(R.string.set_newmail_on), 15, TEXT, false));
        col.addView(note(a, a.getString(R.string.set_newmail_note)));
        onOff(d.notifyOn, v -> {
            d.notifyOn = v; Store.save(a);
            // MailWatch.start is called on both On and Off, after the save, so it sees the new
            // notifyOn.
            MailWatch.start(a);
        });
        // The interval choices and the manual check appear only while alerts are on.
        if (!d.notifyOn) { return; }

        // How often.
        col.addView(text(a, a.getString(R.string.set_newmail_every), 15, TEXT, false),
                lpMargin(a, MATCH_PARENT, WRAP_CONTENT, 0, 0, 10, 0, 0));
        LinearLayout row = new LinearLayout(a);
        // One chip per entry in Data.NOTIFY_CHOICES, selected when it equals notifyMinutes, so an
        // unlisted stored value selects none.
        for (int i = 0; i < Data.NOTIFY_CHOICES.length; i++) {
            final int m = Data.NOTIFY_CHOICES[i];
            row.addView(chip(a, EventScreen.remindLabel(a, m), d.notifyMinutes == m, c -> {
                // Saves first, then calls MailWatch.start again, then refreshes to move the
                // selection.
                d.notifyMinutes = m; Store.save(a);
                MailWatch.start(a);
                refresh();
            }), lpMargin(a, 0, WRAP_CONTENT, 1, i == 0 ? 0 : 3, 0,
                    i == Data.NOTIFY_CHOICES.length - 1 ? 0 : 3, 0));
        }
        col.addView(row, gap());
        col.addView(note(a, a.getString(R.string.set_newmail_battery)),
                lpMargin(a, MATCH_PARENT, WRAP_CONTENT, 0, 0, 6, 0, 0));

        btn(a.getString(R.string.newmail_look), BTN, TEXT, c -> {
            a.toast(a.getString(R.string.newmail_looking));
            // The checks run in order: no accounts checked gives the no-password message, every
            // check failing gives the network error, and otherwise the count decides. For example,
            // checked 3 and failed 3 gives the network error, while checked 3, failed 1 and total
            // 0 gives the none-found message.
            MailWatch.lookNow(a, r -> {
                String msg;
                if (r.checked == 0)                 msg = a.getString(R.string.mail_err_nopw);
                else if (r.failed == r.checked)     msg = a.getString(R.string.mail_err_net);
                else if (r.total() == 0)            msg = a.getString(R.string.newmail_none);
                else msg = a.getString(R.string.newmail_found, r.total());
                a.toast(msg);
            });
        });
    }

    /**
     * The help text sits in a ScrollView so long text scrolls inside the dialog, and the close
     * button has no listener, so it only dismisses the dialog.
     */
    private void helpDialog() {
        TextView t = text(a, a.getString(R.string.help_text), 14, TEXT, false);
        t.setPadding(dp(a, 20), dp(a, 8), dp(a, 20), dp(a, 8));
        ScrollView s = new ScrollView(a);
        s.addView(t);
        new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK).setTitle(R.string.help)
                .setView(s).setPositiveButton(R.string.close, null).show();
    }


    // ---------------------------------------------------------------
    // Sync
    // ---------------------------------------------------------------

    private void syncSection(Data d) {
        col.addView(heading(a, a.getString(R.string.set_sync)));
        col.addView(note(a, a.getString(R.string.set_sync_note)));

        // Decides whether the sync-only controls (sync now, auto sync, forget) are shown.
        boolean on = SyncRunner.configured(d);
        LinearLayout card = card(a, CARD);
        card.addView(text(a, on ? a.getString(R.string.sync_status_on, SyncRunner.serverLabel(d))
                            : a.getString(R.string.sync_status_off), 15, on ? GOOD : WARN, true));
        // syncAt is a millisecond timestamp shown in short date and time form, and 0 or less means
        // no last-sync line.
        if (on && d.syncAt > 0) {
            card.addView(note(a, a.getString(R.string.sync_last,
                    DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                            .format(new Date(d.syncAt)))));
        }
        // The last sync message is shown only when it is not empty.
        if (on && !d.syncMsg.isEmpty()) { card.addView(note(a, d.syncMsg)); }
        col.addView(card, gap());

        // Paste a pairing code.
        btn(a.getString(R.string.sync_paste_code), ACCENT, Color.BLACK,
                v -> Dlg.inputCode(a, a.getString(R.string.sync_code_title),
                        a.getString(R.string.sync_code_hint), this::applyCode));
        if (on) {
            // The label reads syncing while SyncRunner is running, and refresh right after syncNow
            // redraws the label.
            btn(a.getString(SyncRunner.running() ? R.string.sync_syncing : R.string.sync_now),
                    BTN, TEXT, v -> { a.syncNow(false); refresh(); });
            col.addView(text(a, a.getString(R.string.sync_auto), 15, TEXT, false),
                    lpMargin(a, MATCH_PARENT, WRAP_CONTENT, 0, 0, 10, 0, 0));
            onOff(d.autoSync, b -> { d.autoSync = b; Store.save(a); });
        }
        // The manual dialog opens with the current address filled in and the key blank.
        btn(a.getString(R.string.sync_enter_manual), BTN, TEXT,
                v -> Dlg.input2(a, a.getString(R.string.sync_enter_manual),
                        a.getString(R.string.sync_address), d.syncUrl,
                        a.getString(R.string.sync_key), "", (url, key) -> {
                            // Rejects an invalid URL or a key under 8 characters, so a 7-character
                            // key only shows a toast and saves nothing.
                            if (!Sync.validUrl(url) || key.length() < 8) {
                                a.toast(a.getString(R.string.sync_code_bad));
                                return;
                            }
                            connect(url, key);
                        }));
        if (on) {
            btn(a.getString(R.string.sync_forget), BTN, BAD,
                    v -> Dlg.confirm(a, a.getString(R.string.sync_forget),
                            a.getString(R.string.sync_forget_q),
                            a.getString(R.string.sync_forget), () -> {
                                // Forgetting the server sets an empty address and key, and
                                // autoSync keeps its current value.
                                SyncRunner.setServer(d, "", "");
                                Store.save(a);
                                refresh();
                            }));
        }
    }

    /**
     * Called with the text pasted into the code dialog.
     */
    private void applyCode(String raw) {
        Pairing.Code c = Pairing.parse(raw);
        if (c == null) { a.toast(a.getString(R.string.sync_code_bad)); return; }
        // A code with an empty app field is accepted, and only a non-empty name other than
        // torteria is refused.
        if (!c.app.isEmpty() && !c.app.equals("torteria")) {
            a.toast(a.getString(R.string.sync_code_other_app));
            return;
        }
        connect(c.url, c.key);
    }

    private void connect(String url, String key) {
        Data d = a.d;
        // setServer runs only when the address or key changes, so pasting the same code again
        // keeps the existing server state.
        if (!url.equals(d.syncUrl) || !key.equals(d.syncKey)) {
            SyncRunner.setServer(d, url, key);
        }
        // Connecting always turns on auto sync, and the refresh comes before syncNow so the card
        // shows the server as set up.
        d.autoSync = true;
        Store.save(a);
        refresh();
        a.syncNow(false);
    }

    // ---------------------------------------------------------------
    // Accounts
    // ---------------------------------------------------------------

    /** Lists the mail accounts; tapping one opens its menu. */
    private void accountSection(Data d) {
        col.addView(heading(a, a.getString(R.string.set_accounts)));
        col.addView(note(a, a.getString(R.string.set_accounts_note)));

        // Loops over a copy of the account list, and each row's click listener captures its own
        // account object x.
        for (Data.Account x : new ArrayList<>(d.accounts)) {
            LinearLayout row = card(a, CARD);
            row.setOrientation(HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(badge(a, x, 30), lpMargin(a, WRAP_CONTENT, WRAP_CONTENT, 0, 0, 0, 10, 0));
            LinearLayout mid = new LinearLayout(a);
            mid.setOrientation(VERTICAL);
            // The row title falls back to the email when the name is empty.
            mid.addView(text(a, x.name.isEmpty() ? x.email : x.name, 15, TEXT, true));
            mid.addView(note(a, x.email));
            mid.addView(text(a, a.getString(R.string.acct_sends_as,
                    x.sender.isEmpty() ? a.getString(R.string.acct_sender_none) : x.sender),
                    12, DIM, false));
            // Login status depends only on whether a password is stored.
            mid.addView(text(a, a.getString(x.password.isEmpty() ? R.string.acct_no_login
                            : R.string.acct_login_ok),
                    12, x.password.isEmpty() ? WARN : GOOD, false));
            row.addView(mid, lp(0, WRAP_CONTENT, 1));
            row.setOnClickListener(v -> accountMenu(x));
            col.addView(row, lpMargin(a, MATCH_PARENT, WRAP_CONTENT, 0, 0, 4, 0, 4));
        }
        btn(a.getString(R.string.mail_paste_logins), ACCENT, Color.BLACK, v -> pasteLogins(a));
    }

    /**
     * Builds the menu items each time it opens.
     */
    private void accountMenu(Data.Account x) {
        List<String> items = new ArrayList<>();
        items.add(a.getString(R.string.acct_sender_name));
        items.add(a.getString(R.string.acct_set_password));
        // The forget item is listed only when a password exists.
        if (!x.password.isEmpty()) { items.add(a.getString(R.string.acct_forget_login)); }
        items.add(a.getString(R.string.delete));
        Dlg.choose(a, x.email, items, i -> {
            // The choice is matched by label rather than index because the positions shift when
            // the forget item is absent.
            String it = items.get(i);
            if (it.equals(a.getString(R.string.acct_sender_name))) {
                editSender(a, x, this::refresh);
            } else if (it.equals(a.getString(R.string.acct_set_password))) {
                Dlg.input(a, a.getString(R.string.acct_set_password),
                        a.getString(R.string.acct_app_password), "", s -> {
                            // strip whitespace
                            x.password = s.replaceAll("\\s+", "");
                            // After any login change, accountsChanged tells the activity, and
                            // refresh then redraws the rows.
                            Store.save(a); a.accountsChanged(); refresh();
                        });
            } else if (it.equals(a.getString(R.string.acct_forget_login))) {
                x.password = ""; Store.save(a); a.accountsChanged(); refresh();
            } else {
                // The last remaining case is delete, which asks for confirmation first.
                Dlg.confirm(a, x.email, a.getString(R.string.acct_delete_q),
                        a.getString(R.string.delete), () -> {
                            a.d.accounts.remove(x); Store.save(a);
                            a.accountsChanged(); refresh();
                        });
            }
        });
    }

    /**
     * Asks for the name this account sends as, then offers to use it on all
     * accounts when others differ.
     */
    static void editSender(MainActivity a, Data.Account x, Runnable after) {
        Dlg.input(a, a.getString(R.string.acct_sender_name),
                a.getString(R.string.acct_sender_hint), x.sender, s -> {
                    // The name is trimmed, then saved and shown through after before asking about
                    // the other accounts.
                    String v = s.trim();
                    x.sender = v; Store.save(a); after.run();

                    boolean diff = false;
                    // diff is set when any other account has a different sender, so with one
                    // account, or when all already match, no question follows; for example,
                    // setting A to Sam when B already sends as Sam asks nothing.
                    for (Data.Account y : a.d.accounts) { if (y != x && !y.sender.equals(v)) { diff = true; } }
                    if (!diff) { return; }

                    Dlg.confirm(a, a.getString(R.string.acct_sender_name),
                            a.getString(v.isEmpty() ? R.string.acct_sender_all_none_q
                                    : R.string.acct_sender_all_q, v),
                            a.getString(R.string.acct_sender_all_yes), () -> {
                                // Applying to all accounts includes x itself, which already holds
                                // v.
                                for (Data.Account y : a.d.accounts) { y.sender = v; }
                                Store.save(a); after.run();
                            });
                });
    }

    /** Reads pasted logins and sets the password on each matching account, adding missing ones. */
    static void pasteLogins(MainActivity a) {
        Dlg.inputCode(a, a.getString(R.string.mail_paste_logins),
                a.getString(R.string.mail_logins_hint), txt -> {
                    // A null result means the text could not be read, and nothing changes.
                    List<Pairing.Login> ls = Pairing.parseLogins(txt);
                    if (ls == null) { a.toast(a.getString(R.string.mail_logins_bad)); return; }
                    for (Pairing.Login l : ls) {
                        // Accounts are matched by email, and an unmatched email becomes a new
                        // account whose name falls back to the email.
                        Data.Account x = a.d.account(l.email);
                        if (x == null) {
                            x = new Data.Account();
                            x.email = l.email;
                            x.name = l.name.isEmpty() ? l.email : l.name;
                            a.d.accounts.add(x);
                        }
                        // Whitespace is stripped from the password, the same as in the manual
                        // password entry.
                        x.password = l.password.replaceAll("\\s+", "");
                    }
                    Store.save(a); a.accountsChanged();
                    a.toast(a.getString(R.string.mail_logins_ok, ls.size()));
                    // As a static method it has no screen to refresh, so it redisplays the
                    // activity's current tab instead.
                    a.showTab(a.tab);
                });
    }
}
