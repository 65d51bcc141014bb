/*
 * Runs GreenMail on loopback with SMTP and IMAP, makes two users with the same password and extra
 * mailboxes, and points the static Mail.endpoint at it without SSL, so app code reaches it as its
 * mail host. Helpers build MimeMessages, store them straight into the first user's folders, read
 * back what an address received, and build and paste login codes. The endpoint keeps pointing at
 * the last server built, even after stop.
 */
package app.torteria;

import android.content.DialogInterface;

import com.icegreen.greenmail.imap.ImapHostManager;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.activation.DataHandler;
import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.json.JSONArray;
import org.json.JSONObject;

/** GreenMail on loopback with plain IMAP and SMTP; Mail.endpoint points at it. */
final class MailServer {
    static final String ME = "me@torteria.test", PW = "secret-1", OTHER = "two@torteria.test";
    final GreenMail gm;
    final GreenMailUser me, other;

    MailServer() throws Exception {
        // dynamicPort lets the system choose free ports instead of 3025 and 3143, so the real
        // ports are read from the running servers only after start.
        gm = new GreenMail(new ServerSetup[]{
                new ServerSetup(3025, "127.0.0.1", "smtp").dynamicPort(),
                new ServerSetup(3143, "127.0.0.1", "imap").dynamicPort()});
        gm.start();
        me = account(ME);
        other = account(OTHER);
        Mail.Endpoint ep = new Mail.Endpoint();
        ep.imapHost = ep.smtpHost = "127.0.0.1";
        ep.imapPort = gm.getImap().getPort();
        ep.smtpPort = gm.getSmtp().getPort();
        ep.imapSsl = ep.smtpSsl = false;
        Mail.endpoint = ep;
    }

    /** An account holding the folders a mail server has. */
    private GreenMailUser account(String email) throws Exception {
        // The login name is the address itself; the inbox comes with the user, and the four
        // mailboxes are added so lookups by name can find Sent, Junk and Trash.
        GreenMailUser u = gm.setUser(email, email, PW);
        for (String f : new String[]{"Sent", "Drafts", "Junk", "Trash"}) hosts().createMailbox(u, f);
        return u;
    }

    ImapHostManager hosts() { return gm.getManagers().getImapHostManager(); }

    /**
     * Always looks in the first user's mailboxes; the second user's folders are reached through
     * hosts() directly.
     */
    MailFolder folder(String name) { return hosts().getFolder(me, name); }

    /** Stores a mail in one of my folders, as delivered mail; returns its UID. */
    long put(String folder, MimeMessage m) throws Exception { return folder(folder).appendMessage(m, new Flags(), m.getSentDate()); }

    /** The mails delivered to an address, oldest first. */
    List<MimeMessage> inbox(String email) throws Exception {
        List<MimeMessage> out = new ArrayList<>();
        // An address with no user yields an empty list rather than an error.
        GreenMailUser u = gm.getManagers().getUserManager().getUserByEmail(email);
        if (u != null) for (StoredMessage m : hosts().getInbox(u).getMessages()) out.add(m.getMimeMessage());
        return out;
    }

    static MimeMessage mail(String from, String subject, String text, long time) throws Exception {
        // Every mail is addressed to ME; saveChanges generates the headers, the Message-ID
        // included, that callers read back.
        MimeMessage m = new MimeMessage(Session.getInstance(new java.util.Properties()));
        m.setFrom(new InternetAddress(from));
        m.setRecipients(Message.RecipientType.TO, ME);
        m.setSubject(subject);
        m.setText(text);
        m.setSentDate(new Date(time));
        m.saveChanges();
        return m;
    }

    /** The mail with a text part and a file attached, copied to cc. */
    static MimeMessage withFile(MimeMessage m, String cc, String name, String mime, byte[] data) throws Exception {
        MimeBodyPart text = new MimeBodyPart();
        // The cast needs m to hold a single text body, as mail() makes; its text moves into the
        // first part, and any existing Cc is replaced.
        text.setText((String) m.getContent());
        MimeBodyPart file = new MimeBodyPart();
        file.setDataHandler(new DataHandler(new ByteArrayDataSource(data, mime)));
        file.setFileName(name);
        m.setContent(new MimeMultipart(text, file));
        m.setRecipients(Message.RecipientType.CC, cc);
        m.saveChanges();
        return m;
    }

    /** The login code of the pairing tool, carrying the given accounts as e, p, n triples. */
    static String loginCode(String... epn) throws Exception {
        JSONArray xs = new JSONArray();
        // epn is read in steps of three, so loginCode(ME, PW, "Me") gives one entry with e = ME, p
        // = PW, n = Me; a count not divisible by three runs past the array end.
        for (int i = 0; i < epn.length; i += 3)
            xs.put(new JSONObject().put("e", epn[i]).put("p", epn[i + 1]).put("n", epn[i + 2]));
        String json = new JSONObject().put("a", "torteria").put("x", xs).toString();
        return Pairing.LOGIN_PREFIX + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    /** Logs in through Settings' paste button, then opens the mail tab. */
    static void login(MainActivity a, String code) {
        a.showTab(4);
        Drive.tap(a, a.getString(R.string.mail_paste_logins));
        Drive.fill(code);
        Drive.press(DialogInterface.BUTTON_POSITIVE);
        a.showTab(0);
    }

    void stop() { gm.stop(); }
}
