package com.wellerix.nav.persist;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.Source;

import java.util.Collection;
import java.util.Set;

/**
 * Entity manager that also lists the stored sources.
 */
public interface ElementManager extends Manager<Entity> {
  public Collection<Source> getSources();

  public Set<? extends Entity> findByPaths(Collection<String> sourceTypeAndObjectPath);
}
