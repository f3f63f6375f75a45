/*
 * Declares the accessors an upgrade uses to read and rewrite one end of a relation: identities as
 * strings, ids as longs, the source id in both forms, and optional entity and source types.
 */
package com.wellerix.nav.server.upgrade;

import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.SourceType;
import com.google.common.base.Optional;

import java.util.Collection;

/**
 * Functionality shared between relation endpoints in the relation schema.
 */
public interface RelationEndpoint {
  public Collection<String> getIdentities();

  public Collection<Long> getIds();

  public Long getSourceId();

  public String getSourceIdentity();

  public void setSourceId(Long sourceId);

  public void setSourceIdentity(String sourceIdentity);

  public Optional<EntityType> getType();

  public Optional<SourceType> getSourceType();

  public void setIdentities(Collection<String> identities);

  public void setIds(Collection<Long> ids);
}
