package com.wellerix.nav.extract;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceIdGenerator;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.navigator.filter.Filter;
import com.wellerix.navigator.filter.FilterFactory;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A class encapsulating the rules for filtering entities emitted by extractors.
 * The filters are defined in the extractor configuration, and filter entities
 * based on a source.
 *
 */
@Component
public class EntityFilters {

  /**
   * The outer key is a source identity or a source type, and the inner key is an entity type.
   */
  private final Map<String, Map<String, Filter>> filters = Maps.newHashMap();

  @Autowired
  public EntityFilters(NavOptions options) throws IOException {
    this(options.getFilterConfigPath());
  }

  /**
   * Reads the default filters configuration file, and user-specified filters if
   * `configPath` is provided.
   */
  @VisibleForTesting
  public EntityFilters(String configPath) throws IOException {
    // Lets filter configs name the "boost" action, which maps to BoostFilterAction.
    ObjectMapper mapper = new FilterFactory()
        .createFilterMapper(ImmutableMap.<String, Class<?>>of(
            "boost", BoostFilterAction.class
        ));
    // Bundled defaults load first. The user file loads after them, so a user entry for the same
    // source and entity type replaces the default.
    List<FilterConfig> list = mapper.readValue(getClass().getResource("/filters.conf"),
        new TypeReference<List<FilterConfig>>() {});
    addFilterConfigs(list);

    if (configPath != null) {
      list = mapper.readValue(new File(configPath),
          new TypeReference<List<FilterConfig>>() {});
      addFilterConfigs(list);
    }
  }

  private void addFilterConfigs(List<FilterConfig> filterConfigList) {
    for (FilterConfig filterConfig : filterConfigList) {
      addFilterConfig(filterConfig);
    }
  }

  private void addFilterConfig(FilterConfig filterConfig) {
    String sourceIdentity;
    // Cluster instance identity plus service name takes precedence over sourceType. If only one of
    // the two is given, sourceType is used.
    if (filterConfig.clusterInstanceIdentity != null && filterConfig.serviceName != null) {
      sourceIdentity = new SourceIdGenerator().generateSourceIdentity(
          filterConfig.clusterInstanceIdentity, filterConfig.serviceName);
    } else {
      sourceIdentity = filterConfig.sourceType;
    }
    Preconditions.checkArgument(sourceIdentity != null, "Missing cluster/service"
        + " name or source type for filter.");

    Preconditions.checkArgument(filterConfig.entityType != null, "Missing entity type"
        + " for URL %s.",  sourceIdentity);

    Preconditions.checkArgument(filterConfig.filter != null, "Missing filter"
        + " configuration for %s/%s.", sourceIdentity, filterConfig.entityType);

    Map<String, Filter> typeFilters = filters.get(sourceIdentity);
    if (typeFilters == null) {
      typeFilters = Maps.newHashMap();
      filters.put(sourceIdentity, typeFilters);
    }
    // A later config for the same key replaces the earlier filter.
    typeFilters.put(filterConfig.entityType, filterConfig.filter);
  }

  public boolean accept(Entity e, Source s) {
    // Identity is checked first. A source with identity filters never falls back to its type's
    // filters, even for entity types missing there.
    Map<String, Filter> typeFilters = filters.get(s.getIdentity());
    if (typeFilters == null) {
      typeFilters = filters.get(String.valueOf(s.getSourceType()));
      if (typeFilters == null) {
        // If no filters have been set for a source, accept everything
        return true;
      }
    }
    Filter f = typeFilters.get(e.getEntityType());
    // If no filter has been set for the type of entity, don't filter this entity
    return f != null ? f.accept(e) : true;
  }

  public static class FilterConfig {
    public String clusterInstanceIdentity;
    public String serviceName;
    public String sourceType;
    public String entityType;
    public Filter filter;
  }

}
