/*
 * Answers analytics queries whose source is "entities" by turning each one into a single faceted
 * Solr request against the element store, then turning the response into data tables.
 * createSolrQuery validates the query, lets GroupbyHandler add facets, applies the top limit and
 * offset, and lets FilterHandler add filter queries. getResponseHandlers sorts the same groupbys
 * by type into facet-field, facet-range and facet-query readers. executeQuery sends the request
 * once and concatenates the tables each reader extracts, in that fixed order.
 */
package com.wellerix.nav.analytics.solr;

import com.wellerix.nav.analytics.AnalyticsQuery;
import com.wellerix.nav.analytics.DataTable;
import com.wellerix.nav.analytics.QueryHandler;
import com.wellerix.nav.analytics.TopLimit;
import com.wellerix.nav.analytics.groupby.FactorGroupby;
import com.wellerix.nav.analytics.groupby.Groupby;
import com.wellerix.nav.analytics.groupby.IrregularBin;
import com.wellerix.nav.analytics.groupby.RegularBin;
import com.wellerix.nav.analytics.metric.Metric;
import com.wellerix.nav.analytics.metric.MetricOperation;
import com.wellerix.nav.analytics.solr.query.FilterHandler;
import com.wellerix.nav.analytics.solr.query.GroupbyHandler;
import com.wellerix.nav.analytics.solr.response.FacetFieldSolrAnalyticsResponse;
import com.wellerix.nav.analytics.solr.response.FacetQuerySolrAnalyticsResponse;
import com.wellerix.nav.analytics.solr.response.FacetRangeSolrAnalyticsResponse;
import com.wellerix.nav.analytics.solr.response.SolrAnalyticsResponseHandler;
import com.wellerix.nav.persist.ProfilingSolrServer;
import com.wellerix.nav.persist.solr.AliasedSolrParams;
import com.wellerix.nav.server.NavOptions;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.params.ModifiableSolrParams;

public class SolrAnalyticsHandler implements QueryHandler {
  private static final String ENTITIES = "entities";
  /**
   * Shared with GroupbyHandler, which uses it as the facet-query key for the open-ended bin below
   * an irregular bin's first edge.
   */
  public static final String BEFORE_LABEL = "BEFORE";

  private final SolrServer elementStore;
  private final ModifiableSolrParams defaultElementParams;
  private final GroupbyHandler groupbyHandler;
  private final FilterHandler filterHandler;
  private final FieldRegistry fieldRegistry;

  public SolrAnalyticsHandler(SolrServer elementStore, NavOptions options) {
    Preconditions.checkNotNull(elementStore);

    // With dev performance profiling on, queries go through a ProfilingSolrServer wrapper labelled
    // "Element"; otherwise the given server is used directly.
    this.elementStore = options.getDevOptions().doPerformanceProfiling()
        ? new ProfilingSolrServer(elementStore, "Element")
        : elementStore;

    this.defaultElementParams = new AliasedSolrParams();
    this.fieldRegistry = new FieldRegistry();
    // One registry instance is shared by both handlers, so field validation and range-builder
    // choice use the same name map.
    this.groupbyHandler = new GroupbyHandler(fieldRegistry);
    this.filterHandler = new FilterHandler(fieldRegistry);
  }

  @Override
  public boolean canHandle(AnalyticsQuery query) {
    // The match ignores case, so "Entities" is accepted too; a null source returns false instead
    // of throwing.
    return StringUtils.equalsIgnoreCase(ENTITIES, query.getSource());
  }

  @Override
  public Collection<DataTable> executeQuery(AnalyticsQuery query) {
    SolrQuery solrQuery = createSolrQuery(query);

    // Readers come from the same groupby list that shaped the request, so each facet kind
    // requested has a reader to parse it.
    Collection<SolrAnalyticsResponseHandler<?>> handlers = getResponseHandlers(query);

    try {
      // POST keeps long facet and filter parameter lists out of the request URL.
      QueryResponse response = elementStore.query(solrQuery, SolrRequest.METHOD.POST);

      Collection<DataTable> tables = Lists.newArrayList();
      for (SolrAnalyticsResponseHandler<?> handler : handlers) {
        tables.addAll(handler.getTable(response));
      }

      return tables;
    } catch (SolrServerException e) {
      // SolrServerException is checked, so it is rethrown wrapped in an unchecked exception.
      throw Throwables.propagate(e);
    }
  }

  @Override
  public Collection<String> getPermittedRoles() {
    return Lists.newArrayList("AUTH_READ_METADATA",
        "AUTH_READ_LINEAGE");
  }

  @VisibleForTesting
  SolrQuery createSolrQuery(AnalyticsQuery query) {
    validateQuery(query);

    SolrQuery solrQuery = newSolrQuery();

    groupbyHandler.handleGroupby(query.getGroupby(), solrQuery);

    // A null top adds no limit or offset, leaving Solr's facet defaults.
    if (query.getTop() != null) {
      addLimit(query.getTop(), solrQuery);
    }

    // A null or empty filter list adds no fq.
    if (CollectionUtils.isNotEmpty(query.getFilters())) {
      filterHandler.handleFilters(query.getFilters(), solrQuery);
    }

    return solrQuery;
  }

  /**
   * Fails with IllegalArgumentException for an empty list or for more than one metric.
   */
  private void validateQuery(AnalyticsQuery query) {
    // Metrics not yet implemented other than COUNT
    Preconditions.checkArgument(query.getMetrics().size() == 1 && Iterables.getOnlyElement(
        query.getMetrics()).getOperation() == MetricOperation.COUNT);
  }

  private SolrQuery newSolrQuery() {
    SolrQuery solrQuery = new SolrQuery();
    // Defaults are added first, so the set calls below replace any same-named default values.
    solrQuery.add(defaultElementParams);
    // Matches every document, and zero rows means only facet counts come back, not documents.
    solrQuery.setQuery("*:*");
    solrQuery.setFacet(true);
    solrQuery.setRows(0);
    return solrQuery;
  }

  private void addLimit(TopLimit top, SolrQuery solrQuery) {
    if (top.getLimit() != null) {
      // facet.limit applies to every facet field in the request. Example: limit 10 and offset 20
      // give facet.limit=10 and facet.offset=20, the third page of ten values per field.
      solrQuery.setFacetLimit(top.getLimit());
    }
    // An offset of zero or below is left out, so Solr's default of no offset applies.
    if (top.getOffset() != null && top.getOffset() > 0) {
      solrQuery.set("facet.offset", top.getOffset());
    }
  }

  /**
   * Splits the groupbys by their type string and casts each one to match that string. Each
   * non-empty list gets one reader, given the single metric and the registry. Example: a FACTOR on
   * one field and a REGULAR_BIN on another yield a facet-field reader followed by a facet-range
   * reader.
   */
  private Collection<SolrAnalyticsResponseHandler<?>> getResponseHandlers(
      AnalyticsQuery query) {
    Collection<FactorGroupby> factors =
        Lists.newArrayListWithExpectedSize(query.getGroupby().size());
    Collection<RegularBin> regularBins =
        Lists.newArrayListWithExpectedSize(query.getGroupby().size());
    Collection<IrregularBin> irregularBins =
        Lists.newArrayListWithExpectedSize(query.getGroupby().size());
    for (Groupby groupby : query.getGroupby()) {
      switch (groupby.getType()) {
        case "FACTOR":
          factors.add((FactorGroupby) groupby);
          break;
        case "REGULAR_BIN":
          regularBins.add((RegularBin) groupby);
          break;
        case "IRREGULAR_BIN":
          irregularBins.add((IrregularBin) groupby);
          break;
        default:
          // Any other type aborts the whole query.
          throw new UnsupportedOperationException();
      }
    }

    // Exactly one metric is present here, since validateQuery already ran in createSolrQuery.
    Metric metric = Iterables.getOnlyElement(query.getMetrics());
    Collection<SolrAnalyticsResponseHandler<?>> handlers = Lists.newArrayList();
    if (CollectionUtils.isNotEmpty(factors)) {
      handlers.add(new FacetFieldSolrAnalyticsResponse(factors, metric, fieldRegistry));
    }
    if (CollectionUtils.isNotEmpty(regularBins)) {
      handlers.add(new FacetRangeSolrAnalyticsResponse(regularBins, metric, fieldRegistry));
    }
    if (CollectionUtils.isNotEmpty(irregularBins)) {
      handlers.add(new FacetQuerySolrAnalyticsResponse(irregularBins, metric, fieldRegistry));
    }

    return handlers;
  }
}
