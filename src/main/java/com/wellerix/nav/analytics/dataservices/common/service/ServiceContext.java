/*
 * Holds two Solr connections that are set once at construction: the element store, which the
 * metrics queries send their queries to, and a separate admin server.
 */
package com.wellerix.nav.analytics.dataservices.common.service;

import org.apache.solr.client.solrj.SolrServer;

/**
 * Basic context class that each service implementation can extend from.
 */
public class ServiceContext {
  protected SolrServer elementStore;
  protected SolrServer adminSolrServer;

  /**
   * Arguments come element store first and admin server second, although the fields are assigned
   * in the other order.
   */
  public ServiceContext(SolrServer elementStore, SolrServer adminSolrServer) {
    this.adminSolrServer = adminSolrServer;
    this.elementStore = elementStore;
  }

  public SolrServer getElementStore() {
    return elementStore;
  }

  public SolrServer getAdminSolrServer() {
    return adminSolrServer;
  }
}
