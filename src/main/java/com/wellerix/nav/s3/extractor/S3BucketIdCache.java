package com.wellerix.nav.s3.extractor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * Ids of the stored S3 bucket entities by bucket name, shared by all linker runs.
 */
@Component
public class S3BucketIdCache {

  private final Map<String, Long> ids = new ConcurrentHashMap<String, Long>();

  /** Null when the bucket is not cached. */
  public Long getBucketId(String bucketName) {
    return ids.get(bucketName);
  }

  public void put(String bucketName, Long id) {
    ids.put(bucketName, id);
  }
}
