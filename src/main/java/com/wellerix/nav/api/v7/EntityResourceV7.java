package com.wellerix.nav.api.v7;

import com.wellerix.nav.api.v6.EntityResourceV6;
import com.wellerix.nav.utils.EntityResultBatch;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.springframework.security.access.prepost.PreAuthorize;

/**
 * V7 specific sub-resource for Element.
 */
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
public interface EntityResourceV7
    extends EntityResourceV6 {
  /**
   * Retrieves all entities that match the specified query.
   * If ids is not empty or null, then the matching entities are intersected
   * with the request lists of entities. Matching is done against underlying
   * entity ids.
   */
  @POST
  @Path("/paging")
  @PreAuthorize("hasAnyAuthority('AUTH_READ_LINEAGE', 'AUTH_READ_METADATA')")
  @ApiOperation(
      value = "Returns the entities that match the specified query criteria in the body",
      nickname = "getEntitiesByPaging",
      notes = "Query that is  passed here uses Solr edismax query parser."
          + "If no limit is specified or is negative, the default response size is "
          + "100"
          + ".",
      response = EntityResultBatch.class)
  public EntityResultBatch getEntities(
      @ApiParam(value = "query fields of entities to extract, number of"
          + "entities to fetch and  cursorMark for paging. "
          + "If no limit is specified or is negative,"
          + "the default response size is " + "100"
          + ".",
          required = true) EntityPostWrapperV7 postWrapper,
      @Context HttpServletResponse response);
}
