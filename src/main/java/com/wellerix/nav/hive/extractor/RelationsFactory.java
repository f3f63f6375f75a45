/*
 * Static helpers that return partly filled relation builders for Hive metadata: database to table,
 * column set to column or columns, query to query part, query to execution, and Hive table to a
 * physical object. Each method takes the next relation id from the given sequence generator as
 * soon as it is called, marks the relation as coming from Hive and records the extractor run id.
 * The caller sets any remaining fields and calls build.
 */
package com.wellerix.nav.hive.extractor;

import static com.wellerix.nav.core.model.EntityType.TABLE;
import static com.wellerix.nav.core.model.SourceType.HIVE;

import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.core.model.relations.InstanceOfRelation;
import com.wellerix.nav.core.model.relations.LogicalPhysicalRelation;
import com.wellerix.nav.core.model.relations.ParentChildRelation;
import com.wellerix.nav.hive.model.HColumn;
import com.wellerix.nav.hive.model.HQuery;
import com.wellerix.nav.hive.model.HQueryExecution;
import com.wellerix.nav.hive.model.HQueryPart;
import com.wellerix.nav.hive.model.NamedColumnSet;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;

import java.util.Collection;

import javax.annotation.Nonnull;

public class RelationsFactory {
  /**
   * Returns a new {@link com.wellerix.nav.core.model.relations.ParentChildRelation.Builder} for {@code Database->Table}
   * relations.
   */
  public static ParentChildRelation.Builder<?> getDbTableRelationBuilder(SequenceGenerator sequenceGenerator, long id, NamedColumnSet ns, String extractorRunId) {
    // The database id comes from the caller, while the child id and child type are read from the
    // column set.
    return ParentChildRelation.builder()
        .id(sequenceGenerator.getNextRelationId())
        .parentId(id)
        .parentType(EntityType.DATABASE)
        .childId(ns.getId())
        .childType(ns.getType())
        .sourceType(HIVE)
        .extractorRunId(extractorRunId);
  }

  /**
   * Returns a new {@link com.wellerix.nav.core.model.relations.InstanceOfRelation.Builder} for a {@code Query ->
   * QueryExecution} relation.
   */
  public static InstanceOfRelation.Builder<?>  getQueryExecRelationBuilder(SequenceGenerator sequenceGenerator, HQuery query,
                                                                     HQueryExecution queryExec, String extractorRunId) {
    // The query is the template and the execution its instance, so many executions can point to
    // one query.
    return InstanceOfRelation.builder()
            .id(sequenceGenerator.getNextRelationId())
            .templateId(query.getId())
            .templateType(query.getType())
            .instanceId(queryExec.getId())
            .instanceType(queryExec.getType())
            .sourceType(HIVE)
            .extractorRunId(extractorRunId);
  }

  public static ParentChildRelation.Builder<?> getColumnSetRelationBuilder(SequenceGenerator sequenceGenerator,
                                                                 NamedColumnSet ns, HColumn col, String extractorRunId) {
    // Links one column to its column set; the overload below puts many columns in a single
    // relation.
    return ParentChildRelation.builder()
        .id(sequenceGenerator.getNextRelationId())
        .parentId(ns.getId())
        .parentType(ns.getType())
        .childId(col.getId())
        .childType(col.getType())
        .extractorRunId(extractorRunId)
        .sourceType(HIVE);
  }

  public static ParentChildRelation.Builder<?>  getQueryPartRelationBuilder(SequenceGenerator sequenceGenerator,
                                                       HQuery query, HQueryPart part, String extractorRunId) {
    // The query is the parent and the query part the child, mirroring createParentChildRelation in
    // the push extractor.
    return ParentChildRelation.builder()
        .id(sequenceGenerator.getNextRelationId())
        .parentId(query.getId())
        .parentType(query.getType())
        .childId(part.getId())
        .childType(part.getType())
        .sourceType(HIVE)
        .extractorRunId(extractorRunId);
  }

  public static ParentChildRelation.Builder<?> getColumnSetRelationBuilder(SequenceGenerator sequenceGenerator,
      NamedColumnSet ns, Collection<HColumn> cols, String extractorRunId) {
    // An empty collection throws IllegalStateException here, before a relation id is taken,
    // because the child type below is read from the first column.
    Preconditions.checkState(!cols.isEmpty());
    return ParentChildRelation.builder()
        .id(sequenceGenerator.getNextRelationId())
        .parentId(ns.getId())
        .parentType(ns.getType())
        .childrenIds(Collections2.transform(cols, new Function<HColumn, Long>() {
          @Override
          public Long apply(@Nonnull HColumn c) {
            return c.getId();
          }
        }))
        .childType(cols.iterator().next().getType())
        .extractorRunId(extractorRunId)
        .sourceType(HIVE);
  }

  public static LogicalPhysicalRelation.Builder<?> getTableFSRelationBuilder(
      SequenceGenerator sequenceGenerator,
      long tableId,
      long tableSourceId,
      EntityType lPhysicalType,
      SourceType physicalSourceType,
      String physicalId,
      String extractorRunId) {
    // The logical side is always a Hive TABLE; the physical side is recorded only as an unlinked
    // id string with isUnlinked set, and the relation is marked propagatable.
    return LogicalPhysicalRelation.builder()
        .id(sequenceGenerator.getNextRelationId()).logicalId(tableId).logicalType(TABLE)
        .logicalSourceType(HIVE).logicalSourceId(tableSourceId).physicalType(lPhysicalType)
        .physicalSourceType(physicalSourceType).isPropagatable(true)
        .extractorRunId(extractorRunId)
        .unlinkedPhysicalId(physicalId).isUnlinked(true);
  }
}
