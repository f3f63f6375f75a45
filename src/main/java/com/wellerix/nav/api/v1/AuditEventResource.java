/*
 * Declares a JSON REST endpoint that returns audit records matching a free-form query string
 * within a start and end time window, paged by limit and offset.
 */
package com.wellerix.nav.api.v1;

import com.wellerix.api.model.ApiAudit;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.joda.time.Instant;

@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface AuditEventResource {

  /**
   * When the request omits them, limit defaults to 100 and offset to 0, while query, startTime and
   * endTime arrive as null.
   */
  @GET
  @Path("/")
  public List<ApiAudit> getEvents(
      @QueryParam("query")
      String query,
      @QueryParam("startTime") Instant startTime,
      @QueryParam("endTime") Instant endTime,
      @QueryParam("limit")
      @DefaultValue("100") Integer limit,
      @QueryParam("offset") @DefaultValue("0")
      Integer offset
                                 );
}
