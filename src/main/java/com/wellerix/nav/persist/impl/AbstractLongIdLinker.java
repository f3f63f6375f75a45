package com.wellerix.nav.persist.impl;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.wellerix.nav.utils.LinkerUtils;
import com.wellerix.nav.utils.MD5IdGenerator;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Base class for linkers that resolve the string ids of relation endpoints
 * to the long ids of the linked entities.
 */
public abstract class AbstractLongIdLinker extends AbstractLinker {

  public AbstractLongIdLinker(LinkerContext context) {
    super(context);
  }

  /**
   * Subclasses are responsible for implementing this method which updates
   * stored relations in bulk based on the information in the passed parameters.
   *
   * For example, consider a RelationManager where the relation "1, UNRESOLVED,
   * UNRESOLVED" is stored where the ids "abc" "def" point to entities already
   * indexed.  Once these entities have successfully been resolved to
   * 101 and 202, they must be updated to "1, 101, 202".  This method is
   * responsible for creating & invoking the necessary queries to update all
   * records that are passed to it.
   *
   * @param relationsToUpdate list of Relation ids to update in store.
   * @param idMap map of string ids to longIds.
   */
  abstract void updateRelations(Collection<Relation> relationsToUpdate,
      Map<String, Entity> idMap);

  abstract Collection<String> getUnlinkedIds(Relation relation);

  /**
   * Resolves string ids to the long ids of linked entities.  This method
   * will fetch linked relations in batches of 10000.
   *
   * @param relations an iterator over the relations to be updated.
   */
  protected void resolveRelations(Iterable<? extends Relation> relations) {
    // A flush happens once more than 10000 distinct ids have piled up, checked after each
    // relation, so a batch can overshoot. For example, 9,998 ids plus a relation with 5 new ones
    // flushes 10,003.
    int batchSize = 10000;
    // Sets collapse ids shared by several relations, so each id is looked up once per batch.
    Collection<String> unlinkedIds = Sets.newHashSet();
    Collection<Relation> relationsToUpdate = Sets.newHashSet();

    for (Relation relation : relations) {
      Collection<String> unlinkedEndPointIds = getUnlinkedIds(relation);

      if (unlinkedEndPointIds.isEmpty()) {
        continue;
      }

      // Relations whose ids fail areValidIds are left out entirely and never passed to
      // updateRelations.
      if (MD5IdGenerator.areValidIds(unlinkedEndPointIds)) {
        relationsToUpdate.add(relation);
        unlinkedIds.addAll(unlinkedEndPointIds);

        if (unlinkedIds.size() > batchSize) {
          updateRelations(relationsToUpdate,
              LinkerUtils.getEntityIdMap(context, unlinkedIds));
          relationsToUpdate.clear();
          unlinkedIds.clear();
        }
      }
    }

    // Flushes the last partial batch. With no qualifying relations, updateRelations is never
    // called.
    if (!relationsToUpdate.isEmpty()) {
      updateRelations(relationsToUpdate,
          LinkerUtils.getEntityIdMap(context, unlinkedIds));
      relationsToUpdate.clear();
      unlinkedIds.clear();
    }
  }

  /**
   * Given a set of string ids and a map of string ids to Entity objects, this
   * method will return a map of string ids to long ids for each string id
   * contained in the Entity map.
   *
   * @param entityIds Set containing string ids.
   * @param idMap string ids to Entity object map.
   * @return Map of string ids to long ids.
   */
  protected Map<String, Long> getLongEntityIds(Set<String> entityIds,
                                               Map<String, Entity> idMap) {
    Map<String, Long> ret = Maps.newHashMap();

    // Ids missing from idMap are left out of the result rather than mapped to null.
    for (String entityId : entityIds) {
      if (idMap.containsKey(entityId)) {
        ret.put(entityId, idMap.get(entityId).getId());
      }
    }

    return ret;
  }

  // Subclasses must override one of the 'updateRelations' family of methods
  @Override
  protected Filter getEp1QueryForSourceId() {
    // Null makes AbstractLinker skip this query, so a subclass that overrides none of these hooks
    // runs no queries and links nothing.
    return null;
  }

  @Override
  protected Filter getEp1QueryForSourceType() {
    return null;
  }

  @Override
  protected Filter getEp2QueryForSourceId() {
    return null;
  }

  @Override
  protected Filter getEp2QueryForSourceType() {
    return null;
  }

  @Override
  protected int updateRelations(Iterable<? extends Relation> relations) {
    return 0;
  }

}
