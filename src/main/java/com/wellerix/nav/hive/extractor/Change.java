package com.wellerix.nav.hive.extractor;

import com.google.common.base.Objects;

/**
 * Base class that wraps a metastore change. It is used to track changes at the level of
 * databases, tables and partitions, and provides a way to aggregate change notifications
 * so that the Extractor does not have to operate on individual change events but can
 * instead take the entire set of changes into account.
 *
 * <p>Instances of this class are not thread safe.</p>
 */
abstract class Change {
  enum ChangeKind {
    CREATED,
    DELETED,
    MODIFIED
  }

  protected final String entityName;
  protected final AbstractHiveExtractorState.HiveEntityType entityType;

  /**
   * Stays null until setChangeKind is called. A null kind means no change has been recorded on
   * this entity itself, only possibly on its children.
   */
  protected ChangeKind changeKind;

  Change(String entityName, AbstractHiveExtractorState.HiveEntityType entityType) {
    this.entityName = entityName;
    this.entityType = entityType;
  }

  /**
   * Mutator that allows prior changes to this change to be overwritten. If the {@code
   * change} argument is either CREATED or DELETED, then the child change structures
   * associated with this one are removed.
   *
   * @param change The new change.
   */
  void setChangeKind(ChangeKind change) {
    // CREATED and DELETED replace the whole entity, so earlier child changes are discarded.
    // MODIFIED keeps them. The last kind set overwrites any earlier kind.
    if (change == ChangeKind.CREATED || change == ChangeKind.DELETED) {
      removeAllChildChanges();
    }
    changeKind = change;
  }

  /**
   * Removes all children change structures associated with this change.
   */
  protected abstract void removeAllChildChanges();

  /**
   * Returns the type of change associated with the entity
   * @return The type of change.
   */
  ChangeKind getChangeKind() {
    return changeKind;
  }

  /**
   * Returns the name of the change.
   * @return The name of the change.
   */
  String getEntityName() {
    return entityName;
  }

  /**
   * Return the {@code HiveEntityType} associated with the change.
   * @return The type of the entity.
   */
  AbstractHiveExtractorState.HiveEntityType getEntityType() {
    return entityType;
  }

  /**
   * Decides whether changes to the children of this change should be accepted. If this
   * entity was created, notifications about its children (e.g. changes to tables within a
   * database) can be safely ignored and this method returns false. Otherwise it returns
   * true.
   *
   * @return true if children changes for this change should be accepted, false otherwise
   */
  protected boolean shouldAcceptChildEntityChange() {
    // Only CREATED rejects children. A DELETED or MODIFIED entity still accepts child changes.
    if (getChangeKind() == ChangeKind.CREATED) {
      return false;
    } else {
      return true;
    }
  }

  @Override
  public int hashCode() {
    // Identity uses the name and the type only. The mutable changeKind is left out, so the hash
    // stays stable while the kind is overwritten.
    return Objects.hashCode(entityName, entityType);
  }

  @Override
  public boolean equals(Object other) {
    if (other == null || !(other instanceof Change)) return false;
    Change otherChange = (Change) other;
    return Objects.equal(entityName, otherChange.entityName) &&
        Objects.equal(entityType, otherChange.entityType);
  }
}
