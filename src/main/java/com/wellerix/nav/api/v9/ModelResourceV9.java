/*
 * Extends the version 5 model contract with calls that manage custom packages, meta-classes,
 * namespaces and custom properties. Reads need `AUTH_READ_METADATA`, and every write needs
 * `AUTH_WRITE_CUSTOM_MODELS`. Several Java overloads share a name, such as the three
 * `getCustomProperties` and the two `getMetaClasses`, and JAX-RS tells them apart by path, not by
 * signature. Some paths are also shared, for example /packages/{package}/classes, and those are
 * separated by HTTP method. Classes sit under packages and properties sit under namespaces, and
 * `addPropertiesToClass` links the two by name and namespace.
 */
package com.wellerix.nav.api.v9;

import com.wellerix.nav.api.model.CustomModelWrapper;
import com.wellerix.nav.api.v5.ModelResourceV5;
import com.wellerix.nav.core.model.custom.CustomProperty;
import com.wellerix.nav.core.model.custom.MetaClass;
import com.wellerix.nav.core.model.custom.MetaClassPackage;
import com.wellerix.nav.core.model.custom.Namespace;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Collection;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.springframework.security.access.prepost.PreAuthorize;

/**
 * Version 9 of the Navigator models API.
 */
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public interface ModelResourceV9 extends ModelResourceV5 {

  /**
   * Creation takes the package as a JSON body and returns nothing. Per the operation note, a name
   * that already exists yields an error instead of an overwrite.
   */
  @POST
  @Path("/packages")
  @PreAuthorize("hasAuthority('AUTH_WRITE_CUSTOM_MODELS')")
  @ApiOperation(value = "Create a new package or return an error if another package with the " +
      "same name already exists",
      nickname = "createPackage")
  public void createPackage(MetaClassPackage metaClassPackage);

  @GET
  @Path("/packages")
  @PreAuthorize("hasAuthority('AUTH_READ_METADATA')")
  @ApiOperation(value = "List all packages (including default package)",
      nickname = "getAllPackages")
  public Collection<MetaClassPackage> getAllPackages();

  @GET
  @Path("/packages/{name}")
  @PreAuthorize("hasAuthority('AUTH_READ_METADATA')")
  @ApiOperation(value = "Get package",
      nickname = "getPackage")
  public MetaClassPackage getPackage(@PathParam("name") String name);

  /**
   * This shares its path with the GET `getMetaClasses(String)` below; the POST method selects this
   * create call. The package comes from the path and the class from the body.
   */
  @POST
  @Path("/packages/{package}/classes")
  @PreAuthorize("hasAuthority('AUTH_WRITE_CUSTOM_MODELS')")
  @ApiOperation(value = "Create a user-defined property class or return an error if " +
      "another class with the same name under the same package exists. " +
      "Creating a class under then system nav package is not allowed and will result in an error",
      nickname = "createCustomMetaClass")
  void createCustomMetaClass(@PathParam("package") String packageName, MetaClass metaClass);

  @GET
  @Path("/packages/{package}/classes/{class}")
  @PreAuthorize("hasAuthority('AUTH_READ_METADATA')")
  @ApiOperation(value = "Get a meta class for the given name under the given package",
      nickname = "getMetaClass")
  public MetaClass getMetaClass(@PathParam("package") String packageName,
      @PathParam("class") String className);

  /**
   * This overload is picked by the package-scoped path, while the no-argument `getMetaClasses`
   * serves the unscoped /classes listing.
   */
  @GET
  @Path("/packages/{package}/classes")
  @PreAuthorize("hasAuthority('AUTH_READ_METADATA')")
  @ApiOperation(value = "List meta-classes for the given name under the given package",
      nickname = "getMetaClassesUnderPackage")
  public Collection<MetaClass> getMetaClasses(@PathParam("package") String packageName);

  /**
   * The Swagger nickname is used exactly as written here. Clients generated from the spec would
   * see that name.
   */
  @POST
  @Path("/namespaces")
  @PreAuthorize("hasAuthority('AUTH_WRITE_CUSTOM_MODELS')")
  @ApiOperation(value = "Create a new namespace or return an error if another namespace with " +
      "the same name already exists",
      nickname = "creatNamespace")
  public void createNamespace(Namespace namespace);

  @GET
  @Path("/namespaces")
  @PreAuthorize("hasAuthority('AUTH_READ_METADATA')")
  @ApiOperation(value = "List all namespaces (including default namespace)",
      nickname = "getAllNamespaces")
  public Collection<Namespace> getAllNamespaces();

  @GET
  @Path("/namespaces/{namespace}")
  @PreAuthorize("hasAuthority('AUTH_READ_METADATA')")
  @ApiOperation(value = "Get namespace",
      nickname = "getNamespace")
  public Namespace getNamespace(@PathParam("namespace") String namespace);

  /**
   * This is one of three `getCustomProperties` overloads, and this one is selected by the
   * namespace-scoped path.
   */
  @GET
  @Path("/namespaces/{namespace}/properties")
  @PreAuthorize("hasAuthority('AUTH_READ_METADATA')")
  @ApiOperation(value = "Get custom properties for namespace",
      nickname = "getCustomProperties")
  public Collection<CustomProperty> getCustomProperties(@ApiParam("The namespace of properties " +
      "to be fetched") @PathParam("namespace") String namespace);

  @GET
  @Path("/namespaces/{namespace}/properties/{property}")
  @PreAuthorize("hasAuthority('AUTH_READ_METADATA')")
  @ApiOperation(value = "Get custom property",
      nickname = "getCustomProperty")
  public CustomProperty getCustomProperty(@ApiParam("The namespace of property to be fetched")
  @PathParam("namespace") String namespace, @ApiParam("The name of the property to be fetched") @PathParam("property") String property);

  /**
   * This returns the created property, unlike the package and namespace creators, which return
   * void.
   */
  @POST
  @Path("/namespaces/{namespace}/properties")
  @PreAuthorize("hasAuthority('AUTH_WRITE_CUSTOM_MODELS')")
  @ApiOperation(value = "Create a new custom property or return an error if a field with the " +
      "same name for the same namespace+package exist",
      nickname = "createCustomProperty")
  public CustomProperty createCustomProperty(@PathParam("namespace") String namespace,
      CustomProperty customProperty);

  /**
   * This shares its path with GET `getCustomProperty`, and POST selects it. The body is a
   * collection of enum value strings. Per the note, values already on the property are ignored, so
   * sending ["a", "b"] to a property that already has "a" adds only "b".
   */
  @POST
  @Path("/namespaces/{namespace}/properties/{property}")
  @PreAuthorize("hasAuthority('AUTH_WRITE_CUSTOM_MODELS')")
  @ApiOperation(value = "Add the specified enum values to the property. " +
      "Values already defined for the property will be ignored",
      nickname = "addEnumValue")
  public void addEnumValue(@PathParam("namespace") String namespace,
      @PathParam("property") String property, Collection<String> values);

  /**
   * The template variable is {name} here, rather than {property} as on the sibling paths. The
   * trailing literal /classes segment is what routes requests to this method.
   */
  @GET
  @Path("/namespaces/{namespace}/properties/{name}/classes")
  @PreAuthorize("hasAuthority('AUTH_READ_METADATA')")
  @ApiOperation(value = "Get package names and class names of all classes associated with " +
      "specified property",
      nickname = "getClassesForProperty")
  public Collection<MetaClass.PackageAndClassName> getClassesForProperty(
      @PathParam("namespace") String namespace, @PathParam("name") String name);

  @GET
  @Path("/packages/{package}/classes/{class}/properties")
  @PreAuthorize("hasAuthority('AUTH_READ_METADATA')")
  @ApiOperation(value = "List custom properties associated with given class",
          nickname = "getCustomPropertiesForClass")
  public Collection<CustomProperty> getCustomProperties(@PathParam("package") String packageName,
      @PathParam("class") String className);

  /**
   * The body lists properties by name and namespace, not as full property objects, so those
   * properties are expected to exist already.
   */
  @POST
  @Path("/packages/{package}/classes/{class}/properties")
  @PreAuthorize("hasAuthority('AUTH_WRITE_CUSTOM_MODELS')")
  @ApiOperation(value = "Add the specified properties to the specified class",
          nickname = "addPropertiesToClass")
  public void addPropertiesToClass(@PathParam("package") String packageName,
      @PathParam("class") String className, Collection<CustomProperty.NameAndNamespace>
      properties);

  @GET
  @Path("/classes")
  @PreAuthorize("hasAuthority('AUTH_READ_METADATA')")
  @ApiOperation(value = "Bulk API to retrieve all available MetaClasses, both default and custom",
          nickname = "getMetaClasses")
  public Collection<MetaClass> getMetaClasses();

  /**
   * This bulk read also admits the `AUTH_READ_POLICY_EVENTS` authority, making it the only read in
   * this interface open beyond `AUTH_READ_METADATA`.
   */
  @GET
  @Path("/properties")
  @PreAuthorize("hasAnyAuthority('AUTH_READ_METADATA', 'AUTH_READ_POLICY_EVENTS')")
  @ApiOperation(value = "Bulk API to retrieve all custom properties",
          nickname = "getBulkCustomProperties")
  Collection<CustomProperty> getCustomProperties();

  /**
   * The outer map is keyed by package and the inner map by class, each leading to that class's
   * properties, following the packages → classes → properties order in the note.
   */
  @GET
  @Path("/properties/mappings")
  @PreAuthorize("hasAuthority('AUTH_READ_METADATA')")
  @ApiOperation(value = "Get complete mapping of packages -> classes -> properties",
          nickname = "getCustomPropertiesByClass")
  Map<String, Map<String, Collection<CustomProperty>>> getCustomPropertiesByClass();

  /**
   * POST to the model root takes a whole `CustomModelWrapper` in one request and returns a
   * wrapper. It is hidden from the Swagger docs.
   */
  @POST
  @Path("/")
  @PreAuthorize("hasAuthority('AUTH_WRITE_CUSTOM_MODELS')")
  @ApiOperation(value = "Semi-private bulk API for the SDK", hidden = true)
  CustomModelWrapper createCustomModel(CustomModelWrapper wrapper);
}
