/*
 * Marks each lineage node whose entity has the OOZIE source type and the OPERATION type as a seed
 * when at least one of its INSTANCE_OF children is already a seed. The work is done in one pass
 * over context.getLineage() and reads seed flags set before this action runs.
 */
package com.wellerix.nav.lineage.actions;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.lineage.LineageContext;
import com.wellerix.nav.lineage.api.LineageLink;
import com.wellerix.nav.lineage.api.LineageNode;
import com.wellerix.nav.lineage.api.Util;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Set Oozie operation entities as seed if any of their INSTANCE_OF children
 * is a seed entity.
 */
public class SetWorkflowTemplateAsSeed implements LineageAction {
  private static final Logger LOG =
      LoggerFactory.getLogger(SetWorkflowTemplateAsSeed.class);

  @Override
  public void apply(LineageContext context) {
    for (LineageNode node : context.getLineage()) {
      Entity entity = node.getEntity();
      if (SourceType.OOZIE.equals(entity.getSourceType())
          && EntityType.OPERATION.equals(entity.getType())) {
        Set<LineageLink> instances = node.getChildrenByType(Relation.RelationshipType.INSTANCE_OF);
        // Child link ids are resolved through context.getNodes, and only the nodes it returns are
        // checked.
        for (LineageNode instance : context.getNodes(Util.getLinkIds(instances))) {
          if (instance.isSeedEntity()) {
            LOG.debug("Marking as seed node: {}.", node);
            node.setSeedEntity(true);
            // One seed child is enough, so the scan stops at the first one.
            break;
          }
        }
      }
    }
  }
}
