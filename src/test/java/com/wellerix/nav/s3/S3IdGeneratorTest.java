/*
 * Checks the S3 identity and path helpers: one object written with different schemes, or with
 * none, maps to one identity, while folder keys, buckets and files are told apart by their
 * trailing slash and depth, and parents are derived from the key.
 */
package com.wellerix.nav.s3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.s3.model.S3Path;

import org.junit.Test;

public class S3IdGeneratorTest {

  @Test
  public void testSchemesGiveOneIdentity() {
    // Three spellings of one key (s3a, uppercase S3, and no scheme) must all give the same
    // identity for source "src".
    String id = S3IdGenerator.generateS3IdentityFromPath("src", "s3a://bkt/dir/f.csv");
    assertEquals(id, S3IdGenerator.generateS3IdentityFromPath("src", "S3://bkt/dir/f.csv"));
    assertEquals(id, S3IdGenerator.generateS3IdentityFromPath("src", "bkt/dir/f.csv"));
    // A folder key keeps its trailing slash, so it differs from the file of the same name.
    assertNotEquals(S3IdGenerator.generateS3IdentityFromPath("src", "s3a://bkt/dir/"),
        S3IdGenerator.generateS3IdentityFromPath("src", "s3a://bkt/dir"));
    // The bucket is named the same with or without the slash.
    assertEquals("bkt", S3IdGenerator.generateS3UnlinkedIdentity("s3n://bkt/"));
  }

  @Test
  public void testPathTypesAndParents() {
    assertEquals(EntityType.S3BUCKET, S3Utils.getEntityTypeFromPath("s3a://bkt"));
    // The raw Hive table location has no trailing slash and could pass for a file key, so only its
    // sanitized form is expected to read as a directory.
    assertEquals(EntityType.DIRECTORY,
        S3Utils.getEntityTypeFromPath(S3Utils.sanitizeHiveS3Directory("s3a://bkt/warehouse/t")));
    assertEquals(EntityType.FILE, S3Utils.getEntityTypeFromPath("bkt/warehouse/t/part-0"));
    assertEquals("bkt/a/", new S3Path("s3a://bkt/a/b/").getParent());
    assertEquals("bkt", new S3Path("bkt/a.txt").getParent());
    assertTrue(S3Utils.isS3Path("s3a://bkt/x"));
    assertFalse(S3Utils.isS3Path("hdfs://nn:8020/s3a://x"));
  }
}
