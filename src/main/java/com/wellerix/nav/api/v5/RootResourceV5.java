package com.wellerix.nav.api.v5;

import com.wellerix.nav.api.v4.RootResourceV4;

import javax.ws.rs.Path;

/**
 * The root resource for the v5 version of the API.
 */
public interface RootResourceV5 extends RootResourceV4 {

  //Overriding sub-resource for auth to return the v5 version
  @Override
  @Path("/auth")
  AuthorizationResourceV5 getAuthorizationResource();

  //Overriding sub-resource for interactive search to return the v5 version
  @Override
  @Path("/interactive")
  InteractiveSearchResourceV5 getInteractiveResource();

  @Path("/models")
  ModelResourceV5 getModelResource();

  @Path("/user/preferences")
  UserPreferenceResourceV5 getUserPreferenceResource();

  @Path("/user/savedsearches")
  SavedSearchesResourceV5 getSavedSearchesResource();

  @Path("/metadata")
  MetadataResourceV5 getMetadataResource();

  @Path("/entities")
  EntityResourceV5 getEntityResource();
}
