package com.wellerix.nav.persist;

import com.wellerix.nav.core.model.Relation;

import java.util.Collection;
import java.util.Set;

/**
 * Relation manager that adds lookups by relationship role and type over entity ids.
 */
public interface RelationManager extends Manager<Relation> {

  /**
   * Returns ids of entities for which <code>entityIdPool</code> and
   * <code>relationPool</code> have at least one of the <code>roles</code>.
   */
  public Set<String> getEntityIdsForRoles(Collection<Relation.RelationshipRole> roles,
      Collection<Relation> relationPool, Set<String> entityIdPool);

  /**
   * Gets the relations using these source entity ids, relationship types and
   * roles.
   */
  public Collection<Relation> getRelations(Set<String> ids,
      Set<Relation.RelationshipType> relationshipTypes,
      Set<Relation.RelationshipRole> roles);

}
