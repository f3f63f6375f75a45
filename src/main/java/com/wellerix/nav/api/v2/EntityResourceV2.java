/*
 * Declares the version 2 entities resource, which adds a POST on /entities to the inherited
 * version 1 entity operations. The POST reads a JSON EntityCreateAttrs body and returns the
 * resulting Entity as JSON. Spring Security guards the call before any implementation runs, and
 * the Swagger annotations document the operation under the entities tag with basic authentication.
 */
package com.wellerix.nav.api.v2;

import com.wellerix.nav.api.model.EntityCreateAttrs;
import com.wellerix.nav.api.v1.EntityResource;
import com.wellerix.nav.core.model.Entity;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.Authorization;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.springframework.security.access.prepost.PreAuthorize;

/**
 * Entity API.
 */
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Api(tags={"entities"}, authorizations = @Authorization(value = "basicAuth", scopes = {}))
@SwaggerDefinition(tags={
    @Tag(name="entities", description = "Resource to make queries with entities.")})
@Path("/entities")
public interface EntityResourceV2 extends EntityResource {

  // A caller needs either of the two write authorities. The request and response come from the
  // JAX-RS Context, so the unannotated update parameter is the one bound to the JSON body.
  @POST
  @Path("/")
  @PreAuthorize("hasAnyAuthority('AUTH_WRITE_CUSTOM_METADATA', " +
      "'AUTH_WRITE_MANAGED_METADATA')")
  @ApiOperation(value = "Pre registers element with the specified metadata.",
      nickname="createMetadata",
      notes = "Updates user modifiable properties of an entity (a.k.a. business metadata). "
          + "All editable properties will be overridden with the given metadata. "
          + "If tags or properties are left out they will remain same."
  )
  Entity createMetadata(EntityCreateAttrs update,
      @Context HttpServletRequest request, @Context HttpServletResponse response);
}
