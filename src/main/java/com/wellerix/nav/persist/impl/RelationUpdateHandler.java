package com.wellerix.nav.persist.impl;

import com.wellerix.nav.core.model.Relation;

/**
 * Encapsulates type specific handling for updating relations
 */
public interface RelationUpdateHandler {

  /**
   * Sets the linker instance for this update handler
   * This needs to be done after the linker has been instantiated
   * (solves a chicken-egg type problem)
   */
  void setLinker(AbstractMRLinker linker);

  /**
   * Update relation
   *
   * @param relation {@link Relation} instance
   * @return true if relation should be added to corresponding updated relations list, false otherwise
   */
  boolean updateRelation(Relation relation);
}
