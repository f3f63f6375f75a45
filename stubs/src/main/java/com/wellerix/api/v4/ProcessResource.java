// Replacement for the maker's cluster manager REST API client library, which cannot be had:
// the running process of a role and its configuration files (.../roles/{role}/process).
package com.wellerix.api.v4;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.cxf.jaxrs.ext.multipart.InputStreamDataSource;

public interface ProcessResource {

  @GET
  @Path("/configFiles/{configFileName}")
  @Produces(MediaType.APPLICATION_OCTET_STREAM)
  InputStreamDataSource getConfigFile(@PathParam("configFileName") String configFileName);
}
