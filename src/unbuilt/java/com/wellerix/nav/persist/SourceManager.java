package com.wellerix.nav.persist;

import com.wellerix.api.model.ApiService;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceIdGenerator;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

/**
 * Manages sources stored in the repository. The state of the sources is cached
 * in memory so that the manager can be used by multiple threads, and changes
 * are written to the repository immediately.
 */
public class SourceManager {

  private final ElementManagerFactory emf;
  /**
   * Volatile, so a thread that sees true on the fast path also sees the filled map.
   */
  private volatile boolean isInitialized;

  /**
   * Null until the first call that runs initialize().
   */
  private ConcurrentMap<String, Source> sourceIdToSourceMap;

  public SourceManager(ElementManagerFactory emf) {
    this.emf = emf;
    this.sourceIdToSourceMap = null;
  }

  public Source getSourceWithUrl(String sourceUrl) {
    initialize();

    // Linear scan over the cached sources. Returns the first URL match, or null.
    for (Map.Entry<String, Source> e : sourceIdToSourceMap.entrySet()) {
      if (e.getValue().getSourceUrl().equals(sourceUrl)) {
        return e.getValue();
      }
    }
    return null;
  }

  private void initialize() {
    // Lazy, double-checked initialization of the source cache
    if (!isInitialized) {
      synchronized (this) {
        if (!isInitialized) {
          sourceIdToSourceMap = Maps.newConcurrentMap();

          Collection<Source> sources = fetchResources();
          for (Source source : sources) {
            sourceIdToSourceMap.put(source.getIdentity(), source);
          }

          // Set only after the map is filled, so other threads never use a half-loaded cache.
          isInitialized = true;
        }
      }
    }
  }

  private Collection<Source> fetchResources() {
    ElementManager manager = emf.createElementManager();

    // No need to commit as we're not writing anything.
    return manager.getSources();
  }

  private void saveResource(Source source) {
    ElementManager manager = emf.createElementManager();
    manager.begin(true);
    manager.persist(source, true);
    manager.commit(true);
  }

  /**
   * Find the source or create a new one in the database if necessary.
   */
  public Source findOrCreateSource(ApiService service, String url,
      SourceIdGenerator sourceIdGenerator) {
    initialize();

    Source source = new Source(service.getClusterRef().getClusterName(),
        service.getName(), url, service.getType(), sourceIdGenerator);
    // putIfAbsent makes concurrent callers for the same identity share one cached instance. Only
    // the caller that inserted it saves the new source.
    Source s = sourceIdToSourceMap.putIfAbsent(source.getIdentity(), source);
    if (s != null) {
      boolean needUpdate = false;
      // For a known source, the name and URL are refreshed from the service, and it is saved only
      // if one of them changed.
      if (!Objects.equal(s.getName(), service.getDisplayName())) {
        s.setName(service.getDisplayName());
        needUpdate = true;
      }

      if (!Objects.equal(s.getSourceUrl(), url)) {
        s.setSourceUrl(url);
        needUpdate = true;
      }

      if (needUpdate) {
        saveResource(s);
      }

      return s;
    }

    // new source
    source.setName(service.getDisplayName());
    // This succeeds because putIfAbsent already put the source in the map, which replace() needs.
    updateSource(source);

    return source;
  }

  /**
   * Persists a source to the database and updates the cache. Throws an
   * exception if the source isn't already there.
   */
  public void updateSource(Source source) {
    Preconditions.checkState(isInitialized);

    try {
      Source prevSource = sourceIdToSourceMap.replace(source.getIdentity(),
          source);
      // Only sources already in the cache can be updated. Unknown identities fail here.
      Preconditions.checkState(prevSource != null);
      saveResource(source);
    } catch (Exception ex) {
      // flush from cache so this does not stay out of date
      sourceIdToSourceMap.remove(source.getIdentity());
      throw Throwables.propagate(ex);
    }
  }

  public Source getSource(String sourceId) {
    initialize();
    return sourceIdToSourceMap.get(sourceId);
  }

  @VisibleForTesting
  public void unInitialize() {
    // Only clears the flag. The next initializing call reloads every source from the repository.
    isInitialized = false;
  }
}
