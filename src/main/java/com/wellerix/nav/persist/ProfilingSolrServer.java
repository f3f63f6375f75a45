/*
 * Wraps a Solr client for timing: the request path, parameters and elapsed milliseconds are logged
 * under a label naming the wrapped server, and shutdown passes through to that server.
 */
package com.wellerix.nav.persist;

import java.io.IOException;

import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.common.util.NamedList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Passes every request on to the wrapped server and logs how long it took.
 */
public class ProfilingSolrServer extends SolrServer {
  private static final Logger LOG = LoggerFactory.getLogger(ProfilingSolrServer.class);

  private final SolrServer server;
  private final String name;

  public ProfilingSolrServer(SolrServer server, String name) {
    this.server = server;
    this.name = name;
  }

  @Override
  public NamedList<Object> request(SolrRequest request) throws SolrServerException, IOException {
    long start = System.nanoTime();
    try {
      return server.request(request);
    } finally {
      LOG.info("{} Solr request {} {} took {} ms.", name, request.getPath(), request.getParams(),
          (System.nanoTime() - start) / 1000000);
    }
  }

  @Override
  public void shutdown() {
    server.shutdown();
  }
}
