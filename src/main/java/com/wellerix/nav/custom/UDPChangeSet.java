package com.wellerix.nav.custom;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

/**
 * User-defined property edits of a custom entity: properties to set and to remove, and
 * optionally a map that replaces the stored properties.
 */
public class UDPChangeSet {
  private Map<String, String> newProperties = Maps.newHashMap();
  private Set<String> removeProperties = Sets.newHashSet();
  private Map<String, String> overrideProperties;

  public Map<String, String> getNewProperties() {
    return newProperties;
  }

  public void setNewProperties(Map<String, String> newProperties) {
    this.newProperties = newProperties;
  }

  public Set<String> getRemoveProperties() {
    return removeProperties;
  }

  public void setRemoveProperties(Set<String> removeProperties) {
    this.removeProperties = removeProperties;
  }

  public Map<String, String> getOverrideProperties() {
    return overrideProperties;
  }

  public void setOverrideProperties(Map<String, String> overrideProperties) {
    this.overrideProperties = overrideProperties;
  }

  public boolean hasOverrides() {
    return overrideProperties != null;
  }
}
