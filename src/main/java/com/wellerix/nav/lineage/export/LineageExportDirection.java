/*
 * Parses the lineage export direction from a query parameter value, ignoring case.
 */
package com.wellerix.nav.lineage.export;

/**
 * An enum for specifying the direction to export lineage
 */
public enum LineageExportDirection {

  UPSTREAM("upstream"),
  DOWNSTREAM("downstream");

  String direction;

  private LineageExportDirection(String direction) {
    this.direction = direction;
  }

  /**
   * "DownStream" maps to DOWNSTREAM; any other text throws IllegalStateException, and a null
   * argument fails on toLowerCase.
   */
  public static LineageExportDirection fromString(String direction) {
    switch (direction.toLowerCase()) {
      case "upstream":
        return UPSTREAM;
      case "downstream":
        return DOWNSTREAM;
    }
    throw new IllegalStateException("Valid values for direction query param include upstream or downstream.");
  }
}
