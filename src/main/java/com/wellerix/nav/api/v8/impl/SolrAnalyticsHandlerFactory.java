/*
 * Supplies SolrAnalyticsHandler instances that query the Solr server bean named elementStore.
 */
package com.wellerix.nav.api.v8.impl;

import com.wellerix.nav.analytics.QueryHandler;
import com.wellerix.nav.analytics.solr.SolrAnalyticsHandler;
import com.wellerix.nav.api.v8.AnalyticsQueryHandlerFactory;
import com.wellerix.nav.server.NavOptions;

import javax.inject.Named;

import org.apache.solr.client.solrj.SolrServer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A factory for the Solr analytics handler.
 */
@Component
public class SolrAnalyticsHandlerFactory implements AnalyticsQueryHandlerFactory {

  private final SolrServer elementStore;
  private final NavOptions options;

  @Autowired
  SolrAnalyticsHandlerFactory(NavOptions options,
      @Named("elementStore") SolrServer elementStore) {
    this.elementStore = elementStore;
    this.options = options;
  }

  @Override
  public QueryHandler newHandler() {
    // Each call builds a new handler, but all of them share the one injected SolrServer and
    // options instance.
    return new SolrAnalyticsHandler(elementStore, options);
  }
}
