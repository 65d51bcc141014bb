/*
 * Runs the app's sync against a SyncServer helper process that holds records. Each test builds a
 * helper with its own key and a body limit of 1 << 20 (1,048,576 bytes) and stops it afterwards.
 * Pairing goes through the Settings dialogs. round waits until no SyncRunner round is running and
 * a.d.syncMsg has text, so callers clear syncMsg first, as syncNow does. Records the computer
 * sends are written into the helper with helper.call, and rec stamps them ahead of the clock so
 * the phone takes them as newer.
 */
package app.torteria;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.time.LocalDate;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sync with the desktop helper, through the real HTTP path to the stand-in of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private SyncServer helper;
    private MainActivity a;

    @Before public void up() throws Exception {
        helper = new SyncServer("sync-key-123", 1 << 20);
        a = Drive.start();
    }

    @After public void down() throws Exception { helper.stop(); }

    /** Pastes a pairing code in Settings and waits for the first round. */
    private void paste(String code) {
        a.showTab(4);
        Drive.tap(a, a.getString(R.string.sync_paste_code));
        Drive.fill(code);
        Drive.press(BUTTON_POSITIVE);
    }

    private void round() {
        // Without a cleared syncMsg this would return at once on the previous round's message.
        Drive.until(() -> !SyncRunner.running() && !a.d.syncMsg.isEmpty());
    }

    private void syncNow() {
        a.d.syncMsg = "";
        a.showTab(4);
        Drive.tap(a, a.getString(R.string.sync_now));
        round();
    }

    private void addContact(String name, String email) {
        a.showTab(3);
        Drive.tap(a, "\uFF0B");
        Drive.field(a, a.getString(R.string.name_hint)).setText(name);
        Drive.field(a, a.getString(R.string.people_email)).setText(email);
        Drive.tap(a, a.getString(R.string.save));
    }

    private static JSONObject rec(String json) throws Exception {
        // The stamp is a minute ahead, so pull sees these records as newer than anything the phone
        // stamped during the test.
        return new JSONObject(json).put("u", System.currentTimeMillis() + 60000);
    }

    @Test public void connectsByCodeOrByHand() throws Exception {
        paste("no code here");
        assertEquals(a.getString(R.string.sync_code_bad), Drive.toast());
        paste(Pairing.make(helper.url, helper.key, "another"));
        assertEquals(a.getString(R.string.sync_code_other_app), Drive.toast());
        // Broken across lines with text after it, as a chat app may paste it.
        paste("Code:\n" + helper.code.substring(0, 30) + "\n" + helper.code.substring(30) + " (valid 1 day)");
        round();
        // A first round with nothing on either side reports 0, 0, 0.
        String ok = a.getString(R.string.sync_ok, 0, 0, 0);
        assertEquals(ok, Drive.toast());
        String label = helper.url.substring("http://".length());
        assertTrue(Drive.shows(a, a.getString(R.string.sync_status_on, label)));
        assertTrue(Drive.shows(a, ok));
        assertTrue(Drive.screen(a).contains(a.getString(R.string.sync_last, "").trim()));

        Drive.tap(a, a.getString(R.string.sync_forget));
        Drive.press(BUTTON_POSITIVE);
        Drive.tap(a, a.getString(R.string.sync_enter_manual));
        // A manual URL that is not http is refused with the same toast as a bad code, and so is a
        // short key.
        Drive.fill("ftp://127.0.0.1", helper.key);
        Drive.press(BUTTON_POSITIVE);
        assertEquals(a.getString(R.string.sync_code_bad), Drive.toast());
        Drive.tap(a, a.getString(R.string.sync_enter_manual));
        Drive.fill(helper.url, "short");
        Drive.press(BUTTON_POSITIVE);
        assertEquals(a.getString(R.string.sync_code_bad), Drive.toast());
        Drive.tap(a, a.getString(R.string.sync_enter_manual));
        Drive.fill(helper.url, helper.key);
        Drive.press(BUTTON_POSITIVE);
        round();
        assertEquals(ok, a.d.syncMsg);
    }

    @Test public void changesSyncSoonAutoSyncAndStart() throws Exception {
        paste(helper.code);
        round();
        // A contact, a note and an event made here go out together a few seconds later.
        a.d.syncMsg = "";
        addContact("Ann", "ann@example.com");
        a.showTab(2);
        Drive.tap(a, "\uFF0B");
        Drive.field(a, a.getString(R.string.cal_title)).setText("Ideas");
        Drive.tap(a, a.getString(R.string.save));
        a.showTab(1);
        Drive.tap(a, "\uFF0B");
        Drive.field(a, a.getString(R.string.cal_title)).setText("Party");
        Drive.tap(a, a.getString(R.string.save));
        // Saving starts no round right away; changes are held back.
        assertFalse(SyncRunner.running());
        // Moving the main looper on five seconds lets the held-back round start, and it sends all
        // three records together.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        round();
        JSONObject held = helper.held();
        assertEquals(a.getString(R.string.sync_ok, 3, 0, 0), a.d.syncMsg);
        assertEquals("Ann", held.getJSONObject(Sync.ridContact("ann@example.com")).getString("n"));
        assertEquals("Ideas", held.getJSONObject(a.d.notes.get(0).rid).getString("t"));
        assertEquals("Party", held.getJSONObject(Sync.ridEvent(a.d.events.get(0).id)).getString("t"));

        a.showTab(4);
        // With auto sync off, the same wait sends nothing, and only sync now pushes Bo.
        Drive.tapAfter(a, a.getString(R.string.sync_auto), a.getString(R.string.off));
        addContact("Bo", "bo@example.com");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(SyncRunner.running());
        assertFalse(helper.held().has(Sync.ridContact("bo@example.com")));
        syncNow();
        assertTrue(helper.held().has(Sync.ridContact("bo@example.com")));

        // Starting the app syncs when the last round is over two minutes old.
        a.showTab(4);
        Drive.tapAfter(a, a.getString(R.string.sync_auto), a.getString(R.string.on));
        // 180000 ms is three minutes, past the two-minute limit, so the next start runs a round.
        a.d.syncAt = System.currentTimeMillis() - 180000;
        a.d.syncMsg = "";
        // Saved before the restart so that the new activity loads the old syncAt.
        Store.save(a);
        a = Drive.start();
        round();
        assertTrue(System.currentTimeMillis() - a.d.syncAt < 60000);
    }

    @Test public void whatTheComputerHoldsArrivesAndDeletesGoBothWays() throws Exception {
        String today = LocalDate.now().toString();
        JSONObject recs = new JSONObject()
                .put("e_pc1", rec("{k:'e',i:'pc1',t:'Dentist',l:'Main St',ds:'',st:'" + today + "T10:00:00',"
                        + "en:'" + today + "T11:00:00',ad:false,rr:{},rm:[],c:'#51CF66',s:'c'}"))
                .put("c_carl", rec("{k:'c',n:'Carl',e:'carl@example.com',g:'Work',s:'c'}"))
                .put("n_pc1", rec("{k:'n',t:'Shopping',b:'Milk',dt:'2026-12-01T10:00:00',s:'c'}"))
                .put("p_1", rec("{k:'p',t:'Call mum',b:'Sunday',c:2,pn:1}"))
                .put("g_1", rec("{k:'g',n:'Formal',x:'Best regards'}"))
                .put("t_1", rec("{k:'t',n:'Thanks',sj:'Thank you',b:'Many thanks.'}"))
                .put("a_1", rec("{k:'a',e:'pc@example.com',n:'From PC',c:'#FF8787'}"));
        // Since 0 with records filled in gives the helper the computer's data before the phone is
        // paired.
        helper.call(0, recs);
        paste(helper.code);
        round();

        a.showTab(1);
        assertTrue(Drive.shows(a, "Dentist"));
        a.showTab(3);
        assertTrue(Drive.shows(a, "Work\nCarl\ncarl@example.com"));
        a.showTab(2);
        assertTrue(Drive.shows(a, "Call mum"));
        // The note from the computer shows its date with notes_from_pc and opens read-only.
        assertTrue(Drive.shows(a, "2026-12-01 10:00 \u00B7 " + a.getString(R.string.notes_from_pc)));
        Drive.tap(a, "Shopping");
        assertTrue(Drive.shows(a, a.getString(R.string.notes_pc_readonly)));
        a.onBackPressed();
        a.showTab(4);
        assertTrue(Drive.shows(a, "From PC"));
        assertEquals("Best regards", a.d.sigs.get(0).text);
        assertEquals("Thank you", a.d.tpls.get(0).subject);

        // A new contact here, the computer's contact deleted here, the computer's event deleted there.
        addContact("Dee", "dee@example.com");
        a.showTab(3);
        Drive.tap(a, "Carl");
        Drive.choose(a.getString(R.string.people_edit));
        Drive.tap(a, a.getString(R.string.delete));
        Drive.press(BUTTON_POSITIVE);
        // A delete record from the computer's side, stamped ahead so the phone applies it.
        helper.call(0, new JSONObject().put("e_pc1", rec("{k:'e',d:1}")));
        syncNow();
        // Two changes leave this phone, Dee and the delete of Carl, and one deletion arrives; the
        // message's counts are 2, 0 and 1.
        assertEquals(a.getString(R.string.sync_ok, 2, 0, 1), a.d.syncMsg);
        assertEquals(1, helper.held().getJSONObject("c_carl").getInt("d"));
        assertEquals("Dee", helper.held().getJSONObject(Sync.ridContact("dee@example.com")).getString("n"));
        a.showTab(1);
        assertFalse(Drive.shows(a, "Dentist"));
    }

    @Test public void forgettingTheServerStartsTheNextOneFresh() throws Exception {
        // A note written before pairing stays this phone's own with each server.
        a.showTab(2);
        Drive.tap(a, "\uFF0B");
        Drive.field(a, a.getString(R.string.cal_title)).setText("Seed order");
        Drive.tap(a, a.getString(R.string.save));
        String rid = a.d.notes.get(0).rid;
        paste(helper.code);
        round();
        // The helper marks the note with source "p", the phone's own.
        assertEquals("p", helper.held().getJSONObject(rid).getString("s"));
        // The server is forgotten while a round waits for the answer to its push.
        addContact("Ann", "ann@example.com");
        a.showTab(4);
        CountDownLatch pulled = new CountDownLatch(1), answer = new CountDownLatch(1);
        // The tap is made without idling so that the test can hold the round in the middle.
        Drive.find(Drive.top(a), a.getString(R.string.sync_now)).performClick();
        // The queued task counts down pulled once it runs and then blocks on answer. The server is
        // forgotten while it blocks, and answer lets it go on afterwards.
        Lib.BG.execute(() -> { pulled.countDown(); try { answer.await(); } catch (InterruptedException e) { } });
        pulled.await();
        Drive.idle();
        Drive.tap(a, a.getString(R.string.sync_forget));
        Drive.press(BUTTON_POSITIVE);
        answer.countDown();
        Drive.until(() -> !SyncRunner.running());
        // The round that finishes late leaves the forgotten state as it was: no server, no known
        // entries and a cursor of 0.
        assertFalse(SyncRunner.configured(a.d));
        assertTrue(a.d.known.isEmpty());
        assertEquals(0, a.d.since);
        assertTrue(Drive.shows(a, a.getString(R.string.sync_status_off)));

        SyncServer second = new SyncServer("other-key-456", 1 << 20);
        try {
            paste(second.code);
            round();
            // The second server gets the note, and it stays editable, so it still counts as the
            // phone's own.
            assertTrue(second.held().has(rid));
            a.showTab(2);
            Drive.tap(a, "Seed order");
            assertTrue(Drive.field(a, a.getString(R.string.cal_title)).isEnabled());
        } finally {
            second.stop();
        }
    }

    @Test public void errorsShowInTheStatusCardAndLoseNothing() throws Exception {
        a.showTab(4);
        Drive.tap(a, a.getString(R.string.sync_enter_manual));
        Drive.fill(helper.url, "wrong-key-99");
        Drive.press(BUTTON_POSITIVE);
        round();
        // A wrong key shows sync_err_key in the status card.
        assertTrue(Drive.shows(a, a.getString(R.string.sync_err_key)));

        paste(helper.code);
        round();
        addContact("Ann", "ann@example.com");
        syncNow();
        helper.stop();
        // Syncing with the helper stopped shows the network error.
        syncNow();
        assertTrue(Drive.shows(a, a.getString(R.string.sync_err_net)));

        // A server that answers, but not with the protocol.
        HttpServer odd = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        odd.createContext("/sync", x -> {
            // The length 2 matches the two bytes of "{}": a valid HTTP reply that is not a
            // protocol answer.
            x.sendResponseHeaders(200, 2);
            x.getResponseBody().write("{}".getBytes());
            x.close();
        });
        odd.start();
        try {
            // Only the URL is switched, so the stored key goes to this server.
            a.d.syncUrl = "http://127.0.0.1:" + odd.getAddress().getPort();
            syncNow();
            assertTrue(Drive.shows(a, a.getString(R.string.sync_err_answer)));
        } finally {
            odd.stop(0);
        }
        // After all three failures the contact and its known entry are still there.
        assertEquals(1, a.d.contacts.size());
        assertTrue(a.d.known.containsKey(Sync.ridContact("ann@example.com")));
    }
}
