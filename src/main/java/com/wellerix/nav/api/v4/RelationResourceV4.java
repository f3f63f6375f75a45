/*
 * Adds two endpoints to the relation API for adding and removing links at /links. Both need custom
 * or managed metadata write authority. hidden = true keeps them out of the generated Swagger
 * documentation. Neither declares a body parameter: addLinks receives the raw servlet request, and
 * removeLinks receives only the operationId and the response.
 */
package com.wellerix.nav.api.v4;

import com.wellerix.nav.api.v1.RelationResource;

import io.swagger.annotations.ApiOperation;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DELETE;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;

import org.springframework.security.access.prepost.PreAuthorize;

/**
 * Services related to custom relationships.
 *
 */
@SuppressWarnings({"UnusedDeclaration", "ParameterHidesMemberVariable"})
public interface RelationResourceV4 extends RelationResource {

  // operationId is not marked required, so JAX-RS passes null when it is missing from the query
  // string.
  @POST
  @Path("/links")
  @PreAuthorize("hasAnyAuthority('AUTH_WRITE_CUSTOM_METADATA', 'AUTH_WRITE_MANAGED_METADATA')")
  @ApiOperation(value = "", hidden = true)
  void addLinks(
      @QueryParam("operationId") String operationId,
      @Context HttpServletRequest req,
      @Context HttpServletResponse servletResponse);

  // Uses the same path as addLinks, told apart by the DELETE verb, and receives no request object.
  @DELETE
  @Path("/links")
  @PreAuthorize("hasAnyAuthority('AUTH_WRITE_CUSTOM_METADATA', 'AUTH_WRITE_MANAGED_METADATA')")
  @ApiOperation(value = "", hidden = true)
  void removeLinks(
      @QueryParam("operationId") String operationId,
      @Context HttpServletResponse servletResponse);
}
