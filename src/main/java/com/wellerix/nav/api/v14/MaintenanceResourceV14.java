/*
 * Adds a GET endpoint to the V13 maintenance API that returns a JSON boolean telling whether a
 * purge job is currently running. Only callers with the RUN_MAINTENANCE_JOB authority may use it.
 */
package com.wellerix.nav.api.v14;

import com.wellerix.nav.api.v13.MaintenanceResourceV13;

import io.swagger.annotations.ApiOperation;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.springframework.security.access.prepost.PreAuthorize;

@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public interface MaintenanceResourceV14 extends MaintenanceResourceV13 {

  @GET
  @Path("/purge/isPurgeRunning")
  @PreAuthorize("hasAuthority('RUN_MAINTENANCE_JOB')")
  @ApiOperation(value = "Check if purgeJob is already running or not.")
  boolean isPurgeRunning();
}
