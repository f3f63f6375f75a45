/*
 * Drops MapReduce and YARN operation nodes whose job output format names the Hive or Pig output
 * format, together with their INSTANCE_OF children. A job is kept when it is a seed or when
 * isTemplateOfSeed finds a seed among its children of any relation type. Ids are gathered first
 * and the nodes are removed afterward, so every check sees the unchanged graph.
 */
package com.wellerix.nav.lineage.processor;

import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Relation.RelationshipType;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.lineage.LineageContext;
import com.wellerix.nav.lineage.actions.LineageAction;
import com.wellerix.nav.lineage.actions.RepeatableAction;
import com.wellerix.nav.lineage.api.LineageLink;
import com.wellerix.nav.lineage.api.LineageNode;
import com.wellerix.nav.mapreduce.model.Job;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Removes MapReduce and YARN operations whose job writes through a Hive or Pig output format,
 * along with their INSTANCE_OF children, unless they are seeds or have a seed child.
 */
public class RemoveMRPhysicalEndpoints implements LineageAction, RepeatableAction {
  private static final Logger LOG = LoggerFactory.getLogger(RemoveMRPhysicalEndpoints.class);

  @Override
  public void apply(LineageContext context) {
    // toList takes an immutable snapshot, so the operation list is fixed before any removal.
    List<LineageNode> mrNodes = FluentIterable.from(context.getAllNodes()).filter(new Predicate<LineageNode>() {
      @Override
      public boolean apply(LineageNode node) {
        EntityType entityType = node.getEntity().getType();
        SourceType sourceType = node.getEntity().getSourceType();
        return EntityType.OPERATION.equals(entityType) &&
            (SourceType.MAPREDUCE.equals(sourceType) || SourceType.YARN.equals(sourceType));
      }
    }).toList();
    List<Long> physicalNodesToDelete = Lists.newLinkedList();
    for (LineageNode node : mrNodes) {
      if (!node.isSeedEntity() && !isTemplateOfSeed(context, node)) {
        // Every MAPREDUCE or YARN operation reaching this point is cast to Job, so such entities
        // must be Job instances.
        Job job = (Job) node.getEntity();
        // A null output format becomes an empty string, which matches neither name, so that job is
        // kept. Matching is by substring, so any format class name containing either text
        // qualifies.
        String outputFormat = Strings.nullToEmpty(job.getOutputFormat());
        // Only jobs writing through the Hive or Pig output format are removed.
        if (outputFormat.contains("HiveOutputFormatImpl") || outputFormat.contains("PigOutputFormat")) {
          physicalNodesToDelete.add(job.getId());
          //remove the templates corresponding to the job endpoints being deleted.
          Set<LineageLink> childrenByType = node.getChildrenByType(RelationshipType.INSTANCE_OF);
          for (LineageLink childByType : childrenByType) {
            physicalNodesToDelete.add(childByType.getId());
          }
        }
      }
    }
    for (LineageNode node : context.getNodes(physicalNodesToDelete)) {
      LOG.debug("dropping node {}", node);
      node.remove(context);
    }
  }

  /**
   * Returns true as soon as any child, through any relation type, is a seed; a node without
   * children returns false.
   */
  private boolean isTemplateOfSeed(LineageContext context, LineageNode node) {
    Map<RelationshipType, Set<LineageLink>> children = node.getChildren();
    for (Collection<LineageLink> childIds : children.values()) {
      Set<LineageNode> childNodes = context.getLineageNodes(childIds);
      for (LineageNode childNode : childNodes) {
        if (childNode.isSeedEntity()) {
          return true;
        }
      }
    }
    return false;
  }
}
