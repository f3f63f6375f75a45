package com.wellerix.nav.logger;

import com.google.common.collect.Lists;

import java.util.List;

import org.slf4j.Logger;

/**
 * Collects repeated messages and logs them on flush: the total at info, then at most the first
 * "limit" messages at debug and a count of the rest.
 */
public class CountLimitedLogger {
  private final String format;
  private final int limit;
  private final Logger logger;
  private final List<Object[]> entries = Lists.newArrayList();
  private int count;

  public CountLimitedLogger(String format, int limit, Logger logger) {
    this.format = format;
    this.limit = limit;
    this.logger = logger;
  }

  /**
   * Adds one message with the arguments for the format.
   */
  public synchronized void add(Object... args) {
    count++;
    if (entries.size() < limit) {
      entries.add(args);
    }
  }

  /**
   * Logs what was added since the last flush, if anything, and starts over.
   */
  public synchronized void flush() {
    if (count == 0) {
      return;
    }
    logger.info("{} total errors", count);
    for (Object[] args : entries) {
      logger.debug(format, args);
    }
    if (count > entries.size()) {
      logger.debug("And {} more...", count - entries.size());
    }
    entries.clear();
    count = 0;
  }
}
