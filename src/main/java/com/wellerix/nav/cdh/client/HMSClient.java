/*
 * Asks a Hive metastore, reached through settings held in a commons-configuration map, for its
 * database UUID. getUUID turns the map into a Hadoop Configuration and opens a
 * HiveMetaStoreClient. It then writes a Thrift call by hand on that client's transport and parses
 * the reply, closing the client on every path once it exists. A server that rejects the call as an
 * unknown method yields an absent result, and other Thrift failures become RuntimeExceptions. The
 * map is converted twice per call, once for the connection and once to pick the wire protocol.
 */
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
import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.transport.TTransport;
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
    // Starts as null so the finally block closes the client only if the connection was actually
    // opened.
    HiveMetaStoreClient client = null;
    try {
      client = setUpConnection(configMap);
      return Optional.of(getMetastoreDbUuid(client, configMap));
    } catch (TApplicationException ex) {
      // Only the unknown-method reply counts as the server lacking UUID support; any other
      // application error is rethrown.
      if (ex.getMessage().contains("Invalid method name")) {
        LOG.warn("Error encountered connecting to HMS. It is possible that this HMS does"
            + " not support UUID.", ex);
        return Optional.absent();
      } else {
        LOG.error("Application Exception Encountered when connecting to HMS", ex);
        throw new RuntimeException("Application Exception Encountered when when connecting to"
            + " HMS. Reason:" + ex.getMessage(), ex);
      }
    } catch (TException ex) {
      LOG.error("Error encountered while connecting to HMS", ex);
      throw new RuntimeException("Encountered Exception when connecting to HMS. Reason:"
          + ex.getMessage(), ex);
    } finally {
      if (client != null) {
        client.close();
      }
    }
  }


  /**
   * Sends get_metastore_db_uuid (no arguments, a string result), which Hive 2.3's client lacks,
   * over the client's own connection with the protocol the client uses.
   */
  private String getMetastoreDbUuid(HiveMetaStoreClient client, MapConfiguration configMap)
      throws TException {
    HiveConf conf = new HiveConf(convertConfigMapToHadoopConfig(configMap), HMSClient.class);
    TTransport transport = client.getTTransport();
    // The encoding must follow the same compact-protocol flag the connection was built from, or
    // the server cannot parse the hand-written call.
    TProtocol prot = conf.getBoolVar(HiveConf.ConfVars.METASTORE_USE_THRIFT_COMPACT_PROTOCOL)
        ? new TCompactProtocol(transport) : new TBinaryProtocol(transport);
    // The call carries sequence id 0, and the reply's sequence id is not compared against it.
    prot.writeMessageBegin(new TMessage("get_metastore_db_uuid", TMessageType.CALL, 0));
    prot.writeStructBegin(new TStruct("get_metastore_db_uuid_args"));
    prot.writeFieldStop();
    prot.writeStructEnd();
    prot.writeMessageEnd();
    transport.flush();
    // An EXCEPTION reply carries a TApplicationException body instead of a result struct, which is
    // how the unknown-method case reaches getUUID.
    if (prot.readMessageBegin().type == TMessageType.EXCEPTION) {
      throw TApplicationException.read(prot);
    }
    String uuid = null;
    prot.readStructBegin();
    // In the result struct, field 0 holds the success string and field 1 a MetaException. Any
    // other field is skipped so the stream stays aligned for readStructEnd and readMessageEnd.
    for (TField f = prot.readFieldBegin(); f.type != TType.STOP; f = prot.readFieldBegin()) {
      if (f.id == 0 && f.type == TType.STRING) {
        uuid = prot.readString();
      } else if (f.id == 1 && f.type == TType.STRUCT) {
        MetaException error = new MetaException();
        error.read(prot);
        throw error;
      } else {
        TProtocolUtil.skip(prot, f.type);
      }
      prot.readFieldEnd();
    }
    prot.readStructEnd();
    prot.readMessageEnd();
    // A reply with neither known field leaves uuid null, which is reported as MISSING_RESULT
    // rather than returned.
    if (uuid == null) {
      throw new TApplicationException(TApplicationException.MISSING_RESULT,
          "get_metastore_db_uuid failed: unknown result");
    }
    return uuid;
  }

  private HiveMetaStoreClient setUpConnection(MapConfiguration configMap) throws MetaException {
    Configuration config = convertConfigMapToHadoopConfig(configMap);
    HiveConf conf = new HiveConf(config, HMSClient.class);
    return new HiveMetaStoreClient(conf, null);
  }

  public Configuration convertConfigMapToHadoopConfig(MapConfiguration configMap) {
    // A null map gives null, not an empty Configuration.
    if (configMap == null) {
      return null;
    }

    Configuration config = new Configuration();
    for (Map.Entry<String, Object> entry : configMap.getMap().entrySet()) {
      // Collection values go through setStrings, which stores them comma-joined, so a list of "a"
      // and "b" becomes "a,b".
      if (isSingleValued(entry.getValue())) {
        config.set(entry.getKey(), entry.getValue().toString());
      } else {
        config.setStrings(entry.getKey(), configMap.getStringArray(entry.getKey()));
      }
    }
    return config;
  }

  /**
   * Array values are rejected with an IllegalArgumentException, so every accepted value is either
   * a scalar or a Collection.
   */
  private boolean isSingleValued(Object value) {
    // Don't expect the values in the map to be arrays.
    Preconditions.checkArgument(!value.getClass().isArray());
    // Only collections are not single valued.
    return !(value instanceof Collection);
  }
}
