package com.wellerix.nav.auth.model;

/**
 * A row of NAV_ROLES: one of the built-in {@link UserRole}s, named by its constant.
 */
public class Role {
  private Long id;
  private String name;
  private String description;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public UserRole getUserRole() {
    return UserRole.valueOf(name);
  }
}
