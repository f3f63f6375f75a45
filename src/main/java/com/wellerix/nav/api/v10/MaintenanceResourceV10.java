/*
 * Extends the v9 maintenance resource contract with a JSON POST at /purge/properties that starts a
 * purge of disabled managed properties on demand.
 */
package com.wellerix.nav.api.v10;

import com.wellerix.nav.api.v9.MaintenanceResource;

import io.swagger.annotations.ApiOperation;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.springframework.security.access.prepost.PreAuthorize;

/**
 * Only callers holding RUN_MAINTENANCE_JOB pass the method's security check, and the call returns
 * no response body.
 */
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public interface MaintenanceResourceV10 extends MaintenanceResource {
  /**
   * Starts purging disabled managed properties now.
   */
  @POST
  @Path("/purge/properties")
  @PreAuthorize("hasAuthority('RUN_MAINTENANCE_JOB')")
  @ApiOperation(value = "Start purging disabled managed properties now. Purge is a "
    + "long-running job that needs exclusive access to Solr data and does not allow other "
    + "activities (like extraction) and other Solr modifications. You must back up your Solr "
    + "data before running purge.", nickname = "triggerPurge")
  void triggerPurge();
}
