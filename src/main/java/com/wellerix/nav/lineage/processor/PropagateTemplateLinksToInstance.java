/*
 * Folds template nodes into the requested instances that are linked to them by INSTANCE_OF. For
 * each requested node and each of its INSTANCE_OF parents, the instance's source type is checked
 * against LineageBuilder.TEMPLATE_SOURCE_TYPES. When it matches, the template's non-INSTANCE_OF
 * children and its CONTROL_FLOW and DATA_FLOW parents are linked to the instance in both
 * directions. The template is then removed whether or not it was folded.
 */
package com.wellerix.nav.lineage.processor;

import com.wellerix.nav.core.model.Relation.RelationshipType;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.lineage.LineageBuilder;
import com.wellerix.nav.lineage.LineageContext;
import com.wellerix.nav.lineage.actions.LineageAction;
import com.wellerix.nav.lineage.api.LineageLink;
import com.wellerix.nav.lineage.api.LineageNode;

import java.util.Collection;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class PropagateTemplateLinksToInstance implements LineageAction {

  @Override
  public void apply(LineageContext context) {
    // Only requested ids are visited, so templates reached only from other instances stay in the
    // graph.
    Set<LineageNode> requestedEntities = context.getNodes(context.getEntityIds());
    for(LineageNode entity : requestedEntities) {
      SourceType sourceType = entity.getEntity().getSourceType();
      Set<LineageLink> templateParents = entity.getParentsByType(RelationshipType.INSTANCE_OF);
      Collection<LineageNode> templateParentNodes = context.getLineageNodes(templateParents);
      for(LineageNode tnode : templateParentNodes) {
        // The test depends only on the instance's source type, so it gives the same answer for
        // every template of one instance.
        if(LineageBuilder.TEMPLATE_SOURCE_TYPES.contains(sourceType)) {
          // Everything aside from the instance of link goes to the instance.
          for(Entry<RelationshipType, Set<LineageLink>> children : tnode.getChildren()
              .entrySet()) {
            if (RelationshipType.INSTANCE_OF.equals(children.getKey())) {
              continue;
            }
            entity.addChildrenLinks(children.getKey(), children.getValue());
            // Update the children to point to the instance instead of template.
            Collection<LineageNode> cnodes = context.getLineageNodes(children.getValue());
            for (LineageNode cnode : cnodes) {
              // Both directions are written because each LineageNode keeps its own parent and
              // child sets.
              cnode.addParent(children.getKey(), entity.getId());
            }
          }

          // Move the template's flow parents to the instance.
          Map<RelationshipType, Set<LineageLink>> flowParents
            = tnode.getParents(RelationshipType.CONTROL_FLOW, RelationshipType.DATA_FLOW);
          // Parents of other types, such as PARENT_CHILD, are not moved to the instance.
          for (Entry<RelationshipType, Set<LineageLink>> parentLinks
            : flowParents.entrySet()) {
            entity.addParentLinks(parentLinks.getKey(), parentLinks.getValue());
            Collection<LineageNode> pnodes = context.getLineageNodes(parentLinks.getValue());
            for (LineageNode pnode : pnodes) {
              pnode.addChild(parentLinks.getKey(), entity.getId());
            }
          }
        }
        // The template is removed from the lineage graph in either case.
        tnode.remove(context);
      }
    }
  }
}
