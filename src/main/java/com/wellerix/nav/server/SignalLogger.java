package com.wellerix.nav.server;

import org.apache.commons.logging.LogFactory;
import org.slf4j.Logger;

/**
 * Logs the UNIX signals (TERM, HUP, INT) the process receives. Hands on to Hadoop's SignalLogger,
 * which takes a commons-logging log.
 */
public enum SignalLogger {
  INSTANCE;

  public void register(Logger log) {
    org.apache.hadoop.util.SignalLogger.INSTANCE.register(LogFactory.getLog(log.getName()));
  }
}
