/*
 * Narrows the V13 root so the maintenance and entities paths return their V14 interfaces, exposing
 * the added endpoints.
 */
package com.wellerix.nav.api.v14;

import com.wellerix.nav.api.v13.RootResourceV13;

import javax.ws.rs.Path;

public interface RootResourceV14 extends RootResourceV13 {
  @Path("/maintenance")
  @Override
  MaintenanceResourceV14 getMaintenanceResource();

  @Path("/entities")
  @Override
  EntityResourceV14 getEntityResource();

}
