/*
 * Spring component that decides which services may push Spark lineage and builds a
 * SparkPushExtractor for each one. isCompatible accepts SPARK2_ON_YARN services on any non-null
 * cluster. It accepts other services only when the cluster version is at least 5.10 and the
 * service type maps to the SPARK source type. getExtractor first fetches and updates the service's
 * permanent Spark source. It then derives the run id from that source and the cluster identity
 * from the cluster, and wraps them in a new context. The single HdfsIdGenerator that the
 * constructor creates is shared by every extractor this factory builds.
 */
package com.wellerix.nav.pushextractor.spark;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiService;
import com.wellerix.cdx.extractor.model.ServiceType;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.extract.ClusterIdGenerator;
import com.wellerix.nav.extract.UtilityIdGenerator;
import com.wellerix.nav.hdfs.extractor.HdfsIdGenerator;
import com.wellerix.nav.hdfs.extractor.VersionString;
import com.wellerix.nav.hive.extractor.HiveIdGenerator;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.persist.TransactionFactory;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.utils.ExtractorUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Factory to create {@link SparkPushExtractor} instances.
 */
@Component
public class SparkPushExtractorFactory {
  private static final Logger LOG = LoggerFactory.getLogger(SparkPushExtractorFactory.class);

  private final SourceManager sourceManager;
  private final HiveIdGenerator hiveIdGenerator;
  private final HdfsIdGenerator hdfsIdGenerator;
  private final SequenceGenerator sequenceGenerator;
  private final NavOptions options;
  /**
   * Lower version bound for services other than SPARK2_ON_YARN; the check uses compareTo >= 0, so
   * a cluster at exactly this version passes.
   */
  private final VersionString MIN_CDH_VERSION_SUPPORTED = VersionString.of("5.10");
  private final ClusterIdGenerator clusterIdGenerator;

  @Autowired
  public SparkPushExtractorFactory(SourceManager sourceManager,
                                   NavOptions options,
                                   HiveIdGenerator hiveIdGenerator,
                                   SequenceGenerator sequenceGenerator,
                                   ClusterIdGenerator clusterIdGenerator) {
    this.sourceManager = sourceManager;
    this.options = options;
    this.hiveIdGenerator = hiveIdGenerator;
    this.hdfsIdGenerator = new HdfsIdGenerator();
    this.sequenceGenerator = sequenceGenerator;
    this.clusterIdGenerator = clusterIdGenerator;
  }

  public boolean isCompatible(ApiCluster cluster, ApiService service) {
    // Spark services on clusters below 5.10 are not compatible.
    if (cluster != null) {
      // Spark operations from SPARK2_ON_YARN are always allowed.
      VersionString clusterVersion = VersionString.of(cluster.getFullVersion());
      // The cluster version is parsed before this type test runs, even though a SPARK2_ON_YARN
      // service does not use the version.
      if (ServiceType.SPARK2_ON_YARN.name().equals(service.getType())) {
        return true;
      } else if (clusterVersion.compareTo(MIN_CDH_VERSION_SUPPORTED) >= 0) {
        // Meeting the version bound is not enough: the service type must also resolve to the SPARK
        // source type.
        return SourceType.SPARK.equals(ExtractorUtils.getSourceType(service.getType()));
      }
    }
    // A null cluster, or an older cluster running a service other than SPARK2_ON_YARN, ends here.
    return false;
  }

  public SparkPushExtractor getExtractor(ApiService service, ElementManagerFactory emf,
                                         RelationManagerFactory rmf, ApiCluster cluster) {
    LOG.debug("Creating spark push extractor for {} service.", SourceType.SPARK.name());
    // The source is fetched first because both the run id and the context are derived from it.
    Source sparkSource = sourceManager.fetchAndUpdatePermanentSource(service, null, cluster);
    String extractorRunId = UtilityIdGenerator.generateCurrentExtractorRunId(sparkSource);

    // The cluster identity is stored in the context, which later uses it to find the cluster's
    // Spark source for relation targets.
    String clusterId = clusterIdGenerator.generateClusterInstanceIdentity(cluster);

    // Each call creates its own context and TransactionFactory over the given element and relation
    // manager factories. The id generators, source manager and options are shared across
    // extractors.
    return new SparkPushExtractor(
        new SparkPushExtractorContext(new TransactionFactory(emf, rmf),
            hiveIdGenerator, hdfsIdGenerator, sequenceGenerator, sourceManager,
            sparkSource, options, extractorRunId, clusterId));
  }
}
