/*
 * Drives purges end to end through Spring, with the mem database and embedded Solr. setUp turns
 * purging on in the NavOptions mock, resets the navScheduler and extractorManager mocks, empties
 * the history table and both stores, and opens the managers the tests write with. Tests persist
 * data through hdfsDir and yarnOperation, commit, start a run with runJobNow or a weekly schedule,
 * and wait in awaitEnd for the run to finish. They then check what is left in Solr and which mock
 * calls were made. The mocks are singleton beans shared by every test in the context, so setUp
 * resets them each time.
 */
package com.wellerix.nav.maintenance.purge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.reset;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.nav.MaintenanceAwareAutowiringJobFactory;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.core.model.relations.DataFlowRelation;
import com.wellerix.nav.core.model.relations.InstanceOfRelation;
import com.wellerix.nav.extract.ExtractorManager;
import com.wellerix.nav.hdfs.model.FSEntity;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.maintenance.MaintenanceHistoryDAO;
import com.wellerix.nav.maintenance.purge.autopurge.PurgeJobDetails;
import com.wellerix.nav.maintenance.purge.autopurge.PurgeSchedule;
import com.wellerix.nav.maintenance.purge.autopurge.PurgeScheduler;
import com.wellerix.nav.maintenance.purge.autopurge.PurgeSchedulerDAO;
import com.wellerix.nav.maintenance.purge.common.PurgeConfig;
import com.wellerix.nav.maintenance.purge.custom.PurgeDisabledManagedPropertyStageFactory;
import com.wellerix.nav.mapreduce.model.Job;
import com.wellerix.nav.mapreduce.model.JobExecution;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.persistence.relational.DataSourceConfiguration;
import com.wellerix.nav.scheduler.NavScheduler;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.sqoop.model.SqoopOperationExecution;
import com.wellerix.nav.sqoop.model.SqoopTableImportOperation;
import com.wellerix.nav.utils.MaintenanceHistory;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.primitives.Longs;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.sql.DataSource;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * Runs the purge as the server does: PurgeScheduler puts a PurgeJob on Quartz, which stops the
 * schedulers through PurgeController, runs the stages against the embedded Solr stores and
 * records the run in NAV_MAINTENANCE_HISTORY of the "mem" database.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ActiveProfiles("prod")
@ContextHierarchy({
    // Contexts run parent to child, so the purge beans below can use the data source and the Solr
    // factories.
    @ContextConfiguration(classes = DataSourceConfiguration.class),
    @ContextConfiguration(locations = "classpath:spring-test-embedded-solr.xml"),
    @ContextConfiguration(classes = PurgeJobTest.PurgeConfiguration.class)
})
public class PurgeJobTest {

  // Real purge beans plus a Quartz SchedulerFactoryBean. ExtractorManager and NavScheduler are
  // mocks so that the tests can verify, and in one test block, the calls a purge makes around its
  // stages.
  @Configuration
  @Import({MaintenanceHistoryDAO.class, PurgeSchedulerDAO.class, PurgeScheduler.class,
      PurgeController.class, PurgeDisabledManagedPropertyStageFactory.class})
  static class PurgeConfiguration {
    @Bean
    public SchedulerFactoryBean scheduler(ApplicationContext context) {
      // The job factory is given the application context, so the jobs Quartz creates can be filled
      // with beans from it.
      MaintenanceAwareAutowiringJobFactory jobFactory = new MaintenanceAwareAutowiringJobFactory();
      jobFactory.setApplicationContext(context);
      SchedulerFactoryBean scheduler = new SchedulerFactoryBean();
      scheduler.setJobFactory(jobFactory);
      return scheduler;
    }

    @Bean
    public ExtractorManager extractorManager() {
      return mock(ExtractorManager.class);
    }

    @Bean
    public NavScheduler navScheduler() {
      return mock(NavScheduler.class);
    }
  }

  @Inject private ElementManagerFactory emf;
  @Inject private RelationManagerFactory rmf;
  @Inject private SequenceGenerator sequenceGenerator;
  @Inject private NavOptions options;
  @Inject private DataSource dataSource;
  @Inject private PurgeScheduler purgeScheduler;
  @Inject private MaintenanceHistoryDAO historyDAO;
  @Inject private NavScheduler navScheduler;
  @Inject private ExtractorManager extractorManager;

  private ElementManager em;
  private RelationManager rm;

  @Before
  public void setUp() {
    when(options.isPurgeEnabled()).thenReturn(true);
    reset(navScheduler, extractorManager);
    // Clears rows from earlier tests, so awaitEnd and the history count see only this test's runs.
    new JdbcTemplate(dataSource).update("DELETE FROM NAV_MAINTENANCE_HISTORY");
    em = emf.createElementManager();
    rm = rmf.createRelationManager();
    em.begin(true);
    rm.begin(true);
    em.deleteByQuery("*:*");
    rm.deleteByQuery("*:*");
    // The deletes are committed before any purge runs, so the purge reads empty stores.
    em.commit(true);
    rm.commit(true);
  }

  @After
  public void tearDown() {
    em.close();
    rm.close();
  }

  @Test
  public void purgeRemovesOnlyWhatIsOlderThanItsLimits() throws Exception {
    Instant now = Instant.now();
    // Ages to compare with the limits below: /old was deleted 3 days ago, /recent 1 hour ago, and
    // /live is not deleted. oldOp started 90 days ago and recentOp 1 day ago.
    long oldDir = hdfsDir("/old", true, now.minus(Duration.standardDays(3)));
    long recentDir = hdfsDir("/recent", true, now.minus(Duration.standardHours(1)));
    long liveDir = hdfsDir("/live", false, null);
    long[] oldOp = yarnOperation("old", now.minus(Duration.standardDays(90)));
    long[] recentOp = yarnOperation("recent", now.minus(Duration.standardDays(1)));
    em.commit(true);
    rm.commit(true);

    // deleted more than a day ago, queries older than 60 days; every stage runs
    purgeScheduler.runJobNow(new PurgeConfig(true, 60, 24 * 60L, 60L));
    // Blocks until the run has finished or about 60 seconds have passed.
    MaintenanceHistory history = awaitEnd();

    // The history message is the assertion text, so a failed run shows its reason.
    assertEquals(history.getMessage(), MaintenanceHistory.Status.SUCCESS, history.getStatus());
    assertFalse(exists(oldDir));
    assertTrue(exists(recentDir));
    assertTrue(exists(liveDir));
    // The old operation, its execution and the link between them are all gone; the link is counted
    // in the relation store.
    assertFalse(exists(oldOp[0]));
    assertFalse(exists(oldOp[1]));
    assertEquals(0, rm.queryForCount("id:" + oldOp[2]));
    assertTrue(exists(recentOp[0]));
    assertTrue(exists(recentOp[1]));
    assertEquals(1, rm.queryForCount("id:" + recentOp[2]));
    // Each call is verified exactly once: extractors are disabled and the scheduler stopped, then
    // both are restored.
    verify(extractorManager).disableAllExtractors();
    verify(navScheduler).stopScheduler();
    verify(navScheduler).startScheduler();
    verify(extractorManager).enableAllExtractors();
  }

  @Test
  public void secondPurgeBesideARunningOneIsRefused() throws Exception {
    // stopping signals that the first job has reached stopScheduler, and release keeps it waiting
    // there until the second request has been made.
    final CountDownLatch stopping = new CountDownLatch(1);
    final CountDownLatch release = new CountDownLatch(1);
    // Blocks the job inside stopScheduler for up to 30 seconds, or until release is counted down.
    doAnswer(new Answer<Void>() {
      @Override
      public Void answer(InvocationOnMock invocation) throws Exception {
        stopping.countDown();
        release.await(30, TimeUnit.SECONDS);
        return null;
      }
    }).when(navScheduler).stopScheduler();

    purgeScheduler.runJobNow(new PurgeConfig(false, 60, 24 * 60L, 60L));
    assertTrue(stopping.await(30, TimeUnit.SECONDS));
    assertTrue(purgeScheduler.isAnyPurgeJobRunning());
    // The running job's history row has no end time yet.
    assertNull(historyDAO.getRunningJob().getEndTime());
    purgeScheduler.runJobNow(new PurgeConfig(false, 60, 24 * 60L, 60L));
    // Gives the second request two seconds to start a run, if it were going to, before the first
    // run is released.
    Thread.sleep(2000);
    release.countDown();

    assertEquals(MaintenanceHistory.Status.SUCCESS, awaitEnd().getStatus());
    // Only one history row exists, so the second request recorded no run.
    assertEquals(1, historyDAO.getAllPurgeHistory(0, 10).size());
    // The second request never reached stopScheduler.
    verify(navScheduler, times(1)).stopScheduler();
  }

  @Test
  public void weeklySchedulePutOnQuartzFiresAndIsStored() throws Exception {
    purgeScheduler.scheduleJob();
    // The schedule fires 3 seconds from now, in UTC.
    DateTime at = DateTime.now(DateTimeZone.UTC).plusSeconds(3);
    PurgeSchedule schedule = new PurgeSchedule();
    // Joda numbers the days Monday 1 to Sunday 7, and % 7 + 1 shifts this to Sunday 1 to Saturday
    // 7, as Quartz counts them: Sunday 7 becomes 1 and Monday 1 becomes 2.
    schedule.setDayOfWeek(at.getDayOfWeek() % 7 + 1);
    schedule.setHours(at.getHourOfDay());
    schedule.setMinutes(at.getMinuteOfHour());
    schedule.setSeconds(at.getSecondOfMinute());
    assertTrue(purgeScheduler.scheduleJob(
        new PurgeJobDetails(new PurgeConfig(false, 60, 24 * 60L, 60L, 180), schedule)));

    // Waits for the run that Quartz fires, which is the only run in this test.
    assertEquals(MaintenanceHistory.Status.SUCCESS, awaitEnd().getStatus());
    // The stored schedule reads back with the same cron string that was put on Quartz.
    assertEquals(schedule.getChronScheduleString(),
        purgeScheduler.getPurgeSchedule().getPurgeSchedule().getChronScheduleString());
  }

  @Test
  public void keptOperationLosesEveryOldExecution() throws Exception {
    // one recent execution and more old ones than the commit batch size (10)
    Instant[] started = new Instant[12];
    // Every start is set to 90 days ago, and then index 0 is made recent.
    Arrays.fill(started, Instant.now().minus(Duration.standardDays(90)));
    started[0] = Instant.now().minus(Duration.standardDays(1));
    // op holds 14 ids: the operation at 0, the executions at 1 to 12, and the link at 13.
    long[] op = yarnOperation("kept", started);
    em.commit(true);
    rm.commit(true);

    purgeScheduler.runJobNow(new PurgeConfig(true, 60, 24 * 60L, 60L));
    assertEquals(MaintenanceHistory.Status.SUCCESS, awaitEnd().getStatus());

    assertTrue(exists(op[0]));
    // The link survives with only the recent execution, op[1], as its ENDPOINT2, so all 11 old
    // executions were dropped across more than one batch.
    assertEquals(ImmutableList.of(op[1]), ImmutableList.copyOf(rm.findByLongId(op[13]).get()
        .getEndPointIds(Relation.RelationshipRole.ENDPOINT2)));
  }

  @Test
  public void oldSqoopExecutionsIntoOneLiveDirectoryAreKept() throws Exception {
    long dir = hdfsDir("/imported", false, null);
    SqoopTableImportOperation op =
        new SqoopTableImportOperation("sqoop-op", sequenceGenerator.getNextElementId(), null, "t");
    List<Entity> entities = Lists.<Entity>newArrayList(op);
    List<Long> execIds = Lists.newArrayList();
    // Two executions, both started 90 days ago, each with a data flow into the same directory,
    // which is not deleted.
    for (int i = 0; i < 2; i++) {
      SqoopOperationExecution exec = new SqoopOperationExecution("sqoop-exec" + i,
          sequenceGenerator.getNextElementId(), null,
          Instant.now().minus(Duration.standardDays(90)), "alice");
      entities.add(exec);
      execIds.add(exec.getId());
      rm.persist(DataFlowRelation.builder().id(sequenceGenerator.getNextRelationId())
          .sourceId(exec.getId()).sourceType(EntityType.OPERATION_EXECUTION)
          .sourceSourceType(SourceType.SQOOP).targetId(dir).targetType(EntityType.DIRECTORY)
          .targetSourceType(SourceType.HDFS).extractorRunId("x##0").build(), false);
    }
    em.persist(entities, false);
    // One instance-of link ties the operation to both executions.
    rm.persist(InstanceOfRelation.builder().id(sequenceGenerator.getNextRelationId())
        .templateId(op.getId()).templateType(op.getType()).instanceIds(execIds)
        .instanceType(EntityType.OPERATION_EXECUTION).sourceType(SourceType.SQOOP)
        .extractorRunId("x##0").build(), false);
    em.commit(true);
    rm.commit(true);

    purgeScheduler.runJobNow(new PurgeConfig(true, 60, 24 * 60L, 60L));
    assertEquals(MaintenanceHistory.Status.SUCCESS, awaitEnd().getStatus());

    // Both are kept, although the same 90-day age removed oldOp's execution in the first test.
    assertTrue(exists(execIds.get(0)));
    assertTrue(exists(execIds.get(1)));
  }

  // Polls every 100 ms, up to 600 times (about 60 seconds). It returns the first row only when
  // that row has left IN_PROGRESS and no purge job is running; both must hold. After that it fails
  // with an AssertionError.
  private MaintenanceHistory awaitEnd() throws InterruptedException {
    for (int i = 0; i < 600; i++) {
      Collection<MaintenanceHistory> runs = historyDAO.getAllPurgeHistory(0, 10);
      if (!runs.isEmpty() && runs.iterator().next().getStatus()
          != MaintenanceHistory.Status.IN_PROGRESS && !purgeScheduler.isAnyPurgeJobRunning()) {
        return runs.iterator().next();
      }
      Thread.sleep(100);
    }
    throw new AssertionError("purge did not finish");
  }

  // True only when exactly one element with this id is in the element store.
  private boolean exists(long id) {
    return em.queryForCount("id:" + id) == 1;
  }

  // Persists a directory under / with the given deleted flag; a null deleteTime is stored as 0. It
  // stays uncommitted until the caller commits.
  private long hdfsDir(String path, boolean deleted, Instant deleteTime) {
    FSEntity dir = new FSEntity(path, EntityType.DIRECTORY, null, path,
        sequenceGenerator.getNextElementId());
    dir.setParentPath("/");
    dir.setDeleted(deleted);
    dir.setDeleteTime(deleteTime == null ? 0L : deleteTime.getMillis());
    em.persist(dir, false);
    return dir.getId();
  }

  /**
   * A YARN operation, its executions started at the given times and the link between them: the
   * ids of the operation, of the executions and of the link.
   */
  private long[] yarnOperation(String name, Instant... started) {
    Job op = new Job();
    op.setIdentity("op-" + name);
    op.setId(sequenceGenerator.getNextElementId());
    op.setSourceType(SourceType.YARN);
    List<Entity> entities = Lists.<Entity>newArrayList(op);
    // Two extra slots, so one start time gives [operation, execution, link].
    long[] ids = new long[started.length + 2];
    ids[0] = op.getId();
    for (int i = 0; i < started.length; i++) {
      JobExecution exec = new JobExecution();
      exec.setIdentity("exec-" + name + i);
      exec.setId(sequenceGenerator.getNextElementId());
      exec.setSourceType(SourceType.YARN);
      exec.setStarted(started[i]);
      entities.add(exec);
      ids[i + 1] = exec.getId();
    }
    em.persist(entities, false);
    ids[started.length + 1] = sequenceGenerator.getNextRelationId();
    // subList(1, started.length + 1) takes only the execution ids, leaving out the operation and
    // the link.
    rm.persist(InstanceOfRelation.builder().id(ids[started.length + 1]).templateId(op.getId())
        .templateType(op.getType()).instanceIds(Longs.asList(ids).subList(1, started.length + 1))
        .instanceType(EntityType.OPERATION_EXECUTION)
        .sourceType(SourceType.YARN).extractorRunId("x##0").build(), false);
    return ids;
  }
}
