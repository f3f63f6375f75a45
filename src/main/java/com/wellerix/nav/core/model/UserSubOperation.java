package com.wellerix.nav.core.model;

import com.wellerix.nav.core.annotations.Searchable;

/**
 * A sub-operation that a user declared (a custom link or a lineage mapping file) under an
 * operation or execution; users may remove it again.
 */
@Searchable(type = "user_sub_operation", logicalName = "UserSubOperation",
    entityTypes = EntityType.SUB_OPERATION, displayName = "User Sub Operation",
    description = "A user-specified part of an operation, linking its inputs to its outputs.")
public class UserSubOperation extends Entity {

  public static final EntityType TYPE = EntityType.SUB_OPERATION;

  private SourceType sourceType;

  @Override
  public EntityType getType() {
    return TYPE;
  }

  /** The source type of the operation it belongs to. */
  @Override
  public SourceType getSourceType() {
    return sourceType;
  }

  public void setSourceType(SourceType sourceType) {
    this.sourceType = sourceType;
  }

  @Override
  public Boolean isUserEntity() {
    return Boolean.TRUE;
  }
}
