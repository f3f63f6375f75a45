/*
 * Extends the V6 interactive search contract with an internal POST /entities operation that adds a
 * defaultFacetCounts query flag. It also adds a hook for refreshing the cached default facet
 * counts. Missing limit and offset fall back to 100 and 0, and the caller needs the
 * AUTH_READ_METADATA authority.
 */
package com.wellerix.nav.api.v12;

import com.wellerix.nav.api.model.InteractiveSearchResponse;
import com.wellerix.nav.api.v6.InteractiveSearchPostWrapperV6;
import com.wellerix.nav.api.v6.InteractiveSearchResourceV6;

import io.swagger.annotations.ApiOperation;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.springframework.security.access.prepost.PreAuthorize;

/**
 * Interface for handling searches from the UI.
 */
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public interface InteractiveSearchResourceV12
    extends InteractiveSearchResourceV6 {

  // This is a hidden API, which takes only internal Nav clients.
  @POST
  @Path("/entities")
  @PreAuthorize("hasAuthority('AUTH_READ_METADATA')")
  @ApiOperation(value = "", hidden = true)
  public InteractiveSearchResponse searchElementsV12(
      @QueryParam("limit") @DefaultValue("100") Integer limit,
      @QueryParam("offset") @DefaultValue("0") Integer offset,
      @QueryParam("defaultFacetCounts") @DefaultValue("false") boolean defaultFacetCounts,
      InteractiveSearchPostWrapperV6 postData);

  /**
   * Has no HTTP method annotation, so it is not a REST operation; the shown implementation runs it
   * on a schedule to re-query the cached default facet counts.
   */
  public void refreshDefaultFacetCounts();
}
