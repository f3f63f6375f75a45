package com.wellerix.nav.server;

/**
 * Named by NavServer among the option classes the web apps share with the server class loader.
 * It holds no settings of its own.
 */
public final class SecurityOptions {
  private SecurityOptions() {
  }
}
