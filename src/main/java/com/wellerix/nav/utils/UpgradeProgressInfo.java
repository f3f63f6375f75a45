package com.wellerix.nav.utils;

import java.util.List;

/**
 * Progress of the Solr upgrade as kept in NAV_UPGRADE_PROGRESS_INFO (one row) and
 * NAV_UPGRADE_PROGRESS_INFO_STEP (one row per upgrade step), served by GET /upgrade.
 */
public class UpgradeProgressInfo {
  private final boolean finished;
  private final long totalEntities;
  private final long processedEntities;
  private final List<UpgradeProgressInfoStep> steps;

  public UpgradeProgressInfo(boolean finished, long totalEntities, long processedEntities,
      List<UpgradeProgressInfoStep> steps) {
    this.finished = finished;
    this.totalEntities = totalEntities;
    this.processedEntities = processedEntities;
    this.steps = steps;
  }

  public boolean isFinished() {
    return finished;
  }

  public long getTotalEntities() {
    return totalEntities;
  }

  public long getProcessedEntities() {
    return processedEntities;
  }

  public List<UpgradeProgressInfoStep> getSteps() {
    return steps;
  }

  /**
   * One upgrade step: finished and failed are 0 or 1, as stored in the step table.
   */
  public static class UpgradeProgressInfoStep {
    private final int ordinal;
    private final String description;
    private int finished;
    private int failed;
    private String message = "";

    public UpgradeProgressInfoStep(int ordinal, String description) {
      this.ordinal = ordinal;
      this.description = description;
    }

    public int getOrdinal() {
      return ordinal;
    }

    public String getDescription() {
      return description;
    }

    public int getFinished() {
      return finished;
    }

    public void setFinished(int finished) {
      this.finished = finished;
    }

    public int getFailed() {
      return failed;
    }

    public void setFailed(int failed) {
      this.failed = failed;
    }

    public String getMessage() {
      return message;
    }

    public void setMessage(String message) {
      this.message = message;
    }
  }
}
