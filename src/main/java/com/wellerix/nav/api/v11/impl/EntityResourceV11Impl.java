/*
 * Answers v11 entity API lookups by walking the relation graph between cluster templates, cluster
 * instances, sources, operations and operation executions. Each public method opens an
 * ElementManager and a RelationManager for the whole call and hands them to private helpers. The
 * helpers build Solr filters on relations and read their endpoint ids. INSTANCE_OF links a
 * template to an instance, or an operation to an execution, with the first at endpoint 1.
 * PARENT_CHILD links an instance to its sources. The operation lookup chains the instance, source,
 * execution and operation steps in that order, and ends with a paged entity query that uses the
 * caller's limit and cursor mark.
 */
package com.wellerix.nav.api.v11.impl;

import com.wellerix.nav.api.model.ClustersForOperationsResponse;
import com.wellerix.nav.api.v1.impl.ApiUtils;
import com.wellerix.nav.api.v11.EntityResourceV11;
import com.wellerix.nav.api.v9.impl.EntityResourceV9Impl;
import com.wellerix.nav.core.model.ClusterTemplate;
import com.wellerix.nav.core.model.DeploymentType;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Operation;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.custom.MetaModelRegistry;
import com.wellerix.nav.events.EventService;
import com.wellerix.nav.hive.extractor.HiveIdGenerator;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.persist.solr.EntitiesQuery;
import com.wellerix.nav.persist.solr.RelationsQuery;
import com.wellerix.nav.persist.solr.SolrQueryBuilder;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.wellerix.nav.persistence.relational.dao.MetadataUpdateDAO;
import com.wellerix.nav.search.SchemaField;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.utils.ElementReaders;
import com.wellerix.nav.utils.EntityResultBatch;
import com.wellerix.nav.utils.HueUtility;
import com.wellerix.nav.utils.solr.SolrUtils;
import com.google.common.base.Functions;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.solr.client.solrj.SolrQuery;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("entityResourceV11")
public class EntityResourceV11Impl extends EntityResourceV9Impl implements EntityResourceV11 {
  /**
   * Number of operation execution ids resolved per relation query when executions are mapped to
   * operations.
   */
  private static final int MAX_BATCH_SIZE = 1000;
  /**
   * Once at least this many operation ids are collected, no further execution batches are started.
   */
  private static final int MAX_ENTITIES_SIZE = 100000;

  /**
   * Supplies a fresh RelationManager per request, just as the inherited emf does for
   * ElementManagers.
   */
  private final RelationManagerFactory rmf;

  @Autowired
  public EntityResourceV11Impl(ElementManagerFactory emf, SequenceGenerator sequenceGenerator,
                               ElementReaders readers, HiveIdGenerator hiveIdGenerator,
                               HueUtility hueUtility, EventService eventService,
                               MetadataUpdateDAO metadataUpdateDAO, MetaModelRegistry registry,
                               NavOptions options, RelationManagerFactory rmf) {
    super(emf, sequenceGenerator, readers, hiveIdGenerator, hueUtility, eventService,
        metadataUpdateDAO, registry, options);
    this.rmf = rmf;
  }

  @Override
  public EntityResultBatch getOperationsByClusterTemplateId(String clusterTemplateId,
                                                            Integer limit, String cursorMark) {
    // Long.valueOf below throws NumberFormatException for a non-numeric id, so only null is
    // screened here.
    Preconditions.checkArgument(clusterTemplateId != null,
        "Cluster template id must not be null.");
    Long longClusterTemplateId = Long.valueOf(clusterTemplateId);

    try (
      ElementManager em = emf.createElementManager();
      RelationManager rm = rmf.createRelationManager();
    ) {
      // This check runs before any relation is read. It throws IllegalStateException if the
      // template does not exist and IllegalArgumentException if its deployment type is not ALTUS.
      Preconditions.checkArgument(DeploymentType.ALTUS.equals(
          fetchClusterTypeByClusterTemplateId(longClusterTemplateId, em)),
          "Cluster type must be transient.");
      // Only the most recently created instance of the template is considered. When there is no
      // instance, the method returns null rather than an empty batch.
      Optional<Long> instanceId = getLatestInstanceIdByTemplateId(
          longClusterTemplateId, em, rm);
      if (!instanceId.isPresent()) return null;
      Collection<Long> sourceIds = getSourceIdsByInstanceId(instanceId.get(), rm);
      Iterable<? extends Entity> operationExecutions =
          getOperationExecutionsBySourceIds(sourceIds, em);
      // Executions are resolved to operations in batches and collected in a set, so an operation
      // that ran many times appears once.
      Collection<Long> operationIds =
          getOperationIdsByOperationExecutions(operationExecutions, rm);

      // The collected ids become a query string so that em.query can page through the operations
      // with limit and cursorMark.
      String query = fetchEntitiesByIdsQuery(operationIds);
      return em.query(query, limit, cursorMark, SolrUtils.ELEMENT_QUERY_ALIASES);
    }
  }

  @Override
  public EntityResultBatch getOperationExecutionsByClusterInstanceId(String clusterInstanceId,
                                                                     Integer limit,
                                                                     String cursorMark) {
    Preconditions.checkArgument(clusterInstanceId != null,
        "Cluster instance id must not be null.");
    Long longClusterInstanceId = Long.valueOf(clusterInstanceId);

    try (
        ElementManager em = emf.createElementManager();
        RelationManager rm = rmf.createRelationManager();
    ) {
      // An unknown instance id yields null before the type check, while a failure to resolve its
      // template throws.
      Optional<Entity> instance = em.findByLongId(longClusterInstanceId);
      if (!instance.isPresent()) return null;
      // Resolves the instance's template through its single INSTANCE_OF relation and requires that
      // template to be ALTUS.
      Preconditions.checkArgument(DeploymentType.ALTUS.equals(
          fetchClusterTypeByClusterInstanceId(longClusterInstanceId, em, rm)),
          "Cluster type must be transient.");
      Collection<Long> sourceIds = getSourceIdsByInstanceId(longClusterInstanceId, rm);
      // Unlike the template path, executions are queried directly by source id, so this response
      // lists executions rather than operations.
      String query = fetchOperationExecutionsBySourceIdsQuery(sourceIds);
      return em.query(query, limit, cursorMark, SolrUtils.ELEMENT_QUERY_ALIASES);
    }
  }

  @Override
  public ClustersForOperationsResponse getClusterTemplatesFromOperations(
      List<String> operationIds) {
    // mapping is keyed by operation id and holds only operations that resolved to at least one
    // template. clusterTemplateIds is the union of those templates and feeds the final bulk fetch.
    Map<String, Set<String>> mapping = Maps.newHashMap();
    Set<String> clusterTemplateIds = Sets.newHashSet();

    Preconditions.checkArgument(CollectionUtils.isNotEmpty(operationIds),
      "Operation Ids must not be null");

    try (
        ElementManager em = emf.createElementManager();
        RelationManager rm = rmf.createRelationManager();
    ) {
      // Ids that match no entity are absent from the returned set, so they produce neither a
      // mapping entry nor an error.
      Set<? extends Entity> operations =
          em.findByLongIds(ApiUtils.transformEntityIds(operationIds));

      for (Entity operation: operations) {
        // Any non-operation id aborts the whole request with IllegalArgumentException, even after
        // earlier operations were processed.
        Preconditions.checkArgument(operation.getType().equals(EntityType.OPERATION),
            "Id must be of operation");
        Long sourceId = operation.getSourceId();
        Source source = (Source) em.findByLongId(sourceId).orNull();
        Preconditions.checkState(source != null, "Unable to fetch source.");
        Set<String> templateIds;
        // For a template source, templates are reached through the sources of the operation's
        // executions. For any other source, the operation's own source id is walked directly.
        // isTrue treats a null flag as false.
        if (BooleanUtils.isTrue(source.isSourceTemplate())) {
          templateIds = getClusterTemplateIdsForHMSOperation((Operation) operation, rm);
        } else {
          templateIds = getClusterTemplateIdsForSourceId(Lists.newArrayList(sourceId), rm);
        }
        if (!templateIds.isEmpty()) {
          clusterTemplateIds.addAll(templateIds);
          mapping.put(operation.getId().toString(), templateIds);
        }
      }

      // One bulk fetch loads every distinct template referenced by mapping.
      Set<? extends Entity> clusters =
          em.findByLongIds(ApiUtils.transformEntityIds(clusterTemplateIds));

      // The raw cast drops the wildcard element type of the fetched entity set.
      return new ClustersForOperationsResponse((Set) clusters, mapping);
    }
  }

  private Set<String> getClusterTemplateIdsForHMSOperation(Operation operation,
                                                           RelationManager rm) {
    // Gets cluster template ids for HMS operation, by querying for sourceIds of instance_of
    // relations with the hive operation, and then running the standard getClusterTemplates
    // function
    RelationsQuery relationsQuery = SolrQueryBuilder.fromRelations();

    // The operation sits at endpoint 1 of INSTANCE_OF relations whose endpoint 2 is one of its
    // executions.
    Filter IORelationsFilter =
        relationsQuery.ep1Ids.in(operation.getId()).and(relationsQuery.type.eq(
            Relation.RelationshipType.INSTANCE_OF)).and(relationsQuery.unlinked.eq(false));

    Set<Long> opInstanceSrcIds = Sets.newHashSet();
    Collection<? extends Relation> IORelations = rm.query(IORelationsFilter.getQueryString());
    for (Relation relation: IORelations) {
      // Takes the source id of each execution endpoint. The set removes duplicates when many
      // executions share a source.
      opInstanceSrcIds.add(relation.getEndPointSourceId(Relation.RelationshipRole.ENDPOINT2));
    }
    return getClusterTemplateIdsForSourceId(opInstanceSrcIds, rm);
  }

  private Set<String> getClusterTemplateIdsForSourceId(Collection<Long> sourceIds,
                                                       RelationManager rm) {
    Set<String> templateIds = Sets.newHashSet();
    // Empty input returns an empty set at once, so no relation query is issued with an empty id
    // list.
    if (CollectionUtils.isEmpty(sourceIds)) {
      return templateIds;
    }

    RelationsQuery relationsQuery = SolrQueryBuilder.fromRelations();
    // Step one matches sources at endpoint 2 of PARENT_CHILD relations; the cluster instances are
    // the parents at endpoint 1.
    Filter parentChildRelationsFilter = relationsQuery.ep2Ids.in(sourceIds).
        and(relationsQuery.type.eq(Relation.RelationshipType.PARENT_CHILD)).and(relationsQuery
            .unlinked.eq(false));

    Collection<? extends Relation> parentChildRelations =
        rm.query(parentChildRelationsFilter.getQueryString());
    Collection<Long> instanceIds = Sets.newHashSet();
    for (Relation relation: parentChildRelations) {
      instanceIds.addAll(relation.getEndPointIds(Relation.RelationshipRole.ENDPOINT1));
    }

    // Step two runs only when some instance was found. Templates are endpoint 1 of INSTANCE_OF
    // relations that point at those instances, and their ids are turned into strings to match the
    // response mapping.
    if (!instanceIds.isEmpty()) {
      RelationsQuery ioRelationsQuery = SolrQueryBuilder.fromRelations();
      Filter IORelationsFilter =
          ioRelationsQuery.ep2Ids.in(instanceIds).and(relationsQuery.type.eq(
              Relation.RelationshipType.INSTANCE_OF)).and(relationsQuery.unlinked.eq(false));

      Collection<? extends Relation> ioRelations =
          rm.query(IORelationsFilter.getQueryString());
      for (Relation relation: ioRelations) {
        Collection<Long> template = relation.getEndPointIds(Relation.RelationshipRole.ENDPOINT1);
        templateIds.addAll(FluentIterable.from(template)
            .transform(Functions.toStringFunction())
            .toSet());
      }
    }
    return templateIds;
  }

  private Optional<Long> getLatestInstanceIdByTemplateId(Long templateId,
      ElementManager em, RelationManager rm) {
    Collection<Long> instanceIds = Sets.newHashSet();

    RelationsQuery relationsQuery = SolrQueryBuilder.fromRelations();
    Filter fetchInstanceOfRelations = relationsQuery.ep1Ids.in(templateId)
        .and(relationsQuery.type.eq(Relation.RelationshipType.INSTANCE_OF))
        .and(relationsQuery.unlinked.eq(false));

    Collection<? extends Relation> instanceOfRelations =
        rm.query(fetchInstanceOfRelations.getQueryString());
    for (Relation relation : instanceOfRelations) {
      instanceIds.addAll(relation.getEndPointIds(Relation.RelationshipRole.ENDPOINT2));
    }

    EntitiesQuery entitiesQuery = SolrQueryBuilder.fromEntities();
    // Sorting the instance entities by created time, newest first, makes the first result the
    // latest instance. For example, instances created at 10, 30 and 20 come back as 30, 20, 10,
    // and the id of the one at 30 is returned.
    Filter fetchEntitiesById = entitiesQuery.id.in(instanceIds).terms();
    fetchEntitiesById.addOrderBy(
        SolrQuery.SortClause.desc(SchemaField.CREATED.getFieldName()));

    Iterator<? extends Entity> instance = em.query(fetchEntitiesById).iterator();
    return instance.hasNext() ? Optional.of(instance.next().getId()) : Optional.<Long>absent();
  }

  private Collection<Long> getSourceIdsByInstanceId(Long instanceId,
                                                                RelationManager rm) {
    // Ids keep the order of the relation results, and duplicate child ids are not removed.
    Collection<Long> sourceIds = Lists.newLinkedList();

    RelationsQuery q = SolrQueryBuilder.fromRelations();
    // Restricting endpoint 2 to SOURCE entities keeps other kinds of children of the instance out
    // of the result.
    Filter filter = q.ep1Ids.in(instanceId)
        .and(q.type.eq(Relation.RelationshipType.PARENT_CHILD))
        .and(q.endpoint2Type.eq(EntityType.SOURCE))
        .and(q.unlinked.eq(false));

    Collection<? extends Relation> parentChildRelations =
        rm.query(filter.getQueryString());
    for (Relation relation : parentChildRelations) {
      sourceIds.addAll(relation.getEndPointIds(Relation.RelationshipRole.CHILD));
    }

    return sourceIds;
  }

  private Iterable<? extends Entity> getOperationExecutionsBySourceIds(
      Collection<Long> sourceIds, ElementManager em) {
    EntitiesQuery q = SolrQueryBuilder.fromEntities();
    Filter filter = q.srcId.in(sourceIds).terms()
        .and(q.type.eq(EntityType.OPERATION_EXECUTION));
    // The result is consumed once by the batching loop in getOperationIdsByOperationExecutions.
    return em.query(filter);
  }

  private Collection<Long> getOperationIdsByOperationExecutions(
      Iterable<? extends Entity> operationExecutions, RelationManager rm) {
    Iterator<? extends Entity> iterator = operationExecutions.iterator();

    Collection<Long> operationIds = Sets.newHashSet();
    Collection<Long> operationExecutionIds = Lists.newArrayListWithExpectedSize(MAX_BATCH_SIZE);
    long numOpExec = 0;

    // The cap is checked between iterations and grows only when a batch is resolved, so the total
    // can exceed MAX_ENTITIES_SIZE by up to one batch's operations.
    while (iterator.hasNext() && operationIds.size() < MAX_ENTITIES_SIZE) {
      operationExecutionIds.add(iterator.next().getId());
      numOpExec++;
      // A batch is flushed every 1000 executions and once more when the iterator runs out. For
      // example, 2500 executions give relation queries of 1000, 1000 and 500 ids, and a fresh list
      // replaces each flushed one.
      if (!iterator.hasNext() || numOpExec % MAX_BATCH_SIZE == 0) {
        operationIds.addAll(
            getOperationIdsByOperationExecutionIds(operationExecutionIds, rm));
        operationExecutionIds = Lists.newArrayListWithExpectedSize(MAX_BATCH_SIZE);
      }
    }
    return operationIds;
  }

  private Collection<Long> getOperationIdsByOperationExecutionIds(
      Collection<Long> operationExecutionIds, RelationManager rm) {
    // Duplicate operation ids can occur here; the caller's set removes them.
    Collection<Long> operationIds = Lists.newArrayListWithExpectedSize(MAX_BATCH_SIZE);
    RelationsQuery q = SolrQueryBuilder.fromRelations();
    Filter filter = q.ep2Ids.in(operationExecutionIds).terms()
        .and(q.type.eq(Relation.RelationshipType.INSTANCE_OF)).and(q.unlinked.eq(false));

    Collection<? extends Relation> relations = rm.query(filter.getQueryString());
    for (Relation relation : relations) {
      operationIds.addAll(relation.getEndPointIds(Relation.RelationshipRole.ENDPOINT1));
    }
    return operationIds;
  }

  private DeploymentType fetchClusterTypeByClusterTemplateId(Long templateId,
                                                             ElementManager em) {
    Optional<Entity> templateOptional = em.findByLongId(templateId);
    // A missing template throws IllegalStateException, and an entity of another kind with this id
    // fails the cast below with ClassCastException.
    Preconditions.checkState(templateOptional.isPresent(), "Cluster template not found.");

    ClusterTemplate template = (ClusterTemplate) templateOptional.get();
    return template.getDeploymentType();
  }

  private DeploymentType fetchClusterTypeByClusterInstanceId(Long instanceId,
                                                             ElementManager em,
                                                             RelationManager rm) {
    RelationsQuery q = SolrQueryBuilder.fromRelations();
    Filter filter = q.ep2Ids.in(instanceId)
        .and(q.type.eq(Relation.RelationshipType.INSTANCE_OF))
        .and(q.unlinked.eq(false));

    // getOnlyElement throws unless exactly one INSTANCE_OF relation points at the instance, so the
    // instance must belong to a single template.
    Iterable<? extends Relation> relations = rm.query(filter);
    Long templateId = Iterables.getOnlyElement(relations)
        .getEndPointId(Relation.RelationshipRole.ENDPOINT1);

    return fetchClusterTypeByClusterTemplateId(templateId, em);
  }

  private String fetchEntitiesByIdsQuery(Collection<Long> ids) {
    EntitiesQuery q = SolrQueryBuilder.fromEntities();
    Filter filter = q.id.in(ids).terms();
    return filter.getQueryString();
  }

  private String fetchOperationExecutionsBySourceIdsQuery(Collection<Long> sourceIds) {
    EntitiesQuery q = SolrQueryBuilder.fromEntities();
    Filter filter = q.srcId.in(sourceIds).terms()
        .and(q.type.eq(EntityType.OPERATION_EXECUTION));

    return filter.getQueryString();
  }
}
