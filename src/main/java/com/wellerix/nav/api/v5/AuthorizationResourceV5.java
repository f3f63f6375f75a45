package com.wellerix.nav.api.v5;

import com.wellerix.nav.api.v3.AuthorizationResourceV3;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.springframework.security.access.prepost.PreAuthorize;

/**
 * API for operations related to Users, Groups, and Roles.
 */
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public interface AuthorizationResourceV5 extends AuthorizationResourceV3 {

  /**
   * Deletes the group specified by its distinguished name, along with its role associations.
   */
  @DELETE
  @Path("/group")
  @PreAuthorize("hasAuthority('AUTH_ADMINISTER_ROLE_GROUP_MAPPING')")
  @ApiOperation(value = "Delete the role specified by the group.",
      nickname = "deleteGroup",
      notes = "Group and any of its association with role(s) are deleted.")
  void deleteGroup(
      @ApiParam(value = "Distinguished name identifying the group.")
      @QueryParam("groupDn") String groupDn);
}
