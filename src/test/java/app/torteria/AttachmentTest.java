/*
 * Tests attachment handling against a local MailServer. Setup puts two messages in INBOX, one
 * carrying a PDF and one an APK, then starts the activity fresh and logs in; the server is stopped
 * after each test. Each test opens a message by its subject and waits for the attachments heading.
 * Opening must go through a chooser that wraps a view intent for a content URI of
 * Attach.AUTHORITY, and reading that URI must return the original bytes. Saving goes through a
 * create-document request: a cancel writes nothing, and an OK writes the attachment into the
 * chosen file.
 */
package app.torteria;

import static app.torteria.MailServer.ME;
import static app.torteria.MailServer.PW;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Opening and saving attachments of a real message. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentTest {
    /**
     * The bytes only need to be recognisable: the open test compares what the content URI returns
     * against them, byte for byte.
     */
    private static final byte[] PDF = "%PDF-1.4 pretend report".getBytes();
    private MailServer server;
    private MainActivity a;

    @Before public void up() throws Exception {
        server = new MailServer();
        server.put("INBOX", MailServer.withFile(MailServer.mail("ann@example.com", "Files", "See the files", 0),
                "bo@example.com", "report.pdf", "application/pdf", PDF));
        server.put("INBOX", MailServer.withFile(MailServer.mail("ann@example.com", "App", "An app", 1000),
                "bo@example.com", "tool.apk", "application/octet-stream", new byte[10]));
        a = Drive.start();
        MailServer.login(a, MailServer.loginCode(ME, PW, "Me"));
    }

    @After public void down() { server.stop(); }

    private void open(String subject) {
        // Mail arrives in the background, so the subject is polled for before the tap. The
        // attachments heading then shows that the message page is up.
        Drive.until(() -> Drive.shows(a, subject));
        Drive.tap(a, subject);
        Drive.until(() -> Drive.shows(a, a.getString(R.string.mail_attachments)));
    }

    @Test public void opensThroughTheFileProvider() throws Exception {
        open("Files");
        Drive.tap(a, a.getString(R.string.att_open));
        // The toast is read straight after the tap, while the fetch is still under way.
        assertEquals(a.getString(R.string.att_fetching, "report.pdf"), Drive.toast());
        ShadowActivity sa = shadowOf((Activity) a);
        Intent[] got = new Intent[1];
        // The fetch runs off the main thread, so started activities are drained until a chooser
        // turns up; any other started intent is skipped. Assigning through the one-element array
        // lets the test use that intent after the lambda.
        Drive.until(() -> (got[0] = sa.getNextStartedActivity()) != null
                && got[0].getAction().equals(Intent.ACTION_CHOOSER));
        assertEquals(Intent.ACTION_CHOOSER, got[0].getAction());
        Intent view = got[0].getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = view.getData();
        assertEquals("content", uri.getScheme());
        assertEquals(Attach.AUTHORITY, uri.getAuthority());
        assertEquals("application/pdf", view.getType());
        // The read grant sits on the chooser intent; the app that picks the view intent needs it
        // to open the content URI.
        assertTrue((got[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading back through the resolver checks that the provider serves the fetched bytes, not
        // just a well-formed URI.
        try (InputStream in = a.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(PDF, in.readAllBytes());
        }
    }

    @Test public void savesIntoTheChosenDocumentAndIgnoresACancel() throws Exception {
        open("App");
        // An app package can only be saved.
        assertNull(Drive.find(Drive.top(a), a.getString(R.string.att_open)));
        Drive.tap(a, a.getString(R.string.att_save));
        ShadowActivity sa = shadowOf((Activity) a);
        ShadowActivity.IntentForResult pick = sa.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.intent.getAction());
        assertEquals("tool.apk", pick.intent.getStringExtra(Intent.EXTRA_TITLE));
        File doc = new File(a.getFilesDir(), "chosen.apk");
        // A cancelled pick delivers no data intent. After idling, the file that a later OK will
        // target must still not exist.
        sa.receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        Drive.idle();
        assertTrue(!doc.exists());

        Drive.tap(a, a.getString(R.string.att_save));
        pick = sa.getNextStartedActivityForResult();
        // A file URI inside the app's files dir lets the test read the written document straight
        // from disk. The saved toast is polled because writing happens off the main thread.
        sa.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));
        Drive.until(() -> a.getString(R.string.att_saved, "tool.apk").equals(Drive.toast()));
        // The APK was ten zero bytes, so the document must hold exactly those.
        assertArrayEquals(new byte[10], Files.readAllBytes(doc.toPath()));
    }
}
