/*
 * Base for Hive tables and views: an entity holding created, last-accessed and last-modified times
 * and the name of the last modifier, all exposed as search fields, with the times typed as dates.
 * Unlike other entities, its type is stored in a field: the subclass constructor fixes it, and
 * setType can change it. The source type is always HIVE.
 */
package com.wellerix.nav.hive.model;

import com.wellerix.nav.core.annotations.Field;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.search.SchemaField;

import org.joda.time.Instant;

/**
 * A named set of Hive columns, such as a table or a view.
 * <p/>
 *
 */
public abstract class NamedColumnSet extends Entity {

  private Instant created;
  private Instant lastAccessed;
  private Instant lastModified;
  private String lastModifiedBy;
  /**
   * getType reports this field, so it stays null after the no-argument constructor until setType
   * is called.
   */
  private EntityType type;

  public NamedColumnSet() {
  }

  /**
   * Subclasses pass their own type here, TABLE for tables and VIEW for views.
   */
  public NamedColumnSet(String identity, Long id, Long resourceId, EntityType type) {
    super(identity, id, resourceId);
    this.type = type;
  }

  /**
   * The source type is returned as a constant rather than stored, so every table and view reports
   * HIVE.
   */
  public SourceType getSourceType() {
    return SourceType.HIVE;
  }

  @Field( value=SchemaField.CREATED, type = "date")
  public Instant getCreated() {
    return created;
  }

  public void setCreated(Instant created) {
    this.created = created;
  }

  @Field( value=SchemaField.LAST_ACCESSED, type = "date")
  public Instant getLastAccessed() {
    return lastAccessed;
  }

  public void setLastAccessed(Instant lastAccessed) {
    this.lastAccessed = lastAccessed;
  }

  @Field( value=SchemaField.LAST_MODIFIED, type = "date")
  public Instant getLastModified() {
    return lastModified;
  }

  public void setLastModified(Instant lastModified) {
    this.lastModified = lastModified;
  }

  @Field(SchemaField.LAST_MODIFIED_BY)
  public String getLastModifiedBy() {
    return lastModifiedBy;
  }

  public void setLastModifiedBy(String lastModifiedBy) {
    this.lastModifiedBy = lastModifiedBy;
  }

  public void setType(EntityType type) {
    this.type = type;
  }

  @Override
  public EntityType getType() {
    return type;
  }
}
