/*
 * Declares the JAX-RS contract under /maintenance for watching and starting maintenance jobs. The
 * two read operations need the `VIEW_MAINTENANCE_JOBS` authority. Starting a purge needs the
 * separate `RUN_MAINTENANCE_JOB` authority, so a user can be allowed to watch jobs without being
 * allowed to run them. A triggered purge can then be followed through `getRunningJob` and, later,
 * through the history list.
 */
package com.wellerix.nav.api.v9;

import com.wellerix.nav.utils.MaintenanceHistory;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Authorization;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import java.util.Collection;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.springframework.security.access.prepost.PreAuthorize;

/**
 * API for maintenance management
 */
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Api(tags = {"maintenance"}, authorizations = {@Authorization(value = "basicAuth", scopes = {})})
@SwaggerDefinition(tags = {@Tag(name = "maintenance", description = "Resource to view and run " +
        "Navigator maintenance jobs.")})
@Path("/maintenance")
public interface MaintenanceResource {
  // Returns a single history record describing the job that is currently in progress.
  @GET
  @Path("/running")
  @PreAuthorize("hasAuthority('VIEW_MAINTENANCE_JOBS')")
  @ApiOperation(value = "Get progress of running maintenance job.",
          nickname = "getRunningJob")
  public MaintenanceHistory getRunningJob();

  // Paging comes from the two query values. With no parameters, the defaults are offset 0 and
  // limit 100, which per the notes asks for the first 100 entries. A client could request the next
  // page with offset 100 and limit 100.
  @GET
  @Path("/history")
  @PreAuthorize("hasAuthority('VIEW_MAINTENANCE_JOBS')")
  @ApiOperation(value = "Get maintenance history.",
          nickname = "getMaintenanceHistory")
  public Collection<MaintenanceHistory> getMaintenanceHistory(
          @ApiParam("First history entry to retrieve.")
          @QueryParam("offset") @DefaultValue("0") Integer offset,
          @ApiParam("Number of history entries to retrieve from the offset.")
          @QueryParam("limit") @DefaultValue("100") Integer limit);

  // `deleteTimeThresholdMinutes` and `runtimeCapMinutes` have no `@DefaultValue`, so JAX-RS passes
  // null when they are omitted, and the defaults described in the notes are not supplied by this
  // interface. As worked numbers, the 86400-minute default is 86400 / 1440 = 60 days, and the
  // 720-minute cap is 720 / 60 = 12 hours. The select-query flag defaults to false and the stale
  // threshold to 60 days. The operation returns nothing, so progress has to be checked through the
  // running-job call.
  @POST
  @Path("/purge")
  @PreAuthorize("hasAuthority('RUN_MAINTENANCE_JOB')")
  @ApiOperation(value = "Start purge now. Purge is a long-running job that needs exclusive " +
          "access to Solr data and does not allow other activities (like extraction) and " +
          "other Solr modifications. You must back up your Solr data before running purge.",
          hidden = true)
  public void triggerPurge(
          @ApiParam("The number of minutes since an entity was deleted that must elapse before " +
          "that entity is purged. For example, if set to 1440 (one day), entities that were " +
          "deleted before yesterday are purged, and entities deleted in the last day are retained. " +
          "The default is 86400 minutes (60 days).")
          @QueryParam("deleteTimeThresholdMinutes") Long deleteTimeThresholdMinutes,
          @ApiParam("Number of minutes that purge is allowed to run. Once this cap is reached, " +
          "purge stops. Any progress made up until that point is saved. " +
          "The default is 720 minutes (12 hours).")
          @QueryParam("runtimeCapMinutes") Long runtimeCapMinutes,
          @ApiParam("Set true to purge hive or impala select queries")
          @QueryParam("deleteSelectOperations") @DefaultValue("false") Boolean deleteSelectOperations,
          @ApiParam("Select queries that should be older than 'staleQueryThresholdDays' days to " +
                  "qualify for deletion. Default" +
          "value is set to 60 days. Any queries older than 60 days would be" +
                  "deleted. The param has no affect if deleteSelectOperations is set to false")
                  @QueryParam("staleQueryThresholdDays") @DefaultValue("60") Integer staleQueryThresholdDays
  );
}
