/*
 * Sets the extraction level to TABLES in the stored HiveExtractorState of every Hive service, as a
 * one-off background task. The base class runs it only when it is enabled and only after its
 * dependency has succeeded. executeTask walks the clusters and services from the CM API client and
 * builds each Hive service's source id. It then loads that service's HiveExtractorState from the
 * shared store and saves it back with the new level. The HMS extractor lock is held for the whole
 * walk and released in finally. Services with no stored state are left untouched.
 */
package com.wellerix.nav.maintenance.background;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiService;
import com.wellerix.nav.cm.CmApiClient;
import com.wellerix.nav.cm.CmApiClientFactory;
import com.wellerix.nav.core.model.SourceIdGenerator;
import com.wellerix.nav.extract.ExtractorStateStore;
import com.wellerix.nav.hive.extractor.HiveExtractorState;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.scheduler.NavSchedulerState;
import com.wellerix.nav.server.NavOptions;

import java.util.Collection;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets the extraction level in the stored HiveExtractorState of every Hive service to TABLES.
 */
public class HiveTableExtractionTrigger extends BackgroundTask {
  private static final String TASK_KEY = "TRIGGER_HIVE_TABLES_EXTRACTION";
  private static final Logger LOG = LoggerFactory.getLogger(HiveTableExtractionTrigger.class);
  private final CmApiClientFactory cmApiClientFactory;
  private final NavOptions navOptions;
  private final NavSchedulerState schedulerState;
  private final SourceManager sourceManager;

  public HiveTableExtractionTrigger(CmApiClientFactory cmApiClientFactory, ExtractorStateStore store, 
                                    NavSchedulerState schedulerState, NavOptions navOptions, SourceManager sourceManager) {
    super(store);
    this.cmApiClientFactory = cmApiClientFactory;
    this.navOptions = navOptions;
    this.schedulerState = schedulerState;
    this.sourceManager = sourceManager;
  }

  @Override
  protected void executeTask() throws InterruptedException {
    // Locking on hive extractor since we don't want to modify the state file while the extractor is running.
    try {
      // The lock is held across the whole loop so the Hive extractor cannot rewrite a state file
      // between this load and save. It is released in finally even if a CM call throws.
      schedulerState.acquireHmsExtractorLock();
      SourceIdGenerator srcIdGenerator = sourceManager.getSourceIdGenerator();
      CmApiClient cmApiClient = cmApiClientFactory.getCmApiClient();
      for (ApiCluster c : cmApiClient.getClusters()) {
        LOG.debug("CLUSTER: {}", c.getName());
        for (ApiService s : cmApiClient.getServices(c)) {
          LOG.debug("  SERVICE: {}", s.getName());
          // Only services whose type string is exactly HIVE are changed; every other service is
          // just logged.
          if (s.getType().equals("HIVE")) {
            // The id comes from the cluster and the service name, and the same id keys both the
            // load and the save below.
            String sourceId = srcIdGenerator.generateSourceIdentity(c, s.getName());
            HiveExtractorState hiveExtractorState = loadHiveState(sourceId);
            if (hiveExtractorState != null) {
              hiveExtractorState.setExtractionLevel(HiveExtractorState.ExtractionLevel.TABLES);
              saveHiveState(hiveExtractorState, sourceId);
            } else {
              LOG.debug("No state file ({}) found for hive service {} in cluster {}. This means that its a fresh extraction and we don't have to perform any cleanup/upgrade.",
                  store.getPath(sourceId, HiveExtractorState.class.getName()), s.getDisplayName(), c.getDisplayName());
            }
          }
        }
      }
    } finally {
      schedulerState.releaseHmsExtractorLock();      
    }
  }

  @Override
  protected String getTaskKey() {
    return TASK_KEY;
  }

  @Override
  protected Collection<String> getDependentTasks() {
    // Runs only after the orphaned HDFS relations cleaner task has succeeded.
    return Collections.singleton("ORPHANED_HDFS_LP_RELATIONS_CLEANER");
  }

  private HiveExtractorState loadHiveState(String hiveSourceId) {
    Class<HiveExtractorState> klass = HiveExtractorState.class;
    // The state is loaded with the class name as the extra key part, which saveHiveState also
    // uses, so both address the same stored entry.
    return getStateStore().load(klass, hiveSourceId, klass.getName());
  }

  protected void saveHiveState(HiveExtractorState state, String hiveSourceId) {
    getStateStore().save(state, hiveSourceId, state.getClass().getName());
  }

  @Override
  protected boolean isTaskEnabled() {
    // The task is off unless the option for this key turns it on; when it is off, the base run
    // records SKIPPED.
    return navOptions.isBackendTaskEnabled(getTaskKey(), /* not enabled by default */false);
  }
}
