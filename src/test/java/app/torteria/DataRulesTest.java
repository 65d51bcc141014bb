/*
 * Checks the stored data model and its file. A Data object with every field set, including an
 * event built by Sync.eventFrom from short-key JSON, must survive a toJson and fromJson round trip
 * unchanged. Missing keys take defaults, an account without an address is dropped, and a malformed
 * sync entry sets damaged. Store must move an unparsable file aside and start empty, and a later
 * save must keep the earlier file as a .bak. The Pay helpers must normalise phone numbers and
 * messages and build payment links from them.
 */
package app.torteria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The stored data, its file, and the payment links. */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

    @Test public void jsonRoundTripKeepsEverythingAndFillsDefaults() throws Exception {
        Data d = new Data();
        d.active = "a@b.cd";
        d.screen = "tablet";
        d.markRead = true;
        d.remindOn = d.remindLoud = d.notifyOn = d.autoSync = false;
        d.notifyMinutes = 120;
        Data.Account a = new Data.Account();
        a.email = "a@b.cd"; a.name = "A"; a.password = "pw"; a.sender = "Ann"; a.sig = "s"; a.wb = "w"; a.color = "#000000";
        d.accounts.add(a);
        d.events.add(Sync.eventFrom(new JSONObject("{i:'e1',t:'T',st:'2026-01-01',ad:true,rr:{freq:'DAILY'},rm:[5],c:'#51CF66'}")));
        Data.Note n = new Data.Note();
        n.rid = "n_1"; n.title = "t"; n.body = "b"; n.date = "2026-01-01T00:00:00";
        d.notes.add(n);
        Data.Postit p = new Data.Postit();
        p.rid = "p_1"; p.color = 3; p.pinned = true;
        d.postits.add(p);
        d.syncUrl = "http://h:1"; d.syncKey = "12345678"; d.since = 9; d.syncAt = 8; d.syncMsg = "m";
        Data.Known k = new Data.Known();
        k.h = "h"; k.u = 7; k.d = true;
        d.known.put("e_e1", k);
        d.src.add("n_1");
        String json = d.toJson();
        // Comparing the re-serialised JSON with the first output checks that nothing is lost or
        // changed along the way.
        assertEquals(json, Data.fromJson(json).toJson());
        Data back = Data.fromJson(json);
        assertEquals("Ann <a@b.cd>", back.account("A@B.CD").fromText());
        assertTrue(back.known.get("e_e1").d);
        // The note's rid is in src, so it counts as the note owner's own.
        assertTrue(back.noteMine(back.notes.get(0)));

        Data fresh = Data.fromJson("{accounts:[{n:'no address'}],notifyMin:45,sync:{}}");
        assertTrue(fresh.accounts.isEmpty());
        // A notifyMin of 45 is read back as 30, while every flag missing from the JSON comes back
        // true.
        assertEquals(30, fresh.notifyMinutes);
        assertEquals("auto", fresh.screen);
        assertTrue(fresh.remindOn && fresh.remindLoud && fresh.notifyOn && fresh.autoSync);
        assertFalse(fresh.damaged);
        Data broken = Data.fromJson("{accounts:[{e:'a@b.cd'}],sync:{known:{x:5}}}");
        // A known entry that is a number rather than an object marks the data damaged. Accounts
        // come back empty even though this account has an address.
        assertTrue(broken.damaged);
        assertTrue(broken.accounts.isEmpty());
    }

    @Test public void aDamagedFileIsKeptAsideAndSavesKeepABackup() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        File file = new File(c.getFilesDir(), Store.FILE);
        Files.write(file.toPath(), "{not json".getBytes());
        // Resetting makes the next Store.data read the file from disk.
        Store.resetForTest();
        Data d = Store.data(c);
        assertTrue(d.accounts.isEmpty());
        assertFalse(d.damaged);
        // The unreadable file is kept under a torteria-damaged- name with its content intact,
        // while the loaded data is empty and not marked damaged.
        File[] aside = c.getFilesDir().listFiles((dir, name) -> name.startsWith("torteria-damaged-"));
        assertEquals(1, aside.length);
        assertEquals("{not json", new String(Files.readAllBytes(aside[0].toPath())));
        d.screen = "phone";
        Store.save(c);
        // The save copies the file it replaces to .bak, here still the unparsable text.
        assertEquals("{not json", new String(Files.readAllBytes(new File(c.getFilesDir(), Store.FILE + ".bak").toPath())));
        Store.resetForTest();
        // After another reset, the reloaded screen value shows that the save reached the main
        // file.
        assertEquals("phone", Store.data(c).screen);
    }

    @Test public void paymentNumbersMessagesAndLinks() {
        // Both "0046" and a leading "0" become the 46 prefix. A number too short, such as "12345",
        // or null gives an empty string.
        assertEquals("46701234567", Pay.swishNumber("0046 70-123 45 67"));
        assertEquals("46701234567", Pay.swishNumber("070 123 45 67"));
        assertEquals("", Pay.swishNumber("12345"));
        assertEquals("", Pay.swishNumber(null));
        assertEquals("+46701234567", Pay.vippsNumber("+46 70 123 45 67"));
        // Outer spaces, angle brackets and quotes are removed, and the message is cut to 50
        // characters.
        assertEquals("Thanks! (coffee)", Pay.cleanMessage(" Thanks! <(coffee)>\" "));
        assertEquals(50, Pay.cleanMessage("x".repeat(80)).length());
        // The space in the message is encoded as %20. A number that fails normalisation gives an
        // empty link.
        assertEquals("https://app.swish.nu/1/p/sw/?sw=46701234567&msg=Hi%20there", Pay.swishUrl("0701234567", "Hi there"));
        assertEquals("", Pay.swishUrl("1", "Hi"));
        // The data link carries URI-encoded JSON with a payee and message that are not editable,
        // and the quote in "Hi\"" has been stripped.
        assertEquals("swish://payment?data=" + android.net.Uri.encode(
                "{\"version\":1,\"payee\":{\"value\":\"46701234567\",\"editable\":false},"
                        + "\"message\":{\"value\":\"Hi\",\"editable\":false}}"),
                Pay.swishDataUrl("0701234567", "Hi\""));
    }
}
