package com.wellerix.nav.hdfs.upgrade;

import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.extract.ExtractorStateStore;
import com.wellerix.nav.hdfs.extractor.HdfsExtractorState;
import com.wellerix.nav.hdfs.extractor.VersionString;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.server.NavOptions;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The HdfsUpgradeRunner updates the state of the Hdfs Extractor by updating
 * nav attributes that it previously failed to extract correctly
 * or for which additional information has been obtained.
 *
 * The flow of execution is as follows:
 *   1) Get the list of upgrades that are "valid". Valid refers to upgrades
 *        whose minimum nav version is at least MINIMUM_SUPPORTED
 *   2) Load the upgrade state, and purge previously reported upgrades that
 *        are no longer supported.
 *
 *        The implication being that we do not need to support upgrades with
 *        names that have been deprecated in newer versions. If a new version
 *        of an upgrade needs to be added it needs to be have a new name
 *   3) Execute upgrades. This is done by executing a set of visitors run by
 *        the FsImageCrawler. Each visitor decides whether it needs to apply
 *        its upgrade.
 */
public class HdfsUpgradeRunner implements Runnable {
  private static final Logger LOG =
      LoggerFactory.getLogger(HdfsUpgradeRunner.class);

  /**
   * Task types whose minimum nav version is below this are left out of the valid list and purged
   * from saved state.
   */
  public static final VersionString MINIMUM_SUPPORTED = VersionString.of("2.4.0");

  private final String hdfsName;
  private final ExtractorStateStore stateStore;
  private final String nameService;
  private final HadoopConfiguration config;
  private final NavOptions options;
  private final ElementManagerFactory emf;
  private final Source source;

  private final String extractorRunId;
  private final String cdhFullVersion;
  private final SourceManager srcMgr;

  public HdfsUpgradeRunner(String hdfsName, String nameService,
      ElementManagerFactory emf, ExtractorStateStore stateStore,
      HadoopConfiguration config, NavOptions options, Source source,
      String extractorRunId, String cdhFullVersion, SourceManager srcMgr) {
    this.hdfsName = hdfsName;
    this.nameService = nameService;
    this.emf = emf;
    this.stateStore = stateStore;
    this.config = config;
    this.options = options;
    this.source = source;

    this.extractorRunId = extractorRunId;
    this.cdhFullVersion = cdhFullVersion;
    this.srcMgr = srcMgr;
  }

  @Override
  public void run() {
    // When no task type is supported, state is neither loaded nor saved.
    List<TaskType> validUpgrades = getValidUpgrades();
    if (CollectionUtils.isEmpty(validUpgrades)) {
      return;
    }
    HdfsExtractorState state = loadState();
    purgeExpiredUpgrades(state);

    // Make sure the number of upgrades formerly performed is always
    // equal to or smaller than the number of total upgrades.
    Preconditions.checkArgument(
      state.upgrades.size() <= validUpgrades.size(),
      "Number of performed upgrades (%s) greater than total valid upgrades (%s)" +
      ", please check extractor state for list of performed upgrades",
       state.upgrades.size(), validUpgrades.size());

    ElementManager em = null;
    try {
      em = emf.createElementManager();
      em.begin(true);
      FsImageCrawler upgradeRunner = new FsImageCrawler(config, options,
        em, source, extractorRunId, cdhFullVersion, srcMgr);
      executeUpgrades(state, upgradeRunner, validUpgrades);
    } catch(IOException e) {
      throw Throwables.propagate(e);
    } finally {
      // State is saved even when the crawl throws, so FAILED statuses and attempt counts survive
      // to the next run.
      saveState(state);
      IOUtils.closeQuietly(em);
    }
  }

  /**
   * The result follows enum declaration order, which executeUpgrades matches against recorded
   * entries by position.
   */
  public List<TaskType> getValidUpgrades() {
    List<TaskType> validUpgrades = Lists.newArrayListWithExpectedSize(
        TaskType.values().length);
    for (TaskType taskType : TaskType.values()) {
      if (isSupported(taskType)) {
        validUpgrades.add(taskType);
      }
    }
    return validUpgrades;
  }

  @VisibleForTesting
  void executeUpgrades(HdfsExtractorState state, FsImageCrawler crawler,
      List<TaskType> validUpgrades) throws IOException {
    int i=0;

    resetUpgradeState(state.upgrades);

    // Initialize tasks in the crawler.
    for (; i < state.upgrades.size(); i++) {
      UpgradeInfo recorded = state.upgrades.get(i);
      Preconditions.checkArgument(recorded.taskType == validUpgrades.get(i),
          "Expecting upgrade at %s to be %s but was %s", i, validUpgrades.get(i),
          recorded.taskType);

      if (recorded.status == UpgradeInfo.UpgradeStatus.SUCCEEDED) {
        // Tasks that already succeeded are not run again.
        continue;
      } else {
        recorded.status = UpgradeInfo.UpgradeStatus.STARTED;
        recorded.startTime = Instant.now().getMillis();
        recorded.attempts++;
        crawler.addTask(recorded);
      }
    }
    // Add the valid upgrades that have not been recorded yet
    if (i < validUpgrades.size()) {
      // Valid types past the recorded ones are appended as new STARTED entries. For example, 3
      // recorded and 5 valid appends the last two.
      for (TaskType taskType : validUpgrades.subList(i, validUpgrades.size())) {
        UpgradeInfo newInfo = new UpgradeInfo(taskType, Instant.now().getMillis());
        state.upgrades.add(newInfo);
        crawler.addTask(newInfo);
      }
    }

    // Saved before crawling, so STARTED marks and attempt counts persist even if the crawl dies.
    saveState(state);
    if (CollectionUtils.isEmpty(crawler.getTasks())) {
      LOG.debug("All necessary upgrades have been completed");
    } else {
      crawler.run();
    }
  }

  /**
   * If any leading 2.4.0-era entry has not succeeded, every 2.4.0 entry except
   * SET_MISSING_ATTRIBUTES is marked FAILED, so those entries rerun together. The scan stops at
   * the first newer entry, which depends on entries being ordered by version.
   */
  private void resetUpgradeState(List<UpgradeInfo> upgrades) {
    VersionString v240 = VersionString.of("2.4.0");

    boolean needReset = false;
    for (UpgradeInfo curr: upgrades) {
      if (curr.taskType.getMinNavVersion().compareTo(v240) > 0) {
        // Only upgrades up to 2.4.0 are considered
        break;
      }
      if (curr.status != UpgradeInfo.UpgradeStatus.SUCCEEDED) {
        needReset = true;
        break;
      }
    }

    if (needReset) {
      for (UpgradeInfo curr : upgrades) {
        if (curr.taskType.getMinNavVersion().compareTo(v240) > 0) {
          return;
        }
        if (curr.taskType.getMinNavVersion().equals(v240) &&
            curr.taskType != TaskType.SET_MISSING_ATTRIBUTES) {
          curr.status = UpgradeInfo.UpgradeStatus.FAILED;
        }
      }
    }
  }

  @VisibleForTesting
  void purgeExpiredUpgrades(HdfsExtractorState state) {
    // Only the first recorded entry is checked. This relies on recorded entries being in ascending
    // version order, so a supported first entry means nothing needs purging.
    if(CollectionUtils.isNotEmpty(state.upgrades)
        && !isSupported(getFirstVersion(state))) {
      LOG.info("Minimum supported upgrade version is now {}. " +
          "Purging earlier recorded upgrades", MINIMUM_SUPPORTED);
      List<UpgradeInfo> cleaned = Lists.newArrayListWithCapacity(state.upgrades.size());
      for (UpgradeInfo upgrade : state.upgrades) {
        if (isSupported(upgrade.taskType)) {
          cleaned.add(upgrade);
        }
      }
      state.upgrades = cleaned;
    }
  }

  public boolean isSupported(TaskType taskType) {
    return taskType.getMinNavVersion().compareTo(HdfsUpgradeRunner.MINIMUM_SUPPORTED)
        >= 0;
  }

  private TaskType getFirstVersion(HdfsExtractorState state) {
    UpgradeInfo first = state.upgrades.iterator().next();
    return first.taskType;
  }

  private HdfsExtractorState loadState() {
    HdfsExtractorState state =
        stateStore.load(HdfsExtractorState.class, hdfsName, nameService);
    // A missing state or list starts fresh with no recorded upgrades.
    if (state == null) {
      state = new HdfsExtractorState();
    }
    if (state.upgrades == null) {
      state.upgrades = Lists.newArrayList();
    }
    return state;
  }

  private void saveState(HdfsExtractorState state) {
    stateStore.save(state, hdfsName, nameService);
  }

}
