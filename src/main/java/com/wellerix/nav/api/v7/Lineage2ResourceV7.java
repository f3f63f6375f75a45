package com.wellerix.nav.api.v7;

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
 * Resource for getting lineage of a set of entities.
 */
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
@Api(tags = {"lineage2"},
    authorizations = @Authorization(value = "basicAuth"))
@SwaggerDefinition(tags = {
    @Tag(name = "lineage2", description = "Resource to get lineage for a set of entities. (Deprecated)")
})
@Path("/lineage2")
public interface Lineage2ResourceV7 {

  /**
   * Deprecated.
   *
   * Collects the relations that make up the lineage of the specified entities.
   *
   * @param entityIds Internal IDs of entities whose lineage must be computed
   * @param offset Offset from which the relations must be selected
   * @param length Length (depth) of lineage diagram to compute
   * @param mergeDeleted Whether the entities that are deleted and are involved in data flow
   *                     relations should be merged together or not. E.g. entities involved
   *                     in HDFS move operation
   * @param removeUsageEndPointTypes Whether the operations that only consume data
   *     (like select query) should be removed from the lineage graph or not.
   * @return Lineage of the specified entities
   */
  @GET
  @Deprecated
  @Path("/")
  @PreAuthorize("hasAuthority('AUTH_READ_LINEAGE')")
  @ApiOperation(
      value = "Returns lineage of an entity.",
      nickname = "getLineage",
      notes = "Collects all relations that make up the lineage of a specified " +
          "set of entities and their associated entities. The api is an optimized " +
          "version of ‘lineage’ api, it takes the same parameters but returns " +
          "results far more quickly. It does so by skipping some relations:"
          + "<p>1. MR Physical endpoints are not returned. So if a Pig Script is present in " +
          "lineage, its MR job will not be returned, unless the lineage was launched on the " +
          "Pig Script.<br>"
          + "2. Does not return children of a directory (i.e. files) if they do not participate " +
          "explicitly in the lineage. To get a children of a directory the lineage need to be launched " +
          "on directory or the file(s).<br>"
          + "3. Does not return Files that relate to a Table unless lineage was launched on the " +
          "table (similar to previous case)<p>"
          + "In addition future performance enhancement will be made to this lineage endpoint which " +
          "may result in some information that is considered not important skipped. To get these information "
          + "lineage need to be launched on those entities.",
          response = Lineage.class)
  public Lineage getLineage(
      @ApiParam(value = "Identities of entities whose lineage must be " +
          "fetched. The identities of entities can be obtained "
          + "by querying the entities resource.",
          required = true)
          @QueryParam("entityIds") Set<String> entityIds,
      @ApiParam(value = "Offset from which the relations must be fetched. " +
          "It is possible to request lineage up to a certain length and use " +
          "offset to calculate further lineage. Offset values are negative for upstream traversal")
          @QueryParam("offset") @DefaultValue("-1") Integer offset,
      @ApiParam("Length of lineage diagram to compute.")
          @QueryParam("length") @DefaultValue("2") Integer length,
      @ApiParam(value = "Whether the entities that are deleted and are involved in"
          + " data flow relations should be merged together or not. E.g. entities involved"
          + " in HDFS move operation.")
          @QueryParam("mergeDeletedEntities") @DefaultValue("true")
          Boolean mergeDeleted,
      @ApiParam(value = "Whether the operations that only consume data (like select query) "
          + "should be removed from the lineage graph or not.")
          @QueryParam("removeUsageEndPointTypes") @DefaultValue("true")
          Boolean removeUsageEndPointTypes);
}
