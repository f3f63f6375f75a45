/*
 * Writes the JSON text of each audit message at INFO level to a dedicated audit logger, through
 * one static call.
 */
package com.wellerix.nav;

import com.wellerix.nav.audit.AuditMessage;

import org.apache.log4j.Logger;

public class AuditLogger {

  /**
   * The Logger is a singleton.
   */
  private static final Logger AUDIT_LOGGER = Logger.getLogger("com.wellerix.navms.audit");

  public static void log(AuditMessage message) {
    AUDIT_LOGGER.info(message.toJSON());
  }
}
