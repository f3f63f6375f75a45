/*
 * Derives an expected column's identity from the source identity, its dbName and tblOrViewName
 * metadata and its originalName, then stores it with the parent table identity in keyValPairs.
 */
package com.wellerix.nav.integration.model.hive;

import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.hive.extractor.HiveIdGenerator;
import com.wellerix.nav.integration.model.GenericEntity;

/**
 * Expected hive column of a test.
 */
public class HiveColumn extends GenericEntity {

  public void initializeIdentity(
    HiveIdGenerator hiveIdGenerator,
    Source source) {
    String name =
      keyValPairs.get("originalName");
    String tableOrViewName =
      metaData.get("tblOrViewName");
    String dbName =
      metaData.get("dbName");
    String identity =
      hiveIdGenerator.generateColumnIdentity(source.getIdentity(),
        dbName,
        tableOrViewName, name);
    
    String firstClassParentIdentity =
        hiveIdGenerator.generateTableIdentity(
          source.getIdentity(), dbName, tableOrViewName);
    // The table identity call also serves views, so a view's column gets the view's identity as
    // its parent.
    keyValPairs.put("firstClassParentId", 
      firstClassParentIdentity);
    keyValPairs.put("identity", identity);

  }
}
