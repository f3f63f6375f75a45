package com.wellerix.nav.utils;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

/**
 * Entities by identity, bounded in size and optionally in age. A miss is looked up in Solr and a
 * found entity is cached; an absent one is not, so a later get looks again.
 */
public class EntityCache<T extends Entity> {

  private final ElementManagerFactory emf;
  private final Cache<String, T> cache;

  public EntityCache(ElementManagerFactory emf, int maxSize) {
    this.emf = emf;
    this.cache = CacheBuilder.newBuilder().maximumSize(maxSize).build();
  }

  /**
   * Entries expire ttlSeconds after they were put or loaded.
   */
  public EntityCache(ElementManagerFactory emf, int maxSize, int ttlSeconds) {
    this.emf = emf;
    this.cache = CacheBuilder.newBuilder().maximumSize(maxSize)
        .expireAfterWrite(ttlSeconds, TimeUnit.SECONDS).build();
  }

  @SuppressWarnings("unchecked")
  public Optional<T> get(String identity) {
    T cached = cache.getIfPresent(identity);
    if (cached != null) {
      return Optional.of(cached);
    }
    ElementManager em = emf.createElementManager();
    try {
      Optional<Entity> found = em.findById(identity);
      if (!found.isPresent()) {
        return Optional.absent();
      }
      T entity = (T) found.get();
      cache.put(identity, entity);
      return Optional.of(entity);
    } catch (Exception e) {
      throw Throwables.propagate(e);
    } finally {
      em.close();
    }
  }

  public void put(String identity, T entity) {
    cache.put(identity, entity);
  }

  public void invalidateAll() {
    cache.invalidateAll();
  }
}
