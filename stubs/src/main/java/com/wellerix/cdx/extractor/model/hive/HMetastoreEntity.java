// Replacement for the maker's CDX metadata stream client library, which cannot be had:
// a change in a Hive metastore (a service, database, table, view, partition batch or column);
// its entity type says which.
package com.wellerix.cdx.extractor.model.hive;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wellerix.cdx.extractor.model.EntityType;
import com.wellerix.cdx.extractor.model.MetadataElement;

public class HMetastoreEntity extends MetadataElement {

  @JsonProperty
  private EntityType entityType;

  public HMetastoreEntity() {
    this(EntityType.SERVICE);
  }

  protected HMetastoreEntity(EntityType entityType) {
    this.entityType = entityType;
  }

  public EntityType getEntityType() {
    return entityType;
  }
}
