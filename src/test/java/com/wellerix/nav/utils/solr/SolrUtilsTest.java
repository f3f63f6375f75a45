/*
 * Tests SolrUtils.truncateString, which must cut a string so its UTF-8 byte count stays at or
 * under 32766. Inputs include runs of 1-byte characters, random mixes of 1- to 4-byte characters,
 * strings just past the limit, and null or empty values.
 */
package com.wellerix.nav.utils.solr;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Random;

import org.joda.time.DateTime;
import org.junit.Assert;
import org.junit.Test;

public class SolrUtilsTest {

  private int getByteCount(String str) {
    return str.getBytes(SolrUtils.UTF8_CHARSET).length;
  }

  /**
   * Passes only when the byte count lies in (expected - 4, expected], so for 32766 it must be
   * 32763 to 32766; the 3-byte slack allows a cut that drops a multi-byte character too wide for
   * the remaining space.
   */
  private void verify(String result, int expectedCount) {
    Assert.assertTrue(getByteCount(result) <= expectedCount &&
        getByteCount(result) > expectedCount - 4);
  }

  @Test
  public void testTruncateStringExact() throws Exception {
    String bigString = Strings.repeat("a", 32766);
    Assert.assertTrue(getByteCount(SolrUtils.truncateString(bigString)) <= 32766);
  }

  @Test
  public void testTruncateStringRandomStrings() throws Exception {
    String baseString = Strings.repeat("a", 20000);
    // Seeded from the clock, so each run builds different strings and a failure may not recur.
    Random random = new Random(DateTime.now().toInstant().getMillis());
    Map<Integer, String> chars = Maps.newHashMap();
    // Each of these characters correspond to a different number of bytes
    chars.put(0, "a"); // 1-byte character
    chars.put(1, "\u00c9"); // 2-byte character
    chars.put(2, "\u20ac"); // 3-byte character
    // A surrogate pair forming one code point, which UTF-8 encodes in 4 bytes.
    chars.put(3, "\uD841\uDF0E"); // 4-byte character.
    for (int i = 0; i < 10; i++) {
      // Generate 10 different random strings
      StringBuilder testStr = new StringBuilder(baseString);
      // Append at least 12766 more characters, so the string is at least
      // 32766 characters long.
      int extraLen = random.nextInt(100000);
      // 20000 base characters plus at least 12766 more give at least 32766 characters, so at least
      // 32766 bytes.
      for (int j = 0; j < extraLen + 12766; j++) {
        testStr.append(chars.get(random.nextInt(4)));
      }
      verify(SolrUtils.truncateString(testStr.toString()), 32766);
    }
  }

  @Test
  public void testTruncateStringBoundaryCases() throws Exception {
    String bigString = Strings.repeat("a", 32765);
    verify(SolrUtils.truncateString(bigString + "a"), 32766);
    verify(SolrUtils.truncateString(bigString + "aa"), 32766);
    // Since only 1 byte left, we should not consider a 2, 3, or 4 byte char.
    verify(SolrUtils.truncateString(bigString + "\u00c9"), 32766);
    // 32765 bytes plus a 3-byte character makes 32768; it cannot fit in the one byte left, leaving
    // 32765.
    verify(SolrUtils.truncateString(bigString + "\u20ac"), 32766);
    verify(SolrUtils.truncateString(bigString + "\uD841\uDF0E"), 32766);
  }

  @Test
  public void testTruncateStringSanityChecks() throws Exception {
    Assert.assertEquals(SolrUtils.truncateString(null), "");
    Assert.assertEquals(SolrUtils.truncateString(""), "");
    Assert.assertEquals(SolrUtils.truncateString("a"), "a");

    // Exactly 32766 one-byte characters sit at the limit and must be kept whole.
    Assert.assertEquals(SolrUtils.truncateString(
        Strings.repeat("a", 32766)).length(), 32766L);
    Assert.assertEquals(getByteCount(SolrUtils.truncateString(
        Strings.repeat("a", 32766))), 32766L);
  }
}
