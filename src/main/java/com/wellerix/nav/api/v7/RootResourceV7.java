/*
 * Adds the v7 lineage2 and relations sub-resources and narrows the entities getter to the v7
 * entity type, each bound to its path.
 */
package com.wellerix.nav.api.v7;

import com.wellerix.nav.api.v6.RootResourceV6;

import javax.ws.rs.Path;

/**
 * Resource for API V7.
 */
public interface RootResourceV7 extends RootResourceV6 {

  @Path("/lineage2")
  public Lineage2ResourceV7 getLineage2Resource();

  @Path("/relations")
  public RelationResourceV7 getRelationResource();

  @Path("/entities")
  public EntityResourceV7 getElementResource();
}
