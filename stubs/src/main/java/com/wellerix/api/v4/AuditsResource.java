// Replacement for the maker's cluster manager REST API client library, which cannot be had:
// the audit events (/audits); times are epoch milliseconds or "now", query is a filter such as
// "service==hdfs1".
package com.wellerix.api.v4;

import com.wellerix.api.model.ApiAuditList;

import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Produces(MediaType.APPLICATION_JSON)
public interface AuditsResource {

  @GET
  ApiAuditList readAudits(@QueryParam("maxResults") Integer maxResults,
      @QueryParam("resultOffset") Integer resultOffset, @QueryParam("startTime") String startTime,
      @QueryParam("endTime") String endTime, @QueryParam("query") String query);
}
