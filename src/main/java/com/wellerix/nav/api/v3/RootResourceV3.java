package com.wellerix.nav.api.v3;

import com.wellerix.nav.api.v2.RootResourceV2;

import javax.ws.rs.Path;

/**
 * The Navigator JAX-RS hierarchy root for v3. This resource provides links
 * to sub-resources under v3.
 */
public interface RootResourceV3 extends RootResourceV2 {
  @Path("/auth")
  AuthorizationResourceV3 getAuthorizationResource();

  @Path("/audits")
  AuditResourceV3 getAuditEventResource();

  @Path("/entities")
  @Override
  EntityResourceV3 getElementResource();

  @Path("/lineage")
  @Override
  LineageResourceV3 getLineageResource();

  @Path("/policy")
  PolicyResourceV3 getPolicyResource();

  @Path("/interactive")
  @Override
  InteractiveSearchResourceV3 getInteractiveResource();

}
