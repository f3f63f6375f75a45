/*
 * Stores an expected database's identity under "identity", generated from the source and its
 * originalName; identity matching looks entries up by this key.
 */
package com.wellerix.nav.integration.model.hive;

import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.hive.extractor.HiveIdGenerator;
import com.wellerix.nav.integration.model.GenericEntity;

/**
 * Expected hive database of a test.
 */
public class HiveDatabase extends GenericEntity {

  public void initializeIdentity(
    HiveIdGenerator hiveIdGenerator,
    Source source) {
    String name =
      keyValPairs.get("originalName");
    keyValPairs.put(
      "identity",
      hiveIdGenerator.generateDbIdentity(source, name));

  }
}
