/*
 * Declares the push endpoint for lineage. A POST to a path made of a cluster name and a service
 * name carries a JSON collection of lineage graph entries, which the implementation hands to the
 * extractor registered for that pair.
 */
package com.wellerix.nav.api.v5;

import com.wellerix.nav.pushextractor.model.LineageGraphShim;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Collection;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public interface MetadataResourceV5 {

  /**
   * Both path segments are required and together select the target; the request body is the
   * collection of graph entries.
   */
  @POST
  @Path("/{clusterName}/{serviceName}")
  @ApiOperation(value = "Create a new entity and relations based on data in the provided lineage graph.",
      nickname = "addLineageGraph")
  void addLineageGraph(
          @ApiParam(required = true,
                  value = "Cluster name of the service for which this metadata belongs.")
          @PathParam("clusterName") String clusterName,
          @ApiParam(required = true,
                  value = "Service name for which this metadata belongs.")
          @PathParam("serviceName") String serviceName,
          @ApiParam(value = "Lineage Graph metadata.")
          Collection<LineageGraphShim> entries);
}
