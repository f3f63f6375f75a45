package com.wellerix.nav.core.model;

import com.wellerix.nav.core.annotations.Searchable;

/**
 * An entity of no particular class: pre-registered through the API before any extractor has
 * found it, or read from a document without an internal type that no other class maps. Its
 * documents carry no internal type, so an extractor that later finds the entity replaces it.
 */
@Searchable(type = "UNDEFINED", logicalName = "GenericEntity", displayName = "Generic Entity",
    description = "An entity whose class is not known.")
public class GenericEntity extends Entity {

  private EntityType type;
  private SourceType sourceType;

  @Override
  public EntityType getType() {
    return type;
  }

  public void setType(EntityType type) {
    this.type = type;
  }

  @Override
  public SourceType getSourceType() {
    return sourceType;
  }

  public void setSourceType(SourceType sourceType) {
    this.sourceType = sourceType;
  }

  /** None: its documents carry no internal type (MetadataUpdateDAOImpl then keeps its place). */
  @Override
  public String getEntityType() {
    return null;
  }

  @Override
  public String getMetaClassName() {
    return getEntityType(GenericEntity.class);
  }
}
