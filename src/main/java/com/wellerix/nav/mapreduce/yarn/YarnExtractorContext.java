package com.wellerix.nav.mapreduce.yarn;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiService;
import com.wellerix.nav.cm.CmApiClient;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.extract.EntityFilters;
import com.wellerix.nav.extract.ExtractorStateStore;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.mapreduce.JobExtractor;
import com.wellerix.nav.mapreduce.MRCounters;
import com.wellerix.nav.mapreduce.MRExtractorContext;
import com.wellerix.nav.mapreduce.MRIdGenerator;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.ssl.TrustManagerProvider;

import java.util.List;

/**
 * Extension of ExtractorContext for YARN.
 */
public class YarnExtractorContext extends MRExtractorContext {

  /**
   * The URLs are built once, when the task is created. The resource manager URL points to the RM
   * that was active at that moment, so a later HA failover is not reflected. The web UI URL comes
   * from the first node manager role, and is null when the service has none.
   */
  private final String historyServerUrl;
  private final String activeResourceManagerUrl;
  private final String webUiServerUrl;
  /**
   * Taken from the options' MR jobs lookback period; it is passed through unchanged.
   */
  private final long mrJobsLookBackMs;

  public YarnExtractorContext(String serviceName, boolean isSecure,
      ElementManagerFactory emgr, RelationManagerFactory rmgr, Source source,
      EntityFilters filters, ExtractorStateStore stateStore,
      List<JobExtractor> mrExtractors, MRCounters mrCounters, MRIdGenerator mrIdGenerator,
      SequenceGenerator sequenceGenerator, NavOptions options, boolean isSslEnabled,
      TrustManagerProvider trustManagerProvider, String extractorRunId, SourceManager smgr,
      String historyServerUrl, String activeResourceManagerUrl,
      String webUiServerUrl, ApiCluster cluster, long mrJobsLookBackMs, ApiService service,
      CmApiClient client) {
    // Everything except the three URLs and the lookback period is handled by the superclass.
    super(serviceName, isSecure, emgr, rmgr, source, filters, stateStore,
        mrExtractors, mrCounters, mrIdGenerator, sequenceGenerator, options,
        isSslEnabled, trustManagerProvider, extractorRunId, smgr, cluster, service, client);

    this.historyServerUrl = historyServerUrl;
    this.activeResourceManagerUrl = activeResourceManagerUrl;
    this.webUiServerUrl = webUiServerUrl;
    this.mrJobsLookBackMs = mrJobsLookBackMs;
  }

  public String getHistoryServerUrl() {
    return historyServerUrl;
  }

  public String getActiveResourceManagerUrl() {
    return activeResourceManagerUrl;
  }

  public String getWebUiServerUrl() {
    return webUiServerUrl;
  }

  public long getMrJobsLookBackMs() {
    return mrJobsLookBackMs;
  }
}
