/*
 * Supplies the shared service context for ETL services by passing the element store and admin Solr
 * servers, chosen by bean qualifier, to the ServiceContext base.
 */
package com.wellerix.nav.analytics.dataservices.etl.services;

import com.wellerix.nav.analytics.dataservices.common.service.ServiceContext;

import org.apache.solr.client.solrj.SolrServer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ETLServiceContext extends ServiceContext {
  @Autowired
  public ETLServiceContext(@Qualifier("elementStore") SolrServer elementStore,
                     @Qualifier("solrAdminServer") SolrServer adminSolrServer) {
    super(elementStore, adminSolrServer);
  }
}
