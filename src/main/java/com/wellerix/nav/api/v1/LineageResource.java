/*
 * Declares a deprecated JSON GET endpoint at the resource root that returns a Lineage for a set of
 * entity ids, callable only by holders of the AUTH_READ_LINEAGE authority. Absent query parameters
 * take their declared defaults, so both boolean flags are true unless the caller sends false.
 */
package com.wellerix.nav.api.v1;

import com.wellerix.nav.core.model.Lineage;

import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.springframework.security.access.prepost.PreAuthorize;

/**
 * These media types are set on the interface, so they cover the lineage call too: it accepts and
 * returns JSON.
 */
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface LineageResource {
  // The query parameter names are the public API, so renaming one changes it. Offset defaults to
  // -1 and length to 2.
  @GET
  @Path("/")
  @Deprecated
  @PreAuthorize(value = "hasAuthority('AUTH_READ_LINEAGE')")
  public Lineage getLineage(@QueryParam("entityIds") Set<String> entityIds,
      @QueryParam("offset") @DefaultValue("-1") Integer offset,
      @QueryParam("length") @DefaultValue("2") Integer length,
      @QueryParam("mergeDeletedEntities") @DefaultValue("true") Boolean mergeDeletedEntities,
      @QueryParam("removeUsageEndPointTypes") @DefaultValue("true") Boolean removeUsageEndPointTypes);
}
