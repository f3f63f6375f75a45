/*
 * Checks that FilterUtil.maskText leaves text with no match unchanged and replaces each match with
 * XXXXXXXX, keeping the surrounding text. Both match tests use testMask, which builds the input
 * and the expected output together.
 */
package com.wellerix.nav.utils;

import com.google.common.collect.ImmutableList;

import java.util.regex.Pattern;

import org.junit.Assert;
import org.junit.Test;

public class FilterUtilTest {
  @Test
  public void testMaskingNoMatch() {
    String maskingRegex = "[0-9]{4}";
    Pattern maskingPattern = Pattern.compile(maskingRegex);
    String result = FilterUtil.maskText("hello", maskingPattern);
    Assert.assertEquals("hello", result);
  }

  @Test
  public void testMaskingMatch() {
    String maskingRegex = "[0-9]{4}";
    Pattern maskingPattern = Pattern.compile(maskingRegex);
    testMask(ImmutableList.of("1234"), maskingPattern, "");
  }

  @Test
  public void testMaskingTwoMatches() {
    // 1234 fits the first alternative, and 5678 fits only the second, because 6, 7 and 8 lie
    // outside 1-5.
    String maskingRegex = "([1-5]{4})|([5-9]{4})";
    Pattern maskingPattern = Pattern.compile(maskingRegex);
    testMask(ImmutableList.of("1234", "5678"), maskingPattern, " -- ");
  }

  /**
   * With filler " -- " and matches 1234 and 5678, the input is " -- 1234 -- 5678 -- " and the
   * expected output is " -- XXXXXXXX -- XXXXXXXX -- ".
   */
  private void testMask(ImmutableList<String> expectedMatches,
      Pattern maskingPattern, String filler) {
    StringBuilder input = new StringBuilder();
    StringBuilder expectedOutput = new StringBuilder();
    String replacementString = "XXXXXXXX";

    // For each expected match, add it to the input string and construct the
    // corresponding replaced string.
    for (String expectedMatch : expectedMatches) {
      input.append(filler).append(expectedMatch);
      expectedOutput.append(filler).append(replacementString);
    }
    // Add the buffer at the ending.
    input.append(filler);
    expectedOutput.append(filler);
    String result = FilterUtil.maskText(input.toString(), maskingPattern);
    Assert.assertEquals(expectedOutput.toString(), result);
  }
}
