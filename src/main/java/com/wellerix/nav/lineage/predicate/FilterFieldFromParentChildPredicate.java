package com.wellerix.nav.lineage.predicate;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.lineage.api.LineageNode;
import com.google.common.base.Predicate;

import java.util.EnumSet;

/**
 * Accepts nodes that are not Fields, and Fields only if they come from source type Pig or HDFS.
 */

public class FilterFieldFromParentChildPredicate implements Predicate<LineageNode> {

  /**
   * Fields from any other source type are rejected, including one whose source type is null.
   */
  private static final EnumSet<SourceType> FIELD_PARENT_SOURCE_TYPES =  EnumSet.of(SourceType.PIG,
      SourceType.HDFS);

  @Override
  public boolean apply(LineageNode node) {
    Entity entity = node.getEntity();
    SourceType sourceType = entity.getSourceType();
    EntityType entityType = entity.getType();
    // Non-field nodes are always accepted, whatever their source type.
    return EntityType.FIELD.equals(entityType) ? FIELD_PARENT_SOURCE_TYPES.contains(sourceType) : true;
  }
}
