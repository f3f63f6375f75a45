/*
 * Adds the cluster, the service, the cluster manager API client and the MapReduce identity
 * generator to the query extractor context. Extraction code can then find a dependent MapReduce
 * service and derive job execution identities from one object. Every field is set once in the
 * constructor, and the super call moves the push-extractor source into its place in the parent's
 * signature.
 */
package com.wellerix.nav.hive.hivequeryextractor;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiService;
import com.wellerix.nav.cm.CmApiClient;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceIdGenerator;
import com.wellerix.nav.hive.extractor.HiveIdGenerator;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.mapreduce.MRIdGenerator;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.server.NavOptions;

public class HiveQueryExtractorContext extends CDXHiveQueryExtractorContext {

  private final ApiCluster cluster;
  private final ApiService service;
  private final CmApiClient client;
  private final MRIdGenerator generator;

  public HiveQueryExtractorContext(HiveQueryIdGenerator hiveQueryIdGenerator,
      HiveIdGenerator hiveIdGenerator,
      SequenceGenerator sequenceGenerator,
      Source hiveSource, NavOptions options, String extractorRunId,
      ApiCluster cluster, ApiService service, CmApiClient client,
      MRIdGenerator generator, SourceManager sourceManager, Source pushExtractorSource) {
    super(hiveQueryIdGenerator, hiveIdGenerator, sequenceGenerator, pushExtractorSource,
        hiveSource, options, extractorRunId, sourceManager);
    this.cluster = cluster;
    this.service = service;
    this.client = client;
    this.generator = generator;
  }

  public ApiCluster getCluster() {
    return cluster;
  }

  public ApiService getService() {
    return service;
  }

  public CmApiClient getCmApiClient() {
    return client;
  }

  /**
   * This value is not stored: each call asks the source manager held by the parent context for its
   * current generator.
   */
  public SourceIdGenerator getSourceIdGenerator() {
    return getSourceManager().getSourceIdGenerator();
  }

  public MRIdGenerator getMRIdGenerator() {
    return generator;
  }

}
