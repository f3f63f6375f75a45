package com.wellerix.nav.hive.extractor;

import com.wellerix.nav.hive.queryparser.Column;

import java.util.Collection;
import java.util.List;

import org.apache.commons.configuration.MapConfiguration;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.metastore.api.Table;

/**
 * Basic Hive extractor helper functionality.
 */
public interface HiveExtractorHelper {
  /**
   * Initialize the metastore client.
   *
   * @param configMap The configuration map
   * @return An HMS client.
   * @throws MetaException if the client cannot be created
   */
  HiveMetaStoreClient setUpConnection(MapConfiguration configMap) throws MetaException;

  /**
   * Returns the columns of the given {@code table}. If the columns are not returned by
   * thrift API we try to get it by using the deserializer for that table.
   *
   * @param table The table whose columns are returned.
   * @param configMap The configuration map
   * @return A list of columns for the given table or an empty list if there are none.
   */
  List<FieldSchema> getColumns(Table table, MapConfiguration configMap);

  /**
   * Returns the partition columns for the given {@code table}. If there are no partitions
   * return an empty list, null is not expected for safety.
   *
   * @param table The table whose partitions are returned.
   * @return A list of columns for the given table or an empty list if there are none.
   */
  List<FieldSchema> getPartitionColumns(Table table);

  /**
   * Converts the collection of col objects from the query parser to its corresponding id.
   * Note that for ones with providers, their entity ids (depending on their types) can be
   * columns or tables.
   *
   * @param cols The column objects from the query parser
   * @param sourceId The source ID
   * @param hiveIdGenerator ID generator
   * @return A collection of entity ids, corresponding to the columns or tables.
   */
  Collection<String> getProviderEntityIdsForParserColumns(
      Collection<Column> cols,
      String sourceId, HiveIdGenerator hiveIdGenerator);

  /**
   * For compatibility with the HMS apis, some of which still use Hadoop Configuration
   * instead of Commons Configuration.
   */
  Configuration convertConfigMapToHadoopConfig(MapConfiguration configMap);
}
