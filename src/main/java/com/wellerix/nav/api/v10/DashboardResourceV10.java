/*
 * Declares the JAX-RS contract for the dashboard analytics API, exchanging JSON and documented
 * through Swagger annotations. It has two GET operations. One lists the observed clusters as
 * ClusterInfoRoot, and the other returns AnalyticsDataRoot metrics for a dashboard over a time
 * range. Both carry the same Spring Security rule, so holding any one of the three read
 * authorities is enough. This interface only binds path and query values to parameters; the
 * implementing bean, reached through the root resource's /dashboard locator, does the validation.
 */
package com.wellerix.nav.api.v10;

import com.wellerix.nav.analytics.dataservices.api.models.AnalyticsDataRoot;
import com.wellerix.nav.analytics.dataservices.api.models.ClusterInfoRoot;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Authorization;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.springframework.security.access.prepost.PreAuthorize;

/**
 * The type-level media types apply to both operations. For getDashboardData, the categories query
 * parameter may repeat, and each value joins the list bound to cardIds. Under standard JAX-RS
 * binding, the primitive startTime and endTime become 0 when the query omits them, and the
 * implementation rejects non-positive times. A dashboardId segment that is not an integer fails
 * conversion, which JAX-RS reports as not found. The required flags only shape the Swagger
 * documentation; nothing here enforces them.
 */
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Api(tags = "dashboard",
    authorizations = {@Authorization(value = "basicAuth", scopes = {})})
@SwaggerDefinition(tags = {
  @Tag(name = "dashboard",
      description = "Top level resource to manage Dashboard Resource definitions"
          + " and data. NOTE: This is an experimental and unsupported API.")
})
@Path("/dashboard")
public interface DashboardResourceV10 {
  /**
   * Returns cluster id, display text pairs for the clusters whose data is being
   * observed by Dashboard related servcies.
   */
  @GET
  @Path("/clusters")
  @PreAuthorize("hasAnyAuthority('AUTH_READ_LINEAGE', 'AUTH_READ_METADATA', 'AUTH_READ_AUDITS')")
  @ApiOperation(value = "Returns cluster id, display text pairs for the clusters whose data is"
      + " being observed by Dashboard related servcies.", nickname = "getClusterInfos", notes =
      "Returns cluster id, display text pairs for the clusters whose data is"
          + " being observed by Dashboard related servcies.",response = ClusterInfoRoot.class)
  ClusterInfoRoot getClusterInfos();

  /**
   * Gets data for the dashboards specified by the dashboard id and group by the
   * period. The returned data contains data for all categories. However, if the
   * category ids are provided, they will be used as parameters to limit the
   * data by cards.
   */
  @GET
  @Path("/{dashboardId}/data")
  @PreAuthorize("hasAnyAuthority('AUTH_READ_LINEAGE', 'AUTH_READ_METADATA', 'AUTH_READ_AUDITS')")
  @ApiOperation(value = "Returns data for the dashboard identified by the path parameter"
      + " {dashboardId}.", notes = "By default, the resource returns the data for all "
      + "categories of the subject dashboard identified by dashboard id. However, you can "
      + "limit the categories through the queryParam {categories}. In current implementation,"
      + " we will only support resources that represent the data for the dashboards. "
      + "No support for dashboard definition. Dashboard definition is hard coded to zero as "
      + "there is only one dash board in current implementation. It is treated as "
      + "default/standard dashboard.", response = AnalyticsDataRoot.class, nickname =
      "getDashboardData")
  AnalyticsDataRoot getDashboardData(
      @ApiParam(value = "Identity of the"
          + "dashboard whose data needs to be retrieved. Dafault dashboard "
          + "id is 0 and it needs to be passed as path parameter.",
          required = true)
      @PathParam("dashboardId") int dashboardId,
      @ApiParam(value = "The id of the categoriess "
          + "whose metrics data needs to be retrieved for the given dashboard."
          + "If there is no values provided, data for all cards will be retrieved. "
          + "If ids are provided,the data for those cards will be provided")
      @QueryParam("categories") List<String> cardIds,
      @ApiParam(value = "the start time of the records to be fetched in.",
          required = true)
      @QueryParam("startTime") long startTime,
      @ApiParam(value = "The end time of the records to be fetched in.",
          required = true)
      @QueryParam("endTime") long endTime,
      @ApiParam(value = "The data returned will be grouped by the period type provided. "
          + "The possible values are DAILY, WEEKLY, MONTHLY, QUARTERLY, YEARLY, ALL_TIME.", 
          required = true)
      @QueryParam("period") String periodType,
      @ApiParam(value = "Identity of the "
          + "cluster whose data needs to be fetched from dash board services."
          + " It is an optional parameter. If this query parameter is not provided,"
          + "the service will return the metrics data for all the clusters.")
      @QueryParam("clusterId") String clusterId);
}
