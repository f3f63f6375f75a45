package com.wellerix.nav.api.v9;

import com.wellerix.nav.api.v8.RootResourceV8;

import javax.ws.rs.Path;

/**
 * Version 9 of the Navigator API.
 * This builds on top of Version 8 of the Navigator API, returns the Version 9
 * entities and model resources, and adds the following resources:
 * <ul>
 *   <li>Lineage3 resource
 *   <li>Maintenance resource
 * </ul>
 */
public interface RootResourceV9 extends RootResourceV8 {
  /**
   * Narrows the return type so /entities and /models serve the V9 interfaces while keeping the V8
   * URLs.
   */
  @Override
  @Path("/entities")
  EntityResourceV9 getEntityResource();

  @Override
  @Path("/models")
  ModelResourceV9 getModelResource();

  @Path("/lineage3")
  Lineage3ResourceV9 getLineage3Resource();

  @Path("/maintenance")
  MaintenanceResource getMaintenanceResource();
}
