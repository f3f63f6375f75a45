/*
 * JAX-RS interface that extends v5 interactive search with a JSON POST endpoint under /entities.
 */
package com.wellerix.nav.api.v6;

import com.wellerix.nav.api.model.InteractiveSearchResponse;
import com.wellerix.nav.api.v5.InteractiveSearchResourceV5;

import io.swagger.annotations.ApiOperation;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.springframework.security.access.prepost.PreAuthorize;

@Consumes("application/json")
@Produces("application/json")
public interface InteractiveSearchResourceV6 extends InteractiveSearchResourceV5 {

  /**
   * Paging comes from the limit and offset query parameters, which default to 100 and 0, and
   * filters come from the JSON body. The operation is hidden from the Swagger docs and requires
   * AUTH_READ_METADATA.
   */
  @POST
  @Path("/entities")
  @PreAuthorize("hasAuthority('AUTH_READ_METADATA')")
  @ApiOperation(value = "", hidden = true)
  InteractiveSearchResponse searchElementsV6(
      @QueryParam("limit") @DefaultValue("100") Integer limit,
      @QueryParam("offset") @DefaultValue("0") Integer offset,
      InteractiveSearchPostWrapperV6 wrapper);
}
