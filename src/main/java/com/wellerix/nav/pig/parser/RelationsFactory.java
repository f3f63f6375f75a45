package com.wellerix.nav.pig.parser;

import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.core.model.relations.InstanceOfRelation;
import com.wellerix.nav.core.model.relations.ParentChildRelation;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.solr.RelationsQuery;
import com.wellerix.nav.persist.solr.SolrQueryBuilder;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.wellerix.nav.persist.solr.filter.FilterUtils;
import com.wellerix.nav.pig.model.PigField;
import com.wellerix.nav.pig.model.PigOperation;
import com.wellerix.nav.pig.model.PigOperationExecution;
import com.wellerix.nav.pig.model.PigRelation;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.Collections;

/**
 * A helper class that is used to create the various relationships classes used
 * by PIG.
 */
public class RelationsFactory {

  /**
   * Returns the parent child relation builder.
   * @param pRelation the parent relation.
   * @param pField the child field.
   * @return p The builder.
   */
  public static ParentChildRelation.Builder<?> getTableFieldRelationBuilder(
      SequenceGenerator sequenceGenerator, PigRelation pRelation,
      PigField pField, String extractorRunId) {
    return ParentChildRelation
        .builder()
        .id(sequenceGenerator.getNextRelationId())
        .parentId(pRelation.getId())
        .parentType(pRelation.getType())
        .childId(pField.getId())
        .childType(pField.getType())
        .sourceType(SourceType.PIG)
        .extractorRunId(extractorRunId);
  }

  /**
   * Returns the parent child relation builder.
   * @param parentField the parent field.
   * @param pField the child field.
   * @return p The builder.
   */
  public static ParentChildRelation.Builder<?> getNestedFieldRelationBuilder(
      SequenceGenerator sequenceGenerator, PigField parentField,
      PigField pField, String extractorRunId) {
    return ParentChildRelation
        .builder()
        .id(sequenceGenerator.getNextRelationId())
        .parentId(parentField.getId())
        .parentType(parentField.getType())
        .childId(pField.getId())
        .childType(pField.getType())
        .sourceType(SourceType.PIG)
        .extractorRunId(extractorRunId);
  }

  /**
   * Returns a parent child field relation builder.
   * @param pOperation The parent operation.
   * @param pField The child field.
   * @return p The relation builder preset with some fields.
   */
  public static ParentChildRelation.Builder<?>
      getOperationFieldRelationBuilder(
          SequenceGenerator sequenceGenerator,
          PigOperation pOperation, PigField pField, String extractorRunId) {
    return ParentChildRelation
        .builder()
        .id(sequenceGenerator.getNextRelationId())
        .parentId(pOperation.getId())
        .parentType(pOperation.getType())
        .childId(pField.getId())
        .childType(pField.getType())
        .sourceType(SourceType.PIG)
        .extractorRunId(extractorRunId);

  }

  /**
   * Returns an instance of relation builder that links a pig operation to its
   * instance.
   * @param sequenceGenerator
   * @param operation The pig operation
   * @param opInst The pig operation instance at runtime.
   * @param extractorRunId The extractor run this parsing is part of
   * @return The instance of relation builder.
   */
  public static InstanceOfRelation.Builder<?>
      getOperationInstanceRelationBuilder(
          SequenceGenerator sequenceGenerator,
          PigOperation operation,
          PigOperationExecution opInst,
          String extractorRunId) {
    return InstanceOfRelation
        .builder()
        .id(sequenceGenerator.getNextRelationId())
        .templateId(operation.getId())
        .templateType(operation.getType())
        .instanceId(opInst.getId())
        .instanceType(opInst.getType())
        .sourceType(SourceType.PIG)
        .extractorRunId(extractorRunId);
  }

  /**
   * Creates a transformation relationship builder.
   * @param parent The op inst 'registry'.
   * @param child The new op template.
   * @param extractorRunId The extractor run this parsing is part of
   * @return p The relation builder.
   */
  public static ParentChildRelation.Builder<?>
      getOpInstTransformationsRelationBuilder(
          SequenceGenerator sequenceGenerator,
          PigOperationExecution parent,
          PigOperation child,
          String extractorRunId) {
    return ParentChildRelation
        .builder()
        .id(sequenceGenerator.getNextRelationId())
        .parentId(parent.getId())
        .parentType(parent.getType())
        .childId(child.getId())
        .childType(child.getType())
        .sourceType(SourceType.PIG)
        .extractorRunId(extractorRunId);
  }

  /**
   * Creates an OpInst/Relation parent child relationship factory.
   * @param parent The Operation instance.
   * @param child The relation instance, whether I/O or not.
   * @param extractorRunId The extractor run this parsing is part of
   * @return The relation builder.
   */
  public static ParentChildRelation.Builder<?>
      getOpInstRelationsRelationBuilder(SequenceGenerator sequenceGenerator,
      PigOperationExecution parent,
      PigRelation child,
      String extractorRunId) {
    return ParentChildRelation
        .builder()
        .id(sequenceGenerator.getNextRelationId())
        .parentId(parent.getId())
        .parentType(parent.getType())
        .childId(child.getId())
        .childType(child.getType())
        .sourceType(SourceType.PIG)
        .extractorRunId(extractorRunId);
  }

  /**
   * Checks if a relationship exists in the graph.
   * This is a expensive method and should only be used
   * when necessary.
   * @param rm The relation manager.
   * @param relType The type of relationship.
   * @param ep1Id The parent id.
   * @param ep2Id The child id.
   * @return true if the relation is fetched at least once from the persistence.
   */
  public static boolean relationExist(RelationManager rm, Relation.RelationshipType relType,
      Long ep1Id, Long ep2Id) {
    return relationExist(rm, relType, Collections.singleton(ep1Id), ep2Id);
  }

  /**
   * Version of the relationship existence check that
   * allows multiple parent source ids: the relation will be
   * considered present if at least one of the relation is present.
   * @param rm The relation manager.
   * @param relType The type of relationship.
   * @param ep1Id The parent id.
   * @param ep2Id The child id.
   * @return True if the relationship already exists, false otherwise.
   */
  public static boolean relationExist(RelationManager rm, Relation.RelationshipType relType,
      Collection<Long> ep1Id, Long ep2Id) {
    RelationsQuery q = SolrQueryBuilder.fromRelations();
    Filter query = q.ep1Ids.in(ep1Id).and(q.ep2Ids.in(new Long[] { ep2Id }))
        .and(q.type.eq(relType))
        .and(FilterUtils.not(q.userSpecified.isTrue()));
    Iterable<? extends Relation> fetchedRelations = rm.query(query);
    return !Iterables.isEmpty(fetchedRelations);
  }

}
