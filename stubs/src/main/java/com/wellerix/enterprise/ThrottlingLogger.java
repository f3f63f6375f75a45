// Replacement for the maker's shared server utilities library, which cannot be had:
// a logger that writes each message (by its format) at most once per period and tells how many
// times it was held back in between.
package com.wellerix.enterprise;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.joda.time.Duration;
import org.slf4j.Logger;

public class ThrottlingLogger {

  private final Logger log;
  private final long periodMillis;
  private final ConcurrentMap<String, long[]> seen = new ConcurrentHashMap<String, long[]>();

  public ThrottlingLogger(Logger log, Duration period) {
    this.log = log;
    this.periodMillis = period.getMillis();
  }

  public void warn(String message) {
    long held = pass(message);
    if (held >= 0) {
      log.warn(suffix(message, held));
    }
  }

  /** @return -1 to hold the message back, else the number held back since it was last written */
  private long pass(String format) {
    long now = System.currentTimeMillis();
    long[] state = seen.putIfAbsent(format, new long[] {now, 0});
    if (state == null) {
      return 0;
    }
    synchronized (state) {
      if (now - state[0] < periodMillis) {
        state[1]++;
        return -1;
      }
      long held = state[1];
      state[0] = now;
      state[1] = 0;
      return held;
    }
  }

  private static String suffix(String format, long held) {
    return held == 0 ? format : format + " (" + held + " similar messages suppressed)";
  }
}
