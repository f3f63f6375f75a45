package com.wellerix.nav.s3.model;

import com.wellerix.nav.core.model.EntityType;

import java.util.regex.Pattern;

/**
 * An S3 location, given as a URI (s3://, s3a:// or s3n://) or as "bucket/key". A path without a
 * key names the bucket; a key ending in "/" names a folder, any other key a file.
 */
public class S3Path {

  public static final Pattern SCHEME = Pattern.compile("^s3[an]?://", Pattern.CASE_INSENSITIVE);

  private final String bucketName;
  private final String key;

  public S3Path(String path) {
    String p = SCHEME.matcher(path).replaceFirst("");
    while (p.startsWith("/")) {
      p = p.substring(1);
    }
    int slash = p.indexOf('/');
    bucketName = slash < 0 ? p : p.substring(0, slash);
    key = slash < 0 ? "" : p.substring(slash + 1);
  }

  public String getBucketName() {
    return bucketName;
  }

  /** The object key, "" for the bucket itself. */
  public String getKey() {
    return key;
  }

  public EntityType getType() {
    if (key.isEmpty()) {
      return EntityType.S3BUCKET;
    }
    return key.endsWith("/") ? EntityType.DIRECTORY : EntityType.FILE;
  }

  /** The folder holding this object ("bucket/dir/"), or the bucket name at the top. */
  public String getParent() {
    String k = key.endsWith("/") ? key.substring(0, key.length() - 1) : key;
    int slash = k.lastIndexOf('/');
    return slash < 0 ? bucketName : bucketName + "/" + k.substring(0, slash + 1);
  }

  /** "bucket/key", or the bucket name alone for a bucket. */
  @Override
  public String toString() {
    return key.isEmpty() ? bucketName : bucketName + "/" + key;
  }
}
