/*
 * Draws the mail tab for the current account and keeps the state behind it: the shown folder's
 * messages, a load flag, an error, and a separate cross-account search mode. refresh throws away
 * and rebuilds every child view from these fields, and when the shown list is stale it calls load.
 * load reads the file cache first, then syncs or pages on Lib.BG and posts the outcome back to
 * Lib.MAIN, where it is applied and written to MailCache. Both load and search stamp each job with
 * a generation counter, so reset, stopSearch or a newer job makes late results be dropped.
 */
package app.torteria;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Implements MainActivity.Refreshable so the activity can ask it to redraw.
 */
final class MailScreen extends LinearLayout implements MainActivity.Refreshable {

    private final MainActivity activity;

    /**
     * Folder kind being shown; folder chips set it to one of the Mail.KINDS values.
     */
    private String kind = "inbox";
    private List<Mail.Msg> msgs = new ArrayList<>();
    /**
     * Folder validity from the last sync or cache read, passed back to Mail.sync and saved with
     * the cache; reset sets it to 0.
     */
    private long validity = 0;
    private boolean more;
    /**
     * True while a load job runs; load returns at once while it is set, and refresh hides the more
     * button and skips its auto-load.
     */
    private boolean loading;
    /**
     * Raised by each load and by reset; a posted load result applies only if gen still equals the
     * value it captured.
     */
    private int gen;
    private final LinearLayout col;
    private String error = "";
    /**
     * Key of the account and folder last loaded; refresh compares it with key(acct) to decide
     * whether a load is needed and whether "empty" may be shown.
     */
    private String loadedFor = "";

    private boolean searching;
    private String query = "";
    /**
     * Search results from all accounts, kept newest first.
     */
    private List<Mail.Msg> hits = new ArrayList<>();
    private boolean searchBusy;
    /**
     * searchDone counts accounts that have reported back, found messages or failed; the search
     * counts as finished once it reaches searchTotal.
     */
    private int searchTotal, searchDone;
    private final List<String> searchErrors = new ArrayList<>();
    /**
     * Kept across refreshes so typed text survives each redraw of the search view.
     */
    private FixedCursorEditText box;
    private int searchGen;
    /**
     * Time of the last finished load, success or failure; refresh reloads once it is more than a
     * minute old.
     */
    private long lastSync;

    /**
     * Page size for syncs and for "more"; a page with fewer rows than this means the folder has no
     * more.
     */
    private static final int PAGE = 30;
    /**
     * Limit passed to Mail.search for each account.
     */
    private static final int SEARCH_PER_FOLDER = 20;

    /**
     * All content goes into col, which refresh clears and refills each time.
     */
    MailScreen(MainActivity act) {
        super(act);
        activity = act;
        setOrientation(VERTICAL);
        setBackgroundColor(Ui.BG);
        col = new LinearLayout(activity);
        col.setOrientation(VERTICAL);
        addView(col, new LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    /**
     * Removes the message from the shown list and rewrites its cache only when email and folder
     * match what is displayed; search hits are filtered by account, folder and uid whatever is
     * shown. Loops run backwards so remove(i) does not skip the next item. Nothing is redrawn
     * here.
     */
    void removeMsg(String email, String folderKind, long uid) {
        Data.Account cur = activity.d.current();
        if (cur != null && cur.email.equalsIgnoreCase(email) && folderKind.equals(kind)) {
            for (int i = msgs.size() - 1; i >= 0; i--)
                if (msgs.get(i).uid == uid) msgs.remove(i);
            MailCache.write(activity, cur.email, kind, validity, more, msgs);
        }
        for (int i = hits.size() - 1; i >= 0; i--) {
            Mail.Msg m = hits.get(i);
            if (m.uid == uid && m.kind.equals(folderKind) && m.acct.equalsIgnoreCase(email))
                hits.remove(i);
        }
    }

    /**
     * Raising searchGen and gen makes results from a search or load still running get dropped,
     * and clearing loading lets the new folder or account load at once.
     */
    void reset() {
        // An empty loadedFor makes the next refresh start a fresh load for the new account or
        // folder.
        msgs = new ArrayList<>();
        validity = 0;
        loadedFor = "";
        error = "";
        hits = new ArrayList<>();
        searchGen++;
        searchBusy = false;
        gen++;
        loading = false;
    }

    boolean isSearching() {
        return searching;
    }

    /**
     * Raising searchGen makes results still coming back from a running search be dropped.
     */
    void stopSearch() {
        searching = false;
        searchBusy = false;
        searchGen++;
        hits = new ArrayList<>();
        searchErrors.clear();
        searchNote = "";
        refresh();
    }

    /**
     * Maps a Mail.Fail code to a user message; any code not listed gets the generic text.
     */
    static String errorText(MainActivity activity, Mail.Fail f) {
        switch (f.code) {
            case "login":
                return activity.getString(R.string.mail_err_login);
            case "nopw":
                return activity.getString(R.string.mail_err_nopw);
            case "net":
                return activity.getString(R.string.mail_err_net);
            case "folder":
                return activity.getString(R.string.mail_err_folder);
            case "address":
                return activity.getString(R.string.mail_err_address);
            case "gone":
                return activity.getString(R.string.mail_err_gone);
            case "big":
                return activity.getString(R.string.att_too_big);
            default:
                return activity.getString(R.string.mail_err_other);
        }
    }

    /**
     * Rebuilds the screen in order: the header, then, depending on state, a setup card when there
     * is no account, the search view, a password card, or the folder list, each case ending the
     * method.
     */
    @Override
    public void refresh() {
        Data d = activity.d;
        Data.Account acct = d.current();
        col.removeAllViews();

        col.addView(Ui.header(activity, activity.getString(R.string.tab_mail), false,
                Ui.headButton(activity, "\uD83D\uDD0D", v -> {
                    // The search button toggles: a second tap leaves search mode.
                    if (searching) {
                        stopSearch();
                        return;
                    }
                    if (acct == null) {
                        activity.toast(activity.getString(R.string.mail_no_account));
                        return;
                    }
                    searching = true;
                    refresh();
                    if (box != null)
                        box.requestFocus();
                }),
                Ui.headButton(activity, "\u27F3", v -> {
                    // In search mode this reruns the typed query; otherwise it starts a fresh
                    // sync, which load ignores while one is running.
                    if (searching) startSearch(); else load(false);
                }),
                Ui.headButton(activity, "\u270E", v -> {
                    if (acct == null) activity.toast(activity.getString(R.string.mail_no_account));
                    else activity.compose(acct, new Mail.Out());
                })));

        // No account yet: point the user to settings instead of drawing folders.
        if (acct == null) {
            LinearLayout box = Ui.column(activity);
            LinearLayout card = Ui.card(activity, Ui.CARD);
            card.addView(Ui.text(activity, activity.getString(R.string.mail_none_title), 16, Ui.TEXT, true));
            card.addView(Ui.note(activity, activity.getString(R.string.mail_none_text)));
            box.addView(card, Ui.lpMargin(activity, MATCH_PARENT, WRAP_CONTENT, 0, 0, 8, 0, 8));
            box.addView(Ui.button(activity, activity.getString(R.string.go_settings), Ui.ACCENT, Color.BLACK,
                    v -> activity.showTab(4)),
                    Ui.lpMargin(activity, MATCH_PARENT, WRAP_CONTENT, 0, 0, 8, 0, 0));
            col.addView(box);
            return;
        }

        if (searching) {
            drawSearch();
            return;
        }

        HorizontalScrollView hs = new HorizontalScrollView(activity);
        hs.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(activity);
        row.setPadding(Ui.dp(activity, 12), 0, Ui.dp(activity, 12), 0);
        for (Data.Account x : d.accounts) {
            LinearLayout chip = new LinearLayout(activity);
            chip.setGravity(Gravity.CENTER_VERTICAL);
            boolean on = x == acct;
            Ui.pressable(chip, on ? Ui.CARD : Ui.CARD_OFF, 20, activity);
            chip.setPadding(Ui.dp(activity, 6), Ui.dp(activity, 4), Ui.dp(activity, 12), Ui.dp(activity, 4));
            chip.addView(Ui.badge(activity, x, 28), Ui.lpMargin(activity, WRAP_CONTENT, WRAP_CONTENT, 0, 0, 0, 6, 0));
            chip.addView(Ui.text(activity, x.name.isEmpty() ? x.email : x.name, 14,
                    on ? Ui.TEXT : Ui.DIM, on));
            chip.setOnClickListener(v -> {
                // Tapping the current account does nothing, so its loaded list is not thrown away.
                if (d.active.equals(x.email)) return;
                // The new active account is saved, then reset and refresh trigger a load for it.
                d.active = x.email;
                Store.save(activity);
                reset();
                refresh();
            });
            row.addView(chip, Ui.lpMargin(activity, WRAP_CONTENT, WRAP_CONTENT, 0, 3, 0, 3, 0));
        }
        hs.addView(row);
        col.addView(hs, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        HorizontalScrollView hf = new HorizontalScrollView(activity);
        hf.setHorizontalScrollBarEnabled(false);
        LinearLayout fr = new LinearLayout(activity);
        fr.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 6), Ui.dp(activity, 12), Ui.dp(activity, 6));
        // names must line up index for index with Mail.KINDS, since the label for KINDS[i] is
        // names[i].
        int[] names = {R.string.f_inbox, R.string.f_sent, R.string.f_drafts, R.string.f_spam, R.string.f_trash};
        for (int i = 0; i < Mail.KINDS.length; i++) {
            final String k = Mail.KINDS[i];
            // Choosing a folder, even the one shown, clears the list and reloads it through reset
            // and refresh.
            fr.addView(Ui.chip(activity, activity.getString(names[i]), k.equals(kind), v -> {
                kind = k;
                reset();
                refresh();
            }), Ui.lpMargin(activity, WRAP_CONTENT, WRAP_CONTENT, 0, 3, 0, 3, 0));
        }
        hf.addView(fr);
        col.addView(hf, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // Without a stored password no load can run, since load returns early, so a help card with
        // the paste-logins action is shown instead.
        if (acct.password.isEmpty()) {
            LinearLayout box = Ui.column(activity);
            LinearLayout card = Ui.card(activity, Ui.CARD);
            card.addView(Ui.text(activity, activity.getString(R.string.mail_err_nopw), 15, Ui.WARN, true));
            card.addView(Ui.note(activity, activity.getString(R.string.mail_nopw_help)));
            box.addView(card, Ui.lpMargin(activity, MATCH_PARENT, WRAP_CONTENT, 0, 0, 8, 0, 8));
            box.addView(Ui.button(activity, activity.getString(R.string.mail_paste_logins), Ui.ACCENT, Color.BLACK,
                    v -> SettingsScreen.pasteLogins(activity)),
                    Ui.lpMargin(activity, MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, 0, 0));
            col.addView(box);
            return;
        }

        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(VERTICAL);
        list.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 4), Ui.dp(activity, 12), Ui.dp(activity, 16));
        ScrollView sv = new ScrollView(activity);
        sv.addView(list, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        col.addView(sv, new LayoutParams(MATCH_PARENT, 0, 1));

        if (!error.isEmpty()) {
            list.addView(Ui.text(activity, error, 14, Ui.BAD, true),
                    Ui.lpMargin(activity, MATCH_PARENT, WRAP_CONTENT, 0, 4, 6, 4, 6));
        }
        // The loading line appears only when nothing is on screen yet; with cached rows they stay
        // visible during the sync.
        if (loading && msgs.isEmpty()) {
            list.addView(Ui.text(activity, activity.getString(R.string.mail_loading), 14, Ui.DIM, false),
                    Ui.lpMargin(activity, MATCH_PARENT, WRAP_CONTENT, 0, 4, 10, 4, 6));
        }
        // "Empty" is shown only after a load for this exact account and folder has finished with
        // no error, not before the first load.
        if (!loading && error.isEmpty() && msgs.isEmpty() && loadedFor.equals(key(acct))) {
            list.addView(Ui.text(activity, activity.getString(R.string.mail_empty), 14, Ui.DIM, false),
                    Ui.lpMargin(activity, MATCH_PARENT, WRAP_CONTENT, 0, 4, 10, 4, 6));
        }
        for (Mail.Msg m : msgs) {
            list.addView(rowFor(acct, kind, m, false), Ui.lpMargin(activity, MATCH_PARENT, WRAP_CONTENT, 0, 0, 3, 0, 3));
        }
        // The "more" button appends the next page after the rows already shown.
        if (more && !loading) {
            list.addView(Ui.button(activity, activity.getString(R.string.mail_more), Ui.BTN, Ui.TEXT, v -> load(true)),
                    Ui.lpMargin(activity, MATCH_PARENT, WRAP_CONTENT, 0, 0, 8, 0, 0));
        }

        // Reload when another folder or account is shown, or the last sync is older than a minute
        if (!loading && (!loadedFor.equals(key(acct)) || System.currentTimeMillis() - lastSync > 60000))
            load(false);
    }

    private String key(Data.Account acct) {
        return acct.email + "|" + kind;
    }

    /**
     * Builds one message card: unread messages use the bright card, the main text colour and a
     * bold sender. In sent and drafts the name carries a "to" prefix. With showWhere, used for
     * search hits, a note adds the account and folder name.
     */
    private View rowFor(Data.Account acct, String folderKind, Mail.Msg m, boolean showWhere) {
        LinearLayout r = Ui.card(activity, m.seen ? Ui.CARD_OFF : Ui.CARD);
        LinearLayout top = new LinearLayout(activity);
        boolean sentLike = folderKind.equals("sent") || folderKind.equals("drafts");
        TextView from = Ui.text(activity,
                m.from.isEmpty() ? activity.getString(R.string.mail_nobody)
                        : (sentLike ? activity.getString(R.string.mail_to_prefix) + " " + m.from : m.from),
                15, m.seen ? Ui.DIM : Ui.TEXT, !m.seen);
        from.setSingleLine(true);
        from.setEllipsize(TextUtils.TruncateAt.END);
        top.addView(from, Ui.lp(0, WRAP_CONTENT, 1));
        top.addView(Ui.text(activity, when(m.time), 12, Ui.DIM, false));
        r.addView(top);
        TextView sub = Ui.text(activity,
                m.subject.isEmpty() ? activity.getString(R.string.mail_nosubject) : m.subject,
                14, m.seen ? Ui.DIM : Ui.TEXT, false);
        sub.setSingleLine(true);
        sub.setEllipsize(TextUtils.TruncateAt.END);
        r.addView(sub);
        if (showWhere)
            r.addView(Ui.note(activity,
                    acct.email + " \u00B7 " + activity.getString(folderName(folderKind))));
        r.setOnClickListener(v -> {
            // Marks the row seen only when the markRead setting is on; a message already seen
            // stays seen.
            m.seen = m.seen || activity.d.markRead;
            activity.openMail(acct, folderKind, m);
        });
        return r;
    }

    /**
     * Any kind not listed, "inbox" among them, gets the inbox label.
     */
    static int folderName(String k) {
        switch (k) {
            case "sent":
                return R.string.f_sent;
            case "drafts":
                return R.string.f_drafts;
            case "spam":
                return R.string.f_spam;
            case "trash":
                return R.string.f_trash;
            default:
                return R.string.f_inbox;
        }
    }

    /**
     * Shown in place of "no results"; startSearch sets it when no account has a password.
     */
    private String searchNote = "";

    /**
     * Draws the query bar and the result list. The field is created once, and before each redraw
     * it is detached from the bar of the last draw, because a view can have only one parent.
     */
    private void drawSearch() {
        LinearLayout bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 6), Ui.dp(activity, 12), Ui.dp(activity, 6));
        if (box == null) {
            box = Dlg.field(activity, activity.getString(R.string.search_hint), query, false);
            box.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            // The keyboard's search action runs the query.
            box.setOnEditorActionListener((v, id, ev) -> {
                startSearch();
                return true;
            });
        }
        if (box.getParent() instanceof ViewGroup) ((ViewGroup) box.getParent()).removeView(box);
        bar.addView(box, Ui.lp(0, WRAP_CONTENT, 1));
        bar.addView(Ui.button(activity, activity.getString(R.string.search_go), Ui.ACCENT, Color.BLACK,
                v -> startSearch()), Ui.lpMargin(activity, WRAP_CONTENT, WRAP_CONTENT, 0, 6, 0, 0, 0));
        col.addView(bar, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(VERTICAL);
        list.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 4), Ui.dp(activity, 12), Ui.dp(activity, 16));
        ScrollView sv = new ScrollView(activity);
        sv.addView(list, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        col.addView(sv, new LayoutParams(MATCH_PARENT, 0, 1));

        // Status order: progress while busy, the hint before any query, the "none" text or
        // searchNote when nothing was found, else the hit count.
        String status;
        if (searchBusy) status = activity.getString(R.string.search_busy, searchDone, searchTotal);
        else if (query.isEmpty()) status = activity.getString(R.string.search_note);
        else if (hits.isEmpty()) status = searchNote.isEmpty() ? activity.getString(R.string.search_none) : searchNote;
        else status = activity.getString(R.string.search_found, hits.size());
        list.addView(Ui.text(activity, status, 14, Ui.DIM, false),
                Ui.lpMargin(activity, MATCH_PARENT, WRAP_CONTENT, 0, 4, 4, 4, 6));
        for (String e : searchErrors)
            list.addView(Ui.text(activity, e, 13, Ui.BAD, false),
                    Ui.lpMargin(activity, MATCH_PARENT, WRAP_CONTENT, 0, 4, 2, 4, 2));
        // Hits whose account has since been removed are skipped.
        for (Mail.Msg m : hits) {
            Data.Account x = activity.d.account(m.acct);
            if (x != null)
                list.addView(rowFor(x, m.kind, m, true), Ui.lpMargin(activity, MATCH_PARENT, WRAP_CONTENT, 0, 0, 3, 0, 3));
        }
    }

    /**
     * Trims the query and ignores an empty one, hides the keyboard and searches only accounts with
     * a password. A single background task asks each account in turn and posts each reply
     * separately, so results show up account by account.
     */
    private void startSearch() {
        if (box == null) return;
        String q = box.getText().toString().trim();
        if (q.isEmpty()) return;
        InputMethodManager imm =
                (InputMethodManager) activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(box.getWindowToken(), 0);

        List<Data.Account> accts = new ArrayList<>();
        for (Data.Account x : activity.d.accounts)
            if (!x.password.isEmpty()) accts.add(x);
        query = q;
        hits = new ArrayList<>();
        searchErrors.clear();
        searchNote = accts.isEmpty() ? activity.getString(R.string.mail_err_nopw) : "";
        // Each search captures its own generation; stopSearch, reset or a later search raises
        // searchGen and makes this one's posts return early.
        final int my = ++searchGen;
        searchDone = 0;
        searchTotal = accts.size();
        // With no searchable account the search is not busy, and the status falls back to
        // searchNote.
        searchBusy = !accts.isEmpty();
        refresh();
        if (accts.isEmpty()) return;

        Lib.BG.execute(() -> {
            for (Data.Account x : accts) {
                List<Mail.Msg> got = null;
                String err = "";
                try {
                    got = Mail.search(x, q, SEARCH_PER_FOLDER);
                } catch (Mail.Fail f) {
                    err = x.email + ": " + errorText(activity, f);
                }
                final List<Mail.Msg> res = got;
                final String e = err;
                Lib.MAIN.post(() -> {
                    // Results of a search that has since been replaced or stopped are dropped
                    if (my != searchGen) return;
                    searchDone++;
                    if (res != null) {
                        // A new list replaces hits and is sorted newest first; for example hits
                        // with times 5 and 3 plus a result with time 4 end up as 5, 4, 3.
                        List<Mail.Msg> all = new ArrayList<>(hits);
                        all.addAll(res);
                        Collections.sort(all, (p, o) -> Long.compare(o.time, p.time));
                        hits = all;
                    }
                    if (!e.isEmpty()) searchErrors.add(e);
                    // Failures count as done too, so one failing account cannot leave the progress
                    // text shown for good.
                    if (searchDone >= searchTotal) searchBusy = false;
                    // Redraws only while the mail tab is shown and search mode is still on.
                    if (activity.tab == 0 && searching) refresh();
                });
            }
        });
    }

    /**
     * Formats a message time: 0 gives an empty string, today gives a short time, this year gives
     * the day and abbreviated month, and older dates give a short date.
     */
    static String when(long t) {
        if (t == 0) return "";
        Calendar now = Calendar.getInstance(), c = Calendar.getInstance();
        c.setTimeInMillis(t);
        Date dt = new Date(t);
        if (now.get(Calendar.YEAR) == c.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == c.get(Calendar.DAY_OF_YEAR)) {
            return DateFormat.getTimeInstance(DateFormat.SHORT).format(dt);
        }
        if (now.get(Calendar.YEAR) == c.get(Calendar.YEAR)) {
            return new SimpleDateFormat("d MMM", Locale.getDefault()).format(dt);
        }
        return DateFormat.getDateInstance(DateFormat.SHORT).format(dt);
    }

    /**
     * Loads the current folder: append fetches the page after the rows shown through Mail.list,
     * otherwise Mail.sync receives the current rows and validity. Returns at once with no account,
     * no password, or a load already running.
     */
    private void load(boolean append) {
        Data.Account acct = activity.d.current();
        if (acct == null || acct.password.isEmpty() || loading) return;
        // Setting loading before the refresh below keeps that refresh from starting a second load.
        loading = true;
        error = "";
        final int my = ++gen;
        final String k = kind;
        // With 30 rows shown, an append asks Mail.list to skip 30.
        final int skip = append ? msgs.size() : 0;
        final String forKey = key(acct);

        if (!append) {
            // loadedFor is set at the start, so a failed load is not retried at each refresh until
            // a minute has passed.
            loadedFor = forKey;
            // Cached rows are read only into an empty list, so the first draw of a folder shows
            // them while the sync runs.
            if (msgs.isEmpty()) {
                MailCache.Entry ce = MailCache.read(activity, acct.email, k);
                if (ce != null) {
                    msgs = ce.msgs;
                    validity = ce.validity;
                    more = ce.more;
                }
            }
        }
        // The background job works on a copy, since msgs may be replaced on the main thread while
        // it runs.
        final List<Mail.Msg> snapshot = new ArrayList<>(msgs);
        final long knownValidity = validity;
        refresh();

        Lib.BG.execute(() -> {
            List<Mail.Msg> got = null;
            Mail.Synced sy = null;
            String err = "";
            try {
                if (append)
                    got = Mail.list(acct, k, PAGE, skip);
                else
                    sy = Mail.sync(acct, k, snapshot, knownValidity, PAGE);
            } catch (Mail.Fail f) {
                err = errorText(activity, f);
            }
            final List<Mail.Msg> res = got;
            final Mail.Synced synced = sy;
            final String e = err;
            Lib.MAIN.post(() -> {
                // A newer load has started since; its result wins
                if (my != gen) return;
                loading = false;
                // Set on failure as well, so a failed load is not retried until a minute later.
                lastSync = System.currentTimeMillis();
                // A sync replaces list, validity and more-flag entirely; a page result is appended
                // instead.
                if (synced != null) {
                    msgs = synced.msgs;
                    validity = synced.validity;
                    more = synced.more;
                    MailCache.write(activity, acct.email, k, validity, more, msgs);
                } else if (res != null) {
                    msgs.addAll(res);
                    // A full page of 30 means there may be more; for example 12 rows means the
                    // folder is exhausted.
                    more = res.size() >= PAGE;
                    MailCache.write(activity, acct.email, k, validity, more, msgs);
                } else
                    error = e;
                // Redraws only when the mail tab is the one shown.
                if (activity.tab == 0) refresh();
            });
        });
    }
}
