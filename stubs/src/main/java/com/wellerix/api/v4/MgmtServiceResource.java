// Replacement for the maker's cluster manager REST API client library, which cannot be had:
// the manager's own management service (/cm/service).
package com.wellerix.api.v4;

import com.wellerix.api.model.ApiService;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Produces(MediaType.APPLICATION_JSON)
public interface MgmtServiceResource {

  @GET
  ApiService readService();

  @Path("/roles")
  RolesResource getRolesResource();
}
