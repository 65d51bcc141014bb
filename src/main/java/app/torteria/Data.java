/*
 * Holds all stored app state in memory, as lists of plain records plus settings and sync fields.
 * toJson writes it as one JSON object with short keys, and fromJson reads it back using the same
 * keys. Missing keys fall back to the same defaults as the field initialisers, and any exception
 * while parsing yields an empty Data flagged as damaged. The lookup methods scan the lists in a
 * straight line and return the first match or null.
 */
package app.torteria;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Everything the app stores: accounts, events, notes, post-its, contacts,
  * signatures, templates, settings and the sync bookkeeping, as one JSON document. */
final class Data {
  final List<Account> accounts = new ArrayList<>();
  final List<Event> events = new ArrayList<>();
  final List<Note> notes = new ArrayList<>();
  final List<Postit> postits = new ArrayList<>();
  final List<Contact> contacts = new ArrayList<>();
  final List<Sig> sigs = new ArrayList<>();
  final List<Tpl> tpls = new ArrayList<>();

  /**
   * Email of the selected account. current() repairs it when it no longer matches any account.
   */
  String active = "";
  String screen = "auto";
  /**
   * remindOn, remindLoud and notifyOn start true, and fromJson uses the same defaults when their
   * keys are absent.
   */
  boolean markRead, remindOn = true, remindLoud = true, notifyOn = true;
  int notifyMinutes = 30;

  String syncUrl = "", syncKey = "";
  boolean autoSync = true;
  long since, syncAt;
  String syncMsg = "";
  /**
   * Stored under "known" inside the sync object, as a JSON object keyed by the same ids.
   */
  final Map<String, Known> known = new HashMap<>();
  /**
   * Membership here decides noteMine. Because it is a HashSet, its order in the JSON array is not
   * stable between saves.
   */
  final Set<String> src = new HashSet<>();

  static final int[] NOTIFY_CHOICES = {15, 30, 60, 120};

  /** Falls back to 30 minutes for any value that is not one of the offered choices. */
  static int normalMinutes(int m) {
    // For example 60 is kept and 45 becomes 30.
    for (int c : NOTIFY_CHOICES) if (c == m) return m;
    return 30;
  }

  static String newId() {
    StringBuilder b = new StringBuilder();
    Random r = new Random();
    // Gives 12 random lowercase hex characters from java.util.Random, which is 16^12 combinations.
    // Collisions are not checked here.
    for (int i = 0; i < 12; i++) b.append("0123456789abcdef".charAt(r.nextInt(16)));
    return b.toString();
  }

  static final class Account {
    String email = "", name = "", color = "#4DABF7", wb = "", sig = "";
    String password = "", sender = "";
    String fromText() {
      // With sender "Ann" and email "a@x" this gives "Ann <a@x>", and just "a@x" when the sender
      // is empty.
      return sender.isEmpty() ? email : sender + " <" + email + ">";
    }
    String badge() {
      // Takes the first code point, not the first char, so a character outside the BMP stays
      // whole. An empty name gives "?".
      return name.isEmpty() ? "?"
          : name.substring(0, name.offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT);
    }
  }

  static final class Event {
    String id = "", title = "", location = "", description = "", start = "", end = "", color = "#4DABF7";
    boolean allDay;
    JSONObject rr = new JSONObject();
    final List<Integer> reminders = new ArrayList<>();
  }

  static final class Note {
    String rid = "", title = "", body = "", date = "";
  }

  static final class Postit {
    String rid = "", title = "", body = "";
    int color;
    boolean pinned;
  }

  static final class Contact {
    String name = "", email = "", group = "";
  }

  static final class Sig {
    String name = "", text = "";
  }

  static final class Tpl {
    String name = "", subject = "", body = "";
  }

  static final class Known {
    String h = "";
    long u;
    boolean d;
  }

  Account account(String email) {
    // Emails match case-insensitively and the first match wins. Null is returned when nothing
    // matches.
    for (Account a : accounts) if (a.email.equalsIgnoreCase(email)) return a;
    return null;
  }

  Account current() {
    Account a = account(active);
    // Falls back to the first account and rewrites active to it. The result is null only when
    // there are no accounts.
    if (a == null && !accounts.isEmpty()) { a = accounts.get(0); active = a.email; }
    return a;
  }

  Event event(String id) {
    for (Event e : events) if (e.id.equals(id)) return e;
    return null;
  }

  boolean noteMine(Note n) { return src.contains(n.rid); }

  private static JSONArray ints(List<Integer> l) {
    JSONArray a = new JSONArray();
    for (int i : l) a.put(i);
    return a;
  }

  /** The first own account found among the To and then the Cc addresses, else the fallback. */
  Account addressedTo(String to, String cc, Account fallback) {
    // A null To or Cc counts as empty. Cc is added after To, so matches are tried in that text
    // order.
    String both = (to == null ? "" : to) + " " + (cc == null ? "" : cc);
    Matcher hit = Pattern
        .compile("[A-Za-z0-9._%+'-]+@[A-Za-z0-9.-]+").matcher(both);
    while (hit.find()) {
      // Each match is looked up through account(), so case does not matter. With To "b@x" and Cc
      // "Me@Y", where me@y is an own account, that account is returned.
      Account x = account(hit.group());
      if (x != null) return x;
    }
    return fallback;
  }

  String toJson() {
    try {
      JSONObject o = new JSONObject();
      // Every key written here must be the one fromJson reads, or that field falls back to its
      // default on the next load.
      o.put("v", 1).put("active", active).put("screen", screen)
          .put("markRead", markRead).put("remindOn", remindOn)
          .put("remindLoud", remindLoud).put("notifyOn", notifyOn)
          .put("notifyMin", notifyMinutes);
      JSONArray as = new JSONArray();
      for (Account a : accounts) as.put(new JSONObject()
          .put("e", a.email).put("n", a.name).put("c", a.color)
          .put("w", a.wb).put("sg", a.sig).put("pw", a.password).put("sn", a.sender));
      o.put("accounts", as);
      JSONArray es = new JSONArray();
      for (Event e : events) es.put(new JSONObject()
          .put("i", e.id).put("t", e.title).put("l", e.location)
          .put("ds", e.description).put("st", e.start).put("en", e.end)
          .put("ad", e.allDay).put("rr", e.rr).put("rm", ints(e.reminders))
          .put("c", e.color));
      o.put("events", es);
      JSONArray ns = new JSONArray();
      for (Note n : notes) ns.put(new JSONObject()
          .put("r", n.rid).put("t", n.title).put("b", n.body).put("dt", n.date));
      o.put("notes", ns);
      JSONArray ps = new JSONArray();
      for (Postit p : postits) ps.put(new JSONObject()
          .put("r", p.rid).put("t", p.title).put("b", p.body).put("c", p.color)
          .put("pn", p.pinned));
      o.put("postits", ps);
      JSONArray cs = new JSONArray();
      for (Contact c : contacts) cs.put(new JSONObject()
          .put("n", c.name).put("e", c.email).put("g", c.group));
      o.put("contacts", cs);
      JSONArray gs = new JSONArray();
      for (Sig g : sigs) gs.put(new JSONObject()
          .put("n", g.name).put("x", g.text));
      o.put("sigs", gs);
      JSONArray ts = new JSONArray();
      for (Tpl t : tpls) ts.put(new JSONObject()
          .put("n", t.name).put("sj", t.subject).put("b", t.body));
      o.put("tpls", ts);
      JSONObject s = new JSONObject();
      s.put("url", syncUrl).put("key", syncKey).put("auto", autoSync)
          .put("since", since).put("at", syncAt).put("msg", syncMsg);
      JSONObject kn = new JSONObject();
      for (Map.Entry<String, Known> e : known.entrySet())
        kn.put(e.getKey(), new JSONObject()
            .put("h", e.getValue().h).put("u", e.getValue().u)
            .put("d", e.getValue().d));
      s.put("known", kn);
      JSONArray sr = new JSONArray();
      for (String r : src) sr.put(r);
      s.put("src", sr);
      o.put("sync", s);
      return o.toString();
    } catch (Exception e) {
      // Any JSON error is turned into an unchecked exception, so callers get no partial string.
      throw new IllegalStateException(e);
    }
  }

  static Data fromJson(String text) {
    Data d = new Data();
    // Null or blank input gives a fresh Data with defaults, and damaged stays false.
    if (text == null || text.trim().isEmpty()) return d;
    try {
      JSONObject o = new JSONObject(text);
      d.active = o.optString("active");
      d.screen = o.optString("screen", "auto");
      d.markRead = o.optBoolean("markRead");
      d.remindOn = o.optBoolean("remindOn", true);
      d.remindLoud = o.optBoolean("remindLoud", true);
      d.notifyOn = o.optBoolean("notifyOn", true);
      // A stored value outside NOTIFY_CHOICES is reset to 30.
      d.notifyMinutes = normalMinutes(o.optInt("notifyMin", 30));
      JSONArray as = o.optJSONArray("accounts");
      for (int i = 0; as != null && i < as.length(); i++) {
        JSONObject j = as.getJSONObject(i);
        Account a = new Account();
        a.email = j.optString("e");
        a.name = j.optString("n");
        a.color = j.optString("c", "#4DABF7");
        a.wb = j.optString("w");
        a.sig = j.optString("sg");
        a.password = j.optString("pw");
        a.sender = j.optString("sn");
        // Accounts with no email are dropped, because account() and current() look accounts up by
        // email.
        if (!a.email.isEmpty()) d.accounts.add(a);
      }
      JSONArray es = o.optJSONArray("events");
      for (int i = 0; es != null && i < es.length(); i++)
        d.events.add(Sync.eventFrom(es.getJSONObject(i)));
      JSONArray ns = o.optJSONArray("notes");
      for (int i = 0; ns != null && i < ns.length(); i++) {
        JSONObject j = ns.getJSONObject(i);
        Note n = new Note();
        n.rid = j.optString("r");
        n.title = j.optString("t");
        n.body = j.optString("b");
        n.date = j.optString("dt");
        d.notes.add(n);
      }
      JSONArray ps = o.optJSONArray("postits");
      for (int i = 0; ps != null && i < ps.length(); i++) {
        JSONObject j = ps.getJSONObject(i);
        Postit p = new Postit();
        p.rid = j.optString("r");
        p.title = j.optString("t");
        p.body = j.optString("b");
        // optInt gives 0 when the color is absent.
        p.color = j.optInt("c");
        p.pinned = j.optBoolean("pn");
        d.postits.add(p);
      }
      JSONArray cs = o.optJSONArray("contacts");
      for (int i = 0; cs != null && i < cs.length(); i++) {
        JSONObject j = cs.getJSONObject(i);
        Contact c = new Contact();
        c.name = j.optString("n");
        c.email = j.optString("e");
        c.group = j.optString("g");
        d.contacts.add(c);
      }
      JSONArray gs = o.optJSONArray("sigs");
      for (int i = 0; gs != null && i < gs.length(); i++) {
        JSONObject j = gs.getJSONObject(i);
        Sig g = new Sig();
        g.name = j.optString("n");
        g.text = j.optString("x");
        d.sigs.add(g);
      }
      JSONArray ts = o.optJSONArray("tpls");
      for (int i = 0; ts != null && i < ts.length(); i++) {
        JSONObject j = ts.getJSONObject(i);
        Tpl t = new Tpl();
        t.name = j.optString("n");
        t.subject = j.optString("sj");
        t.body = j.optString("b");
        d.tpls.add(t);
      }
      JSONObject s = o.optJSONObject("sync");
      // Without a sync object every sync field keeps its initial value.
      if (s != null) {
        d.syncUrl = s.optString("url");
        d.syncKey = s.optString("key");
        d.autoSync = s.optBoolean("auto", true);
        d.since = s.optLong("since");
        d.syncAt = s.optLong("at");
        d.syncMsg = s.optString("msg");
        JSONObject kn = s.optJSONObject("known");
        if (kn != null) {
          Iterator<String> it = kn.keys();
          while (it.hasNext()) {
            String id = it.next();
            // A value that is not an object throws here, and the catch below then discards the
            // whole load.
            JSONObject j = kn.getJSONObject(id);
            Known k = new Known();
            k.h = j.optString("h");
            k.u = j.optLong("u");
            k.d = j.optBoolean("d");
            d.known.put(id, k);
          }
        }
        JSONArray sr = s.optJSONArray("src");
        for (int i = 0; sr != null && i < sr.length(); i++) d.src.add(sr.getString(i));
      }
    } catch (Exception e) {
      // Everything parsed so far is thrown away. For example, a non-object entry in the accounts
      // array makes getJSONObject throw, and the result is an empty Data with damaged set.
      d = new Data();
      d.damaged = true;
    }
    return d;
  }

  /**
   * Set only by the catch in fromJson, and toJson never writes it.
   */
  boolean damaged;
}
