/*
 * Adds V13 locators for extraction control, maintenance and product info, and narrows /interactive
 * to return the V13 search resource.
 */
package com.wellerix.nav.api.v13;

import com.wellerix.nav.api.v12.RootResourceV12;

import javax.ws.rs.Path;

public interface RootResourceV13 extends RootResourceV12 {
  @Path("/extraction")
  public ExtractorManagerResourceV13 getExtractorManagerResource();

  @Path("/maintenance")
  public MaintenanceResourceV13 getMaintenanceResource();

  /**
   * Covariant override of the V12 locator.
   */
  @Path("/interactive")
  public InteractiveSearchResourceV13 getInteractiveResource();

  @Path("/productInfo")
  public ProductInfoResourceV13 getProductInfoResourceV13();
}
