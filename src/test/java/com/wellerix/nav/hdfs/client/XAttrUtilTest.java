/*
 * Passes extended attributes through XAttrUtil.fsXattrsToMap and checks the pair it returns. The
 * first element is the key name parsed from a serialized encryption-zone protobuf, and the second
 * is a map of the attributes it keeps. The input mixes a zone attribute, a user attribute and a
 * trusted attribute, and an empty list yields no key name.
 */
package com.wellerix.nav.hdfs.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.wellerix.cmf.cdhclient.common.hdfs.FsXAttr;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;

import java.util.Map;

import org.apache.hadoop.hdfs.protocol.proto.HdfsProtos;
import org.apache.hadoop.hdfs.protocol.proto.HdfsProtos.ZoneEncryptionInfoProto;
import org.javatuples.Pair;
import org.junit.Test;

public class XAttrUtilTest {

  @Test
  public void testZoneKeyAndUserAttributes() {
    // The zone value is a real ZoneEncryptionInfoProto built with key name solr, so the parsed
    // name can be compared with a known string.
    byte[] zone = ZoneEncryptionInfoProto.newBuilder().setKeyName("solr")
        .setSuite(HdfsProtos.CipherSuiteProto.AES_CTR_NOPADDING)
        .setCryptoProtocolVersion(HdfsProtos.CryptoProtocolVersionProto.ENCRYPTION_ZONES)
        .build().toByteArray();
    Pair<String, Map<String, String>> result = new XAttrUtil().fsXattrsToMap(ImmutableList.of(
        new FsXAttr("raw.hdfs.crypto.encryption.zone", zone),
        new FsXAttr("user.stringAttr", "stringVal".getBytes(Charsets.UTF_8)),
        new FsXAttr("trusted.secret", "x".getBytes(Charsets.UTF_8))));
    assertEquals("solr", result.getValue0());
    // Only user attributes are kept, under their lower-cased names.
    assertEquals(1, result.getValue1().size());
    assertEquals("stringVal", result.getValue1().get("user.stringattr"));
  }

  @Test
  public void testNoZone() {
    // With no zone attribute in the list, the first element of the pair is null.
    assertNull(new XAttrUtil().fsXattrsToMap(ImmutableList.<FsXAttr>of()).getValue0());
  }
}
