/*
 * String labels for the kinds of Pig operation, kept as public constants so every caller uses one
 * shared spelling for each kind.
 */
package com.wellerix.nav.pig.model;

/**
 * Names of the Pig operation types.
 */
public class PigConstants {
  public static final String OP_FILTER = "FILTER";
  public static final String OP_COGROUP = "COGROUP";
  public static final String OP_GENERATE = "GENERATE";
  public static final String OP_FOR_EACH = "FOREACH";
  public static final String OP_DISTINCT = "DISTINCT";
  public static final String OP_UNION = "UNION";
  public static final String OP_JOIN = "JOIN";
  public static final String OP_SPLIT = "SPLIT";
  public static final String OP_RANK = "RANK";
  public static final String OP_SORT = "SORT";
  public static final String OP_SCRIPT = "SCRIPT";
  /**
   * SPLIT_OUT is a separate label from SPLIT, so code that matches one of them will not match the
   * other.
   */
  public static final String OP_SPLIT_OUT = "SPLIT_OUT";
}
