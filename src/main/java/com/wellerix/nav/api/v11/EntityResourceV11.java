/*
 * Declares the v11 entity endpoints, adding three hidden calls to the inherited v9 set that link
 * transient cluster templates, cluster instances and operations. The interface has no @Path of its
 * own, so RootResourceV11 mounts it under /entities as a sub-resource. Each added call needs
 * either the lineage-read or the metadata-read authority.
 */
package com.wellerix.nav.api.v11;

import com.wellerix.nav.api.model.ClustersForOperationsResponse;
import com.wellerix.nav.api.v9.EntityResourceV9;
import com.wellerix.nav.utils.EntityResultBatch;

import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.springframework.security.access.prepost.PreAuthorize;

@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface EntityResourceV11 extends EntityResourceV9 {

  // Results are paged: limit defaults to 100 when the query parameter is absent, and the optional
  // cursorMark selects which batch comes back.
  @GET
  @Path("/clusters/template/{templateId}/operations")
  @PreAuthorize("hasAnyAuthority('AUTH_READ_LINEAGE', 'AUTH_READ_METADATA')")
  @ApiOperation(value = "Retrieves all operations for a transient cluster template.",
      hidden = true)
  public EntityResultBatch getOperationsByClusterTemplateId(
      @PathParam(value = "templateId") String templateId,
      @QueryParam(value = "limit")
      @DefaultValue("100") Integer limit,
      @QueryParam(value = "cursorMark") String cursorMark);


  // Pages the same way as the template query above, but is keyed by a cluster instance and returns
  // operation executions.
  @GET
  @Path("/clusters/instance/{instanceId}/operationExecutions")
  @PreAuthorize("hasAnyAuthority('AUTH_READ_LINEAGE', 'AUTH_READ_METADATA')")
  @ApiOperation(value = "Retrieves all operation executions for a transient cluster instance.",
      hidden = true)
  public EntityResultBatch getOperationExecutionsByClusterInstanceId(
      @PathParam(value = "instanceId") String instanceId,
      @QueryParam(value = "limit")
      @DefaultValue("100") Integer limit,
      @QueryParam(value = "cursorMark") String cursorMark);


  // The parameter has no annotation, so the operation ids arrive as the JSON request body rather
  // than as query parameters.
  @POST
  @Path("/clusterTemplatesFromOperations")
  @PreAuthorize("hasAnyAuthority('AUTH_READ_LINEAGE', 'AUTH_READ_METADATA')")
  @ApiOperation(value = "Retrieves all the cluster templates on which this operation ran on.",
      hidden = true)
  public ClustersForOperationsResponse getClusterTemplatesFromOperations(List<String> ids);


}
