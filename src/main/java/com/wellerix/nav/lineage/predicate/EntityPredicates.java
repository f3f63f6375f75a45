package com.wellerix.nav.lineage.predicate;

import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.lineage.LineageContext;
import com.wellerix.nav.lineage.api.LineageNode;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;

import java.util.Collections;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang.BooleanUtils;

/**
 * Collection of common predicates to be applied to an lineage node's entity.
 */
public class EntityPredicates {

  /**
   * Checks if an entity is a second class citizen, i.e. it has a first class parent.
   *
   * @return is second class entity.
   */
  public static Predicate<LineageNode> getIsSecondClassEntityPredicate() {
    return new Predicate<LineageNode>() {
      @Override public boolean apply(@Nonnull LineageNode node) {
        // True whenever a first class parent id is set; the entity's own type is not consulted.
        return node.getEntity().getFirstClassParentId() != null;
      }
    };
  }

  /**
   * Check if node exists in the lineage context.
   * @return existing nodes predicate.
   */
  public static Predicate<LineageNode> getNodeExistsPredicate(final LineageContext context) {
    return new Predicate<LineageNode>() {
      @Override public boolean apply(@Nonnull LineageNode node) {
        Set<Long> nodeId = Collections.singleton(node.getId());
        // Only this node's id is looked up; an empty result means the context does not know the
        // node.
        return !context.getExistingNodes(nodeId).isEmpty();
      }
    };
  }

  /**
   * Check if node is a child of the seed entity. We are only interested in checking parent_child
   * relation in this method. Also, if any of the parent chain becomes a seedEntity then we
   * return true.
   * @param context the lineage context
   * @return child of seed nodes predicate.
   */
  public static Predicate<LineageNode> getIsChildOfSeedPredicate(final LineageContext context) {
    return new Predicate<LineageNode>() {
      @Override public boolean apply(@Nonnull LineageNode node) {

        // Only PARENT_CHILD parents count; parents reached through any other relation are ignored.
        Set<LineageNode> parents = context.getLineageNodes(node.getParentsByType(
            Relation.RelationshipType.PARENT_CHILD));
        boolean childOfSeed = false;

        for (LineageNode parentNode : parents) {
          // A seed parent ends the search at once, before the remaining parents are walked.
          if (parentNode.isSeedEntity()) {
            return true;
          } else {
            // Recurses up the parent chain; once childOfSeed is true the short-circuit skips
            // further recursion. A node with no parents yields false.
            childOfSeed = childOfSeed || apply(parentNode);
          }
        }
        return childOfSeed;
      }

    };

  }

  /**
   * Checks if an entity is of a particular type.
   * @param entityType the entity type to check.
   * @return entity type predicate.
   */
  public static Predicate<LineageNode> getEntityTypePredicate(final EntityType entityType) {
    // Checked when the predicate is built, so a null type fails here rather than inside apply.
    Preconditions.checkNotNull(entityType);
    return new Predicate<LineageNode>() {
      @Override
      public boolean apply(@Nonnull LineageNode input) {
        return entityType.equals(input.getEntity().getType());
      }
    };
  }

  /**
   * Checks if an entity is of a particular source type.
   * @param sourceType the source type to check.
   * @return source type predicate.
   */
  public static Predicate<LineageNode> getSourceTypePredicate(final SourceType sourceType) {
    Preconditions.checkNotNull(sourceType);
    return new Predicate<LineageNode>() {
      @Override
      public boolean apply(@Nonnull LineageNode input) {
        return sourceType.equals(input.getEntity().getSourceType());
      }
    };
  }

  /**
   * Checks if an entity has been deleted.
   * @return true for entities that have been deleted, false for otherwise.
   */
  public static Predicate<LineageNode> getIsDeletedPredicate() {
      return new Predicate<LineageNode>() {
        @Override
        public boolean apply(@Nonnull LineageNode node) {
          // isTrue treats a null deleted flag as not deleted.
          return BooleanUtils.isTrue(node.getEntity().isDeleted());
        }
            };
  }
}
