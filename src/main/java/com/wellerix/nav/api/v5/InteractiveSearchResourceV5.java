package com.wellerix.nav.api.v5;

import com.wellerix.nav.api.model.InteractiveSearchPostWrapper;
import com.wellerix.nav.api.model.InteractiveSearchResponse;
import com.wellerix.nav.api.v4.InteractiveSearchResourceV4;

import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.springframework.security.access.prepost.PreAuthorize;

/**
 * Search API v5.
 */
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public interface InteractiveSearchResourceV5 extends InteractiveSearchResourceV4 {

  /**
   * A post-request version of interactive search, with additional search
   * parameters supplied in the request body.
   * This is a hidden API.
   */
  @POST
  @Path("/entities")
  @PreAuthorize("hasAuthority('AUTH_READ_METADATA')")
  @ApiOperation(value = "", hidden = true)
  InteractiveSearchResponse searchElementsV5(
      @QueryParam("query") String q,
      @QueryParam("limit") @DefaultValue("100") Integer limit,
      @QueryParam("offset") @DefaultValue("0") Integer offset,
      @QueryParam("facetFields") List<String> facetFields,
      @QueryParam("facetPrefix") String facetPrefix,
      InteractiveSearchPostWrapper postData);
}
