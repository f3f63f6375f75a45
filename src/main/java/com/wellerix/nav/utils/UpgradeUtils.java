package com.wellerix.nav.utils;

import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

/**
 * Helpers for the Solr upgrade steps.
 */
public class UpgradeUtils {
  private static final PeriodFormatter DURATION = new PeriodFormatterBuilder()
      .appendDays().appendSuffix(" day", " days").appendSeparator(" ")
      .appendHours().appendSuffix(" hour", " hours").appendSeparator(" ")
      .appendMinutes().appendSuffix(" minute", " minutes").appendSeparator(" ")
      .printZeroRarelyLast()
      .appendSeconds().appendSuffix(" second", " seconds")
      .toFormatter();

  private UpgradeUtils() {
  }

  /**
   * Time left for the items not upgraded yet, at the pace of the items done between start and
   * end, e.g. "1 minute 21 seconds". With no item done yet there is no pace: "0 seconds".
   */
  public static String estimatedTimeNeededForUpgrade(int numberOfItemsUpgraded,
      long totalNumberOfItems, long startTimeInMillis, long endTimeInMillis) {
    long remainingMillis = 0;
    if (numberOfItemsUpgraded > 0) {
      remainingMillis = (endTimeInMillis - startTimeInMillis)
          * (totalNumberOfItems - numberOfItemsUpgraded) / numberOfItemsUpgraded;
    }
    return DURATION.print(new Period(remainingMillis, PeriodType.dayTime()));
  }
}
