package app.torteria;

import static app.torteria.MailServer.ME;
import static app.torteria.MailServer.PW;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Session;
import javax.mail.URLName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the mail jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class MailRulesTest {

    /** A store whose folders carry RFC 6154 SPECIAL-USE attributes: name, attribute pairs. */
    private static IMAPStore store(String... folders) {
        List<String> f = Arrays.asList(folders);
        return new IMAPStore(Session.getInstance(new Properties()), new URLName("imap://x")) {
            IMAPFolder folder(String path) {
                return new IMAPFolder(path, '/', this, false) {
                    @Override public String[] getAttributes() {
                        int i = f.indexOf(path);
                        return i < 0 || f.get(i + 1).isEmpty() ? new String[0] : new String[]{f.get(i + 1)};
                    }
                    @Override public boolean exists() { return f.indexOf(path) >= 0; }
                    @Override public Folder[] list(String pattern) {
                        Folder[] all = new Folder[f.size() / 2];
                        for (int i = 0; i < all.length; i++) all[i] = folder(f.get(2 * i));
                        return all;
                    }
                };
            }
            @Override public Folder getDefaultFolder() { return folder(""); }
            @Override public Folder getFolder(String name) { return folder(name); }
        };
    }

    private static Data.Account account(String password) {
        Data.Account a = new Data.Account();
        a.email = ME;
        a.password = password;
        return a;
    }

    @Test public void foldersByTheirSpecialUseThenByTheUsualNames() throws Exception {
        IMAPStore s = store("INBOX", "", "Sent", "", "Gesendet", "\\Sent", "Papierkorb", "\\Trash", "Junk", "");
        assertEquals("Gesendet", Mail.folder(s, Mail.SENT).getFullName());
        assertEquals("Papierkorb", Mail.folder(s, Mail.TRASH).getFullName());
        assertEquals("Junk", Mail.folder(s, Mail.SPAM).getFullName());
        assertEquals("INBOX", Mail.folder(s, Mail.INBOX).getFullName());
        try {
            Mail.folder(s, Mail.DRAFTS);
            fail();
        } catch (Mail.Fail e) {
            assertEquals("folder", e.code);
        }
    }

    @Test public void syncKeepsCachedRowsWindowsAndStartsOverOnANewValidity() throws Exception {
        MailServer server = new MailServer();
        try {
            for (int i = 1; i <= 45; i++) server.put("INBOX", MailServer.mail("f@x.io", "Subject " + i, "b", i * 1000L));
            Data.Account a = account(PW);
            Mail.Synced first = Mail.sync(a, Mail.INBOX, List.of(), 0, 30);
            assertEquals(30, first.msgs.size());
            assertEquals("Subject 45", first.msgs.get(0).subject);
            assertTrue(first.more);
            // Cached rows keep their metadata; the read state comes from the server.
            first.msgs.get(0).subject = "cached";
            first.msgs.get(0).seen = true;
            Mail.Synced again = Mail.sync(a, Mail.INBOX, first.msgs, first.validity, 30);
            assertEquals("cached", again.msgs.get(0).subject);
            assertFalse(again.msgs.get(0).seen);
            // The window grows with the cached list.
            List<Mail.Msg> forty = new java.util.ArrayList<>(again.msgs);
            forty.addAll(Mail.list(a, Mail.INBOX, 10, 30));
            assertEquals(40, Mail.sync(a, Mail.INBOX, forty, first.validity, 30).msgs.size());
            // Another UIDVALIDITY: the cache means nothing any more.
            Mail.Synced fresh = Mail.sync(a, Mail.INBOX, forty, first.validity + 1, 30);
            assertEquals(30, fresh.msgs.size());
            assertEquals("Subject 45", fresh.msgs.get(0).subject);
        } finally {
            server.stop();
        }
    }

    @Test public void bodiesAreCleanedAndHtmlBecomesText() {
        assertEquals("a\n\nb\n-- \nsig", Mail.clean("a  \r\n\r\n\r\n\r\nb\t\n-- \nsig\n\n"));
        assertEquals("Title\nx & y\n&lt; \u00e9A", Mail.htmlToText(
                "<head><title>t</title></head><style>p{}</style><h1>Title</h1><p>x &amp; y</p>&amp;lt;&nbsp;&#233;&#x41;&#1a;"));
    }

    @Test public void addressesRepliesAndTheAnsweringAccount() throws Exception {
        assertEquals(3, Mail.addresses("a@b.cd; Bo <bo@b.cd>,\n c@d.ef ,").length);
        try {
            Mail.addresses("a@b.cd, nope");
            fail();
        } catch (Mail.Fail e) {
            assertEquals("address: nope", e.getMessage());
        }
        assertEquals("RE: x", Mail.reSubject("RE: x"));
        assertEquals("Re: Reply", Mail.reSubject("Reply"));
        assertEquals("Re: ", Mail.reSubject(""));
        String q = Mail.quote("Ann", 0, "one\n");
        assertTrue(q.startsWith("\n\nAnn ("));
        assertTrue(q.endsWith("):\n> one\n> \n"));

        Data d = new Data();
        Data.Account me = account(""), two = account("");
        two.email = "Two@x.io";
        d.accounts.add(me);
        d.accounts.add(two);
        assertSame(two, d.addressedTo("Friend <f@x.io>, two@X.io", ME, me));
        assertSame(me, d.addressedTo(null, "\"Me\" <" + ME + ">", two));
        assertSame(two, d.addressedTo("f@x.io", null, two));
    }

    @Test public void attachmentNamesTypesAndSizes() {
        assertEquals("x", Mail.safeFileName("..\\..\\etc\\x"));
        assertEquals("attachment", Mail.safeFileName("..."));
        assertEquals("a_b_.txt", Mail.safeFileName("a:b\u0001.txt"));
        String longName = Mail.safeFileName("n".repeat(150) + ".pdf");
        assertEquals(100, longName.length());
        assertTrue(longName.endsWith("n.pdf"));
        assertTrue(Mail.installable("X.APKS", "text/plain"));
        assertFalse(Mail.installable("x.zip", "application/zip"));

        Mail.Att t = new Mail.Att();
        t.name = "Report.PDF";
        t.mime = "application/octet-stream";
        assertEquals("application/pdf", Attach.mimeFor(t));
        t.name = "a.bin";
        t.mime = "application/x-pdf";
        assertEquals("application/pdf", Attach.mimeFor(t));
        t.mime = "application/octet-stream";
        assertEquals("application/octet-stream", Attach.mimeFor(t));
        assertEquals("1023 B", Attach.size(1023));
        assertEquals("842 KB", Attach.size(862000));
        assertEquals("1.0 MB", Attach.size(1048576));
        assertEquals("", Attach.size(-1));
        MainActivity a = Drive.start();
        assertEquals(a.getString(R.string.att_too_big), MailScreen.errorText(a, new Mail.Fail("big", null, null)));
        assertEquals(a.getString(R.string.mail_err_other), MailScreen.errorText(a, new Mail.Fail("what", null, null)));
    }

    @Test public void newMailCheckBaselinesWatermarksAndCountsFailures() throws Exception {
        MailServer server = new MailServer();
        try {
            server.put("INBOX", MailServer.mail("f@x.io", "old", "b", 1000));
            SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("w", 0);
            Data.Account wrong = account("bad");
            wrong.email = MailServer.OTHER;
            List<Data.Account> both = List.of(account(PW), wrong);
            MailWatch.Result r = MailWatch.check(sp, both, true);
            assertEquals(1, r.baselined);
            assertEquals(1, r.failed);
            assertTrue(r.notices.isEmpty());
            // The baseline run leaves accounts that have one alone.
            assertEquals(1, MailWatch.check(sp, both, true).checked);

            long seen = server.put("INBOX", MailServer.mail("f@x.io", "read already", "b", 2000));
            server.folder("INBOX").setFlags(new javax.mail.Flags(javax.mail.Flags.Flag.SEEN), true, seen, null, false);
            for (int i = 0; i < 31; i++) server.put("INBOX", MailServer.mail("f@x.io", "new " + i, "b", 3000 + i));
            r = MailWatch.check(sp, both, false);
            assertEquals(30, r.total());
            assertTrue(r.notices.get(0).more);
            assertEquals(sp.getLong("u:" + ME, 0), server.folder("INBOX").getUidNext() - 1);
            assertEquals(0, MailWatch.check(sp, both, false).total());

            // More fetched than a few: one summary per account; else one notice each.
            NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
            MailWatch.post(RuntimeEnvironment.getApplication(), r.notices.get(0));
            assertEquals(1, shadowOf(nm).getAllNotifications().size());
            Notification sum = shadowOf(nm).getAllNotifications().get(0);
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.mail_new_many, 30),
                    sum.extras.getString(Notification.EXTRA_TITLE));
            MailWatch.Notice few = new MailWatch.Notice();
            few.acct = account(PW);
            few.fresh = r.notices.get(0).fresh.subList(0, 3);
            MailWatch.post(RuntimeEnvironment.getApplication(), few);
            assertEquals(4, shadowOf(nm).getAllNotifications().size());
        } finally {
            server.stop();
        }
    }

    @Test public void theSignatureFollowsTheSenderUnlessRewritten() {
        MainActivity a = Drive.start();
        Data.Account me = account(PW), two = account(PW), three = account(PW);
        me.name = "Me";
        me.sig = "Me here";
        two.email = "two@x.io";
        two.name = "Two";
        three.email = "three@x.io";
        three.name = "Three";
        three.sig = "Three here";
        a.d.accounts.addAll(List.of(me, two, three));
        a.compose(me, new Mail.Out());
        EditText text = Drive.field(a, a.getString(R.string.mail_text_hint));
        Drive.tap(a, "Two");
        assertEquals("\n\n", text.getText().toString());
        Drive.tap(a, "Three");
        assertEquals("\n\n-- \nThree here", text.getText().toString());
        // Untouched, so leaving does not ask.
        a.onBackPressed();
        assertFalse(Drive.top(a) instanceof ComposeScreen);

        a.compose(me, new Mail.Out());
        text = Drive.field(a, a.getString(R.string.mail_text_hint));
        text.setText("Hi\n\n-- \nCheers, M.");
        Drive.tap(a, "Three");
        assertEquals("Hi\n\n-- \nCheers, M.", text.getText().toString());
    }
}
