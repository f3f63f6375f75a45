/*
 * Holds an expected table that, after the shared key-value and property checks, also compares its
 * partition, clustered-by and sort-by column names and serde properties with an extracted table's.
 */
package com.wellerix.nav.integration.model.hive;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.hive.extractor.HiveIdGenerator;
import com.wellerix.nav.hive.model.HTable;
import com.wellerix.nav.integration.model.GenericEntity;

import java.util.Collection;
import java.util.Map;

/**
 * Expected hive table of a test, also comparing the table specific
 * column lists and serde properties.
 */
public class HiveTable extends GenericEntity {
  public Collection<String> partColNames;
  public Collection<String> clusteredByColNames;
  public Collection<String> sortByColNames;
  public Map<String, String> serdeProps;
    
  @Override
  public <T extends Entity> boolean compareElement(T entity) {
    if (!super.compareElement(entity)) {
      return false;
    }

    // The cast throws unless the actual entity is an HTable; a null expected list matches a null
    // or empty one, and lists compare by size and containment, not order.
    HTable hTable = (HTable) entity;
    return areCollectionsEqual(partColNames,
      hTable.getPartColNames()) && areCollectionsEqual(clusteredByColNames,
      hTable.getClusteredByColNames()) && areCollectionsEqual(sortByColNames,
      hTable.getSortByColNames()) && areMapsEqual(serdeProps,
      hTable.getSerdeProps());
  }

  public String initializeIdentity(HiveIdGenerator hiveIdGenerator,
  Source source) {
    String name =
      keyValPairs.get("originalName");
    // The dbName comes from metaData, which is never compared, while originalName sits in
    // keyValPairs and so must also match.
    String dbName = metaData.get("dbName");
    String identity =
      hiveIdGenerator
        .generateTableIdentity(source.getIdentity(), dbName, name);
    keyValPairs.put("identity", identity);
    return identity;
  }
}
