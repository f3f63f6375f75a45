/*
 * Folds INSTANCE_OF instances into the template node that owns them. For each node, its
 * INSTANCE_OF children are loaded, and the instance's child links and non-INSTANCE_OF parent links
 * are copied onto the template. Each copied link is mirrored on the neighbour at its other end,
 * and the instance is then removed from the context. A template keeps all of its instances when
 * any of them is a requested entity. Non-seed operation instances are also kept when
 * dropOperations is true.
 */
package com.wellerix.nav.lineage.processor;

import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.lineage.LineageBuilder;
import com.wellerix.nav.lineage.LineageContext;
import com.wellerix.nav.lineage.LineageOptions;
import com.wellerix.nav.lineage.actions.LineageAction;
import com.wellerix.nav.lineage.api.LineageLink;
import com.wellerix.nav.lineage.api.LineageNode;
import com.wellerix.nav.lineage.api.Util;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Moves the links of INSTANCE_OF instances onto the template they point to and removes the
 * instances.
 */
public class AddInstanceOfLinksToTemplate implements LineageAction {

  @Override
  public void apply(LineageContext context) {
    Collection<LineageNode> nodes = context.getLineage();
    // True when the option tested with 128L is not set in the context's lineage options.
    boolean dropOperations = !LineageOptions.isOptionSet(context.getLineageOptions(),
        128L);

    // iterate over a copy because nodes get removed while iterating
    for (LineageNode node : ImmutableSet.copyOf(nodes)) {

      Set<LineageLink> instances = node.getChildrenByType(
          Relation.RelationshipType.INSTANCE_OF);
      // If even one instance id is among the requested entity ids, none of this node's instances
      // are merged, so the requested one stays in the graph.
      boolean instancesContainRequested = !Sets.intersection(Util.getLinkIds(instances),
          context.getEntityIds()).isEmpty();

      if (instancesContainRequested) {
        continue;
      }

      Set<LineageNode> instanceNodes = context.getLineageNodes(instances);


      for (LineageNode instance : instanceNodes) {
        EntityType instanceType = instance.getEntity().getType();
        // A skipped instance is neither merged nor removed, so it stays in the lineage with its
        // own links.
        if (!instance.isSeedEntity() &&
            LineageBuilder.OPERATION_ENTITY_TYPES.contains(instanceType) && dropOperations) {
          continue;
        }
        for (Map.Entry<Relation.RelationshipType, Set<LineageLink>> children :
                instance.getChildren().entrySet()) {
          // Each copied child link is mirrored on the child, so the child now also lists this node
          // as a parent of the same type.
          node.addChildrenLinks(children.getKey(), children.getValue());
          for (LineageNode childNode : context.getLineageNodes(children.getValue())) {
            childNode.addParent(children.getKey(), node.getId());
          }
        }

        for (Map.Entry<Relation.RelationshipType, Set<LineageLink>> parentLinks : instance.getParents().entrySet()) {
          // The instance's INSTANCE_OF parent links are not copied, so the template does not
          // inherit the instance's INSTANCE_OF tie.
          if (Relation.RelationshipType.INSTANCE_OF.equals(parentLinks.getKey())) {
            continue;
          }
          node.addParentLinks(parentLinks.getKey(), parentLinks.getValue());
          for (LineageNode parentNode : context.getLineageNodes(parentLinks.getValue())) {
            parentNode.addChild(parentLinks.getKey(), node.getId());
          }
        }
        // Removal happens only after every link has been copied, so the instance's links can still
        // be read while they are moved.
        instance.remove(context);
      }
    }
  }
}
