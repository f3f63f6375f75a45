/*
 * Indexes every injected ElementReader by each entity class it reports supporting, once at
 * construction, and answers lookups from that map afterwards.
 */
package com.wellerix.nav.utils;

import com.wellerix.nav.core.model.Entity;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Utility class to find matching element reader for a model object.
 */
@Component
public class ElementReaders {

  private final Map<Class<? extends Entity>, ElementReader> readers = Maps.newHashMap();

  @Autowired
  public ElementReaders(List<ElementReader> readers) {
    for (ElementReader reader : readers) {
      for (Class<? extends Entity> klass : reader.getSupportedTypes()) {
        // If two readers claim the same class, checkState throws IllegalStateException, which
        // aborts construction.
        Preconditions.checkState(!this.readers.containsKey(klass),
            "Reader already registered for type %s.", klass.getName());
        this.readers.put(klass, reader);
      }
    }
  }

  public ElementReader findReader(Entity e) {
    // Matches on the exact runtime class, so a subclass of a registered type yields null.
    return readers.get(e.getClass());
  }

}
