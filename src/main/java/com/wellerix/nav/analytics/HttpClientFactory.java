package com.wellerix.nav.analytics;

import com.wellerix.nav.ssl.TrustManagerProvider;
import com.google.common.primitives.Ints;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Opens the HTTP connections to the audit server, with the configured connection and receive
 * timeouts (milliseconds).
 */
public class HttpClientFactory {

  private final long connectionTimeout;
  private final long receiveTimeout;

  public HttpClientFactory(long connectionTimeout, long receiveTimeout) {
    this.connectionTimeout = connectionTimeout;
    this.receiveTimeout = receiveTimeout;
  }

  /**
   * A connection to url; over HTTPS it trusts what the provider's trust managers trust (the JVM
   * defaults when there is no provider).
   */
  public HttpURLConnection open(String url, TrustManagerProvider trustManagerProvider)
      throws IOException {
    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    conn.setConnectTimeout(Ints.saturatedCast(connectionTimeout));
    conn.setReadTimeout(Ints.saturatedCast(receiveTimeout));
    if (trustManagerProvider != null && conn instanceof HttpsURLConnection) {
      try {
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, trustManagerProvider.getTrustManagers(), null);
        ((HttpsURLConnection) conn).setSSLSocketFactory(ctx.getSocketFactory());
      } catch (GeneralSecurityException e) {
        throw new IOException(e);
      }
    }
    return conn;
  }
}
