/*
 * Adds a Spark lineage intake operation to the v8 metadata resource contract, which it otherwise
 * inherits unchanged. A POST to /spark/{clusterName}/{serviceName} binds the two path segments to
 * strings. The JSON request body is bound to a collection of SparkLineageGraphShim, because that
 * is the only parameter without a binding annotation.
 */
package com.wellerix.nav.api.v10;

import com.wellerix.nav.api.v8.MetadataResourceV8;
import com.wellerix.nav.pushextractor.spark.SparkLineageGraphShim;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Collection;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * The collection is passed on whole. The implementation picks an extractor by the cluster and
 * service names and hands it every entry in one call.
 */
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public interface MetadataResourceV10 extends MetadataResourceV8 {

  /**
   * Create a new lineage graph based on a provided Spark lineage graph.
   *
   * @param clusterName cluster name
   * @param serviceName service name
   * @param entries the Spark lineage graphs
   */
  @POST
  @Path("/spark/{clusterName}/{serviceName}")
  @ApiOperation(
      value = "Create a new entity and relations based on data in the provided lineage graph.",
      nickname = "addSparkLineageGraph"
  )
  void addSparkLineageGraph(
      @ApiParam(required = true,
          value = "Cluster name of the service for which this metadata belongs.")
      @PathParam("clusterName") String clusterName,
      @ApiParam(required = true,
          value = "Service name for which this metadata belongs.")
      @PathParam("serviceName") String serviceName,
      @ApiParam(value = "Lineage Graph metadata.")
      Collection<SparkLineageGraphShim> entries
  );
}
