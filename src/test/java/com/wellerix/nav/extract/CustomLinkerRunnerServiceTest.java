/*
 * Runs CustomLinkerRunnerService against the stores that BaseIntegrationTest provides. A test
 * persists entities and unlinked, user-specified relations, then commits both managers. It then
 * asks getTasks for the work, runs the single task, commits again and reads the relations back.
 */
package com.wellerix.nav.extract;

import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.core.model.relations.DataFlowRelation;
import com.wellerix.nav.hdfs.model.FSEntity;
import com.wellerix.nav.integration.BaseIntegrationTest;
import com.wellerix.nav.persistence.relational.DataSourceConfiguration;
import com.wellerix.nav.utils.MD5IdGenerator;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * The custom linker task links a user-specified SDK relation once every unlinked endpoint id
 * names a stored entity, and leaves it unlinked while one is missing.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ActiveProfiles({"prod"})
@ContextHierarchy({
    @ContextConfiguration(classes = DataSourceConfiguration.class),
    @ContextConfiguration(value = { "classpath:spring-test-embedded-solr.xml"})
  })
public class CustomLinkerRunnerServiceTest extends BaseIntegrationTest {

  // Builds an unlinked, user-specified data-flow relation from one linked SDK end point (ep1) to
  // targets named only by identity strings; both ends have type FILE.
  private Relation sdkRelation(long ep1, String... unlinkedTargets) {
    return DataFlowRelation.builder().id(sequenceGenerator.getNextRelationId())
        .ep1Ids(Collections.singleton(ep1)).ep1SourceType(SourceType.SDK)
        .ep1Type(EntityType.FILE).unlinkedEp2Ids(ImmutableList.copyOf(unlinkedTargets))
        .ep2Type(EntityType.FILE).isUnlinked(true).isUserSpecified(true)
        .extractorRunId(genericExtractorRunId).build();
  }

  @Test
  public void testLinksOnlyRelationsWhoseTargetsAllExist() {
    // Identities are MD5 hashes of paths. So present equals the identity of the entity stored
    // below with the same path, while missing matches no stored entity.
    String present = MD5IdGenerator.generateIdentity("/user/alice/in");
    String missing = MD5IdGenerator.generateIdentity("/user/alice/none");
    FSEntity out = new FSEntity("/user/alice/out", EntityType.FILE, sources.get(SourceType.HDFS),
        MD5IdGenerator.generateIdentity("/user/alice/out"), sequenceGenerator.getNextElementId());
    FSEntity in = new FSEntity("/user/alice/in", EntityType.FILE, sources.get(SourceType.HDFS),
        present, sequenceGenerator.getNextElementId());
    em.persist(ImmutableList.of(out, in), false);
    Relation complete = sdkRelation(out.getId(), present);
    // broken shares the existing target but adds one that no entity has.
    Relation broken = sdkRelation(out.getId(), present, missing);
    rm.persist(ImmutableList.of(complete, broken), false);
    // Both managers commit before the service is created, so the task works on stored data.
    em.commit(true);
    rm.commit(true);

    CustomLinkerRunnerService service = new CustomLinkerRunnerService(emf, rmf, navOptions);
    // With an empty list of running tasks, exactly one linking task is returned.
    List<Runnable> tasks = service.getTasks(emf, rmf, Collections.<Runnable>emptyList());
    Assert.assertEquals(1, tasks.size());
    tasks.get(0).run();
    // The task's relation changes are committed before they are read back.
    rm.commit(true);

    Relation linked = rm.findByLongId(complete.getId()).get();
    Assert.assertFalse(linked.isUnlinked());
    // The target now holds the stored entity's long id in place of the identity string.
    Assert.assertEquals(ImmutableList.of(in.getId()),
        ImmutableList.copyOf(linked.getEndPointIds(Relation.RelationshipRole.TARGET)));
    // broken stays unlinked because one of its targets is missing, even though the other one
    // exists.
    Assert.assertTrue(rm.findByLongId(broken.getId()).get().isUnlinked());
  }

  @Test
  public void testSchedulesAgainWhenTaskWasDropped() {
    CustomLinkerRunnerService service = new CustomLinkerRunnerService(emf, rmf, navOptions);
    // A second call with an empty running list again returns one task, so a task that never ran is
    // scheduled again.
    Assert.assertEquals(1, service.getTasks(emf, rmf, Collections.<Runnable>emptyList()).size());
    // The scheduler had no free job slot for that task, so it never ran and is not running now.
    Assert.assertEquals(1, service.getTasks(emf, rmf, Collections.<Runnable>emptyList()).size());
  }
}
