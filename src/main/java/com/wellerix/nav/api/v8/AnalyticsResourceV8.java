package com.wellerix.nav.api.v8;

import com.wellerix.nav.analytics.AnalyticsQuery;
import com.wellerix.nav.analytics.AnalyticsResult;
import com.wellerix.nav.core.model.Source;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.springframework.security.access.prepost.PreAuthorize;

/**
 * API to run analytics queries.
 */
@Consumes({ "application/json" })
@Produces({ "application/json" })
public interface AnalyticsResourceV8 {

  /**
   * <h1>Analytics Query API </h1>
   * <p>
   * This API can be used to query analytics data.
   * </p>
   *
   * @param analyticsQuery All query attributes.
   * @return Returns analytics payload corresponding to the query attributes.
   */
  @Path("/")
  @POST
  @PreAuthorize("hasAnyAuthority('AUTH_READ_LINEAGE', "
      + "'AUTH_READ_METADATA', "
      + "'AUTH_READ_AUDITS')")
  public AnalyticsResult getAnalytics(AnalyticsQuery analyticsQuery);

  /**
   * <p>
   * Use to get available analytics sources.
   * </p>
   *
   * @return The available analytics sources.
   */
  @Path("/sources")
  @GET
  @PreAuthorize("hasAnyAuthority('AUTH_READ_LINEAGE', "
      + "'AUTH_READ_METADATA', "
      + "'AUTH_READ_AUDITS')")
  public Iterable<Source> getSources();
}
