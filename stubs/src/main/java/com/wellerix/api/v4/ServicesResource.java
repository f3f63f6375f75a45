// Replacement for the maker's cluster manager REST API client library, which cannot be had:
// the services of a cluster (/clusters/{cluster}/services).
package com.wellerix.api.v4;

import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiServiceList;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.cxf.jaxrs.ext.multipart.InputStreamDataSource;

@Produces(MediaType.APPLICATION_JSON)
public interface ServicesResource {

  @GET
  ApiServiceList readServices(@QueryParam("view") DataView view);

  @GET
  @Path("/{serviceName}/config")
  ApiConfigList readServiceConfig(@PathParam("serviceName") String serviceName,
      @QueryParam("view") DataView view);

  @Path("/{serviceName}/roles")
  RolesResource getRolesResource(@PathParam("serviceName") String serviceName);

  /** The zip of the service's client configuration; 400 when the service has none. */
  @GET
  @Path("/{serviceName}/clientConfig")
  @Produces(MediaType.APPLICATION_OCTET_STREAM)
  InputStreamDataSource getClientConfig(@PathParam("serviceName") String serviceName);
}
