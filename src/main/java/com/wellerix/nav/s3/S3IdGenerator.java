package com.wellerix.nav.s3;

import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.s3.model.S3Path;
import com.wellerix.nav.utils.MD5IdGenerator;

/**
 * Identities of S3 buckets, folders and files. Every form of a location (s3://, s3a://, s3n:// or
 * none) gives the same identity.
 */
public class S3IdGenerator extends MD5IdGenerator {

  public static String generateS3IdentityFromPath(Source source, String path) {
    return generateS3IdentityFromPath(source.getIdentity(), path);
  }

  public static String generateS3IdentityFromPath(String sourceIdentity, String path) {
    return generateIdentity(sourceIdentity, generateS3UnlinkedIdentity(path));
  }

  /**
   * The reference an unlinked relation keeps for an S3 location until a linker resolves it:
   * "bucket/key", or the bucket name alone.
   */
  public static String generateS3UnlinkedIdentity(String path) {
    return new S3Path(path).toString();
  }
}
