/*
 * Holds the trust manager array given at construction and hands that same array, uncopied, to
 * every caller.
 */
package com.wellerix.nav.ssl;

import javax.net.ssl.TrustManager;

/**
 * The trust managers outgoing TLS connections use.
 */
public class TrustManagerProvider {
  private final TrustManager[] trustManagers;

  public TrustManagerProvider(TrustManager[] trustManagers) {
    this.trustManagers = trustManagers;
  }

  public TrustManager[] getTrustManagers() {
    return trustManagers;
  }
}
