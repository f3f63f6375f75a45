/*
 * Runs one purge pass as a Quartz job. It refuses to start when the controller reports two or more
 * purge jobs running. Otherwise it pauses the controller's tasks, opens element and relation
 * managers, and either skips the run or drives the purge stages in a fixed order. Every stage
 * shares the managers, the running maintenance history id, the config and one metrics object.
 * Element and relation counts taken before and after the stages feed the closing statistics log,
 * and on failure both managers are rolled back before the error is rethrown.
 */
package com.wellerix.nav.maintenance.purge;

import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.maintenance.MaintenanceHistoryDAO;
import com.wellerix.nav.maintenance.MaintenanceJob;
import com.wellerix.nav.maintenance.purge.common.PurgeConfig;
import com.wellerix.nav.maintenance.purge.common.PurgeCumulativeMetrics;
import com.wellerix.nav.maintenance.purge.custom.PurgeDisabledManagedPropertyStageFactory;
import com.wellerix.nav.maintenance.purge.hdfs.PurgeHdfs;
import com.wellerix.nav.maintenance.purge.hiveandimpala.PurgeHiveOrImpalaSelectOperations;
import com.wellerix.nav.maintenance.purge.physical.PurgePhysicalOperations;
import com.wellerix.nav.maintenance.purge.pig.PurgePigOperations;
import com.wellerix.nav.maintenance.purge.sqoop.PurgeSqoopOperations;
import com.wellerix.nav.maintenance.purge.yarn.PurgeYarnOperations;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.utils.MaintenanceHistory;
import com.wellerix.nav.utils.NavUtils;
import com.google.common.annotations.VisibleForTesting;

import org.javatuples.Pair;
import org.joda.time.DateTime;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Maintenance job that runs the purge stages and logs element and relation
 * counts before and after the purge.
 */
@Component
public class PurgeJob extends MaintenanceJob {

  private static final Logger LOG = LoggerFactory.getLogger(PurgeJob.class);

  @Autowired
  private NavOptions options;

  @Autowired
  private ElementManagerFactory emf;

  @Autowired
  private RelationManagerFactory rmf;

  @Autowired
  private PurgeController purgeController;

  @Autowired
  private SequenceGenerator sequenceGenerator;

  @Autowired
  private MaintenanceHistoryDAO maintenanceHistoryDAO;

  @Autowired
  private PurgeDisabledManagedPropertyStageFactory managedPropertyStageFactory;

  /**
   * Logged before the stages run, with the initial element count then the initial relation count;
   * %n writes the platform line separator.
   */
  private static final String intialCountStringLiteral =
      "%n Before Purge %n Elements : %s%n Relations : %s";

  /**
   * Takes eight arguments in this order: final elements, final relations, elements deleted,
   * relations deleted and total deleted, then three percentages printed with two decimals, where
   * %% writes a literal percent sign.
   */
  private static final String resultsStringLiteral =
      "%n After Purge%n Elements : %s%n Relations : %s%n%n%n Elements deleted : %s%n Relations deleted : %s%n Total deleted : %s%n%n%n Pct Elements deleted : %.2f%%%n Pct Relations deleted : %.2f%%%n Pct Total deleted : %.2f%%";

  /**
   * No-argument constructor for Spring, which then fills the autowired fields.
   */
  public PurgeJob() {
  }

  /**
   * Sets the same fields Spring would inject, so a test can run the job with its own
   * collaborators.
   */
  @VisibleForTesting
  public PurgeJob(NavOptions options, ElementManagerFactory emf,
      RelationManagerFactory rmf, SequenceGenerator sequenceGenerator,
      MaintenanceHistoryDAO maintenanceHistoryDAO,
      PurgeDisabledManagedPropertyStageFactory managedPropertyStageFactory,
      PurgeController purgeController) {
    this.options = options;
    this.emf = emf;
    this.rmf = rmf;
    this.sequenceGenerator = sequenceGenerator;
    this.maintenanceHistoryDAO = maintenanceHistoryDAO;
    this.managedPropertyStageFactory = managedPropertyStageFactory;
    this.purgeController = purgeController;
  }

  @Override
  protected void executeInternal(JobExecutionContext context) throws Exception {
    LOG.info("Starting Purge at {}", DateTime.now());

    // This check sits outside the try block, so a rejected run throws without pausing or
    // restarting controller tasks and without opening any manager.
    int runningPurgeJobNum = purgeController.getRunningPurgeJobNum();
    if (runningPurgeJobNum >= 2) {
      LOG.info("There are purgeJob running, current PurgeJob will be missed.");
      throw new RuntimeException("Error: There are two  purgeJobs running");
    }

    ElementManager em = null;
    RelationManager rm = null;
    Exception purgeError = null;

    try {
      // Pauses the controller's tasks before any store work; the finally block below restarts them
      // whether the run is skipped, succeeds or fails.
      purgeController.stopTasksForStartPurgeNow();

      // Get handles to element and relation store
      em = emf.createElementManager();
      rm = rmf.createRelationManager();

      // Both managers begin before the skip decision, so a skipped run still opens and then closes
      // them.
      em.begin(true);
      rm.begin(true);

      JobDataMap jobDataMap = context.getJobDetail().getJobDataMap();
      // Both timestamps are read as millisecond instants and compared against the window below.
      long scheduledAtTime = jobDataMap.getLong("scheduledAtTime");
      long runningAtTime = jobDataMap.getLong("runningAtTime");
      PurgeConfig config = PurgeConfig.fromJobDataMap(jobDataMap);

      // Millis number of time after the scheduled time that is eligible for running
      // rather than bailing out
      boolean isPastMaxScheduleTime =
          scheduledAtTime + (config.getRunWithinMins() * 60L * 1000L) < runningAtTime;

      //Is run time cap minutes have been purposely set to 0, skip Purge run.
      if (config.getRuntimeCapMinutes() == 0){
        // The zero-cap check comes first, so even a late run logs this reason; nothing is purged
        // and no statistics are printed.
        LOG.info("Skipping Purge Job since runTimeCapMinutes has been set to 0.");
      }
      // Skip the run if it starts too long after its scheduled time
      else if (isPastMaxScheduleTime) {
        // Reached only with a nonzero cap. The window is runWithinMins in milliseconds: scheduled
        // at 1,000,000 with runWithinMins 5 gives a limit of 1,300,000, so a run at 1,300,000
        // proceeds and one at 1,300,001 is skipped, because the comparison is strict.
        LOG.info(
            "Skipping Purge Job since it is past the window within which it should have been scheduled.\n "
                + "Scheduled at instant {}\n window length (mins) {}\n Runnable at instant {}",
                scheduledAtTime, config.getRunWithinMins(), runningAtTime);
      } else {
        // An exception from any stage reaches the catch below, so the later stages and the
        // statistics are skipped.
        runPurgeStages(em, rm, config);
      }
    } catch (Exception ex) {
      LOG.error("Internal error while purging ", ex);
      // Recorded so the finally block knows an error is already being thrown and does not let a
      // restart failure replace it.
      purgeError = ex;

      // Rolls back both managers' work before the error is rethrown and the managers are closed.
      NavUtils.rollbackQuietly(em);
      NavUtils.rollbackQuietly(rm);

      throw ex;
    } finally {
      // Runs after skips, successful purges and failures alike. A restart failure is rethrown
      // once the managers are closed, unless a purge error is already being thrown.
      try {
        purgeController.startTasksForStartPurgeNow();
      } catch (RuntimeException startEx) {
        if (purgeError == null) {
          throw startEx;
        }
      } finally {
        // If we get here - finally guarantees we close the resources
        NavUtils.closeQuietly(em);
        NavUtils.closeQuietly(rm);
      }
    }

    // Reached by successful and skipped runs, never after an exception.
    LOG.info("Finished Purge at {}", DateTime.now());
  }

  private void runPurgeStages(ElementManager em, RelationManager rm,
      PurgeConfig config) {
    // The id of the currently running maintenance history entry goes to every stage, and one
    // metrics object collects results across all of them.
    long maintenanceId = maintenanceHistoryDAO.getRunningJob().getId();
    PurgeCumulativeMetrics purgeCumulativeMetrics = new PurgeCumulativeMetrics();

    // Counted before any stage runs, with the same query as the final count, so the difference is
    // what this run removed.
    Pair<Long, Long> initialCounts = new Pair<>(em.queryForCount("*:*"),
        rm.queryForCount("*:*"));

    // Properties-only mode runs just the one stage the factory builds, with no stage markers
    // recorded here. Otherwise the stages below run in order, each bracketed by markStageStart and
    // markStageEnd on the shared metrics.
    if (config.isPropertiesOnly()) {
      managedPropertyStageFactory.newInstance(em, rm, maintenanceHistoryDAO,
          maintenanceId, config, purgeCumulativeMetrics).purge();
    } else {
      purgeCumulativeMetrics.markStageStart(MaintenanceHistory.Stage.PHYSICAL_OPERATIONS);
      new PurgePhysicalOperations(em, rm, options, maintenanceHistoryDAO,
          maintenanceId, config, purgeCumulativeMetrics).purge();
      purgeCumulativeMetrics.markStageEnd(MaintenanceHistory.Stage.PHYSICAL_OPERATIONS);

      // The Hive and Impala select stage is the only optional one in the full run, gated by this
      // config flag.
      if (config.getDeleteSelectOperations()) {
        purgeCumulativeMetrics.markStageStart(MaintenanceHistory.Stage.DELETE_HIVE_AND_IMPALA_SELECT_OPERATIONS);
        new PurgeHiveOrImpalaSelectOperations(em, rm, options,
            maintenanceHistoryDAO, maintenanceId, purgeCumulativeMetrics,
            config).purge();
        purgeCumulativeMetrics.markStageEnd(MaintenanceHistory.Stage.DELETE_HIVE_AND_IMPALA_SELECT_OPERATIONS);
      }

      purgeCumulativeMetrics.markStageStart(MaintenanceHistory.Stage.YARN_OPERATIONS);
      new PurgeYarnOperations(em, rm, options, maintenanceHistoryDAO,
          maintenanceId, purgeCumulativeMetrics, config).purge();
      purgeCumulativeMetrics.markStageEnd(MaintenanceHistory.Stage.YARN_OPERATIONS);

      purgeCumulativeMetrics.markStageStart(MaintenanceHistory.Stage.SQOOP_OPERATIONS);
      new PurgeSqoopOperations(em, rm, options, maintenanceHistoryDAO,
          maintenanceId, purgeCumulativeMetrics, config).purge();
      purgeCumulativeMetrics.markStageEnd(MaintenanceHistory.Stage.SQOOP_OPERATIONS);

      purgeCumulativeMetrics.markStageStart(MaintenanceHistory.Stage.PIG_OPERATIONS);
      new PurgePigOperations(em, rm, options, maintenanceHistoryDAO,
          maintenanceId, purgeCumulativeMetrics, config).purge();
      purgeCumulativeMetrics.markStageEnd(MaintenanceHistory.Stage.PIG_OPERATIONS);

      purgeCumulativeMetrics.markStageStart(MaintenanceHistory.Stage.HDFS);
      // HDFS runs last and is the only stage given the sequence generator.
      new PurgeHdfs(em, rm, sequenceGenerator, options, maintenanceHistoryDAO,
          maintenanceId, config, purgeCumulativeMetrics).purge();
      purgeCumulativeMetrics.markStageEnd(MaintenanceHistory.Stage.HDFS);
    }

    // Called after whichever path ran and before the final counts are taken.
    purgeCumulativeMetrics.markEnd();
    Pair<Long, Long> finalCounts = new Pair<>(em.queryForCount("*:*"),
        rm.queryForCount("*:*"));

    printStats(config, purgeCumulativeMetrics, initialCounts, finalCounts);
  }

  private void printStats(PurgeConfig config,
      PurgeCumulativeMetrics purgeCumulativeMetrics,
      Pair<Long, Long> initialCounts, Pair<Long, Long> finalCounts) {
    // Value0 is the element count and value1 the relation count, matching how both pairs are
    // built.
    long initialEntities = initialCounts.getValue0();
    long initialRelations = initialCounts.getValue1();
    long finalEntities = finalCounts.getValue0();
    long finalRelations = finalCounts.getValue1();

    LOG.info(config.toString());
    LOG.info(purgeCumulativeMetrics.toString());

    LOG.info(String.format(intialCountStringLiteral, initialEntities,
        initialRelations));

    // Deleted counts are plain differences, so a store that grew during the run yields a negative
    // number.
    long entitiesDeleted = initialEntities - finalEntities;
    long relationsDeleted = initialRelations - finalRelations;
    // Example: 200 elements down to 150 and 100 relations down to 80 give 50 and 20 deleted, 25%
    // and 20%, and 70 of 300 overall, about 23.33%.
    double totalDeleted = entitiesDeleted + relationsDeleted;
    double total = initialEntities + initialRelations;

    // Each percentage is zero when its base count is zero, which avoids dividing by zero.
    double pctEntsDeleted = (initialEntities == 0) ? 0
        : (((1.0 * entitiesDeleted) / initialEntities) * 100);
    double pctRelsDeleted = (initialRelations == 0) ? 0
        : (((1.0 * relationsDeleted) / initialRelations) * 100);
    double pctTotalDeleted =
        (total == 0) ? 0 : (((1.0 * totalDeleted) / total) * 100);

    LOG.info(String.format(resultsStringLiteral, finalEntities, finalRelations,
        entitiesDeleted, relationsDeleted, totalDeleted, pctEntsDeleted,
        pctRelsDeleted, pctTotalDeleted));
  }

  @Override
  protected MaintenanceHistory.Type getType() {
    return MaintenanceHistory.Type.PURGE;
  }
}
