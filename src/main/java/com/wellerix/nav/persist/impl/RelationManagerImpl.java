/*
 * Stores relations in a Solr index and reads them back. Each relation becomes a flat document with
 * endpoint 1 and endpoint 2 fields, and each document becomes the typed relation that matches its
 * stored type name. Reads go through getRelations: it chooses endpoint fields from the requested
 * roles, splits the entity ids into chunked queries, runs each against the "/relations" handler
 * and merges the results into a set, optionally trimming endpoint ids to the requested entities.
 * Deletes call checkTransaction(true) and reads call checkTransaction(false) before touching the
 * index; the base manager calls the conversion and id-filter hooks defined here.
 */
package com.wellerix.nav.persist.impl;

import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.Relation.RelationshipRole;
import com.wellerix.nav.core.model.Relation.RelationshipType;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.core.model.relations.AliasRelation;
import com.wellerix.nav.core.model.relations.ConjointRelation;
import com.wellerix.nav.core.model.relations.ControlFlowRelation;
import com.wellerix.nav.core.model.relations.DataFlowRelation;
import com.wellerix.nav.core.model.relations.InstanceOfRelation;
import com.wellerix.nav.core.model.relations.LogicalPhysicalRelation;
import com.wellerix.nav.core.model.relations.ParentChildRelation;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.solr.RelationsQuery;
import com.wellerix.nav.persist.solr.SolrQueryBuilder;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.wellerix.nav.search.SchemaField;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.utils.CommonUtils;
import com.wellerix.nav.utils.RelationResultBatch;
import com.wellerix.nav.utils.solr.SolrResultSet;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.CommonParams;
import org.apache.solr.common.params.DisMaxParams;
import org.apache.solr.common.params.ModifiableSolrParams;

/**
 * Persistent manager of {@link Relation} instances.
 */
public class RelationManagerImpl extends AbstractSolrManager<Relation> implements
    RelationManager {

  /**
   * Query fields used when no role is given, so an entity id matches a relation on either
   * endpoint.
   */
  private static final ImmutableSet<String> EP_1_AND_2_FIELD_NAMES = ImmutableSet.of(SchemaField.EP1_IDS.getFieldName(),
      SchemaField.EP2_IDS.getFieldName());
  /**
   * Single-endpoint query field used when the requested roles select endpoint 1; with restriction
   * enabled it is also the only field whose ids get trimmed.
   */
  private static final ImmutableSet<String> EP_1_FIELD_NAME = ImmutableSet.of(SchemaField.EP1_IDS.getFieldName());
  /**
   * Endpoint 2 counterpart of EP_1_FIELD_NAME.
   */
  private static final ImmutableSet<String> EP_2_FIELD_NAME = ImmutableSet.of(SchemaField.EP2_IDS.getFieldName());
  private static final Logger LOG = Logger.getLogger(RelationManagerImpl.class);

  /**
   * Set as the qt parameter on every relation query built here, and passed to queryBatch for
   * cursor-based queries.
   */
  private static final String REQUEST_HANDLER = "/relations";


  private final SequenceGenerator sequenceGenerator;

  /**
   * The store is handed to the base constructor before the null check, so a null store fails with
   * a NullPointerException only after super returns; sequenceGenerator is stored unchecked.
   */
  @VisibleForTesting
  public RelationManagerImpl(SolrServer relationStore,
      NavOptions options,
      SequenceGenerator sequenceGenerator,
      SolrBatchRequestHandler batchedDocumentsQueue,
      SolrCommitHandler commitHandler) {

    super(relationStore, options, batchedDocumentsQueue, commitHandler);
    Preconditions.checkNotNull(relationStore, "Relation Store is null.");
    this.sequenceGenerator = sequenceGenerator;
  }

  /**
   * Validates every relation before deleting any, so a single relation that is not user specified
   * throws IllegalArgumentException and nothing is removed. Ids go into a set, so duplicates
   * collapse into one delete.
   */
  @Override
  public void deleteUserSpecifiedRelations(Collection<Relation> relations) {
    checkTransaction(true);
    Set<String> relationIds = Sets.newHashSet();
    for (Relation rel : relations) {
      Preconditions.checkArgument(rel.isUserSpecified(),
          String.format("Only user specified relations can be removed but %s was not", rel.getId()));
      relationIds.add(String.valueOf(rel.getId()));
    }
    deleteByIds(relationIds);
  }

  /**
   * Same id collection as deleteUserSpecifiedRelations but with no user-specified check, so any
   * relation can be removed.
   */
  public void deleteRelations(Collection<Relation> relations) {
    checkTransaction(true);
    Set<String> relationIds = Sets.newHashSet();
    for (Relation rel : relations) {
      relationIds.add(String.valueOf(rel.getId()));
    }
    deleteByIds(relationIds);
  }

  /**
   * String ids are matched against the identity field of the relations query.
   */
  @Override
  protected Filter createIdFilter(Collection<String> ids) {
    RelationsQuery q = SolrQueryBuilder.fromRelations();
    return q.identity.in(ids).terms();
  }

  /**
   * Numeric ids are matched against the id field rather than the identity field used for string
   * ids.
   */
  @Override
  protected Filter createLongIdFilter(Collection<Long> ids) {
    RelationsQuery q = SolrQueryBuilder.fromRelations();
    return q.id.in(ids).terms();
  }

  @Override
  protected Collection<? extends Relation> toCollection(Iterable<SolrDocument> docs) {
    // A linked list keeps the documents' iteration order in the returned collection.
    List<Relation> relations = Lists.newLinkedList();
    for (SolrDocument doc : docs) {
      relations.add(toRelation(doc));
    }

    return relations;
  }

  @Override
  protected Relation fromDocument(SolrDocument doc) {
    return toRelation(doc);
  }

  /**
   * Relation queries set their qt parameter themselves in executeRelationQueries and query, so the
   * params passed in are left unchanged.
   */
  @Override
  public void setRequestHandler(ModifiableSolrParams solrParams) {
    // do nothing
  }

  @Override
  protected SolrInputDocument toSolrInputDocument(Relation relation, boolean partial) {
    SolrInputDocument doc;

    // Validation runs first, so an invalid relation throws before any lookup or field is built.
    relation.validate();

    // Debug check whether the relation already exists.
    if (getOptions().getDevOptions().isSolrManagerDebugLogEnabled()) {
      if (!relation.isUnlinked()) {
        RelationsQuery q = SolrQueryBuilder.fromRelations();
        Filter query = q.ep1Ids
            .in(relation.getEndPointIds(RelationshipRole.ENDPOINT1))
            .and(q.ep2Ids.in(relation.getEndPointIds(RelationshipRole.ENDPOINT2)));
        Iterable<? extends Relation> fetchedRelations = query(query);
        if (!Iterables.isEmpty(fetchedRelations)) {
          boolean wasUnlinked = false;
          boolean hasSameIdentity = false;
          if (Iterables.size(fetchedRelations) == 1) {
            Relation onlyRelation = Iterables.getOnlyElement(fetchedRelations);
            wasUnlinked = onlyRelation.isUnlinked();
            hasSameIdentity = Objects.equal(onlyRelation.getId(), relation.getId());
          }
          if (!(wasUnlinked || hasSameIdentity)) {
            LOG.warn(String.format("Relation already exist: %s, " +
                    "ep1Ids: %s, ep2Ids: %s," +
                    " ep1Type: %s, ep2Type: %s," +
                    " ep1SrcType: %s, ep2SrcType: %s",
                relation.getType(),
                relation.getEndPointIds(RelationshipRole.ENDPOINT1),
                relation.getEndPointIds(RelationshipRole.ENDPOINT2),
                relation.getEndPointType(RelationshipRole.ENDPOINT1),
                relation.getEndPointType(RelationshipRole.ENDPOINT2),
                relation.getEndPointSourceType(RelationshipRole.ENDPOINT1),
                relation.getEndPointSourceType(RelationshipRole.ENDPOINT2)),
                new Throwable());
          }
        }
      }
    }

    doc = new SolrInputDocument();

    doc.addField(SchemaField.TYPE.getFieldName(), relation.getType().name());

    Collection<Long> endPoint1Ids = relation.getEndPointIds(RelationshipRole.ENDPOINT1);
    // Linked ids and unlinked string ids go into separate fields, and an empty collection is
    // passed through emptyToNullCollection.
    doc.addField(SchemaField.EP1_IDS.getFieldName(), CommonUtils.emptyToNullCollection(endPoint1Ids));
    Collection<String> unlinkedEndPoint1Ids = relation.getUnlinkedEndPointIds(RelationshipRole.ENDPOINT1);
    doc.addField(SchemaField.ENDPOINT1_IDS.getFieldName(),
            CommonUtils.emptyToNullCollection(unlinkedEndPoint1Ids));
    // Each endpoint must carry at least one linked or unlinked id, otherwise
    // IllegalStateException; a relation with an empty side cannot be written.
    Preconditions.checkState(CollectionUtils.isNotEmpty(endPoint1Ids)
            || CollectionUtils.isNotEmpty(unlinkedEndPoint1Ids));
    // Enum fields are stored by name, and a null enum stays null.
    doc.addField(SchemaField.ENDPOINT1_TYPE.getFieldName(),
            getEnumField(relation.getEndPointType(RelationshipRole.ENDPOINT1)));
    doc.addField(SchemaField.ENDPOINT1_SOURCE_TYPE.getFieldName(),
            getEnumField(relation.getEndPointSourceType(RelationshipRole.ENDPOINT1)));
    doc.addField(SchemaField.EP1_SOURCE_ID.getFieldName(), relation.getEndPointSourceId(RelationshipRole.ENDPOINT1));

    Collection<Long> endPoint2Ids = relation.getEndPointIds(RelationshipRole.ENDPOINT2);
    doc.addField(SchemaField.EP2_IDS.getFieldName(), CommonUtils.emptyToNullCollection(endPoint2Ids));
    Collection<String> unlinkedEndPoint2Ids = relation.getUnlinkedEndPointIds(RelationshipRole.ENDPOINT2);
    doc.addField(SchemaField.ENDPOINT2_IDS.getFieldName(),
            CommonUtils.emptyToNullCollection(unlinkedEndPoint2Ids));
    Preconditions.checkState(CollectionUtils.isNotEmpty(endPoint2Ids)
            || CollectionUtils.isNotEmpty(unlinkedEndPoint2Ids));
    doc.addField(SchemaField.ENDPOINT2_TYPE.getFieldName(),
            getEnumField(relation.getEndPointType(RelationshipRole.ENDPOINT2)));
    doc.addField(SchemaField.ENDPOINT2_SOURCE_TYPE.getFieldName(),
            getEnumField(relation.getEndPointSourceType(RelationshipRole.ENDPOINT2)));
    doc.addField(SchemaField.EP2_SOURCE_ID.getFieldName(), relation.getEndPointSourceId(RelationshipRole.ENDPOINT2));

    doc.addField(SchemaField.PROPAGATABLE.getFieldName(), relation.isPropagatable());
    doc.addField(SchemaField.PROPAGTR_ID.getFieldName(), relation.getPropagatorId());
    doc.addField(SchemaField.OPERATION_END_TIME.getFieldName(), relation.getOperationEndTime());

    // The id is read late, so a relation without an id throws NullPointerException only after the
    // other fields have been built.
    Long identity = relation.getId();
    Preconditions.checkNotNull(identity);
    doc.addField(SchemaField.ID.getFieldName(), identity);
    doc.addField(SchemaField.EXTRACTOR_RUN_ID.getFieldName(), relation.getExtractorRunId());

    // Stored as unlinked when either endpoint has an unlinked id or the relation itself says so.
    // For example, linked ep1 {5} with unlinked ep2 {"x"} stores true even if isUnlinked() is
    // false.
    Iterable<String> unlinkedIds = Iterables.concat(
            unlinkedEndPoint1Ids, unlinkedEndPoint2Ids);
    boolean isLinked = Iterables.isEmpty(unlinkedIds);
    doc.addField(SchemaField.UNLINKED.getFieldName(), !isLinked || relation.isUnlinked());

    boolean isUserSpecified = relation.isUserSpecified();
    doc.addField(SchemaField.USER_SPECIFIED.getFieldName(), isUserSpecified);

    boolean isPartial = relation.isPartial();
    // The partial field is written only when true; toRelation reads a missing value as false.
    if (isPartial) {
      doc.addField(SchemaField.PARTIAL.getFieldName(), relation.isPartial());
    }

    return doc;
  }

  /**
   * Null-tolerant conversion of an enum to its name, used for the endpoint type and source type
   * fields.
   */
  private String getEnumField(Enum<?> enumValue) {
    return enumValue == null ? null : enumValue.name();
  }

  @Override
  public Collection<Relation> getRelations(Set<Long> entityIds,
                                           Set<RelationshipType> types,
                                           Set<RelationshipRole> roles,
                                           Collection<String> fields) {
    // Delegates with attribute-value restriction off.
    return getRelations(entityIds, types, roles, fields, false);
  }

  @Override
  public Collection<Relation> getRelations(Set<Long> entityIds,
                                           Set<RelationshipType> types,
                                           Set<RelationshipRole> roles,
                                           Collection<String> fields,
                                           boolean restrictRelationsToMatchingAttrValues) {

    // Delegates with no extra query parameters.
    return getRelations(entityIds, types, roles, null, fields, restrictRelationsToMatchingAttrValues);
  }

  @Override
  public Collection<Relation> getUserSpecifiedRelations(Set<Long> entityIds,
                                           Set<RelationshipType> types,
                                           Set<RelationshipRole> roles) {

    // Adds a query parameter requiring USER_SPECIFIED to be true, requests an empty field list and
    // disables endpoint trimming.
    return getRelations(entityIds, types, roles,
        ImmutableMap.of(SchemaField.USER_SPECIFIED.getFieldName(), Lists.newArrayList((Object) true)),
        Collections.<String>emptyList(),
        false);
  }

  @Override
  public Collection<Relation> getRelations(
      Set<Long> entityIds,
      Set<RelationshipType> types,
      Set<RelationshipRole> roles,
      Map<String, ? extends Collection<Object>> queryParams,
      Collection<String> fields,
      boolean restrictRelationsToMatchingAttrValues) {

    // Read check comes first, so it applies even when the call then returns early for empty input.
    checkTransaction(false);

    // Types are mandatory: null or empty throws IllegalArgumentException. A null or empty entity
    // id set instead returns an immutable empty list without querying.
    Preconditions.checkArgument(types != null && !types.isEmpty());
    if (CollectionUtils.isEmpty(entityIds)) {
      return Collections.emptyList();
    }

    Collection<Relation> resultSet;

    // With no roles, one pass queries both endpoint fields. With roles, each endpoint gets its own
    // pass and the results are merged into a hash set.
    if (roles == null || roles.isEmpty()) {
      resultSet = queryRelationsHelper(entityIds, types, fields, EP_1_AND_2_FIELD_NAMES, queryParams,
          restrictRelationsToMatchingAttrValues);

    } else {
      resultSet = Sets.newHashSet();

      // Query each endpoint with the types whose role on that endpoint was requested.
      Collection<RelationshipType> endpoint1Types = filterTypesByEndpointRole(
          SchemaField.ENDPOINT1_IDS, types, roles);
      if (!endpoint1Types.isEmpty()) {
        resultSet.addAll(queryRelationsHelper(entityIds, endpoint1Types, fields, EP_1_FIELD_NAME, queryParams,
            restrictRelationsToMatchingAttrValues));
      }
      Collection<RelationshipType> endpoint2Types = filterTypesByEndpointRole(
          SchemaField.ENDPOINT2_IDS, types, roles);
      if (!endpoint2Types.isEmpty()) {
        resultSet.addAll(queryRelationsHelper(entityIds, endpoint2Types, fields, EP_2_FIELD_NAME, queryParams,
            restrictRelationsToMatchingAttrValues));
      }
    }

    return resultSet;
  }

  /**
   * Builds the parameter map, partitions the entity ids into query strings and runs them. When
   * restriction is on, the queried endpoint fields and the requested entity ids are passed on, so
   * endpoint ids are trimmed to the requested entities.
   */
  private Collection<Relation> queryRelationsHelper(
      Set<Long> entityIds,
      Collection<? extends RelationshipType> types,
      Collection<String> fieldsToReturn,
      Set<String> fieldNames,
      Map<String, ? extends Collection<?>> extraParams, boolean restrictRelationsToMatchingAttrValues) {

    // Restrict the query to the requested relation types.
    Preconditions.checkArgument(types.size() > 0);
    // The type entry is put after the extra parameters, so it replaces any TYPE key a caller
    // supplied. The extra map is copied, so the caller's map is never modified.
    Map<String, Collection<?>> typeMap = ImmutableMap.of(SchemaField.TYPE.getFieldName(), types);
    Map<String, Collection<?>> queryParams;
    Set<String> queryFields;
    if (extraParams != null) {
      queryParams = Maps.newHashMap(extraParams);
      queryParams.putAll(typeMap);
      queryFields = Sets.newHashSet(fieldNames);
    } else {
      queryParams = typeMap;
      queryFields = fieldNames;
    }

    // Break the query into chunks.
    Collection<String> relationQueries = partitionQuery(entityIds, queryParams);

    // Both stay null unless restriction is requested; null tells getFieldAsLongs to keep every
    // stored id.
    Set<String> cleanFields = null;
    Set<Long> cleanValues = null;
    if (restrictRelationsToMatchingAttrValues) {
      cleanFields = fieldNames;
      cleanValues = entityIds;
    }
    return executeRelationQueries(relationQueries, fieldsToReturn, queryFields, cleanFields, cleanValues);
  }

  /**
   * Looks up relations where the given entity plays the PARENT role and unions their children's
   * entity ids. A null parent id fails inside ImmutableSet.of with NullPointerException.
   */
  @Override
  public Collection<Long> getChildrenIds(Long parentEntityId) {

    Collection<Relation> pcRelations = getRelations(
        ImmutableSet.of(parentEntityId),
        ImmutableSet.of(RelationshipType.PARENT_CHILD),
        ImmutableSet.of(RelationshipRole.PARENT),
        Collections.<String>emptyList());

    Set<Long> children = Sets.newHashSet();
    for (Relation rel : pcRelations) {
      try {
        children.addAll(((ParentChildRelation) rel).getChildren().getEntityIds());
      } catch (ClassCastException e) {
        String message = "Requested PARENT_CHILD relations but got incorrect class: " + rel.getClass();
        throw new ClassCastException(message);
      }
    }
    return children;
  }

  /**
   * Collections2.filter returns a live filtered view of types rather than a copy. Null types never
   * pass.
   */
  private Collection<RelationshipType> filterTypesByEndpointRole(
      final SchemaField endpoint, Collection<RelationshipType> types,
      final Collection<RelationshipRole> roles) {
    return Collections2.filter(types, new Predicate<RelationshipType>() {
      @Override
      public boolean apply(@Nullable RelationshipType input) {
        if (input == null) {
          return false;
        }

        if (endpoint == SchemaField.ENDPOINT1_IDS) {
          return roles.contains(input.getEndpoint1Role());
        } else if (endpoint == SchemaField.ENDPOINT2_IDS) {
          return roles.contains(input.getEndpoint2Role());
        } else {
          // Any selector other than the two endpoint id fields matches nothing.
          return false;
        }
      }
    });
  }

  private Collection<Relation> executeRelationQueries(
      Collection<String> relationQueries,
      Collection<String> fieldsToReturn, Collection<String> queryFields,
      Set<String> fieldsToRestrict, Set<Long> restrictedValues) {
    // One SolrQuery is reused for every chunk. Only the q string changes, while the handler, query
    // fields and returned field list stay fixed.
    SolrQuery query = new SolrQuery();
    query.set(CommonParams.QT, REQUEST_HANDLER);
    // The query fields are joined with spaces, so each chunk's terms are matched against the
    // chosen endpoint id fields.
    query.set(DisMaxParams.QF, Joiner.on(' ').join(queryFields));
    addFieldList(query, fieldsToReturn);

    // A hash set drops relations that several chunks return more than once, using Relation
    // equality.
    Set<Relation> results = Sets.newHashSet();
    for (String relationQuery : relationQueries) {
      query.setQuery(relationQuery);

      SolrResultSet resultSet = new SolrResultSet(getSolrServer(), false, query);
      for (SolrDocument doc : resultSet) {
        // The restriction arguments go to every document, so trimming applies per result.
        Relation relation = toRelation(doc, fieldsToRestrict, restrictedValues);
        results.add(relation);
      }
    }

    return results;
  }

  /**
   * Direct casts: a stored value of another type throws ClassCastException.
   */
  private String getFieldAsString(SolrDocument doc, SchemaField field) {
    return (String) doc.getFieldValue(field.getFieldName());
  }

  private Long getFieldAsLong(SolrDocument doc, SchemaField field) {
    return (Long) doc.getFieldValue(field.getFieldName());
  }

  /**
   * Multi-valued field as strings. A missing or empty field gives an empty set.
   */
  private Collection<String> getFieldAsStrings(SolrDocument doc, SchemaField field) {
    Collection<Object> values = doc.getFieldValues(field.getFieldName());

    return CollectionUtils.isEmpty(values) ?
        Collections.<String>emptySet() :
        FluentIterable.from(values).transform(Functions.toStringFunction()).toSet();
  }

  /**
   * Keeps only ids present in restrictedValues, and only when this field is one of
   * fieldsToRestrict. For example, stored [1, 2, 3] with restrictedValues {2, 9} gives [2]. Nulls
   * are then dropped and the result is an immutable set in first-seen order; a missing field gives
   * an empty set.
   */
  private Collection<Long> getFieldAsLongs(SolrDocument doc, SchemaField field,
      Set<String> fieldsToRestrict, Set<Long> restrictedValues) {

    Collection<Long> values =  (Collection<Long>) doc.getFieldValue(field.getFieldName());
    if (values != null && !CollectionUtils.isEmpty(fieldsToRestrict)
        && fieldsToRestrict.contains(field.getFieldName())) {
      // Capacity is capped by the smaller of the two sizes, since no more ids can survive the
      // filter.
      int maxSize = Math.min(restrictedValues.size(), values.size());
      List<Long> clean = Lists.newArrayListWithCapacity(maxSize);
      for (Long v : values) {
        if (restrictedValues.contains(v)) {
          clean.add(v);
        }
      }
      ((ArrayList<Long>) clean).trimToSize();
      values = clean;
    }

    return CollectionUtils.isEmpty(values) ?
        Collections.<Long>emptySet() :
        FluentIterable.from(values).filter(Predicates.notNull()).toSet();
  }

  /**
   * Untrimmed conversion, used by fromDocument and toCollection.
   */
  private Relation toRelation(SolrDocument doc) {
    return toRelation(doc, null, null);
  }

  /**
   * Reads the shared endpoint fields first, then maps endpoint 1 and endpoint 2 onto the role
   * names of the stored type's builder.
   */
  private Relation toRelation(SolrDocument doc, Set<String> fieldsToRestrict,
      Set<Long> restrictedValues) {

    Long identity = getFieldAsLong(doc, SchemaField.ID);
    Collection<Long> ep1Ids = getFieldAsLongs(doc, SchemaField.EP1_IDS,
            fieldsToRestrict, restrictedValues);
    Collection<Long> ep2Ids = getFieldAsLongs(doc, SchemaField.EP2_IDS, fieldsToRestrict, restrictedValues);
    Collection<String> unlinkedEp1Ids = getFieldAsStrings(doc, SchemaField.ENDPOINT1_IDS);
    Collection<String> unlinkedEp2Ids = getFieldAsStrings(doc, SchemaField.ENDPOINT2_IDS);
    String ep1SourceTypeStr = getFieldAsString(doc, SchemaField.ENDPOINT1_SOURCE_TYPE);
    String ep2SourceTypeStr = getFieldAsString(doc, SchemaField.ENDPOINT2_SOURCE_TYPE);
    SourceType ep1SourceType = getSafeSourceType(ep1SourceTypeStr);
    SourceType ep2SourceType = getSafeSourceType(ep2SourceTypeStr);
    Long ep1SourceId = getFieldAsLong(doc, SchemaField.EP1_SOURCE_ID);
    Long ep2SourceId = getFieldAsLong(doc, SchemaField.EP2_SOURCE_ID);
    String ep1TypeStr = getFieldAsString(doc, SchemaField.ENDPOINT1_TYPE);
    EntityType ep1Type = getSafeEntityType(ep1TypeStr);
    String ep2TypeStr = getFieldAsString(doc, SchemaField.ENDPOINT2_TYPE);
    EntityType ep2Type = getSafeEntityType(ep2TypeStr);
    Long operationEndTime = getFieldAsLong(doc, SchemaField.OPERATION_END_TIME);

    // A TYPE value that is not a RelationshipType name throws IllegalArgumentException, and a
    // missing value throws NullPointerException.
    RelationshipType relationType = RelationshipType.valueOf(getFieldAsString(doc, SchemaField.TYPE));
    Relation.Builder<?> o;
    switch (relationType) {
      case CONTROL_FLOW:
        o = ControlFlowRelation
          .builder()
          .sourceIds(ep1Ids)
          .unlinkedSourceIds(unlinkedEp1Ids)
          .sourceSourceType(ep1SourceType)
          .targetIds(ep2Ids)
          .unlinkedEp2Ids(unlinkedEp2Ids)
          .targetSourceType(ep2SourceType)
          .sourceSourceId(ep1SourceId)
          .targetSourceId(ep2SourceId)
          .sourceType(ep1Type)
          .targetType(ep2Type);
        break;
      case DATA_FLOW:
        // Of the builders here, only DATA_FLOW is given the operation end time.
        o = DataFlowRelation
          .builder()
          .sourceIds(ep1Ids)
          .unlinkedSourceIds(unlinkedEp1Ids)
          .sourceSourceType(ep1SourceType)
          .targetIds(ep2Ids)
          .unlinkedTargetIds(unlinkedEp2Ids)
          .targetSourceType(ep2SourceType)
          .sourceSourceId(ep1SourceId)
          .targetSourceId(ep2SourceId)
          .sourceType(ep1Type)
          .targetType(ep2Type)
          .operationEndTime(operationEndTime);
        break;
      case INSTANCE_OF:
        // Both endpoints must share a source type (two nulls count as equal), otherwise
        // IllegalStateException. The template needs exactly one endpoint 1 id:
        // Iterables.getOnlyElement throws on zero or several.
        Preconditions.checkState(Objects.equal(ep1SourceType, ep2SourceType));
        o = InstanceOfRelation.builder()
          .templateId(Iterables.getOnlyElement(ep1Ids))
          .unlinkedEp1Ids(unlinkedEp1Ids)
          .instanceIds(ep2Ids)
          .unlinkedEp2Ids(unlinkedEp2Ids)
          .ep1SourceType(ep1SourceType)
          .ep2SourceType(ep2SourceType)
          .ep1SourceId(ep1SourceId)
          .ep2SourceId(ep2SourceId)
          .templateType(ep1Type)
          .instanceType(ep2Type);
        break;
      case PARENT_CHILD:
        o = ParentChildRelation.builder()
          .parentId(CollectionUtils.isEmpty(ep1Ids) ? null : Iterables.getOnlyElement(ep1Ids))
          .unlinkedParentId(CollectionUtils.isEmpty(unlinkedEp1Ids) ? null :
              Iterables.getOnlyElement(unlinkedEp1Ids))
          .childrenIds(ep2Ids)
          .unlinkedEp2Ids(unlinkedEp2Ids)
          .parentSourceType(ep1SourceType)
          .childSourceType(ep2SourceType)
          .parentSourceId(ep1SourceId)
          .childSourceId(ep2SourceId)
          .parentType(ep1Type)
          .childType(ep2Type);
        break;
      case ALIAS:
        o = AliasRelation.builder()
            .ep1Ids(ep1Ids)
            .unlinkedEp1Ids(unlinkedEp1Ids)
            .ep2Ids(ep2Ids)
            .unlinkedEp2Ids(unlinkedEp2Ids)
            .ep1SourceType(ep1SourceType)
            .ep2SourceType(ep2SourceType)
            .ep1SourceId(ep1SourceId)
            .ep2SourceId(ep2SourceId)
            .ep1Type(ep1Type)
            .ep2Type(ep2Type);
        break;
      case CONJOINT:
        o = ConjointRelation.builder()
            .ep1Ids(ep1Ids)
            .unlinkedEp1Ids(unlinkedEp1Ids)
            .ep2Ids(ep2Ids)
            .unlinkedEp2Ids(unlinkedEp2Ids)
            .ep1SourceType(ep1SourceType)
            .ep2SourceType(ep2SourceType)
            .ep1SourceId(ep1SourceId)
            .ep2SourceId(ep2SourceId)
            .ep1Type(ep1Type)
            .ep2Type(ep2Type);
        break;
      case LOGICAL_PHYSICAL:
        o = LogicalPhysicalRelation
          .builder()
          .logicalId(
            CollectionUtils.isEmpty(ep1Ids) ? null
              : Iterables.getOnlyElement(ep1Ids))
          .physicalIds(ep2Ids)
          .unlinkedLogicalIds(unlinkedEp1Ids)
          .unlinkedPhysicalIds(unlinkedEp2Ids)
          .logicalSourceType(ep1SourceType)
          .physicalSourceType(ep2SourceType)
          .logicalSourceId(ep1SourceId)
          .physicalSourceId(ep2SourceId)
          .logicalType(ep1Type)
          .physicalType(ep2Type);
        break;
      default:
        // Types outside the handled cases fail here instead of yielding a partial relation.
        throw new RuntimeException("Unsupported relation type: " + relationType.name());
    }

    // Shared fields are applied after the type-specific ones. Propagatable and unlinked are set
    // only when stored, so the builder's defaults apply otherwise; a missing user-specified or
    // partial flag becomes false.
    o.id(identity);
    o.propagatorId(getFieldAsLong(doc, SchemaField.PROPAGTR_ID));
    Boolean isPropagatable = (Boolean) doc.getFieldValue(SchemaField.PROPAGATABLE.getFieldName());
    if (isPropagatable != null) {
      o.isPropagatable(isPropagatable);
    }
    Boolean isUnlinked = (Boolean) doc.getFieldValue(SchemaField.UNLINKED.getFieldName());
    if (isUnlinked != null) {
      o.isUnlinked(isUnlinked);
    }
    o.extractorRunId(getFieldAsString(doc, SchemaField.EXTRACTOR_RUN_ID));
    Boolean isUserSpecified = BooleanUtils.isTrue((Boolean) doc.getFieldValue(SchemaField.USER_SPECIFIED.getFieldName()));
    o.isUserSpecified(isUserSpecified);
    Object isPartialVal = doc.getFieldValue(SchemaField.PARTIAL.getFieldName());
    Boolean isPartial = BooleanUtils.isTrue((Boolean) isPartialVal);
    o.isPartial(isPartial);
    return o.build();
  }

  // Returns null for empty or unknown values.
  private SourceType getSafeSourceType(String sourceTypeStr) {
    // An optional "<SourceType class name>:" prefix is stripped before valueOf. Unknown or wrongly
    // cased names are logged at debug level and return null instead of throwing.
    SourceType ret = null;
    if (StringUtils.isNotEmpty(sourceTypeStr)) {
      try {
        // Stored values may be prefixed with the enum class name.
        String sourceTypeClassName = SourceType.class.getName() + ":";
        if (sourceTypeStr.startsWith(sourceTypeClassName)) {
          sourceTypeStr = sourceTypeStr.substring(sourceTypeClassName.length());
        }
        ret = SourceType.valueOf(sourceTypeStr);
      } catch (IllegalArgumentException e) {
        LOG.debug("Invalid entity type value: " + sourceTypeStr);
      }
    }
    return ret;
  }

  // Returns null for empty or unknown values.
  private EntityType getSafeEntityType(String entityTypeStr) {
    // Same prefix stripping and null-on-failure handling as getSafeSourceType, applied to
    // EntityType.
    EntityType ret = null;
    if (StringUtils.isNotEmpty(entityTypeStr)) {
      try {
        // Stored values may be prefixed with the enum class name.
        String entityTypeClassName = EntityType.class.getName() + ":";
        if (entityTypeStr.startsWith(entityTypeClassName)) {
          entityTypeStr = entityTypeStr.substring(entityTypeClassName.length());
        }
        ret = EntityType.valueOf(entityTypeStr);
      } catch (IllegalArgumentException e) {
        LOG.debug("Invalid entity type value: " + entityTypeStr);
      }
    }
    return ret;
  }

  /**
   * For each relation and role, takes the ids on the endpoint of the inverse role. childEntityIds
   * is modified: every new id is added to it, and only ids not already present are returned. For
   * example, with childEntityIds {1} and inverse-side ids {1, 2}, the result is {2} and
   * childEntityIds becomes {1, 2}.
   */
  @Override
  public Set<Long> getEntityIdsForRoles(Collection<RelationshipRole> roles, Collection<Relation> currentRelations,
      Set<Long> childEntityIds) {

    Set<Long> returnSet = Sets.newHashSet();
    for (Relation relation : currentRelations) {
      for (RelationshipRole role : roles) {
        for (Long entityId : relation.getEndPointIds(role.getInverseRole())) {
          if (childEntityIds.add(entityId)) {
            returnSet.add(entityId);
          }
        }
      }
    }

    return returnSet;
  }

  @Override
  public RelationResultBatch query(String query, Integer limit, String cursorMark,
      Map<String, String> extraParams) {
    List<Relation> results = Lists.newArrayList();
    // The default field is set to ID before the caller's params. ImmutableMap.Builder rejects
    // duplicate keys, so extraParams containing the df key throws IllegalArgumentException, and
    // null extraParams throws NullPointerException.
    String nextCursorMark = queryBatch(query, limit, cursorMark,
        ImmutableMap.<String, String>builder().
            put(CommonParams.DF, SchemaField.ID.getFieldName()).
            putAll(extraParams).
            build(),
        REQUEST_HANDLER, results);

    // queryBatch fills results and returns the next cursor mark, which is packed together with the
    // page.
    return new RelationResultBatch(results, nextCursorMark);
  }

  /**
   * Returns an iterator that fetches batchSize documents at a time and converts them through this
   * manager.
   */
  public Iterator<? extends Relation> query(SolrQuery query, int batchSize) {
    ConvertedResultSet<Relation> rs =
        new ConvertedResultSet<Relation>(solrServer, query, this, batchSize, false);
    return rs.iterator();
  }

  @Override
  protected String getIdentityField() {
    // The base manager uses this as the identity field for its own queries.
    return SchemaField.ID.getFieldName();
  }
}
