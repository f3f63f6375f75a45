/*
 * Builds the two Solr metric queries for the "Jobs" category. Both queries are restricted to
 * sources of eight job-related source types, and each counts its documents per sourceType through
 * a facet. One query counts OPERATION_EXECUTION documents and the other counts OPERATION
 * documents, and neither includes documents flagged deleted.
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
public class JobsAnalyticsMetricDataProvider extends SolrAnalyticsDataProvider {
  private static final String JOBS_METRICS_CATEGORY = "Jobs";
  private final Set<String> supportedCategories = ImmutableSet.of(JOBS_METRICS_CATEGORY);

  @Override
  public Set<String> getSupportedCategories() {
    return supportedCategories;
  }



  @Override
  protected List<MetricsQuery> createQueries(String clusterId) {
    // A null or empty cluster id collects the ids of every source of these types, while a given
    // cluster id collects only that cluster's sources.
    Set<Long> srcIds = getSrcIds(clusterId, Sets.newHashSet(SourceType.YARN, SourceType.HIVE,
    SourceType.PIG, SourceType.IMPALA, SourceType.MAPREDUCE,
    SourceType.OOZIE, SourceType.SQOOP, SourceType.SPARK));
    if (CollectionUtils.isEmpty(srcIds)) {
      // Substituting the single placeholder id keeps the terms filter from being empty, so it
      // becomes "{!terms f=srcId}-1".
      srcIds = Sets.newHashSet(DUMMY_ID);
    }

    // For example, ids 4 and 9 become "4,9", though HashSet iteration order is not defined.
    String srcIdsString = Joiner.on(",").join(srcIds);
    List<MetricsQuery> queries = Lists.newArrayList();
    SimpleFacetBasedMetricsQuery simpleMetricsQuery = new SimpleFacetBasedMetricsQuery(
        String.format("+({!terms f=srcId}%s) +type:OPERATION_EXECUTION "
            + " -deleted:true", srcIdsString));
    simpleMetricsQuery.addFacetField("sourceType", "Job Type");
    queries.add(simpleMetricsQuery);

    simpleMetricsQuery = new SimpleFacetBasedMetricsQuery(
      String.format("+({!terms f=srcId}%s) +type:OPERATION "
          + " -deleted:true", srcIdsString));
    simpleMetricsQuery.addFacetField("sourceType", "job type (unique)");
    queries.add(simpleMetricsQuery);

    return queries;
  }

}
