/*
 * Declares the JSON endpoints for listing, creating, updating and deleting audit reports, where
 * update and delete address a single report by the name taken from the URL path.
 */
package com.wellerix.nav.api.v3;

import com.wellerix.nav.audit.model.AuditReport;

import java.util.Collection;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.springframework.security.access.prepost.PreAuthorize;

@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public interface AuditReportResourceV3 {

  @GET
  @Path(value = "/")
  @PreAuthorize("hasAuthority('AUTH_READ_AUDITS')")
  Collection<? extends AuditReport> getReports();

  /**
   * Creating, updating and deleting reports are guarded by the same read-audits authority as
   * listing them.
   */
  @POST
  @Path(value = "/")
  @PreAuthorize("hasAuthority('AUTH_READ_AUDITS')")
  AuditReport createReport(AuditReport report);

  @PUT
  @Path(value = "/{name}")
  @PreAuthorize("hasAuthority('AUTH_READ_AUDITS')")
  AuditReport updateReport(@PathParam("name") String name, AuditReport report);

  /**
   * The report to remove is identified only by its name path segment, and nothing is returned.
   */
  @DELETE
  @Path(value = "/{name}")
  @PreAuthorize("hasAuthority('AUTH_READ_AUDITS')")
  void deleteReport(@PathParam("name") String name);

}
