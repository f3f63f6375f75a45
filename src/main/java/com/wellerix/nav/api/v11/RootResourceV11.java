/*
 * Adds v11 sub-resource locators to the v10 root and overrides the entity locator so that
 * /entities serves the v11 entity interface.
 */
package com.wellerix.nav.api.v11;

import com.wellerix.nav.api.v10.RootResourceV10;

import javax.ws.rs.Path;

public interface RootResourceV11 extends RootResourceV10 {

  @Path("/entities")
  @Override
  public EntityResourceV11 getEntityResource();


  @Path("/diagnostic")
  public DiagnosticResource getDiagnosticResource();
  
  @Path("/maintenance")
  public MaintenanceResourceV11 getMaintenanceResourceV11();
}
