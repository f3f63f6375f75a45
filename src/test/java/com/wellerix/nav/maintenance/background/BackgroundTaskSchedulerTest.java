/*
 * Runs BackgroundTaskScheduler and its relation cleaners inside a Spring context built from the
 * relational data source, the embedded Solr stores and TaskConfiguration. The Solr tests clear
 * their stores, write data through managers from the injected factories, commit, run a cleaner,
 * then check counts and stored task state. NavOptions is injected and stubbed with Mockito, so the
 * bean the parent contexts provide is a mock shared by all the beans here. tearDown stops the
 * scheduler after each test so that no pass keeps running into the next one.
 */
package com.wellerix.nav.maintenance.background;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.core.model.relations.DataFlowRelation;
import com.wellerix.nav.core.model.relations.ParentChildRelation;
import com.wellerix.nav.extract.ExtractorStateStore;
import com.wellerix.nav.hdfs.model.FSEntity;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.maintenance.background.relations.cleaner.DuplicateSparkRelationsCleaner;
import com.wellerix.nav.maintenance.background.relations.cleaner.HdfsPCRelationCleaner;
import com.wellerix.nav.maintenance.background.relations.cleaner.OrphanedRelationsTaskFactory;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.persistence.relational.DataSourceConfiguration;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.server.ScheduledJobsTracker;
import com.wellerix.nav.utils.NavCompositeConfiguration;
import com.google.common.collect.ImmutableList;
import com.google.common.io.Files;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * The scheduler's first pass runs the orphaned-relation cleaners on the embedded stores and keeps
 * their state in the extractor state store.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ActiveProfiles("prod")
@ContextHierarchy({
    // Contexts run parent to child, so TaskConfiguration's beans can use the data source and the
    // Solr factories declared above them.
    @ContextConfiguration(classes = DataSourceConfiguration.class),
    @ContextConfiguration(locations = "classpath:spring-test-embedded-solr.xml"),
    @ContextConfiguration(classes = BackgroundTaskSchedulerTest.TaskConfiguration.class)
})
public class BackgroundTaskSchedulerTest {

  // Adds the cleaner factory and the scheduler, plus an ExtractorStateStore that is built only
  // after the options mock has been stubbed.
  @Configuration
  @Import({OrphanedRelationsTaskFactory.class, BackgroundTaskScheduler.class})
  static class TaskConfiguration {
    @Bean
    public ExtractorStateStore extractorStateStore(NavOptions options) throws Exception {
      // Each time the context is built, the store gets a new, empty data directory.
      when(options.getDataDir()).thenReturn(Files.createTempDir().getAbsolutePath());
      // One hour between passes, far longer than the 30 seconds the first test waits.
      when(options.getBackgroundInterval()).thenReturn(1L);
      when(options.getBackgroundIntervalUnits()).thenReturn(TimeUnit.HOURS);
      // Far above the few relations any test here writes.
      when(options.getCleanersQueryRangeSize()).thenReturn(100000);
      return new ExtractorStateStore(options);
    }
  }

  @Inject private ElementManagerFactory emf;
  @Inject private RelationManagerFactory rmf;
  @Inject private SequenceGenerator sequenceGenerator;
  @Inject private BackgroundTaskScheduler scheduler;
  @Inject private ExtractorStateStore store;
  // The mock that TaskConfiguration stubbed; the tests add further stubs to it.
  @Inject private NavOptions options;

  @After
  public void tearDown() {
    scheduler.stopScheduler();
  }

  @Test
  public void cleanerDropsMissingChildrenOfHdfsRelations() throws Exception {
    ElementManager em = emf.createElementManager();
    RelationManager rm = rmf.createRelationManager();
    em.begin(true);
    rm.begin(true);
    // Both stores are emptied inside the open transactions, so the counts below see only this
    // test's data.
    em.deleteByQuery("*:*");
    rm.deleteByQuery("*:*");
    long parent = dir("/p", em);
    long child = dir("/p/c", em);
    // An element id is drawn but no element is persisted under it, so the relations below point at
    // a child that does not exist.
    long missing = sequenceGenerator.getNextElementId();
    // orphan points only at the missing child; partial points at the existing child and at the
    // missing one.
    long orphan = relation(parent, ImmutableList.of(missing), rm);
    long partial = relation(parent, ImmutableList.of(child, missing), rm);
    em.commit(true);
    rm.commit(true);

    // The cleaner runs on the scheduler's threads, so its outcome is read from the stored state
    // below.
    scheduler.onSolrUpgradeCompletion();
    BackgroundTaskState state = null;
    // Polls every 100 ms, up to 300 times (about 30 seconds), until the cleaner's stored state
    // reports SUCCEEDED. If no state was ever stored, state is still null after the loop and the
    // next assertion fails with a NullPointerException.
    for (int i = 0; i < 300 && (state == null
        || state.getStatus() != BackgroundTaskState.Status.SUCCEEDED); i++) {
      Thread.sleep(100);
      state = store.load(BackgroundTaskState.class,
          HdfsPCRelationCleaner.ORPHANED_HDFS_PC_RELATIONS_CLEANER_TASK);
    }

    assertEquals(BackgroundTaskState.Status.SUCCEEDED, state.getStatus());
    // orphan is deleted because it is left with no children, and partial is updated: one of each.
    assertEquals(1, state.getNumDeleted());
    assertEquals(1, state.getNumUpdated());
    assertEquals(0, rm.queryForCount("id:" + orphan));
    Relation kept = rm.findByLongId(partial).get();
    // partial keeps only the child that exists.
    assertEquals(ImmutableList.of(child),
        ImmutableList.copyOf(kept.getEndPointIds(Relation.RelationshipRole.CHILD)));
    em.close();
    rm.close();
  }

  @Test
  public void taskRefusedDuringMaintenanceRunsOnTheNextPass() {
    BackgroundTask task = mock(BackgroundTask.class);
    when(task.getTaskKey()).thenReturn("REFUSED_ONCE");
    // Each call returns a new default state for the mocked task.
    when(task.loadState()).thenReturn(new BackgroundTaskState());
    BackgroundTaskFactory factory = mock(BackgroundTaskFactory.class);
    when(factory.newTasks()).thenReturn(ImmutableList.of(task));
    // A scheduler with only the mocked factory, sharing the injected options.
    BackgroundTaskScheduler inline =
        new BackgroundTaskScheduler(ImmutableList.of(factory), options) {
          @Override
          public ScheduledExecutorService createExecutor() {
            // Each start runs one pass on the calling thread.
            return new ScheduledThreadPoolExecutor(1) {
              @Override
              public ScheduledFuture<?> scheduleAtFixedRate(Runnable pass, long delay,
                  long period, TimeUnit unit) {
                pass.run();
                return null;
              }
            };
          }
        };

    // The first start happens while maintenance is marked as scheduled, and the second after it is
    // unscheduled. The tracker is static, so unscheduling here also keeps the mark from reaching
    // later tests.
    ScheduledJobsTracker.scheduleMaintenance();
    inline.startScheduler();
    ScheduledJobsTracker.unscheduleMaintenance();
    inline.startScheduler();

    // Verified exactly once: the task ran on one of the two passes, not on both.
    verify(task).run();
  }

  @Test
  public void duplicateSparkCleanerDeletesOnlyTheDuplicates() {
    RelationManager rm = rmf.createRelationManager();
    rm.begin(true);
    // Only the relation store is cleared, because this test writes no elements.
    rm.deleteByQuery("*:*");
    // One output of exec1 is pushed twice; the two linked flows of exec2 differ but hash alike.
    long exec1 = sequenceGenerator.getNextElementId();
    long exec2 = sequenceGenerator.getNextElementId();
    long a1 = flow(rm, exec1,
        DataFlowRelation.builder().unlinkedTargetId("/out/a").isUnlinked(true));
    long a2 = flow(rm, exec1,
        DataFlowRelation.builder().unlinkedTargetId("/out/a").isUnlinked(true));
    long b = flow(rm, exec1,
        DataFlowRelation.builder().unlinkedTargetId("/out/b").isUnlinked(true));
    long c = flow(rm, exec2,
        DataFlowRelation.builder().targetIds(ImmutableList.of(1000L, 2000L)));
    long d = flow(rm, exec2,
        DataFlowRelation.builder().targetIds(ImmutableList.of(1001L, 1969L)));
    rm.commit(true);
    // The cleaner reads getConfiguration, so an empty configuration replaces Mockito's null.
    when(options.getConfiguration()).thenReturn(new NavCompositeConfiguration());

    // Runs on the test thread, not through the scheduler, so the counts can be checked as soon as
    // run returns.
    new DuplicateSparkRelationsCleaner(rmf, store, options).run();

    // One of the identical pair a1 and a2 is left; the test does not check which one.
    assertEquals(1, rm.queryForCount("id:(" + a1 + " OR " + a2 + ")"));
    // b, c and d all survive.
    assertEquals(3, rm.queryForCount("id:(" + b + " OR " + c + " OR " + d + ")"));
    rm.close();
  }

  // Completes the given builder into a data flow from the Spark execution exec to an HDFS file,
  // with a new relation id. It stays uncommitted until the caller commits.
  private long flow(RelationManager rm, long exec, DataFlowRelation.Builder<?> builder) {
    long id = sequenceGenerator.getNextRelationId();
    rm.persist(builder.id(id).sourceId(exec).sourceType(EntityType.OPERATION_EXECUTION)
        .sourceSourceType(SourceType.SPARK).targetType(EntityType.FILE)
        .targetSourceType(SourceType.HDFS).extractorRunId("x##0").build(), false);
    return id;
  }

  // Persists a directory entity built from path with a new element id and returns that id. It
  // stays uncommitted until the caller commits.
  private long dir(String path, ElementManager em) {
    FSEntity dir = new FSEntity(path, EntityType.DIRECTORY, null, path,
        sequenceGenerator.getNextElementId());
    em.persist(dir, false);
    return dir.getId();
  }

  // Persists an HDFS parent-child relation from the parent directory to the given child ids, under
  // a new relation id, and returns that id.
  private long relation(long parent, ImmutableList<Long> children, RelationManager rm) {
    long id = sequenceGenerator.getNextRelationId();
    rm.persist(ParentChildRelation.builder().id(id).parentId(parent)
        .parentType(EntityType.DIRECTORY).childrenIds(children).childType(EntityType.DIRECTORY)
        .sourceType(SourceType.HDFS).extractorRunId("x##0").build(), false);
    return id;
  }
}
