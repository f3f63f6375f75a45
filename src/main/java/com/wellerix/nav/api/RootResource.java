/*
 * JAX-RS root that dispatches on the first path segment. Each /vN method has @Path but no HTTP
 * method annotation, so it is a sub-resource locator that hands the rest of the request to that
 * version's root resource, v1 through v14. The only endpoint answered directly is GET /version,
 * which returns the current version string.
 */
package com.wellerix.nav.api;

import com.wellerix.nav.api.v1.RootResourceV1;
import com.wellerix.nav.api.v10.RootResourceV10;
import com.wellerix.nav.api.v11.RootResourceV11;
import com.wellerix.nav.api.v12.RootResourceV12;
import com.wellerix.nav.api.v13.RootResourceV13;
import com.wellerix.nav.api.v14.RootResourceV14;
import com.wellerix.nav.api.v2.RootResourceV2;
import com.wellerix.nav.api.v3.RootResourceV3;
import com.wellerix.nav.api.v4.RootResourceV4;
import com.wellerix.nav.api.v5.RootResourceV5;
import com.wellerix.nav.api.v6.RootResourceV6;
import com.wellerix.nav.api.v7.RootResourceV7;
import com.wellerix.nav.api.v8.RootResourceV8;
import com.wellerix.nav.api.v9.RootResourceV9;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

/**
 * The version is implied in the REST URL.
 * Note: When you add a version you need to add new Root Resource as well.
 */
@Path("/")
public interface RootResource {
  /**
   * Example: a request to /v1/... reaches this locator, and the returned RootResourceV1 resolves
   * the remaining path.
   */
  @Path("/v1")
  RootResourceV1 getRootResourceV1();

  @Path("/v2")
  RootResourceV2 getRootResourceV2();

  @Path("/v3")
  RootResourceV3 getRootResourceV3();

  @Path("/v4")
  RootResourceV4 getRootResourceV4();

  @Path("/v5")
  RootResourceV5 getRootResourceV5();

  @Path("/v6")
  RootResourceV6 getRootResourceV6();

  @Path("/v7")
  RootResourceV7 getRootResourceV7();

  @Path("/v8")
  RootResourceV8 getRootResourceV8();

  @Path("/v9")
  RootResourceV9 getRootResourceV9();

  @Path("/v10")
  RootResourceV10 getRootResourceV10();

  @Path("/v11")
  RootResourceV11 getRootResourceV11();

  @Path("/v12")
  RootResourceV12 getRootResourceV12();

  @Path("/v13")
  RootResourceV13 getRootResourceV13();

  @Path("/v14")
  RootResourceV14 getRootResourceV14();

  @GET
  @Path("/version")
  @Consumes({})
  @Produces({"application/json","text/plain"})
  public String getCurrentVersion();

}
