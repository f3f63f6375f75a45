/*
 * Adds missing parent-child relations between directories and files in a lineage graph. Directory
 * nodes are first indexed by path. Each file node that is not already ep2 of a parent-child
 * relation is then linked to the directory whose path equals its parent path, if that directory is
 * in the graph.
 */
package com.wellerix.nav.persist.impl.processors;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.relations.ParentChildRelation;
import com.google.common.collect.Collections2;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;

/**
 * Creates a parent child relationship between each file and its parent
 * directory.
 */
public class AddFileDirectoryRelation extends LineageGraphProcessor {

  @Override
  public void run(LineageGraph graph) {
    Collection<Node> directoryNodes = Collections2.filter(graph.getNodes(),
        new Node.EntityTypePredicate(EntityType.DIRECTORY));
    // If two directory nodes share a path, the one put last wins.
    Map<String, Node> directoryNodesMap = Maps.newHashMap();
    for (Node node : directoryNodes) {
      directoryNodesMap.put(node.getPath(), node);
    }
    // New relation ids come from this local counter and restart at 1 on every call to run, giving
    // 1, 2, 3 and so on.
    int relationId = 0;
    Collection<Node> fileNodes = Collections2.filter(graph.getNodes(),
        new Node.EntityTypePredicate(EntityType.FILE));
    for (Node node : fileNodes) {
      Collection<MutableRelation> pcRelations = Collections2.filter(
          node.getEp2OfRelations(),
          new Node.RelationTypePredicate(Relation.RelationshipType.PARENT_CHILD));
      // No need to add any pc relationships when the file already has one
      if (!pcRelations.isEmpty()) {
        continue;
      }
      String parentPath = node.getParentPath();
      if (directoryNodesMap.containsKey(parentPath)) {
        Node parent = directoryNodesMap.get(parentPath);
        Entity parentEntity = parent.getEntity();
        ParentChildRelation.Builder<?> builder = ParentChildRelation.builder();
        Relation pcRelation =
            builder.id(++relationId).parent(parentEntity).child(node.getEntity()).build();
        // The new relation is added only to the file node's ep2 relations, not to the directory
        // node's ep1 relations.
        node.addEp2OfRelation(new MutableRelation(pcRelation));
      }
    }
  }
}
