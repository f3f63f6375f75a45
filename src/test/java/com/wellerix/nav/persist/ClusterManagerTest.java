/*
 * Tests how ClusterManager finds or creates cluster instances, cluster templates and the
 * instance-of relation between them, for transient clusters from CDX and for permanent clusters
 * from the API model. Setup wires the manager to mocked element and relation managers and to fixed
 * sequence ids. It swaps in a mock Transaction, so each test can count the entities and relations
 * that get added. Lookups through ElementManager.findById return absent unless a test stubs a
 * specific identity. A template or instance a test stubs in this way is treated as already stored
 * and should not be added again.
 */
package com.wellerix.nav.persist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.mockito.Matchers.any;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.cdx.extractor.model.Cluster;
import com.wellerix.cdx.extractor.model.ClusterStatus;
import com.wellerix.nav.core.model.ClusterInstance;
import com.wellerix.nav.core.model.ClusterTemplate;
import com.wellerix.nav.core.model.DeploymentType;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.core.model.relations.InstanceOfRelation;
import com.wellerix.nav.extract.ClusterIdGenerator;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.google.common.base.Optional;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;

import org.joda.time.Instant;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.runners.MockitoJUnitRunner;
import org.mockito.stubbing.Answer;

@RunWith(MockitoJUnitRunner.class)
public class ClusterManagerTest {
  @Mock private ElementManagerFactory emf;
  @Mock private RelationManagerFactory rmf;
  @Mock private ElementManager em;
  @Mock private RelationManager rm;
  @Mock private SequenceGenerator sequenceGenerator;
  @Mock private Transaction transaction;

  /**
   * Spy, so createTransaction can be replaced while all other logic stays real.
   */
  private ClusterManager underTest;
  /**
   * Spy over the real generator: template identities come from the real code, and single lookups
   * can be stubbed.
   */
  private ClusterIdGenerator clusterIdGenerator;

  @Before
  public void setup() {
    // Both factories hand back the shared mocks, so stubs on em and rm reach whatever the manager
    // creates.
    doReturn(em).when(emf).createElementManager();
    doReturn(rm).when(rmf).createRelationManager();
    clusterIdGenerator = spy(new ClusterIdGenerator(emf));
    // The null-UUID lookup reports nothing by default, so permanent clusters don't reuse an older
    // record unless a test enables the real method.
    doReturn(Optional.absent()).when(clusterIdGenerator).getNullUuidClusterIdentityWithClusterName(anyString());
    // Default for all lookups: nothing is stored. A later stub for a specific identity takes
    // precedence for that argument.
    doReturn(Optional.absent()).when(em).findById(anyString());
    // Fixed ids make relation and element ids predictable: every relation gets 1 and every element
    // gets 2.
    doReturn(1L).when(sequenceGenerator).getNextRelationId();
    doReturn(2L).when(sequenceGenerator).getNextElementId();
    // doReturn(...).when(spy) stubs the method without running the real createTransaction during
    // setup.
    this.underTest = spy(new ClusterManager(emf, rmf, sequenceGenerator, clusterIdGenerator));
    doReturn(this.transaction).when(this.underTest).createTransaction();
  }

  /**
   * 1) save a cluster instance and a cluster template
   * 2) save relation between instance and template
   */
  @Test
  public void testAddClusterWithNewClusterInstanceAndTemplate() {
    doReturn(Optional.absent()).when(em).findById(anyString());

    Cluster cluster = new Cluster();
    cluster.setCdxId("newId");
    cluster.setName("newClusterName");
    cluster.setAltusClusterName("newAltus");

    // Neither the instance "newId" nor its template can be found, so both must be created and
    // linked. The env name is left unset here.
    ClusterInstance instance = this.underTest.addClusterInternal(
        cluster.getCdxId(), cluster.getAltusClusterName(), cluster.getAltusClusterName(),
        cluster.getEnvName(), ClusterStatus.RUNNING, DeploymentType.ALTUS, 1L, "1##1",
        "clusterUuid", cluster);

    // The instance identity is the CDX id as given. Name and original name both come from the
    // Altus cluster name.
    assertEquals(instance.getIdentity(), "newId");
    assertEquals(instance.getName(), cluster.getAltusClusterName());
    assertEquals(instance.getOriginalName(), cluster.getAltusClusterName());
    assertEquals("clusterUuid", instance.getClusterUuid());
    // Two entity adds (instance and template) and one relation add, all with the flag false.
    verify(transaction, times(2)).add(any(Entity.class), eq(false)); // cluster instance and template
    verify(transaction, times(1)).add(any(Relation.class), eq(false)); // relation between instance and template
  }


  /**
   * 1) save a cluster instance, but use previously existing template
   * 2) save relation between instance and template
   */
  @Test
  public void testAddClusterWithNewClusterInstanceAndOldTemplate() {
    // Only the instance lookup is pinned to absent. The template is stubbed as existing below.
    doReturn(Optional.absent()).when(em).findById(eq("newId"));

    Cluster cluster = new Cluster();
    cluster.setCdxId("newId");
    cluster.setName("cluster 1");
    cluster.setAltusClusterName("oldAltusCluster");
    cluster.setEnvName("env");
    cluster.setAltusClusterType("XYZ");
    cluster.setAltusClusterOwner("owner");
    cluster.setAltusInstanceTypeWorker("worker");
    cluster.setAltusInstanceTypeComputeWorker("compute");
    cluster.setAltusAwsRegion("region");

    // The identity comes from the real generator, so the stub below matches whatever identity the
    // manager will look up for this name and environment.
    String templateIdentity = this.clusterIdGenerator.generateClusterTemplateIdentity(
        cluster.getAltusClusterName(), cluster.getEnvName());
    ClusterTemplate template = new ClusterTemplate(templateIdentity, 1L, cluster.getAltusClusterName(),
        cluster.getEnvName(), DeploymentType.ALTUS);

    // The template now counts as stored and should not be added again.
    doReturn(Optional.of(template)).when(em).findById(eq(template.getIdentity()));
    ClusterInstance instance = this.underTest.addClusterInternal(
        cluster.getCdxId(), cluster.getAltusClusterName(),
        cluster.getAltusClusterName(), cluster.getEnvName(), ClusterStatus.RUNNING, DeploymentType.ALTUS,
        1L, "1##1", "clusterUuid", cluster);

    assertEquals(instance.getIdentity(), "newId");
    assertEquals(instance.getName(), cluster.getAltusClusterName());
    assertEquals(instance.getOriginalName(), cluster.getAltusClusterName());
    // These asserts check that each Altus-specific field of the Cluster is copied onto the new
    // instance.
    assertEquals(instance.getAltusClusterType(), cluster.getAltusClusterType());
    assertEquals(instance.getOwner(), cluster.getAltusClusterOwner());
    assertEquals(instance.getAltusAwsRegion(), cluster.getAltusAwsRegion());
    assertEquals(instance.getAltusWorkerInstanceType(), cluster.getAltusInstanceTypeWorker());
    assertEquals(instance.getAltusComputeWorkerInstanceType(), cluster.getAltusInstanceTypeComputeWorker());
    assertEquals(instance.getExtractorRunId(), "1##1");
    assertEquals(instance.getClusterUuid(), "clusterUuid");
    // A RUNNING cluster gets a create time but no end time.
    assertNotNull(instance.getCreateTime());
    assertNull(instance.getEndTime());
    // Only the instance is added, and it is still linked to the existing template by one new
    // relation.
    verify(transaction, times(1)).add(any(Entity.class), eq(false)); // cluster instance
    verify(transaction, times(1)).add(any(Relation.class), eq(false)); // relation between instance and template
  }


  /**
   * This should not update existing instances/templates
   */
  @Test
  public void testAddClusterWithOldClusterInstanceAndTemplate() {
    Cluster cluster = new Cluster();
    cluster.setCdxId("newId");
    cluster.setName("oldTemplate");
    cluster.setAltusClusterName("altusCluster");
    cluster.setEnvName("env");
    cluster.setCmUuid("clusterUuid");

    String templateIdentity = this.clusterIdGenerator.generateClusterTemplateIdentity(
        cluster.getAltusClusterName(), cluster.getEnvName());
    ClusterTemplate template = new ClusterTemplate(templateIdentity, 1L, cluster.getAltusClusterName(),
        cluster.getEnvName(), DeploymentType.ALTUS);
    // Both the template and the instance identity now resolve to stored entities.
    doReturn(Optional.of(template)).when(em).findById(eq(template.getIdentity()));

    ClusterInstance instance = new ClusterInstance(cluster.getCdxId(), 2L,
        cluster.getAltusClusterName(), cluster.getCmUuid());
    doReturn(Optional.of(instance)).when(em).findById(eq(instance.getIdentity()));

    // The instance already exists, so the call should return it by identity without adding
    // anything.
    ClusterInstance instanceResult = underTest.addClusterInternal(
        cluster.getCdxId(), cluster.getAltusClusterName(),
        cluster.getAltusClusterName(), cluster.getEnvName(), ClusterStatus.RUNNING, DeploymentType.ALTUS,
        1L, "1##1", cluster.getCmUuid(), cluster);

    assertEquals(instanceResult.getIdentity(), "newId");
    verify(transaction, never()).add(any(Entity.class), eq(false)); // no updates
    verify(transaction, never()).add(any(Relation.class), eq(false)); // no relations

  }

  /**
   * 1) save a cluster instance and a cluster template
   * 2) save relation between instance and template
   */
  @Test
  public void testAddClusterWithShutdownStatus() {
    // Same as the first case but with SHUTDOWN_INITIATED, which must set an end time on the newly
    // created instance.
    doReturn(Optional.absent()).when(em).findById(anyString());

    Cluster cluster = new Cluster();
    cluster.setCdxId("newId");
    cluster.setName("newClusterName");
    cluster.setAltusClusterName("newAltus");
    cluster.setCmUuid("clusterUuid");

    ClusterInstance instance = this.underTest.addClusterInternal(
        cluster.getCdxId(), cluster.getAltusClusterName(), cluster.getAltusClusterName(),
        cluster.getEnvName(), ClusterStatus.SHUTDOWN_INITIATED, DeploymentType.ALTUS, 1L, "1##1",
        cluster.getCmUuid(), cluster);

    assertEquals(instance.getIdentity(), "newId");
    assertNotNull(instance.getCreateTime());
    // A shutdown status gives the new instance an end time along with the create time.
    assertNotNull(instance.getEndTime());
    verify(transaction, times(2)).add(any(Entity.class), eq(false)); // cluster instance and template
    verify(transaction, times(1)).add(any(Relation.class), eq(false)); // relation between instance and template
  }


  /**
   * This should not update existing instances
   * This should update the end time of instances
   */
  @Test
  public void testShutdownWithOldClusterInstanceAndTemplate() {
    Cluster cluster = new Cluster();
    cluster.setCdxId("newId");
    cluster.setName("oldTemplate");
    cluster.setAltusClusterName("altusCluster");
    cluster.setEnvName("env");
    cluster.setCmUuid("clusterUuid");

    String templateIdentity = this.clusterIdGenerator.generateClusterTemplateIdentity(
        cluster.getAltusClusterName(), cluster.getEnvName());
    ClusterTemplate template = new ClusterTemplate(templateIdentity, 1L, cluster.getAltusClusterName(),
        cluster.getEnvName(), DeploymentType.ALTUS);
    doReturn(Optional.of(template)).when(em).findById(eq(template.getIdentity()));

    // This is the object findById returns, so any change the manager makes to it is visible here.
    ClusterInstance instance = new ClusterInstance(cluster.getCdxId(), 2L,
        cluster.getAltusClusterName(), cluster.getCmUuid());
    doReturn(Optional.of(instance)).when(em).findById(eq(instance.getIdentity()));

    ClusterInstance instanceResult = underTest.addClusterInternal(
        cluster.getCdxId(), cluster.getAltusClusterName(),
        cluster.getAltusClusterName(), cluster.getEnvName(), ClusterStatus.SHUTDOWN_INITIATED,
        DeploymentType.ALTUS, 1L, "1##1", cluster.getCmUuid(), cluster);

    assertEquals(instanceResult.getIdentity(), "newId");
    // The end time is checked on the stored object itself: shutdown sets it in place, yet nothing
    // is passed to the transaction.
    assertNotNull(instance.getEndTime());
    verify(transaction, never()).add(any(Entity.class), eq(false)); // no updates
    verify(transaction, never()).add(any(Relation.class), eq(false)); // no relations
  }

  @Test
  public void testShutdownKeepsEndTimeOfEndedInstance() {
    // An instance that already ended at epoch millisecond 1000. Only its lookup is stubbed; every
    // other identity resolves to absent.
    ClusterInstance instance = new ClusterInstance("oldId", 2L, "altusCluster", "clusterUuid");
    Instant endTime = new Instant(1000L);
    instance.setEndTime(endTime);
    doReturn(Optional.of(instance)).when(em).findById(eq(instance.getIdentity()));

    underTest.addClusterInternal(instance.getIdentity(), "altusCluster", "altusCluster", "env",
        ClusterStatus.SHUTDOWN_INITIATED, DeploymentType.ALTUS, 1L, "1##1", "clusterUuid",
        new Cluster());

    // A second shutdown must keep the first end time rather than overwrite it.
    assertEquals(endTime, instance.getEndTime());
  }


  @Test
  public void testGetNameFromPossibleCRN() {
    // Input without a colon comes back unchanged.
    String crn = "foo";
    String name = ClusterManager.getNameFromPossibleCRN(crn);
    assertEquals(crn, name);

    // A slash alone is not enough to trigger parsing; the input stays as it is.
    crn = "foo/bar";
    name = ClusterManager.getNameFromPossibleCRN(crn);
    assertEquals(crn, name);

    // With colons present, the expected values match the text after the last colon and before the
    // slash: "foo1:foo2:name/bar" gives "name".
    crn = "foo1:foo2:name/bar";
    name = ClusterManager.getNameFromPossibleCRN(crn);
    assertEquals("name", name);


    // A full CRN gives the cluster name segment "mytest".
    crn = "crn:altus:dataeng:us-west-1:12a0079b-1591-4ca0-b721-a446bda74e67:cluster:mytest/3bbd57a8-b4ad-4076-a11e-87c1f2b8de35";
    name = ClusterManager.getNameFromPossibleCRN(crn);
    assertEquals("mytest", name);
  }

  @Test
  public void testAddClusterWithCRN() {
    ArgumentCaptor<Entity> entityArgumentCaptor = ArgumentCaptor.forClass(Entity.class);
    // Nothing is stored, so both the instance and the template are created and captured.
    doReturn(Optional.absent()).when(em).findById(anyString());

    Cluster cluster = new Cluster();
    cluster.setCdxId("newId");
    cluster.setEnvName("crn:altus:dataeng:us-west-1:12a0079b-1591-4ca0-b721-a446bda74e67:cluster:envName/3bbd57a8-b4ad-4076-a11e-87c1f2b8de35");
    cluster.setAltusClusterName("crn:altus:dataeng:us-west-1:12a0079b-1591-4ca0-b721-a446bda74e67:cluster:clusterName/3bbd57a8-b4ad-4076-a11e-87c1f2b8de35");

    // Both the environment and the Altus cluster name are CRNs. Only the name parts should reach
    // the saved entities.
    ClusterInstance instance = this.underTest.findOrCreateTransientCluster(cluster, 1L, "foo");

    assert instance.getName().startsWith("clusterName");
    assert instance.getOriginalName().startsWith("clusterName");

    // The captor collects both added entities so the template can be checked on its own.
    verify(transaction, times(2)).add(entityArgumentCaptor.capture(), eq(false)); // cluster instance and template
    List<Entity> entities = entityArgumentCaptor.getAllValues();
    // Only the template entity is checked; the instance name is covered by the prefix checks
    // above.
    for (Entity entity : entities) {
      if (entity.getType() == EntityType.CLUSTER_TEMPLATE) {
        ClusterTemplate template = (ClusterTemplate) entity;
        assertEquals(template.getName(), "clusterName");
        assertEquals(template.getOriginalName(), "clusterName");
        assertEquals(template.getEnvironmentName(), "envName");
      }
    }
  }

  @Test
  public void testAddPermanantClusterInstance() {
    ApiCluster apiCluster = new ApiCluster();
    apiCluster.setName("cluster 1");
    apiCluster.setUuid("clusterUuid");
    // Nothing is ever found here, so both calls create a new instance. Equal identities show that
    // the identity depends only on the ApiCluster, not on stored state.
    ClusterInstance clusterInstance = this.underTest.findOrCreatePermanentCluster(apiCluster, 1L, "1##1");
    assertEquals(clusterInstance.getName(), apiCluster.getName());
    assertEquals("clusterUuid", clusterInstance.getClusterUuid());


    ClusterInstance clusterInstance2 = this.underTest.findOrCreatePermanentCluster(apiCluster, 1L, "1##1");
    assertEquals(clusterInstance.getIdentity(), clusterInstance2.getIdentity());
    assertEquals("clusterUuid", clusterInstance2.getClusterUuid());
  }

  @Test
  public void testAddPermanantClusterInstanceWithExistingNullUuidCluster() {
    // An older record stored under an identity built from a null UUID with the same cluster name.
    String nullUuid = null;
    ClusterInstance nullUuidClusterInstance = new ClusterInstance(
        ClusterIdGenerator.generateIdentity(new String[]{nullUuid}), 1L, "cluster 1", nullUuid) ;
    // The real null-UUID lookup runs here, so it reaches em.findById with the stubbed identity
    // below.
    when(clusterIdGenerator.getNullUuidClusterIdentityWithClusterName(Mockito.anyString())).thenCallRealMethod();
    // Makes the null-UUID record findable under its generated identity.
    doReturn(Optional.of(nullUuidClusterInstance)).when(em).findById(eq(nullUuidClusterInstance.getIdentity()));
    ApiCluster apiCluster = new ApiCluster();
    apiCluster.setName("cluster 1");
    apiCluster.setUuid("clusterUuid");
    // The expected result is the old record being reused instead of a new instance being created.
    ClusterInstance clusterInstance = this.underTest.findOrCreatePermanentCluster(apiCluster, 2L, "1##2");
    assertEquals(clusterInstance.getName(), apiCluster.getName());
    assertEquals(clusterInstance.getId(), nullUuidClusterInstance.getId());
    assertEquals(clusterInstance.getIdentity(), nullUuidClusterInstance.getIdentity());
    // Id, identity and equality all match the old record, so no new element was made.
    assertEquals(clusterInstance, nullUuidClusterInstance);
    // The reused record picks up the UUID of the incoming ApiCluster.
    assertEquals("clusterUuid", clusterInstance.getClusterUuid());
  }

  @Test
  public void testGenerateClusterInstanceIdentity() {
    ApiCluster apiCluster = new ApiCluster();
    apiCluster.setName("cluster 1");
    apiCluster.setUuid("clusterUuid");
    String id = clusterIdGenerator.generateClusterInstanceIdentity(apiCluster);
    // The instance identity is built from the UUID alone; the cluster name plays no part.
    assertEquals(ClusterIdGenerator.generateIdentity(new String[]{apiCluster.getUuid()}), id);
  }

  @Test
  public void testGetOnPremClusterInstances() {
    // Template id 1 and instance id 2 let the result show which side of the relation is returned.
    ClusterTemplate clusterTemplate = new ClusterTemplate();
    clusterTemplate.setId(1L);
    ClusterInstance clusterInstance = new ClusterInstance();
    clusterInstance.setId(2L);

    // The casts bring the chain back to InstanceOfRelation.Builder after id(...) so that the
    // instance and template setters can follow. The relation id is the stubbed 1.
    InstanceOfRelation.Builder<?> instanceOfBuilder = (InstanceOfRelation.Builder<?>) ((InstanceOfRelation.Builder<?>) InstanceOfRelation.builder()
        .id(sequenceGenerator.getNextRelationId()))
        .instanceId(clusterInstance.getId())
        .instanceType(clusterInstance.getType())
        .sourceType(SourceType.CLUSTER)
        .templateId(clusterTemplate.getId())
        .templateType(clusterTemplate.getType())
        .extractorRunId("tempClusterId##1");
    final Relation relation = instanceOfBuilder.build();

    // Any entity query returns just the template. Each call gets a fresh set.
    when(em.query(any(Filter.class))).thenAnswer(new Answer<Iterable<Entity>>() {
      @Override
      public Iterable<Entity> answer(InvocationOnMock invocation) throws Throwable {
        return Sets.newHashSet((Entity)clusterTemplate);
      }
    });

    // Any relation query returns the single instance-of relation linking instance 2 to template 1.
    when(rm.query(any(Filter.class))).thenAnswer(new Answer<Iterable<Relation>>() {
      @Override
      public Iterable<Relation> answer(InvocationOnMock invocation) throws Throwable {
        return Sets.newHashSet(relation);
      }
    });

    // The manager follows the relation from the template to its instance, so the single id
    // returned must be 2.
    Collection<Long> clusterIds = underTest.getOnPremClusterInstanceIds();
    assertEquals(1, clusterIds.size());
    for(Long id : clusterIds) {
      assertEquals(clusterInstance.getId(), id);
    }
  }
}
