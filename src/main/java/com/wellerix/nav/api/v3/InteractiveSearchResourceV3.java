/*
 * Redeclares the v1 interactive search method under /interactive/entities with Swagger
 * documentation, requiring only the metadata-read authority. A query string plus paging and
 * faceting options arrive as query parameters, and the result is an InteractiveSearchResponse,
 * which according to the operation notes carries extra metadata such as counts and timing
 * alongside the matches.
 */
package com.wellerix.nav.api.v3;

import com.wellerix.nav.api.model.InteractiveSearchResponse;
import com.wellerix.nav.api.v1.InteractiveSearchResource;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Authorization;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.springframework.security.access.prepost.PreAuthorize;

/**
 * Interactive search API version 3:
 * - served under interactive/entities
 * - has additional annotations for swagger usage.
 */
@Api(tags = {"interactive"}, authorizations = {@Authorization(value = "basicAuth")})
@SwaggerDefinition(tags = { @Tag( name = "interactive", description = "Resource to make interactive queries with entities.")})
@Path("/interactive")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public interface InteractiveSearchResourceV3 extends InteractiveSearchResource {

  // Only queryString is marked required for Swagger; limit and offset fall back to 100 and 0 only
  // when absent, so a call that sends just a query gets the first 100 hits, and the next page
  // would send offset=100. facetFields can be repeated, e.g.
  // facetFields=sourceType&facetFields=tags, while facetPrefix is a single value rather than one
  // per facet field; with facetPrefix=in_ a tag value in_raw is kept and out_raw is dropped.
  @GET
  @Override
  @Path(value = "/entities")
  @PreAuthorize("hasAuthority('AUTH_READ_METADATA')")
  @ApiOperation(value = "Provides additional metadata like count, time taken etc. for the query execution",
                nickname = "searchEntities", notes = "Following entities are automatically filtered out: " +
                  "<ul>" +
                  "<li> Entities that only have business metadata attached to them (a.k.a. Pre-registered entities). </li>" +
                  "<li> Entities of type source. </li>" +
                  "<li> Entities of type hive sub operation. </li>" +
                  "</ul>",
                response = InteractiveSearchResponse.class)
  InteractiveSearchResponse searchElements(@ApiParam(required = true, value = "Query to filter elements. Try * for testing.")
                                           @QueryParam(value = "query") String queryString,
                                           @ApiParam(value = "Limits the number of results that can be returned.")
                                           @QueryParam(value = "limit") @DefaultValue("100") Integer limit,
                                           @ApiParam(value = "Offset to return result from.")
                                           @QueryParam(value = "offset") @DefaultValue("0") Integer offset,
                                           @ApiParam(value = "Fields on which the results must be faceted. Try sourceType for testing.")
                                           @QueryParam(value = "facetFields") List<String> facetFields,
                                           @ApiParam(value = "Limits the facet values to only those that start with the specified prefix."
                                                        + " E.g. If we are faceting on tags, and there are tags starting with in_ and out_,"
                                                        + " we can limit faceting to those starting with in_ by setting this parameter to in_")
                                           @QueryParam(value = "facetPrefix") String facetPrefix);


}
