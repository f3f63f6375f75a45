/*
 * Generates an expected view's identity with the table identity call, from the source identity,
 * the dbName in metaData and its originalName, then stores it under "identity" and returns it.
 */
package com.wellerix.nav.integration.model.hive;

import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.hive.extractor.HiveIdGenerator;
import com.wellerix.nav.integration.model.GenericEntity;

/**
 * Expected hive view of a test.
 */
public class HiveView extends GenericEntity {

  public String initializeIdentity(
    HiveIdGenerator hiveIdGenerator,
    Source source) {
    String name = keyValPairs.get("originalName");
    String dbName = metaData.get("dbName");
    String id = hiveIdGenerator.generateTableIdentity(
      source.getIdentity(),
      dbName, name);
    keyValPairs.put("identity", id);
    return id;
  }
}
