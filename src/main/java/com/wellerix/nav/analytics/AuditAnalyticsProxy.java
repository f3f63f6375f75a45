package com.wellerix.nav.analytics;

import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.ssl.TrustManagerProvider;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Charsets;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.util.Collection;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;

/**
 * Runs analytics queries over the audit event tables (HDFS_AUDIT_EVENTS, HIVE_AUDIT_EVENTS, ...)
 * on the audit server, which the cluster manager hosts: the query is posted as JSON to
 * {@value #ANALYTICS_PATH} under the cluster manager URL, signed in as the configured cluster
 * manager user, and the result tables are read back.
 */
public class AuditAnalyticsProxy implements QueryHandler {
  static final String ANALYTICS_PATH = "/api/v4/audits/analytics";
  private static final String AUDIT_EVENTS_SUFFIX = "_AUDIT_EVENTS";

  private final NavOptions options;
  private final HttpClientFactory httpClientFactory;
  private final ObjectMapper mapper;
  private final TrustManagerProvider trustManagerProvider;

  public AuditAnalyticsProxy(NavOptions options, HttpClientFactory httpClientFactory,
      ObjectMapper mapper, TrustManagerProvider trustManagerProvider) {
    this.options = options;
    this.httpClientFactory = httpClientFactory;
    this.mapper = mapper;
    this.trustManagerProvider = trustManagerProvider;
  }

  @Override
  public boolean canHandle(AnalyticsQuery query) {
    return StringUtils.endsWithIgnoreCase(query.getSource(), AUDIT_EVENTS_SUFFIX);
  }

  @Override
  public Collection<String> getPermittedRoles() {
    return Lists.newArrayList("AUTH_READ_AUDITS");
  }

  /**
   * A failed or refused request throws UncheckedIOException.
   */
  @Override
  public Collection<DataTable> executeQuery(AnalyticsQuery query) {
    try {
      // The address is read here, not at construction, so a server without a cluster manager
      // setting still starts.
      HttpURLConnection conn = httpClientFactory.open(
          StringUtils.removeEnd(options.getCmUrl(), "/") + ANALYTICS_PATH, trustManagerProvider);
      try {
        String credentials = options.getCmUser() + ":" + options.getCmPassword();
        conn.setRequestProperty("Authorization",
            "Basic " + Base64.encodeBase64String(credentials.getBytes(Charsets.UTF_8)));
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
          mapper.writeValue(out, query);
        }
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
          throw new IOException("Audit analytics query failed: HTTP " + conn.getResponseCode()
              + " " + conn.getResponseMessage());
        }
        try (InputStream in = conn.getInputStream()) {
          return mapper.readValue(in, AnalyticsResult.class).getTables();
        }
      } finally {
        conn.disconnect();
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
