/*
 * Checks the text UpgradeUtils gives as an estimate of upgrade time, for a normal case and for the
 * case of nothing to upgrade.
 */
package com.wellerix.nav.utils;

import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;

public class UpgradeUtilsTest {
  @Test
  public void testEstimatedTimeNeededForUpgrade() {
    int numberOfItemsToUpgrade = 100;
    int totalNumberOfItems = 1000;
    // Times are given as milliseconds since the epoch.
    Instant start = new Instant(1000);
    Instant end = new Instant(10000);
    String message = UpgradeUtils.estimatedTimeNeededForUpgrade(numberOfItemsToUpgrade,
        totalNumberOfItems, start.getMillis(), end.getMillis());
    // 1000 to 10000 ms is 9000 ms elapsed, and the expected 81 seconds is nine times that span.
    Assert.assertEquals("1 minute 21 seconds", message);
  }

  @Test
  public void testNoItemsToUpgrade() {
    int numberOfItemsToUpgrade = 0;
    int totalNumberOfItems = 1000;
    Instant start = new Instant(1000);
    Instant end = new Instant(10000);
    String message = UpgradeUtils.estimatedTimeNeededForUpgrade(numberOfItemsToUpgrade,
        totalNumberOfItems, start.getMillis(), end.getMillis());
    // With zero items the result is still written with a unit rather than left empty.
    Assert.assertEquals("0 seconds", message);
  }
}
