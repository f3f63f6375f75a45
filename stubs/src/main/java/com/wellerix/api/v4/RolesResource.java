// Replacement for the maker's cluster manager REST API client library, which cannot be had:
// the roles of a service (/clusters/{cluster}/services/{service}/roles, /cm/service/roles).
package com.wellerix.api.v4;

import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiRoleList;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Produces(MediaType.APPLICATION_JSON)
public interface RolesResource {

  @GET
  ApiRoleList readRoles();

  @GET
  @Path("/{roleName}/config")
  ApiConfigList readRoleConfig(@PathParam("roleName") String roleName,
      @QueryParam("view") DataView view);

  @Path("/{roleName}/process")
  ProcessResource getProcessesResource(@PathParam("roleName") String roleName);
}
