/*
 * Builds a dark, scrollable About dialog entirely in code, without layout files. show stacks
 * labels, links, action lines and separators into one vertical column, wraps it in a ScrollView
 * and an AlertDialog, and adds the Close button last because its click handler needs the created
 * dialog. Text shown to the user comes from the TEXT table through t, which checks the system
 * language on every read. The dp, label, link, action, separator and margin helpers keep sizes and
 * styling the same across all rows. Tapping a link starts an ACTION_VIEW intent, and the payment
 * actions report their result in a toast.
 */
package app.torteria;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * The About dialog: icon, name, version and tagline, a link to the documentation,
 * the voluntary tip box and the terms of use. The app's own name is passed in.
 */
public final class About {
    /**
     * Only static members; the private constructor keeps the class from being instantiated.
     */
    private About() {}

    // The app's documentation.
    private static final String DOC_URL = "https://docs.google.com/document/d/EXAMPLE_DOCUMENT_ID/edit";

    /**
     * Each of these payment pages is opened by a link line in the tip box, so a device with no app
     * for the URL gets a toast instead of a crash.
     */
    private static final String REVOLUT_URL = "https://revolut.me/jonasdahl";
    private static final String PAYPAL_URL = "https://paypal.me/jonasdahl";
    private static final String WISE_URL = "https://wise.com/pay/me/jonasdahl";

    /**
     * The single %s is filled with the app's name by String.format in show; in TERMS_EN it
     * receives the contact email from the string resources.
     */
    private static final String GIFT_EN = "Focusing on us instead of cha-ching\nbut if you like %s, you are welcome to send a token of appreciation";
    private static final String TERMS_EN = "This software is provided free of charge for personal, non-commercial use only. Commercial use \u2014 including use within a business, resale, or bundling with a paid product \u2014 requires a separate license. Contact %s to purchase a commercial license.";

    // --- colours ---
    private static final int BG = Color.parseColor("#1E1E2E");
    /**
     * BG fills the column, FG is primary text, DIM secondary lines, ACCENT the icon, name and
     * tappable lines; SEP draws separators and the Close button, BOX fills the tip box.
     */
    private static final int FG = Color.parseColor("#E0E0E0");
    private static final int DIM = Color.parseColor("#9090A8");
    private static final int ACCENT = Color.parseColor("#89B4FA");
    private static final int SEP = Color.parseColor("#3A3A4E");
    private static final int BOX = Color.parseColor("#252535");

    // System language picks the text, English as the fallback.
    private static String t(int i) {
        // Only the language code is compared, so every regional variant of Swedish or Russian maps
        // to the same row, and any other language uses row 0.
        String l = Locale.getDefault().getLanguage();
        return TEXT[l.equals("sv") ? 1 : "ru".equals(l) ? 2 : 0][i];
    }

    /**
     * Rows are languages (0 English, 1 Swedish, 2 Russian) and columns are the message indices
     * used by t, so every row must keep the same order and length. Index 0 is the author line, 1
     * the documentation link, 2 the tip text, 3 Close, 4 no app for a link, 5 and 6 app not
     * installed, 7 paste instructions, 8 terms link, 9 update check, 10 could not open.
     */
    private static final String[][] TEXT = {
            // 0 en
            {"Created by  Jonas \"Pip\" Dahl",
             "View documentation",
             GIFT_EN,
             "Close", "No app can open the link.",
             "Swish is not installed on this phone.",
             "Vipps is not installed on this phone.",
             "Vipps opened. Paste the number as the recipient (long-press the number field > Paste).",
             "Terms of use (full text)",
             "Check for updates",
             "Could not open the app."},
            // 1 sv
            {"Skapad av  Jonas \"Pip\" Dahl",
             "Visa dokumentation",
             GIFT_EN,
             "Stäng", "Ingen app kan öppna länken.",
             "Swish är inte installerat på den här telefonen.",
             "Vipps är inte installerat på den här telefonen.",
             "Vipps öppnades. Klistra in numret som mottagare (håll länge i nummerfältet > Klistra in).",
             "Användarvillkor (hela texten)",
             "Sök efter uppdateringar",
             "Kunde inte öppna appen."},
            // 2 ru
            {"Автор:  Jonas \"Pip\" Dahl",
             "Открыть документацию",
             GIFT_EN,
             "Закрыть",
             "Нет приложения для открытия ссылки.",
             "Swish не установлен на этом телефоне.",
             "Vipps не установлен на этом телефоне.",
             "Vipps открыт. Вставьте номер как получателя (долгое нажатие в поле номера > Вставить).",
             "Условия использования (полный текст)",
             "Проверить обновления",
             "Не удалось открыть приложение."},
    };

    private static int dp(Activity a, float v) {
        // Converts dp to whole pixels by rounding: at density 2.625, dp(a, 44) is 115.5, rounded
        // to 116.
        return Math.round(a.getResources().getDisplayMetrics().density * v);
    }

    private static TextView label(Activity a, CharSequence s, float sp, int color, boolean bold, boolean italic) {
        TextView t = new TextView(a);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setGravity(Gravity.CENTER);
        // Keeps the current typeface family and only switches its style; bold and italic together
        // give BOLD_ITALIC.
        t.setTypeface(t.getTypeface(), (bold && italic) ? Typeface.BOLD_ITALIC : bold ? Typeface.BOLD : italic ? Typeface.ITALIC : Typeface.NORMAL);
        return t;
    }

    private static TextView link(Activity a, String text, String url) {
        TextView t = label(a, text, 15, ACCENT, false, false);
        t.setPaintFlags(t.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // A 44 dp minimum height plus side padding gives even a short word a large touch target.
        t.setMinHeight(dp(a, 44));
        t.setPadding(dp(a, 12), dp(a, 4), dp(a, 12), dp(a, 4));
        t.setClickable(true);
        t.setOnClickListener(v -> {
            try {
                // If no installed app handles the URI, startActivity throws
                // ActivityNotFoundException and message 4 is shown as a toast instead.
                a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(a, t(4), Toast.LENGTH_SHORT).show();
            }
        });
        return t;
    }

    // A tappable text that performs an action instead of opening a link.
    // Same look and hit size as the link lines.
    private static TextView action(Activity a, String text, Runnable what) {
        TextView t = label(a, text, 15, ACCENT, false, false);
        t.setPaintFlags(t.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        t.setMinHeight(dp(a, 44));
        t.setPadding(dp(a, 12), dp(a, 4), dp(a, 12), dp(a, 4));
        t.setClickable(true);
        // The Runnable runs on each tap on the UI thread, so it can show toasts or dialogs
        // directly.
        t.setOnClickListener(v -> what.run());
        return t;
    }

    private static View separator(Activity a, int topMargin) {
        View v = new View(a);
        v.setBackgroundColor(SEP);
        // Height is one dp but never below one pixel, so the line stays visible even where
        // rounding could give zero.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, Math.max(1, dp(a, 1)));
        lp.setMargins(dp(a, 20), dp(a, topMargin), dp(a, 20), 0);
        v.setLayoutParams(lp);
        return v;
    }

    private static LinearLayout.LayoutParams margin(Activity a, int top, int bottom) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.setMargins(dp(a, 16), dp(a, top), dp(a, 16), dp(a, bottom));
        return lp;
    }

    /**
     * @param emoji     the app's icon
     * @param appName   the app's name
     * @param version   shown under the tagline (or "" to hide)
     * @param tagline   one short line: what it is
     */
    public static void show(Activity a, String emoji, String appName, String version, String tagline) {
        // The column carries the rounded dark background itself; the window background is made
        // transparent later so these corners show.
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(BG);
        bg.setCornerRadius(dp(a, 16));
        col.setBackground(bg);
        col.setPadding(0, dp(a, 14), 0, dp(a, 14));

        // Icon
        col.addView(label(a, emoji, 40, ACCENT, false, false), margin(a, 4, 0));
        // The app's name
        col.addView(label(a, appName, 24, ACCENT, true, false), margin(a, 0, 0));
        // An empty version shows the tagline alone, otherwise the version goes on a second line;
        // version must not be null, because isEmpty is called on it.
        col.addView(label(a, version.isEmpty() ? tagline : tagline + "\n" + version, 13, DIM, false, true),
                margin(a, 2, 12));
        col.addView(separator(a, 0));

        // Author
        col.addView(label(a, t(0), 15, FG, true, false), margin(a, 14, 0));

        // Link to the documentation
        col.addView(link(a, "📄  " + t(1), DOC_URL), margin(a, 6, 2));
        col.addView(separator(a, 10));

        // The voluntary tip box
        col.addView(label(a, "☕  " + String.format(Locale.US, t(2), appName), 13, DIM, false, true),
                margin(a, 12, 6));
        // A nested column with its own rounded background groups the payment lines apart from the
        // rest of the dialog.
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        GradientDrawable bbg = new GradientDrawable();
        bbg.setColor(BOX);
        bbg.setCornerRadius(dp(a, 10));
        box.setBackground(bbg);
        box.setPadding(dp(a, 12), dp(a, 6), dp(a, 12), dp(a, 6));
        // Swish, only while it is available.
        if (Pay.swishAvailable()) {
            // A non-zero result shows a toast: 1 picks message 5, any other value message 10.
            box.addView(action(a, "Swish", () -> {
                int r = Pay.openSwish(a, appName);
                if (r != 0) Toast.makeText(a, t(r == 1 ? 5 : 10), Toast.LENGTH_LONG).show();
            }));
        }
        // Vipps: the toast tells the reader to paste the number themselves
        // (0 opened, 1 not installed, else could not open).
        if (Pay.vippsAvailable()) {
            box.addView(action(a, "Vipps", () -> {
                int r = Pay.openVipps(a);
                // The result maps to a message index: 0 gives 7, 1 gives 6, any other value 10.
                Toast.makeText(a, r == 0 ? t(7) : r == 1 ? t(6) : t(10),
                        Toast.LENGTH_LONG).show();
            }));
        }
        box.addView(link(a, "Revolut", REVOLUT_URL));
        box.addView(link(a, "PayPal", PAYPAL_URL));
        box.addView(link(a, "Wise", WISE_URL));
        col.addView(box, margin(a, 0, 8));

        // Terms of use summary
        col.addView(separator(a, 6));
        col.addView(label(a, String.format(Locale.US, TERMS_EN, a.getString(R.string.contact_email)),
                11, DIM, false, false), margin(a, 10, 0));
        // The About dialog is not dismissed before License.show or UpdateCheck.status runs.
        col.addView(action(a, t(8), () -> License.show(a)), margin(a, 2, 0));

        // Manual update check
        col.addView(action(a, t(9), () -> UpdateCheck.status(a)), margin(a, 0, 8));

        // The ScrollView keeps long content reachable on short screens or in landscape.
        ScrollView sv = new ScrollView(a);
        sv.addView(col);

        // The dialog is created before the Close button exists because that button's listener
        // needs d; adding close to col afterwards still places it at the bottom of the column.
        AlertDialog d = new AlertDialog.Builder(a).setView(sv).create();

        // Close button at the foot
        TextView close = label(a, t(3), 15, FG, true, false);
        close.setMinHeight(dp(a, 44));
        close.setMinWidth(dp(a, 120));
        GradientDrawable cbg = new GradientDrawable();
        cbg.setColor(SEP);
        cbg.setCornerRadius(dp(a, 10));
        close.setBackground(cbg);
        close.setPadding(dp(a, 24), dp(a, 10), dp(a, 24), dp(a, 10));
        close.setClickable(true);
        close.setOnClickListener(v -> d.dismiss());
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        clp.gravity = Gravity.CENTER_HORIZONTAL;
        clp.topMargin = dp(a, 4);
        col.addView(close, clp);

        // The transparent window background replaces the default dialog frame, so the column's 16
        // dp rounded corners are what shows.
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        d.show();
    }
}
