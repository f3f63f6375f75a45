package com.wellerix.nav.api.v7;

import com.wellerix.nav.api.v4.RelationResourceV4;
import com.wellerix.nav.utils.RelationResultBatch;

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
 * V7 specific sub-resource for Relation.
 */
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
public interface RelationResourceV7 extends RelationResourceV4 {
  /**
   * Retrieves all relations that match the specified query.
   * @param postWrapper The wrapper holding the query string, limit and cursorMarks(for paging)
   * @param response The servlet response.
   */
  @POST
  @Path("/paging")
  @PreAuthorize("hasAnyAuthority('AUTH_READ_LINEAGE', 'AUTH_READ_METADATA')")
  @ApiOperation(
      value = "Retrieves all relations that match the specified query in body of post request and specified types/entities",
      nickname = "getRelationsByPaging",
      notes = "If no limit is specified or is negative, the default response size is "
          + "100"
          + ".",
      response = RelationResultBatch.class)
  public RelationResultBatch getRelations(
      @ApiParam(
          value = "query fields of relations to extract, number of"
              + "entities to fetch and  cursorMark for paging. If no limit is specified,"
              + "the default response size is " + "100"
              + ".",
          required = true) QueryPostWrapperV7 postWrapper,
      @Context HttpServletResponse response);
}
