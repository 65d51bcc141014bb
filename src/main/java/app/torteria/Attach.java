/*
 * Opens and saves mail attachments. For opening, the attachment is fetched on a background
 * executor into a per-message cache folder, wrapped in a content URI, and offered through a
 * chooser with a read grant. For saving, a pending request is kept in a single static slot while
 * the system document picker runs; onResult then streams the fetch straight into the chosen URI.
 * Both paths report the outcome with a toast posted back through Lib.MAIN, and cleanOld prunes
 * cache folders older than a day.
 */
package app.torteria;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

/** Attachments: fetched into a cache folder and handed through a
    FileProvider URI to an app the user picks, or saved through the
    document picker. */
final class Attach {
    private Attach() {}

    /**
     * Must match the authority of the FileProvider declared for the app, or getUriForFile throws
     * IllegalArgumentException.
     */
    static final String AUTHORITY = "app.torteria.files";
    /**
     * Request code that onResult uses to recognise its own save result among the activity's
     * results.
     */
    static final int REQ_SAVE = 7361;

    /** Makes the content URI for a cached file; FileProvider by default,
        replaceable. */
    interface UriMaker {
        Uri make(Context c, File f);
    }

    /**
     * Volatile because open() reads it on the main thread, and a replacement assigned from another
     * thread must be seen there.
     */
    static volatile UriMaker uriMaker = (c, f) ->
            FileProvider.getUriForFile(c, AUTHORITY, f);

    static File cacheDir(Context c) {
        return new File(c.getCacheDir(), "attachments");
    }

    /** Drops cache folders untouched for a day - attachments are cheap
        to refetch and must not accumulate forever. */
    static void cleanOld(Context c) {
        try {
            File[] dirs = cacheDir(c).listFiles();
            if (dirs == null) return;
            // 24 × 3600 × 1000 = 86,400,000 ms. A folder's own modification time, not its files',
            // decides whether it is old.
            long cutoff = System.currentTimeMillis() - 24L * 3600 * 1000;
            for (File d : dirs) {
                if (d.lastModified() < cutoff) {
                    File[] files = d.listFiles();
                    if (files != null)
                        for (File f : files) f.delete();
                    d.delete();
                }
            }
        } catch (RuntimeException ignored) {}
    }

    /** "842 KB" for a byte count; a negative count shows nothing. */
    static String size(long n) {
        if (n < 0) return "";
        // 1023 gives "1023 B"; 1536 gives round(1.5) = "2 KB"; 2,621,440 gives "2.5 MB". Values
        // just under 1 MB can print as "1024 KB".
        if (n < 1024) return n + " B";
        if (n < 1024 * 1024)
            return String.format(Locale.ROOT, "%d KB",
                    Math.round(n / 1024.0));
        return String.format(Locale.ROOT, "%.1f MB", n / (1024.0 * 1024));
    }

    /** Best MIME for an attachment: known extensions map directly,
        then the server's part type, then a filename guess. */
    static String mimeFor(Mail.Att att) {
        // The extension is taken after the last dot of the lowercased name, so "Report.PDF" gives
        // "pdf", "a.tar.gz" gives "gz", and a name without a dot gives "".
        String n = att.name.toLowerCase(Locale.ROOT);
        int dot = n.lastIndexOf('.');
        String ext = dot < 0 ? "" : n.substring(dot + 1);
        String t = null;
        if (ext.equals("pdf")) t = "application/pdf";
        else if (ext.equals("docx")) t = "application/vnd.openxmlformats"
                + "-officedocument.wordprocessingml.document";
        else if (ext.equals("xlsx")) t = "application/vnd.openxmlformats"
                + "-officedocument.spreadsheetml.sheet";
        else if (ext.equals("csv")) t = "text/csv";
        else if (ext.equals("epub")) t = "application/epub+zip";
        if (t != null) return t;
        // The server's type is used only when it is specific: empty and the generic octet-stream
        // type fall through to the extension guess, and "application/x-pdf" is normalised.
        if (att.mime != null && !att.mime.isEmpty()
                && !att.mime.equals("application/octet-stream"))
            return att.mime.equals("application/x-pdf") ? "application/pdf"
                    : att.mime;
        if (!ext.isEmpty()) {
            String g = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(ext);
            if (g != null) return g;
        }
        return "application/octet-stream";
    }

    /** A chooser over [view] with app.pdfull offered first when it is
        installed and the type is one it handles. */
    static Intent chooser(Context c, Intent view, String mime) {
        Intent ch = Intent.createChooser(view, null);
        // Only document-like types get the extra offer: PDF, any text type, EPUB, and Word or
        // spreadsheet OOXML.
        if (mime.equals("application/pdf") || mime.startsWith("text/")
                || mime.equals("application/epub+zip")
                || mime.contains("wordprocessingml")
                || mime.contains("spreadsheetml")) {
            Intent pd = new Intent(view).setPackage("app.pdfull");
            // The extra entry is added only if that package can actually handle the intent, so an
            // uninstalled target never shows as a dead option.
            if (pd.resolveActivity(c.getPackageManager()) != null)
                ch.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                        new Intent[] { pd });
        }
        // The read grant travels with the chooser and its ClipData.
        ch.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Copying the ClipData lets the read grant reach whichever app is picked, not only the
        // chooser itself.
        ch.setClipData(view.getClipData());
        return ch;
    }

    /** Fetches the attachment into the cache and opens it with an app
        the user picks. */
    static void open(MainActivity a, Data.Account acct, String kind,
                     long uid, Mail.Att att) {
        // Files that Mail.installable flags are refused before any download starts.
        if (Mail.installable(att.name, att.mime)) {
            a.toast(a.getString(R.string.att_no_open));
            return;
        }
        a.toast(a.getString(R.string.att_fetching, att.name));
        Lib.DL.execute(() -> {
            String err = "";
            File f = null;
            try {
                // One folder per message uid and attachment index, so two attachments sharing a
                // file name never overwrite each other.
                File dir = new File(cacheDir(a), uid + "-" + att.index);
                dir.mkdirs();
                // The name is passed through Mail.safeFileName before it becomes a file in the
                // cache folder.
                f = new File(dir, Mail.safeFileName(att.name));
                try (OutputStream os = new FileOutputStream(f)) {
                    Mail.saveAttachment(acct, kind, uid, att.index, os);
                }
            } catch (Mail.Fail e) {
                err = MailScreen.errorText(a, e);
                // The "big" failure code replaces the generic error text with the too-big message.
                if (e.code.equals("big"))
                    err = a.getString(R.string.att_too_big);
            } catch (IOException e) {
                err = a.getString(R.string.mail_err_other);
            }
            // The lambda below needs effectively final copies; an empty err means the fetch
            // succeeded.
            File file = f;
            String msg = err;
            Lib.MAIN.post(() -> {
                // A null file with no error is still treated as a failure, with the generic
                // message.
                if (!msg.isEmpty() || file == null) {
                    a.toast(msg.isEmpty()
                            ? a.getString(R.string.mail_err_other) : msg);
                    return;
                }
                try {
                    Uri uri = uriMaker.make(a, file);
                    String mime = mimeFor(att);
                    Intent view = new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(uri, mime)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    view.setClipData(ClipData.newRawUri(file.getName(), uri));
                    a.startActivity(chooser(a, view, mime));
                } catch (ActivityNotFoundException
                        | IllegalArgumentException e) {
                    a.toast(a.getString(R.string.att_no_app));
                }
            });
        });
    }

    // ---- save as -------------------------------------------------------------

    private static final class Pending {
        Data.Account acct;
        String kind;
        long uid;
        Mail.Att att;
    }
    /**
     * Only one save can be pending: starting another before a result arrives replaces this one,
     * and the earlier result is then written with the newer attachment.
     */
    private static Pending pending;

    /** SAF save: CREATE_DOCUMENT with the attachment's MIME, then the
        fetch streams into the chosen uri. */
    static void save(MainActivity a, Data.Account acct, String kind,
                     long uid, Mail.Att att) {
        Pending p = new Pending();
        p.acct = acct;
        p.kind = kind;
        p.uid = uid;
        p.att = att;
        // Must be set before launching the picker, because onResult reads it when the result comes
        // back.
        pending = p;
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(mimeFor(att))
                .putExtra(Intent.EXTRA_TITLE, Mail.safeFileName(att.name));
        try {
            a.startActivityForResult(i, REQ_SAVE);
        } catch (ActivityNotFoundException e) {
            // Cleared so that no later REQ_SAVE result uses a request that never started.
            pending = null;
            a.toast(a.getString(R.string.att_no_app));
        }
    }

    /** Handles an activity result; true when the request code was ours. */
    static boolean onResult(MainActivity a, int req, int res,
                            Intent data) {
        if (req != REQ_SAVE) return false;
        Pending p = pending;
        // The slot is emptied before the result is checked, so a cancelled pick cannot leave a
        // stale request behind.
        pending = null;
        if (p == null || res != android.app.Activity.RESULT_OK
                || data == null || data.getData() == null) return true;
        Uri uri = data.getData();
        a.toast(a.getString(R.string.att_fetching, p.att.name));
        Lib.DL.execute(() -> {
            String err = "";
            try (OutputStream os = a.getContentResolver()
                    .openOutputStream(uri)) {
                // openOutputStream can return null; this turns that case into the generic error.
                if (os == null) throw new IOException("no stream");
                Mail.saveAttachment(p.acct, p.kind, p.uid, p.att.index, os);
            } catch (Mail.Fail e) {
                // Errors are mapped as in open(): "big" gives the too-big text, any other
                // Mail.Fail gives MailScreen's text, and I/O or runtime failures give the generic
                // one.
                err = e.code.equals("big")
                        ? a.getString(R.string.att_too_big)
                        : MailScreen.errorText(a, e);
            } catch (IOException | RuntimeException e) {
                err = a.getString(R.string.mail_err_other);
            }
            String msg = err;
            Lib.MAIN.post(() -> a.toast(
                    msg.isEmpty() ? a.getString(R.string.att_saved, p.att.name)
                            : msg));
        });
        return true;
    }
}
