// Replacement for the maker's Hadoop client wrapper library, which cannot be had:
// one extended attribute of an HDFS file (namespace.name = value).
package com.wellerix.cmf.cdhclient.common.hdfs;

public class FsXAttr {

  private final String name;
  private final byte[] value;

  public FsXAttr(String name, byte[] value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public byte[] getValue() {
    return value;
  }
}
