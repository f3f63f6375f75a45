/*
 * Fluent test builder for a Hive metastore Database: each setter stores one field and returns the
 * builder, and build passes the fields to the Database constructor.
 */
package com.wellerix.nav.hive.extractor;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.apache.hadoop.hive.metastore.api.Database;
import org.junit.Assert;

/**
 * Create a builder to get a Database object
 */
class DbBuilder {
  String dbName;
  String description;
  String locationUri;
  Map<String, String> parameters;

  private DbBuilder() {
  }

  public static DbBuilder builder() {
    return new DbBuilder();
  }

  public DbBuilder setDbName(String dbName) {
    this.dbName = dbName;
    return this;
  }

  public DbBuilder setDescription(String description) {
    this.description = description;
    return this;
  }

  public DbBuilder setLocationUri(String locationUri) {
    this.locationUri = locationUri;
    return this;
  }

  /**
   * Parameters change only when both lists are non-null; keys and values pair by index, so keys
   * [a, b] and values [1, 2] give {a=1, b=2}, a repeated key keeps its last value, and unequal
   * sizes fail the JUnit assertion.
   */
  public DbBuilder setParameters(List<String> keys, List<String> values) {
    if (keys != null && values != null) {
      Assert.assertEquals(keys.size(), values.size());
      Map<String, String> params = Maps.newHashMap();
      for (int i = 0; i < keys.size(); i++) {
        params.put(keys.get(i), values.get(i));
      }
      this.parameters = params;
    }

    return this;
  }


  /**
   * Stores the map reference as given; passing null clears any parameters set earlier.
   */
  public DbBuilder setParameters(Map<String, String> parameters) {
    this.parameters = parameters;
    return this;
  }

  public Database build() {
    return new Database(dbName, description, locationUri, parameters);
  }
}
