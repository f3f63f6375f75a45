package com.wellerix.nav.hdfs.client;

import com.wellerix.cmf.cdhclient.common.hdfs.FsXAttr;
import com.google.common.base.Charsets;
import com.google.common.collect.Maps;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.Collection;
import java.util.Map;

import org.apache.hadoop.hdfs.protocol.proto.HdfsProtos.ZoneEncryptionInfoProto;
import org.apache.hadoop.hdfs.server.common.HdfsServerConstants;
import org.javatuples.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the extended attributes of an HDFS file or directory: the key name of the encryption zone
 * it roots, if any, and its user attributes as text, keyed by their lower-cased full names
 * ("user.name").
 */
public class XAttrUtil extends AbstractXAttrUtil {

  private static final Logger LOG = LoggerFactory.getLogger(XAttrUtil.class);
  private static final String USER_NAMESPACE = "user.";

  @Override
  public Pair<String, Map<String, String>> fsXattrsToMap(Collection<FsXAttr> xattrs) {
    String keyName = null;
    Map<String, String> attrs = Maps.newHashMap();
    if (xattrs != null) {
      for (FsXAttr x : xattrs) {
        String name = x.getName();
        if (HdfsServerConstants.CRYPTO_XATTR_ENCRYPTION_ZONE.equals(name)) {
          try {
            keyName = ZoneEncryptionInfoProto.parseFrom(x.getValue()).getKeyName();
          } catch (InvalidProtocolBufferException e) {
            LOG.warn("Unreadable encryption zone attribute: {}", e.getMessage());
          }
        } else if (name.toLowerCase().startsWith(USER_NAMESPACE)) {
          attrs.put(name.toLowerCase(),
              x.getValue() == null ? "" : new String(x.getValue(), Charsets.UTF_8));
        }
      }
    }
    return Pair.with(keyName, attrs);
  }
}
