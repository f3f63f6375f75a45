/*
 * Exposes the schema model as read-only JSON lookups under models, organised as a three-level
 * hierarchy: source types, then the entity types of one source type, then the properties of one
 * entity type. Each level's key is the input to the next, and a fourth call returns the whole
 * hierarchy at once. Every operation here requires the AUTH_READ_METADATA authority.
 */
package com.wellerix.nav.api.v5;

import com.wellerix.nav.core.model.EntityType;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Authorization;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import java.util.Map;
import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.springframework.security.access.prepost.PreAuthorize;

/**
 * API for retrieving information about the Models used by the Navigator schema.
 */
@Produces(MediaType.APPLICATION_JSON)
@Api(tags = {"models"}, authorizations = {@Authorization(value="basicAuth")})
@SwaggerDefinition(tags = {
    @Tag(name = "models", description = "Resource to get information about models and add custom " +
        "models.")
})
@Path("/models")
public interface ModelResourceV5 {
  // Top of the hierarchy; each string returned is a sourceType that the other lookups accept.
  @GET
  @Path("/sources")
  @PreAuthorize("hasAuthority('AUTH_READ_METADATA')")
  @ApiOperation(value = "Gets a set of source types.",
      nickname = "getSourceTypes")
  public Set<String> getSourceTypes();

  // Takes a source type from getSourceTypes and returns the entity types defined for it.
  @GET
  @Path("/types/{sourceType}")
  @PreAuthorize("hasAuthority('AUTH_READ_METADATA')")
  @ApiOperation(value = "Gets a list of entity types for the given source type.",
      nickname = "getEntityTypes",
      responseContainer = "Set",
      response = EntityType.class)
  public Set<EntityType> getEntityTypes(
      @ApiParam(required = true,
          value = "Source type to retrieve entity types for. The source type can be obtained via " +
              "the \"models\" endpoint.")
      @PathParam("sourceType") String sourceType);

  // The result maps each property name to a map of string attributes for that property; entityType
  // is passed as text and has to name an entity type of the given source type.
  @GET
  @Path("/properties/{sourceType}/{entityType}")
  @PreAuthorize("hasAuthority('AUTH_READ_METADATA')")
  @ApiOperation(value = "Gets a list of properties for the provided sourceType/entityType combination.",
      nickname = "getModelProperties")
  public Map<String, Map<String, String>> getModelProperties(
      @ApiParam(required = true,
          value = "Source type to retrieve properties for. The source type can be obtained via " +
              "the \"models\" endpoint.")
      @PathParam("sourceType") String sourceType,
      @ApiParam(required = true,
          value = "Entity type to retrieve properties for. The entity type can be obtained via " +
              "the \"models/{sourceType}\" endpoint.")
      @PathParam("entityType") String entityType);

  // Nested map keyed by source type, then entity type, then property name; each leaf is the same
  // attribute map that getModelProperties returns.
  @GET
  @Path("/all")
  @PreAuthorize("hasAuthority('AUTH_READ_METADATA')")
  @ApiOperation(value = "Gets all source types, entity types, and properties.",
      nickname = "getAllModels",
      response = Map.class)
  public Map<String, Map<EntityType, Map<String, Map<String, String>>>> getAllModels();
}
