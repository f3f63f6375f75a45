/*
 * Checks how Relation maps roles to its two end points, how cloneBuilder copies a relation, and
 * what validate accepts. The shared dataFlow fixture has linked source ids 1 and 2 on HDFS and
 * only the unlinked target id "t1" on Hive, with no target entity type. Tests read it through
 * role-based getters or rebuild it through the generic ep1/ep2 builder setters.
 */
package com.wellerix.nav.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.wellerix.nav.core.model.Relation.RelationshipRole;
import com.wellerix.nav.core.model.Relation.RelationshipType;
import com.wellerix.nav.core.model.relations.DataFlowRelation;
import com.wellerix.nav.core.model.relations.ParentChildRelation;
import com.google.common.collect.ImmutableSet;

import org.junit.Test;

public class RelationTest {

  /**
   * No targetType is set on purpose: validate accepts the missing type only while the target stays
   * unlinked.
   */
  private static DataFlowRelation dataFlow() {
    return DataFlowRelation.builder().id(7L)
        .sourceIds(ImmutableSet.of(1L, 2L)).sourceType(EntityType.FILE)
        .sourceSourceType(SourceType.HDFS).sourceSourceId(10L)
        .unlinkedTargetIds(ImmutableSet.of("t1")).targetSourceType(SourceType.HIVE)
        .isUnlinked(true).isPropagatable(true).operationEndTime(99L).extractorRunId("run")
        .build();
  }

  @Test
  public void testRolesSelectEndPoints() {
    DataFlowRelation rel = dataFlow();
    // For every relationship type, endpoint 2's role must be the inverse of endpoint 1's. Endpoint
    // 1's role must also use the same schema field as the generic ENDPOINT1, so role lookups and
    // ep1/ep2 storage agree.
    for (RelationshipType type : RelationshipType.values()) {
      assertEquals(type.getEndpoint2Role(), type.getEndpoint1Role().getInverseRole());
      assertEquals(type.getEndpoint1Role().getSchemaField(),
          RelationshipRole.ENDPOINT1.getSchemaField());
    }
    // A relationship role and the generic role of the same end point read the same values.
    assertEquals(ImmutableSet.of(1L, 2L), rel.getEndPointIds(RelationshipRole.SOURCE));
    assertEquals(ImmutableSet.of(1L, 2L), rel.getEndPointIds(RelationshipRole.ENDPOINT1));
    // The inverse of SOURCE is TARGET, so this reads the type set by targetSourceType.
    assertEquals(SourceType.HIVE,
        rel.getEndPointSourceType(RelationshipRole.SOURCE.getInverseRole()));
    // The target has only an unlinked id, so the linked TARGET set is empty while
    // getUnlinkedEndPointIds returns {"t1"}.
    assertEquals("t1", rel.getUnlinkedEndPointId(RelationshipRole.TARGET));
    assertTrue(rel.getEndPointIds(RelationshipRole.TARGET).isEmpty());
    assertEquals(ImmutableSet.of("t1"), rel.getUnlinkedEndPointIds());
  }

  @Test
  public void testCloneBuilderKeepsValuesAndLeavesOriginal() {
    DataFlowRelation rel = dataFlow();
    Relation.Builder<?> builder = rel.cloneBuilder();
    // A builder used without changes builds a relation equal to the original.
    assertEquals(rel, builder.build());

    // ep2 is the target side of a data flow. These setters link the target to id 5, clear its
    // unlinked ids, give it type TABLE and mark the relation linked, while fields such as the
    // operation end time carry over.
    Relation changed = builder.ep2Ids(ImmutableSet.of(5L)).unlinkedEp2Ids(null)
        .ep2Type(EntityType.TABLE).isUnlinked(false).build();
    assertSame(DataFlowRelation.class, changed.getClass());
    assertNotEquals(rel, changed);
    assertEquals(ImmutableSet.of(5L), changed.getEndPointIds(RelationshipRole.TARGET));
    assertTrue(changed.getUnlinkedEndPointIds().isEmpty());
    assertEquals(Long.valueOf(99L), changed.getOperationEndTime());
    assertEquals(rel.getEndPointIds(RelationshipRole.SOURCE),
        changed.getEndPointIds(RelationshipRole.SOURCE));
    // The original still has no linked target and still holds "t1", so changing the clone's
    // builder left it untouched.
    assertTrue(rel.getEndPointIds(RelationshipRole.TARGET).isEmpty());
    assertEquals(ImmutableSet.of("t1"), rel.getUnlinkedEndPointIds(RelationshipRole.TARGET));
  }

  @Test
  public void testValidateAcceptsUntypedUnlinkedEndPoint() {
    dataFlow().validate();
  }

  @Test(expected = IllegalStateException.class)
  public void testValidateRejectsUntypedLinkedEndPoint() {
    // Linking the target to id 5 without setting ep2Type leaves a linked end point with no entity
    // type, which validate rejects with IllegalStateException.
    dataFlow().cloneBuilder().ep2Ids(ImmutableSet.of(5L)).build().validate();
  }

  @Test(expected = IllegalStateException.class)
  public void testValidateRejectsSecondParent() {
    // A valid one-parent relation is built first. Its parent side is then replaced through the
    // role-based epIds setter with the two ids {1, 2}, and validate must refuse a child with two
    // parents.
    ParentChildRelation.builder().id(1L).parentId(1L).parentType(EntityType.DIRECTORY)
        .childId(3L).childType(EntityType.FILE).build()
        .cloneBuilder().epIds(RelationshipRole.PARENT, ImmutableSet.of(1L, 2L)).build()
        .validate();
  }
}
