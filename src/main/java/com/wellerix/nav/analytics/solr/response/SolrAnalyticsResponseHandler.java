/*
 * Defines how a Solr query response is turned into result tables, with one implementation for each
 * kind of facet groupby.
 */
package com.wellerix.nav.analytics.solr.response;

import com.wellerix.nav.analytics.DataTable;
import com.wellerix.nav.analytics.groupby.Groupby;

import java.util.Collection;

import org.apache.solr.client.solrj.response.QueryResponse;

public interface SolrAnalyticsResponseHandler<T extends Groupby> {
  Collection<DataTable> getTable(QueryResponse solrResponse);
}
