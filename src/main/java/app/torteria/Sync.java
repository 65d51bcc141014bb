/*
 * Turns local events, contacts and notes into keyed JSON records for a sync server and applies
 * records that come back. Record ids come from item content: a hashed email or name, or the event
 * id itself. A per-id baseline in d.known stores a content hash, a timestamp u and a delete flag.
 * sync() runs one round in a fixed order: pull from the cursor, diff the gathered items against
 * the baseline with makePush, post the push, commit the new baseline, then pull the answer.
 * Pulling first lets newer server records update the baseline before the diff is made.
 */
package app.torteria;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The torteria-sync wire client. Records are deterministic: the record id is a
 * pure function of the item, so independently modified items reconcile cleanly.
 */
final class Sync {

  private Sync() {}

  // --------------------------------------------------------- deterministic IDs

  static String sha(String s, int hex) {
    // Hex-encodes the SHA-1 digest of the UTF-8 bytes and keeps the first hex characters. The
    // digest gives 40 hex characters, so a larger hex fails in substring and surfaces as
    // IllegalStateException. Every caller here passes 16, which keeps 64 bits.
    try {
      byte[] b = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
      StringBuilder o = new StringBuilder();
      // Masking with 0xff keeps each byte non-negative, so every byte prints as exactly two
      // digits: byte -1 becomes "ff".
      for (byte x : b) o.append(String.format("%02x", x & 0xff));
      return o.substring(0, hex);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** A normally-shaped event id is used verbatim; anything else falls back to a hash. */
  static String ridEvent(String id) {
    // Ids of 1 to 30 letters, digits, underscores or hyphens are kept as they are, so "abc"
    // becomes "e_abc". A 31-character id, or one containing a dot, is hashed instead. applyDelete
    // recomputes this id to find events, so the rule must stay stable.
    return "e_" + (id.matches("^[A-Za-z0-9_\\-]{1,30}$") ? id : sha(id, 16));
  }
  /**
   * Lowercasing with Locale.ROOT makes emails differing only in case share one id, whatever the
   * device locale.
   */
  static String ridAccount(String email) { return "a_" + sha(email.toLowerCase(Locale.ROOT), 16); }
  static String ridContact(String email) { return "c_" + sha(email.toLowerCase(Locale.ROOT), 16); }
  static String ridSig(String name) { return "g_" + sha(name, 16); }
  static String ridTpl(String name) { return "t_" + sha(name, 16); }
  /**
   * The separator keeps pairs apart: without it, title "a1" with seq 2 and title "a" with seq 12
   * would both hash "a12".
   */
  static String ridPostit(String title, int seq) { return "p_" + sha(title + "\u001f" + seq, 16); }

  // -------------------------------------------------------------- canonical JSON

  /** Canonical JSON: object keys sorted recursively. org.json's JSONObject is an
   *  unordered map and its toString() output order is not guaranteed, so the hash
   *  input is built explicitly with TreeSet-sorted keys and string values quoted via
   *  JSONObject.quote(). */
  static String canon(Object v) {
    // Keys are sorted, and every element is followed by a comma. For example, {"b":1,"a":[2]}
    // becomes {"a":[2,],"b":1,}. The output is used only as hash input by hash(), so only
    // determinism matters.
    if (v instanceof JSONObject) {
      JSONObject o = (JSONObject) v;
      TreeSet<String> keys = new TreeSet<>();
      for (Iterator<String> it = o.keys(); it.hasNext();) keys.add(it.next());
      StringBuilder s = new StringBuilder("{");
      for (String k : keys) s.append(JSONObject.quote(k)).append(':').append(canon(o.opt(k))).append(',');
      return s.append('}').toString();
    }
    if (v instanceof JSONArray) {
      JSONArray a = (JSONArray) v;
      StringBuilder s = new StringBuilder("[");
      for (int i = 0; i < a.length(); i++) s.append(canon(a.opt(i))).append(',');
      return s.append(']').toString();
    }
    if (v instanceof String) return JSONObject.quote((String) v);
    // Numbers, booleans and JSONObject.NULL fall through to String.valueOf, giving text such as 1,
    // true or null.
    return String.valueOf(v);
  }

  // ------------------------------------------- deterministic record schema

  /** Content hash of a record, leaving out the keys u, q, d, id and x. */
  static String hash(JSONObject r) {
    // The top-level keys are also sorted through the TreeMap. The origin tag s is not excluded, so
    // it takes part in the hash.
    TreeMap<String, String> m = new TreeMap<>();
    for (Iterator<String> it = r.keys(); it.hasNext();) {
      String k = it.next();
      if (k.equals("u") || k.equals("q") || k.equals("d") || k.equals("id") || k.equals("x")) continue;
      m.put(k, canon(r.opt(k)));
    }
    // TreeMap.toString renders entries as {k=v, k2=v2} in key order, so the order of insertion
    // into r does not affect the result.
    return sha(m.toString(), 16);
  }

  static boolean validUrl(String u) {
    return u != null && URL.matcher(u).matches();
  }

  static boolean validEmail(String e) {
    return e != null && EMAIL.matcher(e).matches();
  }

  /**
   * This allows up to 40 characters, while ridEvent keeps ids verbatim only up to 30. Event ids of
   * 31 to 40 characters therefore pass here but are hashed into their rid.
   */
  private static final Pattern ID = Pattern.compile("^[A-Za-z0-9_\\-]{1,40}$");
  /**
   * Accepts a YYYY-MM-DD date with an optional THH:MM and optional :SS. A trailing Z or offset
   * fails, and digit ranges such as month 13 are not checked.
   */
  private static final Pattern ISO = Pattern.compile("^\\d{4}-\\d{2}-\\d{2}(T\\d{2}:\\d{2}(:\\d{2})?)?$");
  private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
  private static final Pattern URL = Pattern.compile("^https?://\\S+$", Pattern.CASE_INSENSITIVE);
  /**
   * Only #RRGGBB passes. Three-digit or alpha forms fail and get the default colour.
   */
  private static final Pattern COLOR = Pattern.compile("^#[0-9a-fA-F]{6}$");

  // ----------------------------------------------------------------- mapping

  static Data.Event eventFrom(JSONObject j) {
    // optString turns missing fields into "", so the pattern checks that follow never see null.
    Data.Event e = new Data.Event();
    e.id = j.optString("i");
    e.title = j.optString("t");
    e.location = j.optString("l");
    e.description = j.optString("ds");
    e.start = j.optString("st");
    e.end = j.optString("en");
    e.allDay = j.optBoolean("ad");
    JSONObject rr = j.optJSONObject("rr");
    // The rr object is copied through a string round-trip, so the event never shares the incoming
    // object. A parse failure yields an empty rule.
    try { e.rr = rr == null ? new JSONObject() : new JSONObject(rr.toString()); } catch (Exception ex) { e.rr = new JSONObject(); }
    JSONArray rm = j.optJSONArray("rm");
    // At most 10 reminders are kept, each clamped to 0..100000: -5 becomes 0 and 250000 becomes
    // 100000. Non-numeric entries become 0.
    for (int i = 0; rm != null && i < rm.length() && e.reminders.size() < 10; i++)
      e.reminders.add(Math.max(0, Math.min(100000, rm.optInt(i))));
    String c = j.optString("c");
    e.color = COLOR.matcher(c).matches() ? c : "#4DABF7";
    return e;
  }

  /**
   * Writes the same short keys that eventFrom reads. The origin tag s and timestamp u are added
   * later by gather and makePush.
   */
  static JSONObject eventRec(Data.Event e) throws Exception {
    JSONArray rm = new JSONArray();
    for (int m : e.reminders) rm.put(m);
    return new JSONObject().put("k", "e").put("i", e.id).put("t", e.title)
        .put("l", e.location).put("ds", e.description).put("st", e.start).put("en", e.end)
        .put("ad", e.allDay).put("rr", new JSONObject(e.rr.toString())).put("rm", rm).put("c", e.color);
  }

  // ----------------------------------------------------------- gather / apply

  /** Pushable local items, each tagged by origin. */
  static Map<String, JSONObject> gather(Data d) {
    // Only events, contacts and notes are gathered, in that order. A later item with the same rid
    // overwrites an earlier one: two contacts whose emails differ only in case yield one record,
    // and the last one wins.
    Map<String, JSONObject> out = new LinkedHashMap<>();
    try {
      for (Data.Event e : d.events)
        if (ID.matcher(e.id).matches() && ISO.matcher(e.start).matches())
          out.put(ridEvent(e.id), eventRec(e));
      for (Data.Contact c : d.contacts)
        if (validEmail(c.email))
          out.put(ridContact(c.email), new JSONObject().put("k", "c").put("n", c.name).put("e", c.email).put("g", c.group));

      for (Data.Note n : d.notes)
        if (d.noteMine(n) && ID.matcher(n.rid).matches())
          out.put(n.rid, new JSONObject().put("k", "n").put("t", n.title).put("b", n.body).put("dt", n.date));
      // origin tag: "c" for items already known from the server and not marked
      // as own source, "p" for everything else
      for (Map.Entry<String, JSONObject> entry : out.entrySet()) {
        String rid = entry.getKey();
        // A rid already in known but not in src is tagged "c", for example a contact pulled
        // earlier. New items and rids recorded in src are tagged "p".
        entry.getValue().put("s", !d.src.contains(rid) && d.known.containsKey(rid) ? "c" : "p");
      }
      return out;
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * sent is filled only by sync(); pull leaves it at 0.
   */
  static final class Stats { int added; int changed; int removed; boolean any; int sent; }

  static Stats pull(Data d, JSONObject ans) {
    Stats st = new Stats();
    // A null answer, or one without recs, skips straight to the cursor step.
    JSONObject recs = ans == null ? null : ans.optJSONObject("recs");
    if (recs != null) {
      // dependency order: accounts first, then contacts, events, notes, then the rest
      List<String> ids = new ArrayList<>();
      for (Iterator<String> it = recs.keys(); it.hasNext();) ids.add(it.next());
      // Records are sorted by kind rank; missing records rank 4. The sort is stable, so within a
      // kind the key order of recs is kept.
      Collections.sort(ids, (a, b) -> order(recs.optJSONObject(a)) - order(recs.optJSONObject(b)));
      for (String rid : ids) {
        JSONObject r = recs.optJSONObject(rid);
        if (r == null) continue;
        long u = r.optLong("u");
        Data.Known kn = d.known.get(rid);
        // With a known u of 100, an incoming u of 100 (the echo of our own push) is skipped, while
        // 101 is applied. Rids with no baseline are always applied.
        if (kn != null && u <= kn.u) continue; // not newer — echo or stale
        // Without a k field the kind is the first character of the rid, so "e_abc" gives "e".
        boolean del = false; String kind = r.optString("k", rid.substring(0, 1));
        if (r.optInt("d") != 0) del = true;
        if (del) applyDelete(d, rid, kind, st);
        else if (!applyRecord(d, rid, kind, r, st)) continue;
        Data.Known k = new Data.Known();
        // A delete stores an empty hash and d=true as a tombstone. makePush then neither resends
        // the delete nor treats a re-created item as unchanged. The baseline updates even when
        // nothing local matched.
        k.h = del ? "" : hash(r);
        k.u = u; k.d = del; d.known.put(rid, k);
        // records tagged "p" are remembered as own source
        if (!del && "p".equals(r.optString("s"))) d.src.add(rid);
      }
    }
    // the cursor only moves when an answer carries one; otherwise it stays as it was
    if (ans != null && ans.has("seq")) d.since = ans.optLong("seq", d.since);
    return st;
  }

  /**
   * Kinds p, g, t, unknown kinds and null records all rank last.
   */
  private static int order(JSONObject r) {
    switch (r == null ? "" : r.optString("k")) {
      case "a": return 0; case "c": return 1; case "e": return 2;
      case "n": return 3; default: return 4;
    }
  }

  private static String clip(String s, int n) { return s.length() > n ? s.substring(0, n) : s; }

  /** Applies one incoming non-delete record, clipping text fields to fixed
   *  lengths. Returns false to skip. */
  private static boolean applyRecord(Data d, String rid, String kind, JSONObject r, Stats st) {
    switch (kind) {
      case "e": {
        Data.Event ne = eventFrom(r);
        if (!ID.matcher(ne.id).matches() || !ISO.matcher(ne.start).matches()) return false;
        // an invalid end value is dropped instead of rejecting the event
        if (!ne.end.isEmpty() && !ISO.matcher(ne.end).matches()) ne.end = "";
        int i = indexOfEvent(d, ne.id);
        // The existing event is replaced by the new object, not merged field by field.
        if (i >= 0) { d.events.set(i, ne); st.changed++; } else { d.events.add(ne); st.added++; }
        break;
      }
      case "a": {
        String em = r.optString("e").trim();
        if (!validEmail(em)) return false;
        Data.Account a = d.account(em);
        if (a == null) { a = new Data.Account(); a.email = em; d.accounts.add(a); st.added++; }
        else st.changed++;
        // The name falls back to the email only when n is absent; an empty n stays empty.
        a.name = clip(r.optString("n", em), 60);
        String c = r.optString("c");
        a.color = COLOR.matcher(c).matches() ? c : "#4DABF7";
        a.wb = clip(r.optString("w"), 60);
        a.sig = clip(r.optString("sg"), 4000);
        break;
      }
      case "c": {
        String em = r.optString("e").trim();
        if (!validEmail(em)) return false;
        Data.Contact c = null;
        // An incoming email differing only in case updates the existing contact, and the stored
        // email keeps its original casing.
        for (Data.Contact x : d.contacts) if (x.email.equalsIgnoreCase(em)) { c = x; break; }
        if (c == null) { c = new Data.Contact(); c.email = em; d.contacts.add(c); st.added++; }
        else st.changed++;
        c.name = clip(r.optString("n"), 120);
        c.group = clip(r.optString("g"), 60);
        break;
      }
      case "n": {
        if (!ID.matcher(rid).matches()) return false;
        Data.Note n = null;
        for (Data.Note x : d.notes) if (x.rid.equals(rid)) { n = x; break; }
        if (n == null) { n = new Data.Note(); n.rid = rid; d.notes.add(n); st.added++; }
        else st.changed++;
        n.title = clip(r.optString("t"), 300);
        n.body = clip(r.optString("b"), 20000);
        n.date = clip(r.optString("dt"), 30);
        break;
      }
      case "p": {
        Data.Postit p = null;
        for (Data.Postit x : d.postits) if (x.rid.equals(rid)) { p = x; break; }
        if (p == null) { p = new Data.Postit(); p.rid = rid; d.postits.add(p); st.added++; }
        else st.changed++;
        p.title = clip(r.optString("t"), 200);
        p.body = clip(r.optString("b"), 8000);
        // The colour is taken as a plain int with no range check; any non-zero pn counts as
        // pinned.
        p.color = r.optInt("c");
        p.pinned = r.optInt("pn") != 0;
        break;
      }
      case "g": {
        String name = r.optString("n");
        if (name.isEmpty()) return false;
        Data.Sig g = null;
        for (Data.Sig x : d.sigs) if (x.name.equals(name)) { g = x; break; }
        if (g == null) { g = new Data.Sig(); g.name = name; d.sigs.add(g); st.added++; }
        else st.changed++;
        g.text = clip(r.optString("x"), 4000);
        break;
      }
      case "t": {
        String name = r.optString("n");
        if (name.isEmpty()) return false;
        Data.Tpl t = null;
        for (Data.Tpl x : d.tpls) if (x.name.equals(name)) { t = x; break; }
        if (t == null) { t = new Data.Tpl(); t.name = name; d.tpls.add(t); st.added++; }
        else st.changed++;
        t.subject = clip(r.optString("sj"), 300);
        t.body = clip(r.optString("b"), 8000);
        break;
      }
      default: return false;
    }
    // any becomes true for every accepted record, even when the content did not change.
    st.any = true;
    return true;
  }

  private static int indexOfEvent(Data d, String id) {
    for (int i = 0; i < d.events.size(); i++) if (d.events.get(i).id.equals(id)) return i;
    return -1;
  }

  /**
   * Events, accounts, contacts, signatures and templates are matched by recomputing their rid;
   * notes and post-its by their stored rid. Iterating backwards lets remove(i) leave the unvisited
   * indexes unchanged, and all matches are removed.
   */
  private static void applyDelete(Data d, String rid, String kind, Stats st) {
    boolean hit = false;
    switch (kind) {
      case "e":
        for (int i = d.events.size() - 1; i >= 0; i--)
          if (ridEvent(d.events.get(i).id).equals(rid)) { d.events.remove(i); hit = true; }
        break;
      case "a":
        for (int i = d.accounts.size() - 1; i >= 0; i--)
          if (ridAccount(d.accounts.get(i).email).equals(rid)) { d.accounts.remove(i); hit = true; }
        break;
      case "c":
        for (int i = d.contacts.size() - 1; i >= 0; i--)
          if (ridContact(d.contacts.get(i).email).equals(rid)) { d.contacts.remove(i); hit = true; }
        break;
      case "n":
        for (int i = d.notes.size() - 1; i >= 0; i--)
          if (d.notes.get(i).rid.equals(rid)) { d.notes.remove(i); hit = true; }
        break;
      case "p":
        for (int i = d.postits.size() - 1; i >= 0; i--)
          if (d.postits.get(i).rid.equals(rid)) { d.postits.remove(i); hit = true; }
        break;
      case "g":
        for (int i = d.sigs.size() - 1; i >= 0; i--)
          if (ridSig(d.sigs.get(i).name).equals(rid)) { d.sigs.remove(i); hit = true; }
        break;
      case "t":
        for (int i = d.tpls.size() - 1; i >= 0; i--)
          if (ridTpl(d.tpls.get(i).name).equals(rid)) { d.tpls.remove(i); hit = true; }
        break;
    }
    // removed goes up by one per call, however many items matched. Unknown kinds remove nothing.
    if (hit) { st.removed++; st.any = true; }
  }

  // ------------------------------------------------------------- push assembly

  /** The outcome of push preparation: what to upload and the baseline it yields. */
  static final class Pending {
    /**
     * Keeps gather order, with deletions appended after the updates.
     */
    final Map<String, JSONObject> push = new LinkedHashMap<>();
    /**
     * Baseline entries that commit() writes into d.known once the push is answered.
     */
    final Map<String, Data.Known> known = new HashMap<>();
  }

  /** Diffs the gathered local items against the known baseline and produces
   *  what should be uploaded, with a newer timestamp than the last known one,
   *  marked deleted where removed. The baseline is applied later by commit(). */
  static Pending makePush(Data d, long now) {
    Pending pd = new Pending();
    Map<String, JSONObject> local = gather(d);
    try {
      for (Map.Entry<String, JSONObject> e : local.entrySet()) {
        String rid = e.getKey();
        String h = hash(e.getValue());
        Data.Known kn = d.known.get(rid);
        // An item is skipped only when the baseline is not a tombstone and the hashes match.
        if (kn != null && !kn.d && kn.h.equals(h)) continue; // unchanged
        // With now=1000: a known u of 1500 gives 1501, a known u of 200 gives 1000, and no
        // baseline gives 1000. This keeps each push above pull's u <= kn.u cutoff.
        long u = Math.max(now, kn == null ? 0 : 1 + kn.u); // strictly above the known timestamp
        // The copy keeps u out of the gathered object.
        JSONObject rec = new JSONObject(e.getValue().toString());
        rec.put("u", u);
        pd.push.put(rid, rec);
        Data.Known k = new Data.Known();
        k.h = h; k.u = u; pd.known.put(rid, k);
      }
      for (Map.Entry<String, Data.Known> e : d.known.entrySet()) {
        String rid = e.getKey();
        boolean mine = false;
        String kind = rid.substring(0, 1);
        // Only events, contacts and notes in src are deletable from here. A note not in src that
        // disappears locally is never pushed as a delete.
        if (kind.equals("e") || kind.equals("c") || (kind.equals("n") && d.src.contains(rid)))
          mine = true;
        if (mine && !local.containsKey(rid) && !e.getValue().d) {
          long u = Math.max(now, e.getValue().u + 1);
          // Delete records carry only k, d and u. Without an s tag, commit adds nothing to src for
          // them.
          pd.push.put(rid, new JSONObject().put("k", kind).put("d", 1).put("u", u));
          Data.Known k = new Data.Known();
          k.u = u; k.d = true; pd.known.put(rid, k);
        }
      }
      return pd;
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** After a successful answer: apply the baseline from the preparation step. */
  static void commit(Data d, Pending pd) {
    // This must run after the post succeeds and before the answer is pulled. Echoed records then
    // carry a u equal to the new baseline and are skipped.
    d.known.putAll(pd.known);
    for (Map.Entry<String, JSONObject> e : pd.push.entrySet())
      if ("p".equals(e.getValue().optString("s"))) d.src.add(e.getKey());
  }

  /**
   * sent is not merged; sync() sets it afterwards.
   */
  static void add(Stats to, Stats more) {
    to.added += more.added; to.changed += more.changed;
    to.removed += more.removed; to.any |= more.any;
  }

  /**
   * Receives the cursor and records; the answer may hold recs and seq, which pull reads.
   */
  interface Post { JSONObject post(long since, JSONObject recs) throws IOException; }

  /** One synchronous round: a first call pulls the changes since the cursor,
   *  then a push carries the local changes and its answer is pulled too. */
  static Stats sync(Data d, Post post, long now) throws IOException {
    // The first post sends no records. Pulling its answer moves d.since, which the second post
    // then uses.
    Stats st = pull(d, post.post(d.since, new JSONObject()));
    Pending pd = makePush(d, now);
    if (!pd.push.isEmpty()) {
      JSONObject recs = new JSONObject();
      try {
        for (Map.Entry<String, JSONObject> e : pd.push.entrySet()) recs.put(e.getKey(), e.getValue());
      } catch (Exception e) { throw new IllegalStateException(e); }
      JSONObject ans = post.post(d.since, recs);
      // If the second post throws, commit is never reached. The baseline stays as it was, and the
      // next round rebuilds the same push.
      commit(d, pd);
      add(st, pull(d, ans));
    }
    // Counts pushed updates and deletions together, and is 0 when nothing was pushed.
    st.sent = pd.push.size();
    return st;
  }
}
