/*
 * Implements the helper's metastore connection and table field lookup on top of
 * AbstractHiveExtractorHelper. setUpConnection turns a MapConfiguration into a HiveConf and opens
 * a HiveMetaStoreClient. getFields reads a table's columns through its deserializer.
 */
package com.wellerix.nav.hive.extractor;

import com.google.common.base.Throwables;

import java.util.List;

import org.apache.commons.configuration.MapConfiguration;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.MetaStoreUtils;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.metastore.api.Table;

/**
 * Collection of utility and helper methods used in Hive extraction.
 */
public class HiveExtractorHelperImpl extends AbstractHiveExtractorHelper
        implements HiveExtractorHelper {



  /**
   * Creates a connection to the metastore.
   */
  @Override
  public HiveMetaStoreClient setUpConnection(MapConfiguration configMap)
          throws MetaException {
    // Clear the metastore filter hook while connecting; it is restored afterwards.
    String propName = HiveConf.ConfVars.METASTORE_FILTER_HOOK.varname;
    // The original value is captured before clearing, so the finally block can write it back
    // whether or not building the client throws.
    String origValue = configMap.getString(propName);
    configMap.clearProperty(propName);
    try {
      // Conversion runs after the hook property is cleared, so neither the HiveConf nor the client
      // sees that property.
      Configuration config = convertConfigMapToHadoopConfig(configMap);
      HiveConf conf = new HiveConf(config, HiveExtractor.class);
      return new HiveMetaStoreClient(conf, null);
    } finally {
      configMap.setProperty(propName, origValue);
    }
  }

  @Override
  protected List<FieldSchema> getFields(Table table, Configuration conf) {
    try {
      return MetaStoreUtils.getFieldsFromDeserializer(table.getTableName(),
      MetaStoreUtils.getDeserializer(conf, table, true));
    } catch (Exception e) {
      // Checked exceptions from the deserializer lookup are wrapped in a RuntimeException.
      // Unchecked ones are rethrown as they are.
      throw Throwables.propagate(e);
    }
  }

}
