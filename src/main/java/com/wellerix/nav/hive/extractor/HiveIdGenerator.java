/*
 * Builds Hive identities by handing ordered parts to MD5IdGenerator.generateIdentity; overloads
 * that take a Source use its identity as the first part. Database, table and column identities
 * upper-case the names, so "Sales" and "SALES" give the same database identity. Partition and
 * query identities keep their text as given.
 */
package com.wellerix.nav.hive.extractor;

import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.hive.model.HDatabase;
import com.wellerix.nav.hive.model.HTable;
import com.wellerix.nav.utils.MD5IdGenerator;

import org.apache.commons.configuration.MapConfiguration;

/**
 * See {@link MD5IdGenerator} for the general idea. Identities are computed as a hash
 * of all identifying parts. A query execution, for example, is identified by:
 * 1. source ID
 * 2. query string
 * 3. query ID
 */
public class HiveIdGenerator extends MD5IdGenerator {

  public String generateQueryId(Source source, MapConfiguration jobConf) {
    return generateQueryId(source.getIdentity(), jobConf);
  }

  public String generateQueryId(String sourceId, MapConfiguration jobConf) {
    return generateQueryId(sourceId, HiveUtils.getQueryString(jobConf));
  }

  /**
   * A query identity depends only on the source and the query text, so two runs of the same text
   * share it. The exec identity below also includes the query id from the job configuration.
   */
  public String generateQueryId(String sourceId, String query) {
    return generateIdentity(sourceId, query);
  }

  public String generateQueryExecId(Source source, MapConfiguration jobConf) {
    return generateQueryExecId(source.getIdentity(), jobConf);
  }

  public String generateQueryExecId(String sourceId, MapConfiguration jobConf) {
    return generateIdentity(sourceId, HiveUtils.getQueryString(jobConf),
        HiveUtils.getQueryId(jobConf));
  }

  public String generateDbIdentity(Source source, String dbName) {
    return generateDbIdentity(source.getIdentity(), dbName);
  }

  public String generateDbIdentity(String sourceId, String dbName) {
    return generateIdentity(sourceId, dbName.toUpperCase());
  }

  public String generateTableIdentity(String sourceId, String dbName, String tableName) {
    return generateIdentity(sourceId, dbName.toUpperCase(), tableName.toUpperCase());
  }

  public String generatePartitionIdentity(Source source, HDatabase hdb, HTable hTable, String name) {
    // The original database and table names are passed without upper-casing. Here "mydb" and
    // "MYDB" therefore give different partition identities.
    return generateIdentity(source.getIdentity(), hdb.getOriginalName(), hTable.getOriginalName(), name);
  }

  public String generatePartitionIdentity(Source source, String dbName, String tableName, String name) {
    return generateIdentity(source.getIdentity(), dbName, tableName, name);
  }

  public String generateColumnIdentity(String sourceId, String dbName, String tableName,
      String colName) {
    return generateIdentity(sourceId, dbName.toUpperCase(),
        tableName.toUpperCase(), colName.toUpperCase());
  }

  public String generateQueryPartIdentity(String sourceId, String query, int partNum) {
    // The part number becomes a third decimal-string part, so part 3 of a query adds "3".
    return generateIdentity(sourceId, query, Integer.toString(partNum));
  }
}
