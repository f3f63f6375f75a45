/*
 * Declares create, read, update and delete operations on saved searches as JSON under
 * user/savedsearches. The collection path lists and creates searches, while the id path reads,
 * updates and deletes a single one. The id is parsed from the path as a long.
 */
package com.wellerix.nav.api.v5;

import com.wellerix.nav.savedsearch.model.SavedSearch;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.Authorization;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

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

@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Api(tags = {"savedsearches"}, authorizations = {@Authorization(value="basicAuth")})
@SwaggerDefinition(tags = {
    @Tag(name = "savedsearches", description = "Resource to get/set user's saved searches.")
})
@Path("/user/savedsearches")
public interface SavedSearchesResourceV5 {

  @GET
  @Path("/")
  @ApiOperation(value = "Returns the current user's saved searches.",
      nickname = "getSavedSearches")
  Collection<SavedSearch> getSavedSearches();

  // The id segment has to parse as a long; it is the same identifier that the update and delete
  // operations take.
  @GET
  @Path("/{id}")
  @ApiOperation(value = "Returns a saved search by id",
      nickname = "getSavedSearchByID")
  SavedSearch getSavedSearchByID(@PathParam("id") long id);

  // The body is the search to create, and the call answers with a SavedSearch rather than nothing.
  @POST
  @Path("/")
  @ApiOperation(value = "Creates a saved search for the logged in user",
      nickname = "createSavedSearch")
  SavedSearch createSavedSearch(SavedSearch savedSearch);

  // Takes the id from the path and the new content from the body; nothing is returned.
  @PUT
  @Path("/{id}")
  @ApiOperation(value = "Updates a saved search by id",
      nickname = "updateSavedSearch")
  void updateSavedSearch(@PathParam("id") long id, SavedSearch savedSearch);

  @DELETE
  @Path("/{id}")
  @ApiOperation(value = "Deletes a saved search by id",
      nickname = "deleteSavedSearch")
  void deleteSavedSearch(@PathParam("id") long id);

}
