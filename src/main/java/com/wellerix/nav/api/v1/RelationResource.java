/*
 * Read-only relation endpoints, documented with Swagger under the "relations" tag and basic
 * authentication. One method looks up relations by entity, relation type and role, and the other
 * fetches a single relation by its identity. Both methods accept either the lineage or the
 * metadata read authority.
 */
package com.wellerix.nav.api.v1;

import com.wellerix.nav.core.model.Relation;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Authorization;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import java.util.Collection;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.springframework.security.access.prepost.PreAuthorize;

@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
@Api(tags = "relations", authorizations = {
    @Authorization(value = "basicAuth")
})
@SwaggerDefinition(
    tags = {
      @Tag(name = "relations", description = "Resource to get information " +
          "about and manipulate relations.")
    }
)
@Path("/relations")
public interface RelationResource {
  // Each Set collects a repeated query parameter, so ?entityIds=a&entityIds=b gives {a, b}, and
  // repeated values collapse. JAX-RS converts the types and roles values with the enum's valueOf,
  // so each value must match a constant name exactly, such as DATA_FLOW or SOURCE. The
  // allowableValues and required flags only document the API; roles is the one filter not marked
  // as required.
  @GET
  @Path("/")
  @PreAuthorize(value = "hasAnyAuthority('AUTH_READ_LINEAGE', 'AUTH_READ_METADATA')")
  @ApiOperation(value = "Retrieves all relations of the types specified " +
      "associated to the specified entities where the entity plays one of " +
      "the specified roles.", nickname = "getRelations",
      response = Relation.class, responseContainer = "Set")
  public Collection<? extends Relation>
      getRelations(@ApiParam(value = "Identities of entities whose " +
          "relations must be fetched.<p>The identities of entities can be " +
          "obtained by querying the entities resource", required = true)
      @QueryParam("entityIds") Set<String> entityIds,
      @ApiParam(value = "Relationship types that must be fetched.",
          allowableValues = "PARENT_CHILD,DATA_FLOW,CONTROL_FLOW," +
              "INSTANCE_OF,LOGICAL_PHYSICAL",
          required = true)
      @QueryParam("types") Set<Relation.RelationshipType> types,
      @ApiParam(value = "Roles that the specified entities are playing in " +
          "a relationship",
          allowableValues = "PARENT,CHILD,SOURCE,TARGET,LOGICAL,PHYSICAL")
      @QueryParam("roles") Set<Relation.RelationshipRole> roles,
      @Context HttpServletResponse response);


  // The identity is taken from the last path segment as a string. For example, a request for
  // /relations/r1 passes "r1".
  @GET
  @Path("/{identity}")
  @PreAuthorize(value = "hasAnyAuthority('AUTH_READ_LINEAGE', 'AUTH_READ_METADATA')")
  @ApiOperation(value = "Get relation for the specified relation identity.",
      nickname = "getRelation")
  public Relation getRelation(@ApiParam("Identity of the relation to fetch.")
      @PathParam("identity") String identity,
      @Context HttpServletResponse response);
}
