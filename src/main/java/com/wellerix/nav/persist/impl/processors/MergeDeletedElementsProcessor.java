package com.wellerix.nav.persist.impl.processors;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.Relation.RelationshipType;
import com.wellerix.nav.hdfs.model.FSEntity;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;

/**
 * Merges a deleted file system entity into its successor when its only outgoing relation is a
 * data flow to a single file system entity. In any other case the deleted entity is kept.
 * We also delete all deleted, un-connected directories just to clean up.
 */
public class MergeDeletedElementsProcessor extends LineageGraphProcessor {

  /**
   * Relation types rewired from a deleted node to its successors. Relations of any other type,
   * such as PARENT_CHILD, are dropped along with the node.
   */
  private static final Set<Relation.RelationshipType> MOVABLE_RELATIONS =
      Sets.newHashSet(RelationshipType.DATA_FLOW, RelationshipType.CONTROL_FLOW,
          RelationshipType.LOGICAL_PHYSICAL, RelationshipType.ALIAS);

  @Override
  public void run(LineageGraph graph) {
    // Copy nodes to a list as we will modify the nodes collection
    Collection<Node> nodes = Lists.newArrayList(graph.getNodes());
    for (Node node : nodes) {
      if (isDeletedFsEntity(graph, node)) {
        if (canMergeNode(graph, node)) {
          deleteNode(graph, node);
        }
      }
    }

    // Now remove directories that have no flows
    for (Node node : nodes) {
      // The first pass may already have removed this node, but the copied list still holds it, so
      // skip nodes no longer in the graph.
      if (graph.getNode(node.getEntity().getId()) != null) {
        if (isDeletedFsEntity(graph, node)) {
          if (isEmptyUnConnectedDirectory(graph, node)) {
            deleteNode(graph, node);
          }
        }
      }
    }
  }

  /**
   * Check if the node is a deleted file system entity.
   * @return true if the node is a deleted file system entity and is NOT a seed of this graph
   */
  private boolean isDeletedFsEntity(LineageGraph graph, Node node) {
    Entity entity = node.getEntity();
    if (graph.isSeedEntity(entity.getId())) {
      return false;
    }

    // Only merge FSEntity
    if (!(entity instanceof FSEntity)) {
      return false;
    }
    FSEntity fsEntity = (FSEntity) entity;
    if (fsEntity.isDeleted() != null && fsEntity.isDeleted()) {
      return true;
    }
    return false;
  }

  /**
   * Checks if the directory is completely unconnected.
   * In this case it means that from the FS point of view there are no flows or other relations
   * on it or on any of its child directories.
   */
  private boolean isEmptyUnConnectedDirectory(LineageGraph graph, Node node) {
    if (node.getEntity().getType() != EntityType.DIRECTORY) {
      return false;
    }
    for (MutableRelation relation : node.getChildRelations()) {
      Collection<Long> childIds = relation.getEP2Ids();
      for (Long childId : childIds) {
        Node childNode = graph.getNode(childId);
        // A file child is never a DIRECTORY and so returns false here. Any directory that holds a
        // file, at any depth, is therefore kept.
        if (!isEmptyUnConnectedDirectory(graph, childNode)) {
          return false;
        }
      }
    }
    // Qualifies only with no outgoing non-parent-child relation and no data or control flow in
    // which this node is ep2.
    return node.getOutgoingRelations().size() == 0
            && !node.doesFlowExist(node.getEp2OfRelations());
  }

  /**
   * Verify the following conditions:
   * 1. FS node is deleted
   * 2. Its only outgoing relation is a data flow to a single FS node
   */
  private boolean canMergeNode(LineageGraph graph, Node node) {
    // The cast holds because the caller checks isDeletedFsEntity first.
    FSEntity fsEntity = (FSEntity) node.getEntity();
    if (fsEntity.isDeleted() != null && fsEntity.isDeleted()) {
      Collection<MutableRelation> relations = node.getOutgoingRelations();
      // Check this deleted FS entity only has a single outgoing relation.
      if (relations.size() == 1) {
        MutableRelation mutableRelation = Iterables.getOnlyElement(relations);
        // If the outgoing relation is a data flow relation, only merge in the case in which
        // the relation has a single endpoint2, and that single endpoint2 is a FS node.
        // If this deleted FS entity is connected by a data flow relation to multiple endpoint2's,
        // merging this FS entity to just one of these endpoint2's doesn't make sense.
        if (mutableRelation.getRelation().getType() == Relation.RelationshipType.DATA_FLOW &&
              mutableRelation.getEP2Ids().size() == 1) {
          Long ep2Id = Iterables.getOnlyElement(mutableRelation.getEP2Ids());
          Node ep2Node = graph.getNode(ep2Id);
          if (ep2Node.getEntity() instanceof FSEntity) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Rewires each relation that reaches this node as ep2 to the node's own successors of the same
   * type. Example: A -DATA_FLOW-> X -DATA_FLOW-> B becomes A -DATA_FLOW-> B once X is deleted.
   */
  private void deleteNode(LineageGraph graph, Node node) {
    // Predecessor may have many flows.
    // Each predecessor flow may have multiple successors

    // First going over EP1 of relations
    ArrayListMultimap<RelationshipType, Long> multimap = ArrayListMultimap.create();
    for (MutableRelation mutableRelation : node.getEp1OfRelations()) {
      Relation relation = mutableRelation.getRelation();
      Collection<Long> ep2Entities = mutableRelation.getEP2Ids();
      if (shouldMoveRelation(relation)) {
        // Successors are grouped by type, so an incoming relation of type T is reconnected only to
        // targets that X reached through type T.
        multimap.putAll(relation.getType(), ep2Entities);
      }
      // The EP1 node is about to be removed

      // Remove from EP1 of relations list (as we are about to remove the node)
      mutableRelation.deleteEp1Entity(node);
    }

    // Going over EP2 relations
    for (MutableRelation mutableRelation : node.getEp2OfRelations()) {
      Relation relation = mutableRelation.getRelation();
      // Remove from EP2 of relations list
      mutableRelation.deleteEp2Entity(node);
      // Get the successors reached from the deleted node by relations of the same type
      Collection<Long> newEp2Ids = multimap.get(relation.getType());

      for (Long ep2Entity : newEp2Ids) {
        Node ep2Node = graph.getNode(ep2Entity);
        // Register the relation on the successor so that node's ep2 index agrees with the
        // relation's endpoints.
        ep2Node.addEp2OfRelation(mutableRelation);
      }
      mutableRelation.addEp2EntityIds(newEp2Ids);
    }

    // The endpoints are unhooked above before the node leaves the graph. A relation left with an
    // empty side builds to null later.
    graph.deleteNode(node.getEntity().getId());
  }

  private boolean shouldMoveRelation(Relation relation) {
    return MOVABLE_RELATIONS.contains(relation.getType());
  }
}
