/*
 * Declares the JSON GET that the poller's JAX-RS client factory proxies to list finished resource
 * manager applications.
 */
package com.wellerix.nav.mapreduce.yarn;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
interface YarnResourceManagerClient {
  /**
   * The poller sends its finish-time watermark and page size, doubling limit when a full page
   * brings nothing newer.
   */
  @GET
  @Path("/ws/v1/cluster/apps")
  YarnAppList getApps(@QueryParam("finalStatus") String finalStatus,
                      @QueryParam("limit") int limit,
                      @QueryParam("finishedTimeBegin") long finishedTimeBegin);
}
