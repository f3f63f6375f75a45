package com.wellerix.nav.api.v11;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Authorization;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.springframework.security.access.prepost.PreAuthorize;

/**
 * Description: Resource to change log level at run time
 */
@Api(tags = "diagnostic", authorizations = {@Authorization("basicAuth")})
@SwaggerDefinition(
    tags = {
        @Tag(name = "diagnostic", description = "Allows the user to set diagnostic information for " +
            "logging and other configuration options. These API should be used for debugging purposes only.")})
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
@Path("/diagnostic")
public interface DiagnosticResource {

  /**
   * Update the NAV log level.
   *
   * @param loggerClass - Name of Navigator logger class whose logging needs to be changed
   * @param logLevel    - log level
   * @param response    - response
   * @throws ServletException
   * @throws IOException
   */

  @POST
  @Path("/logging")
  @PreAuthorize("hasAuthority('AUTH_DEBUG')")
  @ApiOperation(value = "Update the log level of the specified log class",
      nickname = "setLogLevel")
  public void setLogLevel(
      @ApiParam("The name of the logger class whose log level needs to be changed")
      @QueryParam("loggerClass") String loggerClass,
      @ApiParam("The new log level of the logger class") @QueryParam("logLevel") String logLevel,
      @Context HttpServletResponse response) throws ServletException, IOException;

  /**
   * Update a NAV config option
   * @param navOptionKey - The key whose value needs to be changed
   * @param navOptionValue - The new value
   * @param response
   * @throws ServletException
   * @throws IOException
   */
  @POST
  @Path("/options")
  @PreAuthorize("hasAuthority('AUTH_DEBUG')")
  @ApiOperation(value = "Update a nav option",
      nickname = "setNavOption")
  public void setNavOption(
      @ApiParam("The nav option name") @QueryParam("navOptionKey") String
          navOptionKey,
      @ApiParam("The new value of the nav option")
      @QueryParam("navOptionValue") String newValue,
      @Context HttpServletResponse response) throws ServletException, IOException;

}
