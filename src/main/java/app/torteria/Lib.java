/*
 * Holds three separate single-thread executors so that background, watch and download work each
 * run in order without queueing behind one another. It also holds a handler for posting back to
 * the main thread.
 */
package app.torteria;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/// Shared single-thread daemon executors and the main-thread handler.
final class Lib {
  private Lib() {}
  /**
   * Daemon threads do not keep the JVM from exiting.
   */
  static final ExecutorService BG = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "torteria-bg");
    t.setDaemon(true);
    return t;
  });
  static final ExecutorService WATCH = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "torteria-watch");
    t.setDaemon(true);
    return t;
  });
  static final ExecutorService DL = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "torteria-download");
    t.setDaemon(true);
    return t;
  });
  static final Handler MAIN = new Handler(Looper.getMainLooper());
}
