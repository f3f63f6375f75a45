package com.wellerix.nav.cm;

/**
 * Hands out clients of the cluster manager API, built from the server's settings.
 */
public abstract class CmApiClientFactory {

  /**
   * @return a new client; the caller closes it.
   */
  public abstract CmApiClient getCmApiClient();
}
