package com.wellerix.nav.analytics;

/**
 * The usage-analytics (web tracking) settings the web pages receive.
 */
public interface Analytics {

  /**
   * The tracking token of the web pages; null when usage is not tracked.
   */
  String getToken();
}
