package com.wellerix.nav.utils;

import com.carrotsearch.ant.tasks.junit4.dependencies.com.google.common.collect.Iterables;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.core.model.relations.DataFlowRelation;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.Transaction;
import com.google.common.collect.Sets;

import java.util.Set;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class NavUtilsTest {

  @Test
  public void testExtractEp1Ids() {
    // All ids (10, 1, 2, 3, 4) are distinct, so the single returned value shows which field the
    // role picked.
    Relation rel = DataFlowRelation.builder()
        .id(10L)
        .sourceId(1L)
        .sourceSourceId(2L)
        .sourceType(EntityType.FIELD)
        .sourceSourceType(SourceType.HIVE)
        .targetId(3L)
        .targetSourceId(4L)
        .targetType(EntityType.SUB_OPERATION)
        .targetSourceType(SourceType.HIVE)
        .build();

    // ENDPOINT1 is expected to yield the source id, 1.
    Set<Long> ep1Ids = NavUtils.extractEp1Ids(Sets.newHashSet(rel),
        Relation.RelationshipRole.ENDPOINT1);

    Assert.assertEquals(1, ep1Ids.size());
    Assert.assertEquals(Long.valueOf(1), Iterables.getOnlyElement(ep1Ids));
  }

  @Test
  public void testExtractEp2Ids() {
    Relation rel = DataFlowRelation.builder()
        .id(10L)
        .sourceId(1L)
        .sourceSourceId(2L)
        .sourceType(EntityType.FIELD)
        .sourceSourceType(SourceType.HIVE)
        .targetId(3L)
        .targetSourceId(4L)
        .targetType(EntityType.SUB_OPERATION)
        .targetSourceType(SourceType.HIVE)
        .build();

    // The same method is called here. The role argument, not the method name, picks the endpoint,
    // and ENDPOINT2 is expected to yield the target id, 3.
    Set<Long> ep2Ids = NavUtils.extractEp1Ids(Sets.newHashSet(rel),
        Relation.RelationshipRole.ENDPOINT2);

    Assert.assertEquals(1, ep2Ids.size());
    Assert.assertEquals(Long.valueOf(3), Iterables.getOnlyElement(ep2Ids));
  }

  @Test
  public void testTransactionRollbackQuietly() {
    // Make sure null is okay.
    NavUtils.rollbackQuietly((Transaction) null);

    // Make sure valid inputs don't throw
    ElementManager em1 = Mockito.mock(ElementManager.class);
    RelationManager rm1 = Mockito.mock(RelationManager.class);
    Transaction t1 = new Transaction(em1, rm1);
    NavUtils.rollbackQuietly(t1);

    // Make sure that a throw on element rollback doesn't escape.
    ElementManager em2 = Mockito.mock(ElementManager.class);
    RelationManager rm2 = Mockito.mock(RelationManager.class);
    Transaction t2 = new Transaction(em2, rm2);
    // Only the element manager's rollback throws here, and the exception must not escape.
    Mockito.doThrow(NullPointerException.class).when(em2).rollback();
    NavUtils.rollbackQuietly(t2);

    // Make sure that a throw on relation rollback doesn't escape.
    ElementManager em3 = Mockito.mock(ElementManager.class);
    RelationManager rm3 = Mockito.mock(RelationManager.class);
    Transaction t3 = new Transaction(em3, rm3);
    // Only the relation manager's rollback throws here.
    Mockito.doThrow(NullPointerException.class).when(rm3).rollback();
    NavUtils.rollbackQuietly(t3);

    // Make sure that a throw on both rollbacks is also fine.
    ElementManager em4 = Mockito.mock(ElementManager.class);
    RelationManager rm4 = Mockito.mock(RelationManager.class);
    Transaction t4 = new Transaction(em4, rm4);
    Mockito.doThrow(NullPointerException.class).when(em4).rollback();
    Mockito.doThrow(NullPointerException.class).when(rm4).rollback();
    NavUtils.rollbackQuietly(t4);
  }

  @Test
  public void testManagerRollbackQuietly() {
    // Make sure null is fine.
    NavUtils.rollbackQuietly((ElementManager) null);

    // Make sure a vanilla input works.
    ElementManager em1 = Mockito.mock(ElementManager.class);
    NavUtils.rollbackQuietly(em1);

    // Make sure that a throw on rollback doesn't cause the failure.
    ElementManager em2 = Mockito.mock(ElementManager.class);
    // A throwing rollback on a lone manager must be swallowed as well.
    Mockito.doThrow(NullPointerException.class).when(em2).rollback();
    NavUtils.rollbackQuietly(em2);
  }

  @Test
  public void testManagerCloseQuietly() {
    // Make sure null is fine.
    NavUtils.closeQuietly(null);

    // Make sure a vanilla input works.
    ElementManager em1 = Mockito.mock(ElementManager.class);
    NavUtils.closeQuietly(em1);

    // Make sure that a throw on close doesn't cause the failure.
    ElementManager em2 = Mockito.mock(ElementManager.class);
    // A throwing close must not escape.
    Mockito.doThrow(NullPointerException.class).when(em2).close();
    NavUtils.closeQuietly(em2);
  }
}
