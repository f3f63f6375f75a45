package com.wellerix.nav.mapreduce.yarn;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Indicates a single Configuration property.
 */
@JsonIgnoreProperties("source")
class YarnConfProperty {
  /**
   * Filled straight from JSON; each property's "source" field is ignored.
   */
  public String name;
  public String value;
}
