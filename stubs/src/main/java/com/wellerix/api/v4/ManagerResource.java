// Replacement for the maker's cluster manager REST API client library, which cannot be had:
// the manager itself (/cm).
package com.wellerix.api.v4;

import javax.ws.rs.Path;

public interface ManagerResource {

  @Path("/service")
  MgmtServiceResource getMgmtServiceResource();
}
