package com.wellerix.nav.hdfs.extractor;

import com.wellerix.nav.hdfs.upgrade.UpgradeInfo;

import java.util.List;

/**
 * State of the Hdfs extractor that can be saved and restored between extraction runs.
 */
public class HdfsExtractorState {
  /**
   * Zero means no position is recorded yet, which selects bulk extraction.
   */
  public long nextTxId;
  public long lastKnownTransactionTime;
  public int layoutVersion;
  public int namespaceId;
  public String nextExtractionRunId;
  public List<UpgradeInfo> upgrades;
  // failures of incremental import so far
  public int incrementalTryCount;
  public boolean pcRelationsUpgraded;
}
