/*
 * Keeps each user's preferences as one string under user/preferences: GET reads it, POST sets it
 * from the request body, and DELETE removes it. The interface does not look inside the string, so
 * its format is left to the callers.
 */
package com.wellerix.nav.api.v5;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Authorization;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Api(tags = {"preferences"}, authorizations = {@Authorization(value="basicAuth")})
@SwaggerDefinition(tags = {
    @Tag(name = "preferences", description = "Resource to get/set user preferences.")
})
@Path("/user/preferences")
public interface UserPreferenceResourceV5 {

  @GET
  @Path("/")
  @ApiOperation(value = "Returns the current user's preferences.",
      nickname = "getPreferences")
  String getPreferences();

  // The whole request body is taken as the preferences string, which is required.
  @POST
  @Path("/")
  @ApiOperation(value = "Sets the current user's preferences.",
      nickname = "setPreferences")
  void setPreferences(
      @ApiParam(value = "User preferences.", required = true) String preferences);

  @DELETE
  @Path("/")
  @ApiOperation(value = "Deletes the current user's preferences.",
      nickname = "deletePreferences")
  void deletePreferences();

}
