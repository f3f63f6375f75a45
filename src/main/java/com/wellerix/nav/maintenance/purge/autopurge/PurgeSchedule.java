/*
 * Holds a weekly purge time as seconds, minutes, hours and day of week, and converts it to and
 * from a six-field Quartz cron string. Built from a string, it parses the fields at once. Built
 * empty and filled through setters, it creates the string on the first getChronScheduleString call
 * and keeps it from then on.
 */
package com.wellerix.nav.maintenance.purge.autopurge;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * Represents the schedule for a Purge job. For now, we  only allow purge to
 * be run weekly once.
 */
@ApiModel(description = ""
    + "Represents the schedule for a Purge job. For now, we only allow purge "
    + "to be run weekly once.")
public class PurgeSchedule {

  /**
   * Left out of Jackson output, so only the separate fields are serialized.
   */
  @JsonIgnore
  private String chronScheduleString;

  @ApiModelProperty(value = "24 hour format")
  private int hours;

  @ApiModelProperty(value ="values from 0-59")
  private int minutes;

  @ApiModelProperty(value ="values from 0-59")
  private int seconds;

  @ApiModelProperty(value ="values 1-7. SUN starts with 1 and SAT takes on 7")
  private int dayOfWeek;

  private static final String chronScheduleStringFormat = "%s %s %s ? * %s";

  public PurgeSchedule() {

  }

  public PurgeSchedule(String chronScheduleString) {
    this.chronScheduleString = chronScheduleString;
    decodeChronScheduleString();
  }
  public void setHours(int hours) {
    this.hours = hours;
  }

  public  void setMinutes(int minutes) {
    this.minutes = minutes;
  }

  public  void setSeconds(int seconds) {
    this.seconds = seconds;
  }

  public  void setDayOfWeek(int dayOfWeek) {
    this.dayOfWeek = dayOfWeek;
  }

  public int getHours() {
    return hours;
  }

  public int getMinutes() {
    return minutes;
  }

  public int getSeconds() {
    return seconds;
  }

  public int getDayOfWeek() {
    return dayOfWeek;
  }

  /**
   * Example: seconds 0, minutes 30, hours 2 and dayOfWeek 1 give 0 30 2 ? * 1; a dayOfWeek of zero
   * or less writes ? in the last field.
   */
  private String createChronScheduleString(){
    return String.format(chronScheduleStringFormat,
        seconds, minutes, hours, dayOfWeek > 0? dayOfWeek : "?");
  }

  private void decodeChronScheduleString(){
    // Splits on single spaces and reads fields 0, 1, 2 and 5, skipping the two between. Fewer than
    // six tokens throw an index exception, and a non-number throws NumberFormatException. A ? day
    // becomes -1, which createChronScheduleString writes back as ?.
    String [] tokens = chronScheduleString.split(" ");
    seconds = Integer.parseInt(tokens[0]);
    minutes = Integer.parseInt(tokens[1]);
    hours = Integer.parseInt(tokens[2]);
    dayOfWeek = tokens[5].equals("?")? -1 : Integer.parseInt(tokens[5]);
  }

  public String getChronScheduleString() {
    if(chronScheduleString == null) {
      chronScheduleString = createChronScheduleString();
    }
    return chronScheduleString;
  }

}
