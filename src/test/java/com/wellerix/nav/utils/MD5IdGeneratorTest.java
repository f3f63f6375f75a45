/*
 * Checks MD5IdGenerator's static helpers and its incremental instance. It covers the digest of a
 * single part, how several parts combine, that getIdentity makes the next update begin a fresh
 * digest, and which strings isValidId and areValidIds accept.
 */
package com.wellerix.nav.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableList;

import org.junit.Test;

public class MD5IdGeneratorTest {

  @Test
  public void testSinglePartIsPlainMd5() {
    assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5IdGenerator.generateIdentity("abc"));
  }

  @Test
  public void testPartsAreSeparated() {
    // Splitting the same characters differently must change the digest, so part boundaries count.
    // A null part must hash the same as an empty one.
    assertNotEquals(MD5IdGenerator.generateIdentity("ab", "c"),
        MD5IdGenerator.generateIdentity("a", "bc"));
    assertEquals(MD5IdGenerator.generateIdentity(null, "x"),
        MD5IdGenerator.generateIdentity("", "x"));
  }

  @Test
  public void testUpdateMatchesGenerateIdentityAndStartsOver() {
    MD5IdGenerator generator = new MD5IdGenerator();
    generator.update("a");
    generator.update("b", "c");
    assertEquals(MD5IdGenerator.generateIdentity("a", "b", "c"), generator.getIdentity());
    // After getIdentity, this update begins a new accumulation, so only "a" is hashed.
    generator.update("a");
    assertEquals(MD5IdGenerator.generateIdentity("a"), generator.getIdentity());
  }

  @Test
  public void testValidIds() {
    String id = MD5IdGenerator.generateIdentity("abc");
    assertTrue(MD5IdGenerator.isValidId(id));
    // Only the exact lowercase hex form of full length passes, so uppercase or one character short
    // fails.
    assertFalse(MD5IdGenerator.isValidId(id.toUpperCase()));
    assertFalse(MD5IdGenerator.isValidId(id.substring(1)));
    assertFalse(MD5IdGenerator.isValidId(null));
    assertTrue(MD5IdGenerator.areValidIds(ImmutableList.of(id, id)));
    assertFalse(MD5IdGenerator.areValidIds(ImmutableList.of(id, "/user/a")));
  }
}
