/*
 * Builds two Solr queries for the "HDFS" category of one cluster, both limited to the cluster's
 * HDFS source ids and to non-deleted entities. The first is a facet over entity type. The second
 * is a document query over files, labelled "Top 5 files (By Size)" and given the size and
 * fileSystemPath fields.
 */
package com.wellerix.nav.analytics.dataservices.api.providers.solr;

import com.wellerix.nav.analytics.dataservices.common.providers.solr.MetricsQuery;
import com.wellerix.nav.analytics.dataservices.common.providers.solr.SimpleFacetBasedMetricsQuery;
import com.wellerix.nav.core.model.SourceType;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Component;

@Component
public class HDFSAnalyticsMetricDataProvider
    extends SolrAnalyticsDataProvider {

  private static final String HDFS_METRICS_CATEGORY = "HDFS";

  private final Set<String> supportedCategories =
      ImmutableSet.of(HDFS_METRICS_CATEGORY);

  @Override
  public Set<String> getSupportedCategories() {
    return supportedCategories;
  }


  @Override
  protected List<MetricsQuery> createQueries(String clusterId) {
    List<MetricsQuery> queries = Lists.newArrayList();

    Set<Long> srcIds = getSrcIds(clusterId, Sets.newHashSet(SourceType.HDFS));

    // An empty source set is replaced by DUMMY_ID, so the terms clause always has at least one id.
    if (CollectionUtils.isEmpty(srcIds)) {
      srcIds = Sets.newHashSet(DUMMY_ID);
    }

    String srcIdsString = Joiner.on(",").join(srcIds);

    // There is no type clause, so the facet counts every non-deleted entity of these sources,
    // grouped by its type value.
    SimpleFacetBasedMetricsQuery simpleMetricsQuery =
        new SimpleFacetBasedMetricsQuery(String.format(
            "+({!terms f=srcId}%s) " +
            " -deleted:true",
            srcIdsString));
    simpleMetricsQuery
        .addFacetField("type", "Object Type");
    queries.add(simpleMetricsQuery);

    SimpleDocumentBasedMetricsQuery simpleMetricsQueryCategory =
        new SimpleDocumentBasedMetricsQuery(String.format(
            "+({!terms f=srcId}%s) " +
            " +type:FILE " +
            " -deleted:true",
            srcIdsString),
            "Top 5 files (By Size)", "size", 20, "fileSystemPath", "size");
    queries.add(simpleMetricsQueryCategory);
    return queries;
  }


}
