package com.wellerix.nav.events;

import java.util.Set;

/**
 * Published when entities were updated through the API.
 */
public class EntitiesUpdateEvent implements Event {
  private final Set<String> entityIds;

  public EntitiesUpdateEvent(Set<String> entityIds) {
    this.entityIds = entityIds;
  }

  public Set<String> getEntityIds() {
    return entityIds;
  }
}
