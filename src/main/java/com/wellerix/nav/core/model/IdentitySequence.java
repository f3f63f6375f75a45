package com.wellerix.nav.core.model;

/**
 * Row of the NAV_IDENTITY table: the long id counters of elements and of relations.
 */
public class IdentitySequence {

  private long elementIdentity;
  private long relationIdentity;

  public long getElementIdentity() {
    return elementIdentity;
  }

  public void setElementIdentity(long elementIdentity) {
    this.elementIdentity = elementIdentity;
  }

  public long getRelationIdentity() {
    return relationIdentity;
  }

  public void setRelationIdentity(long relationIdentity) {
    this.relationIdentity = relationIdentity;
  }
}
