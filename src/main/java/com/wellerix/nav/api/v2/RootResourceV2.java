package com.wellerix.nav.api.v2;

import com.wellerix.nav.api.v1.RootResourceV1;

import javax.ws.rs.Path;

/**
 * Root resource for the V2 version of the Nav APIs.
 */
public interface RootResourceV2 extends RootResourceV1 {
  /**
   * The covariant return type exposes the V2 entity resource, including its POST, under /entities.
   */
  @Path("/entities")
  @Override
  EntityResourceV2 getElementResource();
}
