package com.wellerix.nav.hive.queryparser;

import com.wellerix.nav.hive.extractor.HiveExtractorHelper;
import com.wellerix.nav.hive.extractor.HiveExtractorHelperFactory;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;

import java.util.List;

import org.apache.commons.configuration.MapConfiguration;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.NoSuchObjectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A DAO for the Hive query parser. This class contains all
 * implementation methods that are required to obtain table metadata
 * stored in a Hive metastore.
 */
public class HiveParserDao {
  private static final Logger LOG = LoggerFactory.getLogger(HiveParserDao.class);
  private final HiveMetaStoreClient metastore;
  private final MapConfiguration config;
  private final HiveExtractorHelper helper;


  public HiveParserDao(HiveMetaStoreClient metastore, MapConfiguration config) {
    this.metastore = metastore;
    this.config = config;
    // One helper is created per instance and is used for every getTable call.
    this.helper = HiveExtractorHelperFactory.newHelper();
  }

  /**
   * Retrieve a table's metadata from the Hive metastore.
   * @param dbName Name of the database which hold the table.
   * @param tableName Name of the desired table.
   * @return A Table containing the appropriate metadata, or null if the table was not found.
   */
  @VisibleForTesting
  public Table getTable(String dbName, String tableName) {
    try {
      org.apache.hadoop.hive.metastore.api.Table table = metastore.getTable(dbName, tableName);
      // Data columns are added first and partition columns after them, and the returned Table
      // keeps that order.
      List<FieldSchema> cols = helper.getColumns(table, config);
      Table returnTbl = new Table(table.getDbName(), table.getTableName());
      for (FieldSchema col : cols) {
        Column c = new Column(returnTbl, col.getName());
        returnTbl.addColumn(c);
      }
      List<FieldSchema> partCols = helper.getPartitionColumns(table);
      for (FieldSchema col : partCols) {
        // The true flag marks the column as a partition column.
        Column c = new Column(returnTbl, col.getName(), true);
        returnTbl.addColumn(c);
      }

      return returnTbl;
    } catch (NoSuchObjectException e) {
      LOG.info("Table {}.{} does not exist.", dbName, tableName);
      return null;
    } catch (Exception e) {
      throw Throwables.propagate(e);
    }
  }

}
