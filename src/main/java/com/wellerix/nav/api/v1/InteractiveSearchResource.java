/*
 * Declares one JSON search endpoint that returns an InteractiveSearchResponse. It is reached as
 * /interactive/entities through the locator in RootResourceV1.
 */
package com.wellerix.nav.api.v1;

import com.wellerix.nav.api.model.InteractiveSearchResponse;

import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.springframework.security.access.prepost.PreAuthorize;

@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface InteractiveSearchResource {
  // This endpoint accepts only AUTH_READ_METADATA, so a caller with just AUTH_READ_LINEAGE is
  // refused. When omitted, limit and offset default to 100 and 0. facetFields can be repeated.
  @GET
  @Path("/entities")
  @PreAuthorize(value = "hasAuthority('AUTH_READ_METADATA')")
  @ApiOperation(value = "", hidden = true)
  public InteractiveSearchResponse searchElements(
      @QueryParam("query") String query,
      @QueryParam("limit") @DefaultValue("100") Integer limit,
      @QueryParam("offset") @DefaultValue("0") Integer offset,
      @QueryParam("facetFields") List<String> facetFields,
      @QueryParam("facetPrefix") String facetPrefix);
}
