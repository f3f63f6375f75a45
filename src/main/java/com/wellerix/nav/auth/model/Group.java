/*
 * Holds one directory group with its id, name and distinguished name, and the roles assigned to
 * it. It is a plain bean, filled through the three-argument constructor or the setters.
 */
package com.wellerix.nav.auth.model;

import java.util.Collection;

/**
 * A directory group (row of NAV_GROUPS) and the roles assigned to it in NAV_ROLE_GROUP.
 */
public class Group {
  private long id;
  private String name;
  private String dn;
  /**
   * Stays null until setRoles is called, because neither constructor sets it.
   */
  private Collection<Role> roles;

  public Group() {
  }

  public Group(long id, String name, String dn) {
    this.id = id;
    this.name = name;
    this.dn = dn;
  }

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDn() {
    return dn;
  }

  public void setDn(String dn) {
    this.dn = dn;
  }

  public Collection<Role> getRoles() {
    return roles;
  }

  public void setRoles(Collection<Role> roles) {
    this.roles = roles;
  }
}
