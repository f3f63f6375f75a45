// Replacement for the maker's cluster manager REST API client library, which cannot be had:
// version 6 of the API (JAX-RS interface proxied by the client).
package com.wellerix.api.v6;

import javax.ws.rs.Path;

public interface RootResourceV6 {

  @Path("/batch")
  BatchResource getBatchResource();
}
