// Replacement for the maker's cluster manager REST API client library, which cannot be had:
// the hosts of the server (/hosts).
package com.wellerix.api.v4;

import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiHostList;

import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Produces(MediaType.APPLICATION_JSON)
public interface HostsResource {

  @GET
  ApiHostList readHosts(@QueryParam("view") DataView view);
}
