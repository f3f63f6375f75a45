/*
 * Declares a read-only JSON endpoint at /productInfo that returns product details. It is listed in
 * the Swagger docs under the productInfo tag with basic authentication. Unlike the shown
 * sub-resource interfaces, it carries its own class-level path and Swagger tag.
 */
package com.wellerix.nav.api.v13;

import com.wellerix.nav.ProductInfo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.Authorization;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Produces(MediaType.APPLICATION_JSON)
@Api(tags = "productInfo", authorizations = { @Authorization(value = "basicAuth") })
@SwaggerDefinition(tags = {
    @Tag(name = "productInfo", description = "Resource to get information about the product such as " +
        "product version, current build number, git hash, ordinal number.")
})
@Path("/productInfo")
public interface ProductInfoResourceV13 {

  // A path of / maps this GET to the resource's own path, with no extra segment.
  @GET
  @Path("/")
  @ApiOperation(value = "Gets information about the product such as product version, " +
      "current build number, git hash, ordinal number.",
      nickname = "getProductInfo")
  public ProductInfo getProductInfo();
}
