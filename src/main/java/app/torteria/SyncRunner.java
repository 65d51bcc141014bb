package app.torteria;

import android.content.Context;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

/**
 * The call site: runs one sync round off the UI thread and applies the result
 * on the main thread, with the same two server calls as {@link Sync#sync}.
 * {@link #running()} guards against starting a second round while one runs.
 */
final class SyncRunner {
  private SyncRunner() {}

  interface Done {
    /** ok: the round ran; msg: the result text or the reason; any: sync
     *  changed local data. */
    void done(boolean ok, String msg, boolean any);
  }

  /** Re-entry guard: set while a round runs. */
  private static boolean running;

  /** Whether a sync server URL and key are set. */
  static boolean configured(Data d) {
    return !d.syncUrl.isEmpty() && !d.syncKey.isEmpty();
  }

  /** Whether a round is running. */
  static boolean running() {
    return running;
  }

  /** Maps a Net.Fail to a readable local message. */
  static String describe(Context c, Exception e) {
    if (e instanceof Net.Fail) {
      switch (((Net.Fail) e).code) {
        case "key": return c.getString(R.string.sync_err_key);
        case "many": return c.getString(R.string.sync_err_many);
        case "big": return c.getString(R.string.sync_err_big);
        case "answer": return c.getString(R.string.sync_err_answer);
        case "http": return c.getString(R.string.sync_err_http);
      }
    }
    return c.getString(R.string.sync_err_net);
  }

  /** Starts a round. On success {@link Data#syncAt} and {@link Data#syncMsg}
   *  are set and Data is saved; on failure {@link Data#syncMsg} contains the
   *  reason. {@code done} runs on the main thread, directly when no server is
   *  set, and not at all when a round is already running. */
  static void run(Context c, Done done) {
    Context app = c.getApplicationContext();
    Data d = Store.data(app);
    if (!configured(d)) {
      // With no server set, done runs at once on the caller's thread.
      if (done != null) done.done(false, app.getString(R.string.sync_not_set), false);
      return;
    }
    // A call during a running round returns without calling done.
    if (running) return;
    running = true;
    // capture the config: step2 drops the answer if the server was changed in between
    final String url = d.syncUrl, key = d.syncKey;
    final long since0 = d.since;
    Lib.BG.execute(() -> {
      try {
        // first pull the changes since the cursor, only then does the local push follow
        JSONObject answer = Net.post(url, key, since0, new JSONObject());
        // The answer is applied on the main thread, so Data is changed only there.
        Lib.MAIN.post(() -> step2(app, d, url, key, answer, done));
      } catch (IOException e) {
        Lib.MAIN.post(() -> fail(app, d, e, done));
      }
    });
  }

  // main thread: apply the first answer, build the push, send it.
  private static void step2(Context app, Data d, String url, String key,
                            JSONObject answer, Done done) {
    try {
      // If the server changed meanwhile, the answer is dropped. Nothing is saved and done is not
      // called.
      if (!url.equals(d.syncUrl) || !key.equals(d.syncKey)) { running = false; return; }
      Sync.Stats st = Sync.pull(d, answer);
      Sync.Pending pd = Sync.makePush(d, System.currentTimeMillis());
      if (pd.push.isEmpty()) { finish(app, d, st, 0, done); return; }
      JSONObject recs = new JSONObject();
      for (Map.Entry<String, JSONObject> e : pd.push.entrySet()) recs.put(e.getKey(), e.getValue());
      // Read after the first pull, so the push is sent with the advanced cursor.
      long since1 = d.since;
      Lib.BG.execute(() -> {
        try {
          JSONObject answer2 = Net.post(url, key, since1, recs);
          Lib.MAIN.post(() -> {
            try {
              // As in step2, an answer that comes back after the server was changed is dropped.
              if (!url.equals(d.syncUrl) || !key.equals(d.syncKey)) { running = false; return; }
              // commit before pull, so echoes of the pushed records fall under pull's u check.
              Sync.commit(d, pd);
              Sync.Stats st2 = Sync.pull(d, answer2);
              Sync.add(st, st2);
              finish(app, d, st, pd.push.size(), done);
            } catch (RuntimeException e) { fail(app, d, new IOException(e), done); }
          });
        } catch (IOException e) { Lib.MAIN.post(() -> fail(app, d, e, done)); }
      });
    } catch (Exception e) {
      fail(app, d, e instanceof IOException ? (IOException) e : new IOException(e), done);
    }
  }

  // main thread: the round is closed.
  private static void finish(Context app, Data d, Sync.Stats st, int sent, Done done) {
    // Cleared before done runs, so done can start a new round.
    running = false;
    d.syncAt = System.currentTimeMillis();
    d.syncMsg = app.getString(R.string.sync_ok, sent, st.added + st.changed, st.removed);
    Store.save(app);
    if (done != null) done.done(true, d.syncMsg, st.any);
  }

  // main thread: the round failed, reported instead of thrown away.
  private static void fail(Context app, Data d, Exception e, Done done) {
    running = false;
    d.syncMsg = describe(app, e);
    Store.save(app);
    if (done != null) done.done(false, d.syncMsg, false);
  }

  /** Host part of the sync URL, or "" for none. */
  static String serverLabel(Data d) {
    if (!configured(d)) return "";
    String host = d.syncUrl.replaceFirst("^[a-zA-Z]+://", "");
    int slash = host.indexOf('/');
    if (slash > 0) host = host.substring(0, slash);
    return host;
  }

  /** Sets a new server configuration. A different server means a new
   *  mailbox: rids and item states of the old server are not carried over. */
  static void setServer(Data d, String url, String key) {
    d.syncUrl = url;
    d.syncKey = key;
    d.since = 0; // new mailbox, old cursor does not apply
    // With known cleared, the next makePush sends every gathered item again, timestamped with now.
    d.known.clear();
    // src stays: it records which notes this phone wrote, and they stay its own with any server.
    d.syncAt = 0;
    d.syncMsg = "";
  }
}
