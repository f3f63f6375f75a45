package com.wellerix.nav.upgrade;

/**
 * The single row of NAV_UPGRADE_ORDINAL: the ordinal of the last Solr upgrade step done, and the
 * one before the current upgrade began (-1 on a fresh start).
 */
public class UpgradeOrdinal {
  private int ordinal;
  private int oldOrdinal;

  public int getOrdinal() {
    return ordinal;
  }

  public void setOrdinal(int ordinal) {
    this.ordinal = ordinal;
  }

  public int getOldOrdinal() {
    return oldOrdinal;
  }

  public void setOldOrdinal(int oldOrdinal) {
    this.oldOrdinal = oldOrdinal;
  }
}
