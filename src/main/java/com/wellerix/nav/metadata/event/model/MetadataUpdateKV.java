/*
 * Holds one keyed metadata change for an entity: an entity id, a key name, a string value and a
 * long lastUpdated stamp, all set through the constructor or setters. The nested Key enum maps the
 * key names in use to constants, with two entries acting as prefixes for whole families of keys.
 */
package com.wellerix.nav.metadata.event.model;

/**
 * A metadata update in a kv format.
 */
public class MetadataUpdateKV {
  private String entityId;
  private String keyName;
  private String value;
  private long lastUpdated;

  public String getEntityId() {
    return entityId;
  }

  public String getKeyName() {
    return keyName;
  }

  public String getValue() {
    return value;
  }

  public long getLastUpdated() {
    return lastUpdated;
  }

  public void setEntityId(String entityId) {
    this.entityId = entityId;
  }

  public void setKeyName(String key) {
    this.keyName = key;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public void setLastUpdated(long lastUpdated) {
    this.lastUpdated = lastUpdated;
  }

  public MetadataUpdateKV(String entityId, String keyName, String value,
      long lastUpdate) {
    this.entityId = entityId;
    this.keyName = keyName;
    this.value = value;
    this.lastUpdated = lastUpdate;
  }

  /**
   * The no-arg constructor leaves every String field null and lastUpdated at 0 until the setters
   * fill them.
   */
  public MetadataUpdateKV() {

  }

  public enum Key {
    NAME("name"),
    DESCRIPTION("description"),
    TAGS("tags"),
    CUSTOM_PROP_PREFIX("up_"),
    TECHNICAL_PROP_PREFIX("tp_"),
    SRC_ID("srcId"),
    PARENT_PATH("parentPath"),
    ORIGINAL_NAME("originalName");

    private final String keyName;

    private Key(String keyName) {
      this.keyName = keyName;
    }

    public static Key fromString(String keyName) {
      // Prefix checks run before the exact-name loop, so "up_owner" yields CUSTOM_PROP_PREFIX and
      // "tp_size" yields TECHNICAL_PROP_PREFIX; a null keyName throws NullPointerException here.
      if (keyName.startsWith(CUSTOM_PROP_PREFIX.keyName)) {
        return CUSTOM_PROP_PREFIX;
      }
      if (keyName.startsWith(TECHNICAL_PROP_PREFIX.keyName)) {
        return TECHNICAL_PROP_PREFIX;
      }
      // Otherwise the match is exact and case-sensitive: "name" gives NAME, while "Name" matches
      // no constant and falls through to null.
      for (Key k : Key.values()) {
        if (k.keyName.equals(keyName)) {
          return k;
        }
      }
      // Return null for unrecognized keys.
      return null;
    }

    /**
     * Returns the stored key name, such as "srcId", not the constant name, so
     * fromString(k.toString()) returns k for every constant.
     */
    @Override
    public String toString() {
      return keyName;
    }
  }
}
