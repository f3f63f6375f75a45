/*
 * Holds the latest extraction statistics per name in concurrent maps, and the FsExtractorMXBean
 * getters hand out those same maps. updateCounters overwrites a name's directory, file, filtered,
 * last-execution-time and success values. updateInitialExtractionCounters copies a snapshot of a
 * Meter's count and rates, and on the final batch it also stamps a completion time. The getters
 * return the live maps rather than copies, so readers see later updates as they land.
 */
package com.wellerix.nav.extract;

import com.google.common.collect.Maps;
import com.yammer.metrics.core.Meter;

import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class FsCounters implements FsExtractorMXBean {
  // lists of metrics we look at.
  private final Map<String, Long> nameServiceToNumDirectories = Maps.newConcurrentMap();
  private final Map<String, Long> nameServiceToNumFiles = Maps.newConcurrentMap();

  private final Map<String, Long> nameServiceToNumFilteredDirectories = Maps.newConcurrentMap();
  private final Map<String, Long> nameServiceToNumFilteredFiles = Maps.newConcurrentMap();

  private final Map<String, Long> nameServiceToLastExecutionTime = Maps.newConcurrentMap();

  private final Map<String, Boolean> nameServiceToSuccessFlag = Maps.newConcurrentMap();

  // metrics for initial extraction
  private final Map<String, Long> bulkExtractionCount = Maps.newConcurrentMap();
  /**
   * Filled from Meter.meanRate(), and read back through getBulkExtractionMeanRate.
   */
  private final Map<String, Double> bulkExtractionRate = Maps.newConcurrentMap();
  private final Map<String, Double> bulkExtractionOneMinAverage = Maps.newConcurrentMap();
  private final Map<String, Double> bulkExtractionFiveMinAverage = Maps.newConcurrentMap();
  private final Map<String, Double> bulkExtractionFifteenMinAverage = Maps.newConcurrentMap();
  /**
   * Written only when a run reports finished, so a name can have rates in the other maps but no
   * completion time while its bulk extraction is still going.
   */
  private final Map<String, String> bulkExtractionCompletionTime = Maps.newConcurrentMap();


  public Map<String, Long> getNameServiceToNumDirectories() {
    return this.nameServiceToNumDirectories;
  }

  public Map<String, Long> getNameServiceToNumFiles() {
    return this.nameServiceToNumFiles;
  }

  public Map<String, Long> getNameServiceToNumFilteredDirectories() {
    return this.nameServiceToNumFilteredDirectories;
  }

  public Map<String, Long> getNameServiceToNumFilteredFiles() {
    return this.nameServiceToNumFilteredFiles;
  }

  public Map<String, Long> getNameServiceToLastExecutionTime() {
    return this.nameServiceToLastExecutionTime;
  }

  public Map<String, Boolean> getNameServiceToSucessFlag() {
    return this.nameServiceToSuccessFlag;
  }

  public Map<String, Long> getBulkExtractionCount() {
    return this.bulkExtractionCount;
  }

  public Map<String, Double> getBulkExtractionMeanRate() {
    return this.bulkExtractionRate;
  }

  public Map<String, Double> getBulkExtractionOneMinAverage() {
    return this.bulkExtractionOneMinAverage;
  }

  public Map<String, Double> getBulkExtractionFiveMinAverage() {
    return this.bulkExtractionFiveMinAverage;
  }

  public Map<String, Double> getBulkExtractionFifteenMinAverage() {
    return this.bulkExtractionFifteenMinAverage;
  }

  public Map<String, String> getBulkExtractionCompletionTime() {
    return this.bulkExtractionCompletionTime;
  }

  public void updateCounters(String name, long numDirectories, long numFiles, long numFilteredDirs,
                             long numFilteredFiles, long lastExecutionTime, boolean successFlag) {
    // The six puts are separate, so a concurrent reader may briefly see a name's new value in some
    // maps and its old value in others.
    nameServiceToNumDirectories.put(name, numDirectories);
    nameServiceToNumFiles.put(name, numFiles);
    nameServiceToNumFilteredDirectories.put(name, numFilteredDirs);
    nameServiceToNumFilteredFiles.put(name, numFilteredFiles);
    nameServiceToLastExecutionTime.put(name, lastExecutionTime);
    nameServiceToSuccessFlag.put(name, successFlag);
  }

  // finished tells us if this was the final update in this run.
  public void updateInitialExtractionCounters(String name, Meter counter, boolean finished) {
    // Copies a point-in-time snapshot of the Meter, its total count plus its mean, one-, five- and
    // fifteen-minute rates, each replacing the previous snapshot for this name.
    bulkExtractionCount.put(name, counter.count());
    bulkExtractionRate.put(name, counter.meanRate());
    bulkExtractionOneMinAverage.put(name, counter.oneMinuteRate());
    bulkExtractionFiveMinAverage.put(name, counter.fiveMinuteRate());
    bulkExtractionFifteenMinAverage.put(name, counter.fifteenMinuteRate());
    // finished is only true for the last batch.
    if (finished) {
      // Joda's DateTime prints as an ISO-8601 timestamp, here in UTC, so the stored string is that
      // timestamp after a "UTC: " prefix; a later finished run for the same name overwrites it.
      bulkExtractionCompletionTime.put(name, "UTC: " + new DateTime(DateTimeZone.UTC));
    }
  }

}
