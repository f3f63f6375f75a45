/*
 * An immutable value describing one schema field. Jackson builds it through the annotated
 * constructor, skips any JSON properties the class does not declare, and writes the five
 * properties in the order listed.
 */
package com.wellerix.nav.persist.solr;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * A field definition of a Solr schema, as the /schema/fields API reads and writes it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({"name", "type", "multiValued", "indexed", "stored"})
public class Field {
  // Every field is final and set only in the constructor, so a Field never changes after it is
  // read.
  private final String name;
  private final String type;
  private final boolean multiValued;
  private final boolean indexed;
  private final boolean stored;

  @JsonCreator
  public Field(@JsonProperty("name") String name, @JsonProperty("type") String type,
      @JsonProperty("multiValued") boolean multiValued, @JsonProperty("indexed") boolean indexed,
      @JsonProperty("stored") boolean stored) {
    this.name = name;
    this.type = type;
    this.multiValued = multiValued;
    this.indexed = indexed;
    this.stored = stored;
  }

  public String getName() {
    return name;
  }

  public String getType() {
    return type;
  }

  public boolean isMultiValued() {
    return multiValued;
  }

  public boolean isIndexed() {
    return indexed;
  }

  public boolean isStored() {
    return stored;
  }
}
