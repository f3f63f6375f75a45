package com.wellerix.nav.persist.impl;

import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.Relation.RelationshipRole;
import com.wellerix.nav.persist.impl.processors.LineageGraph;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * Builds a lineage graph to be used for various lineage queries
 */
public interface LineageBuilder {

  /**
   * The role to use when looking at relations in graph for computing downstream operations
   */
  public static final Set<RelationshipRole> DOWNSTREAM_ROLES = ImmutableSet.of(RelationshipRole.SOURCE);

  /**
   * The role to use when looking at relations in graph for computing upstream operations
   */
  public static final Set<RelationshipRole> UPSTREAM_ROLES = ImmutableSet.of(RelationshipRole.TARGET);

  /**
   * The type of relations to walk in graph
   */
  public static final Set<Relation.RelationshipType> FLOW_REL_TYPES =
      ImmutableSet.of(Relation.RelationshipType.DATA_FLOW,
          Relation.RelationshipType.CONTROL_FLOW);

  /**
   * The role to use when looking at relations in graph for computing parent operations
   */
  public static final Set<RelationshipRole> PARENT_ROLES = ImmutableSet.of(RelationshipRole.PARENT);

  /**
   * The role to use when looking at relations in graph for computing child operations
   */
  public static final Set<RelationshipRole> CHILD_ROLES = ImmutableSet.of(RelationshipRole.CHILD);

  /**
   * The type of relations to walk in graph
   */
  public static final Set<Relation.RelationshipType> PARENT_CHILD_REL_TYPES =
      ImmutableSet.of(Relation.RelationshipType.PARENT_CHILD);

  /**
   * Second class entity types.
   */
  public static final Set<EntityType> SECOND_CLASS_ENTITY_TYPES =
      ImmutableSet.of(EntityType.FIELD, EntityType.SUB_OPERATION);

  /**
   * Returns the graph that lineage queries run on. Each role constant above is an immutable
   * single-role set. FLOW_REL_TYPES covers both data and control flow, while parent-child walks
   * use only PARENT_CHILD relations.
   */
  LineageGraph getLineageGraph();

}
