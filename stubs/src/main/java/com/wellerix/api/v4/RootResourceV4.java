// Replacement for the maker's cluster manager REST API client library, which cannot be had:
// version 4 of the API (JAX-RS interface proxied by the client).
package com.wellerix.api.v4;

import javax.ws.rs.Path;

public interface RootResourceV4 {

  @Path("/clusters")
  ClustersResource getClustersResource();

  @Path("/hosts")
  HostsResource getHostsResource();

  @Path("/audits")
  AuditsResource getAuditsResource();

  @Path("/cm")
  ManagerResource getClouderaManagerResource();

  @Path("/users")
  UsersResource getUsersResource();
}
