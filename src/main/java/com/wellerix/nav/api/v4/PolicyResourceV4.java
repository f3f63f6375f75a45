/*
 * Extends the v3 policy API with read, set and remove operations on a policy's schedule. All three
 * share the path /{id}/schedule and are told apart by HTTP method. Every method consumes and
 * produces JSON, as declared on the interface. Reading needs the policy-events read authority;
 * setting and removing need the matching write authority.
 */
package com.wellerix.nav.api.v4;

import com.wellerix.nav.api.v3.PolicyResourceV3;
import com.wellerix.nav.policy.model.PolicySchedule;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;

import org.springframework.security.access.prepost.PreAuthorize;

/**
 * Policy resources supporting management and execution of policies.
 */
@Consumes("application/json")
@Produces("application/json")
public interface PolicyResourceV4 extends PolicyResourceV3 {

  /**
   * id is the numeric policy id taken from the path; the servlet response is injected rather than
   * sent by the client, and 404 is the documented result for an unknown id.
   */
  @GET
  @PreAuthorize("hasAuthority('AUTH_READ_POLICY_EVENTS')")
  @Path("/{id}/schedule")
  @ApiOperation(value = "Gets the schedule associated with the policy " +
      "identified by id.", nickname = "getSchedule")
  @ApiResponses(
      @ApiResponse(code = 404, message = "Entity Not Found.")
  )
  PolicySchedule getSchedule(
      @ApiParam(value = "Identity of the policy to get schedule. This " +
          "identity is same as the id value that is returned when a policy is" +
          " fetched.") @PathParam("id") int id,
      @Context HttpServletResponse response);

  /**
   * The schedule arrives as the JSON request body, and the void return means a successful call
   * carries no body.
   */
  @PUT
  @Path("/{id}/schedule")
  @PreAuthorize("hasAuthority('AUTH_WRITE_POLICY_EVENTS')")
  @ApiOperation(value = "Sets the schedule for the policy identified by id.",
      nickname = "setSchedule")
  @ApiResponses(
      @ApiResponse(code = 404, message = "Entity Not Found."))
  void setSchedule(
      @ApiParam(value = "Identity of the policy to set schedule. This " +
          "identity is the same as the ID value that is returned when a " +
          "policy is fetched.") @PathParam("id") int id,
      PolicySchedule schedule,
      @Context HttpServletResponse response);


  /**
   * Takes no body, only the id from the path and the injected response.
   */
  @DELETE
  @Path("/{id}/schedule")
  @PreAuthorize("hasAuthority('AUTH_WRITE_POLICY_EVENTS')")
  @ApiOperation(value = "Removes the schedule associated with the policy " +
      "identified by id.", nickname = "removeSchedule")
  @ApiResponses(
      @ApiResponse(code = 404, message = "Entity Not Found."))
  void removeSchedule(
      @ApiParam(value = "Identity of the policy to remove schedule. This " +
          "identity is the same as the id value that is returned when a " +
          "policy is fetched.") @PathParam("id") int id,
      @Context HttpServletResponse response);
}
