/*
 * Adds two sub-resource locators to the V11 root: the diagnostic bundle download and the V12
 * interactive search.
 */
package com.wellerix.nav.api.v12;

import com.wellerix.nav.api.v11.RootResourceV11;

import javax.ws.rs.Path;

public interface RootResourceV12 extends RootResourceV11 {

  @Path("/diagnosticbundle")
  public DiagnosticBundleResource getDiagnosticBundleResource();

  @Path("/interactive")
  public InteractiveSearchResourceV12 getInteractiveResource();
}
