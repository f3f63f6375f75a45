package com.wellerix.nav.analytics.groupby;

/**
 * Bins of equal width: [start, start + step), [start + step, start + 2 * step), ... up to stop.
 */
public class RegularBin extends Bin {
  static final String TYPE = "REGULAR_BIN";

  private Number start;
  private Number stop;
  private Number step;

  RegularBin() {
  }

  public Number getStart() {
    return start;
  }

  public Number getStop() {
    return stop;
  }

  public Number getStep() {
    return step;
  }

  @Override
  public String getType() {
    return TYPE;
  }
}
