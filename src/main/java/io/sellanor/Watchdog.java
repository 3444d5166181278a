/*
 * Counts uncaught crashes as timestamps in a small file in app storage. When a crash brings the
 * count within the last five minutes to at least three, it calls HomeMode.requestRevertHome. It
 * then passes the crash to the previously installed default handler. Each record rewrites the file
 * with only the recent timestamps plus the new one, so old entries drop out; crashedTooOften reads
 * the same window and clear deletes the file.
 */
package io.sellanor;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Records recent crashes on disk and asks to revert home mode after repeated ones. */
final class Watchdog {
  private static final String FILE = "home-crashes.txt";
  private static final long WINDOW = 5 * 60 * 1000;
  private static final int LIMIT = 3;
  private static boolean installed;

  private Watchdog() {}

  static synchronized void install(Context context) {
    // The flag makes repeat installs no-ops, so the handler never wraps itself.
    if (installed) return;
    installed = true;
    Context app = context.getApplicationContext();
    Thread.UncaughtExceptionHandler previous =
        Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
      try {
        long now = System.currentTimeMillis();
        // Failures while recording are swallowed so the previous handler still receives the crash.
        if (record(app, now) >= LIMIT) HomeMode.requestRevertHome(app);
      } catch (Throwable ignored) {}
      if (previous != null) previous.uncaughtException(thread, error);
    });
  }

  static boolean crashedTooOften(Context context) {
    return recent(context, System.currentTimeMillis()).size() >= LIMIT;
  }

  static void clear(Context context) {
    file(context).delete();
  }

  private static int record(Context context, long now) throws IOException {
    List<Long> recent = recent(context, now);
    recent.add(now);
    StringBuilder text = new StringBuilder();
    for (long value : recent) text.append(value).append('\n');
    try (FileOutputStream out = new FileOutputStream(file(context))) {
      out.write(text.toString().getBytes(StandardCharsets.UTF_8));
    }
    return recent.size();
  }

  private static List<Long> recent(Context context, long now) {
    List<Long> values = new ArrayList<>();
    File log = file(context);
    if (!log.exists()) return values;
    try (FileInputStream in = new FileInputStream(log)) {
      // At most 4096 bytes are read; lines that don't parse, lie in the future or are 5 minutes
      // old or more are dropped.
      byte[] raw = new byte[(int) Math.min(log.length(), 4096)];
      int read = in.read(raw);
      if (read <= 0) return values;
      for (String field : new String(raw, 0, read,
          StandardCharsets.UTF_8).split("\n")) {
        try {
          long value = Long.parseLong(field.trim());
          if (now - value < WINDOW && value <= now) values.add(value);
        } catch (NumberFormatException ignored) {}
      }
    } catch (IOException ignored) {}
    return values;
  }

  private static File file(Context context) {
    return new File(context.getFilesDir(), FILE);
  }
}
