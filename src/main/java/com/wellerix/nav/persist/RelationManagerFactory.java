package com.wellerix.nav.persist;

public interface RelationManagerFactory {

  /**
   * A new manager for each read or write.
   */
  public RelationManager createRelationManager();
}
