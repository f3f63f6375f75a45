// Replacement for the maker's cluster manager REST API client library, which cannot be had:
// the root of the API (under <server>/api), a JAX-RS interface the client proxies.
package com.wellerix.api;

import com.wellerix.api.v4.RootResourceV4;
import com.wellerix.api.v6.RootResourceV6;

import javax.ws.rs.Path;

public interface ApiRootResource {

  @Path("/v4")
  RootResourceV4 getRootV4();

  @Path("/v6")
  RootResourceV6 getRootV6();
}
