package com.wellerix.nav.api.v8;

import com.wellerix.nav.api.v5.MetadataResourceV5;
import com.wellerix.nav.custom.CustomMetadataReader;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;

import org.springframework.security.access.prepost.PreAuthorize;

/**
 * Adds a raw-body POST at /plugin to the v5 metadata API. Either custom or managed metadata write
 * authority is enough.
 */
@Consumes({ "application/json" })
@Produces({ "application/json" })
public interface MetadataResourceV8 extends MetadataResourceV5 {

  /**
   * <h1>Add Metadata API </h1>
   * <p>
   * This API can be used to add metadata to entities with a post call.
   * </p>
   *
   * @param request  A servlet representing the http request, captures the raw http content.
   * @param response A servlet representing the http response.
   * @return The result of the request.
   */
  @Path("/plugin")
  @POST
  @PreAuthorize("hasAnyAuthority('AUTH_WRITE_CUSTOM_METADATA', "
      + "'AUTH_WRITE_MANAGED_METADATA')")
  public CustomMetadataReader.MetadataResultSet createMetadata(@Context HttpServletRequest request,
      @Context HttpServletResponse response);

}
