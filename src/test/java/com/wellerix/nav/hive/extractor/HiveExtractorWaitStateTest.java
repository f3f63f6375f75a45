/*
 * Tests the wait state's extract or skip decisions after construction, after a reset and across
 * repeated backoffs.
 */
package com.wellerix.nav.hive.extractor;

import org.junit.Assert;
import org.junit.Test;

public class HiveExtractorWaitStateTest {
  @Test
  public void testWaitState() {
    HiveExtractorWaitState waitState = new HiveExtractorWaitState();
    Assert.assertTrue(waitState.shouldExtract());
    Assert.assertTrue(waitState.shouldExtract());
  }

  @Test
  public void testReset() {
    HiveExtractorWaitState waitState = new HiveExtractorWaitState();
    waitState.backoff(1);
    waitState.reset();
    Assert.assertTrue(waitState.shouldExtract());
  }

  @Test
  public void testBackoff() {
    HiveExtractorWaitState waitState = new HiveExtractorWaitState();
    // Expects each backoff to double the skip run: one skip after the first call and two after the
    // second, before extraction is allowed again.
    for (int i = 0; i < 2; ++i) {
      waitState.backoff(5);
      for (int j = 0; j < Math.pow(2, i); ++j) {
        Assert.assertFalse(waitState.shouldExtract());
      }
      // Should extract on the (2^i + 1)st round
      Assert.assertTrue(waitState.shouldExtract());
    }
    // Ten backoff(0) calls must still leave the next round free to extract.
    for (int i = 0; i < 10; ++i) {
      waitState.backoff(0);
    }
    Assert.assertTrue(waitState.shouldExtract());
  }
}
