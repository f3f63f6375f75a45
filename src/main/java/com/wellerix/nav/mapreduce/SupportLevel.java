/*
 * Names three levels of job support, one of which skips extraction.
 */
package com.wellerix.nav.mapreduce;

public enum SupportLevel {
  SUPPORTED, NOT_SUPPORTED, SKIP_EXTRACTION
}
