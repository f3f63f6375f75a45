// Replacement for the maker's Hadoop client wrapper library, which cannot be had:
// an open HDFS file.
package com.wellerix.cmf.cdhclient.common.hdfs;

import java.io.IOException;
import java.io.InputStream;

public class FSDataInputStream {

  private final org.apache.hadoop.fs.FSDataInputStream in;

  FSDataInputStream(org.apache.hadoop.fs.FSDataInputStream in) {
    this.in = in;
  }

  public InputStream getInputStream() {
    return in;
  }

  public void close() throws IOException {
    in.close();
  }
}
