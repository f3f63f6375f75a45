package com.wellerix.nav.persist;

import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.utils.RelationResultBatch;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.solr.client.solrj.SolrQuery;

/**
 * Relation manager that adds lookups by relationship role and type over entity ids.
 */
public interface RelationManager extends Manager<Relation> {

  /**
   * Returns ids of entities for which <code>entityIdPool</code> and
   * <code>relationPool</code> have at least one of the <code>roles</code>.
   */
  public Set<Long> getEntityIdsForRoles(Collection<Relation.RelationshipRole> roles,
      Collection<Relation> relationPool, Set<Long> entityIdPool);

  /**
   * Gets the relations using these source entity ids, relationship types and
   * roles.
   */
  public Collection<Relation> getRelations(Set<Long> ids,
      Set<Relation.RelationshipType> relationshipTypes,
      Set<Relation.RelationshipRole> roles, Collection<String> fields);

  public Collection<Relation> getRelations(Set<Long> ids,
      Set<Relation.RelationshipType> relationshipTypes,
      Set<Relation.RelationshipRole> roles, Collection<String> fields,
      boolean restrictRelationsToMatchingAttrValues);

  /**
   * As above, restricted further by queryParams (field name to the values it may take).
   */
  public Collection<Relation> getRelations(Set<Long> ids,
      Set<Relation.RelationshipType> relationshipTypes,
      Set<Relation.RelationshipRole> roles,
      Map<String, ? extends Collection<Object>> queryParams, Collection<String> fields,
      boolean restrictRelationsToMatchingAttrValues);

  public Collection<Relation> getUserSpecifiedRelations(Set<Long> ids,
      Set<Relation.RelationshipType> relationshipTypes,
      Set<Relation.RelationshipRole> roles);

  public void deleteUserSpecifiedRelations(Collection<Relation> relations);

  public void deleteRelations(Collection<Relation> relations);

  public Collection<Long> getChildrenIds(Long parentEntityId);

  /**
   * One page of at most limit results from the cursor mark on, with the next cursor mark.
   */
  public RelationResultBatch query(String query, Integer limit, String cursorMark,
      Map<String, String> extraParams);

  public Iterator<? extends Relation> query(SolrQuery query, int batchSize);

}
