package com.wellerix.nav.lineage.predicate;

import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.lineage.LineageContext;
import com.wellerix.nav.lineage.api.LineageNode;
import com.wellerix.nav.lineage.api.Util;
import com.google.common.base.Predicate;

import java.util.Set;

/**
 * A Predicate that rejects a File whose parent directory has a logical end and accepts
 * all other nodes.
 */
public class FileForLogicalPhysicalPredicate implements Predicate<LineageNode> {

  private final LineageContext context;

  public FileForLogicalPhysicalPredicate(LineageContext context) {
    this.context = context;
  }

  @Override
  public boolean apply(LineageNode node) {
    // Only files are filtered; every other entity type passes.
    if (EntityType.FILE.equals(node.getEntity().getType())) {
      Set<LineageNode> directoryNodes = context.getLineageNodes(
          node.getParentsByType(Relation.RelationshipType.PARENT_CHILD));

      // only the first parent directory is checked
      for (LineageNode directory : directoryNodes) {
        // With several directory parents, the set's iteration order decides which one is checked.
        return !Util.hasLogicalEnd(directory);
      }
    }

    // Also reached by a file with no directory parent in the context, which is accepted.
    return true;
  }
}
