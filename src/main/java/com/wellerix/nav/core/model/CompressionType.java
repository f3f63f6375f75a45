package com.wellerix.nav.core.model;

/**
 * Compression codec of the files of an HDFS dataset.
 */
public enum CompressionType {
  UNCOMPRESSED,
  SNAPPY,
  DEFLATE,
  BZIP2,
  LZO
}
