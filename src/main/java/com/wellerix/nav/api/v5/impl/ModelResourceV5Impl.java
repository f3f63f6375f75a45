/*
 * Answers every model lookup by delegating to the static Models registry, without caching the
 * results.
 */
package com.wellerix.nav.api.v5.impl;

import com.wellerix.nav.api.v5.ModelResourceV5;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.utils.Models;

import java.util.Map;
import java.util.Set;

import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Primary
@Component("modelResourceV5")
public class ModelResourceV5Impl implements ModelResourceV5 {

  @Override
  public Set<String> getSourceTypes() {
    return Models.getSourceTypes();
  }

  @Override
  public Set<EntityType> getEntityTypes(String sourceType) {
    // Returns the key set of the source type's model map, which is a view of that map.
    return Models.getModelMap(sourceType).keySet();
  }

  @Override
  public Map<String, Map<String, String>> getModelProperties(String sourceType, String entityType) {
    // The entity type text is converted with EntityType.valueOf, and the raw cast adapts the
    // stored map to the declared return type.
    return (Map) Models.getModelMap(sourceType).get(EntityType.valueOf(entityType));
  }

  @Override
  public Map<String, Map<EntityType, Map<String, Map<String, String>>>> getAllModels() {
    return Models.getModelMap();
  }

}
