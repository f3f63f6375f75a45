// Replacement for the maker's shared server utilities library, which cannot be had:
// a logger that writes each message at most once per period and tells how many times it was held
// back in between. It is the same logger as the Hadoop client wrapper's replacement.
package com.wellerix.enterprise;

import org.joda.time.Duration;
import org.slf4j.Logger;

public class ThrottlingLogger extends com.wellerix.cmf.cdhclient.util.ThrottlingLogger {

  public ThrottlingLogger(Logger log, Duration period) {
    super(log, period);
  }

  public void warn(String message) {
    super.warn(message, new Object[0]);
  }
}
