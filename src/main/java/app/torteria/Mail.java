package app.torteria;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.UIDFolder;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

/**
 * Thin JavaMail wrapper: IMAP fetch/manage and SMTP send.
 * All failures surface as {@link Fail} with a short machine code so the UI
 * can render a human line.
 */
final class Mail {
    static final String INBOX = "inbox", SENT = "sent", DRAFTS = "drafts",
            SPAM = "spam", TRASH = "trash";
    static final String[] KINDS = {INBOX, SENT, DRAFTS, SPAM, TRASH};
    /**
     * 40 MiB = 41,943,040 bytes. The long literal keeps the product in long arithmetic.
     */
    static final long MAX_ATTACHMENT = 40L * 1024 * 1024; // hard cap per file

    /** The IMAP/SMTP endpoint in use; volatile so it can be swapped at runtime. */
    static volatile Endpoint endpoint = new Endpoint();

    private Mail() {}

    static final class Endpoint {
        String imapHost = "imap.gmail.com";
        String smtpHost = "smtp.gmail.com";
        int imapPort = 993;
        int smtpPort = 465;
        boolean imapSsl = true;
        boolean smtpSsl = true;   // true = implicit TLS
    }

    /**
     * Codes used in this class: "login", "net", "other", "folder", "gone", "big", "address" and
     * "nopw". The message is the code, followed by ": detail" when a detail is given.
     */
    static final class Fail extends Exception {
        final String code;
        Fail(String code, String detail, Throwable cause) {
            super(detail == null ? code : code + ": " + detail, cause);
            this.code = code;
        }
    }

    static final class Msg {
        long uid;
        String from = "", fromAddr = "", subject = "";
        long time;
        boolean seen;
        // attribution for search results
        String acct = "", kind = "";
    }

    static final class Body {
        String from = "", fromAddr = "", to = "", cc = "", subject = "", text = "";
        long time;
        String messageId = "", references = "";
        final List<String> attachments = new ArrayList<>();
        final List<Att> files = new ArrayList<>();
    }

    static final class Att {
        int index;                 // position among the message's attachments
        String name = "", mime = "application/octet-stream";
        long size = -1;            // -1 = unknown
    }

    static final class Out {
        String to = "", cc = "", subject = "", text = "";
        String inReplyTo = "", references = "";
    }

    /** Map any throwable into a coarse, user-facing code. */
    private static Fail wrap(Exception e) {
        // A Fail raised inside any try block below lands here and passes through unchanged, so
        // codes such as "gone", "big" or "folder" survive the outer catch instead of collapsing
        // into "other".
        if (e instanceof Fail) return (Fail) e;
        // AuthenticationFailedException is itself a MessagingException, so this test must stay
        // ahead of the generic MessagingException branch or bad credentials would report as
        // "other".
        if (e instanceof javax.mail.AuthenticationFailedException)
            return new Fail("login", null, e);
        if (e instanceof MessagingException) {
            Throwable c = e.getCause();
            if (c instanceof java.io.IOException)
                return new Fail("net", c.getClass().getSimpleName(), e);
            return new Fail("other", e.getMessage(), e);
        }
        return new Fail("other", e.getClass().getSimpleName(), e);
    }

    private static java.util.Properties imapProps() {
        Endpoint ep = endpoint;
        java.util.Properties p = new java.util.Properties();
        p.put("mail.store.protocol", "imap");
        p.put("mail.imap.host", ep.imapHost);
        p.put("mail.imap.port", String.valueOf(ep.imapPort));
        p.put("mail.imap.ssl.enable", String.valueOf(ep.imapSsl));
        p.put("mail.imap.connectiontimeout", "15000");
        p.put("mail.imap.timeout", "30000");
        // Non-advancing reads so opening a message never marks it read.
        p.put("mail.imap.peek", "true");
        p.put("mail.mime.address.strict", "false");
        return p;
    }

    /** Generic fallback names used when SPECIAL-USE discovery gives nothing. */
    private static String[] fallbacks(String kind) {
        switch (kind) {
            case INBOX:
                return new String[]{"INBOX"};
            case SENT:
                return new String[]{"[Gmail]/Sent Mail", "[Google Mail]/Sent Mail",
                        "Sent", "Sent Items", "Sent Messages"};
            case TRASH:
                return new String[]{"[Gmail]/Trash", "[Google Mail]/Trash",
                        "Trash", "Deleted Items", "Deleted Messages"};
            case SPAM:
                return new String[]{"[Gmail]/Spam", "[Google Mail]/Spam",
                        "Spam", "Junk"};
            case DRAFTS:
                return new String[]{"[Gmail]/Drafts", "[Google Mail]/Drafts",
                        "Drafts"};
            default:
                return new String[]{"INBOX"};
        }
    }

    /** The RFC 6154 SPECIAL-USE attribute a special folder must carry. */
    private static String attr(String kind) {
        switch (kind) {
            case SENT:   return "\\Sent";
            case SPAM:   return "\\Junk";
            case TRASH:  return "\\Trash";
            case DRAFTS: return "\\Drafts";
            default:     return "";
        }
    }

    /**
     * Resolve a kind to the actual server folder. For the special folders we
     * first trust the server's own SPECIAL-USE declarations (\Sent/\Junk/\Drafts/
     * \Trash) so renamed or non-English labels still work; the fixed names
     * below are only a fallback.
     */
    static javax.mail.Folder folder(javax.mail.Store store, String kind)
            throws MessagingException, Fail {
        // INBOX is a reserved IMAP name and needs no discovery.
        if (kind.equals(INBOX)) return store.getFolder("INBOX");
        String want = attr(kind);
        try {
            // The first folder carrying the wanted attribute wins. For an unknown kind, want is
            // empty and this loop matches only an empty attribute; such kinds otherwise resolve to
            // INBOX through fallbacks.
            for (javax.mail.Folder f : store.getDefaultFolder().list("*"))
                if (f instanceof com.sun.mail.imap.IMAPFolder) {
                    for (String a : ((com.sun.mail.imap.IMAPFolder) f)
                            .getAttributes())
                        if (a.equalsIgnoreCase(want)) return f;
                }
        } catch (MessagingException ignored) {
            // LIST failed -> use the fixed fallbacks below
        }
        for (String name : fallbacks(kind)) {
            javax.mail.Folder f = store.getFolder(name);
            if (f.exists()) return f;
        }
        // Reached only when neither SPECIAL-USE nor any fallback name exists.
        throw new Fail("folder", kind, null);
    }

    /** Newest-first page of a folder. skip = newest messages already shown. */
    static List<Msg> list(Data.Account a, String kind, int max, int skip) throws Fail {
        try (Conn c = new Conn(a)) {
            javax.mail.Folder folder = folder(c.store, kind);
            folder.open(javax.mail.Folder.READ_ONLY);
            try {
                // A negative skip counts as 0. Example: 100 messages, skip 20, max 30 gives count
                // 80 and start 51, so messages 51 to 80 are returned newest-first.
                int count = folder.getMessageCount() - Math.max(0, skip);
                List<Msg> out = new ArrayList<>();
                if (count < 1) return out;
                // A max of 0 or less makes start exceed count.
                int start = Math.max(1, count - max + 1);
                return convert(folder, folder.getMessages(start, count));
            } finally {
                closeFolder(folder, false);
            }
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    /**
     * Result of a UID-anchored sync of a folder's top window. Cached rows keep
     * their metadata while their read state is refreshed from the server; only
     * messages whose UID is not cached are fetched. On a UIDVALIDITY change the
     * cache is ignored and the list is rebuilt from the top window. sync
     * returns a Synced, never null.
     */
    static final class Synced {
        final List<Msg> msgs = new ArrayList<>();
        long validity;
        boolean more;  // mail older than the top window exists (paging matters)
    }

    static final int SYNC_MAX = 300;

    static Synced sync(Data.Account a, String kind, List<Msg> cached,
                       long cachedValidity, int page) throws Fail {
        try (Conn c = new Conn(a)) {
            javax.mail.Folder folder = folder(c.store, kind);
            folder.open(javax.mail.Folder.READ_ONLY);
            try {
                Synced r = new Synced();
                r.validity = ((UIDFolder) folder).getUIDValidity();
                // UIDs are only comparable under the same UIDVALIDITY; after a change, every
                // cached UID may now point at a different message.
                List<Msg> known = cachedValidity == r.validity
                        ? cached : new ArrayList<>();
                int count = folder.getMessageCount();
                if (count < 1) return r;
                // Window grows with the cached list so nothing already cached can
                // fall out of view; capped at SYNC_MAX.
                int window = Math.min(SYNC_MAX, Math.max(page, known.size()));
                int start = Math.max(1, count - window + 1);
                r.more = start > 1;
                Message[] ms = folder.getMessages(start, count);
                FetchProfile fp = new FetchProfile();
                fp.add(FetchProfile.Item.FLAGS);
                fp.add(UIDFolder.FetchProfileItem.UID);
                folder.fetch(ms, fp);

                // Reconcile: known metadata from the cache, read state from the
                // server, new messages fetched only when the UID set actually
                // differs -- the unchanged-mailbox path is flag fetches only.
                java.util.Map<Long, Msg> byUid = new java.util.HashMap<>();
                for (Msg k : known) byUid.put(k.uid, k);
                List<Message> fresh = new ArrayList<>();
                for (Message m : ms)
                    if (!byUid.containsKey(((UIDFolder) folder)
                            .getUID(m))) fresh.add(m);
                if (!fresh.isEmpty())
                    for (Msg g : convert(folder, fresh.toArray(new Message[0])))
                        byUid.put(g.uid, g);
                // Only UIDs inside the current window are emitted, so cached rows that were
                // expunged or fell below the window drop out of the result. Each row is a new Msg,
                // so the caller's cached objects are never modified.
                for (int i = ms.length - 1; i >= 0; i--) {   // newest-first
                    Msg k = byUid.get(((UIDFolder) folder)
                            .getUID(ms[i]));
                    // convert returns an entry for each message it is given.
                    if (k == null) continue;   // no metadata fetched for this UID
                    Msg g = new Msg();
                    g.uid = k.uid;
                    g.from = k.from;
                    g.fromAddr = k.fromAddr;
                    g.subject = k.subject;
                    g.time = k.time;
                    g.seen = ms[i].isSet(Flags.Flag.SEEN);
                    r.msgs.add(g);
                }
                return r;
            } finally {
                closeFolder(folder, false);
            }
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    private static List<Msg> convert(javax.mail.Folder folder, Message[] ms)
            throws MessagingException {
        FetchProfile fp = new FetchProfile();
        fp.add(FetchProfile.Item.ENVELOPE);
        fp.add(FetchProfile.Item.FLAGS);
        fp.add(UIDFolder.FetchProfileItem.UID);
        folder.fetch(ms, fp);
        List<Msg> out = new ArrayList<>();
        for (int i = ms.length - 1; i >= 0; i--) {   // newest first
            Message m = ms[i];
            Msg g = new Msg();
            g.uid = ((UIDFolder) folder).getUID(m);
            Address[] fr = m.getFrom();
            if (fr != null && fr.length > 0) {
                g.from = nameOf(fr[0]);
                g.fromAddr = addrOf(fr[0]);
            }
            g.subject = m.getSubject() == null ? "" : m.getSubject();
            Date d = m.getSentDate() != null ? m.getSentDate() : m.getReceivedDate();
            // A time of 0 means neither a sent nor a received date exists.
            g.time = d == null ? 0 : d.getTime();
            g.seen = m.isSet(Flags.Flag.SEEN);
            out.add(g);
        }
        return out;
    }

    /**
     * Cheap "any new mail?" probe for the inbox: envelopes of the newest
     * messages only, no body fetches.
     * The caller keeps the watermark fields (validity + maxUid) and hands
     * them back next time; a UIDVALIDITY change resets the baseline rather
     * than notifying on the whole folder.
     */
    /** How many of the newest inbox messages a check inspects. */
    static final int WATCH_LOOK = 30;

    static final class Check {
        long validity, maxUid;
        boolean baseline, more;   // baseline: nothing seen before, just captured
        final List<Msg> fresh = new ArrayList<>();
    }

    static Check checkNew(Data.Account a, long knownValidity, long knownUid)
            throws Fail {
        try (Conn c = new Conn(a)) {
            javax.mail.Folder f = c.store.getFolder("INBOX");
            f.open(javax.mail.Folder.READ_ONLY);
            try {
                Check r = new Check();
                r.validity = ((UIDFolder) f).getUIDValidity();
                // The probe reads at most WATCH_LOOK envelopes, whatever the inbox size.
                int count = f.getMessageCount();
                List<Msg> all = count < 1 ? new ArrayList<>()
                        : convert(f, f.getMessages(
                        Math.max(1, count - WATCH_LOOK + 1), count));
                for (Msg m : all) r.maxUid = Math.max(r.maxUid, m.uid);
                // A negative knownUid means the caller has no watermark yet. A baseline reports no
                // fresh mail, so the first check or a UIDVALIDITY change never floods
                // notifications. An empty inbox leaves maxUid at 0, which is a usable watermark
                // next time.
                r.baseline = knownUid < 0 || knownValidity != r.validity;
                if (!r.baseline) {
                    for (Msg m : all)
                        if (m.uid > knownUid && !m.seen) r.fresh.add(m);
                    // The whole window lies above the watermark -> more new
                    // mail may exist beyond it.
                    r.more = all.size() >= WATCH_LOOK
                            && all.get(all.size() - 1).uid > knownUid;
                }
                return r;
            } finally {
                closeFolder(f, false);
            }
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    /**
     * Server-side search across one account's folders. Per folder at most
     * `maxPerFolder` newest hits; each hit keeps its account and folder.
     */
    static List<Msg> search(Data.Account a, String query, int maxPerFolder)
            throws Fail {
        String q = query.trim();
        List<Msg> out = new ArrayList<>();
        if (q.isEmpty()) return out;
        try (Conn c = new Conn(a)) {
            javax.mail.search.SearchTerm term = new javax.mail.search.OrTerm(
                    new javax.mail.search.SearchTerm[]{
                    new javax.mail.search.SubjectTerm(q),
                    new javax.mail.search.FromStringTerm(q),
                    new javax.mail.search.RecipientStringTerm(
                            javax.mail.Message.RecipientType.TO, q),
                    new javax.mail.search.BodyTerm(q)});
            // Search every folder. A folder that fails is skipped, but if no
            // folder was searchable the last per-folder error is raised.
            int failed = 0;
            Exception last = null;
            for (String kind : KINDS) {
                try {
                    javax.mail.Folder folder = folder(c.store, kind);
                    folder.open(javax.mail.Folder.READ_ONLY);
                    try {
                        Message[] ms = folder.search(term);
                        // Search results arrive in sequence order, so the tail keeps the newest
                        // maxPerFolder hits.
                        if (ms.length > maxPerFolder)
                            ms = java.util.Arrays.copyOfRange(ms,
                                    ms.length - maxPerFolder, ms.length);
                        if (ms.length > 0)
                            for (Msg m : convert(folder, ms)) {
                                m.acct = a.email;
                                m.kind = kind;
                                out.add(m);
                            }
                    } finally {
                        closeFolder(folder, false);
                    }
                } catch (Exception folderErr) {
                    failed++;
                    last = folderErr;
                }
            }
            // last is non-null whenever failed is positive. A partial failure still returns the
            // hits from the folders that worked.
            if (failed == KINDS.length && last != null) throw wrap(last);
        } catch (Exception e) {
            throw wrap(e);
        }
        return out;
    }

    /** Unread count of the inbox, opened read-only so no flag changes. */
    static int unseen(Data.Account a) throws Fail {
        try (Conn c = new Conn(a)) {
            javax.mail.Folder f = c.store.getFolder("INBOX");
            f.open(javax.mail.Folder.READ_ONLY);
            try {
                return f.getUnreadMessageCount();
            } finally {
                closeFolder(f, false);
            }
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    /**
     * Fetch one message's headers, body text and attachment list. The folder
     * is opened read-write and the message marked seen only when markRead is set.
     */
    static Body read(Data.Account a, String kind, long uid, boolean markRead) throws Fail {
        try (Conn c = new Conn(a)) {
            javax.mail.Folder folder = folder(c.store, kind);
            folder.open(markRead ? javax.mail.Folder.READ_WRITE
                    : javax.mail.Folder.READ_ONLY);
            try {
                Message m = ((UIDFolder) folder).getMessageByUID(uid);
                if (m == null) throw new Fail("gone", null, null);
                Body b = new Body();
                Address[] fr = m.getFrom();
                if (fr != null && fr.length > 0) {
                    b.from = nameOf(fr[0]);
                    b.fromAddr = addrOf(fr[0]);
                }
                b.to = join(m.getRecipients(Message.RecipientType.TO));
                b.cc = join(m.getRecipients(Message.RecipientType.CC));
                b.subject = m.getSubject() == null ? "" : m.getSubject();
                Date d = m.getSentDate() != null ? m.getSentDate() : m.getReceivedDate();
                b.time = d == null ? 0 : d.getTime();
                String[] mid = m.getHeader("Message-ID");
                if (mid != null && mid.length > 0) b.messageId = mid[0];
                String[] refs = m.getHeader("References");
                if (refs != null && refs.length > 0) b.references = refs[0];
                b.text = clean(bodyText(m, new ArrayList<>()));
                // Attachment metadata in attachmentParts order, so files.get(i)
                // matches what saveAttachment(uid, i) streams.
                List<Part> parts = new ArrayList<>();
                attachmentParts(m, parts);
                for (int i = 0; i < parts.size(); i++) {
                    Att t = describe(parts.get(i), i);
                    b.files.add(t);
                    b.attachments.add(t.name);
                }
                // With mail.imap.peek set, fetching the body above never sets \Seen, so the flag
                // is set explicitly, and only after the content was read successfully.
                if (markRead) m.setFlag(Flags.Flag.SEEN, true);
                return b;
            } finally {
                closeFolder(folder, false);
            }
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    /**
     * Collect the attachment parts of a message tree in document order
     * (descending into multiparts and nested message/rfc822). This ordering
     * is what lets an attachment be addressed by a stable index for saving.
     */
    static void attachmentParts(Part p, List<Part> out) throws Exception {
        if (attachment(p)) {
            out.add(p);
        } else if (p.isMimeType("multipart/*")) {
            Multipart mp = (Multipart) p.getContent();
            for (int i = 0; i < mp.getCount(); i++) attachmentParts(mp.getBodyPart(i), out);
        } else if (p.isMimeType("message/rfc822")) {
            attachmentParts((Part) p.getContent(), out);
        }
    }

    private static Att describe(Part p, int index) {
        Att t = new Att();
        t.index = index;
        // The part's decoded file name; the generic label is a placeholder
        // for parts without a usable one.
        String n = null;
        try {
            n = p.getFileName();
            if (n != null) n = MimeUtility.decodeText(n);
        } catch (Exception ignored) {
        }
        // Example: a nameless third part is labelled "attachment-3".
        t.name = (n == null || n.trim().isEmpty())
                ? "attachment-" + (index + 1) : n.trim();
        try {
            String ct = new ContentType(p.getContentType()).getBaseType();
            if (ct != null && !ct.isEmpty()) t.mime = ct.toLowerCase(Locale.ROOT);
        } catch (Exception ignored) {
        }
        try {
            // getSize may report -1 when unknown, the same value used on failure.
            t.size = p.getSize();
        } catch (Exception ignored) {
            t.size = -1;
        }
        return t;
    }

    /**
     * Stream an attachment's raw bytes into `out`, with a hard size ceiling
     * enforced during the copy (a server that lies about size can't fill
     * memory or disk). Reads the part directly from the folder -- never from
     * a cached in-memory body. Returns the byte count written.
     */
    static long saveAttachment(Data.Account a, String kind, long uid, int index,
                               OutputStream out) throws Fail {
        try (Conn c = new Conn(a)) {
            javax.mail.Folder folder = folder(c.store, kind);
            folder.open(javax.mail.Folder.READ_ONLY);   // peek: stays unread
            try {
                Message m = ((UIDFolder) folder).getMessageByUID(uid);
                if (m == null) throw new Fail("gone", null, null);
                List<Part> parts = new ArrayList<>();
                attachmentParts(m, parts);
                // Indexes come from the same attachmentParts walk used by read, so index i here is
                // files.get(i) there. This holds only while the message structure is unchanged,
                // which the UID guarantees within one UIDVALIDITY.
                if (index < 0 || index >= parts.size()) throw new Fail("gone", null, null);
                Part p = parts.get(index);
                long total = 0;
                byte[] buf = new byte[16384];
                try (InputStream in = p.getInputStream()) {
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        total += n;
                        // The check runs before the write, so out never receives more than
                        // MAX_ATTACHMENT bytes. On "big" the stream already holds the bytes copied
                        // so far, and the caller has to discard them.
                        if (total > MAX_ATTACHMENT) throw new Fail("big", null, null);
                        out.write(buf, 0, n);
                    }
                }
                return total;
            } finally {
                closeFolder(folder, false);
            }
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    /** Filesystem-safe single-component name: no '/', no control or reserved
     *  chars, no leading dots, bounded length -- cannot escape the destination
     *  directory, however hostile the MIME filename. */
    static String safeFileName(String name) {
        // Backslashes are turned into slashes first so both separators are cut. Example:
        // "..\\..\\etc\\x" and "../../etc/x" both become "x", and "..." becomes "" and then
        // "attachment".
        String n = name == null ? "" : name.replace('\\', '/');
        int slash = n.lastIndexOf('/');
        if (slash >= 0) n = n.substring(slash + 1);
        n = n.replaceAll("[\\p{Cntrl}:*?\"<>|]", "_").trim();
        while (n.startsWith(".")) n = n.substring(1);   // no hidden files
        // Keeps an extension of up to 12 characters including the dot. Example: a 150-character
        // name ending in ".pdf" becomes its first 96 characters plus ".pdf", 100 in all.
        if (n.length() > 100) {
            int dot = n.lastIndexOf('.');
            String ext = (dot > 0 && n.length() - dot <= 12)
                    ? n.substring(dot) : "";
            n = n.substring(0, 100 - ext.length()) + ext;
        }
        return n.isEmpty() ? "attachment" : n;
    }

    /** True for an Android package, by declared package MIME type or by file
     *  extension. */
    static boolean installable(String name, String mime) {
        // name and mime must be non-null. The MIME comparison is case-sensitive, and describe
        // lowercases its mime to match.
        String n = name.toLowerCase(Locale.ROOT);
        return mime.equals("application/vnd.android.package-archive")
                || n.endsWith(".apk") || n.endsWith(".apks")
                || n.endsWith(".xapk") || n.endsWith(".aab");
    }

    /** Set or clear the IMAP \Seen flag of one message. */
    static void setSeen(Data.Account a, String kind, long uid, boolean seen)
            throws Fail {
        try (Conn c = new Conn(a)) {
            javax.mail.Folder folder = folder(c.store, kind);
            folder.open(javax.mail.Folder.READ_WRITE);
            try {
                Message m = ((UIDFolder) folder).getMessageByUID(uid);
                // A missing UID is silently ignored.
                if (m != null) m.setFlag(Flags.Flag.SEEN, seen);
            } finally {
                closeFolder(folder, false);
            }
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    /**
     * Move a message to Trash (copy + flag-delete + expunge), or purge it
     * outright when it is already in Trash.
     */
    static void delete(Data.Account a, String kind, long uid) throws Fail {
        try (Conn c = new Conn(a)) {
            javax.mail.Folder folder = folder(c.store, kind);
            folder.open(javax.mail.Folder.READ_WRITE);
            try {
                Message m = ((UIDFolder) folder).getMessageByUID(uid);
                // A UID that no longer exists is treated as already deleted.
                if (m == null) return;
                if (!kind.equals(TRASH)) {
                    javax.mail.Folder trash = folder(c.store, TRASH);
                    // The copy has to succeed before the original is flagged. A failed copy throws
                    // before DELETED is set, so the message is not lost.
                    folder.copyMessages(new Message[]{m}, trash);
                }
                m.setFlag(Flags.Flag.DELETED, true);
                // Expunge on close removes every \Deleted message in the folder, not just this
                // one. When it succeeds, the finally block finds the folder closed and does
                // nothing.
                folder.close(true);   // expunge on close; a failure reaches the caller
            } finally {
                if (folder.isOpen()) closeFolder(folder, false);
            }
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    /** Close a folder if open, ignoring errors; expunges when asked. */
    private static void closeFolder(javax.mail.Folder folder, boolean expunge) {
        try {
            // Safe to call twice.
            if (folder.isOpen()) folder.close(expunge);
        } catch (Exception ignored) {
        }
    }

    /** Parse a comma/semicolon/newline-separated address field, validating
     *  each address. */
    static InternetAddress[] addresses(String s) throws Fail {
        List<InternetAddress> out = new ArrayList<>();
        for (String part : s.split("[,;\\n]")) {
            String t = part.trim();
            if (t.isEmpty()) continue;
            try {
                // A parse that yields no address throws an index exception, which the generic
                // catch turns into "address".
                InternetAddress a = InternetAddress.parse(t, false)[0];
                if (!Sync.validEmail(a.getAddress()))
                    throw new Fail("address", t, null);
                out.add(a);
            } catch (Fail error) {
                throw error;
            } catch (Exception e) {
                throw new Fail("address", t, e);
            }
        }
        return out.toArray(new InternetAddress[0]);
    }

    /** Send via SMTP, authenticating as the account itself. */
    static void send(Data.Account a, Out o) throws Fail {
        if (a.password.isEmpty()) throw new Fail("nopw", null, null);
        try {
            // One snapshot of the endpoint so the session properties and connect use the same host
            // and port even if endpoint is swapped during the call.
            Endpoint ep = endpoint;
            InternetAddress[] to = addresses(o.to);
            InternetAddress[] cc = addresses(o.cc);
            // An empty or blank To field parses to no addresses and is rejected here, while an
            // empty Cc is allowed.
            if (to.length == 0) throw new Fail("address", "", null);
            java.util.Properties p = new java.util.Properties();
            p.put("mail.transport.protocol", "smtp");
            p.put("mail.smtp.host", ep.smtpHost);
            p.put("mail.smtp.port", String.valueOf(ep.smtpPort));
            p.put("mail.smtp.ssl.enable", String.valueOf(ep.smtpSsl));
            p.put("mail.smtp.auth", "true");
            p.put("mail.smtp.connectiontimeout", "15000");
            p.put("mail.smtp.timeout", "30000");
            Session session = Session.getInstance(p);

            MimeMessage m = new MimeMessage(session);
            m.setFrom(new InternetAddress(a.email,
                    a.sender.isEmpty() ? null : a.sender, "UTF-8"));
            m.setRecipients(Message.RecipientType.TO, to);
            if (cc.length > 0) m.setRecipients(Message.RecipientType.CC, cc);
            m.setSubject(o.subject, "UTF-8");
            // The sent date is the local send time, not the original message's date.
            m.setSentDate(new Date());
            if (!o.inReplyTo.isEmpty()) {
                m.setHeader("In-Reply-To", o.inReplyTo);
                // References accumulates the existing chain plus the parent. Example: references
                // "<a>" with inReplyTo "<b>" gives "<a> <b>"; with no prior references it gives
                // "<b>".
                m.setHeader("References", (o.references.isEmpty() ? "" : o.references + " ")
                        + o.inReplyTo);
            }
            m.setText(o.text, "UTF-8");
            // saveChanges fills derived headers such as Message-ID before sending.
            m.saveChanges();

            Transport t = session.getTransport("smtp");
            try {
                t.connect(ep.smtpHost, ep.smtpPort, a.email, a.password);
                t.sendMessage(m, m.getAllRecipients());
            } finally {
                try { t.close(); } catch (Exception ignored) {}
            }
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    /** Display name if present, else the bare address. */
    static String nameOf(Address a) {
        if (a instanceof InternetAddress) {
            InternetAddress i = (InternetAddress) a;
            if (i.getPersonal() != null && !i.getPersonal().trim().isEmpty())
                return i.getPersonal().trim();
            return i.getAddress() != null ? i.getAddress() : "";
        }
        // Non-Internet addresses fall back to their string form; null gives "".
        return a != null ? a.toString() : "";
    }

    static String addrOf(Address a) {
        if (a instanceof InternetAddress && ((InternetAddress) a).getAddress() != null)
            return ((InternetAddress) a).getAddress();
        return a == null ? "" : a.toString();
    }

    private static String join(Address[] as) {
        // A null recipient array, meaning the header is absent, gives "".
        if (as == null) return "";
        StringBuilder sb = new StringBuilder();
        for (Address a : as) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(addrOf(a));
        }
        return sb.toString();
    }

    private static String textOf(Part p) throws Exception {
        Object o = p.getContent();
        if (o instanceof String) return (String) o;
        if (o instanceof InputStream) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            try (InputStream in = (InputStream) o) {
                int n;
                while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            }
            // Content returned as a raw stream is decoded as UTF-8.
            return new String(bo.toByteArray(), StandardCharsets.UTF_8);
        }
        return "";
    }

    /** A part is an attachment if disposition says so, or it carries a file
     *  name and isn't the inline body text itself. */
    private static boolean attachment(Part p) throws MessagingException {
        String d = p.getDisposition();
        if (Part.ATTACHMENT.equalsIgnoreCase(d)) return true;
        // A named part counts unless it is text/plain, text/html or multipart, so a named inline
        // image is still an attachment.
        return p.getFileName() != null
                && !p.isMimeType("text/plain") && !p.isMimeType("text/html")
                && !p.isMimeType("multipart/*");
    }

    /** Best-effort human body: prefer text/plain, fall back to HTML stripped to
     *  text. Collects attachment file names into `names`. */
    static String bodyText(Part p, List<String> names) throws Exception {
        // Attachment names are collected here as a side effect; read builds its own list through
        // attachmentParts instead.
        if (attachment(p)) {
            String n = p.getFileName();
            if (n != null) {
                try { n = MimeUtility.decodeText(n); } catch (Exception ignored) {}
                names.add(n);
            }
            return "";
        }
        if (p.isMimeType("text/plain")) return textOf(p);
        if (p.isMimeType("text/html")) return htmlToText(textOf(p));
        // The first text/plain and the first text/html are each taken once. A nested multipart
        // counts only when no plain part came before it, and a non-blank plain part always wins
        // over HTML.
        if (p.isMimeType("multipart/alternative")) {
            Multipart mp = (Multipart) p.getContent();
            String plain = null, html = null;
            for (int i = 0; i < mp.getCount(); i++) {
                Part q = mp.getBodyPart(i);
                if (q.isMimeType("text/plain") && plain == null) {
                    plain = textOf(q);
                } else if (q.isMimeType("text/html") && html == null) {
                    html = htmlToText(textOf(q));
                } else if (q.isMimeType("multipart/*")) {
                    String t = bodyText(q, names);
                    if (!t.trim().isEmpty() && plain == null) plain = t;
                }
            }
            if (plain != null && !plain.trim().isEmpty()) return plain;
            return html != null ? html : "";
        }
        if (p.isMimeType("multipart/*")) {
            Multipart mp = (Multipart) p.getContent();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < mp.getCount(); i++) {
                String t = bodyText(mp.getBodyPart(i), names);
                if (!t.trim().isEmpty()) {
                    if (sb.length() > 0) sb.append("\n\n");
                    sb.append(t);
                }
            }
            return sb.toString();
        }
        if (p.isMimeType("message/rfc822")) return bodyText((Part) p.getContent(), names);
        return "";
    }

    private static final Pattern STYLE =
            Pattern.compile("(?is)<(style|script|head)[^>]*>.*?</\\1>");
    private static final Pattern BREAKS =
            Pattern.compile("(?i)<\\s*(br|/p|/div|/tr|/h[1-6]|/li)\\s*/?>");
    private static final Pattern TAGS = Pattern.compile("(?s)<[^>]*>");

    /** Minimal tag stripper + entity decode for HTML-only mail. Not a full
     *  renderer; the result is plain text only. */
    static String htmlToText(String html) {
        String t = STYLE.matcher(html).replaceAll("");
        t = BREAKS.matcher(t).replaceAll("\n");
        t = TAGS.matcher(t).replaceAll("");
        return unescape(t);
    }

    private static String unescape(String s) {
        // "&amp;" is decoded in the same pass as the numeric entities below, so "&amp;lt;" yields
        // "&lt;" rather than "<" and "&amp;#65;" yields "&#65;" rather than "A".
        String t = s.replace("&nbsp;", " ").replace("&lt;", "<")
                .replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'");
        // Numeric entities, decimal or hex (&#NNNN; / &#xHHHH;), and &amp;, so non-ASCII
        // text carried as entities shows as characters. An out-of-range or
        // invalid code is dropped rather than thrown.
        java.util.regex.Matcher m =
                Pattern.compile("&(?:#(x?)([0-9a-fA-F]{1,6})|amp);").matcher(t);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String r;
            try {
                // Hex digits pass the regex even without the x, so a decimal parse of something
                // like "&#1a;" throws and the entity is dropped. Code points above U+10FFFF make
                // toChars throw and are dropped too.
                int cp = m.group(2) == null ? '&'
                        : Integer.parseInt(m.group(2), m.group(1).isEmpty() ? 10 : 16);
                r = new String(Character.toChars(cp));
            } catch (Exception e) {
                r = "";
            }
            m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(r));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** Tidy a decoded body for display: normalize newlines, drop trailing
     *  whitespace on every line, collapse runs of blank lines, and cap length.
     *  Pure function on a String. */
    static String clean(String s) {
        String t = s.replace("\r\n", "\n").replace('\r', '\n');
        // Trailing whitespace per line, but keep a signature delimiter ("-- ")
        // intact.
        t = t.replaceAll("(?m)(?<!^--)[ \\t]+$", "");
        // Three or more newlines become two, leaving at most one blank line between paragraphs.
        t = t.replaceAll("\\n{3,}", "\n\n");
        t = t.trim();
        // The length cap is 200,000 characters, applied after trimming.
        if (t.length() > 200_000) t = t.substring(0, 200_000);
        return t;
    }

    /** Reply subject: prefix "Re: " unless already present. */
    static String reSubject(String s) {
        // The check is case-insensitive and needs the colon. "RE: x" is kept, "Reply" becomes "Re:
        // Reply", and input shorter than three characters is always prefixed.
        return s.regionMatches(true, 0, "re:", 0, 3) ? s : "Re: " + s;
    }

    /** Quote block for replies: attribution line + prefixed body. */
    static String quote(String from, long time, String text) {
        StringBuilder sb = new StringBuilder("\n\n");
        sb.append(from).append(" (")
                .append(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm",
                        Locale.getDefault()).format(new Date(time)))
                .append("):\n");
        // The -1 limit keeps trailing empty lines, so a text ending in a newline gives a final ">
        // " line. A time of 0 prints the epoch date.
        for (String line : text.split("\n", -1)) sb.append("> ").append(line).append('\n');
        return sb.toString();
    }

    /** Connection that closes its Store on scope exit. */
    private static final class Conn implements AutoCloseable {
        final javax.mail.Store store;
        Conn(Data.Account a) throws Fail {
            // A missing password fails fast as "nopw" before any network traffic.
            if (a.password.isEmpty()) throw new Fail("nopw", null, null);
            try {
                Endpoint ep = endpoint;
                store = Session.getInstance(imapProps()).getStore("imap");
                // Credentials are passed explicitly; the session properties carry no user.
                store.connect(ep.imapHost, ep.imapPort, a.email, a.password);
            } catch (Exception e) {
                throw wrap(e);
            }
        }
        public void close() {
            try { store.close(); } catch (Exception ignored) {}
        }
    }
}
