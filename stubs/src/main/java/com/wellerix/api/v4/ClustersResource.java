// Replacement for the maker's cluster manager REST API client library, which cannot be had:
// the clusters of the server (/clusters).
package com.wellerix.api.v4;

import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiClusterList;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Produces(MediaType.APPLICATION_JSON)
public interface ClustersResource {

  @GET
  ApiClusterList readClusters(@QueryParam("view") DataView view);

  @Path("/{clusterName}/services")
  ServicesResource getServicesResource(@PathParam("clusterName") String clusterName);
}
