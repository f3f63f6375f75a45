package com.wellerix.nav.hive.extractor;

import com.wellerix.nav.hive.queryparser.Column;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.MapConfiguration;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.metastore.api.Table;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class encapsulating basic Hive Helper functionality.
 * Subclasses supply the way fields are read from a table.
 */
public abstract class AbstractHiveExtractorHelper implements HiveExtractorHelper {
  private static final Logger LOG = LoggerFactory.getLogger(AbstractHiveExtractorHelper.class);

  /**
   * {@inheritDoc}
   */
  @Override
  public HiveMetaStoreClient setUpConnection(MapConfiguration configMap) throws MetaException {
    // A null map gives a null Configuration here; the handling of that downstream depends on
    // HiveConf.
    Configuration config = convertConfigMapToHadoopConfig(configMap);
    // The HiveConf starts from the converted settings. HiveExtractor.class is passed as the class
    // HiveConf is tied to.
    HiveConf conf = new HiveConf(config, HiveExtractor.class);
    return new HiveMetaStoreClient(conf, null);
  }

  @Override
  public Configuration convertConfigMapToHadoopConfig(MapConfiguration configMap) {
    // A null map returns null rather than an empty Configuration, and getColumns passes that null
    // on to getFields.
    if (configMap == null) return null;
    Configuration config = new Configuration();
    for (Map.Entry<String, Object> entry : configMap.getMap().entrySet()) {
      // Scalar values are stored through toString. Collection values are stored as a string list,
      // so ["a", "b"] becomes "a,b" through Configuration.setStrings.
      if (isSingleValued(entry.getValue())) {
        config.set(entry.getKey(), entry.getValue().toString());
      } else {
        config.setStrings(entry.getKey(), configMap.getStringArray(entry.getKey()));
      }
    }
    return config;
  }

  private boolean isSingleValued(Object value) {
    // An array value fails the whole conversion with IllegalArgumentException. A null value throws
    // NullPointerException here.
    Preconditions.checkArgument(!value.getClass().isArray());
    return !(value instanceof Collection);
  }

  /**
   * {@inheritDoc}
   */
  @SuppressWarnings("unchecked")
  @Override
  public List<FieldSchema> getColumns(Table table,
      @SuppressWarnings({ "rawtypes" }) MapConfiguration config) {
    // Columns from the storage descriptor are returned as they are when non-empty. getFields is
    // consulted only when that list is empty.
    List<FieldSchema> cols = table.getSd().getCols();
    if (!cols.isEmpty()) {
      return cols;
    }
    try {
      Configuration conf = convertConfigMapToHadoopConfig(config);
      cols = getFields(table, conf);
    } catch (Exception ex) {
      LOG.debug("Error in initSerDe: ", ex);
      return Collections.emptyList();
    }
    return cols;
  }

  protected abstract List<FieldSchema> getFields(Table table, Configuration conf);

  /**
   * {@inheritDoc}
   */
  @Override
  public List<FieldSchema> getPartitionColumns(Table table) {
    List<FieldSchema> partCols = table.getPartitionKeys();
    // The result is never null: missing partition keys become an empty list.
    return (partCols != null) ? partCols : Collections.<FieldSchema> emptyList();
  }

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
  @Override
  public Collection<String> getProviderEntityIdsForParserColumns(
      Collection<Column> cols,
      String sourceId, HiveIdGenerator hiveIdGenerator) {
    // The capacity is only a starting size. A column with several providers adds several ids, and
    // a generated column without providers adds none.
    Collection<String> returnList = Lists.newArrayListWithCapacity(cols.size());
    for (Column col : cols) {
      // Provider columns take precedence over provider tables, and only one branch applies per
      // column. A generated column that has neither provider columns nor provider tables is
      // skipped.
      if (col.getProviderColumns() != null) {
        // The provider column is a COLUMN.
        for (Column c : col.getProviderColumns()) {
          returnList.add(
              hiveIdGenerator.generateColumnIdentity(sourceId,
                  c.getTable().getDbName(),
                  c.getTable().getName(),
                  c.getName()));
        }
      } else if (col.getProviderTables() != null) {
        // The provider column is a TABLE.
        for (com.wellerix.nav.hive.queryparser.Table t : col.getProviderTables()) {
          returnList.add(
              hiveIdGenerator.generateTableIdentity(sourceId,
                  t.getDbName(),
                  t.getName()));
        }
      } else if (!col.isGeneratedColumn()) {
        // No providers: use the column itself.
        returnList.add(
            hiveIdGenerator.generateColumnIdentity(sourceId,
                col.getTable().getDbName(),
                col.getTable().getName(),
                col.getName()));
      }
    }
    return returnList;
  }
}
