/*
 * Holds everything one MapReduce extraction run needs. That covers service and cluster identity,
 * security and SSL settings, the run id and the management API client, plus a transaction whose
 * element and relation managers it hands out. The two shorter constructors feed the full one: the
 * first builds a transaction from the manager factories, and the second defaults isCDX to false.
 * Every field except the operation map is final and set once in the constructor.
 */
package com.wellerix.nav.mapreduce;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiService;
import com.wellerix.nav.cm.CmApiClient;
import com.wellerix.nav.core.model.Operation;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.extract.EntityFilters;
import com.wellerix.nav.extract.ExtractorStateStore;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.persist.Transaction;
import com.wellerix.nav.persist.TransactionFactory;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.ssl.TrustManagerProvider;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * ExtractorContext specific to mapreduce extractor
 */
public class MRExtractorContext extends CommonMRExtractorContext {
  private final String serviceName;
  private final boolean isSecure;
  private final Source source;
  private final boolean isSslEnabled;
  private final TrustManagerProvider trustManagerProvider;
  private final String extractorRunId;
  private final ApiCluster cluster;
  private final boolean isCDX;
  private final ApiService service;
  private final CmApiClient client;
  /**
   * Not final and handed out as the live HashMap by getOperationMap, so every caller reads and
   * writes the same operations, keyed by string id, for the life of this context.
   */
  private Map<String, Operation> operationIdMap = Maps.newHashMap();

  public MRExtractorContext(String serviceName, boolean isSecure, ElementManagerFactory elementManagerFactory,
      RelationManagerFactory relationManagerFactory, Source source, EntityFilters entityFilters,
      ExtractorStateStore stateStore, List<JobExtractor> mrExtractors, MRCounters counters, MRIdGenerator idGenerator,
      SequenceGenerator sequenceGenerator, NavOptions navOptions, boolean isSslEnabled,
      TrustManagerProvider trustManagerProvider, String extractorRunId, SourceManager sourceManager, ApiCluster cluster,
      ApiService service, CmApiClient client) {
    // Wraps the two factories in a new TransactionFactory and passes on the transaction it
    // creates. Callers using this constructor never hold that transaction themselves and reach it
    // only through getEm, getRm or the superclass.
    this(serviceName, isSecure, new TransactionFactory(elementManagerFactory, relationManagerFactory)
        .createTransaction(), source, entityFilters, stateStore, mrExtractors, counters, idGenerator, sequenceGenerator,
        navOptions, isSslEnabled, trustManagerProvider, extractorRunId, sourceManager, cluster, service, client);
  }

  public MRExtractorContext(String serviceName, boolean isSecure, Transaction transaction, Source source,
      EntityFilters entityFilters, ExtractorStateStore stateStore, List<JobExtractor> mrExtractors,
      MRCounters counters, MRIdGenerator idGenerator, SequenceGenerator sequenceGenerator, NavOptions navOptions,
      boolean isSslEnabled, TrustManagerProvider trustManagerProvider, String extractorRunId,
      SourceManager sourceManager, ApiCluster cluster, ApiService service, CmApiClient client) {
    // Delegates with isCDX fixed to false, so getIsCDX reports false for every context built
    // through this constructor or the factory-based one.
    this(serviceName, isSecure, transaction, source, entityFilters, stateStore, mrExtractors, counters, idGenerator,
        sequenceGenerator, navOptions, isSslEnabled, trustManagerProvider, extractorRunId, sourceManager, cluster,
        false, service, client);
  }

  public MRExtractorContext(String serviceName, boolean isSecure, Transaction transaction, Source source,
      EntityFilters entityFilters, ExtractorStateStore stateStore, List<JobExtractor> mrExtractors,
      MRCounters counters, MRIdGenerator idGenerator, SequenceGenerator sequenceGenerator, NavOptions navOptions,
      boolean isSslEnabled, TrustManagerProvider trustManagerProvider, String extractorRunId,
      SourceManager sourceManager, ApiCluster cluster, boolean isCDX, ApiService service, CmApiClient client) {
    // The superclass receives the transaction and the shared collaborators; the remaining
    // arguments are kept here unchanged and exposed only through getters.
    super(transaction, entityFilters, stateStore, mrExtractors, counters, idGenerator, sequenceGenerator, navOptions,
        sourceManager);
    this.serviceName = serviceName;
    this.isSecure = isSecure;
    this.source = source;
    this.isSslEnabled = isSslEnabled;
    this.trustManagerProvider = trustManagerProvider;
    this.extractorRunId = extractorRunId;
    this.cluster = cluster;
    this.isCDX = isCDX;
    this.service = service;
    this.client = client;
  }

  public ApiCluster getCluster() {
    return cluster;
  }

  @Override
  public ElementManager getEm() {
    // Resolved through the superclass's getTransaction on each call rather than cached, so it
    // always follows whatever transaction that returns at the time.
    return getTransaction().getEm();
  }

  @Override
  public RelationManager getRm() {
    // Resolved the same way as getEm, from the current transaction on every call.
    return getTransaction().getRm();
  }

  public String getServiceName() {
    return serviceName;
  }

  public boolean isSecure() {
    return isSecure;
  }

  public Source getSource() {
    return source;
  }

  public boolean isSslEnabled() {
    return isSslEnabled;
  }

  public TrustManagerProvider getTrustManagerProvider() {
    return trustManagerProvider;
  }

  public String getExtractorRunId() {
    return extractorRunId;
  }

  @Override
  public Map<String, Operation> getOperationMap() {
    // Returns the map itself, not a copy, so operations added by one extractor are visible to
    // every other user of this context.
    return operationIdMap;
  }

  public boolean getIsCDX() {
    return isCDX;
  }

  public CmApiClient getClient() {
    return client;
  }

  public ApiService getService() {
    return service;
  }
}
