/*
 * Holds one custom metadata class, keyed by package and name. newClass fills the package, name,
 * creator and creation date, and setters fill the rest. PackageAndClassName carries the same key
 * pair as a mutable bean.
 */
package com.wellerix.nav.core.model.custom;

/**
 * Custom metadata class (model) in a package, one row of NAV_CUST_CLASSES. Managed properties are
 * mapped to classes.
 */
public class MetaClass {

  /** Package and name of a class, the key by which classes are referred to. */
  public static class PackageAndClassName {
    /**
     * Both fields start null. Neither this bean nor MetaClass overrides equals or hashCode, so
     * instances compare by identity.
     */
    private String packageName;
    private String className;

    public String getPackageName() {
      return packageName;
    }

    public void setPackageName(String packageName) {
      this.packageName = packageName;
    }

    public String getClassName() {
      return className;
    }

    public void setClassName(String className) {
      this.className = className;
    }
  }

  private String packageName;
  private String name;
  private String displayName;
  private String description;
  private String creator;
  /**
   * Kept as a plain long, so it is 0 on a MetaClass built with new and never given a date.
   */
  private long createdDate;

  /**
   * Leaves displayName and description null until their setters are called; it only sets fields
   * and touches no other object.
   */
  public static MetaClass newClass(String packageName, String name, String creator,
      long createdDate) {
    MetaClass c = new MetaClass();
    c.packageName = packageName;
    c.name = name;
    c.creator = creator;
    c.createdDate = createdDate;
    return c;
  }

  public String getPackageName() {
    return packageName;
  }

  public void setPackageName(String packageName) {
    this.packageName = packageName;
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
}
