/*
 * Adds analytics and actions sub-resources to the v7 root and narrows the metadata sub-resource to
 * its v8 type.
 */
package com.wellerix.nav.api.v8;

import com.wellerix.nav.api.v7.RootResourceV7;

import javax.ws.rs.Path;

public interface RootResourceV8 extends RootResourceV7 {

  @Override
  @Path("/metadata")
  public MetadataResourceV8 getMetadataResource();

  @Path("/analytics")
  public AnalyticsResourceV8 getAnalyticsResource();

  @Path("/actions")
  public ActionsResource getActionsResource();
}
