/*
 * Adds a GET suggestions endpoint to the v3 interactive search API. Callers need the metadata read
 * authority.
 */
package com.wellerix.nav.api.v4;

import com.wellerix.nav.api.v3.InteractiveSearchResourceV3;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;

import org.springframework.security.access.prepost.PreAuthorize;

/**
 * V4 of the interactive search API.
 */
public interface InteractiveSearchResourceV4 extends InteractiveSearchResourceV3 {


  /**
   * query is a single query parameter. The limit of five and the rule that the whole string is
   * treated as one term are documented here and are not enforced by this interface.
   */
  @GET
  @Path("/suggestions")
  @PreAuthorize("hasAuthority('AUTH_READ_METADATA')")
  @ApiOperation(value = "Provides at most 5 suggestions for a given query string.",
      nickname = "getSuggestions",
      notes = "The whole query param is treated as one string and is not broken into individual terms.",
      responseContainer = "List", response = String.class
  )
      List<String> getSuggestions(
      @ApiParam(required = true, value = "Term for which suggestions are returned.")
          @QueryParam("query") String query
  );

}
