/*
 * Adds to the v3 entity API an update endpoint that takes a PUT on an entity id with an
 * EntityUpdatableAttrs body and returns the updated Entity. Spring Security checks the caller's
 * authority before the method runs.
 */
package com.wellerix.nav.api.v4;

import com.wellerix.nav.api.model.EntityUpdatableAttrs;
import com.wellerix.nav.api.v3.EntityResourceV3;
import com.wellerix.nav.core.model.Entity;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;

import org.springframework.security.access.prepost.PreAuthorize;

/**
 * v4 version of {@link EntityResourceV3}.
 */
public interface EntityResourceV4 extends EntityResourceV3 {


  @PUT
  @Path("/{id}")
  @PreAuthorize("hasAnyAuthority('AUTH_WRITE_CUSTOM_METADATA', 'AUTH_WRITE_MANAGED_METADATA')")
  @ApiOperation(value = "Updates the modifiable attributes for the entity.",
      nickname = "updateEntity", response = Entity.class
  )
      Entity updateEntity(
      @Context HttpHeaders headers,
      @ApiParam(value = "Identity of the entity that needs to be updated.")
          @PathParam("id") String id,
      @ApiParam(required = true) EntityUpdatableAttrs attrs,
      @Context HttpServletRequest request,
      @Context HttpServletResponse response
  );
}
