// Replacement for the maker's cluster manager REST API client library, which cannot be had:
// the users of the server (/users).
package com.wellerix.api.v4;

import com.wellerix.api.model.ApiUser2;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Produces(MediaType.APPLICATION_JSON)
public interface UsersResource {

  @GET
  @Path("/{userName}")
  ApiUser2 readUser2(@PathParam("userName") String userName);
}
