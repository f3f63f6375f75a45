/*
 * Builds AuditAnalyticsProxy query handlers from the server options, the shared object mapper and
 * the TLS trust manager provider.
 */
package com.wellerix.nav.api.v8.impl;

import com.wellerix.nav.analytics.AuditAnalyticsProxy;
import com.wellerix.nav.analytics.HttpClientFactory;
import com.wellerix.nav.api.v8.AnalyticsQueryHandlerFactory;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.ssl.TrustManagerProvider;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A factory for the Audit Analytics proxy
 */
@Component
public class AuditAnalyticsProxyFactory implements AnalyticsQueryHandlerFactory {

  private final NavOptions options;
  private final TrustManagerProvider trustManagerProvider;
  private final ObjectMapper mapper;

  @Autowired
  public AuditAnalyticsProxyFactory(NavOptions options,
      ObjectMapper navigatorObjectMapper, TrustManagerProvider trustManagerProvider) {
    this.options = options;
    this.trustManagerProvider = trustManagerProvider;
    this.mapper = navigatorObjectMapper;
  }

  @Override
  public AuditAnalyticsProxy newHandler() {
    // A new HttpClientFactory is created on each call, with the connection and receive timeouts
    // read from options at that moment; the analytics resource calls newHandler once, in its
    // constructor.
    HttpClientFactory httpClientFactory =
        new HttpClientFactory(options.getAuditServerConnectionTimeout(),
            options.getAuditServerReceiveTimeout());

    return new AuditAnalyticsProxy(options, httpClientFactory, mapper, trustManagerProvider);
  }

}
