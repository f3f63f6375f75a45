/*
 * Creates relation builders that link Hive entities, pre-filled with both endpoints' identities
 * and types, SourceType.HIVE and the extractor run id. Three methods produce parent-child
 * builders: database to table or view, table or view to column, and query to query part. The
 * fourth produces a template-instance builder from a query to one of its executions. Each returns
 * an unbuilt builder, so callers can still set more fields before building.
 */
package com.wellerix.nav.hive.extractor;

import com.wellerix.nav.core.model.RelationIdGenerator;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.core.model.relations.InstanceOfRelation;
import com.wellerix.nav.core.model.relations.ParentChildRelation;
import com.wellerix.nav.hive.model.HColumn;
import com.wellerix.nav.hive.model.HDatabase;
import com.wellerix.nav.hive.model.HQuery;
import com.wellerix.nav.hive.model.HQueryExecution;
import com.wellerix.nav.hive.model.HQueryPart;
import com.wellerix.nav.hive.model.NamedColumnSet;

/**
 * Class with static factory methods used to create Hive relationships.
 */
class RelationsFactory {

  /**
   * The database is the parent and the column set the child; the child type is read from
   * ns.getType(), so a table and a view give different child types.
   */
  public static ParentChildRelation.Builder<?> getDbTableRelationBuilder
      (RelationIdGenerator idGenerator, HDatabase hDb, NamedColumnSet ns,
          String extractorRunId) {
    return ParentChildRelation.builder()
        .idGenerator(idGenerator) // TODO make all these params?
        .parentId(hDb.getIdentity())
        .parentType(hDb.getType())
        .childId(ns.getIdentity())
        .childType(ns.getType())
        .sourceType(SourceType.HIVE)
        .extractorRunId(extractorRunId);
  }

  /**
   * The query is the template and the execution the instance, so this one produces an
   * InstanceOfRelation rather than a parent-child relation.
   */
  public static InstanceOfRelation.Builder<?> getQueryExecRelationBuilder
      (RelationIdGenerator idGenerator, HQuery query, HQueryExecution queryExec,
      String extractorRunId) {
    return InstanceOfRelation.builder()
        .idGenerator(idGenerator)
        .templateId(query.getIdentity())
        .templateType(query.getType())
        .instanceId(queryExec.getIdentity())
        .instanceType(queryExec.getType())
        .sourceType(SourceType.HIVE)
        .extractorRunId(extractorRunId);
  }


  /**
   * The table or view is the parent and the column is the child, with both types taken from the
   * entities passed in.
   */
  public static ParentChildRelation.Builder<?> getColumnSetRelationBuilder
      (RelationIdGenerator idGenerator, NamedColumnSet ns, HColumn col, String extractorRunId) {
    return ParentChildRelation.builder()
        .idGenerator(idGenerator)
        .parentId(ns.getIdentity())
        .parentType(ns.getType())
        .childId(col.getIdentity())
        .childType(col.getType())
        .extractorRunId(extractorRunId)
        .sourceType(SourceType.HIVE);
  }

  /**
   * The query is the parent and the query part is the child.
   */
  public static ParentChildRelation.Builder<?> getQueryPartRelationBuilder
      (RelationIdGenerator idGenerator, HQuery query, HQueryPart part, String extractorRunId) {
    return ParentChildRelation.builder()
        .idGenerator(idGenerator)
        .parentId(query.getIdentity())
        .parentType(query.getType())
        .childId(part.getIdentity())
        .childType(part.getType())
        .sourceType(SourceType.HIVE)
        .extractorRunId(extractorRunId);
  }
}
