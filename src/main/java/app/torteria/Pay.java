package app.torteria;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;

/**
 * Pre-filled payments through the person's own payment app.
 *
 * Swish:  https://app.swish.nu/1/p/sw/?sw=&lt;phone&gt;&amp;msg=...
 *
 * Vipps/MobilePay:  opens the app; the phone number goes on the clipboard (marked
 * sensitive) for the person to paste themselves.
 *
 * The recipient numbers come from {@link Cfg}.
 */
final class Pay {
    static final String SWISH_PKG = "se.bankgirot.swish";
    static final String[] VIPPS_PKGS = {"no.dnb.vipps", "dk.danskebank.mobilepay"};

    private Pay() {}

    /** Digits only; a leading 0046 or 0 becomes 46; "" unless it then is 46
     *  followed by 8 to 10 digits. */
    static String swishNumber(String raw) {
        if (raw == null) return "";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) if (Character.isDigit(raw.charAt(i))) b.append(raw.charAt(i));
        String n = b.toString();
        // "0046701234567" drops the "00" and "0701234567" becomes "46701234567". Digits already
        // starting with 46 pass unchanged.
        if (n.startsWith("0046")) n = n.substring(2);
        else if (n.startsWith("0")) n = "46" + n.substring(1);
        // This is 46 plus 8 to 10 digits, 10 to 12 characters in all; anything else gives "".
        return n.matches("46\\d{8,10}") ? n : "";
    }

    /** The Swish-form number with a leading +, or "" when it isn't valid. */
    static String vippsNumber(String raw) {
        String n = swishNumber(raw);  // the sanitising is the same; only the + joins
        return n.isEmpty() ? "" : "+" + n;
    }

    /** Keeps letters, digits and " .,-_!?:()", at most 50 characters, trimmed. */
    static String cleanMessage(String m) {
        if (m == null) return "";
        StringBuilder b = new StringBuilder();
        // The limit counts kept characters before trimming, so the result can be shorter than 50.
        for (int i = 0; i < m.length() && b.length() < 50; i++) {
            char c = m.charAt(i);
            if (Character.isLetterOrDigit(c) || " .,-_!?:()".indexOf(c) >= 0) b.append(c);
        }
        return b.toString().trim();
    }

    /** The Swish app link: https://app.swish.nu/1/p/sw/?sw=...&msg=... */
    static String swishUrl(String number, String message) {
        String n = swishNumber(number);
        if (n.isEmpty()) return "";
        String msg = cleanMessage(message);
        return "https://app.swish.nu/1/p/sw/?sw=" + n
                + (msg.isEmpty() ? "" : "&msg=" + Uri.encode(msg));
    }

    /** Swish's custom-scheme form, tried when the https link can't be opened. */
    static String swishDataUrl(String number, String message) {
        String n = swishNumber(number);
        if (n.isEmpty()) return "";
        String msg = cleanMessage(message);
        // The number is digits only, and quotes and backslashes are removed from the message, so
        // neither can end a JSON string early.
        String data = "{\"version\":1,\"payee\":{\"value\":\"" + n + "\",\"editable\":false}"
                + (msg.isEmpty() ? "" : ",\"message\":{\"value\":\""
                + msg.replace("\\", "").replace("\"", "") + "\",\"editable\":false}")
                + "}";
        // The whole JSON is percent-encoded as one query value.
        return "swish://payment?data=" + Uri.encode(data);
    }

    /** Whether a package is installed. */
    static boolean installed(Context c, String pkg) {
        try {
            c.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            // Any runtime failure from the package manager also counts as not installed.
            return false;          // treat as absent
        }
    }

    static boolean swishAvailable() { return !swishNumber(Cfg.swishRaw()).isEmpty(); }

    static boolean vippsAvailable() { return !vippsNumber(Cfg.vippsRaw()).isEmpty(); }

    /** Returns 0 ok, 1 app not installed, 2 no valid recipient number or no link opened. */
    static int openSwish(Activity a, String message) {
        // The number is checked before the install, so a bad number reports 2 even when Swish is
        // absent.
        String url = swishUrl(Cfg.swishRaw(), message);
        if (url.isEmpty()) return 2;
        if (!installed(a, SWISH_PKG)) return 1;
        for (String u : new String[] { url, swishDataUrl(Cfg.swishRaw(), message) }) {
            try {
                a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u)).setPackage(SWISH_PKG));
                return 0;
            } catch (ActivityNotFoundException | SecurityException e) { /* next form */ }
        }
        return 2;
    }

    /**
     * Open Vipps or MobilePay, whichever is installed first, and put the number on
     * the clipboard for the person to paste. Returns 0 ok, 1 no app installed,
     * 2 no valid number or the app could not be started.
     */
    static int openVipps(Activity a) {
        String number = vippsNumber(Cfg.vippsRaw());
        if (number.isEmpty()) return 2;
        String pkg = null;
        // The array order decides which app wins when both are installed.
        for (String p : VIPPS_PKGS)
            if (installed(a, p)) { pkg = p; break; }
        if (pkg == null) return 1;

        Intent launch = a.getPackageManager().getLaunchIntentForPackage(pkg);
        if (launch == null) return 2;
        // The clipboard is set before the launch, so the number stays there even when the start
        // fails and 2 is returned.
        copySensitive(a, number);   // the number is one paste away
        try {
            a.startActivity(launch);
            return 0;
        } catch (ActivityNotFoundException | SecurityException e) { /* no launch activity */ }
        return 2;
    }

    /** Puts text on the clipboard, marked sensitive on Android 13 and later. */
    private static void copySensitive(Context c, String text) {
        ClipboardManager cm = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null) return;
        ClipData clip = ClipData.newPlainText("", text);
        // The sensitive flag exists only from API 33; older versions get a plain clip.
        if (Build.VERSION.SDK_INT >= 33) {
            PersistableBundle pb = new PersistableBundle();
            pb.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
            clip.getDescription().setExtras(pb);
        }
        cm.setPrimaryClip(clip);
    }
}
