package com.wellerix.nav.core.webapp.support;

import java.util.UUID;
import java.util.concurrent.Future;

/**
 * A facade for emitting SupportMessage messages. Emitted messages will be
 * bundled up and transmitted to a support server, asynchronously.
 */
public interface SupportMessageEmitter {

  /**
   * Asynchronously emits a support message.
   *
   * @param supportMessage the support message to be emitted
   * @return a future that will complete when the support message's
   *         support bundle has been transmitted
   */
  Future<UUID> emitMessage(SupportMessage supportMessage);
}
