/*
 * Implements the v10 custom-model endpoints on top of the v9 model resource, delegating namespace
 * and property changes to the inherited modelRegistry. Single-property calls are wrapped into
 * one-element collections and routed through the registry's bulk methods. The single result is
 * then taken back out of the returned collection.
 */
package com.wellerix.nav.api.v10.impl;

import com.wellerix.nav.api.v10.ModelResourceV10;
import com.wellerix.nav.api.v9.impl.ModelResourceV9Impl;
import com.wellerix.nav.core.model.custom.CustomProperty;
import com.wellerix.nav.core.model.custom.Namespace;
import com.wellerix.nav.custom.MetaModelRegistry;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Primary
@Component("modelResourceV10")
public class ModelResourceV10Impl extends ModelResourceV9Impl implements ModelResourceV10 {

  /**
   * Used only to open an ElementManager around the disable call.
   */
  private final ElementManagerFactory emf;

  @Autowired
  public ModelResourceV10Impl(MetaModelRegistry modelRegistry,
      ElementManagerFactory emf) {
    super(modelRegistry);
    this.emf = emf;
  }

  @Override
  public Namespace deleteEmptyNamespace(String namespace) {
    return modelRegistry.deleteNamespace(namespace);
  }

  @Override
  public CustomProperty disableCustomProperty(String namespace,
          String name) {
    // getFirst with a null default returns null when the registry returns an empty collection,
    // instead of throwing.
    return Iterables.getFirst(disableCustomProperties(Collections.singleton(CustomProperty.
        NameAndNamespace.newInstance(name, namespace))), null);
  }

  private Collection<CustomProperty> disableCustomProperties(
      Collection<CustomProperty.NameAndNamespace> properties) {
    // try-with-resources closes the ElementManager whether disableProperties returns or throws.
    // begin(true) must run before the registry call.
    try (ElementManager em = emf.createElementManager()) {
      em.begin(true);
      return modelRegistry.disableProperties(properties);
    }
  }

  @Override
  public CustomProperty updateCustomProperty(
      String namespace,
      String name, CustomProperty property) {
    // When the property is absent this fails with IllegalArgumentException, e.g. "Property ns.p
    // not found". Only the six fields below are copied onto the stored instance, so other fields
    // in the request body have no effect.
    Optional<CustomProperty> storedProperty = modelRegistry.getProperty(namespace, name);
    Preconditions.checkArgument(storedProperty.isPresent(),
        String.format("Property %s.%s not found", namespace, name));
    CustomProperty valid = storedProperty.get();
    valid.setDisabled(property.isDisabled());
    valid.setPattern(property.getPattern());
    valid.setMaxLength(property.getMaxLength());
    valid.setDescription(property.getDescription());
    valid.setDisplayName(property.getDisplayName());
    valid.setEnumValues(property.getEnumValues());
    // getOnlyElement with a null default returns null for an empty result but throws
    // IllegalArgumentException if the registry returns more than one element.
    return Iterables.
        getOnlyElement(updateCustomProperties(Collections.singleton(valid)), null);
  }

  private Collection<CustomProperty> updateCustomProperties(
      Collection<CustomProperty> properties) {
    return modelRegistry.updateProperties(properties);
  }
}
