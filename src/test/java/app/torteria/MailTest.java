/*
 * Exercises the mail screens of MainActivity under Robolectric against a fresh MailServer per
 * test: up starts the server before the activity so Mail.endpoint already points at it, and down
 * stops it. Tests seed mail with server.put, log in by pasting a login code, and steer the UI
 * through Drive by visible labels and dialog buttons. They wait with Drive.until for background
 * loads, then check screen text, toasts, and the mails and flags GreenMail holds.
 */
package app.torteria;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static app.torteria.MailServer.ME;
import static app.torteria.MailServer.OTHER;
import static app.torteria.MailServer.PW;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;

import java.util.Date;
import java.util.concurrent.CountDownLatch;

import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The mail jobs, run from MainActivity against GreenMail. */
@RunWith(RobolectricTestRunner.class)
public class MailTest {
    private MailServer server;
    private MainActivity a;
    /**
     * T0 lies thirty days before the class loads; seeded mails are dated from it, so their order
     * follows their offsets.
     */
    private static final long DAY = 86400000L, T0 = System.currentTimeMillis() - 30 * DAY;

    @Before public void up() throws Exception {
        server = new MailServer();
        a = Drive.start();
    }

    @After public void down() { server.stop(); }

    private void mails(String folder, int n) throws Exception {
        // Mail i is dated i minutes after T0, so Subject n is the newest and tops a newest-first
        // list.
        for (int i = 1; i <= n; i++)
            server.put(folder, MailServer.mail("friend" + i + "@example.com", "Subject " + i, "Body " + i, T0 + i * 60000L));
    }

    @Test public void loginCodeAddsAccountsAndSetsPasswords() throws Exception {
        // Settings' paste button: a text without a code is refused.
        MailServer.login(a, "hello there");
        assertEquals(a.getString(R.string.mail_logins_bad), Drive.toast());
        assertTrue(a.d.accounts.isEmpty());
        // A code broken across lines, with text around it, adds the account.
        String code = MailServer.loginCode(ME, "", "Me", OTHER, PW, "Two");
        // The code is cut after 20 characters and wrapped in other lines, so the paste handler has
        // to find and rejoin it.
        MailServer.login(a, "Your code:\n" + code.substring(0, 20) + "\n" + code.substring(20) + "\nbye");
        assertEquals(a.getString(R.string.mail_logins_ok, 1), Drive.toast());
        assertEquals(OTHER, a.d.accounts.get(0).email);
        // The mail tab's no-password card takes a code that sets the password of a known account.
        a.d.accounts.get(0).password = "";
        a.showTab(0);
        assertTrue(Drive.shows(a, a.getString(R.string.mail_nopw_help)));
        Drive.tap(a, a.getString(R.string.mail_paste_logins));
        // Same address as the known account, so it is updated in place: the count stays 1, the
        // space in pw 2 is dropped, and the name is taken from the code.
        Drive.fill(MailServer.loginCode(OTHER, "pw 2", "Two"));
        Drive.press(BUTTON_POSITIVE);
        assertEquals(1, a.d.accounts.size());
        assertEquals("pw2", a.d.accounts.get(0).password);
        assertEquals("Two", a.d.accounts.get(0).name);
    }

    @Test public void accountMenuSetsSenderPasswordAndDeletes() throws Exception {
        MailServer.login(a, MailServer.loginCode(ME, PW, "Me", OTHER, PW, "Two"));
        a.showTab(4);
        Drive.tap(a, "Me");
        Drive.choose(a.getString(R.string.acct_sender_name));
        Drive.fill("Maria Lind");
        // The first positive button saves this account's sender name; the dialog that follows
        // applies it to OTHER as well.
        Drive.press(BUTTON_POSITIVE);
        // The other account sends under another name, so the app offers the name for all.
        assertTrue(Drive.dialog().isShowing());
        Drive.press(BUTTON_POSITIVE);
        assertEquals("Maria Lind", a.d.account(OTHER).sender);
        assertTrue(Drive.shows(a, a.getString(R.string.acct_sends_as, "Maria Lind")));

        Drive.tap(a, "Two");
        // Forgetting the login leaves the account with an empty password rather than removing it;
        // setting a password then drops the space in new pw.
        Drive.choose(a.getString(R.string.acct_forget_login));
        assertEquals("", a.d.account(OTHER).password);
        Drive.tap(a, "Two");
        Drive.choose(a.getString(R.string.acct_set_password));
        Drive.fill("new pw");
        Drive.press(BUTTON_POSITIVE);
        assertEquals("newpw", a.d.account(OTHER).password);
        Drive.tap(a, "Two");
        Drive.choose(a.getString(R.string.delete));
        // Confirming deletion removes OTHER, leaving ME alone.
        Drive.press(BUTTON_POSITIVE);
        assertEquals(1, a.d.accounts.size());
        // Kept across a restart.
        a = Drive.start();
        assertEquals("Maria Lind", a.d.account(ME).sender);
    }

    @Test public void folderListPagesSwitchesAndKeepsItsCache() throws Exception {
        mails("INBOX", 35);
        server.put("Junk", MailServer.mail("spam@example.com", "Cheap pills", "x", T0));
        MailServer.login(a, MailServer.loginCode(ME, PW, "Me", OTHER, PW, "Two"));
        // Thirty-five mails dated one minute apart; the first page of 30 holds Subject 35 down to
        // Subject 6.
        Drive.until(() -> Drive.shows(a, "Subject 35"));
        String shown = Drive.screen(a);
        // Newest first, one page of 30.
        assertTrue(shown.indexOf("Subject 35") < shown.indexOf("Subject 34"));
        // The trailing line break matches a whole title, as with Subject 1 below, where it keeps
        // Subject 1 from being found inside Subject 10 to 19.
        assertFalse(shown.contains("Subject 5\n"));
        // The more button loads the remaining five, down to Subject 1.
        Drive.tap(a, a.getString(R.string.mail_more));
        Drive.until(() -> Drive.shows(a, "Subject 1\n"));
        // The f_spam label opens the Junk mailbox, where the single seeded mail sits.
        Drive.tap(a, a.getString(R.string.f_spam));
        Drive.until(() -> Drive.shows(a, "Cheap pills"));
        // Another account's chip: its inbox is empty.
        Drive.tap(a, "Two");
        Drive.until(() -> Drive.shows(a, a.getString(R.string.mail_empty)));
        Drive.tap(a, "Me");

        // A new start shows the kept list before the server answers, even when it cannot be reached.
        server.stop();
        // After stop, Mail.endpoint still points at the closed ports, so this activity's load
        // fails with the network error while the kept list stays on screen.
        a = Drive.start();
        // The new activity gets its active account set by hand before the mail tab is shown.
        a.d.active = ME;
        a.showTab(0);
        assertTrue(Drive.shows(a, "Subject 35"));
        Drive.until(() -> Drive.shows(a, a.getString(R.string.mail_err_net)));
        assertTrue(Drive.shows(a, "Subject 35"));
    }

    @Test public void aLoadStillRunningIsNotShownUnderTheNextFolder() throws Exception {
        server.put("INBOX", MailServer.mail("pilot@example.com", "Harbour log", "x", T0));
        server.put("Sent", MailServer.mail(ME, "To the pilot", "y", T0));
        MailServer.login(a, MailServer.loginCode(ME, PW, "Me"));
        Drive.until(() -> Drive.shows(a, "Harbour log"));
        // The reload waits behind a held task, as on a slow server, while Sent is chosen.
        CountDownLatch held = new CountDownLatch(1);
        // The latch task is queued on Lib.BG ahead of the reload and released only after Sent has
        // been chosen, so the Inbox result arrives late; the last assertion checks it is not
        // shown.
        Lib.BG.execute(() -> { try { held.await(); } catch (InterruptedException e) { } });
        Drive.tap(a, "\u27F3");
        Drive.tap(a, a.getString(R.string.f_sent));
        held.countDown();
        Drive.until(() -> Drive.shows(a, "To the pilot"));
        assertFalse(Drive.shows(a, "Harbour log"));
    }

    @Test public void wrongPasswordSaysSo() throws Exception {
        MailServer.login(a, MailServer.loginCode(ME, "wrong", "Me"));
        // A refused login surfaces as mail_err_login once the background load fails.
        Drive.until(() -> Drive.shows(a, a.getString(R.string.mail_err_login)));
    }

    private int received(String email) {
        // The checked exception is rethrown as an AssertionError so the helper fits inside
        // assertions.
        try { return server.inbox(email).size(); } catch (Exception e) { throw new AssertionError(e); }
    }

    private boolean seen(long uid) throws Exception {
        // Reads the SEEN flag from GreenMail's stored copy by UID, apart from anything the app
        // shows.
        return server.folder("INBOX").getMessage(uid).getFlags().contains(Flags.Flag.SEEN);
    }

    /** Opens the message with this subject from the list and waits for its body. */
    private void open(String subject, String body) {
        // The list loads in the background, so the subject is awaited before tapping it, and the
        // body before returning.
        Drive.until(() -> Drive.shows(a, subject));
        Drive.tap(a, subject);
        Drive.until(() -> Drive.shows(a, body));
    }

    @Test public void readsHeadersBodyAndFilesAndMarksReadOnlyWhenSet() throws Exception {
        // A text mail with a 2048-byte PDF attached and a Cc, stored unread.
        long plain = server.put("INBOX", MailServer.withFile(MailServer.mail("Ann <ann@example.com>",
                "Report", "Here it is", T0), "cc@example.com", "report.pdf", "application/pdf", new byte[2048]));
        MimeMessage html = MailServer.mail("bob@example.com", "News", "", T0 + 60000);
        // Replacing the content with HTML needs saveChanges again to rewrite the Content-Type
        // header.
        html.setContent("<html><head><style>p{}</style></head><body><p>Big &amp; bold</p>Line&#33;</body></html>", "text/html");
        html.saveChanges();
        long htmlUid = server.put("INBOX", html);
        MailServer.login(a, MailServer.loginCode(ME, PW, "Me"));

        open("Report", "Here it is");
        String shown = Drive.screen(a);
        // Name and address are shown separated by two spaces.
        assertTrue(shown.contains("Ann  <ann@example.com>"));
        assertTrue(shown.contains(a.getString(R.string.mail_to_prefix) + " " + ME));
        assertTrue(shown.contains("Cc: cc@example.com"));
        assertTrue(shown.contains(a.getString(R.string.mail_attachments)));
        assertTrue(shown.contains("report.pdf  ("));
        // Before markRead is set, opening leaves the mail unread on the server.
        assertFalse(seen(plain));
        a.onBackPressed();

        a.d.markRead = true;
        // The style block and tags are dropped and the entities decoded; with markRead set,
        // opening now sets SEEN on the server.
        open("News", "Big & bold\nLine!");
        assertFalse(Drive.screen(a).contains("<p>"));
        assertTrue(seen(htmlUid));
    }

    @Test public void replyReplyAllAndForwardFillTheWriterAndSend() throws Exception {
        MimeMessage m = MailServer.mail("Ann <ann@example.com>", "Plans", "See you at 5", T0);
        // ME is among the To addresses, so reply-all has its own address to leave out.
        m.setRecipients(Message.RecipientType.TO, ME + ", bo@example.com");
        m.setRecipients(Message.RecipientType.CC, "cy@example.com, nn@example.com");
        m.setHeader("References", "<root@example.com>");
        m.saveChanges();
        server.put("INBOX", m);
        // Read after saveChanges, which generated the Message-ID the reply must quote.
        String id = m.getMessageID();
        MailServer.login(a, MailServer.loginCode(ME, PW, "Me"));
        open("Plans", "See you at 5");

        Drive.tap(a, a.getString(R.string.mail_reply_all));
        // Reply-all sends to the original sender and copies the other To and Cc addresses, leaving
        // out ME.
        assertEquals("ann@example.com", Drive.field(a, a.getString(R.string.mail_to_hint)).getText().toString());
        // nn@ is part of ann@, yet is not in the To line.
        assertEquals("bo@example.com, cy@example.com, nn@example.com", Drive.field(a, "Cc").getText().toString());
        assertEquals("Re: Plans", Drive.field(a, a.getString(R.string.mail_subject_hint)).getText().toString());
        assertTrue(Drive.field(a, a.getString(R.string.mail_text_hint)).getText().toString().contains("> See you at 5"));
        Drive.tap(a, a.getString(R.string.mail_send));
        Drive.until(() -> !(Drive.top(a) instanceof ComposeScreen));
        assertEquals(a.getString(R.string.mail_sent), Drive.toast());
        assertEquals(1, received("cy@example.com"));
        MimeMessage sent = server.inbox("ann@example.com").get(0);
        // In-Reply-To is the original Message-ID, and References appends it after the original
        // References with a space.
        assertEquals(id, sent.getHeader("In-Reply-To")[0]);
        assertEquals("<root@example.com> " + id, sent.getHeader("References")[0]);
        assertEquals("Re: Plans", sent.getSubject());

        // A plain reply copies no one.
        Drive.tap(a, a.getString(R.string.mail_reply));
        assertEquals("", Drive.field(a, "Cc").getText().toString());
        a.onBackPressed();
        Drive.tap(a, a.getString(R.string.mail_forward));
        assertEquals("Fwd: Plans", Drive.field(a, a.getString(R.string.mail_subject_hint)).getText().toString());
        assertTrue(Drive.field(a, a.getString(R.string.mail_text_hint)).getText().toString()
                .contains(a.getString(R.string.mail_forwarded)));
    }

    @Test public void writesWithPickersAndSendsFromTheChosenAccount() throws Exception {
        MailServer.login(a, MailServer.loginCode(ME, PW, "Me", OTHER, PW, "Two"));
        a.d.account(ME).sig = "Me here";
        a.d.account(OTHER).sig = "Two here";
        Data.Contact c = new Data.Contact();
        c.name = "Ann"; c.email = "ann@example.com";
        a.d.contacts.add(c);
        Data.Tpl t = new Data.Tpl();
        t.name = "Thanks"; t.subject = "Thank you"; t.body = "Many thanks.";
        a.d.tpls.add(t);
        a.showTab(0);
        // The writer opened from the mail tab uses the active account ME, so the text starts with
        // two empty lines and ME's signature after the -- separator.
        Drive.tap(a, "\u270E");
        EditText text = Drive.field(a, a.getString(R.string.mail_text_hint));
        assertEquals("\n\n-- \nMe here", text.getText().toString());
        // Another sending account swaps the signature.
        Drive.tap(a, "Two");
        assertEquals("\n\n-- \nTwo here", text.getText().toString());
        Drive.tap(a, "\uD83D\uDC65");
        // The contact picker lists each contact as name, two spaces, address.
        Drive.choose("Ann  <ann@example.com>");
        Drive.tap(a, a.getString(R.string.mail_template));
        // The template fills the subject and puts its body ahead of the signature, as the sent
        // body checked below shows.
        Drive.choose("Thanks");
        assertEquals("Thank you", Drive.field(a, a.getString(R.string.mail_subject_hint)).getText().toString());
        // The sender name, set from the from line.
        Drive.tap(a, a.getString(R.string.mail_from_prefix));
        Drive.fill("Two Person");
        Drive.press(BUTTON_POSITIVE);
        // The positive button saves the name, the follow-up dialog is declined, and the From line
        // still shows the new name.
        Drive.press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(Drive.shows(a, "Two Person <" + OTHER + ">"));

        EditText cc = Drive.field(a, "Cc");
        cc.setText("not an address");
        // An invalid Cc stops the send with a toast that names the bad text.
        Drive.tap(a, a.getString(R.string.mail_send));
        assertEquals(a.getString(R.string.mail_err_address) + " not an address", Drive.toast());
        cc.setText("");
        Drive.field(a, a.getString(R.string.mail_subject_hint)).setText("");
        // An empty subject only asks; the positive button sends regardless.
        Drive.tap(a, a.getString(R.string.mail_send));
        assertEquals(a.getString(R.string.mail_no_subject_q), shadowOf(Drive.dialog()).getMessage().toString());
        Drive.press(BUTTON_POSITIVE);
        Drive.until(() -> !(Drive.top(a) instanceof ComposeScreen));
        assertEquals(a.getString(R.string.mail_sent), Drive.toast());
        MimeMessage got = server.inbox("ann@example.com").get(0);
        // The From header carries the name set above and OTHER's address, so the mail went out
        // from the chosen account.
        assertEquals("Two Person <" + OTHER + ">", got.getHeader("From")[0]);
        assertEquals("ann@example.com", got.getHeader("To")[0]);
        // Line ends come back from SMTP as CRLF and are normalised before comparing.
        String body = ((String) got.getContent()).replace("\r\n", "\n");
        assertTrue(body.startsWith("Many thanks.\n\n"));
        assertTrue(body.contains("-- \nTwo here"));

        // Back with changes asks before discarding.
        a.showTab(0);
        Drive.tap(a, "\u270E");
        Drive.field(a, a.getString(R.string.mail_to_hint)).setText("x@example.com");
        // A changed To field makes back ask before discarding; confirming closes the writer.
        a.onBackPressed();
        assertEquals(a.getString(R.string.mail_discard_q), shadowOf(Drive.dialog()).getMessage().toString());
        Drive.press(BUTTON_POSITIVE);
        assertFalse(Drive.top(a) instanceof ComposeScreen);
    }

    @Test public void marksReadUnreadAndDeletesThroughTrash() throws Exception {
        long uid = server.put("INBOX", MailServer.mail("ann@example.com", "Old", "Old text", T0));
        MailServer.login(a, MailServer.loginCode(ME, PW, "Me"));
        open("Old", "Old text");
        Drive.tap(a, a.getString(R.string.mail_mark_read));
        // Flag changes run in the background, so the server's SEEN flag is polled; a failed lookup
        // counts as not yet.
        Drive.until(() -> { try { return seen(uid); } catch (Exception e) { return false; } });
        Drive.tap(a, a.getString(R.string.mail_mark_unread));
        Drive.until(() -> { try { return !seen(uid); } catch (Exception e) { return false; } });

        Drive.tap(a, a.getString(R.string.delete));
        assertEquals(a.getString(R.string.mail_delete_q), shadowOf(Drive.dialog()).getMessage().toString());
        Drive.press(BUTTON_POSITIVE);
        // From the inbox, delete moves the mail into Trash; then the reader closes and the list no
        // longer shows it.
        Drive.until(() -> server.folder("Trash").getMessageCount() == 1
                && server.folder("INBOX").getMessageCount() == 0);
        Drive.until(() -> !(Drive.top(a) instanceof ReadScreen));
        assertFalse(Drive.shows(a, "Old"));

        Drive.tap(a, a.getString(R.string.f_trash));
        open("Old", "Old text");
        Drive.tap(a, a.getString(R.string.delete));
        // Inside Trash the question changes to deleting forever, and confirming empties Trash.
        assertEquals(a.getString(R.string.mail_delete_forever_q), shadowOf(Drive.dialog()).getMessage().toString());
        Drive.press(BUTTON_POSITIVE);
        Drive.until(() -> server.folder("Trash").getMessageCount() == 0);
    }

    @Test public void searchesEveryAccountWithAPassword() throws Exception {
        server.put("INBOX", MailServer.mail("ann@example.com", "Budget 2027", "numbers", T0));
        server.put("Sent", MailServer.mail("me@torteria.test", "Lunch", "about the budget", T0 + 60000));
        // OTHER's inbox is reached through hosts(), since put only fills ME's folders; its stored
        // date is the current time.
        server.hosts().getInbox(server.other).appendMessage(
                MailServer.mail("cy@example.com", "Budget too", "x", T0 + 120000), new Flags(), new Date());
        // A fourth mail with budget in neither subject nor body must not be found.
        server.put("INBOX", MailServer.mail("ann@example.com", "Other", "nothing", T0));
        MailServer.login(a, MailServer.loginCode(ME, PW, "Me", OTHER, PW, "Two"));
        Drive.tap(a, "\uD83D\uDD0D");
        Drive.field(a, a.getString(R.string.search_hint)).setText("budget");
        Drive.tap(a, a.getString(R.string.search_go));
        // Matching ignores case and covers bodies: the Budget 2027 and Budget too subjects and the
        // Lunch body in Sent, across both accounts.
        Drive.until(() -> Drive.shows(a, a.getString(R.string.search_found, 3)));
        String shown = Drive.screen(a);
        // Budget too is newer than Lunch by both its sent date and its stored date, so
        // newest-first order puts it above.
        assertTrue(shown.indexOf("Budget too") < shown.indexOf("Lunch"));
        // Each hit names its account and folder, joined by a separator.
        assertTrue(shown.contains(OTHER + " \u00B7 " + a.getString(R.string.f_inbox)));
        assertFalse(shown.contains("Other"));
        Drive.tap(a, "Lunch");
        Drive.until(() -> Drive.shows(a, "about the budget"));
        // The first back closes the reader; the second leaves the search for the active account's
        // inbox list.
        a.onBackPressed();
        a.onBackPressed();
        assertFalse(Drive.shows(a, "Lunch"));
        assertTrue(Drive.shows(a, "Budget 2027"));
    }
}
