package com.wellerix.nav.core.webapp.client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Writes the web UI's log messages to the server log, at the level the UI gave them.
 */
@Component
public class ClientLogger {
  private static final Logger LOG = LoggerFactory.getLogger(ClientLogger.class);

  public void log(ClientLogMessage message) {
    switch (message.getLevel()) {
      case ERROR:
        LOG.error(message.getMessage());
        break;
      case WARN:
        LOG.warn(message.getMessage());
        break;
      case INFO:
        LOG.info(message.getMessage());
        break;
      default:
        LOG.debug(message.getMessage());
        break;
    }
  }
}
