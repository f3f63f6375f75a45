/*
 * JAX-RS interface for two JSON GET endpoints of the MapReduce job history web service: a filtered
 * job list and one job's configuration.
 */
package com.wellerix.nav.mapreduce.yarn;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

@Consumes("application/json")
@Produces("application/json")

interface YarnHistoryClient {
  @GET
  @Path("/ws/v1/history/mapreduce/jobs")
  public YarnJobList getJobs(@QueryParam("state") String state, @QueryParam("limit") Integer limit, @QueryParam("finishedTimeBegin") Long version);

  @GET
  @Path("/ws/v1/history/mapreduce/jobs/{jobid}/conf")
  public YarnJobConf getJobConf(@PathParam("jobid") String jobId);
}
