/*
 * Walks a Pig logical plan in dependency order and records lineage metadata for each relational
 * operator. LOAD and STORE become PigRelation entities whose fields are persisted; other operators
 * become PigOperation objects whose fields are registered but, with the default persistField, not
 * written. Relation-level and field-level data-flow edges go into the context's data-flow
 * multimap, keyed by target identity. At each STORE the visitor walks those edges backwards from
 * the stored relation and its fields to saved ancestors, then persists one DATA_FLOW relation per
 * destination and source type. FOREACH inner plans are handed to NavInnerLogicalPlanVisitor, which
 * gets this visitor as a collaborator.
 */
package com.wellerix.nav.pig.parser;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.core.model.relations.DataFlowRelation;
import com.wellerix.nav.core.model.relations.ParentChildRelation;
import com.wellerix.nav.hdfs.extractor.HdfsIdGenerator;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.pig.model.PigField;
import com.wellerix.nav.pig.model.PigOperation;
import com.wellerix.nav.pig.model.PigOperationExecution;
import com.wellerix.nav.pig.model.PigRelation;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.pig.data.DataType;
import org.apache.pig.impl.logicalLayer.FrontendException;
import org.apache.pig.newplan.DependencyOrderWalker;
import org.apache.pig.newplan.Operator;
import org.apache.pig.newplan.OperatorPlan;
import org.apache.pig.newplan.logical.expression.DereferenceExpression;
import org.apache.pig.newplan.logical.expression.LogicalExpression;
import org.apache.pig.newplan.logical.expression.LogicalExpressionPlan;
import org.apache.pig.newplan.logical.expression.ProjectExpression;
import org.apache.pig.newplan.logical.relational.LOCogroup;
import org.apache.pig.newplan.logical.relational.LOCross;
import org.apache.pig.newplan.logical.relational.LODistinct;
import org.apache.pig.newplan.logical.relational.LOFilter;
import org.apache.pig.newplan.logical.relational.LOForEach;
import org.apache.pig.newplan.logical.relational.LOJoin;
import org.apache.pig.newplan.logical.relational.LOLoad;
import org.apache.pig.newplan.logical.relational.LORank;
import org.apache.pig.newplan.logical.relational.LOSort;
import org.apache.pig.newplan.logical.relational.LOSplit;
import org.apache.pig.newplan.logical.relational.LOSplitOutput;
import org.apache.pig.newplan.logical.relational.LOStore;
import org.apache.pig.newplan.logical.relational.LOUnion;
import org.apache.pig.newplan.logical.relational.LogicalPlan;
import org.apache.pig.newplan.logical.relational.LogicalRelationalNodesVisitor;
import org.apache.pig.newplan.logical.relational.LogicalRelationalOperator;
import org.apache.pig.newplan.logical.relational.LogicalSchema;
import org.apache.pig.newplan.logical.relational.LogicalSchema.LogicalFieldSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Visitor whose per-script state lives in savedEntities (identity to persisted id, filled by
 * LOAD/STORE) and in the shared context's data-flow map, so one instance should visit the whole
 * plan.
 */
class NavLogicalPlanVisitor extends LogicalRelationalNodesVisitor {
  private final static Logger LOG = LoggerFactory.getLogger(NavLogicalPlanVisitor.class);

  /**
   * Selects the direction of the unlinked HDFS relation: LOAD flows from HDFS into Pig, STORE
   * flows from Pig out to HDFS.
   */
  private enum EndpointOperationType {LOAD, STORE}

  /**
   * The context of this visitor.
   */
  protected final NavLogicalPlanVisitorContext context;

  /**
   * Stores the destination identities to be used to create source to target lineages.
   */
  private Set<String> destinations;
  /**
   * Local storage for saved entities of current script.
   */
  private Map<String, Long> savedEntities;

  /**
   * DependencyOrderWalker visits every operator after its predecessors, so predecessor identities
   * and traversal marks already exist when a consumer is visited; destinations stays null until a
   * STORE is visited.
   */
  NavLogicalPlanVisitor(OperatorPlan lp, NavLogicalPlanVisitorContext context) throws FrontendException {
    super(lp, new DependencyOrderWalker(lp));
    this.context = context;
    this.savedEntities = Maps.newHashMap();
  }

  @Override
  public void visit(LOLoad load) throws FrontendException {
    logStartVisit(load);
    // The load's file name becomes the relation's file-system path and the source of its unlinked
    // HDFS relation.
    visitEndPointOperation(load, load.getFileSpec().getFileName(),
        EndpointOperationType.LOAD);
    logEndVisit(load);
  }

  @Override
  public void visit(LOFilter filter) throws FrontendException {
    logStartVisit(filter);
    visitOperation(filter, "FILTER");
    logEndVisit(filter);
  }

  @Override
  public void visit(LOCogroup group) throws FrontendException {
    logStartVisit(group);
    // The operation itself is built like any other operator; the extra work below links the
    // synthetic "group" output field.
    PigOperation operation = visitOperation(group, "COGROUP");
    //lineage for group field
    Collection<LogicalExpressionPlan> logicalExpressions = group.getExpressionPlans().values();
    // Key expressions of every grouped input are merged, so COGROUP A BY x, B BY y records the
    // group field as fed by both the x and y field identities.
    Collection<String> parentFieldIds = Lists.newArrayList();
    for (LogicalExpressionPlan expPlan : logicalExpressions) {
      parentFieldIds.addAll(getPredecessorFieldIdsForLogicalExpression(expPlan, plan));
    }
    // If no expression resolves to a projected field, no group-field edge is recorded.
    if (!parentFieldIds.isEmpty()) {
      String groupFieldId = context.getPigIdGenerator().generateFieldIdentity(
          operation.getIdentity(), "group");
      createDataFlowForFields(parentFieldIds, groupFieldId);
    }

    logEndVisit(group);

  }

  /**
   * Edges are stored as target to sources, which is the direction getSources walks when it
   * searches backwards from a STORE.
   */
  protected void createDataFlowForFields(Collection<String> endpoint1Ids, String endpoint2Id) {
    context.getDataFlowRelations().putAll(endpoint2Id, endpoint1Ids);
  }

  @Override
  public void visit(LOForEach forEach) throws FrontendException {
    logStartVisit(forEach);
    LogicalPlan plan = forEach.getInnerPlan();

    // The inner visitor receives this visitor and the FOREACH identity so nested operators can
    // resolve predecessors and field ids through the outer plan.
    NavInnerLogicalPlanVisitor innerVisitor = new NavInnerLogicalPlanVisitor(plan, context, forEach,
        this, getOperatorIdentity(forEach));
    innerVisitor.visit();
    // The nested plan is walked first, then the FOREACH itself is recorded as an outer operation.
    innerVisitor.visitOuterOperator(forEach, "FOREACH");

    // Once marked as traversed, later expression lookups use this FOREACH itself as the
    // predecessor instead of looking through to its inputs.
    context.addTraversedLogicalOperator(forEach);

    logEndVisit(forEach);
  }

  @Override
  public void visit(LODistinct distinct) throws FrontendException {
    logStartVisit(distinct);
    visitOperation(distinct, "DISTINCT");
    logEndVisit(distinct);
  }

  @Override
  public void visit(LOJoin join) throws FrontendException {
    logStartVisit(join);
    visitOperation(join, "JOIN");
    logEndVisit(join);
  }

  /**
   * A CROSS is recorded with the same "JOIN" operation type as a real join.
   */
  @Override
  public void visit(LOCross join) throws FrontendException {
    logStartVisit(join);
    visitOperation(join, "JOIN");
    logEndVisit(join);
  }

  @Override
  public void visit(LOSplit split) throws FrontendException {
    logStartVisit(split);
    visitOperation(split, "SPLIT");
    logEndVisit(split);
  }

  @Override
  public void visit(LOSplitOutput splitOutput) throws FrontendException {
    logStartVisit(splitOutput);
    // One relations finder is shared by the relation-level lineage and the split-output field
    // finder, so both resolve predecessors the same way.
    RelationsPredecessorFinder rpFinder = getDefaultRelationsPredecessorFinder();

    visitOperation(splitOutput, "SPLIT_OUT", rpFinder,
        new SplitOutputFieldPredecessorFinder(context.getPigIdGenerator(), rpFinder, this));
    logEndVisit(splitOutput);
  }

  @Override
  public void visit(LORank rank) throws FrontendException {
    logStartVisit(rank);
    visitOperation(rank, "RANK");
    logEndVisit(rank);
  }

  @Override
  public void visit(LOSort sort) throws FrontendException {
    logStartVisit(sort);
    visitOperation(sort, "SORT");
    logEndVisit(sort);
  }

  @Override
  public void visit(LOUnion union) throws FrontendException {
    logStartVisit(union);
    RelationsPredecessorFinder rpFinder = getDefaultRelationsPredecessorFinder();
    // Union fields are matched to their inputs by UnionFieldPredecessorFinder, which wraps the
    // same relations finder used for relation lineage.
    visitOperation(union, "UNION", rpFinder,
        new UnionFieldPredecessorFinder(context.getPigIdGenerator(), rpFinder, this));
    logEndVisit(union);
  }

  @Override
  public void visit(LOStore store) throws FrontendException {
    logStartVisit(store);
    // A fresh set per STORE; persistField adds each stored field identity to it while the store's
    // schema is consumed just below.
    this.destinations = Sets.newHashSet();
    PigRelation relation = visitEndPointOperation(store, store.getFileSpec().getFileName(),
        EndpointOperationType.STORE);
    // The store-to-predecessor edge must exist before createSourceToTargetLineage, because
    // getSources starts from the store relation's identity.
    createLineageDependency(store, plan, getDefaultRelationsPredecessorFinder());
    logEndVisit(store);

    //Create source to target lineage whether full or partial
    this.destinations.add(relation.getIdentity());

    // Fields and the relation itself are now all destinations, so lineage is built at both field
    // and table level.
    createSourceToTargetLineage();

    // Cleared so that destinations exists only while a STORE is being visited.
    this.destinations = null;
  }

  /**
   * For each destination, the backward search yields saved ancestor identities, which are grouped
   * by entity type. For example, a stored field fed by two loaded fields yields one FIELD relation
   * with two source ids, while the store relation fed by a load relation yields one TABLE
   * relation.
   */
  private void createSourceToTargetLineage() {
    for (String dest : this.destinations) {
      Collection<String> srcFields = getSources(dest);
      //Group src ids by their type.
      Multimap<com.wellerix.nav.core.model.EntityType, String> srcTypeToSrcFields =
          getTypeForFields(srcFields);
      com.wellerix.nav.core.model.EntityType destType = context.getType(dest);

      for (com.wellerix.nav.core.model.EntityType srcType : srcTypeToSrcFields.keySet()) {
        Collection<String> srcIds = srcTypeToSrcFields.get(srcType);
        // getSources returns only identities present in savedEntities, so each maps to a persisted
        // id; the set collapses repeats.
        Collection<Long> longSrcIds=getLongSavedIds(srcIds);
        Long targetId = this.savedEntities.get(dest);
        //Don't persist relations that already exist.
        boolean relationExist = RelationsFactory.relationExist(context.getRelationManager(),
                Relation.RelationshipType.DATA_FLOW, longSrcIds, targetId);
        if (!relationExist) {
          DataFlowRelation relationship = DataFlowRelation.builder()
                  .id(context.getSequenceGenerator().getNextRelationId())
                  .sourceIds(longSrcIds)
                  .targetId(targetId)
                  .sourceSourceType(SourceType.PIG)
                  .targetSourceType(SourceType.PIG)
                  .sourceType(srcType)
                  .targetType(destType)
                  .extractorRunId(context.getExtractorRunId()).build();
          context.getRelationManager().persist(relationship, true);
        }
      }
    }
  }

  /**
   * Translates identities to persisted ids through savedEntities; returning a set removes
   * duplicate ids.
   */
  private Collection<Long> getLongSavedIds(Collection<String> stringIds) {
    Collection<Long> ret = Sets.newHashSet();
    for (String id : stringIds) {
      ret.add(savedEntities.get(id));
    }
    return ret;
  }

  /**
   * Gets the type of the given identities and returns a multimap of type to identities.
   *
   * @param ids identities to group by type.
   * @return the types to identities map.
   */
  private Multimap<com.wellerix.nav.core.model.EntityType, String> getTypeForFields(
          Collection<String> ids) {
    // A HashMultimap ignores a repeated identical type/id pair, so each identity appears once
    // under its type.
    Multimap<com.wellerix.nav.core.model.EntityType, String> multimap = HashMultimap.create();
    for (String id : ids) {
      multimap.put(context.getType(id), id);
    }
    return multimap;
  }

  /**
   * Traverses the data flow relations backwards till it finds saved entity dependencies.
   *
   * @param destination identity of the destination to search for dependencies.
   * @return identity of all ancestors that are saved.
   */
  private Collection<String> getSources(String destination) {
    // Performs a breadth-first backward walk over the context's data-flow map, starting at the
    // destination.
    Set<String> returnSet = Sets.newHashSet();
    Set<String> traversedEntities = Sets.newHashSet();
    List<String> toBeTraversedEntities = Lists.newArrayList();
    toBeTraversedEntities.add(destination);
    while (!toBeTraversedEntities.isEmpty()) {
      // Removing from the head keeps the queue FIFO, so nearer ancestors are expanded first.
      String entity = toBeTraversedEntities.remove(0);
      traversedEntities.add(entity);
      Set<String> sources = context.getDataFlowRelations().get(entity);
      // A node counts as a source only if it has no recorded inputs and was saved. A saved node
      // that has inputs is walked through, and an unsaved leaf contributes nothing because it adds
      // an empty difference to the queue.
      if (sources.isEmpty() && this.savedEntities.containsKey(entity)) {
        returnSet.add(entity);
      } else {
        // Subtracting visited identities stops a node that is already expanded from being queued
        // again, which keeps edge cycles from looping forever.
        toBeTraversedEntities.addAll(Sets.difference(sources, traversedEntities));
      }
    }
    return returnSet;
  }

  private PigRelation visitEndPointOperation(LogicalRelationalOperator operator,
      String fileName, EndpointOperationType opType) throws FrontendException {
    // The identity is derived from the operator, so the same LOAD/STORE in a re-processed script
    // maps to an existing entity when one is stored.
    String identity = getOperatorIdentity(operator);
    Optional<Entity> fetchedRelation = context.getElementManager().findById(identity);
    boolean pigRelationExists = fetchedRelation.isPresent();
    // An existing entity keeps its id and is persisted as a partial update; otherwise a new
    // element id is drawn.
    long pigRelationId = pigRelationExists ? fetchedRelation.get().getId() : context
        .getSequenceGenerator().getNextElementId();

    final PigOperationExecution ownerInst = this.context.getOwnerInst();

    PigRelation relation = new PigRelation(identity, pigRelationId, this.context.getResourceId());
    context.registerEntityType(relation.getIdentity(), com.wellerix.nav.core.model.EntityType.TABLE);
    relation.setScriptId(context.getScriptId());
    relation.setOriginalName(operator.getAlias() != null ? operator.getAlias() : "null");
    relation.setFileSystemPath(fileName);
    relation.setFirstClassParentId(ownerInst.getId());
    relation.setExtractorRunId(context.getExtractorRunId());
    relation.createParentPath(ownerInst.getOriginalName());

    this.context.getElementManager().persist(relation, pigRelationExists);
    // the parent relationship may have changed, so create the relation again
    if (!pigRelationExists || !ownerInst.getId().equals(fetchedRelation.get().getFirstClassParentId())) {
      boolean parentChildRelationExist = RelationsFactory.relationExist(context.getRelationManager(),
              Relation.RelationshipType.PARENT_CHILD, ownerInst.getId(), relation.getId());
      //Persist only if relation does not exist
      if (!parentChildRelationExist) {
        this.context.getRelationManager().persist(RelationsFactory
            .getOpInstRelationsRelationBuilder(this.context.getSequenceGenerator(), ownerInst,
                relation, this.context.getExtractorRunId()).build(), true);
      }
    }
    // Recorded before any STORE lineage is built, so getSources can treat this relation as a saved
    // endpoint.
    savedEntities.put(identity, relation.getId());
    // The schema is consumed only for a new relation, so an existing relation adds no fields to
    // savedEntities, adds none to destinations, and records no field edges in this visit.
    if (!pigRelationExists) {
      consumeRelationSchema(operator, operator.getSchema(), relation, getDefaultFieldPredecessorFinder(
          getDefaultRelationsPredecessorFinder()));
    }
    this.context.addTraversedLogicalOperator(operator);
    // The unlinked HDFS relation is created on every visit, whether or not the relation already
    // existed.
    createUnlinkedRelations(fileName, relation.getId(), opType);
    return relation;
  }

  /**
   * Creates the unlinked relations for HDFS-Pig flow, disregarding whether they already exist.
   *
   * @param fileName name of the file of the LOAD/STORE
   * @param relationId id of the pig relation of the load or store.
   * @param opType The type of the operation, i.e. LOAD or STORE
   */
  private void createUnlinkedRelations(String fileName, Long relationId,
      EndpointOperationType opType) {
    RelationManager rm = this.context.getRelationManager();
    // The file name is qualified against the default filesystem URL and HDFS working directory, so
    // relative and absolute paths reference the same HDFS entity.
    String hdfsPathRef = HdfsIdGenerator.generateHDFSPathRef(HdfsIdGenerator.getQualifiedPath(fileName,
        this.context.getDefaultFsUrl(), this.context.getHdfsWorkingDir()));

    DataFlowRelation.Builder<?> builder = DataFlowRelation.builder()
        .id(this.context.getSequenceGenerator().getNextRelationId())
            //Unlinked relations are always propagatable.
        .isUnlinked(true)
        .isPropagatable(true)
        .extractorRunId(this.context.getExtractorRunId());

    // LOAD points from the HDFS path reference to the Pig relation. STORE points the other way,
    // and any other opType adds no endpoints.
    if (opType == EndpointOperationType.LOAD) {
      builder.unlinkedSourceId(hdfsPathRef)
          .sourceSourceType(SourceType.HDFS)
          .targetId(relationId)
          .targetType(com.wellerix.nav.core.model.EntityType.TABLE)
          .targetSourceType(SourceType.PIG)
          .targetSourceId(this.context.getResourceId());
    } else if (opType == EndpointOperationType.STORE) {
      builder.sourceId(relationId)
          .sourceType(com.wellerix.nav.core.model.EntityType.TABLE)
          .sourceSourceType(SourceType.PIG)
          .sourceSourceId(this.context.getResourceId())
          .unlinkedTargetId(hdfsPathRef)
          .targetSourceType(SourceType.HDFS);
    }

    // Persisted with false as the second argument, unlike the other relations in this visitor,
    // which pass true.
    rm.persist(builder.build(), false);
  }

  /**
   * Convenience overload that uses the default relation finder and a field finder built on that
   * same instance.
   */
  private PigOperation visitOperation(LogicalRelationalOperator operator, String operationType)
          throws FrontendException {
    RelationsPredecessorFinder rpFinder = getDefaultRelationsPredecessorFinder();
    return visitOperation(operator, operationType, rpFinder, getDefaultFieldPredecessorFinder(rpFinder));
  }

  protected PigOperation visitOperation(LogicalRelationalOperator operator, String operationType,
      RelationsPredecessorFinder relationPredecessorFinder, FieldPredecessorFinder fieldPredecessorFinder)
          throws FrontendException {
    String identity = getOperatorIdentity(operator);
    // Each call draws a new element id, because operations are not looked up by identity the way
    // relations are.
    PigOperation operation = new PigOperation(identity,
        this.context.getSequenceGenerator().getNextElementId(), this.context.getResourceId());
    context.registerEntityType(operation.getIdentity(), com.wellerix.nav.core.model.EntityType.OPERATION);
    operation.setScriptId(context.getScriptId());
    String originalName = operator.getAlias() != null ? operator.getAlias() : "null";
    operation.setOriginalName(originalName);
    operation.setOperationType(operationType);
    operation.setFirstClassParentId(this.context.getOwnerInst().getId());
    operation.setExtractorRunId(this.context.getExtractorRunId());
    // Fields are registered and linked to predecessors through the field finder; with the default
    // persistField, nothing is written for non-LOAD/STORE operators.
    consumeOperatorSchema(operator, operator.getSchema(), operation, fieldPredecessorFinder);
    createLineageDependency(operator, plan, relationPredecessorFinder);
    this.context.addTraversedLogicalOperator(operator);
    return operation;
  }

  /**
   * Adds a relation-level edge from this operator's identity to every predecessor identity the
   * finder returns; with no predecessors, no edge is added.
   */
  private void createLineageDependency(LogicalRelationalOperator thisOperator, OperatorPlan plan,
      RelationsPredecessorFinder relationPredecessorFinder) {
    Collection<String> parentElementIds = relationPredecessorFinder.getPredecessorIds(
        plan, thisOperator);
    if (!parentElementIds.isEmpty()) {
      createDataFlowForRelations(parentElementIds, getOperatorIdentity(thisOperator));
    }
  }

  protected void createDataFlowForRelations(Collection<String> sourceIds, String targetId) {
    context.getDataFlowRelations().putAll(targetId, sourceIds);
  }

  /**
   * Consumes a relation's schema so each top-level field is linked to its table by a table-field
   * parent-child relation.
   */
  private void consumeRelationSchema(LogicalRelationalOperator operator, LogicalSchema logicalSchema,
      final PigRelation parentRelation, FieldPredecessorFinder fieldPredecessorFinder) throws FrontendException {
    Preconditions.checkArgument(parentRelation != null);
    if (logicalSchema == null) {
      return;
    }
    consumeSchema(operator, logicalSchema, parentRelation, parentRelation.getIdentity(),
        new Function<PigField, ParentChildRelation>() {
          @Override
          public ParentChildRelation apply(PigField input) {
            return RelationsFactory.getTableFieldRelationBuilder(context.getSequenceGenerator(),
                parentRelation, input, context.getExtractorRunId()).build();
          }
        }, fieldPredecessorFinder);
  }

  /**
   * Consumes an operation's schema with an operation-field parent-child provider; persistField
   * decides whether that provider is applied.
   */
  private void consumeOperatorSchema(LogicalRelationalOperator operator, LogicalSchema logicalSchema,
      final PigOperation parentOperation, FieldPredecessorFinder fieldPredecessorFinder) throws FrontendException {
    Preconditions.checkArgument(parentOperation != null);

    if (logicalSchema == null) {
      return;
    }

    consumeSchema(operator, logicalSchema, parentOperation, parentOperation.getIdentity(),
        new Function<PigField, ParentChildRelation>() {
          @Override
          public ParentChildRelation apply(PigField input) {
            return RelationsFactory.getOperationFieldRelationBuilder(context.getSequenceGenerator(),
                parentOperation, input, context.getExtractorRunId()).build();
          }
        }, fieldPredecessorFinder);
  }

  /**
   * Recursively registers each schema field and links it to field-level lineage. Nested tuple and
   * bag fields take their identity from the parent field's identity, while firstClassParent stays
   * the top relation or operation.
   */
  private void consumeSchema(LogicalRelationalOperator operator, LogicalSchema logicalSchema,
      Entity firstClassParent, String parentIdentity,
      Function<PigField, ? extends ParentChildRelation> pcRelationProvider,
      FieldPredecessorFinder fieldPredecessorFinder)
      throws FrontendException {

    // The ordinal restarts at 0 for each recursive call, so nested fields are numbered within
    // their own tuple or bag.
    int index = 0; // the ordinal position of this field
    if (logicalSchema == null)
      return;

    for (LogicalSchema.LogicalFieldSchema field : logicalSchema.getFields()) {
      // Unaliased fields are named "null"; two of them at the same level therefore generate the
      // same identity.
      String fieldName = field.alias != null ? field.alias : "null";
      String dataTypeName = DataType.findTypeName(field.type);
      String fieldIdentity = context.getPigIdGenerator().generateFieldIdentity(parentIdentity, fieldName);

      Optional<Entity> fetchedField = context.getElementManager().findById(fieldIdentity);
      // Reuses the stored id for a known field identity, so repeated extraction updates the field
      // instead of creating a new one.
      long pigFieldId = fetchedField.isPresent() ? fetchedField.get().getId() : context
          .getSequenceGenerator().getNextElementId();
      PigField pField = new PigField(fieldIdentity, pigFieldId, this.context.getResourceId());
      context.registerEntityType(pField.getIdentity(), com.wellerix.nav.core.model.EntityType.FIELD);
      pField.setOriginalName(fieldName);
      pField.setDataType(dataTypeName);
      pField.setIndex(index++);
      pField.setFirstClassParentId(context.getOwnerInst().getId());
      pField.setExtractorRunId(context.getExtractorRunId());
      pField.createParentPath(context.getOwnerInst().getOriginalName(), firstClassParent.getOriginalName());

      persistField(pField, pcRelationProvider, operator, fetchedField.isPresent());

      // Only tuples and bags are descended into; nested fields get a provider that makes this
      // field their parent, so maps and scalars stay leaves.
      if (isComplexDataType(field.type)) {
        consumeSchema(operator, field.schema, firstClassParent, fieldIdentity,
            new Function<PigField, ParentChildRelation>() {
              @Override
              public ParentChildRelation apply(PigField input) {
                return RelationsFactory.getNestedFieldRelationBuilder(context.getSequenceGenerator(),
                    pField, input, context.getExtractorRunId()).build();
              }
            }, fieldPredecessorFinder);
      }

      // Field lineage is keyed by the field's uid in the logical plan, which the field finder uses
      // to find matching upstream fields.
      createLineageDependency(operator, pField, field.uid, fieldPredecessorFinder);
    }

  }

  /**
   * Persists a Field, its relations and adds the field identity to the {@link #savedEntities}
   * to be used to create source to target lineages. The method persists only on LOAD/STORES
   *
   * @param pField PigField to persist.
   * @param pcRelationProvider PC relation provider for the given field. This provider will depend
   *                           on whether the parent is an operation or a relation.
   * @param operator the relational operator at hand.
   * @param isPartial whether the field already exists.
   */
  protected void persistField(PigField pField,
                              Function<PigField, ? extends ParentChildRelation> pcRelationProvider,
                              LogicalRelationalOperator operator, boolean isPartial) {
    // Only LOAD and STORE fields reach the element and relation managers and savedEntities; fields
    // of other operators exist only as identities in the data-flow map.
    if ((operator instanceof LOLoad) || (operator instanceof LOStore)) {
      context.getRelationManager().persist(pcRelationProvider.apply(pField), true);
      context.getElementManager().persist(pField, isPartial);

      savedEntities.put(pField.getIdentity(), pField.getId());
    }
    if (operator instanceof LOStore) {
      // Requires destinations to have been created by visit(LOStore) before the store's schema is
      // consumed.
      destinations.add(pField.getIdentity());
    }
  }

  /**
   * Adds a field-level edge from this field to every upstream field identity found for its uid;
   * none is added when the list is empty.
   */
  private void createLineageDependency(LogicalRelationalOperator thisOperator,
      PigField pField, long fieldUid, FieldPredecessorFinder fieldPredecessorFinder) throws FrontendException {
    Collection<String> predecessorFieldIds = fieldPredecessorFinder.getPredecessorIds(plan, thisOperator, fieldUid);

    if (!predecessorFieldIds.isEmpty()) {
      createDataFlowForFields(predecessorFieldIds, pField.getIdentity());
    }
  }

  /**
   * MAP is not treated as complex, so map values are never broken into nested fields.
   */
  private boolean isComplexDataType(byte type) {
    return type == DataType.BAG || type == DataType.TUPLE;
  }

  /**
   * @param operator The relational operator for which to generate an identity.
   * @return the identity of the operator within the pig script
   */
  protected String getOperatorIdentity(LogicalRelationalOperator operator) {
    return context.getPigIdGenerator().generateOperatorIdentity(operator, context);
  }

  private void logStartVisit(LogicalRelationalOperator operator) {
    LOG.debug("Visiting {}:{} at {}",
            new Object[] { operator.getName(), operator.getAlias(), operator.getLocation() });
  }

  private void logEndVisit(LogicalRelationalOperator operator) {
    LOG.debug("Visited {}:{} at {}", new Object[] { operator.getName(), operator.getAlias(),
        operator.getLocation() });
  }

  /**
   * A new finder is created on each call, bound to the current context and this visitor.
   */
  protected RelationsPredecessorFinder getDefaultRelationsPredecessorFinder() {
    return new BasicPredecessorFinder(this.context, this);
  }

  /**
   * The field finder is built on the given relations finder, so both levels resolve predecessors
   * consistently.
   */
  protected FieldPredecessorFinder getDefaultFieldPredecessorFinder(RelationsPredecessorFinder rpFinder) {
    return new FieldPredecessorFinder(context.getPigIdGenerator(), rpFinder, this);
  }

  /**
   * Scans an expression plan for projections and returns the identities of the upstream fields
   * they read. When the operator right after a projection is a dereference, the dereference's
   * field schema is used, so only the selected inner fields count. Any other look-ahead operator
   * is kept in nextOp and processed on the next loop pass.
   */
  Collection<String> getPredecessorFieldIdsForLogicalExpression(LogicalExpressionPlan expPlan,
      OperatorPlan plan) throws FrontendException {
    Iterator<org.apache.pig.newplan.Operator> it = expPlan.getOperators();
    org.apache.pig.newplan.Operator nextOp = null;
    Collection<String> predecessorFieldIds = Lists.newArrayList();
    // The loop also runs while a look-ahead operator is pending, so the last operator is still
    // handled after the iterator is exhausted.
    while (it.hasNext() || (nextOp != null)) {
      org.apache.pig.newplan.Operator currentOp = nextOp == null ? it.next() : nextOp;

      nextOp = null;

      Collection<LogicalFieldSchema> fields = Lists.newArrayList();

      if (currentOp instanceof ProjectExpression) {
        ProjectExpression pe = (ProjectExpression) currentOp;
        if (it.hasNext()) {
          nextOp = it.next();
          if (nextOp instanceof DereferenceExpression) {
            currentOp = nextOp;
            nextOp = null;
          }
        }
        // Nested schemas are flattened to their leaves, so a projected tuple contributes each of
        // its inner fields rather than the tuple itself.
        fields.addAll(getInnerMostFields(((LogicalExpression) currentOp).getFieldSchema()));

        LogicalRelationalOperator operator = pe.findReferent();

        Collection<LogicalRelationalOperator> preds;
        // An operator that is not yet traversed has no field identities, so its predecessors stand
        // in; a traversed one is used directly.
        if (!context.containsTraversedLogicalOperator(operator)) {
          preds = getDefaultRelationsPredecessorFinder().getPredecessors(plan, operator);
        } else {
          preds = Collections.singleton(operator);
        }
        // Fixes the predecessor set found above, so the field finder resolves uids against exactly
        // those operators.
        RelationsPredecessorFinder rpf = new PredefinedRelationsPredecessorFinder(preds, this);

        FieldPredecessorFinder fpf = new FieldPredecessorFinder(context.getPigIdGenerator(), rpf, this);

        for (LogicalFieldSchema field : fields) {
          predecessorFieldIds.addAll(fpf.getPredecessorIds(expPlan, operator, field.uid));
        }
      }
    }

    return predecessorFieldIds;
  }

  /**
   * Collects leaf field schemas level by level; for example, tuple(a, tuple(b, c)) yields [a, b,
   * c]. A null schema yields an empty list, and a field with no nested schema yields itself.
   */
  private static Collection<LogicalFieldSchema> getInnerMostFields(LogicalFieldSchema fs) {
    if (fs == null) {
      return Collections.emptyList();
    }

    if (fs.schema == null) {
      return Collections.singleton(fs);
    }

    List<LogicalFieldSchema> returnList = Lists.newArrayList();

    Collection<LogicalSchema> nestedSchemas = Lists.newArrayList(fs.schema);

    // Each pass records the leaves of the current level and queues the nested schemas for the next
    // pass, ending when a level has no nested schemas left.
    while (!nestedSchemas.isEmpty()) {
      Collection<LogicalSchema> newNestedSchemas = Lists.newArrayList();

      for (LogicalSchema s : nestedSchemas) {
        for (LogicalFieldSchema field : s.getFields()) {
          if (field.schema == null) {
            returnList.add(field);
          } else {
            newNestedSchemas.add(field.schema);
          }
        }
      }

      nestedSchemas = newNestedSchemas;
    }

    return returnList;
  }
}
