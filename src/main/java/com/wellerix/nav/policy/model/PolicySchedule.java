/*
 * Describes when a policy runs: optional start and end instants, a repeat interval with its unit,
 * and a schedule type inferred from which instants are set. calculateSelfDiff and calculateDiff
 * both call inferScheduleType first. That call writes the inferred type onto the schedule it
 * inspects, so diffing changes the scheduleType field of this or the other schedule. Setters for
 * instants take epoch milliseconds and ignore null, keeping the previous value. Equality and
 * hashing cover policyId, start, end, interval and unit, but not scheduleType or lastRunOn.
 */
package com.wellerix.nav.policy.model;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.collect.Maps;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.joda.time.Instant;

/**
 * This class is very similar to DbCommandSchedule in CM in terms of capabilities. This
 * class is used to represent a Quartz Trigger, which can express the following things:
 * 
 * <ol>
 * <li><em>Immediate Scheduling</em> - When no start time is defined, this
 * schedule is considered immediate.</li>
 * 
 * <li><em>Single Run Scheduling</em> - When a single "run" time is defined.</li>
 * 
 * <li><em>Recurring Scheduling</em> - When both a start and end time are specified.</li>
 * 
 * <li><em>Scheduling repetitions</em>- This combines repetition unit and interval to be
 * able to express various repetitions. For example, "Run this job every 6 months".</li>
 * </ol>
 */
@ApiModel(
  description = "This class is very similar to DbCommandSchedule in CM "
      + "in terms of capabilities. This class is used to represent a Quartz Trigger, which "
      + "can express the following things:")
public class PolicySchedule {

  /**
   * Defines the frequency with which a given policy will be automatically run.
   */
  public enum ScheduleRepeatIntervalUnit {
    /**
     * The annotation marks only SECOND as deprecated; the other units are unaffected.
     */
    @Deprecated
    SECOND("Second"), MINUTE("Minute"), HOUR("Hour"), DAY("Day"), WEEK("Week"), MONTH(
        "Month"), YEAR("Year");
    private String displayName;

    ScheduleRepeatIntervalUnit(String displayName) {
      this.displayName = displayName;
    }

    /**
     * The display name is what diffs store, for example Month.
     */
    @Override
    public String toString() {
      return displayName;
    }
  }

  public enum ScheduleType {
    IMMEDIATE("Immediate"), ONCE("Once"), RECURRING("Recurring");

    private String displayName;

    ScheduleType(String displayName) {
      this.displayName = displayName;
    }

    @Override
    public String toString() {
      return displayName;
    }
  }

  private int policyId;
  /**
   * Left null by both constructors; inferScheduleType fills it in the first time a diff is
   * computed.
   */
  private ScheduleType scheduleType;
  /**
   * Exposed to API clients as a String.
   */
  @ApiModelProperty(dataType = "java.lang.String")
  private Instant lastRunOn;
  private Instant startTime;
  private Instant endTime;
  /**
   * Zero means no interval, and diffs leave it out.
   */
  private long repeatInterval;
  private ScheduleRepeatIntervalUnit repeatIntervalUnit;

  @VisibleForTesting
  public PolicySchedule() {
  }

  /**
   * scheduleType and lastRunOn are not set here.
   */
  public PolicySchedule(int policyId, Instant startTime, Instant endTime,
      long repeatInterval, ScheduleRepeatIntervalUnit repeatIntervalUnit) {
    this.policyId = policyId;
    this.startTime = startTime;
    this.endTime = endTime;
    this.repeatInterval = repeatInterval;
    this.repeatIntervalUnit = repeatIntervalUnit;
  }

  public int getPolicyId() {
    return policyId;
  }

  public void setPolicyId(int policyId) {
    this.policyId = policyId;
  }

  public Instant getStartTime() {
    return startTime;
  }

  /**
   * Takes epoch milliseconds; null leaves the current start time unchanged, so this setter cannot
   * clear one.
   */
  public void setStartTime(Long startTime) {
    if (startTime != null) {
      this.startTime = new Instant(startTime);
    }
  }

  public Instant getEndTime() {
    return endTime;
  }

  public void setEndTime(Long endTime) {
    if (endTime != null) {
      this.endTime = new Instant(endTime);
    }
  }

  public Long getRepeatInterval() {
    return repeatInterval;
  }

  /**
   * Unboxes its argument, so passing null throws NullPointerException.
   */
  public void setRepeatInterval(Long repeatInterval) {
    this.repeatInterval = repeatInterval;
  }

  public ScheduleRepeatIntervalUnit getRepeatIntervalUnit() {
    return repeatIntervalUnit;
  }

  public void setRepeatIntervalUnit(ScheduleRepeatIntervalUnit repeatIntervalUnit) {
    this.repeatIntervalUnit = repeatIntervalUnit;
  }

  /**
   * scheduleType and lastRunOn are ignored, so two schedules differing only in those compare
   * equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;

    PolicySchedule schedule = (PolicySchedule) o;

    if (policyId != schedule.policyId)
      return false;
    if (repeatInterval != schedule.repeatInterval)
      return false;
    if (!Objects.equal(endTime, schedule.endTime))
      return false;
    if (repeatIntervalUnit != schedule.repeatIntervalUnit)
      return false;
    if (!Objects.equal(startTime, schedule.startTime))
      return false;
    return true;
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(policyId, startTime, endTime, repeatInterval, repeatIntervalUnit);
  }

  public Instant getLastRunOn() {
    return lastRunOn;
  }

  public void setLastRunOn(Long lastRunOn) {
    if (lastRunOn != null) {
      this.lastRunOn = new Instant(lastRunOn);
    }
  }

  public ScheduleType getScheduleType() {
    return scheduleType;
  }

  public void setScheduleType(ScheduleType scheduleType) {
    this.scheduleType = scheduleType;
  }

  /**
   * inferScheduleType runs on this schedule itself and always leaves scheduleType non-null, so the
   * scheduleType entry below is always present; it rewrites the same value the inference may
   * already have put.
   */
  protected Map<String, Object> calculateSelfDiff() {
    Map<String, Object> diff = Maps.newHashMap();
    inferScheduleType(this, diff);

    if (getScheduleType() != null) {
      diff.put("scheduleType", scheduleType.toString());
    }

    if (getRepeatInterval() != 0) {
      diff.put("repeatInterval", repeatInterval);
    }

    if (getRepeatIntervalUnit() != null) {
      diff.put("repeatIntervalUnit", repeatIntervalUnit.toString());
    }

    if (getStartTime() != null) {
      diff.put("startTime", startTime.toString());
    }
    if (getEndTime() != null) {
      diff.put("endTime", endTime.toString());
    }

    return diff;
  }

  /**
   * Calculate the difference between this schedule and {@code otherSchedule}. This diff is
   * to be interpreted as an operation that when executed on the current schedule, the
   * diff schedule will be produced.
   * 
   * @param otherSchedule
   * @return {@code Map} of differences
   */
  public Map<String, Object> calculateDiff(PolicySchedule otherSchedule) {
    // Inference sets the other schedule's type as a side effect; when the inferred type equals
    // this schedule's type, no scheduleType entry is added, but the other still receives this
    // schedule's type.
    if (otherSchedule == null) {
      return calculateSelfDiff();
    }

    Map<String, Object> diff = Maps.newHashMap();
    inferScheduleType(otherSchedule, diff);

    // Unboxed comparison: zero on the other side is never reported, so an interval dropped to zero
    // shows no change. A changed interval is stored as a String here, unlike the long stored by
    // calculateSelfDiff.
    if (!(otherSchedule.getRepeatInterval() == 0)
        && !(otherSchedule.getRepeatInterval().equals(repeatInterval))) {
      diff.put("repeatInterval", otherSchedule.getRepeatInterval().toString());
    }

    // Reported when the other has a unit and this one has none or a different display name; a unit
    // present here but absent there is not reported.
    if ((otherSchedule.getRepeatIntervalUnit() != null
        && repeatIntervalUnit != null && !StringUtils.equals(otherSchedule
        .getRepeatIntervalUnit().toString(), repeatIntervalUnit.toString()))
        || otherSchedule.getRepeatIntervalUnit() != null && repeatIntervalUnit == null) {
      diff.put("repeatIntervalUnit", otherSchedule.getRepeatIntervalUnit().toString());
    }

    // Same rule as for the end time below: only a non-null, different instant is reported, as the
    // ISO-8601 text from Instant.toString.
    if (otherSchedule.getStartTime() != null) {
      if (!otherSchedule.getStartTime().equals(startTime)) {
        diff.put("startTime", otherSchedule.getStartTime().toString());
      }
    }

    if (otherSchedule.getEndTime() != null) {
      if (!otherSchedule.getEndTime().equals(endTime)) {
        diff.put("endTime", otherSchedule.getEndTime().toString());
      }
    }

    return diff;
  }

  /**
   * Picks IMMEDIATE with no start, ONCE with a start but no end, and RECURRING with both. Example:
   * this schedule is RECURRING and the other has a start but no end, so diff gets scheduleType
   * Once and the other becomes ONCE. When the inferred type already equals this schedule's type,
   * only the final branch runs and copies that type onto the other.
   */
  private void inferScheduleType(PolicySchedule otherSchedule,
      Map<String, Object> diff) {
    if (otherSchedule.getStartTime() == null
        && scheduleType != ScheduleType.IMMEDIATE) {
      diff.put("scheduleType", ScheduleType.IMMEDIATE.toString());
      otherSchedule.setScheduleType(ScheduleType.IMMEDIATE);
    } else if (otherSchedule.getStartTime() != null
        && otherSchedule.getEndTime() == null && scheduleType != ScheduleType.ONCE) {
      diff.put("scheduleType", ScheduleType.ONCE.toString());
      otherSchedule.setScheduleType(ScheduleType.ONCE);
    } else if (otherSchedule.getStartTime() != null
        && otherSchedule.getEndTime() != null
        && scheduleType != ScheduleType.RECURRING) {
      diff.put("scheduleType", ScheduleType.RECURRING.toString());
      otherSchedule.setScheduleType(ScheduleType.RECURRING);
    } else {
      otherSchedule.setScheduleType(scheduleType);
    }
  }
}
