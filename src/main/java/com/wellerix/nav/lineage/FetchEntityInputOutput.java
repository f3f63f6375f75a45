package com.wellerix.nav.lineage;

import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.lineage.api.LineageLink;
import com.wellerix.nav.lineage.api.LineageNode;
import com.wellerix.nav.lineage.api.LineageResponse;
import com.wellerix.nav.lineage.api.Util;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.BooleanUtils;

/**
 * Traverses the lineage graph to fetch the input and/or output fed to the seed entities of
 * the lineage graph.
 */
public class FetchEntityInputOutput {

  public static final String INPUT_STR = "input";
  public static final String OUTPUT_STR = "output";

  private final LineageBuilder lineageBuilder;

  public FetchEntityInputOutput(LineageBuilder lineageBuilder) {
    this.lineageBuilder = lineageBuilder;
  }

  /**
   * Returns two entries: INPUT_STR for the upstream results and OUTPUT_STR for the downstream
   * results. The seeds are widened by all their children first, so those children are treated as
   * seeds and never reported.
   */
  public Map<String, Set<LineageNode>> getInputOutput() {
    LineageResponse lineage = lineageBuilder.getLineageGraph();
    LineageContext context = lineageBuilder.getContext();

    Collection<LineageNode> lineageNodes = lineage.getNodes();
    Map<Long, LineageNode> nodes = Maps.newHashMap();
    Set<LineageNode> seedNodes = Sets.newHashSet();
    for (LineageNode node : lineageNodes) {
      nodes.put(node.getId(), node);
      if (node.isSeedEntity()) {
        seedNodes.add(node);
        seedNodes.addAll(Util.getAllChildren(context, Collections.singleton(node)));
      }
    }
    Map<String, Set<LineageNode>> ret = Maps.newHashMap();
    ret.put(INPUT_STR, getLeafNodes(nodes, seedNodes, false /* downstream */));
    ret.put(OUTPUT_STR, getLeafNodes(nodes, seedNodes, true /* downstream */));
    return ret;
  }

  /**
   * Traces the graph from the nodes (upstream or downstream) until leaf nodes are found.
   * @param nodes the graph in a map
   * @param seedNodes the seed nodes
   * @param downstream true if traversal is downstream, false if upstream
   * @return the list of first-class entities that are leaves of the traversal direction
   */
  @VisibleForTesting
  Set<LineageNode> getLeafNodes(Map<Long, LineageNode> nodes, Set<LineageNode> seedNodes,
      boolean downstream) {
    // Every reached non-seed node that passes the filters below is collected, not only the nodes
    // at the end of a path.
    Set<LineageNode> leafNodes = Sets.newHashSet();
    Set<LineageNode> visited = Sets.newHashSet();
    Set<LineageNode> workingSet = seedNodes;
    // Breadth-first, one level per pass. The visited set stops cycles from looping forever, and
    // the loop ends when a level yields no links.
    while (!workingSet.isEmpty()) {
      Set<LineageLink> allFlowLinks = Sets.newHashSet();
      for (LineageNode node : workingSet) {
        if (visited.contains(node)) {
          continue;
        } else {
          visited.add(node);
        }
        // Both control-flow and data-flow links are followed in the chosen direction.
        Set<LineageLink> flowLinks = Sets.newHashSet();
        if (downstream) {
          flowLinks.addAll(node.getChildrenByType(
              Relation.RelationshipType.CONTROL_FLOW));
          flowLinks.addAll(node.getChildrenByType(Relation.RelationshipType.DATA_FLOW));
        } else {
          flowLinks.addAll(node.getParentsByType(
              Relation.RelationshipType.CONTROL_FLOW));
          flowLinks.addAll(node.getParentsByType(Relation.RelationshipType.DATA_FLOW));
        }

        // None of the seed nodes are leaf nodes. Also, ignore deleted entities.
        // Operations are not first-class, ignore them.
        if (!seedNodes.contains(node) && !BooleanUtils.isTrue(node.getEntity().isDeleted())
            && !LineageBuilder.OPERATION_ENTITY_TYPES.contains(node.getEntity().getType())) {
          // Return the first class parent.
          Long firstClassParentId = node.getEntity().getFirstClassParentId();
          if (firstClassParentId == null) {
            leafNodes.add(node);
          } else {
            // A child entity is reported through its first-class parent. If that parent is not in
            // the map, the node contributes nothing.
            LineageNode parentNode = nodes.get(firstClassParentId);
            if (parentNode != null) {
              leafNodes.add(parentNode);
            }
          }
        }
        // add flowLinks to the working set
        allFlowLinks.addAll(flowLinks);
      }
      workingSet = getNodes(nodes, allFlowLinks);
    }
    return leafNodes;
  }

  private Set<LineageNode> getNodes(Map<Long,LineageNode> nodes,
      Set<LineageLink> links) {
    Set<LineageNode> ret = Sets.newHashSet();
    for (LineageLink link : links) {
      ret.add(nodes.get(link.getId()));
    }
    return ret;
  }



}
