/*
 * Carries a policy id and an optional entity id set; PolicyListener applies that policy to those
 * entities, or to every query match when null.
 */
package com.wellerix.nav.policy.impl;

import com.wellerix.nav.events.Event;

import java.util.Set;

public class PolicyRunEvent implements Event {
  private final int policyId;
  private Set<String> entityIds;

  public PolicyRunEvent(int policyId, Set<String> entityIds) {
    this.policyId = policyId;
    this.entityIds = entityIds;
  }

  Set<String> getEntityIds() {
    return entityIds;
  }

  public int getPolicyId() {
    return policyId;
  }
}
