/*
 * JAX-RS interface for JSON endpoints that list, fetch and update entities. Spring Security checks
 * the caller's authorities before each method runs. The interface has no class-level @Path, so it
 * is reached through the "/entities" locator in RootResourceV1.
 */
package com.wellerix.nav.api.v1;

import com.wellerix.nav.api.model.EntityUpdatableAttrs;
import com.wellerix.nav.core.model.Entity;

import io.swagger.annotations.ApiOperation;

import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.springframework.security.access.prepost.PreAuthorize;

@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface EntityResource {
  // Either read authority is enough. When the request omits limit or offset, they default to 100
  // and 0. The ids parameter can be repeated, as in ?ids=1&ids=2.
  @GET
  @Path("/")
  @PreAuthorize(value = "hasAnyAuthority('AUTH_READ_LINEAGE', 'AUTH_READ_METADATA')")
  @ApiOperation(value = "", hidden = true)
  public Collection<? extends Entity> getEntities(@QueryParam("query") String query,
      @QueryParam("ids") List<String> ids,
      @QueryParam("limit") @DefaultValue("100") Integer limit,
      @QueryParam("offset") @DefaultValue("0") Integer offset,
      @Context HttpServletResponse response);

  @GET
  @Path("/{id}")
  @PreAuthorize(value = "hasAnyAuthority('AUTH_READ_LINEAGE', 'AUTH_READ_METADATA')")
  @ApiOperation(value = "", hidden = true)
  public Entity getEntity(@PathParam("id") String id, @Context HttpServletResponse response);
  
  // Only callers with one of the two metadata write authorities may call this. The JSON request
  // body is bound to EntityUpdatableAttrs.
  @PUT
  @Path("/{id}")
  @PreAuthorize(value = "hasAnyAuthority('AUTH_WRITE_CUSTOM_METADATA', 'AUTH_WRITE_MANAGED_METADATA')")
  @ApiOperation(value = "", hidden = true)
  public Entity updateEntity(@PathParam("id") String id, EntityUpdatableAttrs attrs,
      @Context HttpServletRequest request, @Context HttpServletResponse response);
}
