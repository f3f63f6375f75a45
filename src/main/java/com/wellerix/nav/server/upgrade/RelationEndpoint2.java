/*
 * Adapts a relation SolrDoc to RelationEndpoint for endpoint 2, pairing each accessor with an
 * AbstractSolrUpgrade field constant: the ENDPOINT2_ names carry string identities and types,
 * while the EP2_ names carry long ids. It keeps no state of its own, so every setter writes
 * straight into the wrapped document and every getter sees the current value.
 */
package com.wellerix.nav.server.upgrade;

import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.SourceType;
import com.google.common.base.Optional;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

/**
 * Reusable code for upgrades in SolrUpgrade for one relation endpoint.
 */
public class RelationEndpoint2 implements RelationEndpoint {

  /**
   * The same SolrDoc may also be wrapped by a RelationEndpoint1; the two touch disjoint fields.
   */
  private SolrDoc relation;

  public RelationEndpoint2(SolrDoc relation) {
    this.relation = relation;
  }

  @Override
  public Collection<String> getIdentities() {
    return relation.getFieldValues(AbstractSolrUpgrade.ENDPOINT2_IDS);
  }

  @Override
  public Collection<Long> getIds() {
    return relation.getFieldValues(AbstractSolrUpgrade.EP2_IDS);
  }

  @Override
  public Long getSourceId() {
    // The cast assumes the field holds a Long or null; any other stored type fails with
    // ClassCastException.
    return (Long) relation.getFieldValue(AbstractSolrUpgrade.EP2_SOURCE_ID);
  }

  @Override
  public String getSourceIdentity() {
    return (String) relation.getFieldValue(
        AbstractSolrUpgrade.ENDPOINT2_SOURCE_ID);
  }

  @Override
  public Optional<SourceType> getSourceType() {
    String strSourceType =
        (String) relation.getFieldValue(
            AbstractSolrUpgrade.ENDPOINT2_SOURCE_TYPE);
    // An unset or empty value yields absent rather than an exception; only a non-empty unknown
    // name reaches valueOf and throws IllegalArgumentException.
    if (StringUtils.isEmpty(strSourceType)) {
      return Optional.absent();
    } else {
      return Optional.of(SourceType.valueOf(strSourceType));
    }
  }

  @Override
  public Optional<EntityType> getType() {
    String strEntityType =
        (String) relation.getFieldValue(AbstractSolrUpgrade.ENDPOINT2_TYPE);
    // Applies the same empty-means-absent rule to EntityType.
    if (StringUtils.isEmpty(strEntityType)) {
      return Optional.absent();
    } else {
      return Optional.of(EntityType.valueOf(strEntityType));
    }
  }

  @Override
  public void setIdentities(Collection<String> ids) {
    relation.setFieldValues(AbstractSolrUpgrade.ENDPOINT2_IDS, ids);
  }

  @Override
  public void setIds(Collection<Long> ids) {
    relation.setFieldValues(AbstractSolrUpgrade.EP2_IDS, ids);
  }

  @Override
  public void setSourceId(Long id) {
    relation.setFieldValue(AbstractSolrUpgrade.EP2_SOURCE_ID, id);
  }

  @Override
  public void setSourceIdentity(String id) {
    relation.setFieldValue(AbstractSolrUpgrade.ENDPOINT2_SOURCE_ID, id);
  }
}
