// Replacement for the maker's cluster manager REST API client library, which cannot be had:
// runs several API calls in one request (/batch).
package com.wellerix.api.v6;

import com.wellerix.api.model.ApiBatchRequest;
import com.wellerix.api.model.ApiBatchResponse;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public interface BatchResource {

  @POST
  ApiBatchResponse execute(ApiBatchRequest request);
}
