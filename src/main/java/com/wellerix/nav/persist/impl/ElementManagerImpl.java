/*
 * A Solr-backed ElementManager that converts Entity objects to and from documents through the
 * shared EntityMapper. AbstractSolrManager supplies querying, batching and commits, and this class
 * plugs in the conversion hooks, the identity and numeric-id filters, the identity field and the
 * field-list handling. Saving first checks the identity and id, and partial saves drop the ID
 * field and disabled custom properties. On top of this it adds user-entity lookup and deletion,
 * typed queries restricted by internal type, and cursor-paged and iterator-based queries.
 */
package com.wellerix.nav.persist.impl;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.custom.CustomProperty;
import com.wellerix.nav.persist.CustomPropertyRegistry;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.solr.EntitiesQuery;
import com.wellerix.nav.persist.solr.SolrQueryBuilder;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.wellerix.nav.search.SchemaField;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.utils.EntityResultBatch;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.ModifiableSolrParams;

public class ElementManagerImpl extends AbstractSolrManager<Entity> implements ElementManager {
  private static final Logger LOG = Logger
      .getLogger(ElementManagerImpl.class);

  /**
   * This is the qt value used by setRequestHandler, executeEntityQueries and the cursor-paged
   * query.
   */
  private static final String REQUEST_HANDLER = "/public";

  private final CustomPropertyRegistry registry;
  private final EntityMapper mappers;

  @VisibleForTesting
  public ElementManagerImpl(SolrServer entityStore,
      EntityMapper mappers,
      NavOptions options,
      SolrBatchRequestHandler batchedDocumentsQueue,
      SolrCommitHandler commitHandler) {

    super(entityStore, options, batchedDocumentsQueue, commitHandler);
    Preconditions.checkNotNull(entityStore, "Entity Store is null.");
    this.mappers = mappers;
    // The registry comes from the mapper, so removeDisabledFields consults the same registry that
    // shaped the document.
    this.registry = mappers.getRegistry();
  }

  @Override
  protected SolrInputDocument toSolrInputDocument(Entity en, boolean partial) {
    // The identity must be non-empty, and the id may be null but not zero or negative, otherwise
    // an IllegalStateException is thrown.
    Preconditions.checkState(StringUtils.isNotEmpty(en.getIdentity()),
        "Entity identity is not set.");
    Preconditions.checkState((en.getId() == null || en.getId() > 0),
        "Entity id is not set.");

    // This check runs only with the debug option on. It costs one extra lookup by identity per
    // save and logs a warning with a stack trace when a stored entity with this identity has a
    // different id.
    if (getOptions().getDevOptions().isSolrManagerDebugLogEnabled()) {
      Optional<Entity> byId = findById(en.getIdentity());

      if (en.getId() != null && byId.isPresent() && !byId.get().getId().equals(en.getId())) {
        LOG.warn(String.format("Saving an entity that already exist: %s (%s %s), old id: %d, new id: %d",
          en.getIdentity(), en.getType(), en.getSourceType(), byId.get().getId(), en.getId()), new Throwable());
      }
    }

    // Convert to a solr doc via the mappers.
    SolrInputDocument elementDoc = mappers.toSolr(en);
    if (partial) {
      // A partial document never carries the numeric ID field.
      elementDoc.removeField(SchemaField.ID.getFieldName());
      removeDisabledFields(en, elementDoc);
    }

    return elementDoc;

  }

  private void removeDisabledFields(Entity en,
      SolrInputDocument elementDoc) {

    // Custom properties are looked up by package name and meta class name, and only those flagged
    // disabled are stripped from the document.
    Map<String,CustomProperty> props =
      registry.getCustomProperties(en.getPackageName(), en.getMetaClassName());

    // Disabled custom properties are not saved.
    for (Map.Entry<String, CustomProperty> p : props.entrySet()) {
      if (p.getValue().isDisabled()) {
        elementDoc.removeField(p.getKey());
      }
    }
  }

  @Override
  public Iterable<Source> getSources() {
    // A null filter leaves only the internal-type filter, so this returns every stored Source.
    return query(null, Source.class);
  }

  @Override
  protected Collection<? extends Entity> toCollection(Iterable<SolrDocument> docs) {
    List<Entity> entities = Lists.newLinkedList();
    for (SolrDocument doc : docs) {
      entities.add(mappers.fromSolr(doc));
    }
    return entities;
  }

  @Override
  protected Entity fromDocument(SolrDocument doc) {
    return mappers.fromSolr(doc);
  }

  @Override
  public List<Entity> fromDocuments(Collection<SolrDocument> docs) {
    Preconditions.checkNotNull(docs);

    List<Entity> ret = Lists.newArrayListWithCapacity(docs.size());
    for (SolrDocument doc : docs) {
      ret.add(fromDocument(doc));
    }
    return ret;
  }

  @Override
  public void setRequestHandler(ModifiableSolrParams solrParams) {
    solrParams.set("qt", REQUEST_HANDLER);
  }

  @Override
  protected ModifiableSolrParams addFieldList(ModifiableSolrParams params, Collection<String> fieldList) {
    // A null or empty list passes an empty list to the superclass. Otherwise INTERNAL_TYPE is put
    // first and duplicates collapse, so ["name", "internalType"] becomes [internalType, name].
    Collection<String> updatedFieldList = Collections.emptyList();
    if (CollectionUtils.isNotEmpty(fieldList)) {
      updatedFieldList = ImmutableSet.<String>builder()
          .add(SchemaField.INTERNAL_TYPE.getFieldName()).addAll(fieldList).build();
    }
    return super.addFieldList(params, updatedFieldList);
  }

  @Override
  protected Filter createIdFilter(Collection<String> ids) {
    EntitiesQuery q = SolrQueryBuilder.fromEntities();
    // Matching is on the string identity field, while createLongIdFilter below matches the numeric
    // id field.
    return q.identity.in(ids).terms();
  }

  @Override
  protected Filter createLongIdFilter(Collection<Long> ids) {
    EntitiesQuery q = SolrQueryBuilder.fromEntities();
    return q.id.in(ids).terms();
  }

  @Override
  public Collection<Entity> getUserEntities(Set<Long> entityIds) {

    String userField = SchemaField.USER_ENTITY.getFieldName();
    // The ids become query strings that also require the user-entity field to be true.
    Collection<String> queries = partitionQuery(entityIds,
      ImmutableMap.of(userField, Lists.<Object>newArrayList(true)));

    Set<String> fields = Sets.newHashSet();
    fields.add(userField);
    return executeEntityQueries(queries, fields);
  }

  private Collection<Entity> executeEntityQueries(
      Collection<String> queryPartitions, Collection<String> queryFields) {
    // A set merges entities that are returned by more than one partition.
    Set<Entity> results = Sets.newHashSet();

    String idField = SchemaField.ID.getFieldName();
    SolrQuery query = new SolrQuery();
    query.add(new ModifiableSolrParams()
      .add("qt", REQUEST_HANDLER)
      .add("rows", Integer.toString(800))
      .add("qf", Joiner.on(' ').join(queryFields)));

    for (String part : queryPartitions) {
      // Each partition is sent as a query of the form id:<part>.
      query.setQuery(String.format("%s:%s", idField, part));
      try {
        QueryResponse response = getSolrServer().query(query);
        results.addAll(toCollection(response.getResults()));
      } catch (SolrServerException e) {
        // A failed partition aborts the whole call, and results already collected are discarded.
        throw Throwables.propagate(e);
      }
    }
    return results;
  }

  @Override
  public void deleteUserEntities(Collection<Entity> entities) {
    // Every entity is checked before deleteByIds runs, so a single non-user entity throws
    // IllegalArgumentException and nothing is deleted.
    checkTransaction(true);

    Set<String> entityIds = Sets.newHashSet();
    for (Entity en : entities) {
      Preconditions.checkArgument(en.isUserEntity(),
        String.format("Only user entities can be removed but %s was not", en.getIdentity()));
      entityIds.add(en.getIdentity());
    }
    deleteByIds(entityIds);
  }

  @Override
  public EntityResultBatch query(String query, Integer limit,
                               String cursorMark, Map<String, String> extraParams) {
    List<Entity> results = Lists.newArrayList();
    // queryBatch fills results and returns the cursor mark that the caller passes back to fetch
    // the next page.
    String nextCursorMark = queryBatch(query, limit, cursorMark, extraParams,
      REQUEST_HANDLER, results);
    return new EntityResultBatch(results, nextCursorMark);
  }

  public <R extends Entity> Iterable<R> query(Filter q, Class<R> entityClass) {
    // All element types share one collection, so an internal type filter
    // restricts the results to the requested entity class.
    String internalType = mappers.getElementType(entityClass);
    // A class with no mapping fails fast with an IllegalArgumentException instead of running an
    // unfiltered query.
    Preconditions.checkArgument(internalType != null, "No mapping found for Entity class %s", entityClass);
    Filter internalTypeFilter = SolrQueryBuilder.fromEntities().internalType.eq(internalType);
    // A caller filter f for Source.class becomes f AND internalType equal to Source's mapped type.
    q = (q == null) ? internalTypeFilter : q.and(internalTypeFilter);
    // The unchecked cast holds only because the internal-type filter limits results to documents
    // of entityClass.
    return (Iterable<R>) (Iterable) query(q);
  }

  @Override
  public <R extends Entity> Iterator<R> query(SolrQuery query, int batchSize) {
    ConvertedResultSet<Entity> rs =
        new ConvertedResultSet<Entity>(solrServer, query, this, batchSize, false);
    return (Iterator<R>) rs.iterator();
  }

  @Override
  protected String getIdentityField() {
    return SchemaField.IDENTITY.getFieldName();
  }
}
