/*
 * Overrides two read methods of EntityResourceV2 so that they carry Swagger documentation and
 * read-access checks. getEntities returns one page of entities selected by a Solr edismax query,
 * by a list of identities, or by both combined so that only entities meeting both criteria come
 * back. With the defaults of limit 100 and offset 0 the first call returns at most 100 entities,
 * and the next page would use offset 100. Both methods accept either the lineage-read or the
 * metadata-read authority and receive the servlet response through @Context.
 */
package com.wellerix.nav.api.v3;

import com.wellerix.nav.api.v2.EntityResourceV2;
import com.wellerix.nav.core.model.Entity;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.springframework.security.access.prepost.PreAuthorize;

/**
 * RESTful entity API
 */
@Consumes( { MediaType.APPLICATION_JSON })
@Produces( { MediaType.APPLICATION_JSON })
public interface EntityResourceV3 extends EntityResourceV2 {


  /**
   * Gets entities that are linked to the query.
   * @param query solr query
   * @param ids identities of entities that need to be fetched.
   * @param limit max number to return
   * @param offset start offset for pagination
   * @param response the HTTP response object
   */
  @Override
  @GET
  @Path(value = "/")
  @PreAuthorize("hasAnyAuthority('AUTH_READ_LINEAGE', 'AUTH_READ_METADATA')")
  @ApiOperation(value = "Returns the entities that match either the query criteria or identities.",
                nickname = "getEntities", notes = "Query that is " +
                 " passed here uses Solr edismax query parser." +
                 " Note that it is mandatory to pass either the query or ids parameter. When both query and ids" +
                 " are passed the results that meet both criteria are returned.",
                response = Entity.class, responseContainer = "Set")
  Collection<? extends Entity> getEntities(@ApiParam(value = "Query to fetch entities. Use * for testing.")
                                 @QueryParam(value = "query") String query,
                                @ApiParam(value = "Identities of entities that need to be fetched.")
                                @QueryParam(value = "ids") List<String> ids,
                                @ApiParam(value = "Number of entities to fetch. "
                                    + "Pagination can be achieved by using this and offset parameter.")
                                @QueryParam(value = "limit") @DefaultValue("100") Integer limit,
                                @ApiParam(value = "Starting offset of the entity to fetch. "
                                    + "E.g. To fetch entities in batches of 25, the offset must be set to"
                                    + " 0, 25, 50, ... and limit must be set to 25.")
                                @QueryParam(value = "offset") @DefaultValue("0") Integer offset,
                                @Context HttpServletResponse response);

  // The id path segment is an entity identity string, the same kind of value passed in the ids
  // list of getEntities. The documented responses distinguish an unknown identity (404) from an
  // invalid one (400). EntityResourceV2Impl.createMetadata resolves the sourceId through getEntity
  // and turns any failure, or a result whose type is not SOURCE, into an IllegalArgumentException
  // naming the missing source.
  @Override
  @GET
  @Path(value = "/{id}")
  @PreAuthorize("hasAnyAuthority('AUTH_READ_LINEAGE', 'AUTH_READ_METADATA')")
  @ApiOperation(value = "Gets the entity for the specified identity.",
                nickname = "getEntity", response = Entity.class)
  @ApiResponses(value = {@ApiResponse(code = 404, message = "Entity Not Found."),
                         @ApiResponse(code = 400, message = "Invalid ID Specified.")})
  Entity getEntity(@ApiParam(value = "Identity of the entity that needs to be fetched.")
                   @PathParam(value = "id") String id,
                   @Context HttpServletResponse response);

}
