package com.wellerix.nav.api.v10;

import com.wellerix.nav.api.v9.ModelResourceV9;
import com.wellerix.nav.core.model.custom.CustomProperty;
import com.wellerix.nav.core.model.custom.Namespace;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.springframework.security.access.prepost.PreAuthorize;

/**
 * These endpoints are hidden from the Swagger listing, extend the v9 model resource, and all
 * require AUTH_WRITE_CUSTOM_MODELS. DELETE on a property only disables it, so existing values stay
 * in place. PUT copies just six fields from the body onto the stored property: disabled, pattern,
 * max length, description, display name and enum values. Namespace and name come from the path,
 * and any other fields in the body are ignored.
 */
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public interface ModelResourceV10 extends ModelResourceV9 {
  /** Deletes empty custom property namespace. An error will result if the
   * namespace has properties associated with it.
   */
  @DELETE
  @Path("/namespaces/{namespace}")
  @PreAuthorize("hasAuthority('AUTH_WRITE_CUSTOM_MODELS')")
  @ApiOperation(value = "Deletes empty custom property namespace. An error will result if the "
      + "namespace has properties associated with it", hidden=true)
  Namespace deleteEmptyNamespace(@ApiParam("The namespace to be removed") @PathParam(
      "namespace") String namespace);

  /** Convenience for disabling a custom property. A disabled property's value maybe deleted but
   * not modified.
   */
  @DELETE
  @Path("/namespaces/{namespace}/properties/{property}")
  @PreAuthorize("hasAuthority('AUTH_WRITE_CUSTOM_MODELS')")
  @ApiOperation(value = "Convenience for disabling a custom property. A disabled property's value"
      + " maybe deleted but not modified", hidden =true)
  CustomProperty disableCustomProperty(@ApiParam("The namespace of property to be disabled")
      @PathParam("namespace") String namespace, @ApiParam("The name of the property to be disabled")
      @PathParam("property") String name);

  /** Updates disabled, display name, description, or validation criteria (enums, regex pattern, and
   * max length)
   */
  @PUT
  @Path("/namespaces/{namespace}/properties/{property}")
  @PreAuthorize("hasAuthority('AUTH_WRITE_CUSTOM_MODELS')")
  @ApiOperation(value = "Updates disabled, display name, description, or validation criteria"
      + " (enums, regex pattern, and max length)", hidden = true)
  CustomProperty updateCustomProperty(@ApiParam("The namespace of property to be updated")
      @PathParam("namespace") String namespace, @ApiParam("The name of the property to be update")
      @PathParam("property") String name, CustomProperty property);
}
