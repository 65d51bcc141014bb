/*
 * Hosts the whole app in one activity. build creates five tab screens in a fixed order (mail,
 * calendar, notes, people, settings) above a bar, and push and pop stack overlay views on top of
 * the current tab. Intents from mail notifications select an account and tab through handleIntent.
 * onStart restarts background work and may catch up on a sync; syncSoon debounces syncs after
 * edits, and syncNow refreshes the visible screen when data changed. Back closes the top overlay
 * first, then a mail search, then returns to the mail tab before leaving.
 */
package app.torteria;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Hauptfenster: fuenf Reiter ueber einer Leiste. Masken (Mail lesen,
 * schreiben...) legen sich ueber den aktuellen Reiter.
 */
public class MainActivity extends Activity {

    /**
     * Shared program data; screens read and change it, and Store.save writes it back on pause.
     */
    Data d;                          // Programmdaten
    MailScreen mail;

    private FrameLayout root, body;
    private LinearLayout main, bar;
    private final List<TextView> tabButtons = new ArrayList<>();
    private View[] screens;
    /**
     * Kept across build(), which shows this tab again after a rebuild.
     */
    int tab;                         // welcher Bildschirm unter der Leiste steht
    private final List<View> pages = new ArrayList<>();   // Masken ueber dem aktuellen Reiter

    /** Verzoegerter Abgleich nach einer Aenderung; weitere Aenderungen schieben ihn auf. */
    private final Runnable syncLater = () -> syncNow(true);

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().setBackgroundDrawable(new ColorDrawable(Ui.BG));
        d = Store.data(this);
        build();
        // On API 33+ the system back callback is routed into onBackPressed, so both paths follow
        // the same overlay and tab rules.
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    () -> onBackPressed());
        }
        // Runs after build, so showTab and mail exist when a notification intent is handled.
        handleIntent(getIntent());
    }

    @Override
    protected void onStart() {
        super.onStart();
        UpdateCheck.auto(this);
        Alarms.reschedule(this);
        MailWatch.start(this);
        Attach.cleanOld(this);       // alte Anhaenge raeumen
        askForNotifications();
        if (SyncRunner.configured(d) && d.autoSync
                && System.currentTimeMillis() - d.syncAt > 120000)
            syncNow(true);           // nachziehen, wenn der letzte Abgleich ueber zwei Minuten her ist
    }

    /** Fragt einmalig nach der Meldungs-Erlaubnis, wenn Erinnerungen oder Mail-Meldungen an sind. */
    private void askForNotifications() {
        if (Build.VERSION.SDK_INT < 33) return;
        if (!d.remindOn && !d.notifyOn) return;
        if (notificationsAllowed()) return;
        SharedPreferences sp = getSharedPreferences("app", MODE_PRIVATE);
        if (sp.getBoolean("askedNotif", false)) return;   // nur einmal fragen
        // The flag is stored before the request, so a dismissed or denied prompt is not shown
        // again on a later start.
        sp.edit().putBoolean("askedNotif", true).apply();
        requestPermissions(new String[]{ Manifest.permission.POST_NOTIFICATIONS }, 7352);
    }

    boolean notificationsAllowed() {
        // Below API 33 posting notifications needs no runtime permission, so it counts as granted.
        return Build.VERSION.SDK_INT < 33
                || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        == PackageManager.PERMISSION_GRANTED;
    }

    /** Aus einer Meldung: Konto und Reiter uebernehmen. */
    private void handleIntent(Intent in) {
        if (in == null) return;
        String acct = in.getStringExtra("account");
        int tab = in.getIntExtra("tab", -1);
        // Removing the extras stops a later handleIntent on the same intent, e.g. after
        // recreation, from switching account or tab again.
        in.removeExtra("account");
        in.removeExtra("tab");       // nur einmal auswerten
        // The account is switched only if it exists and differs ignoring case; its stored spelling
        // from d.account is used, the data is saved and the mail screen is reset.
        if (acct != null && d.account(acct) != null
                && !acct.equalsIgnoreCase(d.active)) {
            d.active = d.account(acct).email;
            Store.save(this);
            if (mail != null) mail.reset();
        }
        // Only tab indexes 0..4 apply; -1 for a missing extra leaves the tab alone. All overlays
        // are closed before the switch.
        if (tab >= 0 && tab <= 4) {
            while (!pages.isEmpty()) pop();
            showTab(tab);
        }
    }

    @Override
    protected void onPause() { super.onPause(); Store.save(this); }

    @Override
    protected void onDestroy() {
        Lib.MAIN.removeCallbacks(syncLater);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // build replaces the whole view tree: open overlays are discarded and the screens are
        // created anew, while the tab index stays.
        build();   // Groessen/Abstaende neu
    }

    boolean isTablet() {
        // The "tablet" and "phone" settings override detection; any other value uses a smallest
        // width of 600 dp as the tablet threshold.
        if (d.screen.equals("tablet")) return true;
        if (d.screen.equals("phone"))  return false;
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    void build() {
        // Ui.k scales sizes by 15 % on tablets; it is set before any view is created, so all of
        // them use it.
        Ui.k = isTablet() ? 1.15f : 1f;
        pages.clear();

        root = new FrameLayout(this);
        root.setBackgroundColor(Ui.BG);
        // Systemleisten, Aussparung und Tastatur als Innenabstand
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, ins) -> {
            Insets s = ins.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.ime());
            v.setPadding(s.left, s.top, s.right, s.bottom);
            // Consuming the insets keeps child views from padding for them a second time.
            return WindowInsetsCompat.CONSUMED;
        });
        setContentView(root);
        // The listener sits on a fresh root, so insets are requested explicitly rather than
        // waiting for the next dispatch.
        ViewCompat.requestApplyInsets(root);

        main = new LinearLayout(this);
        main.setOrientation(LinearLayout.VERTICAL);
        // Fokus-Halt ohne sichtbaren Rahmen
        main.setFocusableInTouchMode(true);
        main.setDefaultFocusHighlightEnabled(false);
        body = new FrameLayout(this);
        // Height 0 with weight 1 lets body take all the height the bar leaves.
        main.addView(body, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        bar = new LinearLayout(this);
        bar.setBackgroundColor(Ui.CARD);
        main.addView(bar, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        root.addView(main, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        mail = new MailScreen(this);
        // This order fixes the tab indexes: 0 is mail and 4 is settings, as handleIntent,
        // onBackPressed and syncNow rely on.
        screens = new View[] { mail, new CalendarScreen(this), new NotesScreen(this),
                new PeopleScreen(this), new SettingsScreen(this) };

        // One icon per tab, in the same order as ttl and screens.
        String[] icon = { "\u2709", "\uD83D\uDCC5", "\uD83D\uDCDD", "\uD83D\uDC65", "\u2699" };
        int[] ttl = { R.string.tab_mail, R.string.tab_calendar, R.string.tab_notes,
                R.string.tab_people, R.string.settings };
        tabButtons.clear();
        for (int i = 0; i < 5; i++) {
            final int idx = i;
            LinearLayout cell = new LinearLayout(this);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 6));
            TextView ic = Ui.text(this, icon[i], 20, Ui.TEXT, false);
            ic.setGravity(Gravity.CENTER);
            TextView lb = Ui.text(this, getString(ttl[i]), 11, Ui.TEXT, true);
            lb.setGravity(Gravity.CENTER);
            lb.setSingleLine(true);
            cell.addView(ic);
            cell.addView(lb);
            Ui.pressable(cell, Color.TRANSPARENT, 0, this);
            cell.setOnClickListener(v -> showTab(idx));
            bar.addView(cell, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            // Only the label views are kept; showTab colors them to mark the active tab.
            tabButtons.add(lb);
        }
        // Clamped to 4, so the kept index cannot run past the five screens.
        showTab(Math.min(tab, 4));
    }

    /** Reiter wechseln: hebt Masken darueber auf und laedt den Bildschirm neu. */
    void showTab(int i) {
        tab = i;
        // Clearing pages together with body.removeAllViews drops any open overlays.
        pages.clear();
        body.removeAllViews();
        View s = screens[i];
        // A View may have only one parent, and addView rejects one that still has one, so the
        // screen is detached first.
        if (s.getParent() instanceof ViewGroup)
            ((ViewGroup) s.getParent()).removeView(s);
        body.addView(s, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        for (int k = 0; k < tabButtons.size(); k++)
            tabButtons.get(k).setTextColor(k == i ? Ui.ACCENT : Ui.DIM);
        // Each show reloads the screen's content when it supports refresh.
        if (s instanceof Refreshable) ((Refreshable) s).refresh();
    }

    /** Maske ueber den Reitern (Mail lesen, Schreibmaske...). */
    void push(View p) {
        // Only the top overlay stays visible; the one below is hidden until pop shows it again,
        // and the tab screen stays in body underneath.
        if (!pages.isEmpty()) pages.get(pages.size() - 1).setVisibility(View.GONE);
        pages.add(p);
        body.addView(p, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    /** Oberste Maske wieder runter - ohne Absturz, wenn keine da ist. */
    void pop() {
        if (pages.isEmpty()) return;
        View p = pages.remove(pages.size() - 1);
        body.removeView(p);
        // With the last overlay gone the tab screen is refreshed, so changes made in the overlay
        // appear.
        if (!pages.isEmpty()) pages.get(pages.size() - 1).setVisibility(View.VISIBLE);
        else if (screens[tab] instanceof Refreshable) ((Refreshable) screens[tab]).refresh();
    }

    void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    interface Refreshable { void refresh(); }

    void openMail(Data.Account a, String folder, Mail.Msg m) {
        push(new ReadScreen(this, a, folder, m));
    }

    // --- Masken ----------------------------------------------------------

    void compose(Data.Account from, Mail.Out pre) {
        push(new ComposeScreen(this, from, pre));
    }

    void editEvent(Data.Event e, LocalDate day) {
        push(new EventScreen(this, e, day));
    }

    void editNote(Data.Note n) {
        push(new NoteScreen(this, n));
    }

    void editPerson(Data.Contact c) {
        push(new PersonScreen(this, c));
    }

    /** Nach einer Aenderung: nach kurzer Pause abgleichen. */
    void syncSoon() {
        if (!SyncRunner.configured(d) || !d.autoSync) return;
        Lib.MAIN.removeCallbacks(syncLater);
        // Each call restarts a 4000 ms wait: edits at 0 s and 3 s give one sync at about 7 s.
        Lib.MAIN.postDelayed(syncLater, 4000);
    }

    // --- Abgleich --------------------------------

    /** quiet: ohne Hinweis ueber das Ergebnis. */
    void syncNow(boolean quiet) {
        // The callback reports success, a message and whether data changed.
        SyncRunner.run(this, (ok, msg, changed) -> {
            // Geaenderte Daten: Wecker und Mail-Pruefung neu stellen.
            if (changed) { Alarms.reschedule(this); MailWatch.start(this); }
            // Refreshes only when no overlay covers the tab screen.
            if (changed && pages.isEmpty() && screens[tab] instanceof Refreshable)
                ((Refreshable) screens[tab]).refresh();
            // Einstellungen frisch halten, wenn sie vorn sind.
            if (screens != null && screens[4] instanceof SettingsScreen && tab == 4)
                ((SettingsScreen) screens[4]).refresh();
            if (!quiet) toast(msg);
        });
    }

    /** Nach Konten-Bearbeitung: Mail-Bildschirm zuruecksetzen, Hintergrundpruefung neu starten. */
    void accountsChanged() {
        if (mail != null) mail.reset();
        // Restarting the watch lets newly added accounts get a silent baseline.
        MailWatch.start(this);
    }

    // --------------------------------------------------------------------

    @Override
    public void onBackPressed() {
        // Eine offene Maske geht zuerst; sie darf das Schliessen ablehnen.
        if (!pages.isEmpty()) {
            View top = pages.get(pages.size() - 1);
            // A Backable overlay that returns false stays open.
            if (top instanceof Backable && !((Backable) top).back()) return;
            pop();
            return;
        }
        // Nichts offen: eine laufende Suche schliessen.
        if (tab == 0 && mail != null && mail.isSearching()) { mail.stopSearch(); return; }
        // Immer zurueck in den Posteingang...
        if (tab != 0) { showTab(0); return; }
        // ...erst von dort nochmals: weg.
        super.onBackPressed();
    }

    /** Maske, die das Zurueckgehen ablehnen kann. */
    interface Backable { boolean back(); }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent; notification taps reach an already
        // running instance here.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onActivityResult(int r, int c, Intent d) {
        // Here d is the result intent parameter, not the data field; the call falls through to
        // super only when Attach.onResult returns false.
        if (!Attach.onResult(this, r, c, d)) super.onActivityResult(r, c, d);
    }
}
