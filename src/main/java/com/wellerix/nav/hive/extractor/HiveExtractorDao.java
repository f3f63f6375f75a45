/*
 * Reads and writes Hive metadata entities and relations through a Transaction, an ElementManager
 * and a RelationManager. The save methods queue a database, or a table/view together with its
 * partitions and columns, onto the caller's transaction. Before a table/view is queued, any stored
 * entity with the same identity supplies the name, description, properties and tags, so
 * re-extraction keeps that stored metadata. The lookup methods build Solr filters with
 * SolrQueryBuilder, or raw query strings, to find children of a parent, filesystem elements by
 * path, logical-physical relations, the relation between two ids, and all live Hive entities of a
 * source. The class keeps no state beyond its logger.
 */
package com.wellerix.nav.hive.extractor;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.GenericEntity;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.Relation.RelationshipRole;
import com.wellerix.nav.core.model.Relation.RelationshipType;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.hive.HiveExtractorContext;
import com.wellerix.nav.hive.model.HColumn;
import com.wellerix.nav.hive.model.HDatabase;
import com.wellerix.nav.hive.model.HPartition;
import com.wellerix.nav.hive.model.NamedColumnSet;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.Transaction;
import com.wellerix.nav.persist.solr.EntitiesQuery;
import com.wellerix.nav.persist.solr.RelationsQuery;
import com.wellerix.nav.persist.solr.SolrQueryBuilder;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.google.common.base.Optional;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HiveExtractorDao {
  private static final Logger LOG = LoggerFactory.getLogger(HiveExtractorDao.class);

  /**
   * The partial flag is handed unchanged to Transaction.add, which decides what a partial save
   * means.
   */
  public void save(Transaction trans, HDatabase hdb, boolean partial) {
    trans.add(hdb, partial);
  }

  /**
   * The table/view, its partitions and its columns are queued in that order in one addEntities
   * call. parts may be null and is then skipped, but cols must be non-null because cols.size() is
   * called on every path.
   */
  public void save(Transaction trans, NamedColumnSet tableOrView, Collection<HPartition> parts,
      Collection<HColumn> cols) {
    LOG.debug("Preparing to persist {}", tableOrView.getOriginalName());
    Collection<Entity> completeTable = Lists
        .newArrayListWithExpectedSize(parts != null ? parts.size() : 0 + cols.size() + 1);

    // Add the main table/view.
    completeTable.add(tableOrView);

    // Add the partitions being saved.
    if (parts != null) {
      LOG.debug("Adding {} partition columns to persisted table {}", parts.size(), tableOrView.getOriginalName());
      completeTable.addAll(parts);
    }

    // Add the columns being saved.
    LOG.debug("Adding {} columns to persisted table {}", cols.size(), tableOrView.getOriginalName());
    completeTable.addAll(cols);

    // The lookup runs after tableOrView has been added to completeTable. The list holds the same
    // object reference, so the stored values copied below still reach the transaction.
    Optional<Entity> fetchedEntity = trans.getEm().findById(tableOrView.getIdentity());
    if (fetchedEntity.isPresent()) {
      Entity entity = fetchedEntity.get();
      // Keep the metadata already stored for this table/view.
      tableOrView.setName(entity.getName());
      tableOrView.setDescription(entity.getDescription());
      tableOrView.setProperties(entity.getProperties());
      tableOrView.setTags(entity.getTags());
      // Custom properties are kept only when the stored entity is not generic and has the
      // same type as the table/view.
      if (entity.getClass() != GenericEntity.class) {
        if (entity.getType().equals(tableOrView.getType())) {
          tableOrView.setCustomProperties(entity.getCustomProperties());
        }
      }
    }

    // Add the tables/views, partitions, and columns.
    trans.addEntities(completeTable, false);
    LOG.debug("Persisted columns and table/view {}", tableOrView.getOriginalName());
  }

  /**
   * The '+' clause requires firstClassParentIdentity to match parentId and the '-' clause excludes
   * documents with deleted:true. parentId is concatenated into the query text as given, and
   * fieldList is passed on to em.query.
   */
  public Collection<? extends Entity> getAllChildren(ElementManager em, String parentId,
          Collection<String> fieldList) {
    String query = "+firstClassParentIdentity:" + parentId + " -deleted:true";
    return em.query(query, fieldList);
  }

  /**
   * This overload matches on the numeric firstClassParentId field instead of the identity string,
   * with the same exclusion of deleted entities.
   */
  public Collection<? extends Entity> getAllChildren(ElementManager em, Long parentId,
          Collection<String> fieldList) {
    String query = "+firstClassParentId:" + parentId + " -deleted:true";
    return em.query(query, fieldList);
  }

  /**
   * Fetches the PARENT_CHILD relations in which en plays the PARENT role, loads each relation's
   * CHILD endpoints by long id and keeps the ones not marked deleted. The results go into a hash
   * set, so an entity reached through several relations collapses to one element under Entity
   * equality, and no order is kept.
   */
  public Collection<Entity> getTablesAndViewsForDatabase(
      RelationManager rm, ElementManager em, Entity en) {
    Collection<? extends Relation> relations = rm.getRelations(Sets.newHashSet(en.getId()),
        Sets.newHashSet(RelationshipType.PARENT_CHILD),
        Sets.newHashSet(RelationshipRole.PARENT), null);
    Collection<Entity> entities = Sets.newHashSet();
    for (Relation r : relations) {
      Collection<Long> entityLongIds = r.getEndPointIds(RelationshipRole.CHILD);
      Iterable<? extends Entity> childEntities = em.findByLongIds(entityLongIds);
      for (Entity e : childEntities) {
        if (!e.isDeleted()) {
          entities.add(e);
        }
      }
    }
    return entities;
  }

  /**
   * Matches only entities with internalType "fselement" whose elementPath equals fileSystemPath
   * exactly and whose srcId is sourceId.
   */
  public Iterable<? extends Entity> getEntityByPath(ElementManager em, String fileSystemPath,
                                                  Long sourceId) {
    EntitiesQuery hdfsQuery = SolrQueryBuilder.fromEntities();
    Filter fsPathQuery = hdfsQuery.elementPath.eq(fileSystemPath)
        .and(hdfsQuery.internalType.eq("fselement"))
        .and(hdfsQuery.srcId.eq(sourceId));
    return em.query(fsPathQuery);
  }

  /**
   * Endpoint 1 must be ns itself, with ns's type and source type HIVE under source ep1SrcId.
   * Endpoint 2 must match ep2Type, ep2SourceType and ep2Id. Every matching relation is returned.
   */
  public Iterable<? extends Relation> getLPRelation(RelationManager rm, NamedColumnSet ns,
        Long ep1SrcId, EntityType ep2Type, SourceType ep2SourceType, Long ep2Id) {
    RelationsQuery relationsQuery = SolrQueryBuilder.fromRelations();
    Filter query = relationsQuery.type.eq(RelationshipType.LOGICAL_PHYSICAL)
            .and(relationsQuery.ep1Ids.eq(ns.getId()))
            .and(relationsQuery.endpoint1Type.eq(ns.getType()))
            .and(relationsQuery.endpoint1SourceType.eq(SourceType.HIVE))
            .and(relationsQuery.ep1SourceId.eq(ep1SrcId)) // HIVE source id
            .and(relationsQuery.endpoint2Type.eq(ep2Type))
            .and(relationsQuery.endpoint2SourceType.eq(ep2SourceType))
            .and(relationsQuery.ep2Ids.eq(ep2Id));
    return rm.query(query);
  }

  /**
   * Unlike the other overload, this one filters endpoint 2 by the path string and checks no
   * endpoint types or source ids. Only the ns id, the path and the unlinked flag constrain the
   * match.
   */
  public Iterable<? extends Relation> getLPRelation(RelationManager rm, NamedColumnSet ns,
      String path) {
    // Select the relation having unlinked as true for the given path.
    RelationsQuery relationsQuery = SolrQueryBuilder.fromRelations();
    Filter query = relationsQuery.type.eq(RelationshipType.LOGICAL_PHYSICAL)
            .and(relationsQuery.ep1Ids.eq(ns.getId()))
            .and(relationsQuery.endpoint2Ids.eq(path))
            .and(relationsQuery.unlinked.isTrue());
    return rm.query(query);
  }

  public Optional<Entity> getEntityById(ElementManager em, String identity) {
    return em.findById(identity);
  }

  /**
   * When several relations match, only the first in query result order is returned.
   * Iterables.getFirst is reached only for a non-empty result, so its null default is never used
   * and Optional.of never receives null.
   */
  public Optional<Relation> getRelation(Long ep1Id, Long ep2Id, RelationshipType relType, RelationManager rm) {
    RelationsQuery relationsQuery = SolrQueryBuilder.fromRelations();
    Filter query = relationsQuery.ep1Ids.eq(ep1Id)
        .and(relationsQuery.ep2Ids.eq(ep2Id))
        .and(relationsQuery.type.eq(relType));
    Iterable<? extends Relation> relations = rm.query(query);

    return Iterables.isEmpty(relations) ? Optional.absent() :
        Optional.of(Iterables.getFirst(relations, null));
  }

  /**
   * Selects every non-deleted database, table, view, field and partition belonging to the
   * context's source. Only the identity, type and name fields are requested in the response.
   */
  public Iterable<? extends Entity> getAllHiveEntities(
     ElementManager em, HiveExtractorContext context) {
    long srcId = context.getSource().getId();
    EntitiesQuery q = SolrQueryBuilder.fromEntities();
    Filter f = q.srcId.eq(srcId).
        and(q.deleted.eq(false)).
        and(q.type.in(
            EntityType.DATABASE, EntityType.TABLE, EntityType.VIEW, EntityType.FIELD, EntityType.PARTITION));
    f.setResponseFields(Lists.newArrayList(
        q.identity.getName(),
        q.type.getName(),
        q.name.getName()));

    return em.query(f);
  }
}
