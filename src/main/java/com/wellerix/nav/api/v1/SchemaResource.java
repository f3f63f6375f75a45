/*
 * Returns the field list of a named resource as JSON. It is reached under /schemas through
 * RootResourceV1.
 */
package com.wellerix.nav.api.v1;

import com.wellerix.nav.persist.solr.Field;

import java.util.Collection;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface SchemaResource {

  // For a request to /schemas/entities/fields, resource is bound to "entities".
  @GET
  @Path("{resource}/fields")
  Collection<Field> getFields(@PathParam("resource") String resource);

}
