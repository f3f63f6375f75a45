package com.wellerix.nav.cdh.client;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.configuration.MapConfiguration;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HMSClient implements HMSClientInterface {

  /** Logger. */
  private static final Logger LOG = LoggerFactory.getLogger(HMSClient.class);

  /**
   * Get the uuid of the HMS instance.
   * @param configMap configuration used to connect to the HMS
   * @return An Optional object containing the UUID, or absent if the HMS does not support UUID.
   */
  public Optional<String> getUUID(MapConfiguration configMap) {
    HiveMetaStoreClient client;
    try {
      client = setUpConnection(configMap);
      // Hive 2.3 metastores keep no database UUID (get_metastore_db_uuid came with Hive 3).
      client.close();
      LOG.warn("This HMS does not support UUID.");
      return Optional.absent();
    } catch (TException ex) {
      LOG.error("Error encountered while connecting to HMS", ex);
      throw new RuntimeException("Encountered Exception when connecting to HMS. Reason:"
          + ex.getMessage(), ex);
    }
  }


  private HiveMetaStoreClient setUpConnection(MapConfiguration configMap) throws MetaException {
    Configuration config = convertConfigMapToHadoopConfig(configMap);
    HiveConf conf = new HiveConf(config, HMSClient.class);
    return new HiveMetaStoreClient(conf, null);
  }

  public Configuration convertConfigMapToHadoopConfig(MapConfiguration configMap) {
    // A null map gives a null Configuration.
    if (configMap == null) {
      return null;
    }

    Configuration config = new Configuration();
    for (Map.Entry<String, Object> entry : configMap.getMap().entrySet()) {
      if (isSingleValued(entry.getValue())) {
        config.set(entry.getKey(), entry.getValue().toString());
      } else {
        // setStrings joins the values with commas, so a list of "a" and "b" is stored as "a,b".
        config.setStrings(entry.getKey(), configMap.getStringArray(entry.getKey()));
      }
    }
    return config;
  }

  /**
   * An array value fails with IllegalArgumentException.
   */
  private boolean isSingleValued(Object value) {
    // Don't expect the values in the map to be arrays.
    Preconditions.checkArgument(!value.getClass().isArray());
    // Only collections are not single valued.
    return !(value instanceof Collection);
  }
}
