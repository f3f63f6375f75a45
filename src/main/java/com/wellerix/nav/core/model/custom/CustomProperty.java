/*
 * Holds the definition of one managed property. newProperty fills the fields a new definition
 * needs, and setters fill the rest. The class compares and hashes by namespace and name alone, so
 * an instance works as a set or map key by that pair. NameAndNamespace carries the same pair as a
 * separate key object.
 */
package com.wellerix.nav.core.model.custom;

import com.google.common.base.Objects;

import java.util.Set;

/**
 * Definition of a managed (custom) metadata property, one row of NAV_CUST_PROPERTIES. A property
 * is identified by its namespace and name.
 */
public class CustomProperty {

  /** Name and namespace of a property, the key by which properties are referred to. */
  public static class NameAndNamespace {
    private String name;
    private String namespace;

    /**
     * Private, so newInstance is the only way to build one, and with no setters the pair cannot
     * change afterwards. It has no equals or hashCode of its own, so two instances holding equal
     * strings are not equal under Object.equals.
     */
    private NameAndNamespace() {
    }

    public static NameAndNamespace newInstance(String name, String namespace) {
      NameAndNamespace n = new NameAndNamespace();
      n.name = name;
      n.namespace = namespace;
      return n;
    }

    public String getName() {
      return name;
    }

    public String getNamespace() {
      return namespace;
    }
  }

  /**
   * Stays 0 until setId is called; newProperty never sets it.
   */
  private long id;
  private String namespace;
  private String name;
  private String displayName;
  private String description;
  private CustomPropertyType propertyType;
  private boolean multiValued;
  private Integer maxLength;
  private String pattern;
  private Set<String> enumValues;
  private boolean disabled;
  private boolean purging;
  private String creator;
  private long createdDate;

  /**
   * Leaves id at 0, description, maxLength, pattern and enumValues null, and disabled and purging
   * false; callers set those afterwards through the setters.
   */
  public static CustomProperty newProperty(String namespace, String name, String creator,
      long createdDate, CustomPropertyType propertyType, boolean multiValued,
      String displayName) {
    CustomProperty p = new CustomProperty();
    p.namespace = namespace;
    p.name = name;
    p.creator = creator;
    p.createdDate = createdDate;
    p.propertyType = propertyType;
    p.multiValued = multiValued;
    p.displayName = displayName;
    return p;
  }

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public String getNamespace() {
    return namespace;
  }

  public void setNamespace(String namespace) {
    this.namespace = namespace;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public CustomPropertyType getPropertyType() {
    return propertyType;
  }

  public void setPropertyType(CustomPropertyType propertyType) {
    this.propertyType = propertyType;
  }

  public boolean isMultiValued() {
    return multiValued;
  }

  public void setMultiValued(boolean multiValued) {
    this.multiValued = multiValued;
  }

  /** Maximum length of TEXT values, null for none. */
  public Integer getMaxLength() {
    return maxLength;
  }

  public void setMaxLength(Integer maxLength) {
    this.maxLength = maxLength;
  }

  /** Regular expression TEXT values must match, null for none. */
  public String getPattern() {
    return pattern;
  }

  public void setPattern(String pattern) {
    this.pattern = pattern;
  }

  /** Allowed values of an ENUM property. */
  public Set<String> getEnumValues() {
    return enumValues;
  }

  public void setEnumValues(Set<String> enumValues) {
    this.enumValues = enumValues;
  }

  public boolean isDisabled() {
    return disabled;
  }

  public void setDisabled(boolean disabled) {
    this.disabled = disabled;
  }

  /** Whether the values of this (disabled) property are being removed from entities. */
  public boolean isPurging() {
    return purging;
  }

  public void setPurging(boolean purging) {
    this.purging = purging;
  }

  public String getCreator() {
    return creator;
  }

  public void setCreator(String creator) {
    this.creator = creator;
  }

  public long getCreatedDate() {
    return createdDate;
  }

  public void setCreatedDate(long createdDate) {
    this.createdDate = createdDate;
  }

  /**
   * Only namespace and name count. Two definitions with different ids, types or flags but the same
   * pair are equal, so adding both to a HashSet keeps just the first. A null argument fails the
   * instanceof test and gives false.
   */
  @Override
  public boolean equals(Object o) {
    if (!(o instanceof CustomProperty)) {
      return false;
    }
    CustomProperty other = (CustomProperty) o;
    return Objects.equal(namespace, other.namespace) && Objects.equal(name, other.name);
  }

  /**
   * Built from the same two fields as equals, which keeps equal objects in the same hash bucket.
   */
  @Override
  public int hashCode() {
    return Objects.hashCode(namespace, name);
  }

  /**
   * Joins namespace and name with a dot, so namespace "ns" and name "owner" give "ns.owner"; a
   * null part prints as "null".
   */
  @Override
  public String toString() {
    return namespace + "." + name;
  }
}
