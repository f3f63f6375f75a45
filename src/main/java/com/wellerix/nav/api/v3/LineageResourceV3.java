package com.wellerix.nav.api.v3;

import com.wellerix.nav.api.v1.LineageResource;
import com.wellerix.nav.core.model.Lineage;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Authorization;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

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
 * Lineage operations version 3.
 * - add swagger annotations to support swagger doc generation.
 */
@Api(tags = {"lineage"}, authorizations = {@Authorization(value = "basicAuth")})
@SwaggerDefinition(tags = { @Tag( name = "lineage", description = "Resource to get lineage for a set of entities. (Deprecated)")})
@Path("/lineage")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public interface LineageResourceV3 extends LineageResource {

  /**
   * Returns lineage of an entity.
   */
  @Override
  @GET
  @Deprecated
  @Path(value = "/")
  @PreAuthorize("hasAuthority('AUTH_READ_LINEAGE')")
  @ApiOperation(value = "Returns lineage of an entity.",
                nickname = "getLineage", notes = "Collects all relations that make up the lineage of a specified "
                + "set of entities and their associated entities. Deprecated: Use lineage2 instead.",
                response = Lineage.class)
  Lineage getLineage(@ApiParam(value = "Identities of entities whose lineage must be fetched. " +
                     "The identities of entities can be obtained by querying the entities resource.", required = true)
                     @QueryParam(value = "entityIds") Set<String> entityIds,
                     @ApiParam(value = "Offset from which the relations must be fetched. It is possible to request lineage "
                     + "up to a certain length and use offset to calculate further lineage. Offset values are negative"
                     + " for upstream traversal")
                     @QueryParam(value = "offset") @DefaultValue("-1") Integer offset,
                     @ApiParam(value = "Length of lineage diagram to compute.")
                     @QueryParam(value = "length") @DefaultValue("2") Integer length,
                     @ApiParam(value = "Whether the entities that are deleted and are involved in data flow relations should"
                     + " be merged together or not. E.g. entities involved in HDFS move operation.")
                     @QueryParam(value = "mergeDeletedEntities") @DefaultValue("true") Boolean mergeDeletedEntities,
                     @ApiParam(value = "Whether the operations that only consume data (like select query) should be"
                     + " removed from the lineage graph or not.")
                     @QueryParam(value = "removeUsageEndPointTypes") @DefaultValue("true") Boolean removeUsageEndPointTypes);
}
