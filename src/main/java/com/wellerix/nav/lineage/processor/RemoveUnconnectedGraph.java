/*
 * Keeps only the nodes reachable from the requested entities by a breadth-first walk over parent
 * and child links of every type, and installs that set as the lineage.
 */
package com.wellerix.nav.lineage.processor;

import com.wellerix.nav.lineage.LineageContext;
import com.wellerix.nav.lineage.actions.LineageAction;
import com.wellerix.nav.lineage.actions.RepeatableAction;
import com.wellerix.nav.lineage.api.LineageNode;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Queue;
import java.util.Set;

public class RemoveUnconnectedGraph implements LineageAction, RepeatableAction {
  @Override
  public void apply(LineageContext context) {
    Set<Long> requestedEntityIds = context.getEntityIds();
    Queue<LineageNode> nodeList = Lists.newLinkedList(context.getNodes(requestedEntityIds));
    Set<LineageNode> lineageGraphNodes = Sets.newHashSet();
    while (!nodeList.isEmpty()) {
      LineageNode node = nodeList.remove();
      // A node can be queued many times through different links; skipping visited nodes stops
      // cycles from looping forever.
      if (lineageGraphNodes.contains(node)) {
        continue;
      }
      lineageGraphNodes.add(node);
      nodeList.addAll(context.getLineageNodes(node.getAllParentIds()));
      nodeList.addAll(context.getLineageNodes(node.getAllChildrenIds()));
    }
    context.setLineage(lineageGraphNodes);
  }
}
