/*
 * Static Joda-Time helpers that return the first or last instant of a day (today, a day some
 * number of days before or after now, or the day of an epoch-millisecond time) and the hour of day
 * of a time, all in the default zone that DateTime.now() uses.
 */
package com.wellerix.nav.analytics.dataservices;

import org.joda.time.DateTime;

public class DateTimeUtils {


  public static DateTime getStarOfToday() {
    return getStartOfDay(DateTime.now());
  }

  public static DateTime getEndOfToday() {
    return getEndOfDay(DateTime.now());
  }

  public static DateTime getStartOfPastDayFromToday(int noOfBackDays) {
    return getStartOfDay(DateTime.now().minusDays(noOfBackDays));
  }

  public static DateTime getEndOfFutureDayFromToday(int noFutureDays) {
    return getEndOfDay(DateTime.now().plusDays(noFutureDays));
  }

  public static DateTime getStartOfDay(DateTime dateTime) {
    return  dateTime.withTimeAtStartOfDay();
  }

  /**
   * Sets the clock fields to 23:59:59.999 on the same date, keeping the zone of the value passed
   * in.
   */
  public static DateTime getEndOfDay(DateTime dateTime) {
    return dateTime
        .withHourOfDay(23)
        .withMinuteOfHour(59)
        .withSecondOfMinute(59)
        .withMillisOfSecond(999);
  }

  public static DateTime getStartOfDay(Long time) {
    return getStartOfDay(DateTime.now().withMillis(time));
  }

  public static int getHour(Long time) {
    return DateTime.now().withMillis(time).getHourOfDay();
  }



}
