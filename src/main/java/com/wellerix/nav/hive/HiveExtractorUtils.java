/*
 * Static helpers that each build one Hive model entity (a table, view, database, partition or
 * column) from an original name, an identity, an ID and a source. Every method passes the
 * identity, the ID and the source's ID to the entity's three-argument constructor and then sets
 * the original name. They differ only in the class they create.
 */
package com.wellerix.nav.hive;

import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.hive.model.HColumn;
import com.wellerix.nav.hive.model.HDatabase;
import com.wellerix.nav.hive.model.HPartition;
import com.wellerix.nav.hive.model.HTable;
import com.wellerix.nav.hive.model.HView;

public abstract class HiveExtractorUtils {
  public static HTable generateHTableEntity(String originalName,
      String identity, Long id, Source source) {
    // The source must be non-null because its getId is called here, and only that ID is kept on
    // the entity, not the Source object.
    HTable e = new HTable(identity, id, source.getId());
    e.setOriginalName(originalName);
    return e;
  }

  public static HView generateHViewEntity(String originalName,
      String identity, Long id, Source source) {
    HView e = new HView(identity, id, source.getId());
    e.setOriginalName(originalName);
    return e;
  }

  public static HDatabase generateHDatabaseEntity(String originalName,
      String identity, Long id, Source source) {
    HDatabase e = new HDatabase(identity, id, source.getId());
    e.setOriginalName(originalName);
    return e;
  }

  public static HPartition generateHPartitionEntity(String originalName,
      String identity, Long id, Source source) {
    HPartition e = new HPartition(identity, id, source.getId());
    e.setOriginalName(originalName);
    return e;
  }

  public static HColumn generateHColumnEntity(String originalName,
      String identity, Long id, Source source) {
    HColumn e = new HColumn(identity, id, source.getId());
    e.setOriginalName(originalName);
    return e;
  }
}
