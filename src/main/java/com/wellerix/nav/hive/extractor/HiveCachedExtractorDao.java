/*
 * Keeps a per-transaction map from identity to element ID in front of a plain DAO. Entities saved
 * through it can be found again by identity before they are flushed. Lookups fall back to the
 * store, and the map holds its entries until clearEntities is called.
 */
package com.wellerix.nav.hive.extractor;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.Transaction;
import com.google.common.base.Optional;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Hive DAO class that caches ID to Identity mappings to avoid repetitive
 * lookups.
 */
class HiveCachedExtractorDao {

  private final HiveExtractorDao wrappedDAO;
  private final Map<String, Long> identityToIdMap;

  HiveCachedExtractorDao(HiveExtractorDao wrappedDAO) {
    this.wrappedDAO = wrappedDAO;
    this.identityToIdMap = Maps.newHashMap();
  }

  /**
   * A cache miss that the store answers is not added to the map, so repeated lookups of persisted
   * identities query the store each time.
   */
  Optional<Long> getEntityIdByIdentity(ElementManager em, String identity) {
    // first check the local cache
    Long id = identityToIdMap.get(identity);
    if (id != null) {
      return Optional.of(id);
    }
    // check the database
    Optional<Entity> entity = wrappedDAO.getEntityById(em, identity);
    return entity.isPresent() ? Optional.of(entity.get().getId()) : Optional.<Long>absent();
  }

  void saveEntity(Transaction transaction, Entity en, boolean partial) {
    // The entity's ID must be set before this call, because the map records whatever getId returns
    // at this moment.
    identityToIdMap.put(en.getIdentity(), en.getId());
    transaction.add(en, partial);
  }

  void clearEntities() {
    identityToIdMap.clear();
  }
}
