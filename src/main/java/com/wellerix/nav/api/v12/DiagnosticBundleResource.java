/*
 * Declares a JAX-RS endpoint that returns the diagnostic bundle as a raw binary download. The
 * shown implementation streams the generated file, or answers with no content.
 */
package com.wellerix.nav.api.v12;

import io.swagger.annotations.ApiOperation;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public interface DiagnosticBundleResource {

  @GET
  @Path("/bundledata")
  @Produces(MediaType.APPLICATION_OCTET_STREAM)
  @ApiOperation(value = "Fetch the diagnostic bundle data", nickname = "getDiagnosticBundleData")
  Response getDiagnosticBundleData() throws ServletException, IOException;
}
