/*
 * Declares the JSON endpoints under /auth for reading roles and groups and for assigning roles to
 * a group, each gated by the role-group-mapping administration authority and documented for
 * Swagger under the auth tag with basic authentication. Group lookups take the group distinguished
 * name as a query parameter, while setRoles takes it as a path segment and combines it with a
 * groupName query parameter and a JSON list of role ids read from the request body.
 */
package com.wellerix.nav.api.v3;

import com.wellerix.nav.auth.model.Group;
import com.wellerix.nav.auth.model.Role;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import java.util.Collection;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.springframework.security.access.prepost.PreAuthorize;

@Api(tags = {"auth"}, authorizations = {@Authorization(value = "basicAuth")})
@SwaggerDefinition(tags = { @Tag( name = "auth", description = "Resource to get/set information about authorization.")})
@Path("/auth")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public interface AuthorizationResourceV3 {

  // loggedInUser is a boxed Boolean with no default value, so a request that omits it passes null
  // rather than false.
  @GET
  @Path(value = "/roles")
  @PreAuthorize("hasAuthority('AUTH_ADMINISTER_ROLE_GROUP_MAPPING')")
  @ApiOperation(value = "Returns the list of roles that can be assigned to a group.",
                nickname = "getRoles")
  Collection<Role> getRoles(
      @ApiParam(value = "If set to true returns roles assigned to the user making the request."
                      + " Else returns all roles.")
          @QueryParam(value = "loggedInUser") Boolean loggedInUser);

  // Both query parameters are optional and have no default, so either may arrive as null;
  // searchTerm and hasRoles combine as described in their parameter docs.
  @GET
  @Path(value = "/groups")
  @PreAuthorize("hasAuthority('AUTH_ADMINISTER_ROLE_GROUP_MAPPING')")
  @ApiOperation(value =
      "Returns the list of groups that match the specified searchTerm and that have roles assigned to them.",
      nickname = "getGroups")
  Collection<Group> getGroups(
      @ApiParam(value = "String to search for in group name. "
            + "If empty or not specified all groups are returned.")
      @QueryParam(value = "searchTerm") String searchTerm,
      @ApiParam(value = "If true, returns groups that have roles associated with them."
                      + " Else returns all groups based on searchTerm.")
      @QueryParam(value = "hasRoles") Boolean hasRoles);

  // Unlike setRoles, the groupDn here is read from the query string rather than from a path
  // segment; the documented 404 covers the case where no stored group matches it.
  @GET
  @Path(value = "/group")
  @PreAuthorize("hasAuthority('AUTH_ADMINISTER_ROLE_GROUP_MAPPING')")
  @ApiOperation(value = "Returns a group for the specified groupDn.",
      nickname = "getGroup",
      notes = "The group is searched only in Navigator database. "
              + "To get groups from ldap or external authentication store, use \"groups\" endpoint.")
  @ApiResponses(value = { @ApiResponse(code = 404, message = "No group found for groupDn.") })
  Group getGroup(
      @ApiParam(value = "Distinguished name identifying the group.")
          @QueryParam(value = "groupDn") String groupDn);

  // roles is the unannotated parameter, so it is bound from the JSON request body as a list of
  // role ids; per the documented note, an empty list clears the group's existing roles rather than
  // being rejected. groupName should be the cn value of groupDn, e.g. Administrator for
  // cn=Administrator,ou=groups,... .
  @PUT
  @Path(value = "/group/{groupDn}")
  @PreAuthorize("hasAuthority('AUTH_ADMINISTER_ROLE_GROUP_MAPPING')")
  @ApiOperation(value = "Sets roles for the groups.",
                nickname = "setRoles",
                notes = "If empty roles are specified, existing roles are deleted.")
  Group setRoles(
      @ApiParam(value = "Distinguished name identifying the group.")
          @PathParam(value = "groupDn") String groupDn,
      @ApiParam(value = "Canonical name of the group as specified in groupDn."
                      + " E.g. A groupDn can be"
                      + " \"dn: cn=Administrator,ou=groups,dc=ent,dc=fiction,dc=com\"."
                      + " In this case groupName will be Administrator.")
          @QueryParam(value = "groupName") String groupName,
    @ApiParam(value = "Roles that you want to assign to the group.") List<Long> roles);
}
