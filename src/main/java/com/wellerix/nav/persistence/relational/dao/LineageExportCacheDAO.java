package com.wellerix.nav.persistence.relational.dao;

import java.util.Set;

import org.springframework.transaction.annotation.Transactional;

/**
 * Supports time-efficient async lineage
 */
public interface LineageExportCacheDAO {

  /**
   * Add entity IDs to record list, but only if they don't exist.
   * @param entityIds
   * @return entity IDs that were added
   */
  @Transactional
  Set<Long> addEntityIds(Set<Long> entityIds);

  /**
   * Clears list of entity IDs that have had lineage exported
   */
  void clearEntityIds();

}
