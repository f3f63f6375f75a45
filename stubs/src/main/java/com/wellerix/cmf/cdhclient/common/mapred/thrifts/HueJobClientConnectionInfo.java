// Replacement for the maker's Hadoop client wrapper library, which cannot be had:
// where a MapReduce v1 job tracker's job service listens, and as whom to ask it.
package com.wellerix.cmf.cdhclient.common.mapred.thrifts;

public class HueJobClientConnectionInfo {

  private final String host;
  private final int port;
  private final int timeoutMs;
  private final String user;

  public HueJobClientConnectionInfo(String host, int port, int timeoutMs, String user) {
    this.host = host;
    this.port = port;
    this.timeoutMs = timeoutMs;
    this.user = user;
  }

  String getHost() {
    return host;
  }

  int getPort() {
    return port;
  }

  int getTimeoutMs() {
    return timeoutMs;
  }

  String getUser() {
    return user;
  }
}
