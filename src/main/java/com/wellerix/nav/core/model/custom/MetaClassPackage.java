package com.wellerix.nav.core.model.custom;

/**
 * Package of custom metadata classes, one row of NAV_CUST_PACKAGES.
 */
public class MetaClassPackage {

  private String name;
  private String displayName;
  private String description;
  private String creator;
  private long createdDate;
  private boolean external;
  private boolean defaultPackage;

  public static MetaClassPackage newPackage(String name, String creator, long createdDate) {
    MetaClassPackage c = new MetaClassPackage();
    c.name = name;
    c.creator = creator;
    c.createdDate = createdDate;
    return c;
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

  /** Whether the package was defined outside this server, e.g. by a third-party application. */
  public boolean isExternal() {
    return external;
  }

  public void setExternal(boolean external) {
    this.external = external;
  }

  /** Whether this is the built-in package of this server, which is not stored in the database. */
  public boolean isDefaultPackage() {
    return defaultPackage;
  }

  public void setDefaultPackage(boolean defaultPackage) {
    this.defaultPackage = defaultPackage;
  }

  @Override
  public String toString() {
    return name;
  }
}
