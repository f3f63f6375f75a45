/*
 * Sub-resource locators for version 1. None of these methods carries an HTTP method annotation, so
 * JAX-RS matches each path prefix and hands the rest of the path to the returned resource.
 */
package com.wellerix.nav.api.v1;

import javax.ws.rs.Path;

/**
 * The root resource for v1.
 */
public interface RootResourceV1 {
  @Path("/entities")
  EntityResource getElementResource();

  @Path("/lineage")
  LineageResource getLineageResource();

  @Path("/relations")
  RelationResource getRelationResource();

  @Path("/schemas")
  SchemaResource getSchemaResource();

  @Path("/interactive")
  InteractiveSearchResource getInteractiveResource();
}
