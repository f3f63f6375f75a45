/*
 * Narrows the return types of four root getters to their v4 interfaces. JAX-RS therefore routes
 * /entities, /interactive, /relations and /policy to sub-resources that include the v4 endpoints.
 */
package com.wellerix.nav.api.v4;

import com.wellerix.nav.api.v3.RootResourceV3;

import javax.ws.rs.Path;

/**
 * v4 version of the resources of the API.
 */
public interface RootResourceV4 extends RootResourceV3 {

  @Override
  @Path("/entities")
  EntityResourceV4 getElementResource();

  @Override
  @Path("/interactive")
  InteractiveSearchResourceV4 getInteractiveResource();

  @Override
  @Path("/relations")
  RelationResourceV4 getRelationResource();

  @Override
  @Path("/policy")
  PolicyResourceV4 getPolicyResource();
}
