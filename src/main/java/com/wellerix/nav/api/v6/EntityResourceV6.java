/*
 * JAX-RS interface that adds a cursor-based paging read of entities to the v5 entity resource. The
 * @Context HttpServletResponse is passed to the implementation so it can act on the raw HTTP
 * response.
 */
package com.wellerix.nav.api.v6;

import com.wellerix.nav.api.v5.EntityResourceV5;
import com.wellerix.nav.utils.EntityResultBatch;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;

import org.springframework.security.access.prepost.PreAuthorize;

public interface EntityResourceV6 extends EntityResourceV5 {
  /**
   * Either authority is enough under hasAnyAuthority. When the limit parameter is omitted, JAX-RS
   * supplies 100. To page through results, the client sends an empty cursorMark first, then echoes
   * back the mark each batch returns, and stops when a mark repeats or a batch is short; for
   * example, limit 100 returning 40 items means the end was reached.
   */
  @GET
  @Path("/paging")
  @PreAuthorize("hasAnyAuthority('AUTH_READ_LINEAGE', 'AUTH_READ_METADATA')")
  @ApiOperation(value = "Returns the entities that match either the query criteria or identities.",
      notes = "Query that is  passed here uses Solr edismax query parser. Note that it is mandatory to pass either the query or ids parameter. " +
          "When both query and ids are passed the results that meet both criteria are returned." +
          "If no limit is specified or is negative, the default response size is 100.",
      nickname = "getEntitiesWithQueryOrIdByPaging",
      response = EntityResultBatch.class)
  EntityResultBatch getEntities(
      @ApiParam(value = "Query to fetch entities. Use * for testing.") @QueryParam("query") String query,
      @ApiParam(value = "Identities of entities that need to be fetched.") @QueryParam("ids") List<String> ids,
      @ApiParam(value = "Number of entities to fetch. Pagination can be achieved by using this and offset parameter.") @QueryParam("limit") @DefaultValue("100") Integer limit,
      @ApiParam(value = "A parameter that allows efficient iteration over large result set. The parameter must be left empty " +
      "for first call. For every subsequent iteration it must" +
      "be set to the value returned by server. If two iterations return the same value or an iteration returns less than requested elements " +
      "then it can be assumed that whole result is iterated.") @QueryParam("cursorMark") String cursorMark,
      @Context HttpServletResponse response);
}
