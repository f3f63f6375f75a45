// Replacement for the maker's cluster manager REST API client library, which cannot be had:
// the run state of a role.
package com.wellerix.api.model;

public enum ApiRoleState {
  STARTING, STARTED, STOPPING, STOPPED, UNKNOWN
}
