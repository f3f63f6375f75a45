/*
 * Supplies HiveExtractorHelper instances, each call returning a new HiveExtractorHelperImpl.
 */
package com.wellerix.nav.hive.extractor;

/**
 * Create instances of HiveExtractorHelper.
 */
public class HiveExtractorHelperFactory {

  public static HiveExtractorHelper newHelper() {
    return new HiveExtractorHelperImpl();
  }
}
