/*
 * Extends the v10 maintenance endpoints with reading and replacing the purge job schedule. Both
 * calls share /purge/schedule below the /maintenance mount in RootResourceV11 and differ only by
 * HTTP method.
 */
package com.wellerix.nav.api.v11;

import com.wellerix.nav.api.v10.MaintenanceResourceV10;
import com.wellerix.nav.maintenance.purge.autopurge.PurgeJobDetails;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.springframework.security.access.prepost.PreAuthorize;

@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
public interface MaintenanceResourceV11 extends MaintenanceResourceV10 {

  // Reading needs only VIEW_MAINTENANCE_JOBS, while replacing the schedule below needs
  // RUN_MAINTENANCE_JOB.
  @GET
  @Path("/purge/schedule")
  @ApiOperation(value = "Gets the schedule for the purge job", nickname = "getPurgeSchedule")
  @PreAuthorize("hasAuthority('VIEW_MAINTENANCE_JOBS')")
  public PurgeJobDetails getPurgeSchedule();

  // The new schedule arrives as a JSON body; the documented responses are 200 when it is stored
  // and 400 when it is not.
  @PUT
  @Path("/purge/schedule")
  @ApiOperation(value = "Sets the schedule for the purge job", nickname = "schedulePurge")
  @ApiResponses(value = {
      @ApiResponse(code = 200, message = "schedule successfully updated."),
      @ApiResponse(code = 400, message = "schedule failed to update.")})
  @PreAuthorize("hasAuthority('RUN_MAINTENANCE_JOB')")
  public boolean schedulePurge(PurgeJobDetails purgeJobDetails);
}
