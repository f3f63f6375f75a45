package com.wellerix.nav.analytics.groupby;

/**
 * A group-by that puts the values of a field into bins; other tells which rows outside the bins
 * are returned too (NONE when not given).
 */
public abstract class Bin extends Groupby {

  private OtherBinOption other = OtherBinOption.NONE;

  Bin() {
  }

  public OtherBinOption getOther() {
    return other;
  }
}
