/*
 * Declares debug endpoints for listing extractor status and for turning extractors on or off,
 * either singly by service name or all at once. Every operation requires the AUTH_DEBUG authority.
 */
package com.wellerix.nav.api.v13;

import com.wellerix.nav.extractors.model.ExtractorStatus;

import io.swagger.annotations.ApiParam;

import java.util.Collection;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.springframework.security.access.prepost.PreAuthorize;

public interface ExtractorManagerResourceV13 {

  @GET
  @PreAuthorize("hasAuthority('AUTH_DEBUG')")
  @Path("/extractorStatus")
  @Produces(MediaType.APPLICATION_JSON)
  public Collection<ExtractorStatus> getExtractorStatus();

  /**
   * The service name is taken from the last path segment, e.g. POST /disableExtractor/abc passes
   * abc.
   */
  @POST
  @PreAuthorize("hasAuthority('AUTH_DEBUG')")
  @Path("/disableExtractor/{serviceName}")
  public void disableExtractor(
      @ApiParam("Service Name of the extractor to disable")
      @PathParam("serviceName") String serviceName);

  @POST
  @PreAuthorize("hasAuthority('AUTH_DEBUG')")
  @Path("/enableExtractor/{serviceName}")
  public void enableExtractor(
      @ApiParam("Service Name of the extractor to enable")
      @PathParam("serviceName") String serviceName);

  /**
   * The bulk operations take no arguments and return no body; JAX-RS answers void methods with
   * HTTP 204.
   */
  @POST
  @PreAuthorize("hasAuthority('AUTH_DEBUG')")
  @Path("/enableAllExtractors")
  public void enableAllExtractors();

  @POST
  @PreAuthorize("hasAuthority('AUTH_DEBUG')")
  @Path("/disableAllExtractors")
  public void disableAllExtractors();
}
