/*
 * Decides whether a cluster service can supply Impala lineage and, if it can, builds the push
 * extractor for it. isCompatible turns down clusters older than the CDH5_0_0 release and otherwise
 * accepts only services whose type equals the IMPALA name. getExtractor first fetches and updates
 * the Impala source and derives a run id from it. It then looks up the Hive source tied to the
 * service and wires both sources, together with the injected generators and options, into an
 * ImpalaExtractorContext and an ImpalaExtractor. If no Hive source is found, it returns absent.
 */
package com.wellerix.nav.impala;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiService;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.nav.cm.CmApiClient;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.extract.UtilityIdGenerator;
import com.wellerix.nav.hive.extractor.HiveIdGenerator;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.impala.extractor.ImpalaExtractor;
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

@Component
public class ImpalaPushExtractorFactory implements PushExtractorFactory {
  private static final Logger LOG = LoggerFactory.getLogger(
      ImpalaPushExtractorFactory.class);
  private final SourceManager sourceManager;
  private final ImpalaIdGenerator impalaIdGenerator;
  private final HiveIdGenerator hiveIdGenerator;
  private final SequenceGenerator sequenceGenerator;
  private final NavOptions options;

  @Autowired
  public ImpalaPushExtractorFactory(SourceManager sourceManager,
      NavOptions options,
      ImpalaIdGenerator impalaIdGenerator,
      HiveIdGenerator hiveIdGenerator,
      SequenceGenerator sequenceGenerator) {
    this.sourceManager = sourceManager;
    this.options = options;
    this.impalaIdGenerator = impalaIdGenerator;
    this.hiveIdGenerator = hiveIdGenerator;
    this.sequenceGenerator = sequenceGenerator;
  }

  @Override
  public boolean isCompatible(CmApiClient client,
      ApiCluster cluster, ApiService service) {
    // The cluster's full version is parsed under the CDH product name, and anything below CDH5_0_0
    // is refused before the service type is examined.
    if (Release.parse("CDH", cluster.getFullVersion())
        .lessThan(CdhReleases.CDH5_0_0)) {
      return false;
    } else {
      // String.equals makes this an exact, case-sensitive match: a service type of IMPALA is
      // accepted and any other spelling is not.
      return SourceType.IMPALA.name().equals(service.getType());
    }
  }

  @Override
  public Optional<PushExtractor> getExtractor(
      CmApiClient client,
      ApiService service,
      ApiCluster cluster,
      ElementManagerFactory emf, RelationManagerFactory rmf,
      HadoopConfiguration conf) {

    LOG.debug("Creating push extractor for {} service.", SourceType.IMPALA.name());
    // This runs before the Hive lookup, so the Impala source is fetched and updated even when no
    // extractor is built in the end.
    Source impalaSource = sourceManager.fetchAndUpdatePermanentSource(service,
        null, cluster);
    // The run id is taken from the Impala source and set on the queries, parts, executions and
    // relations that the Impala extractors create.
    String extractorRunId =
        UtilityIdGenerator.generateCurrentExtractorRunId(impalaSource);
    Optional<Source> hiveSource =  sourceManager.getHmsOrHiveSourceFromServiceName(
        cluster, service, client);
    // The result is absent when no Hive source exists, because the context requires one. Otherwise
    // each extractor gets its own TransactionFactory over the element and relation manager
    // factories it was given.
    return hiveSource.isPresent() ?
      Optional.<PushExtractor> of(new ImpalaExtractor(
          new ImpalaExtractorContext(
              impalaIdGenerator, hiveIdGenerator,
              sequenceGenerator, impalaSource, hiveSource.get(),
              options, extractorRunId),
          new TransactionFactory(emf, rmf)))
      : Optional.<PushExtractor>absent();
  }
}
