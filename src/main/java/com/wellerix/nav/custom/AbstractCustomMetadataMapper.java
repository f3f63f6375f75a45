/*
 * Holds the per-run state shared by custom metadata mappers: the extractor run id, an id sequence,
 * the element store and a map from identity string to entities built earlier in the same run.
 * Subclasses turn identity strings into numeric ids by checking that map first and the store
 * second, so entities not yet stored can still be referred to.
 */
package com.wellerix.nav.custom;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.PersistUtils;
import com.google.common.base.Optional;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.math.NumberUtils;

/**
 * Abstract base class for Custom Metadata mappers.
 * @param <T> Entity type to be returned.
 */
public abstract class AbstractCustomMetadataMapper<T> implements CustomMetadataMapper<T> {

  private final String extractorRunId;
  private final SequenceGenerator sequenceGenerator;
  private final ElementManager em;
  /**
   * Keyed by identity and kept by reference, so entries a subclass puts here are seen by every
   * holder of the same map.
   */
  private final Map<String, Entity> newEntities;

  public AbstractCustomMetadataMapper(String extractorRunId, ElementManager em,
                                      SequenceGenerator sequenceGenerator, Map<String, Entity> newEntities) {
   this.extractorRunId = extractorRunId;
    this.em = em;
    this.sequenceGenerator = sequenceGenerator;
    this.newEntities = newEntities;
  }

  protected String getExtractorRunId() {
    return extractorRunId;
  }

  protected SequenceGenerator getSequenceGenerator() {
    return this.sequenceGenerator;
  }

  protected ElementManager getEm() {
    return this.em;
  }

  protected Map<String, Entity> getNewEntitiesMap() {
    return this.newEntities;
  }

  /**
   * Gathers ids from strings that parse as longs and from the run's map. Only when fewer ids than
   * inputs were found does it also ask the store, and it returns the union. For example,
   * {"12","a"} with "a" unmapped yields {12}; 1 < 2, so the store lookup covers "a".
   */
  protected Set<Long> getLongIds(Set<String> entityIds) {
    Set<Long> ret = Sets.newHashSet();
    for (String entityId : entityIds) {
      if (NumberUtils.isNumber(entityId)) {
        try {
          ret.add(Long.valueOf(entityId));
        } catch (NumberFormatException e) {
          // not a plain long id; resolved through the map or the store
        }
      }

      if (newEntities.containsKey(entityId)) {
        ret.add(newEntities.get(entityId).getId());
      }
    }
    return (ret.size() == entityIds.size()) ?
      ret : Sets.union(ret, PersistUtils.getLongIds(em, entityIds));
  }

  /**
   * Prefers an entity built earlier in this run, whose id is already assigned, over a store
   * lookup.
   */
  protected Optional<Long> getLongId(String entityId) {
    if (newEntities.containsKey(entityId)) {
      return Optional.of(newEntities.get(entityId).getId());
    } else {
      return PersistUtils.getLongId(em, entityId);
    }
  }
}
