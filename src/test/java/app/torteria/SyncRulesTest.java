/*
 * Checks the Sync, SyncRunner and Pairing rules as plain JUnit tests, with no Robolectric, by
 * calling them on a bare Data object. ans builds a server answer: a seq cursor plus a recs map
 * from rid to record. Record fields appear in their short forms: k kind, u change time, d delete
 * flag, s source. The tests cover how pull applies answers, how makePush and commit build and
 * settle what goes out, hashing, resetting the server, and parsing pairing codes.
 */
package app.torteria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/** The rules the sync jobs rest on. */
public class SyncRulesTest {

    private static JSONObject ans(long seq, String recs) throws Exception {
        return new JSONObject().put("seq", seq).put("recs", new JSONObject(recs));
    }

    private static Data.Event event(String id, String start) {
        Data.Event e = new Data.Event();
        e.id = id;
        e.title = "T";
        e.start = start;
        return e;
    }

    /**
     * The cursor follows each seq that arrives and stays put without one. Here it goes 5, then 6
     * even though that answer changed nothing, then stays at 6.
     */
    @Test public void pullSkipsEchoesAndMovesTheCursorOnlyWithASeq() throws Exception {
        Data d = new Data();
        String rid = Sync.ridContact("A@b.cd");
        // s:'p' puts the rid in d.src, the set the phone counts as its own.
        Sync.Stats st = Sync.pull(d, ans(5, "{" + rid + ":{k:'c',e:'a@b.cd',n:'A',u:100,s:'p'}}"));
        assertEquals(1, st.added);
        assertEquals(5, d.since);
        assertTrue(d.src.contains(rid));
        // Not newer than what is known: an echo or a stale copy.
        st = Sync.pull(d, ans(6, "{" + rid + ":{k:'c',e:'a@b.cd',n:'B',u:100}}"));
        assertFalse(st.any);
        assertEquals("A", d.contacts.get(0).name);
        Sync.pull(d, new JSONObject("{recs:{" + rid + ":{k:'c',e:'a@b.cd',n:'C',u:101}}}"));
        assertEquals("C", d.contacts.get(0).name);
        assertEquals(6, d.since);
        // Without k, the kind is the rid's first letter; a delete removes it.
        st = Sync.pull(d, ans(7, "{" + rid + ":{d:1,u:102}}"));
        assertEquals(1, st.removed);
        assertTrue(d.contacts.isEmpty());
        assertTrue(d.known.get(rid).d);
    }

    /**
     * Of seven records only e_a and a_2 are added. A bad id, a bad address, a bad rid, an empty
     * signature name and an unknown kind are refused. e_bad and zz leave no known entry.
     */
    @Test public void applyRecordValidatesAndClips() throws Exception {
        Data d = new Data();
        String longName = "x".repeat(100);
        Sync.Stats st = Sync.pull(d, ans(1, "{"
                + "e_bad:{k:'e',i:'has space',st:'2026-01-01',u:1},"
                + "e_a:{k:'e',i:'a',st:'2026-01-01T10:00',en:'soon',c:'red',rm:[-5,200000],u:1},"
                + "a_1:{k:'a',e:'not-mail',u:1},"
                + "a_2:{k:'a',e:' pc@x.io ',n:'" + longName + "',c:'#ABCDEF',u:1},"
                + "n_bad$:{k:'n',t:'x',u:1},"
                + "g_1:{k:'g',n:'',x:'y',u:1},"
                + "zz:{k:'z',u:1}}"));
        assertEquals(2, st.added);
        assertEquals(1, d.events.size());
        // The unreadable end "soon" becomes empty, and the unknown colour "red" becomes the
        // default.
        assertEquals("", d.events.get(0).end);
        assertEquals("#4DABF7", d.events.get(0).color);
        // Reminders are clipped to 0..100000, so -5 becomes 0 and 200000 becomes 100000.
        assertEquals("[0, 100000]", d.events.get(0).reminders.toString());
        assertEquals("pc@x.io", d.accounts.get(0).email);
        // The 100-character name is cut to 60, the address is trimmed and a # colour is kept.
        assertEquals(60, d.accounts.get(0).name.length());
        assertEquals("#ABCDEF", d.accounts.get(0).color);
        assertTrue(d.notes.isEmpty() && d.sigs.isEmpty());
        assertFalse(d.known.containsKey("e_bad") || d.known.containsKey("zz"));
    }

    @Test public void makePushSendsChangesWithNewerTimesAndDeletesWhatIsGone() throws Exception {
        Data d = new Data();
        d.events.add(event("ev1", "2026-01-01T10:00:00"));
        d.events.add(event("not ok", "2026-01-01T10:00:00"));
        Data.Contact c = new Data.Contact();
        c.email = "a@b.cd";
        d.contacts.add(c);
        Sync.Pending pd = Sync.makePush(d, 1000);
        // Two records go out, e_ev1 and the contact; the event whose id has a space is left out.
        assertEquals(2, pd.push.size());
        assertEquals(1000, pd.push.get("e_ev1").getLong("u"));
        assertEquals("p", pd.push.get("e_ev1").getString("s"));
        // Commit records what was sent, so an unchanged second push is empty.
        Sync.commit(d, pd);
        // Unchanged: nothing to send.
        assertTrue(Sync.makePush(d, 2000).push.isEmpty());
        // Changed, with a known time ahead of the clock: one past it.
        d.known.get("e_ev1").u = 5000;
        d.events.get(0).title = "New";
        // The known time 5000 is ahead of the clock at 2000, so the push uses 5000 + 1 and stays
        // newer than what the server holds.
        assertEquals(5001, Sync.makePush(d, 2000).push.get("e_ev1").getLong("u"));
        // Gone here: a delete record; a note from the computer is never deleted from here.
        d.events.clear();
        Data.Known pc = new Data.Known();
        pc.u = 1;
        d.known.put("n_pc", pc);
        pd = Sync.makePush(d, 9000);
        // The event is gone here, so a bare delete record goes out stamped with the push time.
        assertEquals("{\"k\":\"e\",\"d\":1,\"u\":9000}", pd.push.get("e_ev1").toString());
        assertFalse(pd.push.containsKey("n_pc"));
        Sync.commit(d, pd);
        // After commit the delete counts as known, so it is not sent again.
        assertFalse(Sync.makePush(d, 9500).push.containsKey("e_ev1"));
    }

    @Test public void hashIgnoresKeyOrderAndBookkeeping() throws Exception {
        JSONObject a = new JSONObject("{k:'c',n:'A',e:'a@b.cd',rr:{b:1,a:[1,2]}}");
        JSONObject b = new JSONObject("{rr:{a:[1,2],b:1},e:'a@b.cd',n:'A',k:'c',u:5,d:1,q:2}");
        // The hash ignores key order, also inside nested objects, and leaves out u, d and q;
        // changing n changes it.
        assertEquals(Sync.hash(a), Sync.hash(b));
        assertFalse(Sync.hash(a).equals(Sync.hash(a.put("n", "B"))));
        // Canonical form sorts keys and ends every value with a comma, so {b:true,a:[1,2]} becomes
        // {"a":[1,2,],"b":true,}.
        assertEquals("{\"a\":[1,2,],\"b\":true,}", Sync.canon(new JSONObject("{b:true,a:[1,2]}")));
    }

    @Test public void setServerStartsFresh() throws Exception {
        Data d = new Data();
        Sync.pull(d, ans(9, "{c_1:{k:'c',e:'a@b.cd',u:1,s:'p'}}"));
        d.syncAt = 5;
        d.syncMsg = "ok";
        // A new server clears the cursor, the known map, syncAt and syncMsg, but keeps d.src.
        SyncRunner.setServer(d, "http://h:1", "12345678");
        assertEquals(0, d.since);
        // The phone's own items stay its own.
        assertTrue(d.known.isEmpty() && d.src.contains("c_1"));
        assertEquals(0, d.syncAt);
        assertEquals("", d.syncMsg);
        // The label is the URL without its scheme.
        assertEquals("h:1", SyncRunner.serverLabel(d));
    }

    @Test public void pairingCodesAreFoundInTextAndChecked() {
        String code = Pairing.make("http://10.0.0.2:8765", "secret-key", "torteria");
        // The code is split by a CRLF and surrounded by other text, and it still parses.
        Pairing.Code c = Pairing.parse("Hi!\n" + code.substring(0, 17) + "\r\n  " + code.substring(17) + "...thanks");
        assertEquals("http://10.0.0.2:8765", c.url);
        assertEquals("secret-key", c.key);
        assertEquals("torteria", c.app);
        // An ftp URL, a short key, or a code whose part after the prefix is not valid each give
        // null.
        assertNull(Pairing.parse(Pairing.make("ftp://x", "secret-key", "torteria")));
        assertNull(Pairing.parse(Pairing.make("http://x", "short", "torteria")));
        assertNull(Pairing.parse("ISSUSYNC1:!!!"));
    }
}
