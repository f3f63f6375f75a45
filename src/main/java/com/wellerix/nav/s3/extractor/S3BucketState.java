package com.wellerix.nav.s3.extractor;

import org.joda.time.Instant;

/**
 * What the S3 extraction keeps per bucket.
 */
public class S3BucketState {
  /** End of the last extraction of the bucket that completed. */
  public Instant lastSuccessfulExtractionTime;
}
