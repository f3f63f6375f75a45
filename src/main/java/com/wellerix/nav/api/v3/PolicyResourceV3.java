/*
 * Declares the JSON REST contract under /policy for listing, creating, updating and deleting
 * Policy objects. Spring Security's PreAuthorize gates each call: the listing needs
 * AUTH_READ_POLICY_EVENTS, and every change needs AUTH_WRITE_POLICY_EVENTS. The Swagger
 * annotations describe each operation under the "policy" tag with basic authentication.
 */
package com.wellerix.nav.api.v3;

import com.wellerix.nav.policy.model.Policy;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import java.util.Collection;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.springframework.security.access.prepost.PreAuthorize;

/**
 * Resource for interacting with policies.
 */
@Api(tags = {"policy"}, authorizations = {@Authorization(value = "basicAuth")})
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
@SwaggerDefinition(tags =
        {@Tag(name = "policy", description = "Resource to interact with policies.")
    })
@Path("/policy")
public interface PolicyResourceV3 {

  // GET on the root path returns every policy, which is documented to Swagger as a list of Policy.
  @GET
  @Path("/")
  @PreAuthorize("hasAuthority('AUTH_READ_POLICY_EVENTS')")
  @ApiOperation(
      value = "Returns all policies.",
      nickname = "getPolicies",
      response = Policy.class,
      responseContainer = "List"
  )
  Collection<Policy> getPolicies();


  // POST on the root path takes the Policy from the JSON request body and returns the policy the
  // implementation gives back.
  @POST
  @Path("/")
  @PreAuthorize("hasAuthority('AUTH_WRITE_POLICY_EVENTS')")
  @ApiOperation(
      value = "Creates a policy.",
      nickname = "create"
  )
  Policy create(final Policy policy);

  // PUT on /{id} binds the integer path segment to id and the body to policy. The id is the one a
  // fetched policy carries, and an unknown id is documented as 404.
  @PUT
  @Path("/{id}")
  @PreAuthorize("hasAuthority('AUTH_WRITE_POLICY_EVENTS')")
  @ApiOperation(
      value = "Updates the policy with the specified identity.",
      nickname = "update"
  )
  @ApiResponses(value = {
      @ApiResponse(code = 404, message = "Entity Not Found.")
  })
  Policy update(
      @ApiParam(value = "Identity of the policy to update. This identity is same as the id"
          + " value that is returned when a policy is fetched.")
      @PathParam("id") int id, @ApiParam(required = true) Policy policy);


  // DELETE on /{id} removes the policy with that integer id and returns no body. An unknown id is
  // documented as 404.
  @DELETE
  @Path("/{id}")
  @PreAuthorize("hasAuthority('AUTH_WRITE_POLICY_EVENTS')")
  @ApiOperation(
      value = "Deletes the policy identified by id.",
      nickname = "delete"
  )
  @ApiResponses(value = {
      @ApiResponse(code = 404, message = "Entity Not Found.")
  })
  void delete(
      @ApiParam(value = "Identity of the policy to delete. This identity is same as the id "
          + "value that is returned when a policy is fetched.") @PathParam("id") int id);
}
