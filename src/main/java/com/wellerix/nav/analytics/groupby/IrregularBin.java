package com.wellerix.nav.analytics.groupby;

import java.util.List;

/**
 * Bins between given edges, in order: [edge0, edge1), [edge1, edge2), ... The edges are numbers or
 * date strings, as the field holds.
 */
public class IrregularBin extends Bin {
  static final String TYPE = "IRREGULAR_BIN";

  private List<Object> edges;

  IrregularBin() {
  }

  public Iterable<Object> getEdges() {
    return edges;
  }

  @Override
  public String getType() {
    return TYPE;
  }
}
