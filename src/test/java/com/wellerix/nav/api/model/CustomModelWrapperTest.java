/*
 * Checks how CustomModelWrapper turns its class-to-property mappings into namespace and name pairs
 * for one class.
 */
package com.wellerix.nav.api.model;

import com.wellerix.nav.core.model.custom.CustomProperty;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

public class CustomModelWrapperTest {

  @Test
  public void testPropertiesOfClassFromMappings() {
    CustomModelWrapper wrapper = new CustomModelWrapper();
    wrapper.setMappings(ImmutableMap.<String, Set<String>>of(
        "pkg.Table", ImmutableSet.of("ns.owner.email")));

    // The value splits at its first dot only, so "ns.owner.email" gives namespace "ns" and name
    // "owner.email"; a class with no mapping gives an empty collection.
    Collection<CustomProperty.NameAndNamespace> props = wrapper.getProperties("pkg", "Table");
    CustomProperty.NameAndNamespace prop = Iterables.getOnlyElement(props);
    Assert.assertEquals("ns", prop.getNamespace());
    Assert.assertEquals("owner.email", prop.getName());
    Assert.assertTrue(wrapper.getProperties("pkg", "Other").isEmpty());
  }

  @Test(expected = IllegalArgumentException.class)
  public void testMappedPropertyWithoutNamespace() {
    CustomModelWrapper wrapper = new CustomModelWrapper();
    // A value with no dot has no namespace part, so the lookup throws IllegalArgumentException.
    wrapper.setMappings(ImmutableMap.<String, Set<String>>of(
        "pkg.Table", ImmutableSet.of("owner")));
    wrapper.getProperties("pkg", "Table");
  }
}
