/*
 * Declares the /audits REST endpoints as a JAX-RS interface whose annotations fix the paths, media
 * types, the authority each call needs and the Swagger documentation. getAudits pages through the
 * events of a required period given in epoch milliseconds. Unless told otherwise it returns 100
 * events from offset 0 as JSON, and it can also give CSV or a file to download.
 * getAuditEventFields describes the event fields, and the saved reports sit under a sub-resource.
 */
package com.wellerix.nav.api.v3;

import com.wellerix.api.model.ApiAudit;
import com.wellerix.nav.api.model.AuditEventField;
import com.wellerix.nav.utils.ReportFormat;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Authorization;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.springframework.security.access.prepost.PreAuthorize;

/**
 * Audit events of the cluster services, as JSON or CSV, and the saved audit reports.
 */
@Api(tags = {"audits"}, authorizations = {@Authorization(value = "basicAuth")})
@SwaggerDefinition(tags = {@Tag(name = "audits", description = "Resource to get audit events.")})
@Path("/audits")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public interface AuditResourceV3 {

  // JSON is returned as the result; CSV and attachments are written straight to the response.
  @GET
  @Path("/")
  @Produces({MediaType.APPLICATION_JSON, "text/csv"})
  @PreAuthorize("hasAuthority('AUTH_READ_AUDITS')")
  @ApiOperation(value = "Returns the audit events in the given period that match the query.",
      nickname = "getAudits", response = ApiAudit.class, responseContainer = "List")
  List<ApiAudit> getAudits(
      @Context HttpServletResponse response,
      @ApiParam("Columns to return, in this order, e.g. Username, Operation, or the display "
          + "names of the event fields. All columns when left out.")
      @QueryParam("columns") List<String> columns,
      @ApiParam("Filter of the audit events, handed to the cluster manager's audit API.")
      @QueryParam("query") String query,
      @ApiParam(value = "Start of the period, in milliseconds since the epoch.", required = true)
      @QueryParam("startTime") long startTime,
      @ApiParam(value = "End of the period, in milliseconds since the epoch; must be later than "
          + "startTime.", required = true)
      @QueryParam("endTime") long endTime,
      @ApiParam("Maximum number of events to return.")
      @QueryParam("limit") @DefaultValue("100") Integer limit,
      @ApiParam("Number of events to skip.")
      @QueryParam("offset") @DefaultValue("0") Integer offset,
      @ApiParam(value = "Output format.", allowableValues = "JSON,CSV")
      @QueryParam("format") @DefaultValue("JSON") ReportFormat format,
      @ApiParam("Whether to send the events as a file to download (audits.json or audits.csv).")
      @QueryParam("attachment") @DefaultValue("false") boolean attachment) throws IOException;

  // Like getAudits, this needs the authority AUTH_READ_AUDITS, which Spring Security checks before
  // the implementation runs. It produces only JSON, from the interface's class-level @Produces.
  @GET
  @Path("/fields")
  @PreAuthorize("hasAuthority('AUTH_READ_AUDITS')")
  @ApiOperation(value = "Returns the fields of the audit events: the common ones and those of "
      + "each service type.", nickname = "getAuditEventFields", response = AuditEventField.class,
      responseContainer = "List")
  List<AuditEventField> getAuditEventFields(
      @ApiParam("Service type whose fields to return besides the common ones, e.g. HDFS. All "
          + "service types when left out.")
      @QueryParam("serviceType") String serviceType);

  // Has no HTTP method annotation, so it is a JAX-RS sub-resource locator: requests under
  // /audits/reports go to the returned resource. This locator carries no @PreAuthorize of its own.
  @Path("/reports")
  AuditReportResourceV3 getAuditReportResource();
}
