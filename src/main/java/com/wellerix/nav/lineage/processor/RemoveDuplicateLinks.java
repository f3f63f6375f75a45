package com.wellerix.nav.lineage.processor;

import com.wellerix.nav.core.model.Relation.RelationshipType;
import com.wellerix.nav.lineage.LineageContext;
import com.wellerix.nav.lineage.actions.LineageAction;
import com.wellerix.nav.lineage.actions.RepeatableAction;
import com.wellerix.nav.lineage.api.LineageLink;
import com.wellerix.nav.lineage.api.LineageNode;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Performs edge deduping by picking one relation based on an order of precedence.
 * When a child is linked through several relation types, the type ranked highest in REL_TYPE_ORDER is kept,
 * so that we end up with only one relation between two nodes.
 */
public class RemoveDuplicateLinks implements LineageAction, RepeatableAction {
  /**
   * Precedence by ordinal: DATA_FLOW 3, CONTROL_FLOW 2, LOGICAL_PHYSICAL 1, and every other type
   * 0.
   */
  private static int[] REL_TYPE_ORDER  = new int[RelationshipType.values().length];
  static {
    for (int relTypeIdx = 0 ; relTypeIdx < RelationshipType.values().length ; relTypeIdx++) {
      REL_TYPE_ORDER[relTypeIdx] = 0;
    }
    REL_TYPE_ORDER[RelationshipType.LOGICAL_PHYSICAL.ordinal()] = 1;
    REL_TYPE_ORDER[RelationshipType.CONTROL_FLOW.ordinal()] = 2;
    REL_TYPE_ORDER[RelationshipType.DATA_FLOW.ordinal()] = 3;
  }

  @Override
  public void apply(LineageContext context) {
    Collection<LineageNode> nodes = context.getLineage();
    for (LineageNode node : nodes) {
      // For the current node, this holds the one relation type kept so far for each child.
      Map<LineageLink, RelationshipType> childrenToRelType = Maps.newHashMap();
      Map<RelationshipType, Set<LineageLink>> children = node.getChildren();
      for (Map.Entry<RelationshipType, Set<LineageLink>> childEntry : children.entrySet()) {
        RelationshipType relationshipType = childEntry.getKey();
        // The set is copied because removeChild may change it during the loop.
        for (LineageLink childId : ImmutableSet.copyOf(childEntry.getValue())) {
          if (!childrenToRelType.containsKey(childId)) {
            childrenToRelType.put(childId, relationshipType);
          } else {
            RelationshipType existingRelType = childrenToRelType.get(childId);
            // The comparison is strict, so on a tie the type seen first stays. For example, a
            // child seen via CONTROL_FLOW and then DATA_FLOW: since 3 > 2, the CONTROL_FLOW link
            // is removed. Between two rank-0 types, map iteration order decides.
            if (REL_TYPE_ORDER[relationshipType.ordinal()] > REL_TYPE_ORDER[existingRelType.ordinal()]) {
              // current relationship type is more interesting so keep that
              node.removeChild(existingRelType, childId);
              // Remove the downstream parent pointers
              LineageNode child = Iterables.getLast(context.getNodes(childId.getId()));
              child.removeParent(existingRelType, new LineageLink(node.getId()));
              childrenToRelType.put(childId, relationshipType);
            } else {
              node.removeChild(relationshipType, childId);
              // Remove the downstream parent pointers
              LineageNode child = Iterables.getLast(context.getNodes(childId.getId()));
              child.removeParent(relationshipType, new LineageLink(node.getId()));
            }
          }
        }
      }
    }
  }
}
