/*
 * Declares the JAX-RS contract for lineage under /lineage3, with Swagger metadata and Spring
 * `@PreAuthorize` checks. Every operation requires the lineage-read authority. Lineage can be read
 * in two ways: `getLineage` returns a whole response for a set of entities, while
 * `summaryRelationDetail` and `getInputOutput` drill into single links or entities. Export is a
 * separate pair of calls. `exportLineage` streams its result, and the parameterless
 * `cancelExportLineage` aborts whichever export is running. The export note says only one export
 * may be active at a time.
 */
package com.wellerix.nav.api.v9;

import com.wellerix.nav.api.v9.impl.SummaryRelationDetailParam;
import com.wellerix.nav.lineage.api.LineageNode;
import com.wellerix.nav.lineage.api.LineageResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Authorization;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.StreamingOutput;

import org.springframework.security.access.prepost.PreAuthorize;

/**
 * V9 of lineage3.
 */
@Api(tags = {"lineage3"}, authorizations = {@Authorization(value = "basicAuth", scopes = {})})
@SwaggerDefinition(tags = {@Tag(name = "lineage3", description = "Resource to get lineage for" +
            " a set of entities.")})
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Path("/lineage3")
public interface Lineage3ResourceV9 {
  // The entity ids arrive as repeated `entityIds` query values. If none are sent, JAX-RS passes an
  // empty set, because `required = true` only affects the docs. When the other parameters are
  // omitted, their `@DefaultValue` strings apply: offset -1, which lies in the negative range the
  // note ties to upstream traversal, length 2 and options 0. A client can page further along a
  // path by raising the offset while keeping the length.
  @GET
  @Path("/")
  @PreAuthorize ("hasAuthority('AUTH_READ_LINEAGE')")
  @ApiOperation(value = "Returns lineage of an entity.",
          nickname = "getLineage",
          notes = "Collects all relations that make up the lineage of a specified set of " +
                  "entities and their associated entities.",
          response = LineageResponse.class)
  LineageResponse getLineage(@ApiParam(value = "Identities of entities whose lineage must be " +
          "fetched. The identities of " +
          "entities can be obtained " +
          "by querying the entities " +
          "resource.", required = true) @QueryParam("entityIds") Set<String> entityIds,
          @ApiParam("Offset from which the " +
                  "relations must be " +
                  "fetched. It is possible to request lineage up to " +
                  "a certain length and use offset to calculate " +
                  "further lineage. Offset values are negative for" +
                  " upstream traversal")
          @QueryParam("offset") @DefaultValue("-1") Integer offset,
          @ApiParam("Length of lineage diagram to compute.")
          @QueryParam("length") @DefaultValue("2") Integer length,
          @ApiParam("Options to use when calculating lineage.")
          @QueryParam("options") @DefaultValue("0") Long options);

  // The ids come from the JSON body. Direction, length and options are query parameters, and only
  // length and options have defaults, so an omitted direction arrives as null. The raw servlet
  // response is injected through `@Context` alongside the returned `StreamingOutput`. The Swagger
  // response type is declared as a set of strings, but that declaration is documentation only.
  @POST
  @Path("/export")
  @PreAuthorize("hasAuthority('AUTH_READ_LINEAGE')")
  @ApiOperation(value = "Initiates lineage export for a set of entityIds.",
          notes = "Returns lineage of requested entities as streaming output." +
                  "Note only one export request can be active at a time.",
          hidden = true,
          response = String.class,
          responseContainer = "Set")
  StreamingOutput exportLineage(
          @Context HttpServletResponse response,
          @QueryParam("direction") String direction,
          @QueryParam("length") @DefaultValue("2") Integer length,
          @QueryParam("options") @DefaultValue("0") Long options,
          Set<String> entityIds);

  // The method takes no job id, so it can only target the single export that the export note
  // allows to be active.
  @DELETE
  @Path("/export/cancel")
  @PreAuthorize("hasAuthority('AUTH_READ_LINEAGE')")
  @ApiOperation(value = "Cancels the currently running export job",
          notes = "Export job in progress is aborted.",
          hidden = true,
          response = Void.class)
  void cancelExportLineage();

  // The summary link to expand is described by a `SummaryRelationDetailParam` sent as the JSON
  // POST body, not by query parameters.
  @POST
  @Path("/summaryRelationDetail")
  @PreAuthorize("hasAuthority('AUTH_READ_LINEAGE')")
  @ApiOperation(value = "Provides detail of operations hidden in summary links.",
          nickname = "summaryRelationDetail",
          notes = "Returns a list of LineageNode that were hidden when summary link was created. ",
          response = LineageNode.class)
  Collection<LineageNode> summaryRelationDetail (
          @ApiParam("Parameters to provide detail about a summary link.")
          SummaryRelationDetailParam param);

  // Looks up a single entity, so `entityId` is a plain string rather than the set that
  // `getLineage` takes. The result maps string keys to sets of lineage nodes. The servlet response
  // is injected here as well.
  @GET
  @Path("/inputOutput")
  @PreAuthorize("hasAuthority('AUTH_READ_LINEAGE')")
  @ApiOperation(value = "Provides input and output entities for an Entity.",
          nickname = "getInputOutput",
          notes = "Returns list of LineageNodes that are input or output for an entity.",
          response = LineageNode.class)
  Map<String, Set<LineageNode>> getInputOutput(@ApiParam(
          value = "Identity of the" +
                  "entity whose input" +
                  " and output " +
                  "entities need to" +
                  " be determined.",
          required = true)
          @QueryParam("entityId") String entityId,
          @Context HttpServletResponse response);
}
