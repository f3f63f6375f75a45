/*
 * Adds to the version 7 entity operations a bulk lookup that takes a JSON list of ids in the
 * request body and returns the matching entities.
 */
package com.wellerix.nav.api.v9;

import com.wellerix.nav.api.v7.EntityResourceV7;
import com.wellerix.nav.core.model.Entity;

import io.swagger.annotations.ApiOperation;

import java.util.Collection;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.springframework.security.access.prepost.PreAuthorize;

/**
 * Version 9 of the Entity APIs.
 */
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public interface EntityResourceV9 extends EntityResourceV7 {

  /**
   * POST is used so the id list can travel as the JSON body. Either lineage-read or metadata-read
   * authority passes the Spring check, and `hidden = true` keeps the operation out of the
   * generated Swagger docs.
   */
  @POST
  @Path("/getEntitiesById")
  @PreAuthorize("hasAnyAuthority('AUTH_READ_LINEAGE', 'AUTH_READ_METADATA')")
  @ApiOperation(value = "Returns a collection of entity instances with the given ids.",
          hidden = true)
  Collection<? extends Entity> getEntitiesById(List<String> ids);
}
