package com.wellerix.nav.api.v10;

import com.wellerix.nav.api.v9.RootResourceV9;

import javax.ws.rs.Path;

/**
 * Narrows the v9 sub-resource locators to their v10 types, so /models and /metadata serve the v10
 * endpoints; /dashboard exists only from this version on.
 */
public interface RootResourceV10 extends RootResourceV9 {
  /**
   * Returns a resource for managing models.
   */
  @Override
  @Path("/models")
  public ModelResourceV10 getModelResource();

  /**
   * Return a resource for accessing the dashboard data.
   */
  @Path("/dashboard")
  public DashboardResourceV10 getDashboardResource();

  /**
   * Returns a resource for managing metadata.
   */
  @Override
  @Path("/metadata")
  public MetadataResourceV10 getMetadataResource();
}
