/*
 * Spring component that decides whether a cluster service gets a Hive query push extractor, and
 * builds one when asked. isCompatible accepts a service only when its cluster is non-null, at
 * version 5.5 or later, and the service type is HIVE. getExtractor resolves the Hive service
 * source and the HMS source through HiveUtils and derives a run id from the Hive service source.
 * It then wraps a HiveQueryExtractorContext and a TransactionFactory over the given element and
 * relation manager factories in a HiveQueryPushExtractor. The generators, options and source
 * manager are shared by every extractor created here.
 */
package com.wellerix.nav.hive.hivequeryextractor;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiService;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.nav.cm.CmApiClient;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.extract.UtilityIdGenerator;
import com.wellerix.nav.hdfs.extractor.VersionString;
import com.wellerix.nav.hive.extractor.HiveIdGenerator;
import com.wellerix.nav.hive.extractor.HiveUtils;
import com.wellerix.nav.hive.hivequeryextractor.extractor.HiveQueryPushExtractor;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.mapreduce.MRIdGenerator;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.persist.TransactionFactory;
import com.wellerix.nav.pushextractor.PushExtractor;
import com.wellerix.nav.pushextractor.PushExtractorFactory;
import com.wellerix.nav.server.NavOptions;
import com.google.common.base.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A factory that creates {@link HiveQueryPushExtractor}s.
 */
@Component
public class HiveQueryPushExtractorFactory implements PushExtractorFactory {
  private static final Logger LOG =
      LoggerFactory.getLogger(HiveQueryPushExtractorFactory.class);

  private final SourceManager sourceManager;
  private final HiveQueryIdGenerator hiveQueryIdGenerator;
  private final HiveIdGenerator hiveIdGenerator;
  private final SequenceGenerator sequenceGenerator;
  private final NavOptions options;

  /**
   * This field is injected rather than passed to the constructor, so Spring sets it only after
   * construction, and getExtractor reads it on each call.
   */
  @Autowired
  MRIdGenerator generator;

  private final VersionString MIN_CDH_VERSION_SUPPORTED = VersionString.of("5.5");

  @Autowired
  public HiveQueryPushExtractorFactory(SourceManager sourceManager,
                                       NavOptions options,
                                       HiveQueryIdGenerator hiveQueryIdGenerator,
                                       HiveIdGenerator hiveIdGenerator,
                                       SequenceGenerator sequenceGenerator) {
    this.sourceManager = sourceManager;
    this.options = options;
    this.hiveQueryIdGenerator = hiveQueryIdGenerator;
    this.hiveIdGenerator = hiveIdGenerator;
    this.sequenceGenerator = sequenceGenerator;
  }

  @Override
  public boolean isCompatible(CmApiClient client, ApiCluster cluster,
                              ApiService service) {
    // A null cluster leaves no version to check, so the service is rejected. A version ordered
    // below 5.5 also returns false whatever the service type; at 5.5 or later, only the service
    // type name decides.
    if (cluster != null) {
      VersionString clusterVersion = VersionString.of(cluster.getFullVersion());
      if (clusterVersion.compareTo(MIN_CDH_VERSION_SUPPORTED) >= 0) {
        return SourceType.HIVE.name().equals(service.getType());
      }
    }
    return false;
  }

  @Override
  public Optional<PushExtractor> getExtractor(CmApiClient client, ApiService service,
                                              ApiCluster cluster,
                                              ElementManagerFactory emf,
                                              RelationManagerFactory rmf,
                                              HadoopConfiguration config) {

    LOG.debug("Creating push extractor for {} service.", SourceType.HIVE.name());

    Source hiveSource = HiveUtils.getHiveSource(sourceManager, config, service, cluster);
    Source hmsSource = HiveUtils.getHmsSource(sourceManager, service, cluster, client, config);
    String extractorRunId = UtilityIdGenerator.generateCurrentExtractorRunId(hiveSource);

    // The HMS source is passed in the context's Hive source position and the Hive service source
    // in its push-extractor source position. The extractors identify queries by the former and
    // attach executions to the latter.
    PushExtractor e = new HiveQueryPushExtractor(
        new HiveQueryExtractorContext(hiveQueryIdGenerator, hiveIdGenerator, sequenceGenerator,
            hmsSource, options, extractorRunId, cluster, service,
            client, generator, sourceManager, hiveSource),
        new TransactionFactory(emf, rmf)
    );
    // Always present: this method does not recheck compatibility.
    return Optional.of(e);
  }

}
