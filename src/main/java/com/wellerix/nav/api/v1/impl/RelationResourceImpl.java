package com.wellerix.nav.api.v1.impl;

import com.wellerix.nav.api.v1.RelationResource;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.PersistUtils;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.search.SchemaField;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * RelationResource implementation.
 */
@Component("relationResourceV1")
public class RelationResourceImpl implements RelationResource {

  private final RelationManagerFactory rmf;

  private final ElementManagerFactory emf;

  @Autowired
  public RelationResourceImpl(ElementManagerFactory emf,
                                RelationManagerFactory rmf) {
    this.emf = emf;
    this.rmf = rmf;
  }

  @Override
  public Collection<? extends Relation> getRelations(Set<String> entityIds,
      Set<Relation.RelationshipType> types, Set<Relation.RelationshipRole> roles,
      HttpServletResponse response) {
    if (CollectionUtils.isEmpty(entityIds)) {
      ApiUtils.sendErrorQuietly(response, Response.Status.BAD_REQUEST.getStatusCode(),
          "No entity id specified.");
      return null;
    }
    if (CollectionUtils.isEmpty(types)) {
      ApiUtils.sendErrorQuietly(response, Response.Status.BAD_REQUEST.getStatusCode(),
          "No relation type specified.");
      return null;
    }
    try (ElementManager em = emf.createElementManager()) {
      Set<Long> longEntityIds = PersistUtils.getLongIds(em, entityIds);
      return getRelationsWithLongId(longEntityIds, types, roles);
    }
  }

  /**
   * Gets the relations that has entityIds as one of its endpoints.
   * If roles are specified, the given IDs can be part of the endpoints
   * specified by the roles. If roles are not specified, they can be part of any
   * array of endpoints. Partial relations are excluded.
   * @param entityIds
   *          The IDs of entities we want to see relations with. The elements
   *          with the given IDs can be either the source or destination.
   * @param types
   *          Types of relationship. Must not be empty.
   * @param roles
   *          Optional roles of the given IDs in the relation.
   * @return List of relations.
   */
  @VisibleForTesting
  public Collection<? extends Relation> getRelationsWithLongId(
      Set<Long> entityIds, Set<Relation.RelationshipType> types,
      Set<Relation.RelationshipRole> roles) {
    Preconditions.checkArgument(CollectionUtils.isNotEmpty(entityIds));
    Preconditions.checkArgument(CollectionUtils.isNotEmpty(types));

    try (RelationManager relationManager = rmf.createRelationManager()) {
      relationManager.begin(false);
      return relationManager.getRelations(entityIds, types, roles, ImmutableMap
          .of(" NOT " + SchemaField.PARTIAL.getFieldName(), Lists.newArrayList(Boolean.TRUE)),
          Collections.<String> emptyList(), false);
    }
  }

  @Override
  public Relation getRelation(String identity, HttpServletResponse response) {
    if (Strings.isNullOrEmpty(identity)) {
      ApiUtils.sendErrorQuietly(response, Response.Status.BAD_REQUEST.getStatusCode(),
          "No relation identity specified.");
      return null;
    }

    try (RelationManager relationManager = rmf.createRelationManager()) {
      relationManager.begin(false);
      Optional<Relation> relation = relationManager.findByLongId(Long
          .valueOf(identity));
      return relation.isPresent() ? relation.get() : null;
    }
  }

  protected RelationManagerFactory getRelationManagerFactory() {
    return rmf;
  }

}
