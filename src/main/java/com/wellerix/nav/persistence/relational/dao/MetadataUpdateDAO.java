package com.wellerix.nav.persistence.relational.dao;

import com.wellerix.nav.core.model.Entity;

/**
 * DAO to log metadata updates.
 */
public interface MetadataUpdateDAO {
  /**
   * Save the metadata change to DB.
   */
  void save(Entity entity);
}
