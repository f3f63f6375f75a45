package com.wellerix.nav.s3.extractor;

import java.util.Map;

/**
 * State of the S3 extraction, stored under the S3 source's url.
 */
public class S3ExtractorState {
  public Map<String, S3BucketState> buckets;

  /** Null when the bucket has not been extracted yet. */
  public S3BucketState getBucketStateByName(String bucketName) {
    return buckets == null ? null : buckets.get(bucketName);
  }
}
