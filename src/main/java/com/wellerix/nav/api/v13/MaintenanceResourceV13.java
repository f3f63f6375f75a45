package com.wellerix.nav.api.v13;

import com.wellerix.nav.api.v11.MaintenanceResourceV11;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.springframework.security.access.prepost.PreAuthorize;

@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public interface MaintenanceResourceV13 extends MaintenanceResourceV11 {

  /**
   * Starts a purge job.
   *
   * @param deleteTimeThresholdMinutes Purge elements that were marked as deleted more than this
   * number of minutes ago
   * @param runtimeCapMinutes Max amount of time, in minutes, that the maintenance job will run for
   * @param deleteSelectOperations Allow purging of hive or impala tasks that end with select
   * @param staleQueryThresholdDays The number of days (if deleteSelectOperations is set to true),
   * after which select queries are deleted.
   * @param runWithinMins Don't run purge if it's triggered more than runWithinMins minutes by
   * user after other job has finished running. This ensures that if there are other running jobs
   * of the same job type while purge was queued, the new job need not be run.
   */
  @POST
  @Path("/purge")
  @PreAuthorize("hasAuthority('RUN_MAINTENANCE_JOB')")
  @ApiOperation(value = "Start purge now. Purge is a long-running " +
      "job that needs exclusive access to Solr data and does not allow other activities " +
      "(like extraction) and other Solr modifications. You must back up your Solr data before " +
      "running purge.",
      nickname = "triggerPurgeWithOptions")
  public void triggerPurge(
      @QueryParam("deleteTimeThresholdMinutes") @ApiParam(
          "The number of minutes since an entity was deleted that must elapse before that entity " +
              "is purged. For example, if set to 1440 (one day), entities that were deleted " +
              "before yesterday are purged, and entities deleted in the last day are retained. " +
              "The default is 86400 minutes (60 days).") Long deleteTimeThresholdMinutes,
      @QueryParam("runtimeCapMinutes") @ApiParam(
          "Number of minutes that purge is allowed to run. " +
              "Once this cap is reached, purge stops. " +
              "Any progress made up until that point is saved. The default is 720 minutes " +
              "(12 hours).") Long runtimeCapMinutes,
      @QueryParam("deleteSelectOperations") @ApiParam("Set true to purge hive or impala " +
          "select queries") @DefaultValue("false") Boolean deleteSelectOperations,
      @QueryParam("staleQueryThresholdDays")
      @ApiParam("Select queries that should be older than 'staleQueryThresholdDays' days to " +
          "qualify for deletion. Defaultvalue is set to 60 days. Any queries older than 60 " +
          "days would be" +
          "deleted. The param has no affect if deleteSelectOperations is set to false")
      @DefaultValue("60") Integer staleQueryThresholdDays,
      @QueryParam("runWithinMins")
      @ApiParam("The number of minutes elapsed after triggering purge, that it shouldn't be " +
          "allowed to run in case it was initially queued because other jobs were in progress")
      @DefaultValue("180") Integer runWithinMins);
}
