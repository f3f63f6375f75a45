/*
 * Builds Solr count queries for the "Storage" category, one per storage source type. A
 * cluster-wide request counts both S3 and HDFS objects, in that order. A request that names a
 * cluster counts only HDFS objects, filtered to that cluster's HDFS sources. Every count leaves
 * out SOURCE documents and deleted documents, and the S3 count also leaves out documents with
 * implicit:true.
 */
package com.wellerix.nav.analytics.dataservices.api.providers.solr;

import com.wellerix.nav.analytics.dataservices.common.providers.solr.MetricsQuery;
import com.wellerix.nav.analytics.dataservices.common.providers.solr.SimpleCountQuery;
import com.wellerix.nav.core.model.SourceType;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class StorageObjectsMetricDataProvider extends SolrAnalyticsDataProvider {
  private static final String JOBS_METRICS_CATEGORY = "Storage";
  private final Set<String> supportedCategories = ImmutableSet.of(JOBS_METRICS_CATEGORY);

  @Override
  public Set<String> getSupportedCategories() {
    return supportedCategories;
  }


  @Override
  protected List<MetricsQuery> createQueries(String clusterId) {
    List<MetricsQuery> queries = Lists.newArrayList();
    // S3 is counted only cluster-wide, so the S3 query is always built with a null or empty
    // cluster id and never gets a srcId filter.
    if (Strings.isNullOrEmpty(clusterId)) {
      queries.add(getObjectCountQuery(clusterId, SourceType.S3));
    }

    queries.add(getObjectCountQuery(clusterId, SourceType.HDFS));

    return queries;
  }

  private MetricsQuery getObjectCountQuery(String clusterId, SourceType sourceType) {
    Preconditions.checkArgument(sourceType == SourceType.HDFS || sourceType == SourceType.S3);
    // Only the S3 query gets the -implicit:true exclusion, and HDFS leaves that slot empty.
    String implicitString = (sourceType == SourceType.HDFS) ? "" : "-implicit:true";
    // A request that names a cluster counts only the objects of that cluster's sources.
    String srcIdString = "";
    if (!Strings.isNullOrEmpty(clusterId)) {
      Set<Long> srcIds = getSrcIds(clusterId, Sets.newHashSet(sourceType));
      srcIdString = String.format("+({!terms f=srcId}%s)",
          Joiner.on(",").join(srcIds.isEmpty() ? ImmutableSet.of(DUMMY_ID) : srcIds));
    }

    // A cluster-wide HDFS request yields "+sourceType:HDFS -type:SOURCE  -deleted:true " labelled
    // "No. of HDFS Objects.", since the two empty slots leave extra spaces that the query ignores.
    return new SimpleCountQuery(String.format("+sourceType:%s -type:SOURCE %s -deleted:true %s",
        sourceType.name(), implicitString, srcIdString) , String.format("No. of %s Objects.", sourceType.name()));

  }
}
