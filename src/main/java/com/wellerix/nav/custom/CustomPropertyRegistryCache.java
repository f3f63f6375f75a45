/*
 * Caches, per entity class, a map from "namespace.name" to custom property, loading each entry on
 * first use from MetaModelRegistry.getAllPropertiesForClass. Lookups go through get, which builds
 * a CacheKey from package and class name, and the cache holds at most the number of entries
 * configured in NavOptions. updateProperty and removeProperty clear every entry, while
 * invalidateClass drops one class only, so the next get for a dropped class reloads it from the
 * registry.
 */
package com.wellerix.nav.custom;

import com.wellerix.nav.core.model.custom.CustomProperty;
import com.wellerix.nav.server.NavOptions;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang.StringUtils;

/**
 * A LoadingCache to maintain a cache of custom properties to speed up the
 * valuation of custom properties.
 */
public class CustomPropertyRegistryCache {

  private final LoadingCache<CacheKey, Map<String, CustomProperty>> classCache;

  public CustomPropertyRegistryCache(final MetaModelRegistry registry,
      NavOptions options) {
    Preconditions.checkNotNull(registry);
    Preconditions.checkNotNull(options);
    classCache = createClassCache(registry, options);
  }

  private LoadingCache<CacheKey, Map<String, CustomProperty>>
    createClassCache(final MetaModelRegistry modelRegistry, NavOptions options) {
    return CacheBuilder.newBuilder()
        .maximumSize(options.getCustomPropertyCacheMaxSize())
        .build(
            new CacheLoader<CacheKey, Map<String, CustomProperty>>() {
              @Override
              public Map<String, CustomProperty> load(CacheKey key)
                  throws Exception {
                return loadCustomProperties(key, modelRegistry);
              }
            });
  }

  private Map<String, CustomProperty> loadCustomProperties(CacheKey key,
      MetaModelRegistry modelRegistry) {
    Collection<CustomProperty> props = modelRegistry.getAllPropertiesForClass(
        key.classPackage, key.className);
    // A null result from the registry is cached as an empty map, so later gets for that class
    // return empty without asking the registry again until the entry is invalidated or evicted.
    if (props == null) {
      return Maps.newHashMap();
    }
    // Keys join namespace and name with a dot: namespace "ns" and name "color" give "ns.color".
    // Two properties with the same namespace and name collapse into one entry, and the one
    // iterated later wins.
    Map<String, CustomProperty> propMap =
        Maps.newHashMapWithExpectedSize(props.size() + 1);
    for (CustomProperty prop : props) {
      propMap.put(prop.getNamespace()+ "." +prop.getName(), prop);
    }
    return propMap;
  }

  public Map<String, CustomProperty> get(String classPackage,
      String className) {
    try {
      return classCache.get(new CacheKey(classPackage, className));

    } catch (ExecutionException e) {
      // Throwables.propagate wraps the checked ExecutionException in a RuntimeException, so
      // callers of get see only unchecked exceptions.
      throw Throwables.propagate(e);
    }
  }

   /**
   * Invalidate all entries from cache on updating a custom property property.
   */
  public void updateProperty(Collection<CustomProperty> customProperty) {
    // TODO: Do not do full-cache invalidation upon updating
    // properties.
    classCache.invalidateAll();
  }

  /**
   * Invalidate entry from cache when the metamodel has changed for an
   * entity class.
   */
  public void invalidateClass(String packageName, String className) {
    CacheKey key = new CacheKey(packageName, className);
    classCache.invalidate(key);
  }

  /**
   * Invalidate all entries from cache on removing a custom property property.
   */
  public void removeProperty(Collection<Long> propertyId) {
    // TODO: Do not do full-cache invalidation upon updating
    // properties.
    classCache.invalidateAll();
  }

  private static class CacheKey {
    final String classPackage;
    final String className;

    private CacheKey(String classPackage, String className) {
      // A null or empty package or class name fails here with IllegalArgumentException, so get
      // rejects such input before the cache is touched.
      Preconditions.checkArgument(StringUtils.isNotEmpty(classPackage)
          && StringUtils.isNotEmpty(className));
      this.classPackage = classPackage;
      this.className = className;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }

      CacheKey cacheKey = (CacheKey) o;

      return className.equals(cacheKey.className) &&
          classPackage.equals(cacheKey.classPackage);
    }

    @Override
    public int hashCode() {
      // The hash combines both fields, which keeps it consistent with equals, which also compares
      // both.
      return classPackage.hashCode() * 31 + className.hashCode();
    }
  }

}
